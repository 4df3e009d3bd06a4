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
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    @Test
    public void showsTheCallerOfTheIntent() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("caller", "张三").putExtra("channel", 2);
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        assertEquals("张三", ((TextView) activity.findViewById(R.id.caller)).getText().toString());
    }
}
