/*
 * Checks under Robolectric that committed resource ids resolve to the expected package-qualified
 * names for each resource type used. It also checks that one raw sound id in the app agrees with
 * the library's.
 */
package com.zaltero.wqzsClient;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void committedIdsNameTheirResources() {
        // getResourceName returns "package:type/entry" for an id, so each check below fails if an
        // id points at another resource.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.zaltero.wqzsClient:anim/flicker", res.getResourceName(R.anim.flicker));
        assertEquals("com.zaltero.wqzsClient:drawable/ic_launcher", res.getResourceName(R.drawable.ic_launcher));
        assertEquals("com.zaltero.wqzsClient:id/ptt", res.getResourceName(R.id.ptt));
        assertEquals("com.zaltero.wqzsClient:layout/fragment_ptt", res.getResourceName(R.layout.fragment_ptt));
        assertEquals("com.zaltero.wqzsClient:menu/menu_incoming_call", res.getResourceName(R.menu.menu_incoming_call));
        assertEquals("com.zaltero.wqzsClient:raw/sound_online", res.getResourceName(R.raw.sound_online));
        assertEquals("com.zaltero.wqzsClient:string/notification_title", res.getResourceName(R.string.notification_title));
        assertEquals("com.zaltero.wqzsClient:style/AppTheme", res.getResourceName(R.style.AppTheme));
        // Compares ids rather than names, since the library's R constant must equal the app's
        // merged id.
        assertEquals(R.raw.sound_offline, com.zaltero.libvoip.R.raw.sound_offline);
    }
}
