/*
 * Debounces voice-activity reports into talk start and end callbacks. A VAD report in Idle enters
 * Intermediate, a 20 ms timer moves it to ReadyToTalk, and a 2 ms timer then enters Talk and
 * stamps talkStartTime. During Talk each silent report posts a 20 ms hang timer and any VAD report
 * clears them all; when one fires, the state returns to Idle and onTalkEnd gets the start time.
 * Timers and external reports both go through handleEvent, on the Handler created at construction.
 */
package com.zaltero.libvoip.speech;

import android.os.Handler;
import android.util.Log;

public class VadStateMachine {

    private enum VadState {
        eStateIdle,
        eStateIntermediate,
        eStateReadyToTalk,
        eStateTalk
    }

    private enum VadEvent {
        eEventVAD,
        eEventNonVAD,
        eEventIntermediateTimeout,
        eEventReadyToTalkTimeout,
        eEventTalkTimeout
    }

    /*
     * VAD 监听器接口
     * 要求监听器在发生状态转移时作出响应
     */
    public interface VadListener {
        void onIntermediateStart();
        void onReadyToTalkStart();
        void onTalkStart();
        void onTalkEnd(long talkStartTime);
    }

    VadListener listener;

    private VadState state;

    /**
     * Set only when the ready-to-talk timer fires, from the timer's own run time, and passed to
     * onTalkEnd when talk ends.
     */
    private long talkStartTime;

    /**
     * Created in the constructor, so it binds to that thread's Looper; all timer events run there.
     */
    private Handler handler;

    private class VadDelayedEvent implements Runnable {
        private VadEvent event;

        VadDelayedEvent(VadEvent e) {
            event = e;
        }

        @Override
        public void run() {
            handleEvent(event, System.currentTimeMillis());
        }
    }

    /**
     * Holds only the most recently posted timer, which is the only one cancelPendingTask can
     * remove.
     */
    private VadDelayedEvent pendingTask;

    public VadStateMachine(VadListener l) {
        listener = l;
        talkStartTime = 0;
        state = VadState.eStateIdle;
        handler = new Handler();
    }

    public void onVoiceActivity(boolean b) {
        handleEvent(b ? VadEvent.eEventVAD : VadEvent.eEventNonVAD, System.currentTimeMillis());
    }

    private void transitionTo(VadState newState) {
        if (state == newState) {
            return;
        }

        Log.v("ISRAndroidSDK", "Audio | Record : " + this.state.toString() + " -> " + newState.toString());

        // Callbacks run before state is updated, so a listener that re-enters sees the old state;
        // each fires only for the forward step from its predecessor, and falling back to Idle from
        // Intermediate or ReadyToTalk reports nothing.
        switch (newState) {
            case eStateIdle:
                if (state == VadState.eStateTalk) {
                    listener.onTalkEnd(talkStartTime);
                }
                break;
            case eStateIntermediate:
                /*
                 * 仅处理从 idle 狀態到 intermediate 状态
                 */
                if (state == VadState.eStateIdle) {
                    listener.onIntermediateStart();
                }
                break;
            case eStateReadyToTalk:
                /*
                 * 开始 talk 前，由 intermediate 状态经过时延（Android 端处理）后进入
                 * 如果 二者中间出现非 VAD 事件可进入 IDLE 状态
                 */
                if (state == VadState.eStateIntermediate) {
                    listener.onReadyToTalkStart();
                }
                break;
            case eStateTalk:
                if (state == VadState.eStateReadyToTalk) {
                    listener.onTalkStart();
                }
                break;
            default:
                break;
        }

        state = newState;

        return;
    }

    private void handleEvent(VadEvent e, long timestamp) {
        switch (state) {
            case eStateIdle:
                switch (e) {
                    case eEventVAD:
                        transitionTo(VadState.eStateIntermediate);
                        // Worked timing: VAD at t enters Intermediate, the 20 ms timer reaches
                        // ReadyToTalk at about t+20, and the 2 ms timer enters Talk at about t+22.
                        scheduleEvent(VadEvent.eEventIntermediateTimeout, 20);
                        break;
                    default:
                        break;
                }
                break;
            case eStateIntermediate:
                switch (e) {
                    case eEventIntermediateTimeout:
                        transitionTo(VadState.eStateReadyToTalk);
                        scheduleEvent(VadEvent.eEventReadyToTalkTimeout, 2);
                        break;
                    // The pending 20 ms timeout is removed, so it can't cut short the next
                    // Intermediate state.
                    case eEventNonVAD:
                        cancelPendingTask();
                        transitionTo(VadState.eStateIdle);
                        break;
                    default:
                        break;
                }
                break;
            case eStateReadyToTalk:
                switch (e) {
                    case eEventReadyToTalkTimeout:
                        talkStartTime = timestamp;
                        transitionTo(VadState.eStateTalk);
                        break;
                    case eEventNonVAD:
                        // The 2 ms timer stays posted; when it arrives in Idle or Intermediate,
                        // its event is not handled there and is dropped.
                        transitionTo(VadState.eStateIdle);
                        break;
                    default:
                        break;
                }
                break;
            case eStateTalk:
                switch (e) {
                    case eEventVAD:
                        // Removes every pending hang timer, as each silent report during talk
                        // schedules one.
                        handler.removeCallbacksAndMessages(null);
                        break;
                    case eEventTalkTimeout:
                        transitionTo(VadState.eStateIdle);
                        break;
                    case eEventNonVAD:
                        // Each silent report adds another 20 ms timer without removing earlier
                        // ones; silence at t and t+5 ends talk at about t+20 through the first
                        // timer, and the t+25 one then lands in Idle and is ignored.
                        scheduleEvent(VadEvent.eEventTalkTimeout, 20);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return;
    }

    /*
     * 定时
     */
    private void scheduleEvent(VadEvent e, int delayInMilliseconds) {
        pendingTask = new VadDelayedEvent(e);
        handler.postDelayed(pendingTask, delayInMilliseconds);

    }

    /**
     * Only pendingTask is removed; any earlier timer still posted stays queued.
     */
    private void cancelPendingTask() {
        handler.removeCallbacks(pendingTask);
    }
}
