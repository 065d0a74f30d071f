/*
 * Reads the app's display label and its installed version name from the package manager.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息工具
 */
public class AppInfoUtils {

    /**
     * 日志标签: 应用名称
     */
    public static String getLogTag(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of throwing if the package lookup fails.
            return "";
        }
    }
}
