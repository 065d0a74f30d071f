/*
 * Forwards tagged messages unchanged to android.util.Log at debug, info and error level, with no
 * filtering.
 */
package com.cn21.ehome.pro.x_utils;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String message) {
            Log.d(tag, message);
    }

    public static void info(String tag, String message) {
            Log.i(tag, message);
    }

    public static void error(String tag, String message) {
            Log.e(tag, message);
    }
}
