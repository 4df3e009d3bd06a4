package com.zaltero.libvoip.listener;

import com.zaltero.libvoip.net.PacketInfo;

/**
 * Receives the voice packets from the voice server.
 */
public interface PacketListener {

    void onData(byte[] bytes);

    void onDataWithInfo(byte[] bytes, PacketInfo info);
}
