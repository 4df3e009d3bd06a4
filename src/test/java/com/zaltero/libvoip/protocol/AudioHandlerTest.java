/*
 * Exercises the voice path on both sides. AudioFrame builds outgoing packets and PacketInfo reads
 * relayed ones, where the sender's session is inserted after the header byte. AudioHandler turns
 * incoming packets into talk start and end callbacks, and records from a Robolectric audio source
 * whose amplitude the tests change to make voice or silence. Events records what the handler
 * reports and feeds voice activity back into it. Tests that use the handler call open() first, and
 * close() after each test releases it and clears the audio source.
 */
package com.zaltero.libvoip.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltero.libvoip.Recorder;
import com.zaltero.libvoip.VoiceTest;
import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.net.PacketInfo;
import com.zaltero.libvoip.speech.VadStateMachine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

    /** Notes what the audio reports, and loops the voice activity back as VoipService does. */
    class Events implements AudioInput.AudioEventListener, AudioPeers.PeerCallback {
        /**
         * Only the first length bytes are copied, so each entry is independent of the buffer the
         * handler passes in.
         */
        final List<byte[]> packets = new ArrayList<>();
        /**
         * Holds Booleans from onTalkChanged for local talk and "id STATE" strings from the peer
         * talk callbacks, in arrival order.
         */
        final List<Object> talks = new ArrayList<>();

        /**
         * The handler's voice-activity report goes straight back into the handler, which is what
         * lets voice-activity mode start and end a talk.
         */
        public void onAudioActive(boolean active) {
            handler.setAudioActive(active);
        }

        public synchronized void onAudioData(byte[] data, int length, AudioFrame frame) {
            packets.add(Arrays.copyOf(data, length));
        }

        public synchronized void onTalkChanged(boolean talking) {
            talks.add(talking);
        }

        /**
         * A fresh SessionInfo per call, so the state printed in talks is whatever the handler set
         * on the object it was given.
         */
        public SessionInfo getPeer(int session) {
            return new SessionInfo(session);
        }

        public void onTalkStarted(SessionInfo session) {
            talks.add(session.getId() + " " + session.getState());
        }

        public void onTalkEnded(SessionInfo session) {
            talks.add(session.getId() + " " + session.getState());
        }

        synchronized int count() {
            return packets.size();
        }
    }

    final VoiceTest.Tone tone = new VoiceTest.Tone();
    final Events events = new Events();
    AudioHandler handler;

    /**
     * The source must be set before the handler is built and opened so recording reads the tone;
     * the tests below use 1 for voice-activity mode and 2 for continuous mode.
     */
    void open(int mode) throws Exception {
        ShadowAudioRecord.setSource(tone);
        handler = new AudioHandler(null, null, events, events);
        handler.setTalkMode(mode);
        handler.open();
    }

    @After
    public void close() {
        if (handler != null)
            handler.close();
        ShadowAudioRecord.clearSource();
    }

    /** The packet the server relays for a packet of the given session: the session goes in after the header. */
    static byte[] relay(byte[] packet, long session) {
        byte[] out = new byte[packet.length + 9];
        out[0] = packet[0];
        int off = AudioFrame.writeVarint(out, 1, session);
        System.arraycopy(packet, 1, out, off, packet.length - 1);
        return Arrays.copyOf(out, off + packet.length - 1);
    }

    @Test
    public void voicePacketsRoundTripWithVarintsOfEachWidthSeveralFramesAndTheEnd() {
        // The server's own example: A sends 00 05 83 11 22 33 02 44 55, B receives it with A's session 9
        AudioFrame packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 5);
        packet.add(new byte[]{0x11, 0x22, 0x33}, 3);
        packet.add(new byte[]{0x44, 0x55}, 2);
        assertArrayEquals(new byte[]{0, 5, (byte) 0x83, 0x11, 0x22, 0x33, 2, 0x44, 0x55},
                Arrays.copyOf(packet.data, packet.length));
        PacketInfo heard = new PacketInfo(new byte[]{0, 9, 5, (byte) 0x83, 0x11, 0x22, 0x33, 2, 0x44, 0x55});
        assertEquals(9, heard.session);
        assertEquals(5, heard.sequence);
        assertArrayEquals(new byte[]{0x44, 0x55}, heard.frames.get(1));
        // No end() was called, so the packet carries no end marker.
        assertFalse(heard.end);

        // Each value is the largest, or a sample, for one varint width: 0x7f fits 1 byte, 0x3fff
        // 2, 0x1fffff 3, 0xfffffff 4, 0xffffffff 5 and 0x123456789ab 9.
        long[] values = {0x7f, 0x3fff, 0x1fffff, 0xfffffff, 0xffffffffL, 0x123456789abL};
        int[] widths = {1, 2, 3, 4, 5, 9};
        for (int i = 0; i < values.length; i++) {
            packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, values[i]);
            packet.add(new byte[]{1}, 1);
            packet.add(new byte[127], 127);
            packet.end();
            // Header, sequence varint, two length bytes (1 and 127), 128 data bytes, plus one byte
            // added by end(); for 0x7f that is 1 + 1 + 2 + 128 + 1 = 133.
            assertEquals(1 + widths[i] + 2 + 128 + 1, packet.length);
            // The session comes from the other end of the list, so each packet pairs widths that
            // differ, e.g. sequence 0x7f with session 0x123456789ab.
            long session = values[values.length - 1 - i];
            heard = new PacketInfo(relay(Arrays.copyOf(packet.data, packet.length), session));
            assertEquals(session, heard.session);
            assertEquals(values[i], heard.sequence);
            assertEquals(2, heard.frames.size());
            assertEquals(127, heard.frames.get(1).length);
            assertTrue(heard.end);
        }
    }

    @Test
    public void aTalkEndsAtItsEndFrameOrAfterSilence() throws Exception {
        // Session 7 sends voice and then an end frame, while session 300 sends voice and nothing
        // more, so only silence can end its talk.
        open(0);
        AudioFrame talk = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 1), end = new AudioFrame(AudioFrame.CELT_ALPHA, 0, 2);
        talk.add(new byte[43], 43);
        end.end();
        handler.onData(relay(Arrays.copyOf(talk.data, talk.length), 7));
        handler.onData(relay(Arrays.copyOf(end.data, end.length), 7));
        handler.onData(relay(Arrays.copyOf(talk.data, talk.length), 300));
        // The first three entries are 7 starting, 7 ending at its end frame and 300 starting; the
        // fourth must wait for silence.
        Recorder.waitUntil(() -> events.talks.size() == 3, "two talks");
        long start = System.currentTimeMillis();
        Recorder.waitUntil(() -> events.talks.size() == 4, "the end of the silent talk");
        // The silent talk must last at least 300 ms from the point the third entry was seen.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(Arrays.asList("7 TALKING", "7 PASSIVE", "300 TALKING", "300 PASSIVE"), events.talks);
    }

    @Test
    public void voiceActivityModeStartsAndEndsTalkFromTheLevel() throws Exception {
        // With amplitude 0 there is no voice, so after 200 ms nothing has been sent and
        // voice-activity mode offers no manual talk.
        tone.amplitude = 0;
        open(1);
        Thread.sleep(200);
        assertEquals(0, events.count());
        assertFalse(handler.isTalkAvailable());
        // A loud tone makes the level count as voice, so talk starts (true first) and packets
        // flow.
        tone.amplitude = 8000;
        Recorder.waitUntil(() -> events.count() >= 5, "voice sent");
        assertEquals(true, events.talks.get(0));
        tone.amplitude = 0;
        Recorder.waitUntil(() -> events.talks.size() == 2, "the end of the talk");
        assertEquals(false, events.talks.get(1));
        // The last packet sent at the end of the talk must carry the end marker; relaying it with
        // session 1 puts it in the received form PacketInfo reads.
        assertTrue(new PacketInfo(relay(events.packets.get(events.count() - 1), 1)).end);
    }

    @Test
    public void continuousModeSendsWithoutPushToTalk() throws Exception {
        tone.amplitude = 0;
        // Continuous mode sends even while the tone is silent.
        open(2);
        assertFalse(handler.isTalkAvailable());
        Recorder.waitUntil(() -> events.count() >= 5, "voice sent");
        assertEquals(true, events.talks.get(0));
        // Leaving continuous mode ends the talk at once, since talks[1] is checked without
        // waiting, and no packets follow in the next 100 ms.
        handler.setTalkMode(0);
        assertEquals(false, events.talks.get(1));
        int sent = events.count();
        Thread.sleep(100);
        assertEquals(sent, events.count());
    }

    /** Silence reported twice during a talk, then voice again within 20 ms: the talk goes on. */
    @Test
    public void voiceBackWithinTheHangTimeKeepsTheTalk() {
        // Reports come at 0 ms (voice), 30 and 35 ms (silence) and 40 ms (voice), with the looper
        // clock advanced after each. Voice is back 10 ms after the first silence, inside the 20
        // ms, so only start events are recorded and no end.
        Recorder vadEvents = new Recorder();
        VadStateMachine vad = new VadStateMachine(vadEvents.listener(VadStateMachine.VadListener.class));
        boolean[] reports = {true, false, false, true};
        int[] then = {30, 5, 5, 50};
        for (int i = 0; i < reports.length; i++) {
            vad.onVoiceActivity(reports[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(then[i]));
        }
        assertEquals("[onIntermediateStart(), onReadyToTalkStart(), onTalkStart()]", vadEvents.calls.toString());
    }
}
