package com.zaltero.wqzsClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltero.LocalServers;
import com.zaltero.libvoip.VoipService;
import com.zaltero.wqzsClient.authentication.LoginActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of a phone on Robolectric, shared by the tests and the start command: signs in on
 * the login screen as a new user, then does what Android does for the app (binds and starts
 * VoipService, delivers the activity intents it sends to MainActivity, runs the main looper in
 * real time), and taps and reads the real views.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final LoginActivity login;
    ActivityController<MainActivity> main;
    private long last = System.nanoTime();

    Phone(String account, String password) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // Sounds last 3 s: a looping sound (the ring-back) doubles its pending events on each turn
        // in ShadowMediaPlayer, so a short one stalls the looper within a 20 s ring.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Properties servers = LocalServers.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", servers.getProperty("host"))
                .putString("port", servers.getProperty("profile.port")).commit();
        login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        step();
    }

    /** Runs the main looper as far as real time has gone on and delivers what the app started. */
    void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
        last = now;
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (!MainActivity.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (main == null) {
                main = Robolectric.buildActivity(MainActivity.class, intent).setup();
                shadowOf(Looper.getMainLooper()).idle();
                VoipService.getInstance().onStartCommand(shadow.getNextStartedService(), 0, 1);
                shadow.clearStartedServices();
                // Android hands a new plug receiver the wired headset's sticky state: none plugged in.
                broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
            } else {
                main.newIntent(intent);
            }
        }
    }

    /** Android hands a receiver the context it was registered on (here the service); Robolectric its base. */
    void broadcast(Intent intent) {
        VoipService service = VoipService.getInstance();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.context == service.getBaseContext() && receiver.intentFilter.matchAction(intent.getAction()))
                receiver.broadcastReceiver.onReceive(service, intent);
    }

    boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                return false;
            step();
        }
        return true;
    }

    View view(int id) {
        return main.get().findViewById(id);
    }

    /** A finger on a view: down, or down and up when down is null. */
    void touch(int id, Boolean down) {
        View v = view(id);
        for (int action : down == null ? new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}
                : new int[]{down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        step();
    }

    /** Taps the row of a list whose text starts with the given one; false when there is none. */
    static boolean tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                list.performItemClick(null, i, i);
                return true;
            }
        return false;
    }

    /** What a custom view draws (it keeps it in a private field). */
    static Object drawn(Object view, String field) {
        try {
            for (Class<?> c = view.getClass(); ; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(field)) {
                        f.setAccessible(true);
                        return f.get(view);
                    }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
