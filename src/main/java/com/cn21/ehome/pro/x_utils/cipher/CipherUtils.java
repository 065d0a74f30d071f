/*
 * Decrypts Base64 AES text whose key is the MD5 of a passphrase; the same charset encodes the
 * passphrase and decodes the plaintext.
 */
package com.cn21.ehome.pro.x_utils.cipher;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密平台下发的地址: AES/ECB/PKCS5Padding, 密钥为 key 的 MD5, 密文为 Base64
 */
public class CipherUtils {

    public static String decrypt(String data, String charset, String key) throws Exception {
        // MD5 yields 16 bytes, which makes this AES-128.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(charset));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), charset);
    }
}
