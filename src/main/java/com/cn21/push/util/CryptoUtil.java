package com.cn21.push.util;

import java.util.UUID;

/**
 * 本地缓存加解密: AES (AesUtil) with a 16-byte key drawn from the name that each entry is stored with.
 */
public class CryptoUtil {

	public static String encrypt(String plain, String key) {
		return AesUtil.encrypt(plain, aesKey(key));
	}

	public static String decrypt(String cipher, String key) {
		return AesUtil.decrypt(cipher, aesKey(key));
	}

	// AES takes 16, 24 or 32 bytes, the names are longer: their name-based (MD5) UUID, in hex, gives the 16 characters
	private static String aesKey(String key) {
		// getBytes uses the platform charset. Equal names always give equal keys.
		return UUID.nameUUIDFromBytes(key.getBytes()).toString().replace("-", "").substring(0, 16);
	}
}
