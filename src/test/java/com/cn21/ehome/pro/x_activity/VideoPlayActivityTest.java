/*
 * Exercises VideoPlayActivity with native graphics against the servers that StandIns starts, using
 * the camera's playing() count of open streams to see when video really flows or stops. Before
 * each test the user is signed in through AppConfig's static fields with an issued token, the
 * network is marked available, external storage is mounted and storage permissions are granted.
 * open() starts the player for a DeviceInfo and keeps its controller, so close() can tear it down
 * and then wait for the camera to reach zero streams. Playback controls sit in popup windows of
 * the activity's private VideoControlPanel field "controller", reached by reflection, and click()
 * waits over a second before each tap because the panel ignores quick repeats. The last test
 * follows a watched device from the back key into the history DAO, then onto MainActivity's video
 * tab and back into the player.
 */
package com.cn21.ehome.pro.x_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.entity.HomePageRecord;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_utils.JsonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import standin.CameraStandin;
import standin.StandIns;
import standin.TokenRegistry;

/** Live video against the video platform's and the camera's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayActivityTest {
    /**
     * Set once for the class and shared by every test, which is why close() waits for it to report
     * no open streams.
     */
    private static CameraStandin camera;
    /**
     * Null when a test has already torn the activity down itself, as watchAndGoBack does, so
     * close() skips the teardown.
     */
    private ActivityController<VideoPlayActivity> controller;
    private VideoPlayActivity activity;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.startAll();
        camera = StandIns.camera;
    }

    @Before
    public void signedIn() {
        // Debug mode, a token the registry issued, the mobile number and quality "1" are the
        // static state the player reads while opening.
        AppConfig.isDebug = true;
        AppConfig.authResult = new AuthResultModel();
        AppConfig.authResult.accessToken = TokenRegistry.issue("13800000001");
        AppConfig.userInfo = JsonUtils.fromJson("{\"mobile\":\"13800000001\"}", com.cn21.ehome.pro.x_bean.UserInfo.class);
        AppConfig.videoQuality = "1";
        // The player checks this flag before asking for video; the no-network test sets it to
        // false.
        AlvaviaApp.networkAvailable = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        if (controller != null) {
            // Pausing, stopping and destroying the activity ends its stream; the wait below keeps
            // one test's stream from being counted in the next.
            controller.pause().stop().destroy();
        }
        await(() -> camera.playing() == 0);
    }

    /**
     * Only the code and the name are filled in; the player gets the device as the serializable
     * extra "device_info".
     */
    static OrgTreeDeviceDataBean.DeviceInfo device(String code, String name) {
        OrgTreeDeviceDataBean.DeviceInfo device = new OrgTreeDeviceDataBean.DeviceInfo();
        device.setDeviceCode(code);
        device.setDeviceName(name);
        return device;
    }

    static void await(BooleanSupplier condition) {
        try {
            // A false result becomes an assertion failure and an interrupt becomes an
            // AssertionError, so lambdas and callers need not declare InterruptedException.
            assertTrue(TestApp.await(condition));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private VideoPlayActivity open(OrgTreeDeviceDataBean.DeviceInfo device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class).putExtra("device_info", device);
        // setup() runs create, start and resume, so playback begins during open and the tests only
        // wait for it.
        controller = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tv_device_stutas)).getText().toString();
    }

    /** Taps a control a second after the last tap, as the screen ignores a second tap within a second. */
    private void click(android.widget.PopupWindow window, int id) {
        try {
            // 1100 ms is just over the one-second window in which the panel ignores a repeated
            // tap.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        window.getContentView().findViewById(id).performClick();
        // Runs work that the click posted to the main looper before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.widget.PopupWindow portrait() {
        return ReflectionHelpers.<com.cn21.ehome.pro.control.VideoControlPanel>getField(activity, "controller").portraitPopup;
    }

    private android.widget.PopupWindow landscape() {
        return ReflectionHelpers.<com.cn21.ehome.pro.control.VideoControlPanel>getField(activity, "controller").landscapePopup;
    }

    private void playing() {
        // Both must hold: the status text reads online and the camera counts exactly one open
        // stream.
        await(() -> "在线".equals(status()));
        await(() -> camera.playing() == 1);
    }

    @Test
    public void streamPlays_speedShown_playStopAndQuality() {
        open(device("44010600001", "大门摄像头"));
        playing();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading_layout_alvavia).getVisibility());
        TextView speed = portrait().getContentView().findViewById(R.id.tv_realplay_portrait_playspeed);
        // Waits until the speed label carries its unit; parseFloat would throw on any other text,
        // and a value above zero shows that bytes arrived.
        await(() -> speed.getText().toString().endsWith("KB/s"));
        assertTrue(Float.parseFloat(speed.getText().toString().replace("KB/s", "")) > 0);

        // The first tap stops playback and clears AppConfig.isPlaying, and the camera drops to
        // zero streams; the second tap starts it again.
        click(portrait(), R.id.btn_realplay_portrait_play_stop);
        assertFalse(AppConfig.isPlaying);
        await(() -> camera.playing() == 0);
        click(portrait(), R.id.btn_realplay_portrait_play_stop);
        assertTrue(AppConfig.isPlaying);
        playing();

        // From quality "1" one tap switches to "0"; the button's label changes and the player
        // fetches a URL for "0" into urlMap before playing again.
        click(portrait(), R.id.btn_realplay_portrait_videoquality);
        assertEquals("0", AppConfig.videoQuality);
        assertEquals("高清", ((TextView) portrait().getContentView().findViewById(R.id.btn_realplay_portrait_videoquality)).getText().toString());
        await(() -> ReflectionHelpers.<java.util.Map<String, String>>getField(activity, "urlMap").containsKey("0"));
        playing();
    }

    @Test
    public void screenshotSoundFullscreenAndTheRecordingsIcon() {
        open(device("44010600001", "大门摄像头"));
        playing();
        click(portrait(), R.id.btn_realplay_portrait_screenshot);
        // Screenshots land in tykjPic on external storage, named from the device name with a .jpeg
        // suffix; exactly one is expected.
        String[] shots = new File(Environment.getExternalStorageDirectory(), "tykjPic").list((dir, name) -> name.startsWith("大门摄像头") && name.endsWith(".jpeg"));
        assertEquals(1, shots.length);

        View sound = portrait().getContentView().findViewById(R.id.btn_realplay_portrait_sound);
        click(portrait(), R.id.btn_realplay_portrait_sound);
        // Drawables are compared by ConstantState because getDrawable returns a fresh instance on
        // each call.
        assertEquals(activity.getDrawable(R.drawable.icon_realplay_sound_close).getConstantState(), sound.getBackground().getConstantState());
        sound.performClick(); // a second tap within a second is ignored
        assertEquals(activity.getDrawable(R.drawable.icon_realplay_sound_close).getConstantState(), sound.getBackground().getConstantState());
        click(portrait(), R.id.btn_realplay_portrait_sound);
        assertEquals(activity.getDrawable(R.drawable.icon_realplay_sound_normal).getConstantState(), sound.getBackground().getConstantState());

        // Fullscreen asks for landscape and hides the title bar; quitting from the landscape popup
        // restores portrait and the bar.
        click(portrait(), R.id.btn_realplay_portrait_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.title_layout).getVisibility());
        click(landscape(), R.id.btn_realplay_quit_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_layout).getVisibility());

        // The title's right icon opens HistoryRecordQueryActivity with the device under
        // "RealVideoUrlBean", and leaving the player stops its stream.
        activity.findViewById(R.id.iv_title_rigth).performClick();
        Intent query = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryRecordQueryActivity.class.getName(), query.getComponent().getClassName());
        assertEquals("44010600001", ((OrgTreeDeviceDataBean.DeviceInfo) query.getSerializableExtra("RealVideoUrlBean")).getDeviceCode());
        await(() -> camera.playing() == 0);
    }

    @Test
    public void unlockingFollowsATurnMadeWhileLocked() {
        open(device("44010600001", "大门摄像头"));
        playing();
        com.cn21.ehome.pro.control.VideoControlPanel panel = ReflectionHelpers.getField(activity, "controller");
        // A reading of 270 degrees through the auto-rotate listener turns the screen to landscape.
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "autoRotateListener").onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        View lock = panel.lockPopup.getContentView();
        lock.performClick();
        // While locked, a turn back to 0 degrees reported to the orientation tracker leaves the
        // screen in landscape.
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "orientationTracker").onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        lock.performClick();
        // After unlocking, the auto-rotate listener at 0 degrees brings portrait back.
        ReflectionHelpers.<android.view.OrientationEventListener>getField(panel, "autoRotateListener").onOrientationChanged(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void rejectedTokenAsksToLogInAgain_noNetworkSendsNothing() {
        // An unissued token makes the player's request fail and the token dialog appear.
        AppConfig.authResult.accessToken = "expired";
        open(device("44010600001", "大门摄像头"));
        // The dialog field is filled only once the rejected reply comes back, so the test waits
        // for it before reading its popupWindow.
        await(() -> ReflectionHelpers.getField(activity, "tokenDialog") != null);
        android.widget.PopupWindow dialog = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "tokenDialog"), "popupWindow");
        assertTrue(dialog.isShowing());
        assertEquals("当前账号token已失效,需重新登录", ((TextView) dialog.getContentView().findViewById(R.id.tv_tip_content)).getText().toString());
        // Torn down here because open below replaces controller, and close() would otherwise
        // destroy only the second activity.
        controller.pause().stop().destroy();

        AlvaviaApp.networkAvailable = false;
        open(device("44010600001", "大门摄像头"));
        // With no network the player shows a toast, keeps its loading layout visible and opens no
        // stream.
        assertEquals("当前网络不可用,请检查网络!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_loading_layout_alvavia).getVisibility());
        assertEquals(0, camera.playing());
    }

    /** Taps a row of a list the way a finger does, for the app's RecyclerTouchListener. */
    static void tap(android.support.v7.widget.RecyclerView list, int position) {
        // findViewByPosition returns null when the row is not laid out, so callers wait for the
        // list's children first.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the row's centre, 50 ms apart and without moving, are read as a
        // single tap.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void watchAndGoBack(String code, String name, int saved) {
        open(device(code, name));
        playing();
        // The back key finishes the player, and the watched device is then saved as a history row,
        // so the wait counts rows up to the expected total.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        await(() -> AlvaviaApp.daoSession.getHistoryPlayBeanDao().loadAll().size() == saved);
        controller.pause().stop().destroy();
        // Cleared so that close() does not destroy the same activity a second time.
        controller = null;
    }

    @Test
    public void backSavesTheDevice_theVideoTabListsItFirst_aRowOpensThePlayerAgain() {
        // Emptied first so that the row counts of 1 and then 2 are exact.
        AlvaviaApp.daoSession.getHistoryPlayBeanDao().deleteAll();
        watchAndGoBack("44010600003", "仓库摄像头", 1);
        watchAndGoBack("44010600001", "大门摄像头", 2);
        List<HomePageRecord> rows = AlvaviaApp.daoSession.getHistoryPlayBeanDao().loadAll();
        // The test expects the second row loaded to be the device watched last, saved with the
        // signed-in mobile as its user key.
        HomePageRecord last = rows.get(1);
        assertEquals("13800000001", last.getUserKey());
        OrgTreeDeviceDataBean.DeviceInfo saved = JsonUtils.fromJson(last.getHpJsonStr(), OrgTreeDeviceDataBean.DeviceInfo.class);
        assertEquals("44010600001", saved.getDeviceCode());
        // Besides code and name, the saved JSON must carry a shortcut and a last-play time.
        assertFalse(saved.getShortcut().isEmpty());
        assertNotNull(saved.getLastPlayTime());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "视频", View.FIND_VIEWS_WITH_TEXT);
        View videoTab = found.get(0);
        // The "视频" text view has no click listener of its own, so the loop climbs parents until it
        // reaches the one that handles the tab tap.
        while (!videoTab.hasOnClickListeners()) {
            videoTab = (View) videoTab.getParent();
        }
        videoTab.performClick();
        android.support.v7.widget.RecyclerView list = null;
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.cn21.ehome.pro.fragment.HistoryPlayFragment) {
                list = fragment.getView().findViewById(R.id.rv_device_list);
            }
        }
        // Copied to a name that is effectively final so the lambda below can use it.
        android.support.v7.widget.RecyclerView history = list;
        // Waiting for the child count as well as the adapter count makes sure both rows are laid
        // out before tap reads their bounds.
        await(() -> history.getAdapter().getItemCount() == 2 && history.getChildCount() == 2);
        // The device watched last shows at the top, although it is the second row in the DAO.
        assertEquals("大门摄像头", ((TextView) history.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        tap(history, 0);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), again.getComponent().getClassName());
        // Tapping the row opens the player again with the saved device as "device_info".
        assertEquals("44010600001", ((OrgTreeDeviceDataBean.DeviceInfo) again.getSerializableExtra("device_info")).getDeviceCode());
    }
}
