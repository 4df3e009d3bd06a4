// Stand-in for the native CELT 0.11.0 codec binding (no native CELT can be had here).
package com.zaltero.libvoip.audio.javacpp;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;

public class CELT11 {

    public static final int CELT_GET_BITSTREAM_VERSION = 2000;

    private static final int BITSTREAM_VERSION = 0x80000010;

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
}
