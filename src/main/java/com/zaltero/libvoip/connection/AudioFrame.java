package com.zaltero.libvoip.connection;

/**
 * One voice packet of this client, sent as the raw UDPTunnel payload: a header byte (codec type
 * << 5 | target), the varint sequence number of its first frame, then its frames, each behind a
 * header byte whose bit 7 says that another frame follows and whose bits 0-6 give its length.
 * A talk ends with an empty frame (header byte 0) behind the last frames of the talk.
 */
public class AudioFrame {

    /** Codec type of CELT 0.7.0, the server's "alpha" codec. */
    public static final int CELT_ALPHA = 0;

    public final byte[] data = new byte[1024];
    public int length;
    public int frames;
    private int lastHeader = -1;

    public AudioFrame(int type, int target, long sequence) {
        data[0] = (byte) (type << 5 | target);
        length = writeVarint(data, 1, sequence);
    }

    /** Appends one coded frame of 1 to 127 bytes. */
    public void add(byte[] frame, int size) {
        header(size);
        System.arraycopy(frame, 0, data, length, size);
        length += size;
        frames++;
    }

    /** Appends the empty frame that ends the talk. */
    public void end() {
        header(0);
    }

    private void header(int size) {
        if (lastHeader >= 0)
            data[lastHeader] |= 0x80;
        lastHeader = length;
        data[length++] = (byte) size;
    }

    /**
     * Writes v at off as the server's varint (7 bits; 10 + 14 bits; 110 + 21; 1110 + 28; 111100 +
     * 4-byte int; 111101 + 8-byte long) and returns the offset after it.
     */
    public static int writeVarint(byte[] b, int off, long v) {
        int more;
        if (v < 0x80) {
            more = 0;
        } else if (v < 0x4000) {
            more = 1;
            v |= 0x8000;
        } else if (v < 0x200000) {
            more = 2;
            v |= 0xC00000;
        } else if (v < 0x10000000) {
            more = 3;
            v |= 0xE0000000L;
        } else {
            more = v < 0x100000000L ? 4 : 8;
            b[off++] = (byte) (more == 4 ? 0xF0 : 0xF4);
            more--;
        }
        for (int i = more; i >= 0; i--)
            b[off++] = (byte) (v >> (8 * i));
        return off;
    }
}
