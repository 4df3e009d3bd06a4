/*
 * Tracks a Bluetooth SCO audio link through idle, connecting and connected states and tells a
 * ScoListener about each outcome. connect starts SCO and arms a ten-second timeout on a Handler,
 * setConnected feeds in reports of the link's state, and both the timeout and those reports go
 * through transition. Every callback carries the time given to the most recent connect call. State
 * is held in plain fields with no locking, and the timeout runs on the thread that constructed the
 * object, since the Handler is bound to that thread's looper.
 */
package com.zaltero.libvoip.speech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

public class BluetoothScoManager{

    private AudioManager audioManager;

    // BT SCO status.
    private static final int DISCONNECTED = 0;
    /**
     * These values double as event codes for transition: 0 comes from the timeout, 1 from
     * setConnected(true) and 2 from setConnected(false), so CONNECTING used as an event means a
     * disconnected report.
     */
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 1;
    private int state;
    private int pendingAttempts = 0;
    /**
     * Set by every connect call, even one that is refused because a link is already up or pending,
     * and passed back in each listener call.
     */
    private long connectTime;

    private ScoListener listener;
    private Handler handler = new Handler();

    public BluetoothScoManager(Context context, ScoListener listener) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        reset();
    }

    /**
     * Only acts when connected, and it does not call the listener; from connecting or idle it does
     * nothing.
     */
    public void disconnect() {
        if (state == CONNECTED) {
            audioManager.stopBluetoothSco();
            state = DISCONNECTED;
            Log.d("ISRAndroidSDK", "Audio | SCM : Connected -> Idle");
        }
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // SCO was not connected in ten secs. Give up.
            transition(0);
        }
    };

    /**
     * A connect while connecting or connected only logs a warning; the pending attempt and its
     * timeout stay as they are.
     */
    public void connect(long time) {
        this.connectTime = time;
        if (state != DISCONNECTED) {
            Log.w("ISRAndroidSDK", "Audio | SCM : connect while state = " +
                    (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : "Unknown"));
        } else {
            state = CONNECTING;
            Log.v("ISRAndroidSDK", "Audio | SCM : Idle -> " +
                    (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : state == DISCONNECTED ? "Idle" : "Unknown"));
            audioManager.startBluetoothSco();
            // BT SCO may not manage to connect so give up after ten seconds. The timeout of an
            // earlier attempt is removed first, so only this attempt's ten seconds count.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 10000);
        }
    }

    private void reset() {
        state = DISCONNECTED;
    }

    public interface ScoListener {
        void onScoStateChanged(long connectTime, boolean connected, boolean reported);
    }

    public void setConnected(boolean isConnected) {
        transition(isConnected ? 1 : 2);
    }

    /**
     * While connecting, results are sent with reported false. In idle or connected, a
     * change comes from a report and is sent with true.
     */
    private void transition(int event) {

            // From connecting, a timeout (0) and a disconnected report (2) both stop SCO and fall
            // back to idle, while a connected report (1) moves to connected. On failure the
            // listener is called after the state changes, on success before it.
            if (state == CONNECTING) {
                switch (event) {
                    case DISCONNECTED:
                    case CONNECTING:
                        audioManager.stopBluetoothSco();
                        state = DISCONNECTED;
                        Log.v("ISRAndroidSDK", "Audio | SCM : Connecting -> " +
                                (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : state == DISCONNECTED ? "Idle" : "Unknown"));
                        listener.onScoStateChanged(connectTime, false, false);
                        break;
                    case CONNECTED:
                        listener.onScoStateChanged(connectTime, true, false);
                        state = CONNECTED;
                        Log.v("ISRAndroidSDK", "Audio | SCM : Connecting -> " +
                                (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : state == DISCONNECTED ? "Idle" : "Unknown"));
                        break;
                }
            } else if (state == DISCONNECTED || state == CONNECTED) {
                // In idle or connected, event 0 matches no case and is ignored, so a timeout that
                // fires here has no effect. Reports are passed on even when they repeat the
                // current state, for example a connected report while already connected; the log
                // shows the old state because state is set last.
                switch (event) {
                    case CONNECTED:
                        listener.onScoStateChanged(connectTime, true, true);
                        Log.v("ISRAndroidSDK", "Audio | SCM : " +
                                (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : state == DISCONNECTED ? "Idle" : "Unknown") +
                                " -> Connected");
                        state = CONNECTED;
                        break;
                    case 2:
                        // SCO reported disconnected
                        listener.onScoStateChanged(connectTime, false, true);
                        Log.v("ISRAndroidSDK", "Audio | SCM : " +
                                (state == CONNECTED ? "Connected" : CONNECTING == state ? "Connecting" : state == DISCONNECTED ? "Idle" : "Unknown") +
                                " -> Idle");
                        state = DISCONNECTED;
                        break;
                }
            }

    }
}
