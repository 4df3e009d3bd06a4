/*
 * Tracks a push-to-talk session through Idle, Preparing, Prompt, Talk and a delayed-release state,
 * turning the boolean inputs from the public setters into events for handleEvent. A press moves
 * Idle to Preparing, an SCO connection moves it to Prompt, the end of the voice prompt moves it to
 * Talk, and a release in Talk waits 600 ms before returning to Idle. transitionTo fires a listener
 * callback only for particular old-to-new pairs. Timers are posted on a Handler made by reset on
 * the calling thread, and when they fire they re-enter handleEvent on that thread. A 15 s idle
 * timer is armed after a delayed release or after playback ends, and it is cancelled by a press or
 * by playback starting.
 */
package com.zaltero.libvoip.speech;

import android.os.Handler;
import android.util.Log;

import com.zaltero.libvoip.BluetoothAudioRouter;
import com.zaltero.wqzsClient.Constants;

public class PttStateMachine {
    /**
     * Queried only by setPlaying, to get the current audio route.
     */
    BluetoothAudioRouter engine;

    private Handler handler;

    /*
     * PTT 状态
     */
    private enum PttState {
        eStateIdle,                     // 空闲态
        eStatePreparing,                // 准备态
        eStatePrompt,                   // 提示态
        eStateTalk,                     // 通话态
        eStateDelayToPttRelease         // 延迟释放 PTT 态
    }

    /*
     * PTT 事件
     */
    private enum PttEvent {
        eEventPttPressed,
        eEventPttReleased,
        eEventVoicePromptPlayFinished,
        eEventScoConnected,
        eEventScoDisconnected,
        eEventIdleForALongTime,
        eEventDelayPttReleaseTimeout,
        eEventPlayStart,
        eEventPlayEnd
    }

    /**
     * Set to eStateIdle by initialize; transitionTo is the only other writer.
     */
    private PttState state;

    /**
     * Posted to the Handler by scheduleEvent; when it runs, its event goes through handleEvent on
     * the Handler's thread exactly like an external event.
     */
    private class PttDelayedEvent implements Runnable {
        private PttEvent event;

        PttDelayedEvent(PttEvent e) {
            event = e;
        }

        @Override
        public void run() {
            handleEvent(event);
        }
    }

    /*
     * PTT 监听器接口：监听 talk 状态变化
     * 要求监听器在发生状态转移时作出响应
     */
    public interface PttListener {
        void onPreparingStart();
        void onPromptStart();
        void onTalkStart();
        void onReleaseDelayTimeout();
        void onIdleTimeout();
    }

    /**
     * Called directly without null checks from transitionTo and handleEvent, so it must be
     * non-null.
     */
    PttListener listener;

    /*
     * PttEevent[eEventIdleForALongTime] 的 PttDelayedEvent 实例
     */
    private Runnable idleTimeoutTask;

    /*
     * 最近一个定时任务对应的 PttDelayedEvent 实例
     */
    private PttDelayedEvent pendingTask;

    /**
     * reset() runs initialize here, so the Handler binds to the constructing thread's Looper;
     * handler is still null, so nothing is removed first.
     */
    public PttStateMachine(BluetoothAudioRouter engine, PttListener listener) {
        this.engine = engine;
        this.listener = listener;
        reset();
    }

    /*
     * 状态转移
     */
    private void transitionTo(PttState newState) {
        // Re-entering the current state is a no-op: no log, no callback, no timer.
        if (this.state == newState) {
            return;
        }

        Log.d("ISRAndroidSDK", "Audio | STSM : " + this.state.toString() + " -> " + newState.toString());

        PttState oldState = this.state;
        // state is updated before any callback, so a listener that feeds an event back in sees the
        // new state.
        this.state = newState;

        switch (this.state) {
            case eStateIdle:
                // Only a return from delayed release reports the release timeout and arms the 15 s
                // idle timer; Idle reached from Preparing or Prompt (release or SCO loss) fires no
                // callback.
                switch (oldState) {
                    case eStateDelayToPttRelease:
                        listener.onReleaseDelayTimeout();
                        scheduleEvent(PttEvent.eEventIdleForALongTime, 15000);
                        break;
                    default:
                        break;
                }
                break;
            // Each forward step fires its callback only when arriving from the previous step in
            // the chain Idle, Preparing, Prompt, Talk.
            case eStatePreparing:
                switch (oldState) {
                    case eStateIdle:
                        listener.onPreparingStart();
                        break;
                    default:
                        break;
                }
                break;
            case eStatePrompt:
                switch (oldState) {
                    case eStatePreparing:
                        listener.onPromptStart();
                        break;
                    default:
                        break;
                }
                break;
            case eStateTalk:
                switch (oldState) {
                    case eStatePrompt:
                        listener.onTalkStart();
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
     * 事件处理
     */
    private void handleEvent(PttEvent evt) {

        Log.d("ISRAndroidSDK", "Audio | STSM : 收到 " + evt.toString() + " 在 " + state.toString());

        // Events not listed for the current state fall to default and are dropped, e.g. a press
        // during eStateDelayToPttRelease or during Talk.
        switch (state) {
            case eStateIdle:
                switch (evt) {
                    case eEventPttPressed:
                        // Stopping the idle timer on press keeps onIdleTimeout from firing in the
                        // middle of a session.
                        cancelIdleTimeout();
                        transitionTo(PttState.eStatePreparing);
                        break;
                    // The idle timer is not re-armed here, so onIdleTimeout fires once per arming.
                    case eEventIdleForALongTime:
                        listener.onIdleTimeout();
                        break;
                    case eEventDelayPttReleaseTimeout:
                        listener.onReleaseDelayTimeout();
                        break;
                    case eEventPlayStart:
                        cancelIdleTimeout();
                        break;
                    // Playback events arrive only through setPlaying on the SPP route; the end of
                    // playback restarts the 15 s idle countdown from zero.
                    case eEventPlayEnd:
                        cancelIdleTimeout();
                        scheduleEvent(PttEvent.eEventIdleForALongTime, 15000);
                        break;
                    default:
                        break;
                }
                break;
            case eStatePreparing:
                switch (evt) {
                    case eEventScoConnected:
                        transitionTo(PttState.eStatePrompt);
                        break;
                    case eEventScoDisconnected:
                        transitionTo(PttState.eStateIdle);
                        break;
                    case eEventPttReleased:
                        transitionTo(PttState.eStateIdle);
                        break;
                    default:
                        break;
                }
                break;
            case eStatePrompt:
                switch (evt) {
                    case eEventPttReleased:
                        transitionTo(PttState.eStateIdle);
                        break;
                    case eEventVoicePromptPlayFinished:
                        transitionTo(PttState.eStateTalk);
                        break;
                    default:
                        break;
                }
                break;
            case eStateTalk:
                switch (evt) {
                    case eEventPttReleased:
                        // A release in Talk does not drop to Idle at once; the state waits 600 ms
                        // in eStateDelayToPttRelease, where only the timeout moves it on.
                        transitionTo(PttState.eStateDelayToPttRelease);
                        scheduleEvent(PttEvent.eEventDelayPttReleaseTimeout, 600);
                        break;
                    default:
                        break;
                }
                break;
            case eStateDelayToPttRelease:
                switch (evt) {
                    case eEventDelayPttReleaseTimeout:
                        transitionTo(PttState.eStateIdle);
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
    private void scheduleEvent(PttEvent e, int delayInMilliseconds) {
        // pendingTask always holds the latest timer; only the idle one is also kept in
        // idleTimeoutTask, which is the only timer cancelIdleTimeout can remove.
        pendingTask = new PttDelayedEvent(e);
        if (PttEvent.eEventIdleForALongTime == e) {
            idleTimeoutTask = pendingTask;
        }
        handler.postDelayed(pendingTask, delayInMilliseconds);
        // Integer division: 600 ms logs as 0s, 15000 ms as 15s.
        Log.v("ISRAndroidSDK", "Audio | STSM : start " + delayInMilliseconds / 1000 + "s timer");
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper and throws if that thread has
     * none; every timer event then runs on that thread.
     */
    private void initialize() {
        state = PttState.eStateIdle;
        handler = new Handler();
    }

    /**
     * The null check and clearing the field make repeated calls no-ops.
     */
    private void cancelIdleTimeout() {
        if (null != idleTimeoutTask) {
            handler.removeCallbacks(idleTimeoutTask);
            idleTimeoutTask = null;
        }
    }

    /**
     * Back to Idle without any listener callback, and with a new Handler on the calling thread.
     * The timers still pending on the old Handler are removed.
     */
    public void reset() {
        // handler is null only during construction; otherwise every timer on the old Handler, idle
        // and release alike, is dropped without firing.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        initialize();
    }

    public void setPttPressed(boolean b) {
        handleEvent(b ? PttEvent.eEventPttPressed : PttEvent.eEventPttReleased);
    }

    public void onVoicePromptFinished() {
        handleEvent(PttEvent.eEventVoicePromptPlayFinished);
    }

    public void setScoConnected(boolean b) {
        handleEvent(b ? PttEvent.eEventScoConnected : PttEvent.eEventScoDisconnected);
    }

    public void setPlaying(boolean b) {
        // Playback events are forwarded only when the router reports the SPP route; on any other
        // route they are dropped before reaching the state machine.
        if (engine.currentRouteState() == Constants.AH_AUDIO_ROUTE_SPP) {
            handleEvent(b ? PttEvent.eEventPlayStart : PttEvent.eEventPlayEnd);
        }
    }
}
