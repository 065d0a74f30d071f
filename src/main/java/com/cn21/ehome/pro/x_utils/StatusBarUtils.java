/*
 * Tints the status bar with a colour darkened by alpha, on API 21 and later only; older devices
 * keep their bar as it is.
 */
package com.cn21.ehome.pro.x_utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.WindowManager;

/**
 * 状态栏颜色工具
 */
public class StatusBarUtils {

    /**
     * 设置状态栏颜色, alpha (0-255) 越大颜色越暗, 0 为原色
     */
    public static void setColor(Activity activity, int color, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Each channel is scaled by 1 - alpha/255, so red 200 with alpha 51 gives 200 × 0.8 =
            // 160 and alpha 255 gives black; Color.rgb drops the colour's own alpha.
            float scale = 1 - alpha / 255f;
            activity.getWindow().setStatusBarColor(Color.rgb((int) (Color.red(color) * scale),
                    (int) (Color.green(color) * scale), (int) (Color.blue(color) * scale)));
        }
    }
}
