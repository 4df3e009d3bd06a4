/*
 * Reads the bitstream version reported by each of two CELT library bindings once, at class
 * initialization, into two static ints. Each library gets a temporary 8000 Hz mode with frame size
 * 80, is queried, and has its mode destroyed before the result is copied out.
 */
package com.zaltero.libvoip;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;
import com.zaltero.libvoip.audio.javacpp.CELT11;
import com.zaltero.libvoip.audio.javacpp.CELT7;

public class CeltModeInfo {

	public static int celt11Info = 0, celt7Info = 0;
	
	// Queries both CELT libraries once when the class is loaded
	static {
		Pointer celt7Mode = null;
		Pointer celt11Mode = null;
		IntPointer celt7Info_tmp = new IntPointer(1);
		IntPointer celt11Info_tmp = new IntPointer(1);

		celt11Mode = CELT11.celt_mode_create(8000, 80, (IntPointer) null);
		celt7Mode = CELT7.celt_mode_create(8000, 80, (IntPointer) null);
		CELT11.celt_mode_info(celt11Mode, CELT11.CELT_GET_BITSTREAM_VERSION, celt11Info_tmp);
		CELT7.celt_mode_info(celt7Mode, CELT7.CELT_GET_BITSTREAM_VERSION, celt7Info_tmp);

		// The results sit in their own IntPointers, so the modes can be freed first.
		CELT11.celt_mode_destroy(celt11Mode);
		CELT7.celt_mode_destroy(celt7Mode);
		
		celt11Info = celt11Info_tmp.get();
		celt7Info = celt7Info_tmp.get();
	}
	
}
