/*
 * Shows or hides an activity's status and navigation bars by setting system UI visibility flags on
 * its window's decor view. create returns a new helper bound to the given activity on every call,
 * and both methods act on that activity's window. clearInstance only resets the static instance
 * field to null.
 */
package com.cn21.ehome.pro.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * 控制系统状态栏和导航栏的隐藏和显示
 * clearInstance() 清空静态变量
 */
public class SystemUiHelper {
    @SuppressLint("StaticFieldLeak")
    private static volatile SystemUiHelper instance;

    private Activity activity;

    private SystemUiHelper(Activity activity) {
        this.activity = activity;
    }

    public static SystemUiHelper create(Activity activity) {
        return new SystemUiHelper(activity);
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * 隐藏系统的状态栏和导航栏
     */
    public void hideSystemUi() {
        // 隐藏系统的导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 隐藏状态栏
            View decorView = activity.getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            // Hide the nav bar
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // Sticky immersive mode with a stable full-screen layout
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // With sticky immersive mode, an edge swipe brings the bars back for a moment and they
            // hide again without any call from the app. The layout flags keep the content laid out
            // as if the bars were gone, so it does not jump when they reappear.
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * 显示系统的状态栏和导航栏
     */
    public void showSystemUi() {
        View decorView = activity.getWindow().getDecorView();
        // Shows the system bars by removing all the flags
        int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
        // This constant is zero, so it also clears the layout and immersive flags that
        // hideSystemUi set, and the content goes back to its normal layout.
        decorView.setSystemUiVisibility(uiOptions);
    }
}
