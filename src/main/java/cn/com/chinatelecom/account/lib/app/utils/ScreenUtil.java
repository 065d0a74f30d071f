/*
 * Small screen helpers: hiding the soft keyboard, screen and status bar heights, and pixel-to-dp
 * conversion.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ScreenUtil {

    public static void hideKeyboard(Context context) {
        // Other contexts are ignored, since the focused view can only be found on an Activity.
        if (context instanceof Activity) {
            View focus = ((Activity) context).getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focus != null && imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public static int getScreenHeight(Activity activity) {
        return DeviceInfoUtil.getScreenPoint(activity).y;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible frame is taken as the status bar height.
        return frame.top;
    }

    public static float pxToDp(Context context, float px) {
        // E.g. 300 px at density 2.0 gives 150 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }
}
