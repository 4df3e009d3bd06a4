/*
 * Forwards telephony call-state changes to the running VoipService. Each received broadcast
 * registers one shared listener for call-state events. The listener passes every reported state to
 * setPhoneCallState, drops it when no service instance exists, and prints any VoipException.
 */
package com.zaltero.libvoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.zaltero.libvoip.control.VoipException;

public class PhoneCallStateReceiver extends BroadcastReceiver {
	// One listener for every broadcast: registering it again replaces its registration.
	private static final CallStateListener callStateListener = new CallStateListener();

	@Override
	public void onReceive(Context context, Intent intent) {
		// On registration the current call state is reported at once.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Static nested, so it keeps no reference to any receiver instance.
	 */
	private static class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			VoipService service = VoipService.getInstance();
			if(service != null) 
				try {
					service.setPhoneCallState(state);
				} catch (VoipException e) {
					e.printStackTrace();
				}
		}
	}

}
