/*
 * Wraps one SharedPreferences file behind a singleton, storing and reading strings and primitives
 * chosen by the runtime type of the value. getInstance must be called first, and it rebinds the
 * static preferences on every call, so the single instance reads and writes whichever file name
 * was requested last, for every holder. Writes go through EditorCompat, which prefers apply and
 * falls back to commit.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class SpUtils {

    private static volatile SpUtils instance;
    private static SharedPreferences preferences;

    private SpUtils() {
    }

    public static SpUtils getInstance(Context context, String spName) {
        // Runs before the null check, so even an existing instance is pointed at the newly named
        // file.
        preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (instance == null) {
            synchronized (SpUtils.class) {
                if (instance == null) {
                    instance = new SpUtils();
                }
            }
        }
        return instance;
    }

    public void put(String key, Object obj) {
        SharedPreferences.Editor editor = preferences.edit();
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else {
            // Other types are stored as their toString text and can only be read back with a
            // String default; a null obj also reaches this branch and throws NullPointerException.
            editor.putString(key, obj.toString());
        }
        EditorCompat.apply(editor);
    }

    /**
     * The default's type picks the getter, so get("n", 0) returns an Integer; a null or
     * unsupported default returns null without reading the file.
     */
    public Object get(String key, Object defaultObject) {
        if (defaultObject instanceof String) {
            return preferences.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return preferences.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return preferences.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    private static class EditorCompat {

        /**
         * Looked up once when the class loads, and null when the lookup fails.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {

            try {
                Class cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
                LogUtils.error("SPUtils", e.getMessage());
            }
            return null;
        }

        /**
         * apply persists asynchronously; commit, used when apply is unavailable or invoking it
         * throws, writes synchronously.
         */
        static void apply(SharedPreferences.Editor editor) {
            try {

                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }

            } catch (Exception e) {
                LogUtils.error("SPUtils", e.getMessage());
            }

            editor.commit();
        }

    }

}
