/*
 * About screen that shows the installed version and, when AppConfig holds newer version info, an
 * entry that opens an update popup. Choosing to update starts UpdataService with the download URL
 * and an APK path on external storage. The activity then listens on EventBus for that download's
 * progress, success and failure events and relays them to the popup's status. It registers with
 * EventBus when extras are read and unregisters in onDestroy.
 */
package com.cn21.ehome.pro.x_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_services.UpdataService;
import com.cn21.ehome.pro.x_utils.AppInfoUtils;
import com.cn21.ehome.pro.x_utils.FileProviderUtils;
import com.cn21.ehome.pro.x_utils.VersionUtils;
import com.cn21.ehome.pro.x_widget.a.VersionUpdatePopup;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

/**
 * About screen: the app's version, and the update the platform offers when its version is newer.
 */
public class AboutActivity extends BaseActivity {
    /**
     * Created on the first showUpdate and reused afterwards; onEventBusModle ignores events until
     * it exists.
     */
    private VersionUpdatePopup updateDialog;

    //读取初始化参数
    @Override
    public void readExtras(Bundle parms) {
        // Paired with the unregister in onDestroy; without it the subscriber below never receives
        // download events.
        EventBus.getDefault().register(this);
    }

    //获取Activity布局ID
    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    //数据初始化
    @Override
    public void initData() {
        //设置状态栏颜色
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    //初始化组件
    @Override
    public void initView(View rootView) {
        //返回
        findView(R.id.rl_title_left).setOnClickListener(v -> finish());
        //title right
        findView(R.id.rl_title_rigth).setVisibility(View.GONE);
        //title center
        TextView tv_title_name = findView(R.id.tv_title_name);//标题字体
        tv_title_name.setText("关于");
        TextView tv_version_name = findView(R.id.tv_version_name);
        // getVersionName returns an empty string if the package lookup fails, so the label then
        // shows only the prefix.
        tv_version_name.setText("当前版本v" + AppInfoUtils.getVersionName(this));
        //有新版本时显示更新入口
        View tv_new_version = findView(R.id.tv_new_version);
        try {
            // A negative compareVersion result shows the entry; with no version info loaded, the
            // entry keeps its layout visibility.
            if (AppConfig.versionInfo != null
                    && VersionUtils.compareVersion(AppInfoUtils.getVersionName(this), AppConfig.versionInfo.getVersion()) < 0) {
                tv_new_version.setVisibility(View.VISIBLE);
                tv_new_version.setOnClickListener(v -> showUpdate());
            }
        } catch (Exception e) {
            // Any exception from the comparison is only logged, and the entry stays as it was.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * 与启动页相同的更新弹窗和下载服务
     */
    private void showUpdate() {
        // The path embeds the offered version, so the install step opens the same file the service
        // was told to write.
        String savePath = Environment.getExternalStorageDirectory() + "/智能监控平台" + AppConfig.versionInfo.getVersion() + ".apk";
        if (updateDialog == null) {
            updateDialog = new VersionUpdatePopup(findView(R.id.tv_version_name), this, AppConfig.versionInfo, false);
        }
        updateDialog.show();
        // The listener is set again on each show; the switch matches the status text the popup
        // passes back, and any other text does nothing.
        updateDialog.setListener(updateStutas -> {
            switch (updateStutas) {
                case "重新下载":
                case "立即更新":
                    Intent intent = new Intent(this, UpdataService.class);
                    intent.putExtra("download_url", AppConfig.versionInfo.getDownloadUrl());
                    intent.putExtra("save_path", savePath);
                    // From Android 8.0 a service started from here must be started as a foreground
                    // service, and it must then call startForeground soon or the system stops it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                    break;
                case "立即安装":
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK and the read-URI grant let the package installer open the content
                    // URI built by FileProviderUtils.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.setDataAndType(FileProviderUtils.getFileUri(this, new File(savePath)), "application/vnd.android.package-archive");
                    startActivity(install);
                    break;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusModle(MessageEvent messageEvent) {
        // Events that arrive before the popup was ever created are dropped.
        if (updateDialog == null) {
            return;
        }
        switch (messageEvent.getFlag()) {
            case "show progress":
                // For content "45" the status becomes "已下载: 45%".
                updateDialog.updateStatus("已下载: " + messageEvent.getContent() + "%");
                break;
            case "Download_Success":
                updateDialog.updateStatus("立即安装");
                break;
            case "Download_Fail":
                updateDialog.updateStatus("下载失败");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void widgetClick(View v) {

    }

    //手指触摸事件
    @Override
    public boolean handleTouch(View v, MotionEvent ev) {
        return false;
    }
}
