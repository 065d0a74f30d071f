/*
 * Turns an encrypted access-code payload into a LoginInfo: AES-decrypt it with the given key via
 * AesUtil, then parse the plaintext JSON with JsonParser.
 */
package com.cn21.push.util;

import android.text.TextUtils;

import com.cn21.push.account.JsonParser;
import com.cn21.push.model.LoginInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class AccessCodeDecoder {

	public static LoginInfo parse(String accessCodeData, String key) {
		LoginInfo bean = null;

		// Returns null when either input is empty, when decryption yields nothing, or when parsing
		// throws; parse exceptions are printed and swallowed.
		if (!(TextUtils.isEmpty(accessCodeData))
				&& !(TextUtils.isEmpty(key))) {
			String accessCodeDecipher = AesUtil.decrypt(accessCodeData, key);
			if (!(TextUtils.isEmpty(accessCodeDecipher))) {
				
				try {
					try {
						bean = JsonParser.parseAccessCodeJson(accessCodeDecipher);
					} catch (Exception e) {
						ThrowableExtension.printStackTrace(e);
					}

				} catch (Throwable e) {
				}
			}

		}

		return bean;
	}

}
