/*
 * Plays back one stored device recording and lets the user jump along a day's time rule to other
 * recordings from the same query. A record id goes to playVideo, which asks for the play address
 * on a background thread. TaskHandlerCallBack receives the result, stores videoUrl and calls
 * playByScheme, which plays https addresses in the ijk-based PlayerHelper and all others in the
 * VideoView. Button clicks set shared flags (playing, videoLoaded, seekPending, resumePending),
 * and the players' listeners read them to decide whether to play, stop or seek once a video
 * reports it has started. Record names carry start and end stamps, which are turned into seconds
 * to compare with the time rule.
 */
package com.cn21.ehome.pro.x_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.api.ApiCallbacks;
import com.cn21.ehome.pro.control.PermissionRequester;
import com.cn21.ehome.pro.control.PlayControlPanel;
import com.cn21.ehome.pro.helper.SystemUiHelper;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_bean.HistoryRecordBean;
import com.cn21.ehome.pro.x_bean.RealVideoUrlBean;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_utils.DateUtils;
import com.cn21.ehome.pro.x_utils.FileSizeUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.cn21.ehome.pro.x_utils.ToastUtils;
import com.cn21.ehome.pro.x_widget.a.CurrencyPopup;
import com.cn21.ehome.pro.x_widget.x_bilibili_media.PlayerHelper;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingView;
import com.cn21.ehome.pro.x_widget.x_custom.CustomTimeRuleView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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
 * @Description 录像回放页面
 */
public class RecordPlayActivity extends BaseActivity
{
    /**
     * Time rule drawn from timeParts. Its current time is in seconds, the same unit as the values
     * parsed from record names, so the two are compared directly.
     */
    private CustomTimeRuleView timeRuleView;

    /**
     * Labels filled by bindRecordInfo whenever the current record changes.
     */
    private TextView recordNameText;
    private TextView recordTypeText;
    private TextView recordSizeText;
    // WIDGET STATE
    private String  scheme                   = "";
    /**
     * Created in readExtras around a TaskHandlerCallBack and wrapped by requestHelper, so
     * play-address results come back to that callback.
     */
    public TaskHandler<Activity> handler;
    // DATA STATE
    private String                 deviceCode;
    /**
     * Must be set before initView, setContext, bindRecordInfo and updateTimeDisplay run, since
     * they read its name or id without a null check. It is replaced when the user picks another
     * record or when playNextRecord advances.
     */
    private HistoryRecordBean.RecordItem        recordInfo ;  //当前录像记录
    private List<HistoryRecordBean.RecordItem>  allRecords            = new ArrayList<>();             //当前查询日期得到的所有录像记录
    private List<CustomTimeRuleView.TimePart> timeParts             = new ArrayList<>();             // 当前查询日期的所有录像时间轴
    /**
     * Defaults to -1 when the intent lacks the position. playNextRecord steps it down by one, so
     * playback moves toward index 0 of allRecords.
     */
    private int currentRecordIndex;     // 当前播放录像在所有录像列表中的index
    /**
     * -1 means nothing is chosen. The play-record button does nothing until this differs from -1
     * and the rule has stopped sliding. It is set back to -1 when no record covers the chosen
     * time.
     */
    private int selectedTime = -1;     // 当前所选时间
    public  LinearLayout controlLayout;
    public FrameLayout playViewLayout;
    /**
     * Set in onStop. While true, onResume shows the loader and requests the current record's
     * address again.
     */
    private boolean returnedFromBackground  = false;
    private boolean playing                 = false;             // 记录视频播放状态,是否正在播放
    private boolean stopSliding = false;// 记录时间轴滑动状态,停止滑动后才能进行录像seek跳转
    private boolean seekPending             = false;                 // 滑动到指定时间点,等待需要播放的视频加载完成
    private boolean resumePending           = false;               // 点击"暂停",暂停视频播放,再次点击"播放"后需要执行的方法标志
    private boolean videoLoaded             = false;                 // 视频是否已经开始加载
    /**
     * While true, each net-speed callback of the ijk player moves the time rule to the playing
     * position. Choose mode turns it off so those ticks do not override the user's scrolling.
     */
    private boolean timeSlideEnabled        = true;                  // 时间轴滑动状态,是否可滑动

    private PlayerHelper playerManager;
    /**
     * Target in milliseconds for whichever player is active. It is written by computeSeekPosition,
     * by the pause button, and by the two listeners when they perform a pending seek.
     */
    private int          seekPosition;                       // 滑动到指定时间轴后，点击播放需要跳转到的时间点
    private float        seekRatio;                          // 所选时间在所选录像中的占比,新录像加载后按其时长换算跳转点
    /**
     * Flipped by the choose-record button. While true, timeSlideEnabled is false and the rule
     * snaps to fixed marks.
     */
    private boolean      chooseMode = false;               // 选取录像状态,默认为false

    /**
     * Request codes for PermissionRequester: the first for the storage request, the second for the
     * settings dialog shown when not everything is granted.
     */
    private int permissionRequestCode = 0;
    private int settingsRequestCode = 1;
    protected String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Bitmap mScreenshotBitmap = null;
    /**
     * Folder under the external storage root, created on demand by saveScreenshot.
     */
    private String mScreenshotDir = Environment.getExternalStorageDirectory() + File.separator + "tykjPic" + File.separator;
    private String mScreenshotFileName = "";
    /**
     * Built on the first -6 failure and reused by later ones.
     */
    private CurrencyPopup tokenDialog;
    public RelativeLayout titleLayout;
    private RelativeLayout loadingLayout;
    private CustomLoadingView loadingView;
    private VideoView videoView;
    @Override
    protected void onResume() {
        super.onResume();
        if(!videoView.isPlaying()) {
            videoView.resume();
        }
        // APP从后台返回到前台恢复播放页面,断开视频重新连接
        logWithTag("videoPlay", "进入onResume()生命周期,界面可见,是否是重新亮屏 ==> " + returnedFromBackground);
        // onStop stopped the ijk player, so the video is fetched anew. playVideo requests the
        // address, and when it arrives playByScheme builds a fresh player for an https address.
        if (returnedFromBackground) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.startAnimation();//开启加载动画
            playVideo(recordInfo.getId());
            playerManager.onResume();
        }
    }

    @Override
    public void readExtras(Bundle parms) {
        // The panel, handler and request callback are built before the intent is read, so they
        // exist even if a cast below throws. An exception is printed and swallowed, leaving any
        // later fields at their defaults.
        try {
            controlPanel = new PlayControlPanel(RecordPlayActivity.this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置竖屏
            TaskHandlerCallBack taskHandlerCallBack = new RecordPlayActivity.TaskHandlerCallBack();
            handler = new TaskHandler<Activity>(RecordPlayActivity.this, taskHandlerCallBack);
            requestHelper = new ApiCallbacks.VideoUrlCallback<>(handler);
            deviceCode = getIntent().getStringExtra("deviceCode");
            recordInfo = (HistoryRecordBean.RecordItem) getIntent().getSerializableExtra("record_info"); //当前录像
            // Unchecked casts from the intent. currentRecordIndex indexes allRecords, so the two
            // must come from the same query as record_info.
            allRecords = (List<HistoryRecordBean.RecordItem>) getIntent().getSerializableExtra("all_record_info");  //所有录像记录
            timeParts = (List<CustomTimeRuleView.TimePart>) getIntent().getSerializableExtra("all_record_time_parts"); //时间轴包含的时间段
            currentRecordIndex = getIntent().getIntExtra("current_play_position", -1);
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_record_play;
    }
    @Override
    public void initData() {
        setStatusBarStyle(R.color.color_298cff,0);
    }
    @SuppressLint("NewApi")
    @Override
    public void initView(View view) {
        titleLayout = findView(R.id.title_layout);
        findView(R.id.rl_title_left).setOnClickListener(v -> {
            finish();
        });
        findView(R.id.iv_title_rigth).setVisibility(View.GONE);

        // The loader is shown before any address is requested. It stays up until the VideoView
        // info listener or the ijk onPlay hides it.
        loadingLayout = findView(R.id.rl_loading_layout);
        loadingView = findView(R.id.clv_loading);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startAnimation();//开启加载动画

        // Builds the ijk player and its listeners now. It only receives an address later, through
        // playByScheme.
        initPlayer();

        playViewLayout = findView(R.id.fl_play_view);
        playViewLayout.setVisibility(View.VISIBLE);
        playViewLayout.setOnClickListener(v -> {
            controlPanel.toggleControls();
        });

        videoView = findView(R.id.vv_video_view);
        videoView.setMediaController(new MediaController(this));
        // Any info code other than buffering start counts as the VideoView showing video: the
        // loader hides and playing and videoLoaded are set. A pending jump into another record
        // waits for rendering start, when getDuration reports the new video's length.
        videoView.setOnInfoListener((mp, what, extra) -> {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: // 开始加载视频
                    break;
                default:
                    loadingLayout.setVisibility(View.GONE);
                    loadingView.stopAnimation();
                    // 记录是否正在播放
                    playing = true;
                    videoLoaded = true;
                    AppConfig.isPlaying = true;
                    if (seekPending && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {  // 所选的另一段录像已加载,按它的时长跳转到所选时间点
                        seekPending = false;
                        // Example: seekRatio 0.5 with a 1,200,000 ms video gives seekPosition
                        // 600,000 ms.
                        seekPosition = (int) (seekRatio * videoView.getDuration());
                        videoView.seekTo(seekPosition);
                    }
                    break;
            }
            return true;
        });
        // 正常播放结束
        videoView.setOnCompletionListener(mediaPlayer -> {
            loadingView.stopAnimation();
            showToast("播放结束");
            playNextRecord();
        });

        // 初始化控制面板
        controlPanel.initPortraitControls();
        controlPanel.initLandscapeControls();
        controlPanel.startOrientationListener();

        // 时间轴区域
        timeSelectText = findView(R.id.tv_time_select);
        findView(R.id.tv_player_record).setOnClickListener(this);
        findView(R.id.tv_choose_record).setOnClickListener(this);

        // The first 14 characters of the record name are a yyyyMMddHHmmss stamp. Only its hour,
        // minute and seconds are kept and turned into seconds, which places the rule on the
        // record's start. A name shorter than 14 characters throws here.
        String startTime = recordInfo.getName().substring(0, 14);
        String time = DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "hour") + ":" +
                DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "minute") + ":" +
                DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "seconds");
        int firstRecordStart = DateUtils.timeToSeconds(time, "HH:mm:ss");
        timeRuleView = findView(R.id.ctrv_time_rule);
        timeRuleView.setTimePartList(timeParts);
        timeSelectText.setText(time);
        timeRuleView.setCurrentTime(firstRecordStart);
        // Fires while sliding and when sliding stops. Only the selection and the text change here;
        // playback waits for the play-record button, which checks stopSliding.
        timeRuleView.setOnTimeChangedListener((currentTime, finalCurrentTime, stopSlide) -> {
            selectedTime = currentTime; // 时间轴滚动当前时间
            stopSliding = stopSlide;
            timeSelectText.setText(DateUtils.secondsToTimeString(currentTime));
        });
        controlLayout = findView(R.id.ll_control_part);
        recordNameText = findView(R.id.tv_record_name);
        recordTypeText = findView(R.id.tv_record_type);
        recordSizeText = findView(R.id.tv_record_size);

        bindRecordInfo();
    }

    /**
     * 初始化ijkplayer
     */
    private void initPlayer() {
        // playByScheme calls this again for each https play after stopping the old helper. Each
        // load therefore gets a new PlayerHelper with these listeners attached.
        playerManager = null;
        playerManager = new PlayerHelper(this, R.id.ijk_video_view);
        playerManager.setScaleType(2);
        // The net-speed callback doubles as a playback tick. Besides showing the speed (skipped
        // for "0 B/s"), it moves the time display to the playing position while timeSlideEnabled
        // is true.
        playerManager.setOnNetSpeedListener(speed -> {  //获取实时网速
            if(!speed.equals("0 B/s")) {
                // 将网速同步到控制面板
                controlPanel.landscapeSpeedText.setText(speed);
                controlPanel.portraitSpeedText.setText(speed);
            }
            if (timeSlideEnabled) {
                updateTimeDisplay();
            }
        });
        playerManager.setPlayerStateListener(new PlayerHelper.PlayerListener() {
            @Override
            public void onComplete() {   //播放结束,进入下一条视频播放
                playNextRecord();
            }

            @Override
            public void onError() {   //加载错误
                logWithTag("PlayerState", "加载错误");
                playByScheme();
                AppConfig.isPlaying = false;
            }

            @Override
            public void onLoading() {   //正在加载视频
                logWithTag("PlayerState", "正在加载");
                AppConfig.isPlaying = false;
            }

            @Override
            public void onPlay() {   //已加载视频
                if(playing || !videoLoaded) {   //暂停播放视频状态下点击"播放"按钮开始播放视频
                    videoLoaded = true; //更新视频加载状态
                    logWithTag("PlayerState", "开始播放");
                    playing = true; //更新视频播放状态
                    AppConfig.isPlaying = true; //实时通知外部:视频播放开始
                    if(seekPending){    //滑动时间轴获取到指定视频,将视频跳转到指定时间点播放
                        seekPending = false;
                        // Example: seekRatio 0.25 with a 2,400,000 ms video seeks to 600,000 ms.
                        seekPosition = (int) (seekRatio * playerManager.getDuration());
                        playerManager.seekTo(seekPosition); //播放视频跳转到指定时间点
                        logWithTag("PlayerState", "跳秒到seekTo() ==> " + seekPosition);
                    } else if(resumePending){   //视频暂停播放后,点击"播放"按钮,继续播放视频,播放进度跳转到之前的进度
                        resumePending = false;
                        playerManager.seekTo(seekPosition); //播放视频跳转到指定时间点
                        logWithTag("PlayerState", "继续播放,跳秒到seekTo() ==> " + seekPosition);
                    }
                    loadingLayout.setVisibility(View.GONE);
                    loadingView.stopAnimation();
                    controlPanel.refreshPlayButtons();
                } else {    //暂停播放视频状态下未点击"播放"按钮,只加载视频,不播放
                    logWithTag("PlayerState", "已加载视频,在未播放状态下点击了\"暂停\"按钮,暂停播放");
                    AppConfig.isPlaying = false;    //实时通知外部:视频播放暂停
                    playing = false; //更新视频播放状态
                    playerManager.stop();
                }
            }
        });
        playerManager.setOnErrorListener((what, extra) -> logWithTag("PlayerState", "加载错误:" + extra));
    }

    /** 播放结束,进入下一条视频播放 */
    private void playNextRecord() {
        AppConfig.isPlaying = false;
        logWithTag("PlayerState", currentRecordIndex + "播放结束");
        // Records play from higher to lower index. After index 0 the decrement gives -1 and
        // nothing more is loaded. The id is requested before recordInfo changes, since playVideo
        // needs only the id.
        currentRecordIndex -= 1;
        logWithTag("PlayerState","继续播放下一个文件" + currentRecordIndex);
        if(currentRecordIndex >= 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingView.startAnimation();//开启加载动画
            playVideo(allRecords.get(currentRecordIndex).getId()); //加载新视频
            recordInfo = allRecords.get(currentRecordIndex);  //将播放的视频设置成当前视频
            bindRecordInfo();
        }
    }

    private TextView timeSelectText;

    /**
     * Shows the current record's name, type and size, formatted by FileSizeUtils.
     */
    private void bindRecordInfo() {
        recordNameText.setText(recordInfo.getName());
        recordTypeText.setText(recordInfo.getFileType());
        recordSizeText.setText(FileSizeUtils.format(recordInfo.getSize()));
    }

    /**
     * Starts the first load by requesting the address of the record passed in the intent, using
     * deviceCode and recordInfo from readExtras.
     */
    @Override
    public void setContext(Context mContext) {
        ///获取需要播放的视频
        playVideo(recordInfo.getId());
    }

    private String videoUrl;

    private ApiCallbacks.VideoUrlCallback<Activity> requestHelper;

    /**
     * 播放视频
     *
     */
    public void playVideo(String fileId) {

        // The request runs on a new thread and this returns at once; the result arrives at
        // TaskHandlerCallBack through requestHelper. Without network only a toast is shown. A
        // missing token also stops the loader animation.
        if(AlvaviaApp.networkAvailable) {
            Map<String,String> map = new HashMap<>();
            if (AppConfig.authResult != null && StringUtils.isNotEmpty(AppConfig.authResult.accessToken)) {
                map.put("accessToken", AppConfig.authResult.accessToken);
                map.put("deviceCode", deviceCode);
                map.put("id", fileId);
                map.put("fileType", "0");
                ///开启网络请求获取视频播放链接
                new Thread(() -> {
                    commonManager.requestRecordPlayUrl(map, requestHelper);
                }).start();
            } else {
                loadingView.stopAnimation();
                showToast("获取播放地址失败");
                logDebug("获取播放地址失败,缺少相关参数");
            }
        } else {
            showToast("当前网络不可用,请检查网络!");
        }
    }

    /**
     * 控制面板
     */
    private PlayControlPanel controlPanel;

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // 播放当前选取的录像
            case R.id.tv_player_record: {
                findView(R.id.tv_choose_record).setBackgroundResource(R.drawable.shape_stroke_298cff_soild_white);
                ((TextView)findView(R.id.tv_choose_record)).setTextColor(getColor(R.color.color_298cff));
                ((TextView)findView(R.id.tv_choose_record)).setText("选取录像");
                timeSlideEnabled = true;                //开启时间轴滑动状态
                timeRuleView.setScaleSlide(false); //取消时间轴固定刻度
                // Both tests are needed: the time must come from a finished slide, so pressing
                // play while the rule still moves only shows the hint.
                if (!stopSliding || selectedTime == -1) {
                    showToast("请从时间轴中选择需要播放的录像,并在时间轴停止滑动后点击播放");
                    break;
                }
                // 1. 判断所选时间点当前录像是否存在:
                // 是: 则跳转到指定时间播放
                String startTime = recordInfo.getName().substring(0, 14);
                // Characters 15 to 28 hold the end stamp, with one separator after the start
                // stamp; both become seconds as in initView.
                String endTime = recordInfo.getName().substring(15, 29);
                String startTimeFormat = DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "hour")
                        + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "minute")
                        + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "seconds");
                int startSecond = DateUtils.timeToSeconds(startTimeFormat, "HH:mm:ss");
                String endTimeFormat = DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "seconds");
                int endSecond = DateUtils.timeToSeconds(endTimeFormat, "HH:mm:ss");
                // Bounds are exclusive, so a time exactly on the current record's start or end
                // second falls through to the search below. The seek goes to whichever player the
                // scheme selects.
                if (selectedTime > startSecond && selectedTime < endSecond) {
                    showToast("正在播放所选录像");
                    computeSeekPosition(startSecond, endSecond);
                    logWithTag("PlayerState", "正在播放所选录像,跳秒到所选时间点" + seekPosition);
                    seekTo(seekPosition);
                    break;
                }

                // 2. 否：
                // 判断所选时间点在哪一段录像范围内:
                // 是:获取该段录像id,加载该录像并播放,播放后跳转到指定时间
                // 否:重新选择时间点，直到所选时间点在某一录像时间段内
                for (int i = 0; i < allRecords.size(); i++) {
                    // Every record is tested the same way; the current one fails again, so the
                    // first other record whose span holds the time is loaded. For example, with
                    // selectedTime 30900, a record spanning 30600 to 31200 matches.
                    startTime = allRecords.get(i).getName().substring(0, 14);
                    endTime = allRecords.get(i).getName().substring(15, 29);
                    startTimeFormat = DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "seconds");
                    startSecond = DateUtils.timeToSeconds(startTimeFormat, "HH:mm:ss");
                    endTimeFormat = DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "seconds");
                    endSecond = DateUtils.timeToSeconds(endTimeFormat, "HH:mm:ss");
                    if (selectedTime > startSecond && selectedTime < endSecond) {    //所选时间在该录像时间段内
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingView.startAnimation();//开启加载动画
                        seekPending = true; //获取到需要播放的视频,等待触发播放,并直接跳转到指定时间点
                        // recordInfo and the labels change right after the request starts.
                        // seekPending makes the first play event of the new video perform the
                        // jump.
                        playVideo(allRecords.get(i).getId());
                        recordInfo = null;
                        recordInfo = allRecords.get(i);
                        bindRecordInfo();
                        // The fraction must be set here, before onPlay runs with seekPending set, or
                        // the jump would use a stale value. playVideo only starts a background
                        // request, so onPlay cannot have fired yet; the new video's length scales it.
                        computeSeekPosition(startSecond, endSecond);
                        currentRecordIndex = i;
                        return;
                    }
                }
                //所有录像时间段都没有所选时间点
                selectedTime = -1;
                showToast("暂无当前所选时间点的录像记录");
                break;
            }
            // 选取录像
            case R.id.tv_choose_record: {
                // 是否点击选取录像
                if (chooseMode) {   //选取录像中,点击取消选取,时间轴不可滑动,播放视频
                    findView(R.id.tv_choose_record).setBackgroundResource(R.drawable.shape_stroke_298cff_soild_white);
                    ((TextView)findView(R.id.tv_choose_record)).setTextColor(getColor(R.color.color_298cff));
                    ((TextView)findView(R.id.tv_choose_record)).setText("选取录像");
                    timeSlideEnabled = true;                //开启时间轴滑动状态
                    timeRuleView.setScaleSlide(false); //取消时间轴固定刻度
                } else {            //非选取录像中,点击选取录像,时间轴可以滑动,吸附固定刻度
                    findView(R.id.tv_choose_record).setBackgroundResource(R.drawable.shape_solid_298cff);
                    ((TextView)findView(R.id.tv_choose_record)).setTextColor(getColor(R.color.color_white));
                    ((TextView)findView(R.id.tv_choose_record)).setText("取消选取");
                    timeSlideEnabled = false;                //关闭时间轴滑动状态
                    timeRuleView.setScaleSlide(true); //设置时间轴固定刻度
                }
                chooseMode = !chooseMode;
                break;
            }
            case R.id.btn_realplay_portrait_play_stop:     //点击暂停按钮
            case R.id.btn_realplay_landscape_play_stop:
                try {
                    if (playing) {  //正在播放,点击按钮后执行暂停
                        resumePending = false;

                        // 计算暂停后按钮,记录需要跳转的时间点
                        Integer originPosition = currentPosition() / 1000; //转换成:播放进度=当前视频进度/1000ms
                        String startTime = recordInfo.getName().substring(0, 14);
                        String endTime = recordInfo.getName().substring(15, 29);
                        String startTimeFormat = DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "seconds");
                        int startSecond = DateUtils.timeToSeconds(startTimeFormat, "HH:mm:ss");
                        String endTimeFormat = DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "seconds");
                        int endSecond = DateUtils.timeToSeconds(endTimeFormat, "HH:mm:ss");
                        Integer originDuration = endSecond - startSecond; //播放进度 = 视频结束时间 - 视频开始时间
                        // Example: position 150,400 ms becomes 150 s, the name span is 600 s and
                        // duration is 600,000 ms, so the ratio is 0.25 and seekPosition is 150,000
                        // ms. Milliseconds below a whole second are dropped by the integer
                        // division.
                        seekPosition = (int) (((float) originPosition / originDuration) * duration());

                        logWithTag("PlayerState", "点击\"暂停\",停止视频播放");
                        playing = false;    //更新视频播放状态
                        AppConfig.isPlaying = false;  //实时通知外部:视频播放暂停
                        controlPanel.refreshPlayButtons();
                        // Pausing stops the ijk player instead of pausing it, so resuming reloads the
                        // stream through playByScheme and then seeks back to seekPosition; an http
                        // recording's VideoView pauses in place.
                        if (scheme.equals("http")) {
                            videoView.pause();
                        } else {
                            playerManager.stop();//暂停播放
                        }
                    } else { //已暂停,点击按钮后执行播放
                        loadingLayout.setVisibility(View.VISIBLE);
                        loadingView.startAnimation();//开启加载动画

                        // A press while a resumed video still reloads pauses it: it only marks the
                        // video as loaded, so the reload's onPlay stops the player. Before the first
                        // load completes nothing is resumed, so that press plays.
                        boolean reloading = resumePending;
                        // resumePending makes the next play event of the reload seek back to
                        // seekPosition.
                        resumePending = true;
                        if (!videoLoaded && reloading) {    // 未加载视频,直接跳过加载视频步骤
                            logWithTag("PlayerState", "暂未加载视频,点击\"暂停\",不加载视频");
                            videoLoaded = true; //已加载视频
                            AppConfig.isPlaying = false;    //实时通知外部:视频播放暂停
                            controlPanel.refreshPlayButtons();
                        } else { //已加载视频,重新加载视频播放
                            videoLoaded = false; //切换视频加载状态
                            logWithTag("PlayerState", "点击\"暂停\"后重新点击\"播放\"按钮,加载视频");
                            playByScheme();
                            AppConfig.isPlaying = true;  //实时通知外部:视频播放开始
                            controlPanel.refreshPlayButtons();
                        }
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
                break;
            case R.id.btn_realplay_landscape_screenshot: // 横屏截屏
            case R.id.btn_realplay_portrait_screenshot: // 竖屏截屏
                // 判断视频是否正在播放
                if (playing) { // 执行截屏操作
                    takeScreenshot();
                } else { // 提示未播放视频
                    showToast("当前视频暂未播放,暂时无法截图");
                }
                break;
            case R.id.btn_realplay_landscape_sound:
            case R.id.btn_realplay_portrait_sound:   //点击声音
                // Flips between "0" and "1"; the panel then redraws the sound buttons from this
                // shared value.
                AppConfig.soundState = AppConfig.soundState.equals("0") ? "1" : "0";
                controlPanel.refreshSoundButtons();
                break;
            case R.id.btn_realplay_portrait_fullscreen:    //点击切换屏幕
                controlPanel.toggleOrientation();
                break;
        }
    }
    private void takeScreenshot() {
        // Both storage permissions are requested on each screenshot. The callback's third value is
        // 0 when all are granted, which saves the shot, and 1 otherwise, which offers the settings
        // dialog with request code settingsRequestCode.
        PermissionRequester.withActivity(RecordPlayActivity.this)
                .requestPermissions(permissionRequestCode, permissions)
                .setCallback(((permissionHelper, callBackCode, requestCode) -> {
                    if (permissionRequestCode == callBackCode) {
                        if (requestCode == 0) {
                            logWithTag(className,"已全部授权,保存图片到图库");
                            saveScreenshot();
                        } else if(requestCode == 1) {
                            permissionHelper.showSettingsDialog(settingsRequestCode)
                                    .setCancelListener(() -> logWithTag(className,"取消相关授权,未全部授权"));
                        }
                    }
                }));
    }

    public void saveScreenshot() {

        // The file name is the current time to the second plus "_record.jpeg", so two shots taken
        // in the same second write the same file.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);//设置日期格式
        String time = df.format(new Date());// new Date()为获取当前系统时间
        mScreenshotFileName = time + "_record.jpeg";

        switch (scheme) {
            case "http":
                //使用系统MediaMetadataRetriever截取帧
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(videoUrl);
                //getFrameAtTime()中的参数表示要获取的图像时间点
                //videoView.getCurrentPosition()获取的单位为 ms(毫秒), 因此需要 * 1000 转换成 us(微秒)
                mScreenshotBitmap = media.getFrameAtTime(videoView.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    media.release();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            case "https":
                // The ijk player supplies its current frame directly.
                mScreenshotBitmap = playerManager.getCurrentFrame();
                break;
            default:
                break;
        }
        if(mScreenshotBitmap == null) {
            showToast("截图失败");
        } else {
            // 存图片前存在性校验
            File cropFile = new File(mScreenshotDir);
            // A failed mkdirs only shows a toast. The write below is still attempted and, if the
            // folder is absent, ends in the save-failed toast.
            if (!cropFile.exists()) {
                boolean folderCreateFlag = cropFile.mkdirs();
                if (!folderCreateFlag) {
                    showToast("创建图片路径文件夹失败");
                }
            }
            // 保存到本地,并通知刷新图库
            File photoFile = new File(cropFile, mScreenshotFileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(photoFile);
                // JPEG at quality 100, written to the screenshot folder.
                mScreenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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

            try {
                // Also registers the saved image with MediaStore Images under the same name. A
                // failure here is only logged.
                MediaStore.Images.Media.insertImage(getContentResolver(), photoFile.getAbsolutePath(), mScreenshotFileName, null);
            } catch (FileNotFoundException e) {
                ThrowableExtension.printStackTrace(e);
                logDebug("截图插入图库失败");
            }

            // Android4.4以上版本通知刷新图库
            try {
                // From API 19 the single file is scanned and its URI broadcast; earlier versions
                // broadcast a mount event for the folder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MediaScannerConnection.scanFile(RecordPlayActivity.this,
                            new String[]{photoFile.getAbsolutePath()}, null,
                            (path, uri) -> {
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(uri);
                                RecordPlayActivity.this.sendBroadcast(mediaScanIntent);
                            });
                } else {
                    String relationDir = photoFile.getParent();
                    File takePhotoFile = new File(relationDir);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(takePhotoFile.getAbsoluteFile())));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                logDebug("图库刷新失败");
            }
        }
    }
    @Override
    public boolean handleTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * 获取播放地址的请求结果回调
     */
    class TaskHandlerCallBack implements TaskHandler.TaskCallback
    {

        /**
         * msg.arg1 selects the failure. -6 shows the re-login popup, whose choice 1 logs out; -1
         * shows the text carried in msg.obj. Other codes only stop the loader.
         */
        @Override
        public void onFailure(Object object, Message msg) {
            loadingView.stopAnimation();
            try {
                switch (msg.arg1) {
                    case -6:
                        // 提示需要重新登陆的弹窗
                        String tips = "当前账号token已失效,需重新登录";
                        if(tokenDialog == null) {
                            tokenDialog = new CurrencyPopup(findView(R.id.rl_video_play_layout), RecordPlayActivity.this, tips, true);
                        }
                        tokenDialog.show(false);
                        tokenDialog.setChoiceListener(clickType -> {
                            if (clickType == 1) {
                                logout();
                            }
                        });
                        break;
                    case -1: {
                        String errTips = (String) msg.obj;
                        ToastUtils.show((RecordPlayActivity) object, errTips, 200);
                        break;
                    }
                    default:
                        break;
                }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        public void onSuccess(Object object, Message msg) {
            // Only arg1 0 is handled, with a RealVideoUrlBean in msg.obj. An empty decrypted URL
            // keeps the previous videoUrl and just shows a toast.
            switch (msg.arg1) {
                case 0: {
                    try {
                        RealVideoUrlBean realVideoUrlBean = (RealVideoUrlBean) msg.obj;
                        if (realVideoUrlBean == null || !StringUtils.isNotEmpty(realVideoUrlBean.getDecryptedUrl())) {
                            showToast("暂未获取到视频地址");
                        } else {
                            videoUrl = realVideoUrlBean.getDecryptedUrl();
                            playByScheme();
                        }


                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onComplete(Object object, Message msg) {

        }
    }

    private void playByScheme() {
        // Uses only videoUrl and the flags, so first play, error retry, resume after pause and the
        // onResume reload all go through here. An empty videoUrl does nothing.
        if(StringUtils.isNotEmpty(videoUrl)) {
            // Only an address starting with "https" goes to the ijk player; any other prefix is
            // handed to the VideoView.
            if(videoUrl.startsWith("https")) {   //https协议走ijkplayer
                scheme = "https";
            } else {    //http协议走videoView
                scheme = "http";
            }
            switch (scheme) {
                case "http":  // Default Android media player
                    logWithTag("playerType", "videoView");
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(videoUrl);
                    videoView.start();
                    // VideoView applies a seek made before it is prepared once it is prepared; a
                    // seek into another record waits for that record's length (the info listener)
                    if (resumePending) {
                        resumePending = false;
                        videoView.seekTo(seekPosition);
                    }
                    break;
                case "https":
                    logWithTag("playerType", "IjkVideoView");
                    // The current PlayerHelper is stopped and replaced before the new address is
                    // played.
                    playerManager.stop();
                    initPlayer();
                    playerManager.play(videoUrl);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and returns false without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the activity so onResume reloads, then stops the ijk player. The VideoView was
        // already paused in onPause.
        returnedFromBackground = true;
        SystemUiHelper.clearInstance();
        // APP切换到后台时，切断视频播放释放资源
        logWithTag("videoPlay", "进入onStop()生命周期,界面不可见,关闭视频播放释放资源");
        playerManager.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses both players and closes whichever of the panel's three popups is showing.
        playerManager.onPause();
        if (videoView.canPause()) {
            videoView.pause();
        }
        if (controlPanel.portraitPopup != null && controlPanel.portraitPopup.isShowing()) {
            controlPanel.portraitPopup.dismiss();
        }
        if (controlPanel.landscapePopup != null && controlPanel.landscapePopup.isShowing()) {
            controlPanel.landscapePopup.dismiss();
        }
        if (controlPanel.lockPopup != null && controlPanel.lockPopup.isShowing()) {
            controlPanel.lockPopup.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared playing flag and lets PlayerHelper release its player.
        AppConfig.isPlaying = false;  //更新视频播放状态
        playerManager.onDestroy();
        // 关闭重力感应器,不再持有本页面
        controlPanel.disablePortraitListener();
        controlPanel.disableLandscapeListener();
    }

    // 根据所选时间和跳秒找到对应的播放进度
    private void computeSeekPosition(int startSecond, int endSecond) {
        // Maps the chosen time to the same fraction of the video. Example: start 30600, end 31200
        // and selectedTime 30900 give 300 of 600 s, so the ratio is 0.5; with a 1,200,000 ms
        // duration, seekPosition is 600,000 ms.
        Integer currentTime = selectedTime - startSecond;
        Integer totalPlayTime = endSecond - startSecond;
        float ratio = (((float) currentTime / totalPlayTime));
        // getDuration is read from whichever player is current at the time of this call. In the
        // branch that loads another record it still belongs to the previous video, so that jump
        // scales seekRatio by the new video's length once it has loaded.
        seekRatio = ratio;
        seekPosition = (int) (ratio * duration());
        logWithTag("mSelectTimePoint", "startSecond ==> " + startSecond);
        logWithTag("mSelectTimePoint", "endSecond ==> " + endSecond);
        logWithTag("mSelectTimePoint", "endSecond - startSecond ==> " + (endSecond - startSecond));
        logWithTag("mSelectTimePoint", "endSecond - mSelectCurrentTime ==> " + (endSecond - selectedTime));
        logWithTag("mSelectTimePoint", "mPlayerManager.getDuration() ==> " + playerManager.getDuration());
        logWithTag("mSelectTimePoint", "占比 ==> " + ratio);
        logWithTag("mSelectTimePoint", "mSelectCurrentTime ==> " + selectedTime);
        logWithTag("mSelectTimePoint", "mSelectTimePoint ==> " + seekPosition);
    }

    // An http record plays in the VideoView, an https one in the ijk player: position, length and seeks come from
    // the one in use.
    private int currentPosition() {
        // Both players report positions and durations in milliseconds; callers divide by 1000
        // where they need seconds.
        return scheme.equals("http") ? videoView.getCurrentPosition() : playerManager.getCurrentPosition();
    }

    private int duration() {
        return scheme.equals("http") ? videoView.getDuration() : playerManager.getDuration();
    }

    private void seekTo(int msec) {
        if (scheme.equals("http")) {
            videoView.seekTo(msec);
        } else {
            playerManager.seekTo(msec);
        }
    }

    // 更新UI显示的播放时间
    private void updateTimeDisplay() {
        // Time shown is the record's start second plus the playing position in whole seconds.
        // Example: start 30600 and position 125,400 ms give 30725, which sets both the text and
        // the rule.
        String startTime = recordInfo.getName().substring(0, 14);
        String startTimeFormat = DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "minute") + ":" +DateUtils.getTimePoint(startTime, "yyyyMMddHHmmss", "seconds");
        int startSecond = DateUtils.timeToSeconds(startTimeFormat, "HH:mm:ss"); // 当前视频片段开始秒
        String endTime = recordInfo.getName().substring(15, 29);
        String endTimeFormat = DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "hour") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "minute") + ":" + DateUtils.getTimePoint(endTime, "yyyyMMddHHmmss", "seconds");
        int endSecond = DateUtils.timeToSeconds(endTimeFormat, "HH:mm:ss"); //  当前视频片段结束秒
        int currentPisition = currentPosition() / 1000; //视频进度
        timeSelectText.setText(DateUtils.secondsToTimeString(startSecond + currentPisition));
        // 根据当前播放视频的进度更新时间轴显示的刻度
        timeRuleView.setCurrentTime(startSecond + currentPisition);
    }


}
