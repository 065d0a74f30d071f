/*
 * Two separate root checks: isRooted tests whether the build tags contain test-keys, and
 * hasRootTraces looks for su binaries or superuser app packages at fixed paths.
 */
package com.cn21.ehome.pro.x_utils;

import android.os.Build;

import java.io.File;

/**
 * root检测: 测试签名的系统, 或常见位置存在su / Superuser
 */
public class RootChecker {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/su/bin/su"
    };
    private static final String[] ROOT_APPS = {
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk"
    };

    /**
     * 系统由测试密钥签名
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        // A null Build.TAGS is treated as not rooted.
        return tags != null && tags.contains("test-keys");
    }

    /**
     * 存在su可执行文件或root管理应用
     */
    public static boolean hasRootTraces() {
        // Stops at the first path that exists; only existence is checked, not whether the file can
        // run.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String path : ROOT_APPS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
