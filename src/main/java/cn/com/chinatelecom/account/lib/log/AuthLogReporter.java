/*
 * Turns report calls into single logcat lines tagged CtAuthLog while SdkFlags.debugEnabled is set;
 * otherwise both methods do nothing.
 */
package cn.com.chinatelecom.account.lib.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.chinatelecom.account.lib.app.utils.SdkFlags;
import cn.com.chinatelecom.account.lib.base.model.AuthSession;

/**
 * The SDK's operation log: written to logcat in debug mode.
 */
public class AuthLogReporter {

    private static final String TAG = "CtAuthLog";

    /**
     * The line holds only api, type, code, msg, logType and the session's start time. The key,
     * secret, data and mobile arguments are not written.
     */
    public static void report(Context context, String appKey, String secret, String api, String type, String code, String data, String mobile, String msg, String logType, AuthSession session) {
        if (SdkFlags.debugEnabled) {
            Log.d(TAG, api + " type=" + type + " code=" + code + " msg=" + msg + " logType=" + logType + (session == null ? "" : " session=" + session.startTime));
        }
    }

    public static void reportDetail(Context context, String appKey, String secret, String api, String type, String code, String... details) {
        if (SdkFlags.debugEnabled) {
            // Details are joined with "|", e.g. ("a", "b") gives "a|b".
            Log.d(TAG, api + " type=" + type + " code=" + code + " " + TextUtils.join("|", details));
        }
    }
}
