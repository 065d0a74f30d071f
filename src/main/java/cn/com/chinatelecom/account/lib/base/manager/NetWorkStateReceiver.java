/*
 * On a connectivity broadcast, it goes back from the login screen's error page to the page that
 * failed, but only if the device is online.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;

/**
 * Back online, the login screen leaves its error page for the page that failed.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    private final AuthWebView webView;
    private final Activity activity;

    public NetWorkStateReceiver(AuthWebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The current state is checked, so a broadcast that leaves the device offline does
        // nothing.
        if (NetworkTypeUtils.isNetworkAvailable(context)) {
            leaveErrorPage(activity, webView);
        }
    }

    /**
     * Shared with ClientInfoProvider. Only an error page that has history goes back, so normal
     * pages stay put.
     */
    static void leaveErrorPage(Activity activity, final AuthWebView webView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webView.getUrl();
                if (url != null && url.contains("error.html") && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
    }
}
