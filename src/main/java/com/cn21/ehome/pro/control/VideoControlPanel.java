/*
 * Builds the playback control bars for a video screen and switches the screen between a portrait
 * layout and a fullscreen landscape layout. One bar is for portrait, one for landscape, and a
 * small lock-button popup goes with the landscape bar; each is a PopupWindow placed over the
 * activity's playViewLayout. Most bar buttons hand their clicks to the activity, while the
 * fullscreen buttons call toggleFullscreen here. Two OrientationEventListeners share the
 * orientation fields: one applies device rotation, and the other only records it while the screen
 * is locked. Call showPortraitControls and showLandscapeControls before any toggle or update
 * method, since those methods dereference the buttons and popups they create.
 */
package com.cn21.ehome.pro.control;

import android.annotation.SuppressLint;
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
import com.cn21.ehome.pro.x_activity.VideoPlayActivity;
import com.cn21.ehome.pro.x_base.BaseActivity;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.DensityUtils;
import com.cn21.ehome.pro.x_utils.SpUtils;

//此功能用来控制视频回放时出现的PopupWindow控件
public class VideoControlPanel {

    /**
     * All three stay null until the matching show*Controls method runs. Those methods only build
     * the popups; setPortraitPopupVisible and setLandscapePopupVisible put them on screen.
     */
    public PopupWindow landscapePopup, portraitPopup, lockPopup;

    /**
     * NONE never describes a real screen state; forcedOrientation and lockedOrientation use it to
     * mean that no value is set.
     */
    public enum  Orientation{
        NONE,
        PORTRAIT,
        REVERSE_PORTRAIT,
        LANDSCAPE,
        REVERSE_LANDSCAPE,
    }
    /**
     * Preference store named "mediaType"; this class only reads its "videoQuality" key from it.
     */
    private SpUtils sp;
    /**
     * Receives most button clicks as their OnClickListener. It is also cast to VideoPlayActivity
     * for playViewLayout, titleLayout and controlLayout, so it must be that activity.
     */
    private BaseActivity activity;
    private Button btn_portrait_play_stop,btn_portrait_screenshot,btn_portrait_fullscreen,btn_portrait_sound,btn_portrait_videoquality;
    private Button btn_landscape_play_stop,btn_landscape_sound,btn_landscape_quality,btn_landscape_screenshot,btn_quitfullscreen;
    private TextView tv_landscape_playspeed,tv_portrait_playspeed,tv_channel_name;
    /**
     * The orientation auto-rotate last applied; while locked, the orientation the tracker last
     * sensed. Auto-rotate only acts when the sensed band differs from this value.
     */
    private Orientation currentOrientation = Orientation.PORTRAIT;
    /**
     * Set by toggleFullscreen and reset to NONE whenever auto-rotate applies an orientation. While
     * it is not NONE, toggleFullscreen flips based on it instead of on currentOrientation.
     */
    private Orientation forcedOrientation = Orientation.NONE;
    /**
     * Keeps the applied orientation across a lock, because the tracker overwrites
     * currentOrientation while locked.
     */
    private Orientation lockedOrientation = Orientation.NONE;
    /**
     * True only between applyLandscapeLayout and restorePortraitLayout.
     */
    private boolean isFullscreen = false;
    /**
     * Copied once when the panel is built; updatePlayButtons reads AppConfig.isPlaying directly
     * rather than this field.
     */
    public boolean isPlaying = AppConfig.isPlaying;
    private boolean isLocked = false;
    /**
     * Each disable method stops its listener and sets the field to null, so calling it again does
     * nothing.
     */
    private OrientationEventListener autoRotateListener,orientationTracker;

    public VideoControlPanel(BaseActivity mActivity){
        this.activity = mActivity;
        sp = SpUtils.getInstance(this.activity,"mediaType");
    }

    /**
     * Inflates the portrait bar at full width and 50dp high but does not show it. The quality
     * label comes from the saved "videoQuality" preference, or from AppConfig when the preference
     * reads "-1". The result is written back to AppConfig so the other label methods agree with
     * it. For example, with no preference saved and AppConfig at "1", the button shows 标清.
     */
    public void showPortraitControls(){
        View pw_portrait_controlview = LayoutInflater.from(this.activity).inflate(R.layout.popup_realplay_portrait_control, null);
        int btn_size = DensityUtils.dpToPx(this.activity,50.0F);
        portraitPopup = new PopupWindow(pw_portrait_controlview, ViewGroup.LayoutParams.MATCH_PARENT, btn_size);

        btn_portrait_play_stop = (Button) pw_portrait_controlview
                .findViewById(R.id.btn_realplay_portrait_play_stop);
        btn_portrait_fullscreen = (Button) pw_portrait_controlview
                .findViewById(R.id.btn_realplay_portrait_fullscreen);
        btn_portrait_screenshot = (Button) pw_portrait_controlview
                .findViewById(R.id.btn_realplay_portrait_screenshot);
        btn_portrait_sound = (Button) pw_portrait_controlview
                .findViewById(R.id.btn_realplay_portrait_sound);
        btn_portrait_videoquality = (Button) pw_portrait_controlview
                .findViewById(R.id.btn_realplay_portrait_videoquality);
        tv_portrait_playspeed = (TextView)pw_portrait_controlview
                .findViewById(R.id.tv_realplay_portrait_playspeed);

        // Fullscreen is handled here; the other four buttons go to the activity, which tells them
        // apart by view id.
        btn_portrait_fullscreen
                .setOnClickListener(v -> toggleFullscreen());
        btn_portrait_screenshot.setOnClickListener(activity);
        btn_portrait_play_stop.setOnClickListener(activity);
        btn_portrait_sound.setOnClickListener(activity);
        btn_portrait_videoquality.setOnClickListener(activity);

        String videoquality = (String) sp.get(
                "videoQuality", "-1");
        if (videoquality.equals("-1")) {
            videoquality = AppConfig.videoQuality;// 未设置过时使用全局的影像质量
        }
        AppConfig.videoQuality = videoquality;
        // Any value other than "0" shows 标清 here, whereas restorePortraitLayout and
        // updateQualityButtons only change the text for "0" or "1".
        if(AppConfig.videoQuality.equals("0")){
            btn_portrait_videoquality.setText("高清");
        }else{
            btn_portrait_videoquality.setText("标清");
        }
    }



    /**
     * Builds the landscape bar with the channel name, resolves quality the same way as the
     * portrait bar, and builds the lock button in code. The lock button is 45dp square and sits in
     * its own popup so it can stay visible while the bar is hidden.
     */
    public void showLandscapeControls(String playChannelname){
        View pw_landscape_controlview = LayoutInflater.from(this.activity).inflate(R.layout.popup_realplay_landscape_control, null);
        int btn_size = DensityUtils.dpToPx(this.activity,50.0F);
        landscapePopup = new PopupWindow(pw_landscape_controlview, ViewGroup.LayoutParams.MATCH_PARENT, btn_size);

        tv_channel_name = (TextView) pw_landscape_controlview
                .findViewById(R.id.tv_realplay_channel_name);
        tv_channel_name.setText(playChannelname);
        btn_landscape_play_stop = (Button) pw_landscape_controlview
                .findViewById(R.id.btn_realplay_landscape_play_stop);
        btn_landscape_sound = (Button) pw_landscape_controlview.findViewById(R.id.btn_realplay_landscape_sound);
        btn_landscape_screenshot = (Button) pw_landscape_controlview
                .findViewById(R.id.btn_realplay_landscape_screenshot);
        btn_landscape_quality = (Button) pw_landscape_controlview
                .findViewById(R.id.btn_realplay_landscape_videoquality);
        tv_landscape_playspeed = (TextView) pw_landscape_controlview
                .findViewById(R.id.tv_realplay_landscape_playspeed);
        btn_quitfullscreen = (Button) pw_landscape_controlview
                .findViewById(R.id.btn_realplay_quit_fullscreen);

        btn_quitfullscreen
                .setOnClickListener( v -> toggleFullscreen());
        btn_landscape_play_stop.setOnClickListener(activity);
        btn_landscape_screenshot.setOnClickListener(activity);
        btn_landscape_sound.setOnClickListener(activity);
        btn_landscape_quality.setOnClickListener(activity);

        String videoquality = (String) sp.get(
                "videoQuality", "-1");// 如果是找不到这个值的话，返回-1，说明没有设置过影像画质。
        if (videoquality.equals("-1")) {
            videoquality = AppConfig.videoQuality;
        }
        AppConfig.videoQuality = videoquality;
        if(AppConfig.videoQuality.equals("0")){
            btn_landscape_quality.setText("高清");
        }else {
            btn_landscape_quality.setText("标清");
        }

        int btn_lockscreen_size = DensityUtils.dpToPx(activity, 45.0F);
        final Button btn_landscape_lockscreen = new Button(activity);
        btn_landscape_lockscreen.setLayoutParams(new ViewGroup.LayoutParams(btn_lockscreen_size, btn_lockscreen_size));
        btn_landscape_lockscreen.setBackgroundResource(R.drawable.icon_realplay_unlockscreen);
        // Locking stops auto-rotate, saves the applied orientation, starts the tracker and hides
        // the bar, but leaves the lock popup up so the user can unlock. Unlocking reverses each
        // step and shows the bar again at the bottom.
        btn_landscape_lockscreen
                .setOnClickListener(view -> {
                    if (isLocked) {
                        btn_landscape_lockscreen
                                .setBackgroundResource(R.drawable.icon_realplay_unlockscreen);
                        disableOrientationTracker();
                        // Auto-rotate resumes from the orientation it last applied, so a turn made
                        // while locked rotates the screen now.
                        currentOrientation = lockedOrientation;
                        enableAutoRotate();
                        isLocked = false;
                        if (landscapePopup != null) {
                            if (!landscapePopup.isShowing()) {
                                landscapePopup
                                        .showAtLocation(((VideoPlayActivity) activity).playViewLayout, Gravity.BOTTOM, 0,
                                                0);
                            }
                        }
                    } else {
                        btn_landscape_lockscreen
                                .setBackgroundResource(R.drawable.icon_realplay_lockscreen);
                        disableAutoRotate();
                        lockedOrientation = currentOrientation;
                        enableOrientationTracker();
                        isLocked = true;
                        if (landscapePopup != null) {
                            if (landscapePopup.isShowing()) {
                                landscapePopup.dismiss();
                            }
                        }
                    }
                });

        // Not shown here; setLandscapePopupVisible places it at the right edge.
        lockPopup = new PopupWindow(btn_landscape_lockscreen, btn_lockscreen_size, btn_lockscreen_size);
    }

    public void disableOrientationTracker(){
        if (orientationTracker != null ) {
            orientationTracker.disable();
            orientationTracker = null;
        }
    }

    public void disableAutoRotate(){
        if(autoRotateListener != null){
            autoRotateListener.disable();
            autoRotateListener = null;
        }
    }

    /**
     * The bands are in degrees as reported by OrientationEventListener. The 30-degree gaps between
     * them, such as 31 to 59, leave currentOrientation unchanged, so a device held near a diagonal
     * does not flip back and forth.
     */
    private void enableOrientationTracker(){
        orientationTracker = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // While the screen is locked this listener only records the physical orientation
                // and never requests a new one; unlocking puts back the orientation the screen was
                // last turned to, so auto-rotate then follows the device.
                if (orientation >= 330 || orientation <= 30) {
                    currentOrientation = Orientation.PORTRAIT;
                }else if(orientation >= 150 && orientation <= 210){
                    currentOrientation = Orientation.REVERSE_PORTRAIT;
                }else if(orientation >= 60 && orientation <= 120){
                    currentOrientation = Orientation.REVERSE_LANDSCAPE;
                }else if(orientation >= 240 && orientation <= 300){
                    currentOrientation = Orientation.LANDSCAPE;
                }
            }
        };
            orientationTracker.enable();
    }

    /**
     * If showPortraitControls or showLandscapeControls has not run, the popup read here is null
     * and the isShowing call throws a NullPointerException.
     */
    public void toggleControls(){

        // isFullscreen is true only in the landscape layout, so this chooses between the
        // landscape pair of popups and the portrait popup. The lock popup's state stands for both
        // landscape popups.
        if (isFullscreen) {
            if (lockPopup.isShowing()) {
                setLandscapePopupVisible(false);
            } else {
                // While locked, this brings back only the lock popup, because
                // setLandscapePopupVisible skips the bar when isLocked is set.
                setLandscapePopupVisible(true);
            }
        }else{
            if (portraitPopup.isShowing()) {
                setPortraitPopupVisible(false);
            } else {
                setPortraitPopupVisible(true);
            }
        }
    }

    /**
     * Does nothing while locked. It requests a fixed orientation but leaves currentOrientation
     * unchanged. Example: the device is upright, currentOrientation is PORTRAIT and
     * forcedOrientation is NONE, so the first press requests landscape and sets forced to
     * LANDSCAPE. Auto-rotate still senses about 0 degrees, which equals PORTRAIT, so it leaves the
     * landscape in place. A second press follows the forced branch back to portrait. Physically
     * turning the device into a different band lets auto-rotate take over and clears forced.
     */
    public void toggleFullscreen() {
        if (!isLocked) {
            // Once a press has forced an orientation, the next press reverses it directly, because
            // currentOrientation still holds the pre-press value.
            if (forcedOrientation != Orientation.NONE) {
                if (forcedOrientation == Orientation.PORTRAIT) {
                    SystemUiHelper.create(activity).hideSystemUi();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    applyLandscapeLayout();
                    forcedOrientation = Orientation.LANDSCAPE;
                } else if (forcedOrientation == Orientation.LANDSCAPE) {
                    SystemUiHelper.create(activity).showSystemUi();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    restorePortraitLayout();
                    forcedOrientation = Orientation.PORTRAIT;
                }
            } else if (currentOrientation == Orientation.PORTRAIT
                    || currentOrientation == Orientation.REVERSE_PORTRAIT) {
                SystemUiHelper.create(activity).hideSystemUi();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                applyLandscapeLayout();
                forcedOrientation = Orientation.LANDSCAPE;
            } else if (currentOrientation == Orientation.LANDSCAPE
                    || currentOrientation == Orientation.REVERSE_LANDSCAPE) {
                SystemUiHelper.create(activity).showSystemUi();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                restorePortraitLayout();
                forcedOrientation = Orientation.PORTRAIT;
            }
        }
    }

    /**
     * Each band requests its orientation and switches layout only when currentOrientation differs,
     * so holding the device steady sends no repeated requests. Applying an orientation clears
     * forcedOrientation, so the next fullscreen press starts from the sensed orientation. Stop it
     * with disableAutoRotate, which is what locking does.
     */
    public void enableAutoRotate(){
        autoRotateListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 90 degrees maps to reverse landscape and 270 degrees to landscape here, the same
                // mapping the tracker uses, so a lock and unlock cycle compares like with like.
                if (orientation >= 330 || orientation <= 30) { //竖屏
                    if (currentOrientation != Orientation.PORTRAIT) {
                        SystemUiHelper.create(activity).showSystemUi();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        restorePortraitLayout();
                        currentOrientation = Orientation.PORTRAIT;
                        forcedOrientation = Orientation.NONE;
                    }
                }else if(orientation >= 150 && orientation <= 210){ //反转竖屏
                    if(currentOrientation != Orientation.REVERSE_PORTRAIT){
                        SystemUiHelper.create(activity).showSystemUi();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        restorePortraitLayout();
                        currentOrientation = Orientation.REVERSE_PORTRAIT;
                        forcedOrientation = Orientation.NONE;
                    }
                }else if(orientation >= 60 && orientation <= 120){ // 反转横屏
                    if(currentOrientation != Orientation.REVERSE_LANDSCAPE){
                        SystemUiHelper.create(activity).hideSystemUi();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        applyLandscapeLayout();
                        currentOrientation = Orientation.REVERSE_LANDSCAPE;
                        forcedOrientation = Orientation.NONE;
                    }
                }else if(orientation >= 240 && orientation <= 300){ // 横屏
                    if (currentOrientation != Orientation.LANDSCAPE) {
                        SystemUiHelper.create(activity).hideSystemUi();
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        applyLandscapeLayout();
                        currentOrientation = Orientation.LANDSCAPE;
                        forcedOrientation = Orientation.NONE;
                    }
                }
            }
        };
        autoRotateListener.enable();
    }

    /**
     * Shows the activity's title and control layouts and hides both landscape popups, but does not
     * show the portrait bar; toggleControls does that. The portrait quality button must already
     * exist.
     */
    private void restorePortraitLayout() {
        isFullscreen = false;
        if(((VideoPlayActivity)activity).titleLayout != null) {
            ((VideoPlayActivity)activity).titleLayout.setVisibility(View.VISIBLE);
        }
        if(((VideoPlayActivity)activity).controlLayout != null) {
            ((VideoPlayActivity)activity).controlLayout.setVisibility(View.VISIBLE);
        }
        setLandscapePopupVisible(false);
        if (AppConfig.videoQuality.equals("0")) {
            btn_portrait_videoquality
                    .setText("高清");
        } else if (AppConfig.videoQuality.equals("1")) {
            btn_portrait_videoquality
                    .setText("标清");
        }
    }

    /**
     * The mirror of restorePortraitLayout: it hides the activity layouts and the portrait bar, and
     * leaves showing the landscape popups to toggleControls.
     */
    private void applyLandscapeLayout() {
        isFullscreen = true;
        if(((VideoPlayActivity)activity).titleLayout != null) {
            ((VideoPlayActivity)activity).titleLayout.setVisibility(View.GONE);
        }
        if(((VideoPlayActivity)activity).controlLayout != null) {
            ((VideoPlayActivity)activity).controlLayout.setVisibility(View.GONE);
        }
        setPortraitPopupVisible(false);
        if (AppConfig.videoQuality.equals("0")) {
            btn_landscape_quality
                    .setText("高清");
        } else if (AppConfig.videoQuality.equals("1")) {
            btn_landscape_quality
                    .setText("标清");
        }
    }

    private void setPortraitPopupVisible(boolean isToShow){
        if(portraitPopup != null) {
            // showAsDropDown places the popup just below playViewLayout. Offsetting by minus its
            // own height (50dp, for example -150px at density 3) lifts it over the bottom strip of
            // the video.
            int distanceToView = -portraitPopup.getHeight();
            if (isToShow) {
                portraitPopup.showAsDropDown(((VideoPlayActivity) activity).playViewLayout, 0, distanceToView);
            } else {
                portraitPopup.dismiss();
            }
        }
    }

    private void setLandscapePopupVisible(boolean isToShow){
        // Does nothing until showLandscapeControls has built both popups.
        if(landscapePopup != null && lockPopup != null) {
            if (isToShow) {
                if(!isLocked) {
                    landscapePopup
                            .showAtLocation(((VideoPlayActivity) activity).playViewLayout, Gravity.BOTTOM, 0, 0);
                }
                // The lock button is centred vertically and held 19dp in from the right edge.
                int btn_lockscreen_marginright = DensityUtils.dpToPx(activity,19.0F);
                lockPopup
                        .showAtLocation(((VideoPlayActivity) activity).playViewLayout,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT, btn_lockscreen_marginright, 0);
            } else {
                // Each popup is checked before dismissing, because locking may already have closed
                // the bar while the lock popup stays up.
                if (landscapePopup.isShowing()) {
                    landscapePopup.dismiss();
                }
                if (lockPopup.isShowing()) {
                    lockPopup.dismiss();
                }
            }
        }
    }

    /**
     * Both buttons follow AppConfig.isPlaying, so both bars must have been built before this is
     * called.
     */
    public void updatePlayButtons(){
        if (AppConfig.isPlaying) {
            btn_portrait_play_stop
                    .setBackgroundResource(R.drawable.icon_realplay_landscape_stop);
            btn_landscape_play_stop
                    .setBackgroundResource(R.drawable.icon_realplay_landscape_stop);
        } else {
            btn_portrait_play_stop
                    .setBackgroundResource(R.drawable.icon_realplay_landscape_play);
            btn_landscape_play_stop
                    .setBackgroundResource(R.drawable.icon_realplay_landscape_play);
        }
    }

    /**
     * A value other than "0" or "1" leaves both labels as they were.
     */
    public void updateQualityButtons(){
        if(AppConfig.videoQuality.equals("0")){
            btn_landscape_quality.setText("高清");
            btn_portrait_videoquality.setText("高清");
        }else if(AppConfig.videoQuality.equals("1")){
            btn_landscape_quality.setText("标清");
            btn_portrait_videoquality.setText("标清");
        }
    }

    public void updateSoundButtons(){
        // "0" shows the normal sound icon and "1" the closed one; any other value leaves both
        // icons unchanged.
        if (AppConfig.soundState.equals("0")) {
            btn_portrait_sound
                    .setBackgroundResource(R.drawable.icon_realplay_sound_normal);
            btn_landscape_sound
                    .setBackgroundResource(R.drawable.icon_realplay_sound_normal);
        } else if (AppConfig.soundState.equals("1")) {
            btn_portrait_sound
                    .setBackgroundResource(R.drawable.icon_realplay_sound_close);
            btn_landscape_sound
                    .setBackgroundResource(R.drawable.icon_realplay_sound_close);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setSpeedText(String speed){
        tv_landscape_playspeed.setText(String.valueOf(speed));
        tv_portrait_playspeed.setText(String.valueOf(speed));
    }


}
