/*
 * Tests the fourth tab, index 3, of the main screen. It covers the user's name, the update dot
 * driven by the version that VersionHostServer reports, and the settings screen with its gestures
 * switch as seen by a CustomSurfaceView. It also covers the About screen's update popup and
 * download service, and logout back to the splash screen's login check. openMine runs the whole
 * sign-in path and then clears the started activities and services it recorded, so each test only
 * sees what its own taps start. restoreHost resets the reported version after every test.
 */
package com.cn21.ehome.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_activity.AboutActivity;
import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_activity.SettingActivity;
import com.cn21.ehome.pro.x_activity.SplashActivity;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_services.UpdataService;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_widget.x_custom.CustomSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import standin.VersionHostServer;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    /**
     * The Robolectric application, whose shadow records started activities, started services and
     * popup windows for the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the logout test can rerun the login check on the same splash instance.
     */
    private SplashActivity splash;
    /**
     * Kept so the logout test can store this exact login as the cached one.
     */
    private AuthResultModel login;

    /** Logs in, lets the splash fetch the user info, opens the main screen and its "我的" tab. */
    private MainActivity openMine(String latestVersion) throws Exception {
        login = TestApp.login("13800000001");
        // The app's own version is 1.0.0, as the About test shows, so a host version of 1.0.0
        // means no update and 1.0.1 means one is available.
        VersionHostServer.setVersionShort(latestVersion);
        // Both values are cleared so the awaits below pass only on values fetched now, not on
        // values left by an earlier test.
        AppConfig.userInfo = null;
        AppConfig.versionInfo = null;
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        TestApp.idle(); // the application's network state arrives through the main looper
        // Called directly to start the user-info fetch, which then finishes asynchronously.
        splash.checkTokenValidity();
        assertTrue(TestApp.await(() -> AppConfig.userInfo != null));
        MainActivity main = TestApp.startMain(login).get();
        tab(main, 3);
        // Waits until the tab's version check has stored the version just set on the host.
        assertTrue(TestApp.await(() -> AppConfig.versionInfo != null && AppConfig.versionInfo.getVersion().equals(latestVersion)));
        // Clears what the splash and main screens started, so that getNextStartedActivity and
        // getNextStartedService in the tests return only what their own taps start.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        return main;
    }

    /**
     * Clicks a freshly built tab view for index i, then idles the looper so the page switch it
     * posts takes effect.
     */
    private static void tab(MainActivity main, int i) {
        GridView tabs = (GridView) ((LinearLayout) main.findViewById(R.id.ll_tab_layout)).getChildAt(0);
        tabs.getAdapter().getView(i, null, tabs).findViewById(R.id.rl_tab_item).performClick();
        TestApp.idle();
    }

    private static RecyclerView menu(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.rv_menu_list);
    }

    /**
     * Row 1 of the menu is About, as the About test shows, and it carries the red dot.
     */
    private static boolean dotShown(MainActivity main) {
        return menu(main).getChildAt(1).findViewById(R.id.iv_red_point).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends a down/up pair at the row's centre to the RecyclerView itself, with the up 50 ms after
     * the down, so the list's touch-driven item click fires rather than a click on the child view.
     */
    private static void tapRow(MainActivity main, int row) {
        View child = menu(main).getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        menu(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        menu(main).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.idle();
    }

    /**
     * Returns the latest PopupWindow shown anywhere in the app, which here is the update dialog or
     * the logout dialog.
     */
    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    @After
    public void restoreHost() {
        VersionHostServer.setVersionShort("1.0.1"); // the record of version-host.properties, for the tests that follow
    }

    @Test
    public void showsUserMarksAboutWhenHostIsNewerAndSettingsOpensOnceAndGoesBack() throws Exception {
        // The host reports the same version as the app, so the dot must stay hidden.
        MainActivity main = openMine("1.0.0");
        assertEquals("演示用户", ((TextView) main.findViewById(R.id.tv_my_name)).getText().toString());
        assertTrue(!dotShown(main));

        // The host now reports a newer version. The tab is left and re-entered twice, and the dot
        // is only awaited after both visits.
        VersionHostServer.setVersionShort("1.0.1");
        for (int visit = 0; visit < 2; visit++) {
            tab(main, 0);
            tab(main, 3);
        }
        assertTrue(TestApp.await(() -> dotShown(main)));

        // Row 0 opens settings. The null check right after proves that one tap started exactly one
        // activity.
        tapRow(main, 0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        assertEquals("设置", ((TextView) setting.findViewById(R.id.tv_title_name)).getText().toString());
        // The gestures switch shows the saved value, saves a change and tells a live video surface by broadcast.
        Switch gestures = (Switch) setting.findViewById(R.id.sw_gestures);
        // The saved value is read as on before any change, matching the default of true used in
        // the preference read below.
        assertTrue(gestures.isChecked());
        // The surface already exists when the switch changes, so it can only learn the new value
        // from the broadcast.
        CustomSurfaceView surface = new CustomSurfaceView(setting);
        gestures.performClick();
        TestApp.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gestures", true));
        long t = SystemClock.uptimeMillis();
        // A down/up tap on the surface while gestures are off must produce the gestures-off toast.
        surface.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        surface.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("手势控制已关闭!", ShadowToast.getTextOfLatestToast());
        // The surface goes away and comes back (the app in the background and back): it still hears a change.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
        surface.surfaceDestroyed(holder);
        surface.surfaceCreated(holder);
        // A one-element array lets the lambda write back the direction code it receives.
        int[] gesture = {-1};
        surface.setSurfaceViewDirCallback(code -> gesture[0] = code);
        // Switching gestures back on after the destroy/create cycle must still reach the surface,
        // so the tap below reports code 5 to the callback.
        gestures.performClick();
        TestApp.idle();
        surface.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
        surface.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(5, gesture[0]);
        setting.findViewById(R.id.rl_title_left).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOffersTheUpdate() throws Exception {
        // Host 1.0.1 is newer than the v1.0.0 shown on About, so the update link is visible.
        MainActivity main = openMine("1.0.1");
        tapRow(main, 1);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("当前版本v1.0.0", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
        View update = about.findViewById(R.id.tv_new_version);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        View content = popup().getContentView();
        assertEquals("发现新版本v1.0.1", ((TextView) content.findViewById(R.id.tv_title_tip)).getText().toString());
        content.findViewById(R.id.tv_ok).performClick();
        // OK starts UpdataService, passing the download URL from versionInfo as "download_url".
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdataService.class.getName(), download.getComponent().getClassName());
        assertEquals(AppConfig.versionInfo.getDownloadUrl(), download.getStringExtra("download_url"));

        // FileProvider keeps its roots in a static cache, which an earlier test filled with its own storage folder
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Robolectric only records started services and does not run them, so the service is built
        // and started here with startId 1.
        Robolectric.buildService(UpdataService.class, download).create().startCommand(0, 1);
        TextView ok = (TextView) content.findViewById(R.id.tv_ok);
        // When the download completes, the same OK button's text changes to the install prompt;
        // await polls for that change.
        assertTrue(TestApp.await(() -> "立即安装".equals(ok.getText().toString())));
        // Clears the recorded activities so the next one read is the install intent.
        shadowOf(app).clearNextStartedActivities();
        ok.performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries the APK MIME type and a file named after the app and the new
        // version.
        assertEquals("智能监控平台1.0.1.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void logoutAsksThenClearsTheLoginAndReturnsToTheSplashLogin() throws Exception {
        MainActivity main = openMine("1.0.0");
        // Stores this login as the cached one, so the test can check that logout blanks it.
        app.getSharedPreferences("authResultModel", Context.MODE_PRIVATE).edit()
                .putString("authResultModel", JsonUtils.toJson(login)).commit();
        // Row 2 is logout. It asks for confirmation in a popup before doing anything.
        tapRow(main, 2);
        View content = popup().getContentView();
        assertEquals("您确定要退出登录?", ((TextView) content.findViewById(R.id.tv_tip_content)).getText().toString());
        content.findViewById(R.id.tv_ok).performClick();

        // Logout overwrites the cached login with an empty string rather than removing the key, so
        // the null default is not returned.
        assertEquals("", app.getSharedPreferences("authResultModel", Context.MODE_PRIVATE).getString("authResultModel", null));
        assertNull(AppConfig.authResult);
        assertNull(AppConfig.userInfo);
        assertTrue(main.isFinishing());
        // Back on the splash, its login check finds no stored login and opens the login screen.
        Method checkLoginCache = SplashActivity.class.getDeclaredMethod("checkLoginCache");
        checkLoginCache.setAccessible(true);
        checkLoginCache.invoke(splash);
        // Each poll consumes one started activity, so other starts are skipped until one whose
        // class ends in MiniAuthActivity appears.
        assertTrue(TestApp.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("MiniAuthActivity");
        }));
    }
}
