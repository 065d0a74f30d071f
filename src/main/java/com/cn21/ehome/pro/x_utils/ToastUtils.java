/*
 * Shows toasts through one shared Toast instance, so a new call replaces the text of the current
 * toast instead of queueing another.
 */
package com.cn21.ehome.pro.x_utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    private static boolean enabled = true;
    private static Toast toast = null;

    public static void show(Context context, CharSequence text) {
        if (enabled) {
            if (toast == null) {
                // The context and duration are fixed when the first toast is created; later calls
                // only change its text.
                toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            } else {
                toast.setText(text);
            }
            toast.show();
        }
    }

    public static void show(Context context, CharSequence message, int duration) {
        show(context, message, duration, Gravity.CENTER, 0, 0);
    }

    public static void show(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        if (enabled) {
            if (toast == null) {
                toast = Toast.makeText(context, text, duration);
            } else {
                toast.setText(text);
            }
            // The gravity stays on the shared toast, so later two-argument calls keep this
            // position.
            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
        }
    }
}
