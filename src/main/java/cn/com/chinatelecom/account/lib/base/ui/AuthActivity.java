/*
 * Hosts a login page in a WebView inside an AuthContainer and reports the outcome through
 * BaseAuthManager. onCreate builds the container and takes its AuthWebView. It then loads the URL
 * the manager supplies and registers listeners: a ClientInfoProvider bridge on API 21+, a
 * connectivity receiver below 21 or when the bridge fails, and a local-broadcast receiver. The
 * static contView is handed to the container before the page loads and read back afterwards, so
 * its text carries over to later instances until onDestroy clears it. Back presses either steer
 * the web page or end the flow with result code -7002, and file-chooser results are passed back to
 * the chrome client.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.AuthResultHandler;
import cn.com.chinatelecom.account.lib.base.view.AuthContainer;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;
import cn.com.chinatelecom.account.lib.base.manager.CanGetmobileReceiver;
import cn.com.chinatelecom.account.lib.base.manager.NetWorkStateReceiver;
import cn.com.chinatelecom.account.lib.base.manager.BaseAuthManager;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Class name: AuthActivity
 * Descriptions: 授权认证页面
 *
 */
public class AuthActivity extends Activity {

    private static final String logTag = AuthActivity.class.getSimpleName();
    public static String contView ;	//当前页面内容文本
    /**
     * 显示授权页面
     */
    private AuthContainer authContainer = null;
    private AuthWebView authWebView = null;
    private BaseAuthManager authManager;

    private Context context;
    private ClientInfoProvider webViewBridge = null;
    private NetWorkStateReceiver networkStateReceiver = null;
    private CanGetmobileReceiver cangetmobileReceiver;
    private String loginUrl;
    /**
     * Stays true unless bridge registration throws; false then makes registerReceivers fall back
     * to the connectivity receiver even on API 21+.
     */
    private boolean bridgeOk = true;
    /**
     * Kept at its default when the URL is empty or matches none of the three page names;
     * onBackPressed uses it to decide which page counts as the entry page.
     */
    private String loginType = "autoLogin";//autoLogin 自动登录  smsLogin 短信登录 accountLogin 密码登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        // Created before bindWebView because the container's init receives this manager.
        this.authManager = new BaseAuthManager(this);

        authContainer = new AuthContainer(this);
        //添加布局
        setContentView(authContainer);
        //添加WebView
        bindWebView();
        //加载页面
        loadLoginUrl();
        //注册广播接收器
        registerReceivers();
    }

    /**
     * 添加webView
     */
    private void bindWebView() {
        authContainer.init(authManager, contView);
        // authWebView is read after init, and both loadLoginUrl and registerReceivers depend on it
        // being set here.
        authWebView = authContainer.getAuthWebView();
    }

    /**
     * 加载登录页面
     */
    private void loadLoginUrl() {
        // The URL taken from the manager is written back to it unchanged. The page name then picks
        // the login type, for example ".../sms_login.html?x=1" gives "smsLogin".
        loginUrl = authManager.getLoginUrl();
        authManager.setLoginUrl(loginUrl);
        if (!TextUtils.isEmpty(loginUrl)) {
            if (loginUrl.contains("/auto_login.html")) {
                loginType = "autoLogin";
            } else if (loginUrl.contains("/sms_login.html")) {
                loginType = "smsLogin";
            } else if (loginUrl.contains("/login.html")) {
                loginType = "accountLogin";
            }
        }
        authWebView.loadUrl(loginUrl);
    }

    //注册广播接收器
    @SuppressWarnings("deprecation")
    private void registerReceivers() {

        //注册WEBVIEW BRIDGE
        if (Build.VERSION.SDK_INT >= 21) {
            // The bridge is only tried on API 21+; any Throwable, not just an Exception, marks it
            // failed.
            if (null != context && null != authWebView) {
                try {
                    webViewBridge = new ClientInfoProvider();
                    webViewBridge.register(context, this, authWebView);
                } catch (Throwable e) {
                    bridgeOk = false;
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        contView = authContainer.getContView();
        //监听网络变化
        if ((null != context && Build.VERSION.SDK_INT < 21 && null != authWebView) || false == bridgeOk) {

            // On the first call the field is null, so the first branch runs. The else branch
            // unregisters the old receiver before making a new one, so a repeated call never
            // leaves two registered.
            if (networkStateReceiver == null) {
                try {
                    networkStateReceiver = new NetWorkStateReceiver(authWebView, this);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    registerReceiver(networkStateReceiver, filter);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                try {
                    unregisterReceiver(networkStateReceiver);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                try {
                    networkStateReceiver = new NetWorkStateReceiver(authWebView, this);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    registerReceiver(networkStateReceiver, filter);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

        if (null != context) {
            try {
                //注册带运营商标识广播接收器
                cangetmobileReceiver = new CanGetmobileReceiver(authWebView, this);
                IntentFilter filter = new IntentFilter("com_cangetmobile_receiver_action");
                // Registered through LocalBroadcastManager, so it only gets broadcasts sent inside
                // the app through that manager.
                android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(cangetmobileReceiver, filter);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    //handle data return from startActivityForResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Any exception from handling the result is caught here, so a bad result never crashes
            // the activity.
            handleActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * 处理ActivityResult数据
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent intent) throws Exception {

        Uri results = null;
        // Request code 10000 goes to receiveData and 10001 to receiveDataFor5. A null Uri is still
        // passed on when the pick is cancelled or the intent is null, so the chrome client always
        // hears back for these two codes.
        if (requestCode == 10000) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                results = intent.getData();
            }
            authContainer.getAuthWebChromeClient().receiveData(results);
        } else if (requestCode == 10001) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                results = intent.getData();
            }
            authContainer.getAuthWebChromeClient().receiveDataFor5(results);
        }
    }

    @Override
    public void onBackPressed() {

        // With no history to go back to, the flow ends at once with -7002.
        if (null != authWebView && authWebView.canGoBack()) {

            String currentUrl = authWebView.getUrl();

            // A null current URL leaves the page as it is and does nothing.
            if (null != currentUrl) {
                // When the login mode is empty or "mm", or the app key is empty, pages are judged
                // against loginType. For example, with "autoLogin" a back press on sms_login.html
                // reloads loginUrl, while one on auto_login.html ends with -7002.
                if (TextUtils.isEmpty(AppConfig.getLoginMode()) || AppConfig.getLoginMode().equals("mm") || TextUtils.isEmpty(AppConfig.getAppKey())) {
                    if (TextUtils.equals(loginType, "autoLogin")) {
                        if (currentUrl.contains("/error.html") || currentUrl.contains("/login.html") || currentUrl.contains("/sms_login.html")) {
                            authWebView.loadUrl(loginUrl);
                        } else if (currentUrl.contains("/auto_login.html")) {
                            authManager.notifyResult(-7002);
                        } else {
                            authWebView.goBack();
                        }
                    } else if (TextUtils.equals(loginType, "smsLogin") || TextUtils.equals(loginType, "accountLogin")) {
                        if (currentUrl.contains("/error.html") || currentUrl.contains("/auto_login.html")) {
                            authWebView.loadUrl(loginUrl);
                        } else if (currentUrl.contains("/sms_login.html") || currentUrl.contains("/login.html")) {
                            authManager.notifyResult(-7002);
                        } else {
                            authWebView.goBack();
                        }
                    }
                } else {
                    // In other modes the error page reloads loginUrl, a page that is neither
                    // loginUrl nor auto_login.html goes back, and the entry page itself ends with
                    // -7002.
                    if (currentUrl.contains("/error.html")) {
                        authWebView.loadUrl(loginUrl);
                    } else if (!currentUrl.contains(loginUrl) && !currentUrl.contains("/auto_login.html")) {
                        authWebView.goBack();
                    } else {
                        authManager.notifyResult(-7002);
                    }
                }
            }
        } else {
            authManager.notifyResult(-7002);
        }
    }

    /**
     * 回收资源
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        releaseViews();
        // Clears the registered result handler so it is not reached after this activity is gone.
        AuthResultHandler.register(null);
        //卸载WEBVIEW BRIDGE
        try {
            // Each teardown step has its own try, so one failure does not skip the others.
            if (Build.VERSION.SDK_INT >= 21 && null != webViewBridge) {
                webViewBridge.unregister();
                webViewBridge = null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        //卸载网络监听广播接收器
        try {
            if (null != networkStateReceiver) {
                unregisterReceiver(networkStateReceiver);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        //卸载带运营商标识广播接收器
        try {
            if (null != context && null != cangetmobileReceiver) {
                android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(cangetmobileReceiver);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reset so the next AuthActivity starts with no saved content text.
        contView = null;
        super.onDestroy();
    }

    /**
     * 移除webView
     */
    private void releaseViews() {
        //移除authContainer
        if (null != authContainer) {
            authContainer.removeAllViews();
        }
        //移除authWebView
        if (null != authWebView) {
            // The view is hidden and its children detached before destroy releases the WebView.
            authWebView.setVisibility(View.GONE);
            authWebView.removeAllViews();
            authWebView.destroy();
        }
    }
}
