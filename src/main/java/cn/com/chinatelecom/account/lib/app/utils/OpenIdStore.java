package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;

import cn.com.chinatelecom.account.lib.core.PrefsStore;

/**
 * Remembers the openId last signed in for each app key.
 */
public class OpenIdStore {

    /**
     * Nothing is saved for a null context or openId; a null appKey makes the key
     * "key_openid_null".
     */
    public static void save(Context context, String openId, String appKey) {
        if (context != null && openId != null) {
            PrefsStore.putString(context, "key_openid_" + appKey, openId);
        }
    }
}
