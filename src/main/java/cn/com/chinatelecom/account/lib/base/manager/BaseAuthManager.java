package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.AuthResultHandler;
import cn.com.chinatelecom.account.lib.app.utils.AuthParamUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.app.utils.ResourceCacheUtils;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;

/**
 * Drives the login screen: picks its page and ends it with a result for the app's listener.
 */
public class BaseAuthManager {

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AuthWebView webView;
    private String loginUrl;

    public BaseAuthManager(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void setWebView(AuthWebView webView) {
        this.webView = webView;
    }

    /**
     * Number recognition when an access code is cached, else the way the manifest names first:
     * "zm" the account page, otherwise the SMS page.
     */
    public String getLoginUrl() {
        // Mode 0 goes to auto_login whatever the manifest names; the login way is not read.
        if (AppConfig.authMode == 0) {
            return pageUrl("auto_login.html");
        }
        // Null or any value not starting with "zm" falls through to the SMS page.
        String way = loginWay();
        return pageUrl(way != null && way.startsWith("zm") ? "login.html" : "sms_login.html");
    }

    protected String loginWay() {
        return AuthParamUtils.getAuthLoginWay(activity);
    }

    /**
     * A login page: from the checked copy that SdkInitializer unpacked, else from the assets.
     */
    public String pageUrl(String name) {
        // An empty path means no verified unpacked copy is recorded. A non-empty one must end with
        // a separator, because the name is appended directly.
        String dir = ResourceCacheUtils.getUnzipPath(activity, "0");
        return (TextUtils.isEmpty(dir) ? "file:///android_asset/ctares/" : "file://" + dir) + name;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    /**
     * The page shown, never null; a javascript: call does not count as a page.
     */
    public String getCurrentUrl() {
        // Before setWebView runs, and during a javascript: load, the url set by setLoginUrl stands
        // in.
        String url = webView == null ? null : webView.getUrl();
        if (url == null || url.startsWith("javascript:")) {
            url = loginUrl;
        }
        return url == null ? "" : url;
    }

    public void notifyResult(int code) {
        onError(code, ErrorMessage.getMessage(code));
    }

    /**
     * Same as notifyResult: the message comes from ErrorMessage for the code.
     */
    public void onErrorCode(int code) {
        notifyResult(code);
    }

    public void onError(int code, String msg) {
        AuthResultModel model = new AuthResultModel();
        model.result = code;
        model.msg = msg;
        finishWith(model);
    }

    public void onSuccess(AuthResultModel model) {
        finishWith(model);
    }

    /**
     * On the main thread: the listener first, then the screen closes.
     */
    private void finishWith(final AuthResultModel model) {
        // Posting lets callers on any thread end the screen. The listener runs before finish, so
        // it still sees a live activity.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AuthResultHandler.handleResult(model, false);
                activity.finish();
            }
        });
    }
}
