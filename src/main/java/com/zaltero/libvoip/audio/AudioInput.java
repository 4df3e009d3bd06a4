package com.zaltero.libvoip.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.googlecode.javacpp.Pointer;
import com.zaltero.libvoip.audio.javacpp.CELT7;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.control.VoipStateException;

/**
 * Captures 10 ms frames from the microphone, applies the mic gain, reports the voice activity of
 * each frame and, while transmitting, codes the frames with CELT 0.7.0 into voice packets of
 * FRAMES_PER_PACKET frames. The packet after the last frame of a talk carries the empty frame
 * that ends the talk.
 */
public class AudioInput implements Runnable {

    public interface AudioEventListener {
        /** The input level went above (true) or below (false) the voice activity level. */
        void onAudioActive(boolean active);

        /** data[0..length) is a complete voice packet to send. */
        void onAudioData(byte[] data, int length, AudioFrame frame);

        /** Transmission of the own voice started or stopped. */
        void onTalkChanged(boolean talking);
    }

    private static final int FRAMES_PER_PACKET = 2;

    /** RMS amplitude of a frame above which it counts as voice. */
    private static final int VOICE_LEVEL = 1000;

    private final AudioEventListener listener;
    private final AudioRecord record;
    private final int frameSize;
    public volatile float gain;
    public volatile boolean transmitting;
    private volatile boolean running;
    private Thread thread;
    private long sequence;

    public AudioInput(AudioEventListener listener, int source, int sampleRate, int bufferSize, float gain)
            throws VoipStateException {
        this.listener = listener;
        this.gain = gain;
        frameSize = sampleRate / 100;
        record = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(bufferSize, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT)));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new VoipStateException("Audio | Record : cannot open the microphone");
        }
    }

    public void start() {
        if (running)
            return;
        running = true;
        record.startRecording();
        thread = new Thread(this, "AudioInput");
        thread.start();
    }

    /** Stops capturing; a talk in progress is ended first. */
    public void stop() {
        if (!running)
            return;
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        record.stop();
    }

    public void release() {
        stop();
        record.release();
    }

    @Override
    public void run() {
        Pointer mode = CELT7.celt_mode_create(frameSize * 100, frameSize, null);
        Pointer encoder = CELT7.celt_encoder_create(mode, 1, null);
        short[] pcm = new short[frameSize];
        byte[] coded = new byte[127];
        boolean active = false, talking = false;
        AudioFrame packet = null;
        while (running) {
            if (record.read(pcm, 0, frameSize) < frameSize)
                continue;
            long sum = 0;
            for (int i = 0; i < frameSize; i++) {
                int s = Math.max(-32768, Math.min(32767, (int) (pcm[i] * gain)));
                pcm[i] = (short) s;
                sum += s * s;
            }
            if (active != sum > (long) VOICE_LEVEL * VOICE_LEVEL * frameSize)
                listener.onAudioActive(active = !active);
            if (transmitting) {
                if (!talking)
                    listener.onTalkChanged(talking = true);
                if (packet == null)
                    packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, sequence);
                packet.add(coded, CELT7.celt_encode(encoder, pcm, null, coded, coded.length));
                sequence++;
                if (packet.frames == FRAMES_PER_PACKET) {
                    listener.onAudioData(packet.data, packet.length, packet);
                    packet = null;
                }
            } else if (talking) {
                packet = endTalk(packet);
                talking = false;
            }
        }
        if (talking)
            endTalk(packet);
        CELT7.celt_encoder_destroy(encoder);
        CELT7.celt_mode_destroy(mode);
    }

    private AudioFrame endTalk(AudioFrame packet) {
        if (packet == null)
            packet = new AudioFrame(AudioFrame.CELT_ALPHA, 0, sequence);
        packet.end();
        listener.onAudioData(packet.data, packet.length, packet);
        listener.onTalkChanged(false);
        return null;
    }
}
