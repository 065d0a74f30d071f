/*
 * Shows a live video stream for one device, passed in the intent, and lets the user stop and
 * restart it, switch between two qualities, take snapshots and open its recording history. The
 * address is fetched on a background thread and returned through TaskResultHandler, which caches
 * it per quality in urlMap and plays it when it matches AppConfig.videoQuality. playVideo sends
 * rtmp addresses to the IjkVideoView player and rtsp addresses to VideoPlayerController on the
 * CustomSurfaceView. The fields playing and streamType, plus the shared AppConfig flags, record
 * which player is running so stopPlayback, saveHistory and the snapshot code can address it.
 * Leaving with back saves a per-user play-history row holding a snapshot.
 */
package com.cn21.ehome.pro.x_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.control.PermissionRequester;
import com.cn21.ehome.pro.control.VideoControlPanel;
import com.cn21.ehome.pro.helper.SystemUiHelper;
import com.cn21.ehome.pro.helper.VideoPlayerController;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_bean.RealVideoUrlBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_greendao.HistoryPlayBeanDao;
import com.cn21.ehome.pro.x_utils.Base64Util;
import com.cn21.ehome.pro.x_utils.BitmapUtil;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.x_bilibili_media.IjkVideoView;
import com.cn21.ehome.pro.x_widget.x_bilibili_media.PlayerHelper;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingView;
import com.cn21.ehome.pro.x_widget.x_custom.CustomSurfaceView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 实时视频播放页面
 */
public class VideoPlayActivity extends BaseActivity implements CustomSurfaceView.GestureCallback {
    /**
     * Top bar holding the back button, the centred title and the history-record button.
     */
    public RelativeLayout titleLayout;
    public LinearLayout controlLayout;
    public FrameLayout playViewLayout;

    public CustomSurfaceView surfaceView;
    /**
     * Set true only when a player reports a started picture, by onPlay for rtmp or
     * onSoundChanged(true) for rtsp, and false in stopPlayback; streamType is always assigned
     * before either start, so code that checks playing first can read streamType.
     */
    private boolean playing = false;            //正在播放
    private boolean stopped = false;            //已停止播放
    private boolean backPressed = false;        //back键返回
    private boolean errorRetried = false;       //加载错误后已重新播放过一次

    /**
     * Either "rtmp" or "rtsp"; assigned only when the matching player is started, and compared by
     * stopPlayback, saveHistory and saveScreenshot to pick the player to stop or to snapshot.
     */
    private String streamType;
    private TextView deviceNameText, statusText;
    /**
     * Device being watched, read from the intent; its code and name feed the stream request, the
     * title text and the snapshot file name.
     */
    private OrgTreeDeviceDataBean.DeviceInfo deviceInfo;

    private VideoControlPanel controller;
    private VideoPlayerController playerController;
    private PlayerHelper playerHelper;
    private IjkVideoView videoView;
    private CustomLoadingView loadingView;
    private RelativeLayout loadingLayout;
    private TaskHandler<Activity> taskHandler;
    private ApiCallbacks.RealVideoUrlCallback<Activity> videoUrlCallback;

    private int permissionRequestCode = 0;   //单个权限的请求码(自定义)
    private int settingsRequestCode = 1;    //打开App设置界面的请求码(自定义)

    private Map<String, String> urlMap = new HashMap<>();  //缓存视频地址
    private CurrencyPopup tokenDialog;      //accessToken过期,请重新登陆对话框
    private Bitmap screenshot = null;   //截图
    /**
     * Folder named tykjPic at the root of external storage; saveScreenshot creates it on first
     * use.
     */
    private String picDir = Environment.getExternalStorageDirectory() + File.separator + "tykjPic" + File.separator;//图片保存路径
    private String picFileName = "";    //图片保存文件名

    /**
     * Scratch list refilled by each saveHistory call with only the rows that belong to the current
     * user key.
     */
    private List<HomePageRecord> historyList = new ArrayList<>(); //历史播放列表

    /**
     * Both storage permissions must be granted before saveScreenshot runs.
     */
    protected String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Must run before initView, which dereferences controller and deviceInfo, both assigned only
     * here. Builds the reply chain for address requests: RealVideoUrlCallback posts through
     * TaskHandler to TaskResultHandler. Locks the screen to portrait. Any exception is printed and
     * swallowed, which leaves the remaining fields null.
     */
    @Override
    public void readExtras(Bundle parms) {
        try {
            controller = new VideoControlPanel(this);      //设置视频控制面板
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            playerController = new VideoPlayerController();
            TaskResultHandler taskHandlerCallBack = new TaskResultHandler();
            taskHandler = new TaskHandler<Activity>(this, taskHandlerCallBack);
            videoUrlCallback = new ApiCallbacks.RealVideoUrlCallback<>(taskHandler);
            deviceInfo = (OrgTreeDeviceDataBean.DeviceInfo) getIntent().getSerializableExtra("device_info");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    //UI生命周期从onCreate(),onStart(),onResume(),onPause(),onStop(),onDestroy()
    @Override
    protected void onResume() {
        super.onResume();
        logWithTag("videoPlay", "进入onResume()生命周期,界面可见,是否是重新亮屏 ==> " + stopped);
        // stopped is set in onStop, so this path runs only when the page returns from the
        // background, after onStop has already stopped playback.
        if (stopped) {
            //刷新界面状态
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
            // Replays the cached address for the current quality. If the map holds only the other
            // quality, nothing is started and the loading view keeps spinning; an empty map
            // fetches the address again.
            if (urlMap.size() > 0) {
                String videoUrl = urlMap.get(AppConfig.videoQuality);
                if (StringUtils.isNotEmpty(videoUrl)) {
                    playVideo(videoUrl);
                }
            } else
                requestVideoUrl();
        }
    }

    /**
     * Writes one play-history row on a new thread and then posts a "Refresh History play" event on
     * the UI thread. The event is posted even when the write fails, so listeners always get told.
     */
    @SuppressLint("NewApi")
    private void saveHistory() {
        loadingView.stopAnimation();
        new Thread(() -> {
            try {
                String dataFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(dataFormat, Locale.CHINA);
                String currentTime = sdf.format(new Date());
                String deviceCode = deviceInfo.getDeviceCode();
                String shortcutStr = "";
                Bitmap shortcut = null;
                // A snapshot is taken only while a stream is playing. rtmp asks the ijk view for
                // one; rtsp asks the decoder through getShortcut(true). Otherwise shortcutStr
                // stays empty.
                if (playing && streamType.equals("rtmp")) {
                    shortcut = videoView.getShortcut();

                } else if (playing && streamType.equals("rtsp")) {
                    shortcut = getShortcut(true);
                }
                if (shortcut != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap compressed = BitmapUtil.compressBitmap(shortcut);
                    // PNG is lossless, so the quality argument 0 is ignored. The bytes are stored
                    // as Base64 text inside the JSON row.
                    compressed.compress(Bitmap.CompressFormat.PNG, 0, baos);
                    shortcutStr = Base64Util.encode(baos.toByteArray());
                }
                // Rows are grouped by the user's mobile number, or by the access token when no
                // mobile number is known.
                String spKey;
                if (AppConfig.userInfo != null && StringUtils.isNotEmpty(AppConfig.userInfo.getMobile())) {
                    spKey = AppConfig.userInfo.getMobile();
                } else
                    spKey = AppConfig.authResult.accessToken;
                logWithTag("videoHistoryPlaySPKey", "保存视频播放历史");
                //数据库操作
                HistoryPlayBeanDao historyPlayBeanDao = AlvaviaApp.daoSession.getHistoryPlayBeanDao();
                // nowItemId stays 0 when the table is empty. Otherwise it is the id of the last
                // returned row plus one: for rows returned with ids 3, 4 and 7, the new row gets
                // 8.
                Long nowItemId = 0L, historyPlayBeanId = -1L;
                List<HomePageRecord> list = historyPlayBeanDao.queryBuilder().where(HistoryPlayBeanDao.Properties.Id.isNotNull()).list();
                if (list.size() > 0) {  //首先筛选出用户历史记录
                    nowItemId = list.get(list.size() - 1).getId() + 1;
                    historyList.clear();
                    String userKey = spKey;   //lambda内需使用局部final变量
                    // Keeps only this user's rows, so a device played under another account is
                    // never matched below.
                    list.forEach(record -> {
                        if (record.getUserKey().equals(userKey))
                            historyList.add(record);
                    });
                    boolean isContain = false;
                    OrgTreeDeviceDataBean.DeviceInfo oldElement = null;
                    if (historyList.size() > 0) {   //判断记录中是否已包含当前设备code
                        for (HomePageRecord historyPlayBean : historyList) {
                            OrgTreeDeviceDataBean.DeviceInfo deviceListBean = JsonUtils.fromJson(historyPlayBean.getHpJsonStr(), OrgTreeDeviceDataBean.DeviceInfo.class);
                            // The first row whose stored device code equals the current one is
                            // replaced.
                            if (deviceListBean.getDeviceCode().equals(deviceCode)) {  //若包含则进行替换
                                isContain = true;
                                oldElement = deviceListBean;
                                historyPlayBeanId = historyPlayBean.getId();
                                break;
                            }
                        }
                        if (isContain) {
                            OrgTreeDeviceDataBean.DeviceInfo newElement = oldElement;
                            newElement.setShortcut(shortcutStr);
                            newElement.setLastPlayTime(currentTime);
                            String moduleTojosn = JsonUtils.toJson(newElement);
                            // The old row is deleted and a copy is inserted under nowItemId, which
                            // moves the device to the end of the list. The copy keeps the stored
                            // device fields and takes the new snapshot and play time.
                            historyPlayBeanDao.deleteByKey(historyPlayBeanId);    //删除旧记录后重新添加
                            HomePageRecord historyPlayBean = new HomePageRecord();
                            historyPlayBean.setId(nowItemId);
                            historyPlayBean.setUserKey(spKey);
                            historyPlayBean.setHpJsonStr(moduleTojosn);
                            historyPlayBeanDao.insert(historyPlayBean);
                        } else {//若不包含
                            HomePageRecord historyPlayBean = new HomePageRecord();
                            historyPlayBean.setId(nowItemId);
                            historyPlayBean.setUserKey(spKey);
                            // The shared deviceInfo object is updated with the snapshot and play
                            // time, so the in-memory device carries them too.
                            deviceInfo.setShortcut(shortcutStr);
                            deviceInfo.setLastPlayTime(currentTime);
                            String moduleTojosn = JsonUtils.toJson(deviceInfo);
                            historyPlayBean.setHpJsonStr(moduleTojosn);
                            historyPlayBeanDao.insert(historyPlayBean);
                        }
                    } else {    //若历史记录无用户播放记录，直接创建记录
                        HomePageRecord historyPlayBean = new HomePageRecord();
                        historyPlayBean.setId(nowItemId);
                        historyPlayBean.setUserKey(spKey);
                        deviceInfo.setShortcut(shortcutStr);
                        deviceInfo.setLastPlayTime(currentTime);
                        String moduleTojosn = JsonUtils.toJson(deviceInfo);
                        historyPlayBean.setHpJsonStr(moduleTojosn);
                        historyPlayBeanDao.insert(historyPlayBean);
                    }
                } else {    //若历史记录无记录，直接创建记录
                    HomePageRecord historyPlayBean = new HomePageRecord();
                    historyPlayBean.setId(nowItemId);
                    historyPlayBean.setUserKey(spKey);
                    deviceInfo.setShortcut(shortcutStr);
                    deviceInfo.setLastPlayTime(currentTime);
                    String moduleTojosn = JsonUtils.toJson(deviceInfo);
                    historyPlayBean.setHpJsonStr(moduleTojosn);
                    historyPlayBeanDao.insert(historyPlayBean);
                }
                runOnUiThread(() -> org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("Refresh History play")));
            } catch (Exception e1) {
                ThrowableExtension.printStackTrace(e1);
                runOnUiThread(() -> org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("Refresh History play")));
            }
        }).start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    public void initData() {
        setStatusBarStyle(R.color.color_298cff, 0);
    }

    @Override
    public void initView(View view) {
        //标题部分
        titleLayout = findView(R.id.title_layout);
        // The title back button does the same as the hardware back key: save history, return
        // result 1, close.
        findView(R.id.rl_title_left).setOnClickListener(v -> {
            saveHistory();
            setResult(1);
            finish();
        });
        findView(R.id.tv_title_name).setVisibility(View.GONE);
        TextView tv_title_name_center = findView(R.id.tv_title_name_center);
        tv_title_name_center.setVisibility(View.VISIBLE);
        tv_title_name_center.setText("实时监控视频");
        ImageView iv_title_rigth = findView(R.id.iv_title_rigth);
        iv_title_rigth.setImageResource(R.drawable.icon_video_history_record);
        // Opens the history-record page for this device under the extra key "RealVideoUrlBean",
        // and stops the live stream first so it does not keep decoding in the background.
        iv_title_rigth.setOnClickListener(v -> {
            Intent intent = new Intent(this, HistoryRecordQueryActivity.class);
            intent.putExtra("RealVideoUrlBean", deviceInfo);
            startActivity(intent);
            stopPlayback();
        });

        //视频播放部分
        playViewLayout = findView(R.id.fl_play_view_alvavia);
        playViewLayout.setOnClickListener(v -> controller.toggleControls());
        loadingLayout = findView(R.id.rl_loading_layout_alvavia);
        // The loading overlay shows from the start. It is hidden only when a player reports
        // playback in onPlay or PlaybackCallback.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView = findView(R.id.clv_loading_alvavia);
        loadingView.startAnimation();
        //播放器初始化
        initPlayer();
        surfaceView = findView(R.id.csv_realplay);
        surfaceView.setSurfaceViewDirCallback(this);

        //播放控制参数部分
        controller.showPortraitControls();
        // Both control sets are prepared at once; the landscape set shows the device name.
        controller.showLandscapeControls(deviceInfo.getDeviceName());
        controller.enableAutoRotate();
        controlLayout = findView(R.id.ll_control_part);
        deviceNameText = findView(R.id.tv_device_name);
        deviceNameText.setText(deviceInfo.getDeviceName());
        statusText = findView(R.id.tv_device_stutas);
    }

    /**
     * Builds a new PlayerHelper bound to the ijk view and replaces the previous one. playVideo
     * calls this again before every rtmp start. The scale type 2 and live mode are passed to
     * PlayerHelper as they are.
     */
    private void initPlayer() {
        playerHelper = null;
        playerHelper = new PlayerHelper(this, R.id.ijk_video_view);
        videoView = playerHelper.getVideoView();
        playerHelper.setScaleType(2);
        playerHelper.setLive(true);
        //视频码率
        playerHelper.setOnNetSpeedListener(tcpSpeed -> {
            //忽略为0的码率结果
            if (!tcpSpeed.equals("0 B/s"))
                controller.setSpeedText(tcpSpeed);
        });
        //视频加载状态
        playerHelper.setPlayerStateListener(new PlayerHelper.PlayerListener() {
            @Override
            public void onComplete() {
                logWithTag("PlayerState", "播放结束");
                playerHelper.stop();
            }

            @Override
            public void onError() {
                logWithTag("PlayerState", "加载错误");
                // On the first error since the stream last played, the current quality's address is
                // played once more; a missing address ends in the toast inside playVideo.
                if (!errorRetried) {
                    errorRetried = true;
                    playVideo(urlMap.get(AppConfig.videoQuality));//播放异常，重新播放一次
                }
            }

            @Override
            public void onLoading() {
                logWithTag("PlayerState", "正在加载");
            }

            @Override
            public void onPlay() {
                logWithTag("PlayerState", "开始播放");
                statusText.setText("在线");
                // Reaching playback re-arms the single retry used by onError.
                errorRetried = false;
                playing = true;
                AppConfig.isPlaying = true;
                loadingLayout.setVisibility(View.GONE);
                loadingView.stopAnimation();
                controller.updatePlayButtons();
            }
        });
    }

    /**
     * Each call drops every cached address and asks again for the current quality.
     */
    @Override
    public void setContext(Context mContext) {
        urlMap.clear();
        requestVideoUrl();
    }

    private void requestVideoUrl() {
        urlMap.clear();
        logWithTag("VideoPlayUrl", "开始获取视频地址");
        //查询当前登录用户视频播放地址
        requestDeviceStream(deviceInfo.getDeviceCode(), AppConfig.videoQuality);
    }

    /**
     * 控件点击事件回调
     * @param v
     */
    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.btn_realplay_portrait_play_stop:
            case R.id.btn_realplay_landscape_play_stop: {
                // Play/stop works only once an address for the current quality is cached.
                // AppConfig.isPlaying is flipped before stopPlayback, so the new value decides
                // which branch follows; stopPlayback itself acts only when a player has reported
                // playing.
                if (StringUtils.isNotEmpty(urlMap.get(AppConfig.videoQuality))) {
                    //处理播放停止按钮点击后，要进行的界面逻辑
                    AppConfig.isPlaying = !AppConfig.isPlaying;
                    controller.updatePlayButtons();

                    stopPlayback();
                    if (AppConfig.isPlaying) {
                        logWithTag("videoPlay", "重新播放视频");
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingView.startAnimation();
                        playVideo(urlMap.get(AppConfig.videoQuality));
                    } else {
                        logWithTag("videoPlay", "停止播放视频");
                        // For rtsp, pauseVideo stops the decoder without restarting it. For rtmp
                        // it stops the ijk player.
                        pauseVideo(urlMap.get(AppConfig.videoQuality));
                    }
                } else
                    showToast("当前设备不在线或未获取到视频播放地址");
                break;
            }
            case R.id.btn_realplay_landscape_videoquality:
            case R.id.btn_realplay_portrait_videoquality: {
                // Quality flips between "0" and "1". urlMap is not cleared, so the other quality's
                // address stays cached. The reply for the new quality is played automatically
                // because its media type matches the new setting.
                AppConfig.videoQuality = AppConfig.videoQuality.equals("0") ? "1" : "0";
                controller.updateQualityButtons();
                //更改清晰度,重连视频
                loadingLayout.setVisibility(View.VISIBLE);
                loadingView.startAnimation();
                requestDeviceStream(deviceInfo.getDeviceCode(), AppConfig.videoQuality);
                break;
            }
            case R.id.btn_realplay_portrait_screenshot:
            case R.id.btn_realplay_landscape_screenshot: {
                // Only a stream marked as playing can be captured, and storage permission is
                // checked first.
                if (playing) {
                    checkPermissionAndCapture();
                } else
                    showToast("请在视频播放状态时截图");
                break;
            }
            case R.id.btn_realplay_portrait_sound:
            case R.id.btn_realplay_landscape_sound: {
                // Only the shared sound flag and the buttons change here; nothing in this file
                // passes the flag to a player.
                AppConfig.soundState = AppConfig.soundState.equals("0") ? "1" : "0";
                controller.updateSoundButtons();
                break;
            }
        }
    }

    /**
     * 保存当前视频截图图片
     */
    public void saveScreenshot() {
        String dataFormat = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormat, Locale.CHINA);
        String nowTime = sdf.format(new Date());
        picFileName = deviceInfo.getDeviceName() + nowTime + ".jpeg";

        if (StringUtils.isEmpty(streamType))
            showToast("暂时无法截图");
        else {
            switch (streamType) {
                case "rtsp":
                    screenshot = getShortcut(false);
                    break;
                case "rtmp":
                    screenshot = videoView.getShortcut();
                    break;
            }

            if (screenshot == null) {
                showToast("截图失败");
            } else {
                File cropFile = new File(picDir);
                if (!cropFile.exists()) {
                    cropFile.mkdirs();
                }
                File photoFile = new File(cropFile, picFileName);
                try {
                    FileOutputStream fos = new FileOutputStream(photoFile);
                    // Saved as JPEG at full quality into picDir. Success and failure are reported
                    // by toast.
                    screenshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    showToast("截图成功");
                } catch (FileNotFoundException e) {
                    ThrowableExtension.printStackTrace(e);
                    showToast("保存截图失败");
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    showToast("保存截图失败");
                }

                //刷新图库
                try {
                    // Adds the file to the system image store so the gallery lists it. A failure
                    // here is only logged.
                    MediaStore.Images.Media.insertImage(getContentResolver(), photoFile.getAbsolutePath(), picFileName, null);
                } catch (FileNotFoundException e) {
                    ThrowableExtension.printStackTrace(e);
                    logDebug("截图插入图库失败");
                }
                try {
                    // On Android 4.4 and later, the single file is scanned and the returned uri is
                    // broadcast. Older systems get a media-mounted broadcast for the whole folder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        MediaScannerConnection.scanFile(this, new String[]{photoFile.getAbsolutePath()}, null, (path, uri) -> {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(uri);
                            sendBroadcast(mediaScanIntent);
                        });
                    } else {
                        // 4.4以下系统使用广播通知
                        File folder = new File(photoFile.getParent());
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder.getAbsoluteFile())));
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    logDebug("图库刷新失败");
                }

            }
        }
    }

    /**
     * 通过授权弹窗申请存储权限，授权后保存截图
     */
    private void checkPermissionAndCapture() {
        // The callback fires only for permissionRequestCode. In it, the value named requestCode is
        // 0 when every permission was granted, which saves the snapshot, and 1 otherwise, which
        // offers the app-settings screen under settingsRequestCode. Coming back from that screen
        // re-runs this check through onActivityResult.
        PermissionRequester.withActivity(this)
                .requestPermissions(permissionRequestCode, permissions)
                .setCallback((permissionHelper, callBackCode, requestCode) -> {
                    if (permissionRequestCode == callBackCode) {
                        if (requestCode == 0) {
                            logWithTag(className, "已全部授权,保存图片到图库");
                            saveScreenshot();
                        } else if (requestCode == 1) {
                            permissionHelper.showSettingsDialog(settingsRequestCode)
                                    .setCancelListener(() -> logWithTag(className, "取消相关授权,未全部授权"));
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so PermissionRequester can fire the callback set in
        // checkPermissionAndCapture.
        PermissionRequester.withActivity(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returning false leaves touch handling to the surface view's own gesture detection.
     */
    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onGesture(int dir) {
        // Only direction 5 is handled, toggling the control panel; every other direction is
        // ignored.
        switch (dir) {
            case 5:
                controller.toggleControls();
                break;
        }
        if (controller.isPlaying) {
        }
    }

    /**
     * Does nothing but show a toast when the app-wide network flag is false. The request carries
     * the access token, device code and quality as mediaType, and runs on a new thread; its reply
     * reaches TaskResultHandler through videoUrlCallback.
     */
    public void requestDeviceStream(String deviceCode, String streamMode) {
        if (AlvaviaApp.networkAvailable) {
            Map<String, String> params = new HashMap<>();
            params.put("accessToken", AppConfig.authResult.accessToken);
            params.put("deviceCode", deviceCode);
            params.put("mediaType", streamMode);
            new Thread(() -> {
                commonManager.getRealVideoUrl(params, videoUrlCallback);
            }).start();
        } else
            showToast("当前网络不可用,请检查网络!");
    }

    /**
     * 播放视频
     * @param videoPath
     */
    private void playVideo(String videoPath) {
        // Releases whichever player is running before a new start, so the two players never decode
        // at once. An address that starts with neither "rtmp" nor "rtsp" plays nothing and shows
        // no toast.
        stopPlayback();
        if (StringUtils.isNotEmpty(videoPath)) {
            if (AppConfig.videoQuality.equals("0"))
                logWithTag("videoPlay", "播放高清视频:" + videoPath);
            else
                logWithTag("videoPlay", "播放标清视频:" + videoPath);
            logWithTag("VideoPlayUrl", videoPath);
            if (videoPath.startsWith("rtmp")) {
                //rtmp端口流播放器 --- ijk 支持
                initPlayer();
                startRtmpPlay(videoPath);
                logWithTag("videoPlay", "bilibili库播放视频");
            } else if (videoPath.startsWith("rtsp")) {
                //rtsp端口流播放器 --- hk
                startRtspPlay(videoPath, true);
                logWithTag("videoPlay", "HK解码库播放视频");
            }
        } else
            showToast("当前设备不在线或未获取到视频播放地址");
    }

    /**
     * 暂停视频
     * @param videoPath
     */
    private void pauseVideo(String videoPath) {
        if (StringUtils.isNotEmpty(videoPath)) {
            if (videoPath.startsWith("rtmp")) {
                //rtmp端口流播放器 --- ijk 支持
                playerHelper.stop();
                logWithTag("videoPlay", "暂停bilibili库播放视频");
            } else if (videoPath.startsWith("rtsp")) {
                //rtsp端口流播放器 --- hk
                startRtspPlay(videoPath, false);
                logWithTag("videoPlay", "暂停HK解码库播放视频");
            }
        } else
            showToast("当前设备不在线或未获取到视频播放地址");
    }

    /**
     * 视频播放(rtsp端口流播放器 --- hk)
     * @param videoPath
     * @param replay 是否在停止后重新开始播放
     */
    private void startRtspPlay(String videoPath, boolean replay) {
        // surfaceView is assigned in initView; before that the call is a no-op. The ijk view is
        // hidden and the decoder stopped before any restart. With replay false, the decoder only
        // stops. The "2" argument is passed to startPlay as it is.
        if (surfaceView != null) {
            streamType = "rtsp";
            videoView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
            playerController.stopPlay();
            if (replay)
                playerController.startPlay(videoPath, "2", surfaceView, false, new PlaybackCallback());
        }
    }

    /**
     * 视频播放(rtmp端口流播放器 --- ijk 支持)
     * @param videoPath
     */
    private void startRtmpPlay(String videoPath) {
        // Starts only when the ijk view answers true to canSeekForward; otherwise streamType is
        // left unchanged and no rtmp play begins.
        if (videoView.canSeekForward()) {
            //bilibili库播放视频
            streamType = "rtmp";
            videoView.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.GONE);
            playerHelper.play(videoPath);
        }
    }

    /**
     * 停止当前界面视频播放
     */
    private void stopPlayback() {
        // Acts only on a player that has reported playing, so repeated calls, or calls made while
        // still loading, change nothing.
        if (playing && streamType.equals("rtmp")) {
            playerHelper.stop();
            playing = false;
            AppConfig.isPlaying = false;
        }
        else if (playing && streamType.equals("rtsp")) {
            if (playerController != null) {
                logWithTag("videoPlay", "关闭释放HK解码库及自定义播放控件资源");
                playerController.stopPlay();
            }
            playing = false;
            AppConfig.isPlaying = false;
        }
    }

    /**
     * Receives results of the address request. Type 1 carries a RealVideoUrlBean; type "0" and "1"
     * addresses are cached under their media type, and only the one matching the current quality
     * is played at once.
     */
    class TaskResultHandler implements TaskHandler.TaskCallback {

        @Override
        public void onSuccess(Object object, Message msg) {
            switch (msg.arg1) {
                case 1:
                    RealVideoUrlBean realVideoUrlBean = (RealVideoUrlBean) msg.obj;
                    // A null bean or an empty decrypted address gives a toast and caches nothing.
                    if (realVideoUrlBean != null && StringUtils.isNotEmpty(realVideoUrlBean.getDecryptedUrl())) {
                        String videoPath = realVideoUrlBean.getDecryptedUrl();
                        if (realVideoUrlBean.getMediaType().equals("0"))
                            urlMap.put("0", videoPath);
                        else if (realVideoUrlBean.getMediaType().equals("1"))
                            urlMap.put("1", videoPath);
                        //当前清晰度的地址直接播放
                        if (realVideoUrlBean.getMediaType().equals(AppConfig.videoQuality)) {
                            statusText.setText("视频加载中,请稍后...");
                            playVideo(urlMap.get(AppConfig.videoQuality));
                        }
                    } else
                        showToast("暂未获取到视频地址");
                    break;
            }
        }

        @Override
        public void onFailure(Object object, Message msg) {
            loadingView.stopAnimation();
            switch (msg.arg1) {
                case -1:
                    String message = (String) msg.obj;
                    statusText.setText(message);
                    break;
                case -6:
                    message = "当前账号token已失效,需重新登录";
                    if (tokenDialog == null) {
                        tokenDialog = new CurrencyPopup(findView(R.id.rl_video_play_layout), (VideoPlayActivity) object, message, true);
                    }
                    tokenDialog.show(false);
                    tokenDialog.setChoiceListener(clickType -> {
                        if (clickType == 1) {
                            logout();
                        }
                    });
                    break;
            }
        }

        @Override
        public void onComplete(Object object, Message msg) {
        }
    }

    /**
     * 视频加载结束后的回调(rtsp)
     */
    class PlaybackCallback implements VideoPlayerController.PlaybackListener {
        @Override
        public void onSoundChanged(boolean cancelLoadingView) {
            // Only a true argument counts as a started picture; it sets the same playing state
            // that onPlay sets for rtmp.
            if (cancelLoadingView) {
                playing = true;
                AppConfig.isPlaying = true;
                runOnUiThread(() -> {
                    controller.updatePlayButtons();
                    statusText.setText("在线");
                    loadingLayout.setVisibility(View.GONE);
                    loadingView.stopAnimation();
                });
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onSpeedChanged(float speed) {
            logWithTag("speed", "码率速度 ==> " + speed);
            // The float is shown with a KB/s suffix; for example, 12.5 is shown as "12.5KB/s".
            runOnUiThread(() -> controller.setSpeedText(speed + "KB/s"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app-settings screen checks the permissions again, so the snapshot is
        // saved if they were granted there.
        if (requestCode == settingsRequestCode)
            checkPermissionAndCapture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the ijk helper and closes any control popup still showing, so none stays attached
        // while the page is hidden.
        playerHelper.onPause();
        if (controller.portraitPopup != null && controller.portraitPopup.isShowing()) {
            controller.portraitPopup.dismiss();
        }
        if (controller.landscapePopup != null && controller.landscapePopup.isShowing()) {
            controller.landscapePopup.dismiss();
        }
        if (controller.lockPopup != null && controller.lockPopup.isShowing()) {
            controller.lockPopup.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here: history is saved, result 1 is returned and the page finishes
        // before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveHistory();
            setResult(1);
            finish();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag tells onResume to restart the stream when the page becomes visible again.
        stopped = true;
        SystemUiHelper.clearInstance();
        logWithTag("videoPlay", "进入onStop()生命周期,界面不可见,关闭视频播放释放资源");
        stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the rotation handling started by enableAutoRotate in initView, and releases the
        // ijk player.
        controller.disableAutoRotate();
        controller.disableOrientationTracker();
        playerHelper.onDestroy();
    }

    /**
     * Asks the rtsp decoder for a picture labelled with the device name. saveHistory passes true
     * for a preview image; saveScreenshot passes false.
     */
    public Bitmap getShortcut(boolean isPreviewPic) {
        return playerController.takeSnapshot(this, deviceInfo.getDeviceName(), isPreviewPic);
    }
}
