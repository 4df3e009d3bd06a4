/*
 * Starts the incoming call screen under Robolectric with an intent that carries the caller's name,
 * and checks that the caller view shows that name, once with a ringtone that can be played and
 * once with none.
 */
package com.zaltero.wqzsClient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.zaltero.wqzsClient.notification.IncomingCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    @Test
    public void showsTheCallerOfTheIntent() {
        // Every media source is known, with a 100 ms length and no preparation delay, so the
        // ringtone player can load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("caller", "张三").putExtra("channel", 2);
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        assertEquals("张三", ((TextView) activity.findViewById(R.id.caller)).getText().toString());
    }

    @Test
    public void showsTheCallerWhenTheRingtoneCannotBeOpened() {
        // No media is known for the default ringtone's address, so no player can be made for it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("caller", "张三");
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
        assertEquals("张三", ((TextView) screen.get().findViewById(R.id.caller)).getText().toString());
        // Takes the activity through pause, stop and destroy with the ringtone unopened; the test
        // passes only if these run without throwing.
        screen.pause().stop().destroy();
    }
}
