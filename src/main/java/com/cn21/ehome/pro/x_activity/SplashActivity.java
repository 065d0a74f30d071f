/*
 * Gates app start-up: while AppConfig.needStartupCheck is set, each onResume checks the signing
 * signature against the configured SHA_1, warns on rooted devices, requests storage permissions,
 * checks for a newer version, then tries the cached login token and opens MainActivity or a login
 * screen. Network calls run on worker threads, and their results come back through TaskHandler to
 * ResultHandler, which branches on msg.arg1. Download progress from UpdataService arrives as
 * EventBus events that relabel the update popup. Login callbacks and the permission callback clear
 * needStartupCheck, and onStart sets it again, so only a resume that follows a stop reruns the
 * chain.
 */
package com.cn21.ehome.pro.x_activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.control.PermissionRequester;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_bean.UserInfo;
import com.cn21.ehome.pro.x_bean.VersionInfo;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_services.UpdataService;
import com.cn21.ehome.pro.x_utils.AppInfoUtils;
import com.cn21.ehome.pro.x_utils.FileProviderUtils;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.RootChecker;
import com.cn21.ehome.pro.x_utils.SignatureChecker;
import com.cn21.ehome.pro.x_utils.SpUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.cn21.ehome.pro.x_utils.VersionUtils;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.a.VersionUpdatePopup;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.alvavia.videolib.impl.ConfigureUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {
    /**
     * Matched against the callback code that PermissionRequester reports, so only this request's
     * result drives the flow.
     */
    private int permissionRequestCode = 0;
    /**
     * Used both for the settings dialog and in onActivityResult, where a return with this code
     * requests the permissions again.
     */
    private int settingsRequestCode = 1;


    /**
     * Built lazily by openMiniLogin and reused on later calls.
     */
    private HashMap<String, String> openParams;

    /**
     * Created once on the first update offer. The EventBus handler updates it only when it is
     * non-null.
     */
    private VersionUpdatePopup updateDialog;
    private SpUtils cache;
    private ApiCallbacks.UserInfoCallback<Activity> userInfoCallback;
    private ApiCallbacks.VersionInfoCallback versionCallback;
    /**
     * Shared by the root warning and the bad-signature warning, and created only once, so
     * whichever path runs first sets its text.
     */
    private CurrencyPopup rootWarningDialog;


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs only after a stop, so a pause without a stop, such as the system permission
        // dialog, leaves the flag as the callbacks set it.
        AppConfig.needStartupCheck = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.needStartupCheck) {
            logWithTag(className, "检测签名是否正确");
            // The expected signature comes from the native configuration. A mismatch blocks the
            // flow behind a popup whose two choices both call notifyStatus(0).
            String realSign = ConfigureUtils.getConfigure("SHA_1");
            SignatureChecker ascu = new SignatureChecker(this, realSign);
            if (ascu.isSignatureValid()) {
                logWithTag(className, "签名正确,检测设备是否root");
                if (RootChecker.isRooted() || RootChecker.hasRootTraces()) {
                    logWithTag(className, "当前设备已经root,提示用户若继续使用该设备操作,自己承担风险和责任");
                    String invalidToken = "当前设备已经root,如继续使用,将由自己承担未知的风险和责任,您确定继续使用?";
                    // The popup is queued through post on the layout root, so it is built on the
                    // UI thread once the view is attached to a window.
                    findView(R.id.rl_splash_layout).post(() -> {
                        if (rootWarningDialog == null) {
                            rootWarningDialog = new CurrencyPopup(findView(R.id.rl_splash_layout), this, invalidToken, false);
                        }
                        rootWarningDialog.show(false);
                        rootWarningDialog.setChoiceListener(clickType -> {
                            // Choice 1 continues to the permission request despite root. Choice 0
                            // goes to notifyStatus(0) instead.
                            if (clickType == 1) {
                                logWithTag(className, "当前设备已root,继续使用,动态申请应用所需敏感权限");
                                requestPermissions();
                            } else if (clickType == 0) {
                                notifyStatus(0);
                            }
                        });
                    });
                } else {
                    logWithTag(className, "当前设备未root,动态申请应用所需敏感权限");
                    requestPermissions();
                }
            } else {
                logWithTag(className, "签名错误,弹窗提示下载使用正版应用");
                String invalidToken = "当前应用存在未知风险,请下载使用正版!";
                findView(R.id.rl_splash_layout).post(() -> {
                    if (rootWarningDialog == null) {
                        rootWarningDialog = new CurrencyPopup(findView(R.id.rl_splash_layout), this, invalidToken, false);
                    }
                    rootWarningDialog.show(false);
                    rootWarningDialog.setChoiceListener(clickType -> {
                        if (clickType == 1 || clickType == 0) {
                            notifyStatus(0);
                        }
                    });
                });
            }

        }
    }

    @Override
    public void readExtras(Bundle parms) {
        // Registered here and unregistered in onDestroy, so download events reach onEventBusModle
        // for the whole life of the activity.
        EventBus.getDefault().register(this);
        // Both API callbacks share this handler, so ResultHandler tells version results from
        // user-info results by msg.arg1.
        TaskHandler<Activity> taskHandlerUtils = new TaskHandler<>(this, new ResultHandler());
        versionCallback = new ApiCallbacks.VersionInfoCallback<>(taskHandlerUtils);
        userInfoCallback = new ApiCallbacks.UserInfoCallback<>(taskHandlerUtils);
        CtAuth.getInstance().init(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
        // This store holds the JSON of the last successful login under the key "authResultModel".
        // checkLoginCache reads it back.
        cache = SpUtils.getInstance(SplashActivity.this, "authResultModel");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public void initData() {
        setFullScreen(true);//设置全屏
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void setContext(Context mContext) {

    }

    /**
     * Only the two storage permissions are requested. The downloaded apk is later written under
     * external storage.
     */
    protected String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private void requestPermissions() {
        logWithTag(className, "开始动态申请应用所需敏感权限");
        // The callback fires from onRequestPermissionsResult, which forwards the system result to
        // PermissionRequester.
        PermissionRequester.withActivity(this)
                .requestPermissions(permissionRequestCode, permissions)
                .setCallback((permissionHelper, callBackCode, requestCode) -> {
                    try {
                        // The callback's third argument, named requestCode, acts as the outcome: 0
                        // means every permission was granted, and 1 means some were denied.
                        if (permissionRequestCode == callBackCode) {
                            AppConfig.needStartupCheck = false;//权限界面已交互,重置
                            switch (requestCode) {
                                case 0:
                                    logWithTag(className, "所需敏感权限已全部授权");
                                    findView(R.id.rl_splash_layout).post(() -> checkVersion());
                                    break;
                                case 1:
                                    // On denial the user is offered the settings screen. Coming
                                    // back from it re-requests in onActivityResult, while
                                    // cancelling goes on to the version check without the
                                    // permissions.
                                    permissionHelper
                                            .showSettingsDialog(settingsRequestCode)
                                            .setCancelListener(() -> {
                                                logWithTag(className, "取消相关授权,未全部授权,版本检测");
                                                findView(R.id.rl_splash_layout).post(() -> checkVersion());
                                            });
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                });
    }

    private void checkVersion() {
        // With no network the version step is skipped and the flow goes straight to the
        // cached-login check.
        if (AlvaviaApp.networkAvailable) {
            logWithTag(className, "开始进行版本检测");
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("api_token", "YOUR_API_TOKEN");
            // The request runs off the UI thread. Its success or failure is handled in
            // ResultHandler under arg1 0 or -1.
            new Thread(() -> commonManager.checkAppVersion(params, versionCallback)).start();
        } else {
            logWithTag(className, "当前网络不可用,版本检测失败,检测自动登录!");
            checkLoginCache();
        }
    }

    /*启动登录界面*/
    private void goToLogin() {
        logWithTag(className, "手动登录,进入登录界面");
        // Waits 200 ms on a worker thread and then switches back to the UI thread, because the
        // login screens must be opened from the main thread.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            runOnUiThread(() -> {
                if (AppConfig.useMiniLogin) {
                    openMiniLogin();
                } else {
                    openAuthLogin();
                }
            });
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding first lets PermissionRequester fire the callback registered in
        // requestPermissions.
        PermissionRequester.withActivity(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    public void openAuthLogin() {
        CtAuth.getInstance().openAuthActivity(this, new AuthResultListener() {
            @Override
            public void onSuccess(AuthResultModel authResultModel) {
                AppConfig.needStartupCheck = false;
                // Only result 0 counts as a login. Any other value shows a toast and leaves the
                // user on the splash screen.
                if (authResultModel.result == 0) {
                    AppConfig.authResult = null;
                    AppConfig.authResult = authResultModel;
                    // The model is stored both globally and as JSON in the cache, so the next
                    // launch can skip login through checkLoginCache.
                    cache.put("authResultModel", JsonUtils.toJson(authResultModel));
                    logDebug("onSuccess: " + authResultModel.result);
                    jumpToMain(authResultModel);
                } else {
                    ToastUtils.show(SplashActivity.this, "是否退出登录?", 200, Gravity.CENTER, 0, 0);
                }
            }

            @Override
            public void onFail(AuthResultModel authResultModel) {
                AppConfig.needStartupCheck = false;
                logDebug("onFail: " + authResultModel.toString());
                logDebug("onFail: " + authResultModel.msg);
                // A failed login closes the splash screen.
                finish();
            }

            @Override
            public void onCustomDeal(int i, String s) {
                AppConfig.needStartupCheck = false;
                logDebug("onCustomDeal: " + i);
                logDebug("onCustomDeal: " + s);
                ToastUtils.show(SplashActivity.this, s, 200, Gravity.CENTER, 0, 0);
            }
        });
    }

    private void jumpToMain(AuthResultModel authResultModel) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("enterFrom", "SplashActivity");
        // Passing the model as an extra requires AuthResultModel to be Serializable or Parcelable.
        // The splash activity is not finished here.
        intent.putExtra("authResultModel", authResultModel);
        startActivity(intent);
    }

    public void openMiniLogin() {
        if (null == openParams) {
            openParams = new HashMap<String, String>();
            openParams.put("isShowQa", "true");
            openParams.put("isShowOtherLogin", "true");
        }
        try {
            // Unlike openAuthLogin, onSuccess here stores the model and opens MainActivity without
            // checking authResultModel.result.
            CtAuth.getInstance().openMiniActivity(SplashActivity.this, openParams, new AuthResultListener() {
                @Override
                public void onSuccess(AuthResultModel authResultModel) {
                    AppConfig.needStartupCheck = false;
                    AppConfig.authResult = null;
                    AppConfig.authResult = authResultModel;
                    cache.put("authResultModel", JsonUtils.toJson(authResultModel));
                    logDebug("onSuccess: " + authResultModel.result);
                    jumpToMain(authResultModel);

                }

                @Override
                public void onFail(AuthResultModel authResultModel) {
                    AppConfig.needStartupCheck = false;
                    logDebug("onFail: " + authResultModel.toString());
                    logDebug("onFail: " + authResultModel.msg);
                    finish();
                }

                @Override
                public void onCustomDeal(int i, String s) {
                    AppConfig.needStartupCheck = false;
                    logDebug("onCustomDeal: " + i);
                    logDebug("onCustomDeal: " + s);
                    ToastUtils.show(SplashActivity.this, s, 200, Gravity.CENTER, 0, 0);
                }
            });
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 检测自动登录
     */
    private void checkLoginCache() {
        // A login is skipped only when the cached JSON parses to a model with a non-empty
        // accessToken. An empty string, an unparsable value or a blank token all lead to
        // goToLogin.
        String authResultModel = (String) cache.get("authResultModel", "");
        if (StringUtils.isNotEmpty(authResultModel)) {
            AuthResultModel resultModel = JsonUtils.fromJson(authResultModel, AuthResultModel.class);
            if (null == resultModel || !StringUtils.isNotEmpty(resultModel.accessToken)) {
                logWithTag(className, "暂无用户缓存数据(未登录过),进入登录界面");
                goToLogin();
            } else {
                // Stored before checkTokenValidity, which reads the token from
                // AppConfig.authResult and would fail if it were unset.
                AppConfig.authResult = resultModel;
                logWithTag(className, "允许免登录,判断token是否失效(获取用户信息)");
                checkTokenValidity();
            }
        } else {
            logWithTag(className, "暂无用户缓存数据(未登录过),进入登录界面");
            goToLogin();
        }
    }

    /**
     * 通过获取用户信息校验token是否有效
     */
    public void checkTokenValidity() {
        if (AlvaviaApp.networkAvailable) {
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", AppConfig.authResult.accessToken);
            // The token is checked by fetching user info. Success arrives as arg1 1 and opens
            // MainActivity, while -2 or -6 leads back to login.
            new Thread(() -> commonManager.getUserInfo(params, userInfoCallback)).start();
        } else {
            logWithTag(className, "当前网络不可用,获取用户信息失效,进入登录界面!");
            goToLogin();
        }
    }

    /***************************************************************************************************
     *
     * @param filePath 安装文件路径
     **************************************************************************************************/
    private void installApk(String filePath) {
        try {
            File apkFile = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK plus the read-URI grant lets the system installer open the content URI from
            // FileProviderUtils. Any failure is only printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFile = FileProviderUtils.getFileUri(this, apkFile);
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /***************************************************************************************************
     *
     * @param messageEvent 接收消息处理
     **************************************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusModle(MessageEvent messageEvent) {
        switch (messageEvent.getFlag()) {
            case "show progress":
                // The content must be an Integer percentage. For example, 42 becomes "已下载: 42%" on
                // the popup button.
                int progress = (Integer) messageEvent.getContent();
                String textProgress = "已下载: " + progress + "%";
                if (updateDialog != null) {
                    updateDialog.updateStatus(textProgress);
                }
                break;
            case "Download_Success":
                if (((String) messageEvent.getContent()).equals("下载完成")) {
                    if (updateDialog != null) {
                        // The button now reads "立即安装", which the update listener maps to
                        // installApk on the same save path.
                        runOnUiThread(() -> updateDialog.updateStatus("立即安装"));
                    }
                }
                break;
            case "Download_Fail":
                if (((String) messageEvent.getContent()).equals("下载失败")) {
                    if (updateDialog != null) {
                        runOnUiThread(() -> updateDialog.updateStatus("下载失败"));
                    }
                    showToast("下载失败");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the settings screen re-runs the permission request, whatever resultCode
        // it carries.
        if (requestCode == settingsRequestCode) {
            requestPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Dispatches on msg.arg1: 0 is version info and 1 is user info on success, while -1 (version),
     * -2 (user info) and -6 (expired token) are failures.
     */
    class ResultHandler implements TaskHandler.TaskCallback {

        @Override
        public void onSuccess(Object beanObj, Message msg) {
            switch (msg.arg1) {
                case 0:
                    VersionInfo versionInfoBean = (VersionInfo) msg.obj;
                    AppConfig.versionInfo = null;
                    AppConfig.versionInfo = versionInfoBean;
                    String versionName = AppInfoUtils.getVersionName(SplashActivity.this);
                    logWithTag(className, "app本地版本号:" + versionName + "  服务端版本号:" + versionInfoBean.getVersion());
                    try {
                        // A negative comparison is treated as the local version being older, which
                        // opens the update popup. Zero or positive goes on to the login check.
                        int version = VersionUtils.compareVersion(versionName, versionInfoBean.getVersion());
                        if (version < 0) {
                            logWithTag(className, "版本可更新");
                            // These three AppConfig flags are set when an update exists and
                            // cleared on the up-to-date path below.
                            AppConfig.tabChecked[3] = true;
                            AppConfig.menuChecked[1] = true;
                            AppConfig.menuFlags[0] = true;
                            if (updateDialog == null) {
                                updateDialog = new VersionUpdatePopup(findView(R.id.rl_splash_layout), SplashActivity.this, versionInfoBean, false);
                            }
                            updateDialog.show();
                            updateDialog.setListener(updateStutas -> {
                                // Built the same way on every click, so the download and
                                // installApk use one file. For example, server version "2.1.0"
                                // gives external storage root + "/智能监控平台2.1.0.apk".
                                String savePath = Environment.getExternalStorageDirectory() + "/智能监控平台" + versionInfoBean.getVersion() + ".apk";
                                // The switch keys on the popup's button labels. Download labels
                                // start UpdataService, deferral labels continue to the login
                                // check, and "立即安装" installs the saved file.
                                switch (updateStutas) {
                                    case "重新下载":
                                    case "立即更新":
                                        logWithTag(className, updateStutas + ",启动更新服务,开启下载新版本apk");
                                        Intent intent = new Intent(SplashActivity.this, UpdataService.class);
                                        intent.putExtra("download_url", versionInfoBean.getDownloadUrl());
                                        intent.putExtra("save_path", savePath);
                                        // From API 26 a service started this way must go through
                                        // startForegroundService.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            logWithTag(className, "Build.VERSION >= 26,启动更新服务");
                                            startForegroundService(intent);
                                        } else {
                                            logWithTag(className, "Build.VERSION < 26,启动更新服务");
                                            startService(intent);
                                        }
                                        break;
                                    case "后台下载":
                                    case "暂不安装":
                                    case "暂不更新":
                                        logWithTag(className, updateStutas + ",检测是否免登录");
                                        checkLoginCache();
                                        break;
                                    case "立即安装":
                                        installApk(savePath);
                                        break;
                                }
                            });
                        } else {
                            AppConfig.tabChecked[3] = false;
                            AppConfig.menuChecked[1] = false;
                            AppConfig.menuFlags[0] = false;
                            logWithTag(className, "已是最新版本,检测是否免登录");
                            checkLoginCache();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    break;
                case 1:
                    // Reached only from checkTokenValidity, after checkLoginCache has set
                    // AppConfig.authResult, which is passed on to MainActivity.
                    AppConfig.userInfo = (UserInfo) msg.obj;
                    logWithTag(className, "获取用户信息成功,token有效,免登录进入主界面");
                    jumpToMain(AppConfig.authResult);
                    break;
            }
        }

        @Override
        public void onFailure(Object beanObj, Message msg) {
            switch (msg.arg1) {
                case -1:
                    // A version-check failure still lets start-up continue to the cached-login
                    // check.
                    showToast((String) msg.obj);
                    logWithTag(className, "获取版本信息失败,检测是否免登录");
                    checkLoginCache();
                    break;
                case -2:
                    showToast((String) msg.obj);
                    logWithTag(className, "获取用户信息失败:" + msg.obj + " 进入登录界面");
                    goToLogin();
                    break;
                case -6:
                    // Unlike -2, an expired token goes to login without a toast.
                    logWithTag(className, "获取用户信息失败,token已失效,进入登录页面");
                    goToLogin();
                    break;
            }
        }

        @Override
        public void onComplete(Object beanObj, Message msg) {
        }
    }
}
