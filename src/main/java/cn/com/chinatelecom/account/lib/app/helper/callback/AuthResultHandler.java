package cn.com.chinatelecom.account.lib.app.helper.callback;

import android.os.Handler;
import android.os.Looper;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * Holds the listener of the login in progress and hands it the result once, on the main thread.
 */
public class AuthResultHandler {

    private static AuthResultListener listener;

    public static synchronized void register(AuthResultListener resultListener) {
        listener = resultListener;
    }

    /**
     * @param customDeal true when the user chose the app's own login: onCustomDeal gets the code
     */
    public static void handleResult(final AuthResultModel model, final boolean customDeal) {
        // The listener is taken and cleared under the lock, so each registered listener gets at
        // most one result, even when two results race.
        final AuthResultListener target;
        synchronized (AuthResultHandler.class) {
            target = listener;
            listener = null;
        }
        // A null model still uses up the listener.
        if (target == null || model == null) {
            return;
        }
        // Posted so the listener always runs on the main thread, whatever thread reported the
        // result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (customDeal) {
                    target.onCustomDeal(model.result, model.msg);
                } else if (model.result == 0) {
                    target.onSuccess(model);
                } else {
                    target.onFail(model);
                }
            }
        });
    }
}
