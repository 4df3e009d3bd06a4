package com.zaltero.libvoip.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice packet as the server relays it (the raw UDPTunnel payload): a header byte (codec type
 * << 5 | target), the varint session of the sender, the varint sequence number, then the frames,
 * each behind a header byte (bit 7: another frame follows, bits 0-6: its length). An empty frame
 * ends the sender's talk (see connection.AudioFrame).
 */
public class PacketInfo {

    public final int type;
    public final int target;
    public final long session;
    public final long sequence;
    public final List<byte[]> frames = new ArrayList<byte[]>();
    public boolean end;

    private final byte[] bytes;
    private int pos;

    public PacketInfo(byte[] bytes) {
        this.bytes = bytes;
        type = (bytes[0] >> 5) & 7;
        target = bytes[0] & 0x1f;
        pos = 1;
        session = readVarint();
        sequence = readVarint();
        boolean more = true;
        while (more && pos < bytes.length) {
            int header = bytes[pos++] & 0xff;
            int size = Math.min(header & 0x7f, bytes.length - pos);
            more = (header & 0x80) != 0;
            if (size == 0) {
                end = true;
                break;
            }
            byte[] frame = new byte[size];
            System.arraycopy(bytes, pos, frame, 0, size);
            frames.add(frame);
            pos += size;
        }
    }

    private long readVarint() {
        int b = bytes[pos++] & 0xff;
        int more;
        long v;
        if ((b & 0x80) == 0) {
            return b;
        } else if ((b & 0xC0) == 0x80) {
            more = 1;
            v = b & 0x3F;
        } else if ((b & 0xE0) == 0xC0) {
            more = 2;
            v = b & 0x1F;
        } else if ((b & 0xF0) == 0xE0) {
            more = 3;
            v = b & 0x0F;
        } else {
            more = (b & 0xFC) == 0xF4 ? 8 : 4;
            v = 0;
        }
        for (int i = 0; i < more; i++)
            v = (v << 8) | (bytes[pos++] & 0xff);
        return v;
    }
}
