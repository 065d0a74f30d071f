package cn.com.chinatelecom.account.lib.mini.view;

import android.app.Activity;
import android.graphics.Point;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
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

/**
 * The mini login's content: its bridge hands the page the mini options and the dialog's height.
 */
public class AuthLayout extends AuthContainer {

    public AuthLayout(Activity activity) {
        super(activity);
    }

    public void bind(AuthController controller, String contView) {
        init(controller, contView);
    }

    @Override
    protected JSKitOnClient createBridge(final BaseAuthManager manager, AuthWebView webView) {
        return new JSKitOnClient(activity, manager, webView) {
            /**
             * The page fills the dialog, not the screen.
             */
            @Override
            @JavascriptInterface
            public int getScreenHeight() {
                Point size = ((AuthController) manager).getWindowSize();
                return size == null ? super.getScreenHeight() : (int) ScreenUtil.pxToDp(activity, size.y);
            }

            @Override
            @JavascriptInterface
            public String getClientInitData() {
                String url = manager.getCurrentUrl();
                String loginType = url.contains("sms_login.html") ? "smsLogin" : url.contains("/mini_login.html") ? "accountLogin" : "autoLogin";
                AppConfig.MiniOptions options = AppConfig.getMiniOptions();
                return AuthParamUtils.buildLoginParamsForActivity(activity, AppConfig.getAppKey(), AppConfig.getHasat(),
                        ClientParamsBuilder.buildClientInfo(activity, AppConfig.getAppSecret()), AppConfig.getLoginMode(),
                        Boolean.toString(AppConfig.isModifyAccount()), AppConfig.getTokenAccount(), AccessCodeManager.getAccessCodeData(),
                        loginType, ClientInfoProvider.getClientInfo(), options == null ? "" : options.isShowQa,
                        options == null ? "" : options.isShowOtherLogin, MiniAuthActivity.class.getName());
            }
        };
    }
}
