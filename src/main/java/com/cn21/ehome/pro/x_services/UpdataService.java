/*
 * Downloads an update package as a foreground service and hands it to the system installer.
 * onStartCommand reads the download_url and save_path extras and passes them to DownloadManager
 * with this service as the listener. The three callbacks then update the progress notification,
 * post MessageEvent updates on the default EventBus and stop the service on success or failure. On
 * success the package is opened through installApk before the notification is cancelled.
 */
package com.cn21.ehome.pro.x_services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.api.DownloadManager;
import com.cn21.ehome.pro.helper.NotificationHelper;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_utils.FileProviderUtils;
import com.cn21.ehome.pro.x_utils.LogUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * <pre>
 *
 * 类描述：版本更新下载服务
 *
 * </pre>
 */
public class UpdataService extends Service implements DownloadManager.DownloadListener {

    private int notificationId = 1;
    private int lastProgress = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later need a channel id on the builder, so the id "Alarm Message" is
        // passed there; older versions use the plain constructor.
        Notification.Builder mNotifyBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "Alarm Message") : new Notification.Builder(this);
        Notification notification = mNotifyBuilder.setSmallIcon(R.drawable.app_logo).build();

        //将服务切换为前台服务（需要添加一个不可清除的通知）前台服务
        startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings no intent, so there is nothing to download.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String download_url = intent.getStringExtra("download_url");
        String save_path = intent.getStringExtra("save_path");

        DownloadManager.download(download_url, save_path, this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDownloadSuccess(File file) {
        // Resetting to 0 lets a later download in the same service instance report its progress
        // from the start again.
        lastProgress = 0;
        EventBus.getDefault().post(new MessageEvent("Download_Success", "下载完成"));

        installApk(file.getPath());

        NotificationHelper.getInstance(UpdataService.this).cancelNotification();
        stopSelf();
        LogUtils.info("downLoad", "下载完成");
    }

    @Override
    public void onDownloadProgress(int progress) {
        // Only strictly rising values pass, so repeated or lower reports post nothing: the
        // sequence 10, 10, 12, 11 posts only 10 and 12.
        if ( (lastProgress != progress) && (progress > lastProgress) ) {
            lastProgress = progress;
            NotificationHelper.getInstance(UpdataService.this).showChannelNotification("System Message", "版本更新", "正在下载最新版本", progress);

            EventBus.getDefault().post(new MessageEvent("show progress", progress));
            LogUtils.info("downLoad", progress+"");
        }
    }

    @Override
    public void onDownloadFailed(String failedMsg) {
        EventBus.getDefault().post(new MessageEvent("Download_Fail", "下载失败"));
        stopSelf();
        LogUtils.info("downLoad", "下载失败:" + failedMsg);
    }

    /**
     * 安装APK文件
     */
    private void installApk(String filePath){
        try {
            File apkFile = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A Service is not an Activity, so launching one from it needs a new task; the read
            // grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //版本判断
            Uri uri = FileProviderUtils.getFileUri(UpdataService.this, apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);

        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The int overload takes flags; notificationId is 1, the value of
            // STOP_FOREGROUND_REMOVE, so the notification is removed, and the lint suppression
            // covers passing a field that is not a declared flag constant.
            stopForeground(notificationId);
        }
        LogUtils.info("downLoad", "停止版本更新下载服务");
    }
}
