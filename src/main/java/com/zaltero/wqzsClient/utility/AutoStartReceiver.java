package com.zaltero.wqzsClient.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltero.wqzsClient.MainActivity;

/**
 * This {@link BroadcastReceiver} starts the
 * app when boot auto start is enabled in the preferences.
 */
public class AutoStartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Reads the "bootAutoStart" flag, which defaults to false, so nothing launches until it is
		// set.
		if (prefs != null && prefs.getBoolean("bootAutoStart", false)) {
			// A receiver is not an Activity context, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			context.startActivity(new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
