// Stand-in for the native CELT 0.7.0 codec binding (no native CELT can be had here). Its coder is
// not CELT: each mono frame is coded as 4-bit IMA-style ADPCM (3 header bytes: the 16-bit predictor
// and the step index the frame starts from, then two samples a byte), 32 kbit/s at 8000 Hz.
package com.zaltero.libvoip.audio.javacpp;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;

public class CELT7 {

    public static final int CELT_GET_BITSTREAM_VERSION = 2000;

    private static final int BITSTREAM_VERSION = 0x8000000b;

    public static final int CELT_OK = 0;
    public static final int CELT_BAD_ARG = -1;
    public static final int CELT_CORRUPTED_DATA = -4;

    /** ADPCM step sizes (growing by a tenth) and how each 3-bit magnitude moves the step index. */
    private static final int[] STEPS = new int[89];
    private static final int[] INDEX_SHIFT = {-1, -1, -1, -1, 2, 4, 6, 8};

    static {
        for (int i = 0; i < STEPS.length; i++)
            STEPS[i] = (int) Math.round(7 * Math.pow(1.1, i));
    }

    /** A mode: the sample rate and the samples in one frame. */
    public static class Mode {
        public final int sampleRate;
        public final int frameSize;

        Mode(int sampleRate, int frameSize) {
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
        }
    }

    public static Pointer celt_mode_create(int sampleRate, int frameSize, IntPointer error) {
        if (error != null)
            error.put(0);
        return new Pointer(new Mode(sampleRate, frameSize));
    }

    public static int celt_mode_info(Pointer mode, int request, IntPointer value) {
        if (request != CELT_GET_BITSTREAM_VERSION)
            return -1;
        value.put(BITSTREAM_VERSION);
        return 0;
    }

    public static void celt_mode_destroy(Pointer mode) {
        mode.address = null;
    }

    /** An encoder or decoder: its mode and the ADPCM predictor and step index. */
    private static class Coder {
        final Mode mode;
        final int[] state = new int[2];

        Coder(Mode mode) {
            this.mode = mode;
        }
    }

    public static Pointer celt_encoder_create(Pointer mode, int channels, IntPointer error) {
        if (error != null)
            error.put(0);
        return new Pointer(new Coder((Mode) mode.address));
    }

    public static void celt_encoder_destroy(Pointer st) {
        st.address = null;
    }

    public static Pointer celt_decoder_create(Pointer mode, int channels, IntPointer error) {
        return celt_encoder_create(mode, channels, error);
    }

    public static void celt_decoder_destroy(Pointer st) {
        st.address = null;
    }

    /** Codes one frame of pcm into compressed; returns the bytes written. */
    public static int celt_encode(Pointer st, short[] pcm, short[] optional_synthesis, byte[] compressed,
                                  int nbCompressedBytes) {
        Coder coder = (Coder) st.address;
        int n = coder.mode.frameSize;
        if (nbCompressedBytes < 3 + (n + 1) / 2)
            return CELT_BAD_ARG;
        int[] s = coder.state;
        compressed[0] = (byte) (s[0] >> 8);
        compressed[1] = (byte) s[0];
        compressed[2] = (byte) s[1];
        for (int i = 0; i < n; i++) {
            int diff = pcm[i] - s[0];
            int code = (diff < 0 ? 8 : 0) | Math.min(7, Math.abs(diff) * 4 / STEPS[s[1]]);
            step(s, code);
            if (i % 2 == 0)
                compressed[3 + i / 2] = (byte) (code << 4);
            else
                compressed[3 + i / 2] |= code;
        }
        return 3 + (n + 1) / 2;
    }

    /** Decodes one frame of len bytes into pcm; returns CELT_OK or an error code. */
    public static int celt_decode(Pointer st, byte[] data, int len, short[] pcm) {
        Coder coder = (Coder) st.address;
        int n = coder.mode.frameSize;
        if (len < 3 + (n + 1) / 2)
            return CELT_CORRUPTED_DATA;
        int[] s = coder.state;
        s[0] = (short) ((data[0] << 8) | (data[1] & 0xff));
        s[1] = Math.min(STEPS.length - 1, data[2] & 0xff);
        for (int i = 0; i < n; i++)
            pcm[i] = (short) step(s, (data[3 + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xf);
        return CELT_OK;
    }

    /** Moves the predictor and step index by one 4-bit code (sign bit 8, magnitude 0-7). */
    private static int step(int[] s, int code) {
        int diff = ((code & 7) * 2 + 1) * STEPS[s[1]] / 8;
        s[0] = Math.max(-32768, Math.min(32767, s[0] + ((code & 8) != 0 ? -diff : diff)));
        s[1] = Math.max(0, Math.min(STEPS.length - 1, s[1] + INDEX_SHIFT[code & 7]));
        return s[0];
    }
}
