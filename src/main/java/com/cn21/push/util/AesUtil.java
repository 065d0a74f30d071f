/*
 * AES in CBC mode with PKCS5 padding and one fixed initialization vector, wrapped as string
 * helpers: encrypt turns UTF-8 text into Base64 ciphertext, and decrypt reverses it. Both use the
 * password's bytes directly as the key, with no derivation, so the same password string must be
 * used on both sides. Checked crypto and encoding failures are printed and turn into a null
 * return.
 */
package com.cn21.push.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

	/**
	 * Sixteen bytes, matching the AES block size that CBC requires of its IV; encrypt and decrypt
	 * share it so their outputs pair up.
	 */
	private static byte[] IV = "0000000000000000".getBytes(); // 初始化向量

	/**
	 * 加密
	 * 
	 * @param content
	 *            内容
	 * @param password
	 *            秘钥
	 * @return Base64编码的密文,失败时为null
	 */
	public static String encrypt(String content, String password) {
		try {
			IvParameterSpec ivspec = new IvParameterSpec(IV);

			// The password bytes are the raw key, so they must be 16, 24 or 32 bytes long; any
			// other length fails in cipher.init with InvalidKeyException and the method returns
			// null. A null content or password throws NullPointerException, which none of the
			// catches handle.
			SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");

			// "算法/模式/补码方式"
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] byteContent = content.getBytes("utf-8");
			// 初始化
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			// PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text give 16 bytes of
			// ciphertext and 16 bytes give 32, before Base64 encoding.
			byte[] result = cipher.doFinal(byteContent);
			return Base64Util.encode(result);

		} catch (NoSuchPaddingException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (NoSuchAlgorithmException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (InvalidKeyException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalBlockSizeException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (BadPaddingException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (InvalidAlgorithmParameterException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return null;
		
	}

	/**
	 * AES解密
	 * 
	 * @param content
	 *            待解密内容
	 * @param password
	 *            解密密钥
	 * @return 明文,失败时为null
	 */
	public static String decrypt(String content, String password) {

		try {
			IvParameterSpec ivspec = new IvParameterSpec(IV);

			SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(),
					"AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);// 初始化

			byte[] contentByte = Base64Util.decode(content);// 用Base64密文转为字节数组
			// Ciphertext whose length is not a multiple of 16 fails here with
			// IllegalBlockSizeException, and a wrong key usually shows up as BadPaddingException;
			// both end in null.
			byte[] result = cipher.doFinal(contentByte);

			return new String(result);

		} catch (NoSuchAlgorithmException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (NoSuchPaddingException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (InvalidKeyException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalBlockSizeException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (BadPaddingException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (InvalidAlgorithmParameterException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return null;
	}

}
