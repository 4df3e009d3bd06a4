// Stand-in for the native CELT 0.11.0 codec binding (no native CELT can be had here): the modes of
// the CELT7 stand-in, with the 0.11.0 bitstream version.
package com.zaltero.libvoip.audio.javacpp;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;

public class CELT11 extends CELT7 {

    private static final int BITSTREAM_VERSION = 0x80000010;

    public static int celt_mode_info(Pointer mode, int request, IntPointer value) {
        if (request != CELT_GET_BITSTREAM_VERSION)
            return -1;
        value.put(BITSTREAM_VERSION);
        return 0;
    }
}
