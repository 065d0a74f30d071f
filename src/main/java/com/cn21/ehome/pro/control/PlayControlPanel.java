/*
 * Builds and shows the playback control popups: a bottom bar in portrait, and in landscape a
 * bottom bar plus a floating lock button. It switches the screen between those modes. Orientation
 * has two drivers. The sensor listener from startOrientationListener rotates the activity when the
 * device angle enters a band. toggleOrientation, bound to the fullscreen and quit buttons, flips
 * the mode by hand. They share currentOrientation, requestedOrientation, isFullscreen and
 * isScreenLocked. Both init methods must run before the toggle and refresh methods, because they
 * create the popups and buttons those methods use. The activity must be a RecordPlayActivity,
 * since the layout code casts to it.
 */
package com.cn21.ehome.pro.control;

import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.helper.SystemUiHelper;
import com.cn21.ehome.pro.x_activity.RecordPlayActivity;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_utils.DensityUtils;
import com.cn21.ehome.pro.x_utils.SpUtils;
import com.cn21.ehome.pro.x_config.AppConfig;

public class PlayControlPanel {
    /**
     * 控制区
     */
    public PopupWindow portraitPopup;
    public PopupWindow landscapePopup;
    public PopupWindow lockPopup;

    private Button portraitFullscreenButton;
    private Button portraitSoundButton;
    public TextView portraitSpeedText;

    private Button landscapeSoundButton;
    public TextView landscapeSpeedText;
    public TextView channelNameText;
    private Button quitFullscreenButton;

    /**
     * 依赖区
     */
    private BaseActivity activity;
    /**
     * Backed by the "mediaType" preferences file; read for the last chosen stream quality.
     */
    private SpUtils preferences;

    /**
     * 控制栏区域资源
     */
    private Button portraitPlayButton, portraitScreenshotButton, portraitQualityButton;
    private Button landscapePlayButton, landscapeScreenshotButton, landscapeQualityButton;
    private OrientationEventListener portraitOrientationListener,
            landscapeOrientationListener;

    /**
     * 私有数据区
     */
    private String videoQuality = "1";

    /**
     * Last orientation applied or recorded from the sensor; the sensor listeners compare each
     * reading against it and act only when the band differs.
     */
    private ScreenOrientation currentOrientation = ScreenOrientation.PORTRAIT; // 记录方向传感器走向
    /**
     * Set by toggleOrientation to the mode it switched to; each sensor-driven rotation sets it
     * back to NONE, so the next manual toggle works from currentOrientation.
     */
    private ScreenOrientation requestedOrientation = ScreenOrientation.NONE; // 记录用户屏幕走向
    /**
     * Orientation captured at the moment the screen is locked, and restored into
     * currentOrientation on unlock.
     */
    private ScreenOrientation lockedOrientation = ScreenOrientation.NONE;
    /**
     * True while the landscape styling is applied; toggleControls uses it to choose which popups
     * to toggle.
     */
    private boolean isFullscreen = false;
    public boolean isReady = false;
    private boolean autoRotateEnabled = true;
    private boolean isLoading = false;
    private boolean isScreenLocked = false;

    public PlayControlPanel(BaseActivity activity) {
        this.activity = activity;
        this.preferences = SpUtils.getInstance(this.activity, "mediaType");
    }

    public void initPortraitControls() {
        // 屏幕方向切换准备
        View pw_portrait_controlview = LayoutInflater.from(this.activity).inflate(R.layout.popup_realplay_portrait_control, null);
        // 50dp converted to pixels for the bar height, e.g. 150px at a density of 3.
        int height = DensityUtils.dpToPx(this.activity, 50.0F);
        // The bar spans the full width at 50dp high.
        this.portraitPopup = new PopupWindow(pw_portrait_controlview, ViewGroup.LayoutParams.MATCH_PARENT, height);
        this.portraitPlayButton = pw_portrait_controlview.findViewById(R.id.btn_realplay_portrait_play_stop);
        this.portraitFullscreenButton = pw_portrait_controlview.findViewById(R.id.btn_realplay_portrait_fullscreen);
        this.portraitScreenshotButton = pw_portrait_controlview.findViewById(R.id.btn_realplay_portrait_screenshot);
        this.portraitSoundButton = pw_portrait_controlview.findViewById(R.id.btn_realplay_portrait_sound);
        this.portraitQualityButton = pw_portrait_controlview.findViewById(R.id.btn_realplay_portrait_videoquality);
        this.portraitSpeedText = pw_portrait_controlview.findViewById(R.id.tv_realplay_portrait_playspeed);

        // 竖屏绑定控制事件（活动内交互）
        this.portraitScreenshotButton.setOnClickListener(this.activity);
        this.portraitPlayButton.setOnClickListener(this.activity);
        // Only the fullscreen button is handled here; the other buttons forward their clicks to
        // the activity's own click handler.
        this.portraitFullscreenButton.setOnClickListener(v -> {
            toggleOrientation();
        });
        this.portraitSoundButton.setOnClickListener(this.activity);
        this.portraitQualityButton.setOnClickListener(this.activity);

        // 不显示竖屏码流切换按钮
        this.portraitQualityButton.setVisibility(View.GONE);

        // 竖屏码流保持上一次切换后类型
        String clarity = (String) preferences.get("videoQuality", "-1");

        // "-1" is the default returned when no quality has been saved, so the app-wide default
        // applies instead.
        if (clarity.equals("-1")) {
            clarity = AppConfig.videoQuality;
        }

        // "0" shows the high-definition label; every other value shows the standard label.
        if (clarity.equals("0")) {
            this.portraitQualityButton.setText("高清");
        } else {
            this.portraitQualityButton.setText("标清");
        }
    }

    public void initLandscapeControls() {
        // 横屏模式弹窗准备
        View pw_landscape_controlview = LayoutInflater.from(this.activity).inflate(R.layout.popup_realplay_landscape_control, null);
        int height = DensityUtils.dpToPx(this.activity, 50.0F);
        this.landscapePopup = new PopupWindow(pw_landscape_controlview, ViewGroup.LayoutParams.MATCH_PARENT, height);
        this.landscapePlayButton = pw_landscape_controlview.findViewById(R.id.btn_realplay_landscape_play_stop);
        this.landscapeSoundButton = pw_landscape_controlview.findViewById(R.id.btn_realplay_landscape_sound);
        this.landscapeScreenshotButton = pw_landscape_controlview.findViewById(R.id.btn_realplay_landscape_screenshot);
        this.landscapeQualityButton = pw_landscape_controlview.findViewById(R.id.btn_realplay_landscape_videoquality);
        this.landscapeSpeedText = pw_landscape_controlview.findViewById(R.id.tv_realplay_landscape_playspeed);
        this.channelNameText = pw_landscape_controlview.findViewById(R.id.tv_realplay_channel_name);
        this.quitFullscreenButton = pw_landscape_controlview.findViewById(R.id.btn_realplay_quit_fullscreen);

        // Quit-fullscreen uses the same toggle, so it returns to portrait exactly as the portrait
        // fullscreen button leaves it.
        this.quitFullscreenButton.setOnClickListener(v -> toggleOrientation());
        this.landscapeScreenshotButton.setOnClickListener(this.activity);
        this.landscapePlayButton.setOnClickListener(this.activity);
        this.landscapeSoundButton.setOnClickListener(this.activity);
        this.landscapeQualityButton.setOnClickListener(this.activity);

        // 不显示横屏码流切换按钮
        this.landscapeQualityButton.setVisibility(View.GONE);
        // 横屏码流保持上一次切换后类型
        String clarity = (String) this.preferences.get("videoQuality", "-1");

        if (clarity.equals("-1")) {
            clarity = AppConfig.videoQuality;
        }

        if (clarity.equals("0")) {
            this.landscapeQualityButton.setText("高清");
        } else {
            this.landscapeQualityButton.setText("标清");
        }

        // 屏幕锁定按钮
        int btn_lockscreen_size = DensityUtils.dpToPx(this.activity, 45.0F);
        // Created in code rather than inflated, and final so the click lambda can swap its own
        // background.
        final Button btn_landscape_lockscreen = new Button(this.activity);
        btn_landscape_lockscreen.setLayoutParams(new ViewGroup.LayoutParams(btn_lockscreen_size, btn_lockscreen_size));
        btn_landscape_lockscreen.setBackgroundResource(R.drawable.icon_realplay_unlockscreen);

        // Locking swaps the acting sensor listener for one that only records orientation, so the
        // screen stays put; unlocking restores the rotating listener, from the orientation it last
        // applied so that a turn made while locked rotates the screen, and the bottom bar.
        btn_landscape_lockscreen.setOnClickListener(v -> {
            if (isScreenLocked) {
                btn_landscape_lockscreen.setBackgroundResource(R.drawable.icon_realplay_unlockscreen);
                disableLandscapeListener();
                // Example: locked in LANDSCAPE, the device is turned upright and the recording
                // listener sets PORTRAIT; restoring LANDSCAPE here makes the first upright
                // reading, say 10°, differ and rotate.
                currentOrientation = lockedOrientation;
                // 重新打开重力感应器
                startOrientationListener();
                isScreenLocked = false;
                // Brings back the bottom bar that locking dismissed.
                if ((landscapePopup != null) && (!landscapePopup.isShowing())) {
                    landscapePopup.showAtLocation(((RecordPlayActivity) activity).playViewLayout, Gravity.BOTTOM, 0, 0);
                }
            } else {
                btn_landscape_lockscreen.setBackgroundResource(R.drawable.icon_realplay_lockscreen);
                // portrait方向 重力感应器
                disablePortraitListener();
                lockedOrientation = currentOrientation;
                // landscape方向 重力感应器
                enableLandscapeListener();
                isScreenLocked = true;
                if ((landscapePopup != null) && (landscapePopup.isShowing())) {
                    landscapePopup.dismiss();
                }
            }
        });

        // The lock popup wraps just the button, at the same square size.
        this.lockPopup = new PopupWindow(btn_landscape_lockscreen, btn_lockscreen_size, btn_lockscreen_size);
    }

    /**
     * 关闭landscape方向屏幕 重力感应器
     */
    public void disableLandscapeListener() {
        if (this.landscapeOrientationListener != null) {
            this.landscapeOrientationListener.disable();
            this.landscapeOrientationListener = null;
        }
    }

    /**
     * 关闭portrait方向屏幕 重力感应器
     */
    public void disablePortraitListener() {
        if (this.portraitOrientationListener != null) {
            this.portraitOrientationListener.disable();
            this.portraitOrientationListener = null;
        }
    }

    /**
     * landscape 方向屏幕 重力感应器（锁屏时仅记录方向）
     */
    private void enableLandscapeListener() {
        // Unlike the listener from startOrientationListener, this one only updates
        // currentOrientation and never rotates the activity or changes styling.
        this.landscapeOrientationListener = new OrientationEventListener(this.activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles are in degrees. Readings of 30 or less, or 330 or more, count as
                // portrait, and so does -1, which the listener reports when the angle is unknown.
                // The gaps 31–59, 121–149, 211–239 and 301–329 leave the last value unchanged.
                if ((orientation > 30) && (orientation < 330)) {
                    // 反向竖屏模式下
                    if ((orientation >= 150) && (orientation <= 210)) {
                        currentOrientation = ScreenOrientation.REVERSE_PORTRAIT;
                    } else if ((orientation >= 60) && (orientation <= 120)) {
                        // 反向横屏模式下
                        currentOrientation = ScreenOrientation.REVERSE_LANDSCAPE;
                    } else if ((orientation >= 240) && (orientation <= 300)) {
                        // 横屏模式下
                        currentOrientation = ScreenOrientation.LANDSCAPE;
                    }
                } else {
                    // 纵屏处理
                    currentOrientation = ScreenOrientation.PORTRAIT;
                }
            }
        };

        this.landscapeOrientationListener.enable();
    }

    /**
     * 切换竖屏、横屏各自控制工具的可见性
     */
    public void toggleControls() {
        // In fullscreen the lock button's visibility decides, because the bottom bar stays hidden
        // while locked.
        if (this.isFullscreen) {
            if (this.lockPopup.isShowing()) {
                showLandscapePopups(false);
            } else {
                showLandscapePopups(true);
            }
        } else {
            // 竖屏下切换
            if (this.portraitPopup.isShowing()) {
                showPortraitPopup(false);
            } else {
                showPortraitPopup(true);
            }
        }
    }

    /**
     * 切换屏幕方向（横屏到竖屏转换，或是竖屏到横屏转换）
     */
    public void toggleOrientation() {
        // While locked, the buttons cannot rotate the screen.
        if (isScreenLocked) {
            return;
        }

        // After a manual toggle, the next toggle alternates from requestedOrientation. After a
        // sensor rotation, requestedOrientation is NONE, so the current sensor orientation decides
        // and reverse variants count with their family. For example, REVERSE_LANDSCAPE switches to
        // portrait.
        if (this.requestedOrientation != ScreenOrientation.NONE) {
            if (this.requestedOrientation == ScreenOrientation.PORTRAIT) {
                SystemUiHelper.create(this.activity).hideSystemUi();
                // currentOrientation is not updated here. Holding the device upright therefore
                // does not undo a manual switch to landscape; only a reading in a band different
                // from currentOrientation rotates again.
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                onEnterLandscape();
                this.requestedOrientation = ScreenOrientation.LANDSCAPE;
            } else if (this.requestedOrientation == ScreenOrientation.LANDSCAPE) {
                SystemUiHelper.create(this.activity).showSystemUi();
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                onEnterPortrait();
                this.requestedOrientation = ScreenOrientation.PORTRAIT;
            }
        } else if ((this.currentOrientation == ScreenOrientation.PORTRAIT)
                || (this.currentOrientation == ScreenOrientation.REVERSE_PORTRAIT)) {
            SystemUiHelper.create(this.activity).hideSystemUi();
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            onEnterLandscape();
            this.requestedOrientation = ScreenOrientation.LANDSCAPE;
        } else if ((this.currentOrientation == ScreenOrientation.LANDSCAPE)
                || (this.currentOrientation == ScreenOrientation.REVERSE_LANDSCAPE)) {
            SystemUiHelper.create(this.activity).showSystemUi();
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            onEnterPortrait();
            this.requestedOrientation = ScreenOrientation.PORTRAIT;
        }
    }

    /**
     * 启动屏幕方向传感器(处理切换方向的弹窗控件的默认显示)
     */
    public void startOrientationListener() {
        // A listener already running is stopped first, so only one drives the screen.
        disablePortraitListener();
        // 重力感应
        this.portraitOrientationListener = new OrientationEventListener(this.activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Same angle bands as enableLandscapeListener. Here each band change also sets the
                // activity orientation, applies the matching styling, and records the new
                // orientation.
                if ((orientation > 30) && (orientation < 330)) {
                    // 反向竖屏模式下
                    if ((orientation >= 150) && (orientation <= 210)) {
                        // Repeated readings in the same band do nothing, so the styling and system
                        // UI calls run once per change.
                        if (currentOrientation != ScreenOrientation.REVERSE_PORTRAIT) {
                            SystemUiHelper.create(activity).showSystemUi();
                            // Reverse portrait is treated as normal mode: the system UI is shown
                            // and portrait styling is applied.
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            onEnterPortrait();
                            currentOrientation = ScreenOrientation.REVERSE_PORTRAIT;
                            // Clears the manual request so that the sensor's choice becomes the
                            // base for the next toggle.
                            requestedOrientation = ScreenOrientation.NONE;
                        }
                    } else if ((orientation >= 60) && (orientation <= 120)) {
                        if (currentOrientation != ScreenOrientation.REVERSE_LANDSCAPE) {
                            SystemUiHelper.create(activity).hideSystemUi();
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            onEnterLandscape();
                            currentOrientation = ScreenOrientation.REVERSE_LANDSCAPE;
                            requestedOrientation = ScreenOrientation.NONE;
                        }
                    } else if ((orientation >= 240) && (orientation <= 300)) {
                        if (currentOrientation != ScreenOrientation.LANDSCAPE) {
                            SystemUiHelper.create(activity).hideSystemUi();
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            onEnterLandscape();
                            currentOrientation = ScreenOrientation.LANDSCAPE;
                            requestedOrientation = ScreenOrientation.NONE;
                        }
                    }
                } else {
                    // 纵屏处理
                    if (currentOrientation != ScreenOrientation.PORTRAIT) {
                        SystemUiHelper.create(activity).showSystemUi();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        onEnterPortrait();
                        currentOrientation = ScreenOrientation.PORTRAIT;
                        requestedOrientation = ScreenOrientation.NONE;
                    }
                }
            }
        };

        this.portraitOrientationListener.enable();
    }

    /**
     * 进入竖屏模式下的样式变化
     */
    private void onEnterPortrait() {
        // 普通样式下，恢复标题栏与底部白色区域，隐藏横屏控制区的悬浮窗
        this.isFullscreen = false;
        // Null checks guard views the activity may not have created yet.
        if (((RecordPlayActivity) this.activity).titleLayout != null) {
            ((RecordPlayActivity) this.activity).titleLayout.setVisibility(View.VISIBLE);
        }
        if (((RecordPlayActivity) this.activity).controlLayout != null) {
            ((RecordPlayActivity) this.activity).controlLayout.setVisibility(View.VISIBLE);
        }
        // Leaving fullscreen always dismisses both the landscape bar and the lock button.
        showLandscapePopups(false);
        // 维持原停止播放状态
        if (AppConfig.isPlaying) {
            // Re-syncs the portrait play icon from the global playing flag, which may have changed
            // while in landscape.
            this.portraitPlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_stop);
        } else {
            this.portraitPlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_play);
        }
        // 维持原音视频流类型
        if (this.videoQuality.equals("0")) {
            this.portraitQualityButton.setText("高清");
        } else if (this.videoQuality.equals("1")) {
            this.portraitQualityButton.setText("标清");
        }
    }

    /**
     * 进入横屏模式下的样式变化
     */
    private void onEnterLandscape() {
        // 全屏样式下，隐藏标题栏、底部白色区域以及控制区的悬浮窗
        this.isFullscreen = true;
        // 隐藏标题栏
        if (((RecordPlayActivity) this.activity).titleLayout != null) {
            ((RecordPlayActivity) this.activity).titleLayout.setVisibility(View.GONE);
        }
        // 隐藏底部白色区域
        if (((RecordPlayActivity) this.activity).controlLayout != null) {
            ((RecordPlayActivity) this.activity).controlLayout.setVisibility(View.GONE);
        }
        // 隐藏控制区的悬浮窗
        showPortraitPopup(false);

        // 全屏时显示码流类型
        if (this.videoQuality.equals("0")) {
            this.landscapeQualityButton.setText("高清");
        } else if (this.videoQuality.equals("1")) {
            this.landscapeQualityButton.setText("标清");
        }
    }

    // 竖屏模式下控制栏的显示与隐藏
    private void showPortraitPopup(boolean isToShow) {
        if (this.portraitPopup != null) {
            if (isToShow) {
                // showAsDropDown places the bar below the play view. A negative offset of the
                // bar's own height lifts it over the view's bottom edge, e.g. -150px for a 150px
                // bar.
                int yOffset = -this.portraitPopup.getHeight();
                this.portraitPopup.showAsDropDown(((RecordPlayActivity) this.activity).playViewLayout, 0, yOffset);
            } else {
                this.portraitPopup.dismiss();
            }
        }
    }

    // 横屏模式下控制栏与锁屏按钮的显示与隐藏
    private void showLandscapePopups(boolean isToShow) {
        if ((this.landscapePopup != null) && (this.lockPopup != null)) {
            if (isToShow) {
                // While locked, only the lock button is shown, so the user can still unlock.
                if (!this.isScreenLocked) {
                    this.landscapePopup.showAtLocation(((RecordPlayActivity) this.activity).playViewLayout, Gravity.BOTTOM, 0, 0);
                }
                // 19dp becomes the x offset, which with RIGHT gravity holds the button that far
                // from the right edge.
                int btn_lockscreen_marginright = DensityUtils.dpToPx(this.activity, 19.0F);
                this.lockPopup.showAtLocation(((RecordPlayActivity) this.activity).playViewLayout, Gravity.RIGHT | Gravity.CENTER_VERTICAL, btn_lockscreen_marginright, 0);
            } else {
                if (this.landscapePopup.isShowing()) {
                    this.landscapePopup.dismiss();
                }
                if (this.lockPopup.isShowing()) {
                    this.lockPopup.dismiss();
                }
            }
        }
    }

    /**
     * 刷新播放状态按钮
     */
    public void refreshPlayButtons() {
        // Both bars are updated together, so switching modes shows a consistent play state.
        if (AppConfig.isPlaying) {
            this.portraitPlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_stop);
            this.landscapePlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_stop);
        } else {
            this.portraitPlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_play);
            this.landscapePlayButton.setBackgroundResource(R.drawable.icon_realplay_landscape_play);
        }
    }

    /**
     * 刷新声音开关按钮
     */
    public void refreshSoundButtons() {
        // 声音开关按钮
        if (AppConfig.soundState.equals("0")) {
            this.portraitSoundButton.setBackgroundResource(R.drawable.icon_realplay_sound_normal);
            this.landscapeSoundButton.setBackgroundResource(R.drawable.icon_realplay_sound_normal);
        } else if (AppConfig.soundState.equals("1")) {
            this.portraitSoundButton.setBackgroundResource(R.drawable.icon_realplay_sound_close);
            this.landscapeSoundButton.setBackgroundResource(R.drawable.icon_realplay_sound_close);
        }
    }

    /**
     * NONE is used only by requestedOrientation and lockedOrientation to mean no orientation
     * recorded.
     */
    public enum ScreenOrientation {
        NONE,
        PORTRAIT,
        REVERSE_PORTRAIT,
        LANDSCAPE,
        REVERSE_LANDSCAPE
    }
}
