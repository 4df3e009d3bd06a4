package com.zaltero.libvoip.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.net.PacketInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

    /** A microphone at real time: a 440 Hz tone of the given amplitude. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        volatile double amplitude = 8000;
        long n;

        @Override
        public int readInShortArray(short[] b, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++)
                b[off + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n++ / 8000));
            try {
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /** Records what the audio reports, and loops the voice activity back as VoipService does. */
    class Events implements AudioInput.AudioEventListener, AudioPeers.PeerCallback {
        final List<byte[]> packets = new ArrayList<>();
        final List<Object> talks = new ArrayList<>();
        final SessionInfo[] users = {new SessionInfo(7), new SessionInfo(300)};

        public void onAudioActive(boolean active) {
            handler.setAudioActive(active);
        }

        public synchronized void onAudioData(byte[] data, int length, AudioFrame frame) {
            packets.add(Arrays.copyOf(data, length));
        }

        public synchronized void onTalkChanged(boolean talking) {
            talks.add(talking);
        }

        public SessionInfo getPeer(int session) {
            return session == 7 ? users[0] : users[1];
        }

        public void updateSession(SessionInfo session) {
            talks.add(session.getId() + " " + session.getState());
        }

        public void endSession(SessionInfo session) {
            talks.add(session.getId() + " end " + session.getState());
        }

        synchronized int count() {
            return packets.size();
        }
    }

    final Tone tone = new Tone();
    final Events events = new Events();
    AudioHandler handler;
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
    };

    AudioHandler open(int mode) throws Exception {
        ShadowAudioRecord.setSource(tone);
        ShadowAudioTrack.addAudioDataListener(player);
        handler = new AudioHandler(null, null, events, events);
        handler.setMicGain(0.5f);
        handler.setTalkMode(mode);
        handler.open();
        return handler;
    }

    @After
    public void close() {
        if (handler != null)
            handler.close();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(player);
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The packet the server relays for a packet of the given session. */
    static byte[] relay(byte[] packet, long session) {
        byte[] out = new byte[packet.length + 9];
        out[0] = packet[0];
        int off = AudioFrame.writeVarint(out, 1, session);
        System.arraycopy(packet, 1, out, off, packet.length - 1);
        return Arrays.copyOf(out, off + packet.length - 1);
    }

    @Test
    public void talkReachesTheOtherClient() throws Exception {
        open(0).startTalk();
        await(() -> events.count() >= 25);
        handler.stopTalk();
        assertEquals(Arrays.asList(true, false), events.talks);
        for (byte[] packet : events.packets)
            handler.onData(relay(packet, 7));
        await(() -> played.size() >= 2 * 8000 * 4 / 10);

        byte[] pcm = played.toByteArray();
        int n = pcm.length / 2, crossings = 0;
        double energy = 0;
        for (int i = 0; i < n; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            energy += (double) s * s;
            if (i > 0 && (s < 0) != (pcm[2 * i - 1] < 0))
                crossings++;
        }
        assertEquals(440, crossings * 8000.0 / 2 / n, 15);
        assertEquals(8000 * 0.5 / Math.sqrt(2), Math.sqrt(energy / n), 300);
    }

    @Test
    public void theHeardTalkerIsReportedThenEndedByTheEndFrameOrSilence() throws Exception {
        open(0);
        AudioFrame talk = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 1);
        talk.add(new byte[43], 43);
        AudioFrame end = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 2);
        end.end();
        handler.onData(relay(Arrays.copyOf(talk.data, talk.length), 7));
        await(() -> events.talks.size() == 1);
        assertEquals("7 TALKING", events.talks.get(0));
        handler.onData(relay(Arrays.copyOf(end.data, end.length), 7));
        handler.onData(relay(Arrays.copyOf(talk.data, talk.length), 300));
        await(() -> events.talks.size() == 3);
        assertEquals(Arrays.asList("7 TALKING", "7 end PASSIVE", "300 TALKING"), events.talks);
        long start = System.currentTimeMillis();
        await(() -> events.talks.size() == 4);
        assertEquals("300 end PASSIVE", events.talks.get(3));
        assertTrue(System.currentTimeMillis() - start >= 400);
    }

    @Test
    public void voicePacketsRoundTripWithVarintsOfEachWidthSeveralFramesAndTheEnd() {
        AudioFrame packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 5);
        packet.add(new byte[]{0x11, 0x22, 0x33}, 3);
        packet.add(new byte[]{0x44, 0x55}, 2);
        assertArrayEquals(new byte[]{0, 5, (byte) 0x83, 0x11, 0x22, 0x33, 2, 0x44, 0x55},
                Arrays.copyOf(packet.data, packet.length));
        PacketInfo heard = new PacketInfo(new byte[]{0, 9, 5, (byte) 0x83, 0x11, 0x22, 0x33, 2, 0x44, 0x55});
        assertEquals(9, heard.session);
        assertEquals(5, heard.sequence);
        assertArrayEquals(new byte[]{0x44, 0x55}, heard.frames.get(1));
        assertFalse(heard.end);

        long[] values = {0x7f, 0x3fff, 0x1fffff, 0xfffffff, 0xffffffffL, 0x123456789abL};
        int[] widths = {1, 2, 3, 4, 5, 9};
        for (int i = 0; i < values.length; i++) {
            packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, values[i]);
            packet.add(new byte[]{1}, 1);
            packet.add(new byte[127], 127);
            packet.end();
            assertEquals(1 + widths[i] + 2 + 128 + 1, packet.length);
            heard = new PacketInfo(relay(Arrays.copyOf(packet.data, packet.length), values[values.length - 1 - i]));
            assertEquals(values[values.length - 1 - i], heard.session);
            assertEquals(values[i], heard.sequence);
            assertEquals(2, heard.frames.size());
            assertEquals(127, heard.frames.get(1).length);
            assertTrue(heard.end);
        }
    }

    @Test
    public void voiceActivityModeStartsAndEndsTalkFromTheLevel() throws Exception {
        tone.amplitude = 0;
        open(1);
        Thread.sleep(200);
        assertEquals(0, events.count());
        assertFalse(handler.isTalkAvailable());
        tone.amplitude = 8000;
        await(() -> events.count() >= 5);
        assertEquals(true, events.talks.get(0));
        tone.amplitude = 0;
        await(() -> events.talks.size() == 2);
        assertEquals(false, events.talks.get(1));
        byte[] last = events.packets.get(events.count() - 1);
        assertTrue(new PacketInfo(relay(last, 1)).end);
    }

    @Test
    public void continuousModeSendsWithoutPushToTalk() throws Exception {
        tone.amplitude = 0;
        open(2);
        assertFalse(handler.isTalkAvailable());
        await(() -> events.count() >= 5);
        assertEquals(true, events.talks.get(0));
        handler.setTalkMode(0);
        assertEquals(false, events.talks.get(1));
        int sent = events.count();
        Thread.sleep(100);
        assertEquals(sent, events.count());
    }
}
