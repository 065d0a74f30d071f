/*
 * Sets up process-wide state when the app starts and keeps shared static fields current: network
 * availability, the database session and the visible activity. onCreate installs a crash logger,
 * initializes helpers, registers a network receiver whose results reach NetworkListener through a
 * TaskHandler, creates notification channels, opens the database, starts a foreground service on
 * Android 8.0 and later, and starts push. Each push payload is parsed into a PushMessage, saved
 * for the message list, posted on EventBus and shown as a notification. Lifecycle callbacks record
 * the last created, started or resumed activity, using its parent when it is embedded.
 */
package com.cn21.ehome.pro.x_config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.cn21.ehome.pro.entity.PushMessage;
import com.cn21.ehome.pro.fragment.MessageFragment;
import com.cn21.ehome.pro.helper.NotificationHelper;
import com.cn21.ehome.pro.receiver.NetworkChangeReceiver;
import com.cn21.ehome.pro.x_greendao.DaoManager;
import com.cn21.ehome.pro.x_greendao.DaoSession;
import com.cn21.ehome.pro.x_services.AppStatusService;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_utils.DensityUtils;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.LogUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.push.NewPushServiceManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class AlvaviaApp extends Application {
    /**
     * Set by NetworkListener from receiver results; stays false until a status code 1 or 2
     * arrives.
     */
    public static boolean networkAvailable = false;
    /**
     * Assigned in onCreate once DaoManager is initialized, so it is null before
     * Application.onCreate runs.
     */
    public static DaoSession daoSession;
    /**
     * Set by the lifecycle callbacks to the last activity seen, or its parent when that activity
     * is embedded in another.
     */
    public static Activity currentActivity;
    private TaskHandler<Context> networkHelper;
    private NetworkChangeReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first so that crashes during the rest of startup are logged too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        DensityUtils.init(this);

        // Must come before initNetworkReceiver, which hands networkHelper to the receiver so its
        // results reach NetworkListener.
        networkHelper = new TaskHandler<>(getApplicationContext(), new NetworkListener());
        initNetworkReceiver();

        NotificationHelper.getInstance(this).createNotificationChannels();

        DaoManager.getInstance().init(this);
        // Read only after init has run with this context.
        daoSession = DaoManager.getInstance().getDaoSession();

        // startForegroundService exists only from API 26; the started service must then call
        // startForeground promptly or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, AppStatusService.class));
        }

        //初始化推送
        initPush();

        // Created, started and resumed events overwrite currentActivity, while pause, stop and
        // destroy leave it, so it keeps the last activity shown.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d("YWK", activity + "onActivityCreated");
                // An activity hosted inside another reports its host, so the host is recorded
                // instead of the embedded child.
                if (activity.getParent() != null) {
                    currentActivity = activity.getParent();
                } else {
                    currentActivity = activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("YWK", activity + "onActivityStarted");
                if (activity.getParent() != null) {
                    currentActivity = activity.getParent();
                } else {
                    currentActivity = activity;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity.getParent() != null) {
                    currentActivity = activity.getParent();
                } else {
                    currentActivity = activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * 初始化推送: 进程启动时调用, 主界面每次注册成功后再调用(首次注册后才会启动推送服务).
     * 推送的appId由设置 ehome.push.appId 给出, 为0时不启动推送.
     */
    public void initPush() {
        // Long.getLong reads a JVM system property and yields 0 when it is absent or not a number;
        // the lambda runs for each payload the push library delivers.
        NewPushServiceManager.getInstance().initPushService(this, Long.getLong("ehome.push.appId", 0L), "YOUR_APP_SECRET",
            true, (throughData, messageType) -> {
            // The payload becomes an alarm message for the message list and the alarm notification; errors are
            // caught, so this callback does not throw back into the push library.
            try {
                LogUtils.debug("21CN-push", "test  0===============");
                LogUtils.info("21CN-push", "接收到推送消息 ---> data:" + throughData);
                // An exception here or in any later step skips the remaining steps; steps already
                // done are not undone.
                PushMessage message = JsonUtils.fromJson(throughData, PushMessage.class);
                // Stored here, once per alarm, so a message list that does not exist yet shows it when created.
                MessageFragment.saveMessage(message);
                // Subscribers recognize this event by its flag string, so both sides must use the
                // same text.
                EventBus.getDefault().post(new MessageEvent("21cn push message", message));
                // Inside the lambda this is the application instance, so the helper is built with
                // the application context.
                NotificationHelper.getInstance(this).showChannelNotification("Alarm Message", message.getTitle(), message.getContent(), -1);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        });
    }

    private void initNetworkReceiver() {
        // Covers general connectivity changes plus Wi-Fi on/off and Wi-Fi connection state.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connectivityReceiver = new NetworkChangeReceiver(networkHelper);

        // Registered at runtime on the application, so it lasts for the process and still gets
        // CONNECTIVITY_ACTION on Android 7.0 and later, where manifest-declared receivers no
        // longer do.
        registerReceiver(connectivityReceiver, intentFilter);
        // Reads the current state at once, so the flag is right before the first broadcast.
        connectivityReceiver.onReceive(this, null);
    }

    /**
     * Receives results sent through networkHelper; only onSuccess acts, by mapping msg.arg1 onto
     * the static flag.
     */
    public class NetworkListener implements TaskHandler.TaskCallback {

        @Override
        public void onSuccess(Object t, Message msg) {
            // arg1 为网络状态：1、2 视为已连接，3 视为断开
            switch (msg.arg1) {
                // Codes other than 1, 2 and 3 leave networkAvailable unchanged.
                case 1:
                    networkAvailable = true;
                    break;
                case 2:
                    networkAvailable = true;
                    break;
                case 3:
                    networkAvailable = false;
                    break;
            }
        }

        @Override
        public void onComplete(Object t, Message msg) {
        }

        @Override
        public void onFailure(Object t, Message msg) {
        }
    }


    /**
     * Its default handler field is captured when the instance is built, which is before
     * setDefaultUncaughtExceptionHandler runs, so it holds the previous handler rather than this
     * one and normal crash handling still follows the log.
     */
    class CrashHandler implements Thread.UncaughtExceptionHandler {

        /* 获取系统的默认处理器 */
        private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();


        /**
         * uncaughtException 回调函数
         *
         * @param thread 处理线程
         * @param ex     异常信息
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // The trace is gathered into a string so it goes to the log as one message.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ThrowableExtension.printStackTrace(ex, printWriter);
            String stacktrace = result.toString();
            printWriter.close();
            // Logged before delegating, since Android's default handler ends the process.
            Log.e("error", "" + stacktrace);

            // 交给默认处理器处理
            defaultHandler.uncaughtException(thread, ex);
        }

    }

}
