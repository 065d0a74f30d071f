package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Callable from the page's bridge thread: the toast is shown on the main thread.
     */
    public static void show(final Context context, final String text) {
        // Posting also lets callers on threads without a Looper show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
