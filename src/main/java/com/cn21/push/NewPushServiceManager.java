/*
 * Acts as a process-wide singleton that sets up push delivery for the host app and picks either
 * one vendor channel or the built-in push service. initPushService must run first. It sets the log
 * flags, records vendor detection in AppConstants, stores credentials and the application context
 * through paramInitialize, and then lets bindPushService choose the channel. register, bindAccount
 * and unBindAccount each queue an async task and report JSON strings to a ResponseListener.
 * Incoming messages reach the app through setDataResponse, which forwards them to the listener
 * saved at bind time.
 */
package com.cn21.push;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.push.account.JsonParser;
import com.cn21.push.account.RegisterManager;
import com.cn21.push.inter.PushListener;
import com.cn21.push.inter.ResponseListener;
import com.cn21.push.model.MobileBindInfo;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.service.NewPushMsgService;
import com.cn21.push.task.BindAccountTask;
import com.cn21.push.task.RegisterTask;
import com.cn21.push.task.ReportAgentTask;
import com.cn21.push.task.UnBindAccountTask;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.Logger;
import com.cn21.push.util.MqttUrlUtil;
import com.cn21.push.util.PermissionUtils;
import com.huawei.android.hms.agent.a.a.b_2;
import com.huawei.android.hms.agent.a.a.c;
import com.huawei.android.hms.agent.common.a.a_2;
import com.push.OppoPushCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 消息推送管理者：消息推送的总管理者，必须在有效的上下文中做初始化操作
 */
public  final  class NewPushServiceManager {

    private static final String TAG = NewPushServiceManager.class.getSimpleName()+"8";

    /**
     * 华为
     */
    public static final int PUSH_HUAWEI_MESSAGE = 2;

    /**
     * 普通
     */
    public static final int PUSH_NORMAL_MESSAGE = 1;

    /**
     * 小米
     */
    public static final int PUSH_XIAOMI_MESSAGE = 3;

    /**
     * With one worker thread, register, bind and unbind tasks run one at a time in submission
     * order. reportAgent uses the separate two-thread pool, so reports do not queue behind them.
     */
    public static ExecutorService LIMITED_TASK_EXECUTOR= Executors.newFixedThreadPool(1);
    public static ExecutorService EXTRA_TASK_EXECUTOR= Executors.newFixedThreadPool(2);

    /**
     * Application context stored by paramInitialize. It is null until initPushService succeeds,
     * and while it is null startMainService and setDataResponse do nothing.
     */
    private Context mContext;

    private static NewPushServiceManager instance;
    /**
     * Static, so the listener saved by bindPushService is shared by the whole process. It stays
     * null if the device was not registered when initPushService ran.
     */
    private static PushListener mDefaultListener;

    /**
     * Lazy singleton, synchronized so that concurrent first calls cannot create two instances. The
     * instance holds no useful state until initPushService is called.
     */
    public synchronized static NewPushServiceManager getInstance() {
        if (instance == null) {
            instance = new NewPushServiceManager();
        }
        return instance;
    }

    /**
     * 初始化华为链接
     */
    private void initConnet(Activity activity) {
        // Does nothing unless detection in initPushService set isHuaWei. A return code of 0
        // triggers the token request; any other code is only logged.
        if(AppConstants.isHuaWei) {
            com.huawei.android.hms.agent.a_2.a(activity, new a_2() {
                @Override
                public void a(int rtnCode) {
                    Logger.debug("HuaweiApiClient",
                            "HuaweiApiClient 连接回调" + " code : " + rtnCode + (rtnCode == 0 ? "-->连接成功，获取token" : "-->连接失败"));
                    if (rtnCode == 0) {
                        getToken();
                    }

                }
            });
        }
    }

    /**
     * 通过token调用hms core接口:deleteToken
     */
    private void deleteToken(String token) {
        // The result code is only logged, and no state changes on success or failure.
        com.huawei.android.hms.agent.a_2.a_3.a(token, new com.huawei.android.hms.agent.a.a.a_2() {
            @Override
            public void a(int rtnCode) {
                Logger.debug("HuaweiApiClient", "deleteToken:end code=" + rtnCode);
            }
        });
    }

    /**
     * 调用HMS Core开放Push SDK的通用接口，完成获取设备token操作，获取到的token会在广播中进行广播。
     */
    private void getToken() {
        // No token value reaches this callback, so nothing is stored here; only the outcome of the
        // request is logged.
        com.huawei.android.hms.agent.a_2.a_3.a(new c() {
            @Override
            public void a(int rtnCode) {
                // 0表示接口调用成功
                if (rtnCode == 0) {
                    Logger.debug("HuaweiApiClient", "获取push token 成功，等待广播");
                } else {
                    Logger.debug("HuaweiApiClient", "获取push token 失败");
                }
            }
        });
    }

    /**
     * 通过token调用hms core接口:getPushStatus 获取push 开关状态
     */
    private void getPushStatus() {
        // Like deleteToken, this only logs the returned code.
        com.huawei.android.hms.agent.a_2.a_3.a(new b_2() {
            @Override
            public void a(int rtnCode) {
                Logger.debug("HuaweiApiClient", "getPushState:end code=" + rtnCode);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected void startMainService(String action) {
        if (mContext != null) {
            // Only the main process starts the service, so other processes of the same app that
            // call initPushService do not start it.
            if (!MqttUrlUtil.isMainProcess(mContext)) {
                Logger.debug(TAG, "非主进程，not start package");
                return;
            }
            Logger.debug(TAG, "主进程 start package:");
            // A failure to start the service is logged, and push stays off.
            try {
                Intent initService = new Intent();
                initService.setClass(mContext, NewPushMsgService.class);
                // The action string tells NewPushMsgService what to do; bindPushService passes
                // cn21Push.START.
                initService.setAction(action);
                // 8.0 及以上需要以前台服务方式启动
                if (DeviceInfo.isOreoOrAbove()) {
                    // On Android 8 and later, the platform expects the started service to call
                    // startForeground shortly after this call.
                    mContext.startForegroundService(initService);
                } else {
                    mContext.startService(initService);
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

    }

    /**
     *
     * <p>
     * 配置 debug 开关,是否打印日志
     * </p>
     *
     * @param debug true: 開啟 debug  ； false： 關閉 debug
     */
    public void setDebugMode(Context context, boolean debug ) {
        // Both flags are static in AppConstants, so the setting applies to the whole process and a
        // later call overwrites it.
        AppConstants.logEnabled = debug ;
        // 必须 debug 模式 与 有读写外存储权限 才开启日志写文件操作
        AppConstants.logToFile = debug  &&  PermissionUtils.hasPermission(context , Manifest.permission.WRITE_EXTERNAL_STORAGE ) ;
    }

    /**
     * 初始化推送服务
     * @param context 上下文（必传）
     * @param appId 消息推送授权的appId（必传）
     * @param appSecret 消息推送授权的appSecret（必传）
     * @param debugMode 调试模式标志
     * @param pushListener 消息推送业务Activity传入的回调（必传）
     */
    public void initPushService(Context context, long appId, String appSecret, boolean debugMode, PushListener pushListener) {
        Logger.debug(TAG, "initPushService()");
        // Each invalid-argument case only logs and returns, leaving the flags, context and
        // listener from any earlier call in place.
        if (context == null) {
            Logger.debug(TAG, "Error! The context cannot be null");
            return;
        }
        // Only an appId of exactly 0 and a null appSecret are rejected; an empty secret passes.
        if (appId == 0 || appSecret == null) {
            Logger.debug(TAG, "Error! The appId and appSecret cannot be null");
            return;
        }
        setDebugMode(context , debugMode );

        // isHuaWei is assigned only on EMUI devices, so on other devices it keeps whatever value
        // it already had.
        if(DeviceInfo.isEmui()) {
            AppConstants.isHuaWei = DeviceInfo.isHmsAvailable();//华为手机、平板并且安装了HMS Core
        }
        AppConstants.isXiaoMi = DeviceInfo.isXiaomi();
        try {
            AppConstants.isOppo = com.coloros.mcssdk.a_2.a(context); // OPPO 推送判断
        } catch (Exception e) {
            AppConstants.isOppo = false;
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        AppConstants.isOppo = false;
        Logger.debug(TAG,"initPushService(),Constants.isHuaWei="+AppConstants.isHuaWei+",Constants.isXiaoMi="+AppConstants.isXiaoMi+",Constants.isOppo="+AppConstants.isOppo);
        // Order matters. paramInitialize must set mContext before bindPushService, which checks
        // registration and starts services through it. paramInitialize may also clear isXiaoMi
        // when the Xiaomi credentials are missing, so the channel choice sees the corrected flag.
        paramInitialize(context, appId, appSecret);
        bindPushService(pushListener);
    }

    /**
     * 绑定推送服务
     */
    private void bindPushService(PushListener mPushListener) {
        // Registration state is read through DeviceInfo. An unregistered device gets no listener
        // and no channel. Within this class the listener is set only here, so binding needs
        // another initPushService call after registration.
        if (!DeviceInfo.isRegistered(mContext)) {
            Logger.debug(TAG, "bindPushService() ------> 无法绑定，未注册成功或缓存有误。");
        }else {
            mDefaultListener = mPushListener;
            // Channels are tried in a fixed priority: Huawei, then Xiaomi with both credentials
            // present, then OPPO, and only when none applies is the built-in service started.
            // Example: a Xiaomi device whose meta-data lacked a key has isXiaoMi false, so it
            // falls through to cn21Push.START.
            if(AppConstants.isHuaWei) {
                Logger.debug(TAG, "bindPushService() ------> HMSAgent.init");
                com.huawei.android.hms.agent.a_2.a( (Application) mContext.getApplicationContext());
            }
            else if (AppConstants.isXiaoMi && !TextUtils.isEmpty(com.xiaomi.a_2.a) && !TextUtils.isEmpty(com.xiaomi.a_2.b)) {
                Logger.debug(TAG, "bindPushService() ------> isXiaoMi");
            }else if (AppConstants.isOppo) {
                Logger.debug(TAG, "bindPushService() ------> isOppo，是否在主进程？" + OppoPushCallback.isMainProcess(mContext));
                // The OPPO registration is skipped outside the main process.
                if (OppoPushCallback.isMainProcess(mContext)) {
                    com.coloros.mcssdk.a_2.c().a(mContext, OppoPushCallback.appKey, OppoPushCallback.appSecret, new OppoPushCallback(mContext));
                }
            }else {
                startMainService("cn21Push.START");
            }
        }
    }

    /**
     * 初始化参数
     * @param context 上下文（必传）
     * @param appId 消息推送授权的appId（必传）
     * @param appSecret 消息推送授权的appSecret（必传）
     */
    protected void paramInitialize(Context context, long appId, String appSecret) {
        // The Xiaomi credentials are read from manifest meta-data that holds resource ids, which
        // are then resolved to strings. A missing meta-data bundle, a missing key (getInt returns
        // 0, and getString(0) throws) or an unresolvable id lands in the catch, which turns the
        // Xiaomi channel off.
        if (AppConstants.isXiaoMi) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;

                int idXiaomiAppId = bundle.getInt("id_xiaomi_app_id");
                String xiaoMiAppId = context.getResources().getString(idXiaomiAppId);
                int idXiaoMiAppKey = bundle.getInt("id_xiaomi_app_key");
                String xiaoMiAppKey = context.getResources().getString(idXiaoMiAppKey);
                Logger.debug(TAG, "paramInitialize ----> xiaoMiAppId: " + xiaoMiAppId +
                        ", xiaoMiAppKey：保密");
                com.xiaomi.a_2.a = xiaoMiAppId;
                com.xiaomi.a_2.b = xiaoMiAppKey;
                // Empty values also disable the channel, so the Xiaomi paths in register and
                // bindPushService need both values.
                if (TextUtils.isEmpty(com.xiaomi.a_2.a) || TextUtils.isEmpty(com.xiaomi.a_2.b)) {
                    AppConstants.isXiaoMi = false;
                }
            } catch (Exception e) {
                Logger.error(TAG, "paramInitialize() 获取小米AppId和AppKey出现异常，异常信息：" + e.getMessage());
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                AppConstants.isXiaoMi = false;
            }
        }
        if (AppConstants.isOppo) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                // Unlike the Xiaomi case, a failure here leaves isOppo unchanged, and missing keys
                // simply give null values.
                OppoPushCallback.appKey = bundle.getString("com.oppo.push.appKey");
                OppoPushCallback.appSecret = bundle.getString("com.oppo.push.appSecret");
            } catch (Exception e) {
                Logger.error(TAG, "paramInitialize() 获取OPPO推送的AppId和AppKey出现异常，异常信息：" + e.getMessage());
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        // These null checks matter when paramInitialize is called directly. On either failure,
        // mContext and the credentials keep their earlier values.
        if (context != null) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                Logger.debug(TAG, "paramInitialize ----> context: " + applicationContext +
                        ", appId: " + appId +
                        ", appSecret: 保密" +
                        ", appKey：保密" );
                // Storing the application context rather than an Activity keeps the singleton from
                // holding a screen that may be destroyed.
                mContext = applicationContext;
                AppConstants.appId = appId;
                AppConstants.appSecret = appSecret;
                AppConstants.packageName = applicationContext.getPackageName();
            }else {
                Logger.debug(TAG, "register() applicationContext is null.");
            }
        }else {
            Logger.debug(TAG, "register() context is null.");
        }
    }

    /**
     * 消息推送设备注册，异步获取openId
     * @param context 上下文
     * @param listener 消息推送注册回调
     */
    public void register(final Context context,  final ResponseListener listener) {

        // 请求服务器注册设备
        RegisterTask registerTask = new RegisterTask(context, AppConstants.appId, AppConstants.appSecret, new RegisterTask.RegisterListener() {
            @Override
            public void onRegistered(RegisterInfo registerInfo) {
                // The listener is called and the mobile binding requested only when an openId came
                // back. A null result or an empty openId is dropped silently, so the caller gets
                // no callback on failure. The JSON passes the server code and message through.
                if (null != registerInfo && !TextUtils.isEmpty(registerInfo.openId)) {

                    if (null != listener) {
                        listener.onCallBack(JsonParser.buildErrorJson(registerInfo.code,registerInfo.message,registerInfo.openId));
                    }

                    //上报设备号
                    RegisterManager.getInstance().requestBindMobile(context,AppConstants.appId,AppConstants.appSecret,registerInfo.openId);

                }
            }
        });
        // Queued on the single-thread executor, so it starts after any earlier bind or unbind
        // task. The vendor setup below does not wait for it.
        registerTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);

        // The Huawei connection needs an Activity. Passing an application context only logs and
        // skips the Huawei token request, while the server registration above still goes ahead.
        if(AppConstants.isHuaWei) {
            if (context instanceof Activity) {
                initConnet((Activity) context);
            } else {
                Logger.debug(TAG, "华为推送初始化推送参数错误，参数类型需要为Activity");
            }
        }
        else if (AppConstants.isXiaoMi && !TextUtils.isEmpty(com.xiaomi.a_2.a) && !TextUtils.isEmpty(com.xiaomi.a_2.b)) {
            Logger.debug(TAG, "register()，注册小米设备");
            // Uses the stored application context rather than the context argument, so
            // initPushService must have run first.
            com.xiaomi.a_2.a(mContext);
        }
    }

    /**
     * 绑定手机号
     * @param context 上下文
     * @param mobile 手机号
     * @param listener 消息推送注册回调
     */
    public void bindAccount(Context context, String mobile, final ResponseListener listener) {
        BindAccountTask bindAccountTask = new BindAccountTask(context, AppConstants.appId, AppConstants.appSecret, mobile, new BindAccountTask.BindAccountListener() {
            @Override
            public void onBound(MobileBindInfo mobileBind) {
                // errorcode stays 0 in both outcomes, so callers can tell a failure only by the
                // message "bind error" and an empty openid. Example: a null MobileBindInfo yields
                // code 0, message "bind error" and an empty openid.
                int errorcode = 0;
                String message = "";
                String openid = "";

                if (null != mobileBind && !TextUtils.isEmpty(mobileBind.openId)) {
                    openid = mobileBind.openId;
                }else {
                    message = "bind error";
                }
                if (null != listener) {
                    listener.onCallBack(JsonParser.buildErrorJson(errorcode,message,openid));
                }
            }
        });
        bindAccountTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
    }

    /**
     * 解除绑定手机号
     * @param context 上下文
     * @param openId openID
     * @param listener  消息推送注册回调
     */
    public void unBindAccount(final Context context, String openId, final ResponseListener  listener) {
        UnBindAccountTask unBindAccountTask = new UnBindAccountTask(context, AppConstants.appId, AppConstants.appSecret, openId,new UnBindAccountTask.UnBindAccountListener() {
            @Override
            public void onUnbound(String result) {
                // A null or empty result produces no callback. The result string is passed on
                // unchanged, unlike register and bindAccount, which build their JSON with
                // JsonParser.
                if (null != result && !TextUtils.isEmpty(result)) {
                    if (null != listener) {
                        listener.onCallBack(result);
                    }
                }
            }
        });
        unBindAccountTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
    }

    /**
     * Has no listener and runs on the two-thread pool, so it can overlap with another report.
     */
    public void reportAgent(Context context, String messageId, String version) {
        ReportAgentTask reportAgentTask = new ReportAgentTask(context, AppConstants.appId, AppConstants.appSecret, messageId, version);
        reportAgentTask.executeOnExecutor(EXTRA_TASK_EXECUTOR);
    }

    /**
     * 接收第三方推送返回结果
     * @param data
     */
    public void setDataResponse(String data, int messageType) {
        // Messages are dropped without logging until initPushService has stored a context and
        // bindPushService has saved a listener. On a device that was unregistered at init, nothing
        // is delivered.
        if(null != mDefaultListener && mContext != null) {
            Logger.debug(TAG,"pushListener.onPushResponse  -----> data : "+data);
            mDefaultListener.onPushResponse(data, messageType);
        }
    }

}
