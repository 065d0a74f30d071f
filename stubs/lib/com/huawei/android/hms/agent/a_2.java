/*
 * Stand-in for the Huawei HMS agent (not served by any registry). There is no HMS Core on this host, so
 * DeviceInfo.isHmsAvailable() is false and these calls are never reached; they do nothing.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

public final class a_2 {

    /** init */
    public static boolean a(Application application) {
        return false;
    }

    /** connect */
    public static void a(Activity activity, com.huawei.android.hms.agent.common.a.a_2 callback) {
    }

    /** the push API */
    public static final class a_3 {

        /** deleteToken */
        public static void a(String token, com.huawei.android.hms.agent.a.a.a_2 handler) {
        }

        /** getToken */
        public static void a(com.huawei.android.hms.agent.a.a.c handler) {
        }

        /** getPushState */
        public static void a(com.huawei.android.hms.agent.a.a.b_2 handler) {
        }
    }
}
