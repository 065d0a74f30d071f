/*
 * Base64 encoding and decoding with Android's DEFAULT flags, whose encoded output includes line
 * breaks.
 */
package com.cn21.ehome.pro.x_utils;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
