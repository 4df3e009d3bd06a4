/*
 * Shows an incoming-call screen. onCreate reads the caller name and channel from the launching
 * intent, shows the window over the lock screen, plays the default ringtone and fills the caller
 * text view. onDestroy stops and releases the player that onCreate started.
 */
package com.zaltero.wqzsClient.notification;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaltero.wqzsClient.R;

public class IncomingCallActivity extends Activity {
	private String mCallerName;

	private int mChannelId;

    private MediaPlayer mMediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras are read before the layout is filled, so mCallerName is ready when the caller
		// view is set.
		getParameters(getIntent());

		setContentView(R.layout.activity_incoming_call);
        // Together these flags let the screen appear, wake and stay lit while the device is locked
        // or asleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setFinishOnTouchOutside(false);

        // MediaPlayer.create returns null when the ringtone cannot be prepared, hence the null
        // checks here and in onDestroy.
        mMediaPlayer = MediaPlayer.create(this,Uri.parse(String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))));
        if (mMediaPlayer != null)
            mMediaPlayer.start();

		TextView caller = (TextView) findViewById(R.id.caller);
		// Guards against a layout without a caller view; a missing "caller" extra leaves the text
		// null.
		if (caller != null) {
			caller.setText(mCallerName);
		}
	}

    @Override
    protected void onDestroy() {
        // Stops and releases the ringtone that onCreate started.
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu;
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_incoming_call, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getParameters(Intent intent) {
		if (intent != null) {
			// caller parameters
			mCallerName = intent.getStringExtra("caller");

			// channel parameters
			mChannelId = intent.getIntExtra("channel",-1);
		}

	}
}
