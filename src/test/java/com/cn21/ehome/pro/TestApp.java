package com.cn21.ehome.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

import com.cn21.ehome.pro.x_activity.MainActivity;
import com.cn21.ehome.pro.x_config.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.TokenRegistry;

/** Test helper: the stand-ins, a login as the splash leaves it, the main screen, and waiting for replies. */
public final class TestApp {
    /**
     * Static helpers only.
     */
    private TestApp() {
    }

    /** Starts the stand-ins and logs in as the account, the way a finished login leaves AppConfig. */
    public static AuthResultModel login(String account) throws Exception {
        // Also starts the servers, so a test that calls only login still has them.
        StandIns.startAll();
        AuthResultModel model = new AuthResultModel();
        model.result = 0;
        model.accessToken = TokenRegistry.issue(account);
        // AppConfig.authResult is static and lasts across tests in the same process until
        // something replaces or clears it.
        AppConfig.authResult = model;
        return model;
    }

    /** Opens the main screen as the splash does after a login. */
    public static ActivityController<MainActivity> startMain(AuthResultModel model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The same extras the splash sends when it opens the main screen.
        intent.putExtra("enterFrom", "SplashActivity");
        intent.putExtra("authResultModel", model);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs only the tasks due now on the main looper. Work on background threads is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp's threads), at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after every idle, so a condition already true returns on the
        // first pass. On timeout the result is false, and callers assert on it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
