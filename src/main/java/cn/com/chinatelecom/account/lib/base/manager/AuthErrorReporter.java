package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.core.PrefsStore;

/**
 * Keeps the last failed number-auth reply; the next request sends it along.
 */
public class AuthErrorReporter {

    /**
     * Empty string when nothing has been saved, so callers can pass it along without a null check.
     */
    public static String getErrorInfo(Context context) {
        return PrefsStore.getString(context, "key_auth_error", "");
    }

    public static void saveError(Context context, String error) {
        PrefsStore.putString(context, "key_auth_error", error);
    }
}
