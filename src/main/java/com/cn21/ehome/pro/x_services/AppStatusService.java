/*
 * Runs as a foreground service that polls whether this app's main process is in the foreground
 * and, when it drops to the background, warns through guard, whose BackgroundWarningCallback shows
 * a toast in onSuccess. onStartCommand fetches the ActivityManager, builds guard and schedules
 * ForegroundCheckTask on timer every 50 ms. The task keeps wasForeground so the warning fires only
 * on the foreground-to-background edge and not on every poll. onDestroy cancels the timer and
 * drops the notification.
 */
package com.cn21.ehome.pro.x_services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.cn21.ehome.pro.helper.NotificationHelper;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppStatusService extends Service {

    private ActivityManager activityManager;
    /**
     * Starts true so that a first poll finding the app already in the background still counts as a
     * transition and warns once.
     */
    private boolean wasForeground = true;
    private TaskHandler<Service> guard;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(1, NotificationHelper.getInstance(this).showNotification("安防服务", "界面反劫持监听服务"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        guard = new TaskHandler<Service>(this, new BackgroundWarningCallback());
        try {
            // Each start schedules one more task on the same timer; the catch absorbs the
            // IllegalStateException that Timer throws once it has been cancelled.
            timer.schedule(new ForegroundCheckTask(), 50, 50);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isAppForeground() {
        List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
        if (tasks != null) {
            for (ActivityManager.RunningAppProcessInfo process : tasks) {
                // Only the process whose name equals the package name counts, so other processes
                // of the app are ignored; a null list is treated as not foreground.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(this.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    Timer timer = new Timer();

    class ForegroundCheckTask extends TimerTask {

        @Override
        public void run() {
            if (isAppForeground()) {
                wasForeground = true;
            } else {
                if (wasForeground) {
                    // 仅在从前台切到后台时提示一次
                    wasForeground = false;
                    guard.sendSuccess();
                }
            }
        }
    }

    class BackgroundWarningCallback implements TaskHandler.TaskCallback {

        @Override
        public void onFailure(Object object, Message msg) {
        }

        @Override
        public void onSuccess(Object object, Message msg) {
            // Show warning message to user.
            ToastUtils.show(AppStatusService.this, "当前应用正在后台运行,请确认运行环境是否安全.");
        }

        @Override
        public void onComplete(Object object, Message msg) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        stopForeground(true);
        stopSelf(lastStartId);
    }
}
