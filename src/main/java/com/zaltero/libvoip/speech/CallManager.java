/*
 * Runs a small state machine for one call at a time, moving between idle, calling and talking as
 * events arrive. Public methods such as startCall, answer, hangup, disconnect and onCallDropped
 * each become a CallEvent for handleEvent, which picks the transition and a listener callback.
 * changeState then does the work tied to leaving and entering a state, such as stopping the
 * ringtone or ringback and reporting termination. startCall fills the call, channel, media id and
 * direction fields that later callbacks read. Events that don't fit the current state are ignored.
 */
package com.zaltero.libvoip.speech;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.zaltero.libvoip.R;

import java.io.IOException;

public class CallManager {

    /**
     * Starts idle in initDefaults; after that only changeState writes it.
     */
    private CallState state;
    private Context context;
    CallListener listener;
    private Handler handler;
    private MediaPlayer player;
    private com.zaltero.libvoip.model.SessionInfo call;
    private int channel;
    private int mediaId;
    /**
     * Chooses between the outgoing and incoming callbacks on accept and decline, and decides
     * whether leaving calling for idle reports termination.
     */
    private boolean outgoing;

    /**
     * Call state (depending on call progress)
     */
    private enum CallState {
        eStateIdle,
        eStateCalling,
        eStateTalking
    }

    /**
     * Receive events to change call status.
     */
    private enum CallEvent {
        eEventIncomingCall,
        eEventOutgoingCall,
        eEventAccept,
        eEventDecline,
        eEventLocalHangup,
        eEventRemoteHangup,
        eEventRemoteDisconnected,
        eEventLocalDisconnected
    }

    public CallManager(Context context, CallListener listener) {
        this.listener = listener;
        this.context = context;
        initialize();
    }

    /**
     * changeState runs before each event's own listener call, so its effects come first. For
     * example, declining an outgoing call stops the ringback, calls onCallTerminated(true,
     * mediaId) and only then onCallRejected(mediaId).
     */
    private void handleEvent(CallEvent event) {
        Log.d("ISRAndroidSDK", "Call : 收到'" + event + "',在 " + state);
        switch (state) {
            case eStateIdle:
                switch (event) {
                    case eEventIncomingCall:
                        changeState(CallState.eStateCalling);
                        listener.onIncomingRinging(call, channel);
                        startRingtone();
                        break;
                    case eEventOutgoingCall:
                        changeState(CallState.eStateCalling);
                        listener.onOutgoingRinging(call, channel);
                        startRingback();
                        break;
                }
                break;
            case eStateCalling:
                switch (event) {
                    case eEventRemoteHangup:
                        changeState(CallState.eStateIdle);
                        listener.onCallEnded(true);
                        break;
                    case eEventLocalHangup:
                        changeState(CallState.eStateIdle);
                        listener.onCallHungUp(call);
                        break;
                    // A disconnect while calling gets no event callback of its own; only
                    // changeState reports, so for an incoming call nothing reaches the listener.
                    case eEventLocalDisconnected:
                    case eEventRemoteDisconnected:
                        changeState(CallState.eStateIdle);
                        break;
                    // Entering talking calls onCallEstablished and stops the player before
                    // onCallAnswered or onCallAccepted runs.
                    case eEventAccept:
                        changeState(CallState.eStateTalking);
                        if (outgoing)
                            listener.onCallAnswered();
                        else
                            listener.onCallAccepted(call);
                        break;
                    case eEventDecline:
                        changeState(CallState.eStateIdle);
                        if (outgoing)
                            listener.onCallRejected(mediaId);
                        else
                            listener.onCallDeclined(call);
                        break;
                }
                break;
            case eStateTalking:
                switch (event) {
                    case eEventLocalHangup:
                        changeState(CallState.eStateIdle);
                        listener.onCallHungUp(call);
                        break;
                    case eEventRemoteHangup:
                        changeState(CallState.eStateIdle);
                        listener.onCallEnded(true);
                        break;
                    // Unlike in calling, a disconnect while talking reports onCallEnded(false),
                    // after onCallTerminated from changeState.
                    case eEventLocalDisconnected:
                    case eEventRemoteDisconnected:
                        changeState(CallState.eStateIdle);
                        listener.onCallEnded(false);
                        break;
                }
                break;
        }
    }

    /**
     * The work depends on the pair of old and new state. Entering idle from talking always reports
     * onCallTerminated with mediaId rather than the channel, while from calling only outgoing
     * calls report it. Entering calling does nothing extra, and handleEvent never asks for a
     * change to the same state.
     */
    private void changeState(CallState newState) {
        Log.d("ISRAndroidSDK", "Call : " + state.toString() + " -> " + newState.toString());
        CallState oldState = state;
        state = newState;
        switch (state) {
            case eStateIdle:
                switch (oldState) {
                    case eStateCalling:
                        stopPlayer();

                        if (outgoing)
                            listener.onCallTerminated(outgoing, mediaId);
                        break;
                    case eStateTalking:
                        listener.onCallTerminated(outgoing, mediaId);
                        break;
                }
                break;
            case eStateCalling:
                switch (oldState) {
                }
                break;
            case eStateTalking:
                switch (oldState) {
                    case eStateCalling:
                        // onCallEstablished is reported before the ringtone or ringback is stopped.
                        listener.onCallEstablished(outgoing, channel);
                        stopPlayer();
                        break;
                }
                break;
        }
    }

    private void initialize() {
        initDefaults();
    }

    private void initDefaults() {
        state = CallState.eStateIdle;
        handler = new Handler();
    }

    /**
     * Plays the default ringtone once, without looping, on the Bluetooth SCO stream when SCO is on
     * and on the ring stream otherwise. prepare is synchronous, so start follows directly.
     */
    private void startRingtone() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        player = new MediaPlayer();
        // 6 is the Bluetooth SCO stream
        player.setAudioStreamType(audioManager.isBluetoothScoOn() ?
                6 : AudioManager.STREAM_RING);

        try {
            player.setDataSource(context,
                    Uri.parse(String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))));
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // Not prepared, so it can't play: the call rings without the sound.
            player.release();
            player = null;
            return;
        }
        player.start();
    }

    /**
     * MediaPlayer.create returns an already prepared player, so start can follow at once; looping
     * keeps the ringback going until stopPlayer runs.
     */
    private void startRingback() {
        player = MediaPlayer.create(context, R.raw.sound_ring_back_music);
        player.setLooping(true);
        player.start();
    }

    /**
     * A player that is currently playing is stopped; any player, also one whose ringtone has
     * ended, is released and dropped.
     */
    private void stopPlayer() {
        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Ignored when idle or when the dropped session's id differs from the current call's, so a
     * drop of another session leaves this call alone. A match acts like a remote disconnect.
     */
    public void onCallDropped(com.zaltero.libvoip.model.SessionInfo call) {
        if (isActive() && call != null && call.getSessionId() == this.call.getSessionId()) {
            handleEvent(CallEvent.eEventRemoteDisconnected);
        }
    }

    //************************* Calls *********************************
    public void answer(boolean accept) {
        // Only has an effect while calling; while idle or talking the event is ignored.
        handleEvent(accept ? CallEvent.eEventAccept : CallEvent.eEventDecline);
    }

    /**
     * The fields are stored before the event because the ringing callbacks read call and channel.
     * During a call they are kept, as the event is then ignored and they belong to that call.
     */
    public void startCall(boolean outgoing, com.zaltero.libvoip.model.SessionInfo call, int mediaId, int channel) {
        if (!isActive()) {
            this.outgoing = outgoing;
            this.call = call;
            this.mediaId = mediaId;
            this.channel = channel;
        }
        handleEvent(outgoing ? CallEvent.eEventOutgoingCall : CallEvent.eEventIncomingCall);
    }

    /**
     * True while calling or talking; startCall uses it to keep the current call's fields.
     */
    public boolean isActive() {
        return state != CallState.eStateIdle;
    }

    /**
     * A remote hangup reports onCallEnded(true) and a local hangup onCallHungUp(call), in calling
     * and talking alike; in idle both are ignored.
     */
    public void hangup(boolean local) {
        handleEvent(local ? CallEvent.eEventLocalHangup : CallEvent.eEventRemoteHangup);
    }

    public void disconnect(boolean local) {
        handleEvent(local ? CallEvent.eEventLocalDisconnected : CallEvent.eEventRemoteDisconnected);
    }

    //************************* Ends ********************************

    /**
     * Receives call progress notifications.
     */
    public interface CallListener {
        void onIncomingRinging(com.zaltero.libvoip.model.SessionInfo call, int callId);
        void onOutgoingRinging(com.zaltero.libvoip.model.SessionInfo call, int callId);
        void onCallAccepted(com.zaltero.libvoip.model.SessionInfo call);
        void onCallDeclined(com.zaltero.libvoip.model.SessionInfo call);
        void onCallEstablished(boolean outgoing, int callId);
        void onCallEnded(boolean hungUp);
        void onCallAnswered();
        void onCallHungUp(com.zaltero.libvoip.model.SessionInfo call);
        void onCallRejected(int mediaId);
        void onCallTerminated(boolean outgoing, int callId);
    }
}
