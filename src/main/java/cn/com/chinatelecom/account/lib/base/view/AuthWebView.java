package cn.com.chinatelecom.account.lib.base.view;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The login pages' web view: script on, file pages allowed, no cross-file access, no injected
 * system bridges.
 */
public class AuthWebView extends WebView {

    public AuthWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        setVerticalScrollBarEnabled(false);
        // Removes bridges that some older platform versions add on their own.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
    }
}
