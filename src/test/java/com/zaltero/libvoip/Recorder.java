/*
 * Builds dynamic proxies for listener interfaces that add one readable line per call to calls, and
 * polls conditions while advancing the Robolectric main looper. Tests match events as exact
 * strings, such as onUserMoved(@other, #二组, …), or wait for them with waitFor.
 */
package com.zaltero.libvoip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Looper;

import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.model.SessionInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: listeners that record each call as "name(arg, …)" (channels as #name, users as @name), and waiting
 * with the main looper running.
 */
public class Recorder {
    /**
     * Copy-on-write because the proxies are called from connection threads while the test thread
     * reads the list.
     */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /**
     * Object methods such as equals and hashCode go to this Binder, and asBinder returns it, so a
     * registry that keys listeners on their binder sees one stable identity.
     */
    private final Binder binder = new Binder();

    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(binder, args);
            if (method.getName().equals("asBinder"))
                return binder;
            StringBuilder call = new StringBuilder(method.getName()).append('(');
            // args is null for methods without parameters, giving name(); a null argument prints
            // as null, and an empty string leaves nothing after the comma, as in
            // onUserRemoved(@other, ).
            for (int i = 0; args != null && i < args.length; i++)
                call.append(i > 0 ? ", " : "").append(args[i] instanceof Contact ? "#" + ((Contact) args[i]).getName()
                        : args[i] instanceof SessionInfo ? "@" + ((SessionInfo) args[i]).getName() : args[i]);
            calls.add(call.append(')').toString());
            return null;
        }));
    }

    public void waitFor(String call) throws Exception {
        waitUntil(() -> calls.contains(call), Arrays.asList(call, calls));
    }

    /** Waits at least 30 s of real time (the clock under Robolectric is the looper's). */
    public static void waitUntil(Callable<Boolean> condition, Object what) throws Exception {
        // 3000 rounds with at least a 10 ms sleep each give the 30 s; each round also advances the
        // looper's clock 50 ms, so delayed work posted to it runs.
        for (int i = 0; !condition.call(); i++) {
            if (i == 3000)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
