/*
 * Stand-in for the OPPO push glue (the SDK's callback and its keys; not served by any registry). The OPPO
 * channel is off (initPushService forces isOppo to false), so this is never registered.
 */
package com.push;

import android.content.Context;

import com.cn21.push.util.MqttUrlUtil;

public class OppoPushCallback {
    public static String appKey;
    public static String appSecret;

    public OppoPushCallback(Context context) {
    }

    public static boolean isMainProcess(Context context) {
        return MqttUrlUtil.isMainProcess(context);
    }
}
