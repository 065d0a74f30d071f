/*
 * Reads device facts: the SIM operator code, a random id kept in preferences, the display size and
 * the OS release.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.core.PrefsStore;

import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * The SIM's operator code (MCC+MNC), "" without one.
     */
    public static String getOperatorType(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager and a null operator both end as "".
            String operator = tm == null ? null : tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A random id made once per install.
     */
    public static synchronized String getUserGUID(Context context) {
        // synchronized so two first calls cannot each create and store a different id.
        String guid = PrefsStore.getString(context, "key_user_guid", "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            // Stored under key_user_guid, so later calls read the same id back until that
            // preference is cleared.
            PrefsStore.putString(context, "key_user_guid", guid);
        }
        return guid;
    }

    public static Point getScreenPoint(Activity activity) {
        Point point = new Point();
        // Display size in pixels, x the width and y the height.
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }
}
