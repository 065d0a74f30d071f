/*
 * Stand-in for the OPPO push SDK (not served by any registry). No OPPO push service on this host, so the
 * support check answers false and register does nothing.
 */
package com.coloros.mcssdk;

import android.content.Context;

import com.push.OppoPushCallback;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** whether the device supports OPPO push */
    public static boolean a(Context context) {
        return false;
    }

    public static a_2 c() {
        return INSTANCE;
    }

    /** register */
    public void a(Context context, String appKey, String appSecret, OppoPushCallback callback) {
    }
}
