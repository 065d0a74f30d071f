/*
 * Decodes Base64 text to bytes through Android's Base64 with default flags.
 */
package cn.com.chinatelecom.account.lib.app.codec;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
