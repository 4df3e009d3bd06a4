package com.zaltero.libvoip.protocol;

import android.content.Context;

import com.zaltero.libvoip.audio.AudioInput;
import com.zaltero.libvoip.audio.AudioPeers;
import com.zaltero.libvoip.control.VoipException;
import com.zaltero.libvoip.speech.MessageListener;
import com.zaltero.libvoip.speech.NoOpListener;

// SHELL: compile-only; the audio issue fills it.
public class AudioHandler extends NoOpListener implements ProtocolModule {

    public AudioHandler(Context context, MessageListener messages, AudioInput.AudioEventListener input,
                        AudioPeers.PeerCallback peers) {
    }

    public void setAudioActive(boolean active) {
    }

    public boolean isTalking() {
        return false;
    }

    public int getTalkMode() {
        return 0;
    }

    public void setTalkMode(int mode) throws VoipException {
    }

    public boolean isTalkAvailable() {
        return false;
    }

    public void startTalk() throws VoipException {
    }

    public void stopTalk() {
    }

    public void setSpeakerGain(float gain) {
    }

    public void setMicGain(float gain) {
    }

    public void setBufferSize(int size) {
    }

    public void setAudioMode(int mode) throws VoipException {
    }

    public void setMaxRetries(int retries) {
    }

    public void setSampleRate(int rate) throws VoipException {
    }

    public void setRetryCount(int count) {
    }

    public void setAutoJoin(boolean autoJoin) {
    }

    public void setGroupsEnabled(boolean enabled) {
    }

    public void open() throws VoipException {
    }

    public void close() {
    }

    public void reset() {
    }

    public void setPttEnabled(boolean enabled) {
    }

    public void stopPlayback() {
    }

    public void beginPrompt(int type) {
    }

    public void endPrompt(int type) {
    }
}
