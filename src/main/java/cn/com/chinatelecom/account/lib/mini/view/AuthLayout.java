/*
 * bind simply runs init with the mini controller, whose createBridge hook supplies an anonymous
 * JSKitOnClient. That bridge overrides three page calls. getScreenHeight reports the controller's
 * window height. getClientInitData builds the login parameters from AppConfig, with a login type
 * read from the current page. redirectJs sends "http" targets to a separate activity and leaves
 * every other target to the base bridge.
 */
package cn.com.chinatelecom.account.lib.mini.view;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.utils.ActivityLauncher;
import cn.com.chinatelecom.account.lib.app.utils.AuthParamUtils;
import cn.com.chinatelecom.account.lib.app.utils.ScreenUtil;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.BaseAuthManager;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.base.parser.ClientParamsBuilder;
import cn.com.chinatelecom.account.lib.base.view.AuthContainer;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;
import cn.com.chinatelecom.account.lib.mini.controller.AuthController;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;
import cn.com.chinatelecom.account.lib.mini.ui.MiniWebViewActivity;

import org.json.JSONObject;

/**
 * The mini login's content: its bridge hands the page the mini options and the dialog's height,
 * and opens a server page (the help page) in MiniWebViewActivity rather than in the dialog.
 */
public class AuthLayout extends AuthContainer {

    public AuthLayout(Activity activity) {
        super(activity);
    }

    public void bind(AuthController controller, String contView) {
        init(controller, contView);
    }

    /**
     * Runs from init during bind, so the anonymous bridge keeps that manager; getScreenHeight
     * casts it to AuthController.
     */
    @Override
    protected JSKitOnClient createBridge(final BaseAuthManager manager, AuthWebView webView) {
        return new JSKitOnClient(activity, manager, webView) {
            /**
             * The page fills the dialog, not the screen.
             */
            @Override
            @JavascriptInterface
            public int getScreenHeight() {
                // Until the controller has a size, the base full-screen value is used; otherwise
                // size.y, in pixels, is converted to dp.
                Point size = ((AuthController) manager).getWindowSize();
                return size == null ? super.getScreenHeight() : (int) ScreenUtil.pxToDp(activity, size.y);
            }

            @Override
            @JavascriptInterface
            public String getClientInitData() {
                String url = manager.getCurrentUrl();
                // getCurrentUrl is never null, so this is safe on "". For example,
                // ".../mini_sms_login.html" gives smsLogin and ".../mini_login.html" gives
                // accountLogin. ".../mini_auto_login.html" or an empty url gives autoLogin.
                String loginType = url.contains("sms_login.html") ? "smsLogin" : url.contains("/mini_login.html") ? "accountLogin" : "autoLogin";
                // When no mini options are set, the two page flags are sent as empty strings.
                AppConfig.MiniOptions options = AppConfig.getMiniOptions();
                // The secret goes in only as encrypted client info, and the mini activity's class
                // name is the last argument.
                return AuthParamUtils.buildLoginParamsForActivity(activity, AppConfig.getAppKey(), AppConfig.getHasat(),
                        ClientParamsBuilder.buildClientInfo(activity, AppConfig.getAppSecret()), AppConfig.getLoginMode(),
                        Boolean.toString(AppConfig.isModifyAccount()), AppConfig.getTokenAccount(), AccessCodeManager.getAccessCodeData(),
                        loginType, ClientInfoProvider.isWifiOnly(), options == null ? "" : options.isShowQa,
                        options == null ? "" : options.isShowOtherLogin, MiniAuthActivity.class.getName());
            }

            @Override
            @JavascriptInterface
            public void redirectJs(String redirectPara) {
                String url = "";
                try {
                    // A missing toUrl gives "", which, like text that is not JSON, falls through
                    // to the base bridge.
                    url = new JSONObject(redirectPara).optString("toUrl");
                } catch (Exception e) {
                    // not JSON: the base bridge reports it
                }
                // Only targets starting with "http" leave the dialog; other targets, such as local
                // page names, keep the base behaviour.
                if (!url.startsWith("http")) {
                    super.redirectJs(redirectPara);
                    return;
                }
                // The target travels to MiniWebViewActivity as the requestUrl extra, and the
                // dialog stays open underneath.
                Bundle extras = new Bundle();
                extras.putString("requestUrl", url);
                ActivityLauncher.start(activity, MiniWebViewActivity.class.getName(), extras);
            }
        };
    }
}
