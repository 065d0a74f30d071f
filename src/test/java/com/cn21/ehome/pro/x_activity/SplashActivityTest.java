/*
 * Drives the app's launch screen under Robolectric and checks where each start ends: refused,
 * offered an update, sent to a login page, or sent straight to MainActivity. setUp signs in a test
 * account, clears the static auth result, turns on mini login and launches whatever activity the
 * manifest's launcher intent names. Tests reach later steps by invoking the splash's private
 * no-argument methods through reflection (call), feeding permission results, and reading views
 * from the topmost window that holds them (shown). Between steps, state passes through AppConfig's
 * static fields and the "authResultModel" shared preferences, which cacheLogin fills and the
 * splash reads.
 */
package com.cn21.ehome.pro.x_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;
import cn.com.chinatelecom.account.lib.base.view.AuthContainer;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_config.AppConfig;
import com.cn21.ehome.pro.x_services.UpdataService;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.RootChecker;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.TokenRegistry;
import standin.VersionHostServer;

/** The start: the signature refusal, then the later steps reached through the splash's own methods and handler. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Used for shared preferences, the package manager, permission grants and the record of
     * started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SplashActivity splash;

    @Before
    public void setUp() throws Exception {
        TestApp.login("13800000001");
        // AppConfig fields are static and read by the splash, so each test resets the cached auth
        // result and picks the mini login page before the splash starts.
        AppConfig.authResult = null;
        AppConfig.useMiniLogin = true;
        // Starting from the launcher intent checks that the manifest's launcher really is the
        // splash; the cast in the next line throws ClassCastException if it is not.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = (SplashActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TestApp.idle();
    }

    @Test
    public void theStartRefusesTheSignatureAndTheRootCheckKnowsTestKeys() {
        // setUp has already run the start, so the refusal tip must be showing, and the splash must
        // have made neither a permission request nor an activity start.
        assertEquals("当前应用存在未知风险,请下载使用正版!", shown(R.id.tv_tip_content).getText().toString());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Under Robolectric's default build tags RootChecker reports not rooted; adding
        // "test-keys" to Build.TAGS is enough to flip it.
        assertFalse(RootChecker.isRooted());
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(RootChecker.isRooted());
    }

    @Test
    public void grantedThenNewerVersionDownloadsThenTheCachedTokenOpensTheMainScreen() throws Exception {
        // A token issued for the same account that setUp logged in, so the cached login should be
        // accepted once the update step is over.
        cacheLogin(TokenRegistry.issue("13800000001"));
        // Granting both storage permissions first lets requestPermissions carry on to the version
        // check without waiting for a result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        call("requestPermissions");
        assertTrue(TestApp.await(() -> shown(R.id.tv_title_tip) != null));
        // The expected title is built from versionShort in the version-host.properties resource,
        // so the two cannot drift apart.
        assertEquals("发现新版本v" + record().getProperty("versionShort"), shown(R.id.tv_title_tip).getText().toString());
        assertTrue(AppConfig.tabChecked[3]);

        // Cleared so that the next started service is the one launched by the tap below.
        shadowOf(app).clearStartedServices();
        shown(R.id.tv_ok).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(UpdataService.class.getName(), download.getComponent().getClassName());
        // The failure event is posted from a background thread, as a download would post it; the
        // five-second join fails the test if posting blocks, and the idle that follows runs the
        // main-thread reaction that relabels the button.
        Thread failed = new Thread(() -> EventBus.getDefault().post(new MessageEvent("Download_Fail", "下载失败")));
        failed.start();
        failed.join(5000);
        assertFalse(failed.isAlive());
        TestApp.idle();
        assertEquals("重新下载", shown(R.id.tv_ok).getText().toString());

        shown(R.id.tv_ok).performClick();
        // The service is built and given startId 1 by hand, because Robolectric only records
        // startService and never runs it.
        Robolectric.buildService(UpdataService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(TestApp.await(() -> "立即安装".equals(shown(R.id.tv_ok).getText().toString())));
        // Cancelling the install moves the start on to the cached token, which opens the main
        // screen.
        shown(R.id.tv_cannel).performClick();
        assertEquals("13800000001", TokenRegistry.accountOf(openedMain().accessToken));
    }

    @Test
    public void deniedThenNoUpdateThenARejectedOrNoTokenOpensTheLoginWhoseSuccessOpensTheMainScreen() throws Exception {
        // Making the installed versionName equal to the published versionShort is what keeps the
        // update dialog from appearing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = record().getProperty("versionShort");
        // The registry never issued this token, so the cached login is rejected and the login page
        // must open.
        cacheLogin("no-such-token");
        // Preset to true so the assertion below shows that the no-update path clears it.
        AppConfig.tabChecked[3] = true;
        call("requestPermissions");
        // Both requested permissions are denied, using request code 0 and the exact array the
        // splash asked for.
        splash.onRequestPermissionsResult(0, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the settings dialog lets the start go on without permissions,
        // which leads to the login page.
        settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        login(MiniAuthActivity.class, "mobile=13800000002&smscode=135790");
        assertFalse(AppConfig.tabChecked[3]);
        assertEquals("13800000002", TokenRegistry.accountOf(openedMain().accessToken));
        // The same login is also saved as JSON under the "authResultModel" key, so the next start
        // can read it.
        assertEquals("13800000002", TokenRegistry.accountOf(JsonUtils.fromJson(
                app.getSharedPreferences("authResultModel", 0).getString("authResultModel", ""), AuthResultModel.class).accessToken));

        app.getSharedPreferences("authResultModel", 0).edit().clear().commit();
        AppConfig.useMiniLogin = false;
        // With the cache emptied and mini login off, calling the cache check directly must open
        // the full AuthActivity instead.
        call("checkLoginCache");
        login(AuthActivity.class, "account=13800000001&password=pass1234");
        assertEquals("13800000001", TokenRegistry.accountOf(openedMain().accessToken));
    }

    /** Waits for the login screen that the splash opens and plays its page: the form's reply goes to the bridge. */
    private void login(Class<? extends Activity> screen, String form) throws Exception {
        Intent intent = started(screen);
        Activity login = Robolectric.buildActivity(screen, intent).setup().get();
        TestApp.idle();
        ViewGroup content = login.findViewById(android.R.id.content);
        // The login screen's content holds an AuthContainer as its first child; its web view
        // registered the JSKitOnClient bridge that the page's script would call.
        JSKitOnClient page = (JSKitOnClient) shadowOf(((AuthContainer) content.getChildAt(0)).getAuthWebView()).getJavascriptInterface("JSKitOnClient");
        // The form goes to /sdk/login on the server named by the ctaccount.server system property,
        // and the raw reply is passed to loginSuccess unchanged, as the page would pass it.
        String reply = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("ctaccount.server") + "/sdk/login")
                .post(FormBody.create(null, "appkey=YOUR_APP_ID&" + form)).build()).execute().body().string();
        page.loginSuccess(reply);
        TestApp.idle();
    }

    private AuthResultModel openedMain() throws Exception {
        Intent main = started(MainActivity.class);
        // MainActivity must receive, as its extra, a model equal to the one the splash stored in
        // AppConfig.authResult.
        assertEquals(main.getSerializableExtra("authResultModel"), AppConfig.authResult);
        return AppConfig.authResult;
    }

    /** The next screen that the splash opens (the permission request's intent names none). */
    private Intent started(Class<? extends Activity> screen) throws Exception {
        assertTrue(TestApp.await(() -> {
            Intent next = shadowOf(splash).peekNextStartedActivity();
            // Intents with no component, such as the permission request, are popped here so they
            // cannot hide the screen start queued after them.
            if (next != null && next.getComponent() == null) {
                shadowOf(splash).getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        }));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void cacheLogin(String token) {
        AuthResultModel model = new AuthResultModel();
        model.accessToken = token;
        // commit writes synchronously, so the token is in place before the splash next reads the
        // cache.
        app.getSharedPreferences("authResultModel", 0).edit().putString("authResultModel", JsonUtils.toJson(model)).commit();
    }

    private void call(String method) throws Exception {
        // getDeclaredMethod with no parameter types finds only no-argument methods declared on
        // SplashActivity itself; setAccessible lets private ones be invoked.
        Method m = SplashActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(splash);
        TestApp.idle();
    }

    private static Properties record() throws Exception {
        Properties record = new Properties();
        // The resource name is resolved relative to VersionHostServer's package.
        record.load(VersionHostServer.class.getResourceAsStream("version-host.properties"));
        return record;
    }

    /** The view with this id in the latest window (the screen or a popup) that holds one. */
    static TextView shown(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<String> names = java.util.Arrays.asList(windows.getViewRootNames());
        // Root views are walked from the last registered to the first, so a dialog or popup over
        // the activity wins; the cast throws if the id belongs to something other than a TextView.
        for (int i = names.size() - 1; i >= 0; i--) {
            View view = windows.getRootView(names.get(i)).findViewById(id);
            if (view != null) {
                return (TextView) view;
            }
        }
        return null;
    }
}
