/*
 * Looks up package-manager data: a meta-data entry declared on one of the app's activities, and an
 * app's display label.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class MetaDataReader {

    /**
     * The meta-data value declared on the activity, null when absent.
     */
    public static Object getMetaData(Context context, String activityClassName, String key) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the activity is not declared in this package; without
        // GET_META_DATA the metaData bundle stays null.
        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, activityClassName), PackageManager.GET_META_DATA);
        return info.metaData == null ? null : info.metaData.get(key);
    }

    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            // An unknown package gives "" instead of an exception.
            return "";
        }
    }
}
