/*
 * Turns push-to-talk and headset button broadcasts into calls on the running VoipService, and logs
 * volume changes. A speak request sets or clears forced routing from its down flag. Releasing play
 * or play/pause triggers the PTT handler, and the hook key triggers the hook handler. Service
 * calls are skipped when VoipService.getInstance() returns null.
 */
package com.zaltero.libvoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		VoipService voipService = VoipService.getInstance();
		
		Log.v("ISRAndroidSDK", "Audio :  " + intent.getAction());
		if ("com.android.action.PTT_REQUEST_SPEAK".equals(intent.getAction())) {
			Log.v("ISRAndroidSDK", "Audio : got S1:PTT_REQUEST_SPEAK");

			// A missing extra counts as released, so forced routing is cleared.
			Boolean down = intent.getBooleanExtra("from_ptt_down", false);
			Log.v("ISRAndroidSDK", "Audio : down = " + down);

			try {
				if (null != voipService)
					voipService.getStatusListener().setForceRoute(down.booleanValue());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if ("com.android.action.OPEN_PTT_APPLICATION".equals(intent.getAction())) {
			Log.v("ISRAndroidSDK", "Audio : got S1:OPEN_PTT_APPLICATION");

			// The flag is read only for logging; opening the application changes no state here.
			Boolean down = intent.getBooleanExtra("from_ptt_down", false);
			Log.v("ISRAndroidSDK", "Audio : down = " + down);

		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Log.v("ISRAndroidSDK", "Audio : KeyCode = " + ke.getKeyCode() + " action = " + ke.getAction() + " time = "
					+ ke.getDownTime());
			if (KeyEvent.KEYCODE_MEDIA_PLAY == ke.getKeyCode()) {
				Log.i("ISRAndroidSDK", "Audio : KEYCODE_MEDIA_PLAY");
				// Acting only on ACTION_UP gives one handler call per press, since the key-down
				// broadcast is ignored.
				if (ke.getAction() == KeyEvent.ACTION_UP) {
					if (voipService != null)
						voipService.onPttPressed();
				}
			} else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == ke.getKeyCode()) {
				Log.i("ISRAndroidSDK", "Audio : KEYCODE_MEDIA_PLAY_PAUSE");
				if (ke.getAction() == KeyEvent.ACTION_UP) {
					if (voipService != null)
						voipService.onPttPressed();
					// Stops lower-priority receivers from also seeing this key. Unlike plain play,
					// play/pause is consumed here. The abort is guarded because it only applies to
					// ordered broadcasts.
					if (isOrderedBroadcast()) {
						abortBroadcast();
					}
				}
			} else if (KeyEvent.KEYCODE_HEADSETHOOK == ke.getKeyCode()) {
				Log.v("ISRAndroidSDK", "Audio : KEYCODE_HEADSETHOOK");

				if (ke.getAction() == KeyEvent.ACTION_UP) {
					try {
						if (voipService != null)
							voipService.onHookPressed();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The hook key is consumed on release in the same way as play/pause.
					if (isOrderedBroadcast()) {
						abortBroadcast();
					}
				}
			}
		} else if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
			// Both volume extras must be present. A missing stream type defaults to 0.
			if (intent.hasExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE")
					&& intent.hasExtra("android.media.EXTRA_VOLUME_STREAM_VALUE")) {
				int prevVol = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
				int curVol = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
				int volType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// stream type 6 is the Bluetooth SCO stream
				int maxVol = am.getStreamMaxVolume(6);
				// The volume values are only logged; nothing is forwarded to the service.
				Log.v("ISRAndroidSDK",
						"Audio : prevVol = " + prevVol + " curVol = " + curVol + " volType = " + volType + " maxVol = " + maxVol);
			}
		}
	}
}
