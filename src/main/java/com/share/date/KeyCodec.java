package com.share.date;

import android.util.Base64;

/**
 * Base64 text of the given bytes, on one line.
 */
public class KeyCodec {
	public static String encode(byte[] data) {
		// NO_WRAP leaves out every line break, the final one included.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
