/*
 * Builds the login screen's web view inside a frame. It sets the user agent, installs the
 * JSKitOnClient bridge, sends load errors to the error page and attaches a file-choosing chrome
 * client. init must run before the getters return anything but null. It also hands the web view to
 * the manager so getCurrentUrl can read it. Subclasses swap the bridge by overriding createBridge.
 */
package cn.com.chinatelecom.account.lib.base.view;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.manager.BaseAuthManager;

/**
 * The login screen's content: the web view with the page's JSKitOnClient bridge.
 */
public class AuthContainer extends FrameLayout {

    protected final Activity activity;
    private AuthWebView authWebView;
    private AuthWebChromeClient chromeClient;
    private String contView;

    public AuthContainer(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void init(final BaseAuthManager manager, String contView) {
        this.contView = contView;
        authWebView = new AuthWebView(activity);
        addView(authWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        authWebView.getSettings().setUserAgentString(UserAgentUtils.buildUserAgent(activity, authWebView.getSettings()));
        // The bridge is added before any page loads, because an interface added later only appears
        // after the next load; page scripts call it by this name.
        authWebView.addJavascriptInterface(createBridge(manager, authWebView), "JSKitOnClient");
        authWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Each load error replaces the page with the manager's error.html, which
                // NetWorkStateReceiver later leaves with goBack.
                view.loadUrl(manager.pageUrl("error.html"));
            }
        });
        chromeClient = new AuthWebChromeClient(activity);
        authWebView.setWebChromeClient(chromeClient);
        manager.setWebView(authWebView);
    }

    /**
     * Hook called from init; AuthLayout returns its mini bridge here.
     */
    protected JSKitOnClient createBridge(BaseAuthManager manager, AuthWebView webView) {
        return new JSKitOnClient(activity, manager, webView);
    }

    public AuthWebView getAuthWebView() {
        return authWebView;
    }

    public AuthWebChromeClient getAuthWebChromeClient() {
        return chromeClient;
    }

    public String getContView() {
        return contView;
    }
}
