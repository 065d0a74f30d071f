/*
 * Builds and posts the app's notifications through one lazily created singleton that keeps the
 * Context from the first getInstance call. createNotificationChannels registers the channels on
 * API 26 and up. showNotification and showChannelNotification build a notification and post it
 * under an id chosen from the channel, and cancelNotification removes whichever id was posted
 * last. The NotificationManager is looked up lazily and cached in a field that all these methods
 * share, and notificationId is likewise shared state between posting and cancelling.
 */
package com.cn21.ehome.pro.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_utils.LogUtils;

/**
 * 创建的通知栏，都通过这个类来管理
 * notificationManager
 */
public class NotificationHelper {
    @SuppressLint("StaticFieldLeak")
    private static volatile NotificationHelper instance;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Holds the id of the most recent post; until the first post it keeps this starting value,
     * which is what cancelNotification would cancel.
     */
    private int notificationId = 12234;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept, and the arguments of later calls are ignored.
     */
    public static NotificationHelper getInstance(Context mContext) {

        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper(mContext);
                }
            }
        }
        return instance;
    }

    /**
     * 兼容 api >= 26,创建通知渠道
     * <p>
     * 增加告警消息通道：高重要度
     * 增加系统消息通道，中重要度
     */
    public void createNotificationChannels() {
        // Notification channels exist only from Android O, so below it this method does nothing.
        // The three ids created here must match the channel strings that the show methods use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 告警消息通道
            String id = "Alarm Message";
            String name = "告警消息";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            createChannel(id, name, importance);
            // 系统消息通道
            id = "System Message";
            name = "系统消息";
            importance = NotificationManager.IMPORTANCE_DEFAULT;
            createChannel(id, name, importance);
            // 反劫持服务通道
            id = "Anti hijacking";
            name = "反劫持服务";
            importance = NotificationManager.IMPORTANCE_HIGH;
            createChannel(id, name, importance);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String id, String name, int importance) {
        // Every channel gets the same light, badge, description and lock-screen settings; only the
        // id, name and importance differ.
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        channel.setDescription("智能监控平台通知");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // This is one of the places that fills the cached manager, which the show and cancel
        // methods then reuse.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            LogUtils.debug("CustomNotificationManager", "创建通知渠道失败 customNotificationManager == null");
        }
    }

    /**
     * 仅提供给反劫持服务使用
     *
     * @param title 通知栏标题
     * @param text  通知内容
     * @return Notification
     */
    public Notification showNotification(String title, String text) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Posts on the "Anti hijacking" channel, which createNotificationChannels must have
        // created first for it to appear on Android O and later.
        Notification notification = new Notification.Builder(context, "Anti hijacking")
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.app_logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                .setAutoCancel(true)
                .build();

        if (notificationManager != null) {
            // The fixed id 1 means each call replaces the previous one, and it is the same id
            // showChannelNotification uses for "Anti hijacking".
            notificationId = 1;
            notificationManager.notify(notificationId, notification);
        } else {
            LogUtils.debug("CustomNotificationManager","显示通知栏失败 manager == null");
        }
        // The built notification is returned whether or not it could be posted.
        return notification;
    }

    public Notification showChannelNotification(String channel,
                                             String title,
                                             String text,
                                             int progress) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification notification = null;

        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        // The extra marks that the main screen was opened from a pushed message.
        bundle.putString("enterFrom", "21CnMessagePush");
        intent.putExtras(bundle);
        // The main screen already open is finished first, so one screen stores the next pushes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Attached to the alarm notifications built below, so a tap opens the main screen on the message tab.
        PendingIntent pendingIntent = channel.equals("Alarm Message")
                ? PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT) : null;

        // The builder is chosen by API level. API 22 to 25 use NotificationCompat. API 16 to 21
        // use the framework builder, because API 22 already matched the first test. API 26 and up
        // use channel builders. Below Jelly Bean the notification stays null. Only the "Alarm
        // Message" channel gets a tap action, so taps on other notifications open nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // A progress of -1 means no bar. Any other value is drawn as a determinate bar out
                // of 100, so 40 shows as 40 percent.
                if (progress != -1) {

                    notification = new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(pendingIntent)
                            .setProgress(100, progress, false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build();
                } else {
                    notification = new NotificationCompat.Builder(context)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (progress != -1) {
                    // On this branch the notification stays after it is tapped, while the Android
                    // O branch sets auto-cancel.
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(false)
                            .setContentIntent(pendingIntent)
                            .setProgress(100, progress, false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setWhen(System.currentTimeMillis())
                            .build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setAutoCancel(false)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setWhen(System.currentTimeMillis())
                            .build();
                }

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id;
            // Any channel name other than "Alarm Message" is posted on the "System Message"
            // channel, including "Anti hijacking" and unknown names.
            if (channel.equals("Alarm Message")) {
                id = "Alarm Message";
            } else {
                id = "System Message";
            }
            if (progress != -1) {
                notification = new Notification.Builder(context, id)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setProgress(100, progress, false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.app_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                        .setAutoCancel(true)
                        .build();
            } else {
                notification = new Notification.Builder(context, id)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.app_logo)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
                        .setAutoCancel(true)
                        .build();
            }
        }

        if (notificationManager != null) {
            // Each known channel maps to a fixed id (alarm 0, system 2, anti-hijacking 1), so a
            // new notification replaces the previous one on the same channel. An unknown name
            // keeps the last id, so "Foo" posted right after an alarm reuses 0 and replaces that
            // alarm.
            switch (channel) {
                case "Alarm Message":
                    notificationId = 0;
                    break;
                case "System Message":
                    notificationId = 2;
                    break;
                case "Anti hijacking":
                    notificationId = 1;
                    break;
            }

            notificationManager.notify(notificationId, notification);
        } else {
            LogUtils.debug("CustomNotificationManager","显示通知栏失败 manager == null");
        }
        return notification;
    }


    /**
     * Only the most recently posted id is cancelled. For example, after an alarm (0) and then a
     * system message (2), this removes only the system message. Before any manager lookup it does
     * nothing.
     */
    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

}
