package com.zaltero.libvoip.protocol;

// SHELL: compile-only; the Bluetooth issue fills it.
public class SppLink {

    public interface SppListener {
        void onSppEvent(int keyId);

        void onSppConnection(int state);

        void onAudioEvent(int type);
    }

    public SppLink(SppListener listener) {
    }

    public void connect(String address) {
    }

    public void disconnect() {
    }
}
