package com.zaltero.libvoip.protocol;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;

import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.connection.AudioFrame;
import com.zaltero.libvoip.control.VoipException;
import com.zaltero.libvoip.net.PacketInfo;
import com.zaltero.libvoip.speech.MessageListener;
import com.zaltero.libvoip.speech.NoOpListener;
import com.zaltero.libvoip.speech.VadStateMachine;

/**
 * The audio of the service: the own voice (AudioInput) and the voice of the others (AudioPeers).
 * Talk modes: 0 push-to-talk (startTalk/stopTalk; the microphone runs only while talking),
 * 1 voice activity (the input level drives a VadStateMachine), 2 continuous (calls).
 * Build it on a thread with a Looper: the talk reports of the others and the voice activity
 * timeouts run there.
 */
public class AudioHandler extends NoOpListener implements ProtocolModule {

    private final AudioInput.AudioEventListener inputListener;
    private final AudioPeers.PeerCallback peerCallback;
    private final Handler handler = new Handler();
    private final VadStateMachine vad;
    private AudioInput input;
    private AudioPeers output;
    private volatile int talkMode;
    private volatile boolean talking;
    private int source = MediaRecorder.AudioSource.MIC;
    private int sampleRate = 8000;
    private int bufferSize;
    private int stream = AudioManager.STREAM_MUSIC;
    private float micGain = 1, speakerGain = 1;

    public AudioHandler(Context context, MessageListener messages, AudioInput.AudioEventListener inputListener,
                        AudioPeers.PeerCallback peerCallback) {
        this.inputListener = inputListener;
        this.peerCallback = peerCallback;
        vad = new VadStateMachine(new VadStateMachine.VadListener() {
            @Override
            public void onIntermediateStart() {
            }

            @Override
            public void onReadyToTalkStart() {
            }

            @Override
            public void onTalkStart() {
                if (talkMode == 1 && input != null)
                    transmit(true);
            }

            @Override
            public void onTalkEnd(long talkStartTime) {
                if (talkMode == 1 && input != null)
                    transmit(false);
            }
        });
    }

    /** The input level went above or below the voice activity level (AudioEventListener.onAudioActive). */
    public void setAudioActive(final boolean active) {
        if (talkMode == 1)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    vad.onVoiceActivity(active);
                }
            });
    }

    public boolean isTalking() {
        return talking;
    }

    public int getTalkMode() {
        return talkMode;
    }

    public void setTalkMode(int mode) throws VoipException {
        talkMode = mode;
        if (input != null)
            applyTalkMode();
    }

    /** Push-to-talk works in mode 0 while the audio is open. */
    public boolean isTalkAvailable() {
        return talkMode == 0 && input != null;
    }

    public void startTalk() throws VoipException {
        if (!isTalkAvailable())
            throw new VoipException("Audio : push-to-talk needs talk mode 0 and open audio");
        transmit(true);
    }

    public void stopTalk() {
        if (input != null)
            transmit(false);
    }

    private void applyTalkMode() {
        transmit(talkMode == 2);
        if (talkMode != 0)
            input.start();
    }

    /** Starts or stops sending the own voice; in mode 0 the microphone runs only while sending. */
    private void transmit(boolean on) {
        talking = on;
        input.transmitting = on;
        if (on)
            input.start();
        else if (talkMode == 0)
            input.stop();
    }

    public void setSpeakerGain(float gain) {
        speakerGain = gain;
        if (output != null)
            output.gain = gain;
    }

    public void setMicGain(float gain) {
        micGain = gain;
        if (input != null)
            input.gain = gain;
    }

    /** Buffer size in bytes of the AudioRecord and the AudioTrack (at least the platform minimum). */
    public void setBufferSize(int size) {
        bufferSize = size;
    }

    /** The AudioRecord source (MediaRecorder.AudioSource, 1 = MIC); applies from the next open. */
    public void setAudioSource(int mode) throws VoipException {
        source = mode;
    }

    /** Voice travels inside the TLS connection, where nothing is retried: no effect on audio. */
    public void setMaxRetries(int retries) {
    }

    /** Capture and playback rate in Hz (10 ms frames); applies from the next open. */
    public void setSampleRate(int rate) throws VoipException {
        sampleRate = rate;
    }

    /** Voice travels inside the TLS connection, where nothing is retried: no effect on audio. */
    public void setRetryCount(int count) {
    }

    /** Channel joining is not the audio's business: no effect on audio. */
    public void setAutoJoin(boolean autoJoin) {
    }

    /** Channel groups are not the audio's business: no effect on audio. */
    public void setGroupsEnabled(boolean enabled) {
    }

    /** Opens the microphone (running unless in push-to-talk mode) and the playback. */
    public void open() throws VoipException {
        if (input != null)
            return;
        input = new AudioInput(inputListener, source, sampleRate, bufferSize, micGain);
        output = new AudioPeers(peerCallback, handler, sampleRate, bufferSize, speakerGain, stream);
        applyTalkMode();
    }

    public void close() {
        if (input == null)
            return;
        talking = false;
        input.release();
        output.release();
        input = null;
        output = null;
    }

    /** Reopens the audio, e.g. after the audio route changed. */
    public void reset() {
        close();
        try {
            open();
        } catch (VoipException e) {
            e.printStackTrace();
        }
    }

    /**
     * True on the Bluetooth SCO and VoIP call routes: they run in MODE_IN_COMMUNICATION, where
     * playback must use the voice call stream to reach the headset; else the music stream.
     */
    public void setVoiceCallStream(boolean enabled) {
        stream = enabled ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
        if (output != null)
            output.stream = stream;
    }

    /** Drops the voice of the others not played yet and ends their talks. */
    public void stopPlayback() {
        if (output != null)
            output.clear();
    }

    /** A prompt of the given type starts playing: the voice of the others is muted until it ends. */
    public void beginPrompt(int type) {
        if (output != null)
            output.muted = true;
    }

    public void endPrompt(int type) {
        if (output != null)
            output.muted = false;
    }

    @Override
    public void onData(byte[] bytes) {
        onDataWithInfo(bytes, new PacketInfo(bytes));
    }

    /** Plays CELT 0.7.0 voice, the only codec this client announces; other codecs are dropped. */
    @Override
    public void onDataWithInfo(byte[] bytes, PacketInfo info) {
        AudioPeers out = output;
        if (out != null && info.type == AudioFrame.CELT_ALPHA)
            out.receive(info);
    }
}
