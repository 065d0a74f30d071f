/*
 * Converts dp to pixels and pixels to sp, using display metrics cached by init, or metrics read
 * from the given context when init has not run.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕密度换算工具
 */
public class DensityUtils {

    private static DisplayMetrics metrics;

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics getMetrics(Context context) {
        return metrics != null ? metrics : context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * getMetrics(context).density + 0.5f);
    }

    /**
     * 设计稿像素转为 TextView.setTextSize 用的 sp
     */
    public static float toTextSize(Context context, int px) {
        return px / getMetrics(context).scaledDensity;
    }
}
