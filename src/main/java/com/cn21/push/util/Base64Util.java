package com.cn21.push.util;

import android.util.Base64;

public class Base64Util {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the output on one line, with no trailing newline.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * @return the bytes, or null when the text is not Base64
	 */
	public static byte[] decode(String text) {
		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
