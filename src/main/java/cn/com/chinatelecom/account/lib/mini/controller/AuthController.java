/*
 * Reuses BaseAuthManager's page choice, but with the mini login way and a mini_ prefix on every
 * page name. It also keeps the dialog size that AuthLayout's bridge reads.
 */
package cn.com.chinatelecom.account.lib.mini.controller;

import android.app.Activity;
import android.graphics.Point;

import cn.com.chinatelecom.account.lib.app.utils.AuthParamUtils;
import cn.com.chinatelecom.account.lib.base.manager.BaseAuthManager;

/**
 * The mini login's manager: the mini_ pages and the window size it shows them in.
 */
public class AuthController extends BaseAuthManager {

    private final Activity activity;
    /**
     * Null until updateWindowSize runs; the bridge then falls back to the screen height.
     */
    private Point windowSize;

    public AuthController(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected String loginWay() {
        return AuthParamUtils.getMiniAuthLoginWay(activity);
    }

    @Override
    public String pageUrl(String name) {
        // Every page name passes through here, so "login.html" becomes "mini_login.html" and the
        // error page becomes "mini_error.html".
        return super.pageUrl("mini_" + name);
    }

    public void updateWindowSize(Point size) {
        windowSize = size;
    }

    public Point getWindowSize() {
        return windowSize;
    }
}
