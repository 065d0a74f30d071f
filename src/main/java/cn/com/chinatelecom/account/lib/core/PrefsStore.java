/*
 * Reads and writes the private "ct_account_sdk" preferences. Writes use apply, so they reach disk
 * in the background, while a read right after already sees the new value.
 */
package cn.com.chinatelecom.account.lib.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file.
 */
public class PrefsStore {

    /**
     * Looked up on each call; the platform keeps one instance per file name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ct_account_sdk", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
