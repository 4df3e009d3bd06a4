/*
 * Runs the real service against the local voice server and a second, bare client built from a
 * connection and an AudioHandler. The microphone is the Tone source and everything the service
 * plays is gathered in played through a ShadowAudioTrack listener. connect signs the service in
 * and waits until it sees the other client; the tests then talk one way or the other and check
 * talk reports, the tone's frequency and loudness, and the talker's state.
 */
package com.zaltero.libvoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltero.LocalServers;
import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.auth.KeyStoreHelper;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.connection.MessageType;
import com.zaltero.libvoip.connection.VoipConnection;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.proto.VoipProto;
import com.zaltero.libvoip.protocol.AudioHandler;
import com.zaltero.libvoip.protocol.ProtocolModule;
import com.zaltero.wqzsClient.utility.Settings;
import com.zaltero.wqzsClient.utility.utiRoutines;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voice between the app's service and another client through the local voice server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** A microphone at real time (AudioRecord.read blocks on a device): a 440 Hz tone. */
    public static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * volatile, so a test can change the loudness while the recording thread reads it.
         */
        public volatile double amplitude = 8000;
        private long n;

        @Override
        public int readInShortArray(short[] b, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++)
                b[off + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n++ / 8000));
            try {
                // size / 8 ms for size samples at 8000 Hz: 160 samples sleep 20 ms, matching their
                // play time.
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** The other client: a bare connection with an AudioHandler, sending its voice and noting talk reports. */
    class Other implements AudioInput.AudioEventListener, AudioPeers.PeerCallback {
        /**
         * Entries are "session state", one per talk start or end the other client hears.
         */
        final List<String> talks = new CopyOnWriteArrayList<>();
        final Recorder events = new Recorder();
        final VoipConnection connection = new VoipConnection(events.listener(VoipConnection.ConnectionListener.class));
        final AudioHandler audio = new AudioHandler(app, null, this, this);

        public void onAudioActive(boolean active) {
        }

        /**
         * Each encoded packet from the other client's own input is sent on its connection as
         * voice.
         */
        public void onAudioData(byte[] data, int length, AudioFrame frame) {
            connection.send(data, length, false);
        }

        public void onTalkChanged(boolean talking) {
        }

        public SessionInfo getPeer(int session) {
            return new SessionInfo(session);
        }

        public void onTalkStarted(SessionInfo session) {
            talks.add(session.getId() + " " + session.getState());
        }

        public void onTalkEnded(SessionInfo session) {
            talks.add(session.getId() + " " + session.getState());
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final Recorder observer = new Recorder();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called from playback threads, so each write to played takes its lock.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
    };
    private ServiceController<VoipService> controller;
    private ISRService service;
    private Other other;

    @Before
    public void connect() throws Exception {
        ShadowAudioRecord.setSource(new Tone());
        ShadowAudioTrack.addAudioDataListener(player);
        // Stored before the service is built, with the profile server's port from LocalServers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.PREF_SERVER, "127.0.0.1")
                .putString(Settings.PREF_PORT, LocalServers.profilePort()).putString(Settings.PREF_ACCOUNT, "13800000002")
                .putString(Settings.PREF_PASSWORD, "secret02").commit();
        controller = Robolectric.buildService(VoipService.class, utiRoutines.constructVoipServiceIntent(app)).create();
        service = controller.get().getService();
        service.addListener(observer.listener(ISRObserver2.class));
        // The listener is added before startCommand, so onConnected cannot be missed.
        controller.startCommand(0, 1);
        observer.waitFor("onConnected()");

        other = new Other();
        other.connection.setTrustStore(KeyStoreHelper.getStorePath(app), KeyStoreHelper.getStorePassword(),
                KeyStoreHelper.getKeyStoreType());
        other.connection.setModules(new ProtocolModule[]{other.audio});
        // The other client connects straight to the voice server, not through the profile server.
        other.connection.connect("127.0.0.1", Integer.parseInt(LocalServers.murmurPort()));
        other.events.waitFor("onConnectionEstablished()");
        other.connection.send(VoipProto.Version.newBuilder().setVersion(66053).build(), MessageType.Version);
        // The other client takes Opus too (field 5): the server drops CELT voice only if every client does
        other.connection.send(VoipProto.Authenticate.newBuilder().setClientId("other").setCodec(CeltModeInfo.celt7Info)
                .setEchoCancel(true).build(), MessageType.Authenticate);
        other.events.waitFor("onSyncComplete()");
        other.audio.open();
        // Both sides are in step only once the service has seen @other join.
        observer.waitFor("onUserConnected(@other)");
    }

    @After
    public void close() {
        other.audio.close();
        other.connection.disconnect();
        controller.destroy();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(player);
    }

    @Test
    public void talkReachesTheOtherClient() throws Exception {
        service.setTalking(true);
        // 16-bit samples at 8000 Hz make 16000 bytes per second, so more than 8000 bytes is over
        // half a second heard.
        Recorder.waitUntil(() -> played.size() > 2 * 8000 / 2, "half a second heard");
        service.setTalking(false);
        String me = service.getSessionId() + " ";
        Recorder.waitUntil(() -> other.talks.size() == 2, "the end of the talk");
        // Exactly one start and one end are expected, in that order.
        assertEquals(List.of(me + "TALKING", me + "PASSIVE"), other.talks);

        // The tone, at the service's mic gain 0.5: its frequency from the zero crossings, and its RMS
        byte[] pcm = played.toByteArray();
        int n = pcm.length / 2, crossings = 0;
        double energy = 0;
        for (int i = 0; i < n; i++) {
            // Little-endian 16-bit: the low byte is masked, the high byte is sign-extended by the
            // shift.
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            energy += (double) s * s;
            // The previous sample's sign is its high byte at 2*i-1, so a crossing counts whenever
            // the signs differ.
            if (i > 0 && (s < 0) != (pcm[2 * i - 1] < 0))
                crossings++;
        }
        // A sine crosses zero twice per period, so the frequency is crossings / 2 / (n / 8000);
        // 880 crossings in 8000 samples give 440 Hz, within 15.
        assertEquals(440, crossings * 8000.0 / 2 / n, 15);
        // A sine's RMS is its amplitude over √2: 8000 × 0.5 / 1.414 ≈ 2828, within 300.
        assertEquals(8000 * 0.5 / Math.sqrt(2), Math.sqrt(energy / n), 300);
    }

    @Test
    public void theHeardTalkerIsReportedThenEnded() throws Exception {
        other.audio.startTalk();
        // getLocalId is the other client's session, so this is the service's own record of that
        // user, checked again after the talk ends.
        SessionInfo talker = service.getUser(other.connection.getLocalId());
        Recorder.waitUntil(talker::isTalking, "the other talking");
        observer.waitFor("onUserUpdated(@other)");
        other.audio.stopTalk();
        observer.waitFor("onUserTalkEnded(@other)");
        assertEquals(SessionInfo.State.PASSIVE, talker.getState());
        // Some of the other client's voice was played through the shadow AudioTrack.
        assertTrue(played.size() > 0);
    }
}
