package com.zaltero.libvoip.protocol;

import com.zaltero.libvoip.listener.ControlListener;
import com.zaltero.libvoip.listener.PacketListener;

/**
 * A part of the protocol that the connection hands every message and voice packet to.
 */
public interface ProtocolModule extends ControlListener, PacketListener {
}
