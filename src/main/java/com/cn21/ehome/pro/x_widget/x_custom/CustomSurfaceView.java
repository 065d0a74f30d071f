/*
 * SurfaceView for video that binds its surface to a Player on a caller-set port and reports touch
 * gestures to a GestureCallback as integer codes. The surface callbacks attach the player window
 * on create and change and detach it on destroy; device type 102 also goes through IPlaySDK.
 * Lifting a single finger sends a tap or one of four swipe directions. A two-finger spread or
 * pinch sends 11 or 12. Single-finger reporting depends on a static flag, loaded from the default
 * SharedPreferences and updated by a broadcast receiver, so every instance shares it.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cn21.ehome.pro.receiver.SettingChangeReceiver;
import com.company.PlaySDK.IPlaySDK;

import org.MediaPlayer.PlayM4.Player;

/**
 * 视频播放SurfaceView，处理滑动、点击及双指缩放手势
 */
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {


    private int playingDeviceType;
    private String tag = "CustomSurfaceView";
    private Player player = null;
    /**
     * Stays -1 until setPort is called. Player and port are read in each surface callback, so both
     * need to be set before the surface is created or changed.
     */
    private int port = -1;
    /**
     * Called without a null check on finger lift and pinch, so it has to be set before the user
     * touches the view.
     */
    private GestureCallback callback = null;
    /**
     * Static, so one value is shared by all instances and written by any registered receiver.
     */
    private static boolean gesturesEnabled = false;

    // 手势左右判断
    private int downX;
    /**
     * Raw screen coordinates, so the tap and swipe maths does not depend on where the view sits.
     */
    private int downY;
    private int upX;
    private int upY;

    /**
     * Set when a second finger lands, so the final lift that ends a pinch is not also counted as a
     * tap or a swipe.
     */
    private boolean multiTouch = false;
    /**
     * Distance between the two pointers at the moment the second finger went down.
     */
    private double pinchDistance = 0d;

    // 设置变化广播
    private MySettingBroadcastReceiver settingReceiver;
    private Context context;

    public CustomSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomSurfaceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void setPlayingDeviceType(int playingDeviceType) {
        this.playingDeviceType = playingDeviceType;
    }

    public void setSurfaceViewDirCallback(GestureCallback callback) {
        this.callback = callback;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setPort(int port) {
        this.port = port;
    }

    private void init() {
        loadGestureSetting();
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvavia.settingchange");
        settingReceiver = new MySettingBroadcastReceiver();
        // The receiver is unregistered only in surfaceDestroyed and registered again in
        // surfaceCreated; a view whose surface is never created keeps it registered.
        context.registerReceiver(settingReceiver, filter);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceHolder是一个接口，
        // 用于控制surface的大小和格式，
        // 编辑像素的大小和格式，
        // 用于编辑像素和截取screen的快照
        // A surface recreated after surfaceDestroyed listens for setting changes again, starting
        // from the saved value.
        if (null == settingReceiver) {
            loadGestureSetting();
            settingReceiver = new MySettingBroadcastReceiver();
            context.registerReceiver(settingReceiver, new IntentFilter("com.alvavia.settingchange"));
        }
        Surface sur = holder.getSurface();
        Log.e(tag, "mPort--->" + port);
        // The conditions short-circuit, so setVideoWindow is called only with a valid surface and
        // a player. Failure is only logged, not retried.
        if (sur.isValid() && null != player && player.setVideoWindow(port, 0, holder)) {
            Log.e(tag, "Player setVideoWindow success!");
        } else {
            Log.e(tag, "Player setVideoWindow failed!");
        }

        if (playingDeviceType == 102) {
            int retVal = IPlaySDK.InitSurface(port, this);
            // IPlaySDK.InitSurface returning 0 is treated as failure.
            if (0 == retVal) {
                Log.e(tag, "InitSurface failed");
            } else {
                Log.e(tag, "InitSurface success");
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != settingReceiver) {
            // Set to null afterwards so a second destroy does not unregister twice; a recreated
            // surface registers it again.
            context.unregisterReceiver(settingReceiver);
            settingReceiver = null;
        }

        Surface sur = holder.getSurface();
        Log.e(tag, "mPort--->" + port);
        // Passing a null window detaches the player before the surface goes away.
        if (sur.isValid() && null != player && player.setVideoWindow(port, 0, null)) {
            Log.e(tag, "Player releaseVideoWindow success!");
        } else {
            Log.e(tag, "Player releaseVideoWindow failed!");
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Surface sur = holder.getSurface();
        // The player is rebound on every size change, so one set after creation is attached at the
        // next change.
        if (sur.isValid() && null != player && player.setVideoWindow(port, 0, holder)) {
            Log.e(tag, "Player resetVideoWindow success!");
        } else {
            Log.e(tag, "Player resetVideoWindow failed!");
        }

        if (playingDeviceType == 102) {
            IPlaySDK.PLAYViewResolutionChanged(port, width, height, 0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
        // whichever finger moves.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                Log.e(tag, "ACTION_DOWN--->:" + downX + "  --  " + downY);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Ends a pinch: the flag is cleared and no tap or swipe is sent.
                if (multiTouch) {
                    multiTouch = false;
                    break;
                }
                Log.i(tag, "手势控制(true:打开,false:关闭)----->" + gesturesEnabled);
                if (gesturesEnabled) {
                    upX = (int) event.getRawX();
                    upY = (int) event.getRawY();
                    // Example: a down at (100,100) and an up at (102,101) move less than 3 px on
                    // both axes, so code 5 is sent.
                    if (Math.abs(downX - upX) < 3 && Math.abs(downY - upY) < 3) {
                        callback.onGesture(5); // 点击
                    } else {
                        int keyCode = computeGestureDirection();
                        callback.onGesture(keyCode);
                    }
                } else {
                    // With gestures off, every single-finger lift shows this toast, taps included.
                    Toast.makeText(context, "手势控制已关闭!", Toast.LENGTH_SHORT).show();
                }
                // upX and upY are only updated when gestures are on; otherwise this logs the
                // previous values.
                Log.e(tag, "ACTION_UP--->:" + upX + "  --  " + upY);
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only exactly two pointers are measured; a third finger sets multiTouch but
                // leaves the distance unchanged.
                if (event.getPointerCount() == 2) {
                    int xDistance0 = Math.abs((int) event.getX(0) - (int) event.getX(1));
                    int yDistance0 = Math.abs((int) event.getY(0) - (int) event.getY(1));
                    // The int distances are widened to double before multiplying, so squaring
                    // large values cannot overflow int.
                    pinchDistance = Math.sqrt((double) xDistance0 * xDistance0 + (double) yDistance0 * yDistance0);
                }
                multiTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:

                // During POINTER_UP the count still includes the lifting finger, so 2 means going
                // from two fingers to one.
                if (event.getPointerCount() == 2) {
                    int xDistance1 = Math.abs((int) event.getX(0) - (int) event.getX(1));
                    int yDistance1 = Math.abs((int) event.getY(0) - (int) event.getY(1));
                    double pointerUpDistance = Math.sqrt((double) xDistance1 * xDistance1 + (double) yDistance1 * yDistance1);
                    // Equal distances send nothing.
                    if (pointerUpDistance > pinchDistance) {
                        callback.onGesture(11); // 双指张开
                    } else if (pointerUpDistance < pinchDistance) {
                        callback.onGesture(12); // 双指收拢
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 计算滑动方向：0左，1上，2右，3下，4无法判断
     */
    private int computeGestureDirection() {
        // Code 4 remains for exact diagonals and zero movement.
        int direction = 4;
        // Each quadrant compares upY with a 45-degree line through the down point. Example: a down
        // at (100,100) and an up at (150,80) give 100+100-150 = 50, which is below 80, so the
        // horizontal move wins and the result is 2.
        if (upX > downX) { // 右滑
            if (upY < downY) { // 上滑
                if (downY + downX - upX > upY) {
                    direction = 1;
                } else if (downY + downX - upX < upY) {
                    direction = 2;
                } else {
                    direction = 4;
                }
            } else if (upY > downY) { // 下滑
                // Right and down: an up point past downY plus the x shift means a mostly vertical
                // move, giving 3.
                if (downY - downX + upX < upY) {
                    direction = 3;
                } else if (downY - downX + upX > upY) {
                    direction = 2;
                } else {
                    direction = 4;
                }
            } else {
                // Movement was purely to the right.
                direction = 2;
            }
        } else if (upX < downX) { // 左滑
            if (upY < downY) { // 上滑
                // Example: a down at (100,100) and an up at (90,40) give 100-100+90 = 90, which is
                // above 40, so the result is 1.
                if (downY - downX + upX > upY) {
                    direction = 1;
                } else if (downY - downX + upX < upY) {
                    direction = 0;
                } else {
                    direction = 4;
                }
            } else if (upY > downY) { // 下滑
                if (downY + downX - upX > upY) {
                    direction = 0;
                } else if (downY + downX - upX < upY) {
                    direction = 3;
                } else {
                    direction = 4;
                }
            } else {
                direction = 0;
            }
        } else if (upX == downX) {
            // Purely vertical movement; equal y as well leaves 4.
            if (upY < downY) {
                direction = 1;
            } else if (upY > downY) {
                direction = 3;
            }
        }
        return direction;
    }

    /**
     * Codes sent: 0 to 4 from computeGestureDirection, 5 for a tap, 11 for a spread and 12 for a
     * pinch.
     */
    public interface GestureCallback {
        void onGesture(int keyCode);
    }

    /**
     * 加载手势控制设置
     */
    public void loadGestureSetting() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key was never saved.
        gesturesEnabled = pref.getBoolean("gestures", true);
        Log.e(tag, "默认gestures--->:" + gesturesEnabled);
    }

    /**
     * 内部类接收广播处理监听
     */
    public static class MySettingBroadcastReceiver extends SettingChangeReceiver {
        @Override
        public void onSettingChanged(String type, Object object) {
            // Other setting types are ignored. The value sent for "gestures" has to be a Boolean
            // for this cast.
            if (type.equals("gestures")) {
                gesturesEnabled = (boolean) object;
            }
        }
    }

}
