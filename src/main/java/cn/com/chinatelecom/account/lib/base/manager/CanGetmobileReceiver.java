/*
 * Turns an access-code broadcast into a call to the login page's
 * preGetMobileUtil.callBackGetMobile. The call carries the cached AccessCodeManager data as JSON
 * with result 0, in the same shape as a preGetMobile answer. The script runs on the activity's UI
 * thread, since the web view must only be used there.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.account.lib.base.model.AccessCodeData;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;

import org.json.JSONObject;

/**
 * An access code has arrived: the page gets it as it gets a preGetMobile answer.
 */
public class CanGetmobileReceiver extends BroadcastReceiver {

    private final AuthWebView webView;
    private final Activity activity;

    public CanGetmobileReceiver(AuthWebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored and the cache is read instead, so the broadcast only signals. A
        // null cache returns before the page is touched.
        AccessCodeData data = AccessCodeManager.getAccessCodeData();
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("result", 0);
            json.put("accessCode", data.accessCode);
            json.put("accessCodeVaildTime", data.validTime);
            json.put("encryptMobile", data.encryptMobile);
            json.put("accessOperator", data.operator);
            json.put("accessCodeCreateTime", data.createTime);
            // The JSON text is passed as a single-quoted string argument, so the page callback
            // receives a string, not an object.
            final String url = "javascript:preGetMobileUtil.callBackGetMobile('" + json + "')";
            // onReceive may run off the UI thread, so loadUrl is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            // nothing to tell the page
        }
    }
}
