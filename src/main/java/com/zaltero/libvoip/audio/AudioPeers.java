package com.zaltero.libvoip.audio;

import com.zaltero.libvoip.model.SessionInfo;

// SHELL: compile-only; the audio issue fills it.
public class AudioPeers {

    public interface PeerCallback {
        SessionInfo getPeer(int session);

        void endSession(SessionInfo session);
    }
}
