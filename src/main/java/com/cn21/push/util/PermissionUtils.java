package com.cn21.push.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * Returns false instead of throwing when any required object is null.
     */
    public static boolean hasPermission(Context context, String requiredPermission) {
        if (context == null || requiredPermission == null) {
        	// invalid arguments: context or requiredPermission
            return false;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
        	// there is no application context attached to specified context
            return false;
        }

        PackageManager packageManager = applicationContext.getPackageManager();
        if (packageManager == null) {
        	// there is no package manager registered with specified context
            return false;
        }

        // Checks the grant for the package of the passed context.
        int permissionCheckingResult = packageManager.checkPermission(
        		requiredPermission, context.getPackageName());

        return (permissionCheckingResult == PackageManager.PERMISSION_GRANTED);
    }
}
