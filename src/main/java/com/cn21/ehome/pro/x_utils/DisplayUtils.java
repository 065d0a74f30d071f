/*
 * Keeps one shared instance bound to the Activity passed most recently and reads that Activity's
 * default display width in pixels.
 */
package com.cn21.ehome.pro.x_utils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * <pre>
 *
 * 类描述：按 Activity 缓存的实例，用于获取屏幕宽度
 *
 * </pre>
 */
public class DisplayUtils {

    private TelephonyManager telephonyManager;
    private static DisplayUtils instance;
    private Activity activity;

    private DisplayUtils(Activity activity) {
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        this.activity = activity;
    }

    /**
     * A call with a different Activity replaces the instance, so the static field holds the latest
     * Activity until another one asks.
     */
    public static DisplayUtils getInstance(Activity activity) {
        if (instance == null)
            instance = new DisplayUtils(activity);
        else if (instance.activity != activity) {
            instance = new DisplayUtils(activity);
        }
        return instance;
    }

    public int getScreenWidth(){
     return activity.getWindowManager().getDefaultDisplay().getWidth();

    }

}
