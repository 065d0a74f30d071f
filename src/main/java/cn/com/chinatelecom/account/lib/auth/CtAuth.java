/*
 * Singleton entry point of the SDK. init stores appKey and appSecret in AppConfig and starts
 * SdkInitializer only on its first call; every other method reads the credentials back from
 * AppConfig. The four screen launchers follow one sequence: require stored credentials, refuse
 * with error -7999001 when getAssetsVersion returns "1", run prepareAuth to compute authMode, log
 * the call, stage options in static AppConfig fields, register the listener with
 * AuthResultHandler, and start the activity by class name. Options and listeners live in static
 * fields, so each launch replaces what an earlier one staged. The remaining methods pass the
 * stored credentials to AccessCodeManager, DeviceManager or two web-view activities.
 */
package cn.com.chinatelecom.account.lib.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.AuthResultHandler;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.app.utils.ActivityLauncher;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.app.utils.ResourceCacheUtils;
import cn.com.chinatelecom.account.lib.app.utils.SdkFlags;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.DeviceManager;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeData;
import cn.com.chinatelecom.account.lib.base.ui.QrCodeWebViewActivity;
import cn.com.chinatelecom.account.lib.base.ui.WebViewActivity;
import cn.com.chinatelecom.account.lib.core.SdkInitializer;
import cn.com.chinatelecom.account.lib.log.AuthLogReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONObject;

/**
 * <p/>
 * 使用方法：<br/>
 * 1、调用#init方法进行初始化操作 <br/>
 * 2、调用#openAuthActivity接口打开授权页 <br/>
 * 3、在相应的AuthResultListener接口中处理返回数据 <br/>
 */

public class CtAuth {

    private static final String TAG = CtAuth.class.getSimpleName();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static CtAuth instance;

    /**
     * Set by the first init call only. Later calls still replace the credentials but do not start
     * SdkInitializer again.
     */
    private static boolean initialized = false;

    /**
     * Static, so it is shared by every instance. prepareAuth sets it to 0 when an access code is
     * already cached and to -1 otherwise, and each launcher copies it into AppConfig.authMode.
     */
    private static int authMode = -1;

    public static CtAuth getInstance() {
        if (instance == null) {
            synchronized (CtAuth.class) {
                if (instance == null) {
                    instance = new CtAuth();
                }
            }
        }
        return instance;
    }


    /**
     * <p/>
     * 初始化操作，会在内存中持有appKey与appSecret
     */
    public void init(Context context, String appKey, String appSecret) {
        // All three null checks run before anything is stored, so a rejected call keeps the
        // previous credentials.
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }
        if (appKey == null) {
            throw new IllegalArgumentException("appKey must not be null!");
        }
        if (appSecret == null) {
            throw new IllegalArgumentException("appSecret must not be null!");
        }
        // Credentials are overwritten on every call, even once initialized is true.
        AppConfig.setAppKey(appKey);
        AppConfig.setAppSecret(appSecret);
        if (!initialized) {
            initialized = true;
            new SdkInitializer().start(context, appKey, appSecret);
        }
    }

    public void openAuthActivity(final Context context, final AuthResultListener authResultListener) {
        // Missing credentials are thrown as an exception rather than reported through the
        // listener.
        if (AppConfig.getAppKey() == null || AppConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        // A stored verify state of "1" blocks the screen. The listener gets onFail with -7999001
        // and nothing is staged, logged or launched; with a null listener the call simply returns.
        String ret = ResourceCacheUtils.getAssetsVersion(context);
        if ("1".equals(ret)) {
            if (authResultListener != null) {
                AuthResultModel error = new AuthResultModel();
                error.result = -7999001;
                error.msg = ErrorMessage.getMessage(-7999001);
                authResultListener.onFail(error);
            }
            return;
        }
        this.prepareAuth(context);
        // setCallbackMode(1) and the authMode field are set separately; the field takes the value
        // prepareAuth just computed.
        AppConfig.setCallbackMode(1);
        AppConfig.authMode = this.authMode;
        // Clears LoginOptions left by an earlier call of the five-argument overload, so this
        // screen sees none.
        AppConfig.setLoginOptions(null);
        AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(),
                "openAuthActivity",
                "1", "", "", "", "", "", "", "", "", "", "3");
        // The listener is registered before the launch, so it is in place when the activity
        // starts.
        AuthResultHandler.register(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
    }

    /**
     * Stages LoginOptions: hasat and loginList as given, plus loginMode, modifyAccount,
     * tokenAccount and tokenOpenid from mapParams. Unlike the two-argument version, it logs before
     * building the options.
     */
    public void openAuthActivity(final Context context, final String hasat, final ArrayList<String> loginList, final HashMap<String, String> mapParams, final AuthResultListener authResultListener) {
        if (AppConfig.getAppKey() == null || AppConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String ret = ResourceCacheUtils.getAssetsVersion(context);
        if ("1".equals(ret)) {
            if (authResultListener != null) {
                AuthResultModel error = new AuthResultModel();
                error.result = -7999001;
                error.msg = ErrorMessage.getMessage(-7999001);
                authResultListener.onFail(error);
            }
            return;
        }
        this.prepareAuth(context);
        AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(),
                "openAuthActivity",
                "1", "", "", "", "", "", "", "", "", "", "3");
        AppConfig.LoginOptions loginOptions = new AppConfig.LoginOptions();
        loginOptions.hasat = hasat;
        loginOptions.loginList = loginList;
        if (mapParams != null) {
            loginOptions.loginMode = mapParams.get("loginMode");
            String changeAccountState = mapParams.get("modifyAccount");
            // Only the exact string "false" turns modifyAccount off; any other value, or no value,
            // keeps the LoginOptions default.
            if (!TextUtils.isEmpty(changeAccountState) && changeAccountState.equals("false")) {
                loginOptions.modifyAccount = false;
            }
            loginOptions.tokenAccount = mapParams.get("tokenAccount");
            loginOptions.tokenOpenid = mapParams.get("tokenOpenid");
        }
        // Callback mode, authMode and options are all staged before the listener is registered and
        // the activity launched.
        AppConfig.setCallbackMode(1);
        AppConfig.authMode = this.authMode;
        AppConfig.setLoginOptions(loginOptions);
        AuthResultHandler.register(authResultListener);

        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
    }

    /**
     * Opens the mini screen; unlike openAuthActivity it leaves AppConfig.setCallbackMode untouched.
     * From params only isShowQa and isShowOtherLogin are read, and a null map gives default
     * MiniOptions.
     */
    public void openMiniActivity(final Context context, final Map<String, String> params, final AuthResultListener authResultListener) {
        if (AppConfig.getAppKey() == null || AppConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String ret = ResourceCacheUtils.getAssetsVersion(context);
        if ("1".equals(ret)) {
            if (authResultListener != null) {
                AuthResultModel error = new AuthResultModel();
                error.result = -7999001;
                error.msg = ErrorMessage.getMessage(-7999001);
                authResultListener.onFail(error);
            }
            return;
        }

        this.prepareAuth(context);
        AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(),
                "openMiniAcitivity",
                "1", "", "", "", "", "", "", "", "", "", "3");
        // authMode is copied after prepareAuth, as in the other launchers, but the callback mode
        // is left as the previous call set it.
        AppConfig.authMode = this.authMode;
        AppConfig.MiniOptions miniOptions = new AppConfig.MiniOptions();
        if (params != null) {
            miniOptions.isShowQa = params.get("isShowQa");
            miniOptions.isShowOtherLogin = params.get("isShowOtherLogin");
        }
        // Clearing LoginOptions keeps options staged by an earlier launcher from reaching the mini
        // screen.
        AppConfig.setLoginOptions(null);
        AppConfig.setMiniOptions(miniOptions);
        AuthResultHandler.register(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity");
    }

    /**
     * The same params map feeds both the LoginOptions fields and MiniOptions, with the same key
     * rules as the other overloads.
     */
    public void openMiniActivity(final Context context, final String hasat, final ArrayList<String> loginList, final Map<String, String> params, final AuthResultListener authResultListener) {
        if (AppConfig.getAppKey() == null || AppConfig.getAppSecret() == null) {
            throw new IllegalArgumentException("Please call the init method");
        }
        String ret = ResourceCacheUtils.getAssetsVersion(context);
        if ("1".equals(ret)) {
            if (authResultListener != null) {
                AuthResultModel error = new AuthResultModel();
                error.result = -7999001;
                error.msg = ErrorMessage.getMessage(-7999001);
                authResultListener.onFail(error);
            }
            return;
        }

        this.prepareAuth(context);
        AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(),
                "openMiniAcitivity",
                "1", "", "", "", "", "", "", "", "", "", "3");
        AppConfig.LoginOptions loginOptions = new AppConfig.LoginOptions();
        loginOptions.hasat = hasat;
        loginOptions.loginList = loginList;

        if (params != null) {
            loginOptions.loginMode = params.get("loginMode");
            String changeAccountState = params.get("modifyAccount");
            if (!TextUtils.isEmpty(changeAccountState) && changeAccountState.equals("false")) {
                loginOptions.modifyAccount = false;
            }
            loginOptions.tokenAccount = params.get("tokenAccount");
            loginOptions.tokenOpenid = params.get("tokenOpenid");
        }
        // Unlike the first mini overload, LoginOptions is set here rather than cleared; the
        // callback mode is still left untouched.
        AppConfig.setLoginOptions(loginOptions);
        AppConfig.authMode = this.authMode;
        AppConfig.MiniOptions miniOptions = new AppConfig.MiniOptions();
        if (params != null) {
            miniOptions.isShowQa = params.get("isShowQa");
            miniOptions.isShowOtherLogin = params.get("isShowOtherLogin");
        }
        AppConfig.setMiniOptions(miniOptions);
        AuthResultHandler.register(authResultListener);
        ActivityLauncher.launch(context, "cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity");
    }

    /**
     * 获取预取码接口
     */
    public void getPreCode(Context context, String bussinessType, PreCodeListener preCodeListener) {
        // Unlike the launchers, this has no init check: whatever AppConfig holds for key and
        // secret goes straight to requestPreCode, and the result arrives through preCodeListener.
        AccessCodeManager accessCodeManager = new AccessCodeManager();
        accessCodeManager.requestPreCode(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), bussinessType, preCodeListener);
    }


    public void openQrCodeLoginActivity(Context context, String accessToken, String uuid, CtListener ctListener) {
        // With a context, a non-empty token and a listener, it builds the QR URL and starts
        // QrCodeWebViewActivity. With a context and no listener, nothing happens. Otherwise the
        // listener is called with null.
        if (context != null && (!TextUtils.isEmpty(accessToken) || ctListener == null)) {
            if (ctListener != null) {
                String requestUrl = AccessCodeManager.buildQrUrl(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken, uuid);
                Intent intent = new Intent(context, QrCodeWebViewActivity.class);
                intent.putExtra("requestUrl", requestUrl);
                context.startActivity(intent);
                // The intent carries only the URL; the listener is handed over through a static
                // field set right after startActivity.
                QrCodeWebViewActivity.callback = ctListener;
            }
        } else {
            ctListener.onCallBack(null);
        }
    }


    public void openMyPageActivity(Context context, String accessToken, CtListener ctListener) {
        // Uses the same entry rules as openQrCodeLoginActivity. Here the key, secret and token
        // travel as intent extras, and the listener is stored in WebViewActivity's static field.
        if (context != null && (!TextUtils.isEmpty(accessToken) || ctListener == null)) {
            if (ctListener != null) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("thirdAppId", AppConfig.getAppKey());
                intent.putExtra("thirdAppSecret", AppConfig.getAppSecret());
                intent.putExtra("accessToken", accessToken);
                context.startActivity(intent);
                WebViewActivity.callback = ctListener;
            }
        } else {
            ctListener.onCallBack(null);
        }
    }


    private void prepareAuth(Context context) {
        // authMode is reset to -1 on every call and becomes 0 only when AccessCodeManager already
        // holds a non-empty accessCode. With no code and a network, a background prefetch starts,
        // but this launch still gets -1 because the fetch runs on its own thread. A later launch
        // gets 0 if getAccessCodeData then returns the fetched code.
        authMode = -1;
        AccessCodeData accessCodeData = AccessCodeManager.getAccessCodeData();
        if (accessCodeData == null || (accessCodeData != null && TextUtils.isEmpty(accessCodeData.accessCode))) {
            if (!NetworkTypeUtils.isNetworkAvailable(context)) {
                authMode = -1;
            } else {
                prefetchAccessCode(context);
            }
        } else if (accessCodeData != null && !TextUtils.isEmpty(accessCodeData.accessCode)) {
            authMode = 0;
        }
    }


    private void prefetchAccessCode(final Context context) {
        // Each call starts its own thread, so repeated launches without a cached code each begin a
        // prefetch.
        new Thread() {
            @Override
            public void run() {
                AccessCodeManager accessCodeManager = new AccessCodeManager();
                accessCodeManager.prefetchAccessCode(context, AppConfig.getAppKey(), AppConfig.getAppSecret());
            }
        }.start();
    }


    public void closeWebViewActivity() {
        try {
            // Finishes the WebViewActivity that getInstance returns, if any; exceptions are
            // printed rather than thrown.
            if (WebViewActivity.getInstance() != null) {
                WebViewActivity.getInstance().finish();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public UserDeviceInfoResModel getAllUserDeviceInfo(Context context, String accessToken) {
        // Each device and switch method passes the stored credentials, the caller's token and any
        // device id or status to DeviceManager, and returns its model unchanged.
        return DeviceManager.getAllDevices(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken);
    }

    public UserDeviceInfoResModel deleteAllUserDeviceInfo(Context context, String accessToken) {
        return DeviceManager.deleteAllDevices(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken);
    }

    public UserDeviceInfoResModel deleteUserDeviceInfo(Context context, String accessToken, String deviceId) {
        return DeviceManager.deleteDevice(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken, deviceId);
    }

    public SwitchStatusResModel querySwitchStatus(Context context, String accessToken) {
        return DeviceManager.querySwitchStatus(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken);
    }

    public SwitchStatusResModel setUserSwitchStatus(Context context, String accessToken, String status) {
        return DeviceManager.setSwitchStatus(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken, status);
    }

    /**
     * 微信code校验接口
     */
    public WeChatVerifyResult weChatCodeVerify(Context context, String weChatCode, String weChatAppId) {
        // The WeChat, QQ and Weibo checks all pass the stored credentials and the caller's tokens
        // to AccessCodeManager and return its result object directly.
        return AccessCodeManager.verifyWeChatCode(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), weChatCode, weChatAppId);
    }

    /**
     * 微信token校验接口
     */
    public WeChatVerifyResult weChatTokenVerify(Context context, String weChatToken, String weChatAppId, String weChatOpenId) {
        return AccessCodeManager.verifyWeChatToken(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), weChatToken, weChatAppId, weChatOpenId);
    }

    /**
     * qq校验接口
     */
    public QQVerifyResult qqTokenVerify(Context context, String qqToken) {
        return AccessCodeManager.verifyQqToken(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), qqToken);
    }

    /**
     * 微博校验
     */
    public WeiboVerifyResult weiboVerify(Context context, String weiboToken) {
        return AccessCodeManager.verifyWeibo(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), weiboToken);
    }

    public void setDebugMode(boolean isDebugMode) {
        // SdkFlags.debugEnabled is static, so this setting applies to every CtAuth instance.
        SdkFlags.debugEnabled = isDebugMode;
    }
    /**
     * 一键渠道登录接口
     */
    public JSONObject unifyLessLoginSafe(Context context, String accessToken) {
        // Returns AccessCodeManager's JSONObject as is, with the stored credentials and the
        // caller's accessToken passed in.
        return AccessCodeManager.unifyLessLogin(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessToken);
    }
}
