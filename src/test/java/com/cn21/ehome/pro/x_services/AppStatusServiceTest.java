/*
 * Checks that AppStatusService shows one toast warning when the app's process drops from
 * foreground to background importance, and that a destroyed service shows none. The helper
 * rewrites the shadow ActivityManager's process list between steps. Each test sleeps and then
 * drains the looper so the service's timer and anything it posted have run before the toast shadow
 * is read.
 */
package com.cn21.ehome.pro.x_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.cn21.ehome.pro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStatusServiceTest {

    /**
     * Replaces the whole running-process list with one entry for this app's package, so the
     * service sees only the importance given here.
     */
    private static void setImportance(Application app, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void warnsOnceWhenTheAppLeavesTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        AppStatusService service = Robolectric.buildService(AppStatusService.class).create().startCommand(0, 1).get();
        // The sleep gives the service's timer time to run off the main thread, and idle then runs
        // whatever it posted, so a missing toast means no warning while in the foreground.
        Thread.sleep(200);
        TestApp.idle();
        assertNull(ShadowToast.getLatestToast());

        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // await keeps polling because the change is only noticed on a later timer run.
        assertTrue(TestApp.await(() -> ShadowToast.getLatestToast() != null));
        assertEquals("当前应用正在后台运行,请确认运行环境是否安全.", ShadowToast.getTextOfLatestToast());
        // Another sleep and idle allow further timer runs while still cached; a count of 1 then
        // shows the warning is not repeated.
        Thread.sleep(200);
        TestApp.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // the service's timer outlives the test otherwise, and would warn during later tests
        service.timer.cancel();
    }

    @Test
    public void noWarningOnceDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // destroy right after startCommand must stop the periodic check, so switching to cached
        // afterwards leaves no toast.
        Robolectric.buildService(AppStatusService.class).create().startCommand(0, 1).destroy();
        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Thread.sleep(200);
        TestApp.idle();
        assertNull(ShadowToast.getLatestToast());
    }
}
