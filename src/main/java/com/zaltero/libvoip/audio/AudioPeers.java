package com.zaltero.libvoip.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;

import com.googlecode.javacpp.Pointer;
import com.zaltero.libvoip.audio.javacpp.CELT7;
import com.zaltero.libvoip.model.SessionInfo;
import com.zaltero.libvoip.net.PacketInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Plays the voice of the other users: decodes each sender's frames with its own CELT 0.7.0
 * decoder, mixes one frame of every sender at a time and writes the mix, scaled by the speaker
 * gain, to an AudioTrack as 16-bit PCM bytes. A sender is TALKING from its first frame until its
 * end-of-talk frame or TALK_TIMEOUT ms without frames; both changes are reported on the handler's
 * thread.
 */
public class AudioPeers implements Runnable {

    public interface PeerCallback {
        SessionInfo getPeer(int session);

        /** The user's talk started: the session is now TALKING. */
        void onTalkStarted(SessionInfo session);

        /** The user's talk ended: the session is now PASSIVE. */
        void onTalkEnded(SessionInfo session);
    }

    private static final int TALK_TIMEOUT = 500;

    private class Peer {
        final Pointer decoder = CELT7.celt_decoder_create(mode, 1, null);
        final LinkedList<short[]> frames = new LinkedList<short[]>();
        boolean talking;
        long last;
    }

    private final PeerCallback callback;
    private final Handler handler;
    private final int sampleRate, frameSize, bufferSize;
    private final Pointer mode;
    private final Map<Long, Peer> peers = new HashMap<Long, Peer>();
    private int queued;
    public volatile float gain;
    public volatile int stream;
    public volatile boolean muted;
    private volatile boolean running;
    private Thread thread;

    public AudioPeers(PeerCallback callback, Handler handler, int sampleRate, int bufferSize, float gain, int stream) {
        this.callback = callback;
        this.handler = handler;
        this.sampleRate = sampleRate;
        this.bufferSize = bufferSize;
        this.gain = gain;
        this.stream = stream;
        frameSize = sampleRate / 100;
        mode = CELT7.celt_mode_create(sampleRate, frameSize, null);
        running = true;
        thread = new Thread(this, "AudioPeers");
        thread.start();
    }

    /** Stops playing and ends every talk. */
    public void release() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        clear();
        CELT7.celt_mode_destroy(mode);
    }

    /** Queues the decoded frames of a voice packet of another user (none once released). */
    public synchronized void receive(PacketInfo packet) {
        if (!running)
            return;
        Peer peer = peers.get(packet.session);
        if (peer == null) {
            peer = new Peer();
            peers.put(packet.session, peer);
        }
        if (!peer.talking && !packet.frames.isEmpty())
            setTalking(packet.session, peer, true);
        for (byte[] frame : packet.frames) {
            short[] pcm = new short[frameSize];
            if (CELT7.celt_decode(peer.decoder, frame, frame.length, pcm) == CELT7.CELT_OK) {
                peer.frames.add(pcm);
                queued++;
            }
        }
        peer.last = System.currentTimeMillis();
        if (packet.end && peer.talking)
            setTalking(packet.session, peer, false);
        notifyAll();
    }

    /** Drops the voice not played yet and ends every talk. */
    public synchronized void clear() {
        for (Map.Entry<Long, Peer> e : peers.entrySet()) {
            if (e.getValue().talking)
                setTalking(e.getKey(), e.getValue(), false);
            CELT7.celt_decoder_destroy(e.getValue().decoder);
        }
        peers.clear();
        queued = 0;
    }

    private void setTalking(final long session, Peer peer, final boolean talking) {
        peer.talking = talking;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionInfo info = callback.getPeer((int) session);
                if (info == null)
                    return;
                info.setState(talking ? SessionInfo.State.TALKING : SessionInfo.State.PASSIVE);
                if (talking)
                    callback.onTalkStarted(info);
                else
                    callback.onTalkEnded(info);
            }
        });
    }

    @Override
    public void run() {
        int[] mix = new int[frameSize];
        byte[] out = new byte[frameSize * 2];
        AudioTrack track = null;
        while (running) {
            if (!mix(mix) || muted)
                continue;
            for (int i = 0; i < frameSize; i++) {
                int s = Math.max(-32768, Math.min(32767, (int) (mix[i] * gain)));
                out[2 * i] = (byte) s;
                out[2 * i + 1] = (byte) (s >> 8);
            }
            if (track == null || track.getStreamType() != stream) {
                if (track != null)
                    track.release();
                track = new AudioTrack(stream, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(bufferSize, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
                track.play();
            }
            track.write(out, 0, out.length);
        }
        if (track != null)
            track.release();
    }

    /**
     * Sums the next frame of each sender into mix, waiting a while when none is queued, and ends
     * the talks that fell silent. Returns false when there was nothing to play.
     */
    private synchronized boolean mix(int[] mix) {
        if (queued == 0) {
            try {
                wait(TALK_TIMEOUT / 5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        Arrays.fill(mix, 0);
        boolean mixed = false;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, Peer>> it = peers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Peer> e = it.next();
            Peer peer = e.getValue();
            short[] frame = peer.frames.poll();
            if (frame != null) {
                queued--;
                mixed = true;
                for (int i = 0; i < frameSize; i++)
                    mix[i] += frame[i];
            } else if (peer.talking && now - peer.last > TALK_TIMEOUT) {
                setTalking(e.getKey(), peer, false);
            }
            if (!peer.talking && peer.frames.isEmpty()) {
                CELT7.celt_decoder_destroy(peer.decoder);
                it.remove();
            }
        }
        return mixed;
    }
}
