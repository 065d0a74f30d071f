package cn.com.chinatelecom.account.lib.app.crypto;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    /**
     * Opens a Base64 value that the SDK's maker encrypted with the private key.
     */
    public static String decrypt(String data, RSAPublicKey publicKey) throws Exception {
        // Padding must match the sender's; a wrong key fails in doFinal.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }

    /**
     * A Base64 X.509 public key.
     */
    public static PublicKey parsePublicKey(String key) throws Exception {
        // Throws on bad Base64 or a key that isn't an X.509-encoded RSA key.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }
}
