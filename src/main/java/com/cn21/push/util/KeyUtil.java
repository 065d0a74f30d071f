/*
 * Random identifiers from UUID.randomUUID: generateUuid strips the four dashes to leave 32 hex
 * characters, and generateShortUuid keeps the first 16 of those; both return "" on failure.
 */
package com.cn21.push.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.UUID;

public class KeyUtil {

	// 生成UUID
	public static String generateUuid() {
		String uuid;
		try {
			uuid = UUID.randomUUID().toString().replace("-", "");
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			uuid = "";
		}

		return uuid;
	}

	public static String generateShortUuid() {
		String uuid;
		try {
			String sid = generateUuid();
			uuid = sid.substring(0, sid.length() / 2);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			uuid = "";
		}

		return uuid;
	}

}
