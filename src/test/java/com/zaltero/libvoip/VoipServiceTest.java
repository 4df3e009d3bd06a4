/*
 * Drives the real service from stored preferences through the local profile and voice servers,
 * recording its observer calls with a Recorder. The tests cover a first sign-in that stores the
 * server certificate, permissions, joining channels, a second bare client that moves, sends a
 * notice and leaves, offline queries, a message store of another schema version, failed sign-ins
 * from a wrong password or a profile without a numeric port, and delivery after one listener
 * throws. start must run before any wait, and stop destroys the controller that each test sets.
 */
package com.zaltero.libvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.DeadObjectException;
import android.preference.PreferenceManager;

import com.zaltero.LocalServers;
import com.zaltero.libvoip.auth.KeyStoreHelper;
import com.zaltero.libvoip.connection.MessageType;
import com.zaltero.libvoip.connection.VoipConnection;
import com.zaltero.libvoip.messages.Message;
import com.zaltero.libvoip.messages.MessageDatabase;
import com.zaltero.libvoip.messages.MessageDbHelper;
import com.zaltero.libvoip.model.Contact;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.wqzsClient.utility.Settings;
import com.zaltero.wqzsClient.utility.utiRoutines;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class VoipServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Recorder observer = new Recorder();
    private ServiceController<VoipService> controller;

    @After
    public void stop() {
        // Each test sets controller, so destroy has a service to stop.
        controller.destroy();
    }

    /** Starts the service as MainActivity does, after the login screen stored the account. */
    private ISRService start(String account, String password) throws Exception {
        // Uses the shared local profile server; the overload below lets a test point at its own.
        return start(LocalServers.profilePort(), account, password);
    }

    private ISRService start(String profilePort, String account, String password) throws Exception {
        // Preferences are committed before the service is created, and the listener is added
        // before startCommand, so the first status event is recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.PREF_SERVER, "127.0.0.1")
                .putString(Settings.PREF_PORT, profilePort).putString(Settings.PREF_ACCOUNT, account)
                .putString(Settings.PREF_PASSWORD, password).commit();
        controller = Robolectric.buildService(VoipService.class, utiRoutines.constructVoipServiceIntent(app)).create();
        ISRService service = controller.get().getService();
        service.addListener(observer.listener(ISRObserver2.class));
        // Flags 0 and start id 1: the start path that startService takes in MainActivity.
        controller.startCommand(0, 1);
        return service;
    }

    private Contact channel(ISRService service, String name) throws Exception {
        // Looks up by display name and fails the test, naming the channel, when none matches.
        for (Contact contact : service.getContacts())
            if (name.equals(contact.getName()))
                return contact;
        throw new AssertionError("no channel " + name);
    }

    @Test
    public void goesOnlineTrustingTheServerOnFirstUseAndFollowsAnotherClient() throws Exception {
        ISRService service = start("13800000001", "secret01");
        observer.waitFor("onConnected()");
        // The first attempt met an unknown server certificate: it was stored, and the retry trusted it
        assertTrue(observer.calls.indexOf("onStatus(, false)") < observer.calls.indexOf("onConnected()"));
        // The certificate entry under the alias WQZSC exists after the retry that trusted it.
        assertNotNull(KeyStoreHelper.loadKeyStore(app).getCertificate("WQZSC"));
        assertEquals("13800000001", service.getCurrentUser().getName());
        Contact home = service.getCurrentContact(), group2 = channel(service, "二组");

        // The server sends a channel's permissions once unasked: before we enter 二组, only on our query
        service.requestPermissions(group2.getChannelId());
        observer.waitFor("onChannelPermissions(#二组)");
        assertTrue(utiRoutines.hasJoinInPermission(service.getContact(group2.getChannelId()).getPermissions()));
        service.joinChannel(group2.getChannelId());
        // Recorded order is user, new channel, old channel.
        observer.waitFor("onUserMoved(@13800000001, #二组, #" + home.getName() + ")");

        // Another client joins, moves to our channel, sends us a notice and leaves
        Recorder otherListener = new Recorder();
        VoipConnection other = new VoipConnection(otherListener.listener(VoipConnection.ConnectionListener.class));
        // Uses the app's key store, which now holds the server certificate, so the second client
        // trusts the same server.
        other.setTrustStore(KeyStoreHelper.getStorePath(app), KeyStoreHelper.getStorePassword(), KeyStoreHelper.getKeyStoreType());
        other.connect("127.0.0.1", Integer.parseInt(LocalServers.murmurPort()));
        otherListener.waitFor("onConnectionEstablished()");
        other.send(VoipProto.Version.newBuilder().setVersion(66053).build(), MessageType.Version);
        other.send(VoipProto.Authenticate.newBuilder().setClientId("other").build(), MessageType.Authenticate);
        otherListener.waitFor("onSyncComplete()");
        observer.waitFor("onUserConnected(@other)");
        // The state message built with group2's channel id moves the other user into 二组, as the
        // next wait shows.
        other.send(VoipProto.UserState.newBuilder().setUserId(other.getLocalId()).setVolume(group2.getChannelId()).build(),
                MessageType.UserState);
        observer.waitFor("onUserMoved(@other, #二组, #" + home.getName() + ")");
        // The count goes from 2 to 1 when the other client leaves.
        assertEquals(2, service.getCount());
        // Sent to our session id; the stored row must carry the CONTENT value hello and the author
        // other.
        other.send(VoipProto.TextMessage.newBuilder().setUser(service.getSessionId())
                .setText("TYPE=notice;VER=01;TITLE=t;CONTENT:hello;").build(), MessageType.TextMessage);
        // Polls the table because the notice is stored asynchronously after it arrives.
        Recorder.waitUntil(() -> {
            Cursor c = new MessageDbHelper(app).getReadableDatabase().rawQuery(
                    "SELECT author FROM received_message WHERE content = ?", new String[]{"hello"});
            return c.moveToFirst() && "other".equals(c.getString(0));
        }, "the notice stored");
        other.disconnect();
        // The removal message is empty, so nothing follows the comma.
        observer.waitFor("onUserRemoved(@other, )");
        assertEquals(1, service.getCount());

        // A temporary channel needs the client certificate made on the first run
        service.createChannel(0, "Temp", "", 0, true);
        // We end up in Temp, coming from 二组.
        observer.waitFor("onUserMoved(@13800000001, #Temp, #二组)");
    }

    @Test
    public void offlineQueriesAndTextsFindNoOne() throws Exception {
        // Built without the start intent and never started, so no connection is made.
        controller = Robolectric.buildService(VoipService.class).create();
        ISRService service = controller.get().getService();
        assertEquals(0, service.getCount());
        assertTrue(service.getContacts().isEmpty());
        // Both text calls return null while offline.
        assertNull(service.sendUserTextMessage(1, "hello"));
        assertNull(service.sendTextMessage(0, "hello", true));
    }

    @Test
    public void aMessageStoreOfAnotherSchemaVersionIsMadeAnew() throws Exception {
        // Same file name, another schema and version 2, made before the service creates its store.
        SQLiteDatabase db = app.openOrCreateDatabase("received_message.db", 0, null);
        db.execSQL("CREATE TABLE received_message (_id INTEGER PRIMARY KEY, content TEXT)");
        db.setVersion(2);
        db.close();
        controller = Robolectric.buildService(VoipService.class).create();
        MessageDatabase store = new MessageDatabase(app);
        store.open();
        // The insert succeeding shows the table was rebuilt with the columns Message needs.
        assertTrue(store.insert(new Message("t", "hello", "other", "2024-01-01 00:00:00", "notice")));
        store.close();
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        start("13800000001", "secret99");
        // The status text says the account or password is wrong; the service never reports
        // onConnected.
        observer.waitFor("onStatus(账号或密码错, false)");
        assertFalse(observer.calls.contains("onConnected()"));
    }

    @Test
    public void profileWithoutANumericPttPortIsReportedAsAFailedLogin() throws Exception {
        // Port 0 lets the system pick a free port, read back with getAddress.
        HttpServer profiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        profiles.createContext("/api/profiles.json", exchange -> {
            // Every field is filled except ptt_port, which is empty, so only the port fails to
            // parse as a number.
            byte[] reply = ("{\"errCode\":\"0\",\"name\":\"n\",\"domain\":\"test.example\",\"employee_name\":\"e\","
                    + "\"employee_id\":\"1001\",\"leader_mobile\":\"m\",\"leader_name\":\"l\",\"is_priority_speaker\":\"false\","
                    + "\"ptt_ip\":\"127.0.0.1\",\"ptt_port\":\"\"}").getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the reply is written.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        profiles.start();
        try {
            // The service's profile port is this server's, not the shared one.
            start(String.valueOf(profiles.getAddress().getPort()), "13800000001", "secret01");
            observer.waitFor("onStatus(账号或密码错, false)");
            assertFalse(observer.calls.contains("onConnected()"));
        } finally {
            // stop(0) frees the port without waiting for exchanges to finish.
            profiles.stop(0);
        }
    }

    /** A listener whose process died throws on a callback: the later events still reach the others. */
    @Test
    public void eventsGoOnAfterAListenerThrows() throws Exception {
        ISRService service = start("13800000001", "secret01");
        observer.waitFor("onConnected()");
        Binder binder = new Binder();
        AtomicBoolean thrown = new AtomicBoolean();
        // A second listener that throws DeadObjectException on its first callback and ignores
        // every later one.
        service.addListener((ISRObserver2) Proxy.newProxyInstance(ISRObserver2.class.getClassLoader(),
                new Class<?>[]{ISRObserver2.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(binder, args);
                    if (method.getName().equals("asBinder"))
                        return binder;
                    if (!thrown.getAndSet(true))
                        throw new DeadObjectException();
                    return null;
                }));
        Contact home = service.getCurrentContact(), group2 = channel(service, "二组");
        service.requestPermissions(group2.getChannelId());
        // Waits until some event has reached the throwing listener.
        Recorder.waitUntil(thrown::get, "the listener thrown");
        service.joinChannel(group2.getChannelId());
        // observer still receives the move after the other listener failed.
        observer.waitFor("onUserMoved(@13800000001, #二组, #" + home.getName() + ")");
    }
}
