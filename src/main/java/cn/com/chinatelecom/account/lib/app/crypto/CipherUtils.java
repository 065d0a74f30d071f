/*
 * Encrypts and decrypts strings under a key drawn from a secret, moves results between lower-case
 * hex and bytes, and wraps a JSON result so only its code and message stay readable. Each public
 * call builds its own cipher through cipher(), so calls share no state. The String-returning
 * methods swallow every failure and return "" or null, while the byte[] decrypt lets exceptions
 * through to its caller.
 */
package cn.com.chinatelecom.account.lib.app.crypto;

import android.text.TextUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The SDK's data cipher, shared with the account service: AES/ECB/PKCS5Padding under the MD5 of a
 * secret (the app secret, or a key agreed for one request), written as lower-case hex.
 */
public class CipherUtils {

    public static String encrypt(String plain, String secret) {
        try {
            // AES output is whole 16-byte blocks, so a 5-byte plain text becomes one block, 32 hex
            // characters. A null plain text throws inside the try and comes back as "".
            return toHex(cipher(Cipher.ENCRYPT_MODE, secret).doFinal(plain.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "" for empty or undecryptable data.
     */
    public static String decrypt(String data, String secret) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            // An odd-length hex string loses its last character in fromHex; a non-hex pair or a
            // wrong key throws and gives "".
            return new String(decrypt(fromHex(data), secret), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Throws on a bad padding, a wrong key or a length that is not a multiple of 16.
     */
    public static byte[] decrypt(byte[] data, String secret) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, secret).doFinal(data);
    }

    public static JSONObject decryptToJson(String data, String secret) {
        try {
            // A failed decrypt yields "", which JSONObject cannot parse, so the caller gets null.
            return new JSONObject(decrypt(data, secret));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * result and msg stay readable; the whole result travels encrypted in "data".
     */
    public static JSONObject encryptResult(JSONObject result, String secret) {
        JSONObject json = new JSONObject();
        try {
            // optInt gives 0 when "result" is absent, so a result without the key is reported as
            // 0.
            json.put("result", result.optInt("result"));
            json.put("msg", result.optString("msg"));
            json.put("data", encrypt(result.toString(), secret));
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    public static String md5Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String secret) throws Exception {
        // MD5 always yields 16 bytes, so the AES key is 128 bits whatever the secret's length.
        byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a negative byte such as -1 into 255, printed "ff"; %02x keeps the
            // leading zero, so 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each two-character pair is read in base 16, e.g. "ff" is 255 and casts back to the
            // byte -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
