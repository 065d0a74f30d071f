/*
 * HMAC-SHA1 signing that renders the 20-byte digest as 40 lowercase hex characters, with an
 * uppercase variant built on top.
 */
package com.cn21.push.util;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtil {


	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4',
		'5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };
	
	/**
	 * 签名（HmacSHA1）
	 *
	 * @param original 待签名的字符串
	 * @param key      签名key
	 * @param charset  字符编码.如果 charset 为空，则默认使用UTF-8编码
	 * @return 十六进制签名,失败时为原字符串
	 */
	public static String hmacSha1(String original, String key, String charset) {
		// A null original or an empty key returns original unchanged, and so does any failure
		// inside, so the result equals the input whenever signing did not happen.
		if (original != null && !TextUtils.isEmpty(key)) {
			if (TextUtils.isEmpty(charset))
				charset = "UTF-8";
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key.getBytes(charset), "HmacSHA1"));
				StringBuffer resultStrBuffer = new StringBuffer();
				for (byte b : mac.doFinal(original.getBytes(charset)))
			    {
					resultStrBuffer.append(toHexString(b));  
			    }
				original = resultStrBuffer.toString();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			} 
		}
		return original;
	}
	
	/**
	 * hmacSha1加密，并将结果转成大写
	 *
	 * @param charset  字符编码.如果 charset 为空，则默认使用UTF-8编码
	 */
	public static String hmacSha1Upper(String original, String key, String charset) {
		// The same guard runs first, so an empty key returns original as given, not uppercased.
		if (original != null && !TextUtils.isEmpty(key)) {
			try {
				original = hmacSha1(original, key, TextUtils.isEmpty(charset) ? "UTF-8" : charset).toUpperCase();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return original;
	}
	
	private static String toHexString(byte b) {  
		String from;
		try {
			char[] resultCharArray =new char[2];  
			// b is sign-extended to int before the shift, so the & 0xf mask is what keeps only the
			// high nibble; for b = -1 (0xFF) both lookups give 'f' and the result is "ff".
			resultCharArray[0]= HEX_DIGITS[ (b >>> 4) & 0xf];  
			resultCharArray[1]= HEX_DIGITS[ b & 0xf]; 
			from = new String(resultCharArray);
		} catch (Exception e) {
			from = "";
			ThrowableExtension.printStackTrace(e);
		}
	  	return from;  
	} 

}
