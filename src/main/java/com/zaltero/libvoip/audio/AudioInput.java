package com.zaltero.libvoip.audio;

import com.zaltero.libvoip.connection.AudioFrame;

// SHELL: compile-only; the audio issue fills it.
public class AudioInput {

    public interface AudioEventListener {
        void onAudioActive(boolean active);

        void onAudioData(byte[] data, int length, AudioFrame frame);

        void onTalkChanged(boolean talking);
    }
}
