/*
 * Stand-in for the Xiaomi push SDK's client (not served by any registry): the app id and key, the handler
 * that pass-through messages are posted to, and register, which does nothing (no Xiaomi push cloud here).
 */
package com.xiaomi;

import android.content.Context;
import android.os.Handler;

public final class a_2 {
    public static String a;
    public static String b;
    public static Handler c;

    /** register */
    public static void a(Context context) {
    }
}
