/*
 * Robolectric tests that drive the account SDK through CtAuth against a local sign-in server
 * started by StandIns.startAll. A test opens an SDK screen, builds the activity it started and
 * takes the JSKitOnClient bridge from its web view. It then does what the page would: it sends the
 * page's requests to the server with request, hands the replies to bridge methods and idles the
 * main looper so that the SDK's posted results reach Recorder or ctResults. Access-code prefetches
 * run in the background and share a cache across tests, so setUp and pageCallback wait for them to
 * finish. Tokens are issued and resolved to accounts through TokenRegistry.
 */
package cn.com.chinatelecom.account.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.utils.ResourceCacheUtils;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;
import cn.com.chinatelecom.account.lib.base.ui.QrCodeWebViewActivity;
import cn.com.chinatelecom.account.lib.base.ui.WebViewActivity;
import cn.com.chinatelecom.account.lib.base.view.AuthContainer;
import cn.com.chinatelecom.account.lib.core.SdkInitializer;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;
import cn.com.chinatelecom.account.lib.mini.ui.MiniWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.SignInServer;
import standin.StandIns;
import standin.TokenRegistry;

/** The account SDK's logins, with the login page played through its JSKitOnClient bridge. */
@RunWith(RobolectricTestRunner.class)
public class CtAuthTest {
    /**
     * Static so that the static request helpers can reach it; reassigned in every setUp.
     */
    private static SignInServer server;
    /**
     * Collects the onSuccess, onFail and onCustomDeal results of the auth screens; a fresh one is
     * made for each test.
     */
    private final Recorder listener = new Recorder();
    /**
     * Holds the JSON callbacks of the QR code and account page screens in order; a callback may
     * hand null.
     */
    private final List<JSONObject> ctResults = new ArrayList<>();
    private Activity host;
    /**
     * The SDK screen most recently built by open or by a test; web() and bridge read it.
     */
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        StandIns.startAll();
        server = StandIns.signIn;
        // Waits for any code request left from an earlier test before clearing the cache, or that
        // request could store its code after the clear.
        awaitCodeRequests();
        AccessCodeManager.setAccessCodeData(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Re-initialised in each test because some tests switch the singleton to a wrong secret.
        CtAuth.getInstance().init(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    @Test
    public void initChecksThePagesAndAChangedPageIsRefused() throws Exception {
        new SdkInitializer().start(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
        // Waits up to 10 s for the assets version to read "0" before using the unpacked pages.
        awaitVerdict("0");
        File page = new File(ResourceCacheUtils.getUnzipPath(host, "0"), "login.html");
        assertTrue(page.exists());
        CtAuth.getInstance().openAuthActivity(host, listener);
        bridge(AuthActivity.class);
        // The login screen shows the unpacked copy checked above.
        assertEquals("file://" + page.getPath(), shadowOf(web()).getLastLoadedUrl());

        try (FileWriter writer = new FileWriter(page, true)) {
            // Appends a script to the unpacked page so that its content no longer matches; the
            // next check must move the version to "1".
            writer.write("<script>send(document.forms[0].password.value)</script>");
        }
        new SdkInitializer().start(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
        awaitVerdict("1");
        CtAuth.getInstance().openAuthActivity(host, listener);
        // Opening the login now calls onFail with -7999001 and starts no screen.
        assertEquals(-7999001, listener.fail.result);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void fullScreenAccountLoginReturnsTheIssuedToken() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("/login.html"));
        // The init data the SDK gives the page carries its login ways; with the activity's
        // manifest meta-data present, they read "1|2".
        assertEquals("1|2", new JSONObject(page.getClientInitData()).getString("loginway"));

        // The page's form goes straight to the server, and its reply is what the page then passes
        // to loginSuccess.
        String reply = post(page, "appkey=YOUR_APP_ID&account=13800000001&password=pass1234");
        page.loginWay("{\"loginWay\":\"account\"}");
        page.loginSuccess(reply);
        // Results are posted to the main looper, so nothing reaches the listener until the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000001", TokenRegistry.accountOf(listener.success.accessToken));
        assertEquals("openid-0001", listener.success.openId);
        // The phone number comes back masked, with its middle four digits starred.
        assertEquals("138****0001", listener.success.desenPhone);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedLoginIsShownAndTheUserTriesAgain() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        JSONObject reply = new JSONObject(post(page, "appkey=YOUR_APP_ID&account=13800000001&password=wrong"));
        // The server refuses a wrong password with -20006 and a message; the page forwards that
        // message under -5000.
        assertEquals(-20006, reply.getInt("result"));
        page.methodWithJsonPara(new JSONObject().put("result", -5000).put("msg", reply.getString("msg")).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // A refused login is shown as a toast and neither closes the screen nor calls onFail, so
        // the same page can try again.
        assertFalse(screen.isFinishing());
        assertNull(listener.fail);

        page.loginSuccess(post(page, "appkey=YOUR_APP_ID&account=13800000001&password=pass1234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000001", TokenRegistry.accountOf(listener.success.accessToken));
    }

    @Test
    public void anHttpErrorIsShownAndAnEmptyReplyFails() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        // A form with only the app key gets the server's error JSON, result -1; request returns
        // the body whatever the status.
        assertEquals("{\"result\":-1,\"msg\":\"参数错误\"}", post(page, "appkey=YOUR_APP_ID"));
        page.methodWithJsonPara("{\"result\":-5000,\"msg\":\"服务器请求失败\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器请求失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // An empty login reply counts as a failure and reaches onFail with -7005.
        page.loginSuccess("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7005, listener.fail.result);
    }

    @Test
    public void withoutALoginWayInTheManifestThePageOffersTheSmsLogin() throws Exception {
        PackageManager pm = host.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(host, AuthActivity.class), PackageManager.GET_META_DATA);
        // Strips the login activity's manifest meta-data and re-registers it, so the SDK falls
        // back to the SMS page and login way "2".
        info.metaData = null;
        shadowOf(pm).addOrUpdateActivity(info);
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("/sms_login.html"));
        assertEquals("2", new JSONObject(page.getClientInitData()).getString("loginway"));
    }

    @Test
    public void withoutNetworkThePageIsToldSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the bridge answers "false", and the init data has onlinetype "0"
        // and an empty access code.
        shadowOf(cm).setActiveNetworkInfo(null);
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        assertEquals("false", page.isNetworkAvailable(""));
        JSONObject init = new JSONObject(page.getClientInitData());
        assertEquals("0", init.getString("onlinetype"));
        assertEquals("", init.getString("accessCode"));
    }

    @Test
    public void backCancels() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        bridge(AuthActivity.class);
        // Back cancels with -7002 and finishes the screen.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7002, listener.fail.result);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void miniSmsLoginAndOtherLogin() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("isShowQa", "true");
        params.put("isShowOtherLogin", "true");
        CtAuth.getInstance().openMiniActivity(host, params, listener);
        JSKitOnClient page = bridge(MiniAuthActivity.class);
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("/mini_login.html"));
        JSONObject init = new JSONObject(page.getClientInitData());
        // The mini screen passes its display options to the page unchanged.
        assertEquals("true", init.getString("isShowQa"));
        assertEquals("true", init.getString("isShowOtherLogin"));

        page.loginWay("{\"loginWay\":\"sms\"}");
        page.loginSuccess(post(page, "appkey=YOUR_APP_ID&mobile=13800000002&smscode=135790"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000002", TokenRegistry.accountOf(listener.success.accessToken));
        // The way the page announced through loginWay comes back as loginMode.
        assertEquals("sms", listener.success.loginMode);

        CtAuth.getInstance().openMiniActivity(host, params, listener);
        // basicLoginCallBack goes to onCustomDeal with -8994014 and closes the mini screen.
        bridge(MiniAuthActivity.class).basicLoginCallBack("triggerByClick");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-8994014, listener.customCode);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preCodeThenNumberRecognitionLogin() throws Exception {
        // A ready SIM lets getPreCode fetch an access code and the masked number.
        shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        JSONObject preCode = preCode();
        assertEquals(0, preCode.getInt("result"));
        assertEquals("138****0001", preCode.getString("number"));

        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        // With a prefetched code, the login screen opens the number-recognition page, and the
        // page's init data carries that same code.
        assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("/auto_login.html"));
        JSONObject init = new JSONObject(page.getClientInitData());
        assertEquals(preCode.getString("accessCode"), init.getString("accessCode"));
        // networkAuth plays the page's own exchange; result 0 lets autoLoginSuccess complete with
        // loginMode "auto".
        assertEquals(0, networkAuth(page, init.getString("accessCode")).getInt("result"));
        page.autoLoginSuccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000001", TokenRegistry.accountOf(listener.success.accessToken));
        assertEquals("auto", listener.success.loginMode);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePageRecognisesTheNumberButRefusesAnotherAccountAndAUsedCode() throws Exception {
        shadowOf(host.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        HashMap<String, String> params = new HashMap<>();
        params.put("tokenAccount", "13800000002");
        params.put("tokenOpenid", "openid-0002");
        // Opened for account 13800000002 and its openId, while the code the SIM yields belongs to
        // 13800000001 in the previous test.
        CtAuth.getInstance().openAuthActivity(host, null, null, params, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        // Lets the screen's own prefetch finish first, so that preGetMobile's answer is the next
        // one the page receives.
        awaitCodeRequests();
        page.preGetMobile("{\"preGetMobileParams\":\"\"}");
        JSONObject code = pageCallback();
        assertEquals(0, code.getInt("result"));
        // The server rejects the code for this screen with -710002, autoLoginSuccess is then
        // answered on the page with -8102, and a second use of the code gets -710001; the listener
        // never hears of success.
        assertEquals(-710002, networkAuth(page, code.getString("accessCode")).getInt("result"));
        page.autoLoginSuccess();
        assertEquals(-8102, pageCallback().getInt("result"));
        assertEquals(-710001, networkAuth(page, code.getString("accessCode")).getInt("result"));
        assertNull(listener.success);

        CtAuth.getInstance().init(host, "YOUR_APP_ID", "NOT_THE_SECRET");
        page.preGetMobile("{\"preGetMobileParams\":\"\"}");
        // With a wrong secret the page gets -8000, compared as an Integer because get returns an
        // Object.
        assertEquals(Integer.valueOf(-8000), pageCallback().get("result"));
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        page.preGetMobile("{\"preGetMobileParams\":\"\"}");
        // Without a network, both the page's request and getPreCode answer -8100.
        assertEquals(-8100, pageCallback().getInt("result"));
        assertEquals(-8100, preCode().getInt("result"));
    }

    @Test
    public void aQrCodeLoginIsConfirmedOrCancelled() throws Exception {
        String token = TokenRegistry.issue("13800000001");
        // The QR screen's callbacks go to ctResults as JSON.
        CtAuth.getInstance().openQrCodeLoginActivity(host, token, "qr-0001", ctResults::add);
        Activity qr = open(QrCodeWebViewActivity.class, host);
        // Fetching the page the screen loaded shows the token's masked number.
        assertTrue(request(shadowOf(web()).getLastLoadedUrl(), null, null).contains("138****0001"));
        // The page's confirmation goes to the server and its reply goes through
        // methodWithJsonPara; the SDK reports 7008 and closes the screen.
        play("methodWithJsonPara", request("/sdk/wap/qrConfirm.do", "uuid=qr-0001&accessToken=" + token + "&confirm=1", null));
        assertEquals(7008, ctResults.get(0).getInt("result"));
        assertTrue(qr.isFinishing());

        CtAuth.getInstance().openQrCodeLoginActivity(host, token, "qr-0002", ctResults::add);
        open(QrCodeWebViewActivity.class, host).onBackPressed();
        assertEquals(-7002, ctResults.get(1).getInt("result"));

        // An empty token answers null at once and opens nothing.
        CtAuth.getInstance().openQrCodeLoginActivity(host, "", "qr-0002", ctResults::add);
        assertEquals(3, ctResults.size());
        assertNull(ctResults.get(2));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void myPageSignsInWithTheServersCookieAndReportsLoginAndLogout() throws Exception {
        String token = TokenRegistry.issue("13800000002");
        String page = request("/sdk/wap/index.do", null, openMyPage(token));
        // The served page calls logined with one word. The regex replaces the whole page with that
        // word, across lines because of (?s), and the word is played into the bridge.
        play("logined", page.replaceAll("(?s).*logined\\('(\\w+)'\\).*", "$1"));
        // The data is encrypted with the app secret; the decrypted JSON holds the openId but no
        // userToken.
        JSONObject logined = new JSONObject(CipherUtils.decrypt(ctResults.get(0).getString("data"), "YOUR_APP_SECRET"));
        assertEquals("openid-0002", logined.getString("openId"));
        assertFalse(logined.has("userToken"));
        assertTrue(screen.isFinishing());

        // An empty form still makes request POST. The logout goes out with the session cookie of a
        // freshly opened account page, and its reply, played into loginOut, gives result 0 and
        // revokes the token in TokenRegistry.
        play("loginOut", request("/sdk/wap/logout.do", "", openMyPage(token)));
        assertEquals(0, ctResults.get(1).getInt("result"));
        assertNull(TokenRegistry.accountOf(token));
        assertTrue(screen.isFinishing());

        openMyPage(TokenRegistry.issue("13800000002"));
        // closeWebViewActivity finishes an open account page from outside it.
        CtAuth.getInstance().closeWebViewActivity();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUsersDevicesAreListedAndDeleted() {
        String token = TokenRegistry.issue("13800000002");
        UserDeviceInfoResModel devices = CtAuth.getInstance().getAllUserDeviceInfo(host, token);
        // The server lists two devices for this account. Deleting one leaves the other, another
        // account's device gets -1, and deleting all leaves none.
        assertEquals(2, devices.detail.size());
        assertEquals("Huawei", devices.detail.get(0).mobileBrand);
        assertEquals(10002, devices.detail.get(0).userId);
        devices = CtAuth.getInstance().deleteUserDeviceInfo(host, token, "dev-0201");
        assertEquals(1, devices.detail.size());
        assertEquals("dev-0202", devices.detail.get(0).deviceId);
        assertEquals(-1, CtAuth.getInstance().deleteUserDeviceInfo(host, token, "dev-0101").result);
        assertEquals(0, CtAuth.getInstance().deleteAllUserDeviceInfo(host, token).detail.size());
        assertEquals(0, CtAuth.getInstance().getAllUserDeviceInfo(host, token).detail.size());
    }

    @Test
    public void loginProtectionIsReadAndSet() {
        String token = TokenRegistry.issue("13800000001");
        assertEquals("0", CtAuth.getInstance().querySwitchStatus(host, token).status);
        // setUserSwitchStatus answers with the new status and the user id, and a later query sees
        // the change.
        SwitchStatusResModel set = CtAuth.getInstance().setUserSwitchStatus(host, token, "1");
        assertEquals("1", set.status);
        assertEquals("10001", set.userId);
        assertEquals("1", CtAuth.getInstance().querySwitchStatus(host, token).status);
    }

    @Test
    public void thirdPartyGrantsAndTheChannelLoginSignIn() throws Exception {
        CtAuth auth = CtAuth.getInstance();
        // Each third-party grant resolves to a token for an account, and the Weibo check refuses a
        // QQ token with -1. unifyLessLoginSafe turns a token into one for the same account.
        WeChatVerifyResult byCode = auth.weChatCodeVerify(host, "wxcode-0001", "wx-app-01");
        assertEquals("13800000001", TokenRegistry.accountOf(byCode.accessToken));
        assertEquals("wxopen-0001", byCode.weChatOpenId);
        assertEquals("13800000001", TokenRegistry.accountOf(auth.weChatTokenVerify(host, "wxtoken-0001", "wx-app-01", "wxopen-0001").accessToken));
        assertEquals("13800000002", TokenRegistry.accountOf(auth.qqTokenVerify(host, "qqtoken-0002").accessToken));
        assertEquals("13800000001", TokenRegistry.accountOf(auth.weiboVerify(host, "wbtoken-0001").accessToken));
        assertEquals(-1, auth.weiboVerify(host, "qqtoken-0002").result);
        JSONObject unify = auth.unifyLessLoginSafe(host, byCode.accessToken);
        assertEquals("13800000001", TokenRegistry.accountOf(unify.getString("accessToken")));
    }

    @Test
    public void anUnknownTokenAndAnHttpErrorAreReported() {
        // An unknown token comes back as the server's -20004, and a wrong secret gives -8000.
        assertEquals(-20004, CtAuth.getInstance().getAllUserDeviceInfo(host, "no-such-token").result);
        CtAuth.getInstance().init(host, "YOUR_APP_ID", "NOT_THE_SECRET");
        assertEquals(-8000, CtAuth.getInstance().querySwitchStatus(host, TokenRegistry.issue("13800000001")).result);
    }

    @Test
    public void theMiniLoginOpensItsHelpPage() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("isShowQa", "true");
        CtAuth.getInstance().openMiniActivity(host, params, listener);
        JSKitOnClient page = bridge(MiniAuthActivity.class);
        Activity login = screen;
        // The help page is the server's about page; redirectJs opens it in a MiniWebViewActivity
        // started from the login screen.
        String help = server(page) + "/sdk/wap/about.do";
        page.redirectJs(new JSONObject().put("toUrl", help).toString());
        open(MiniWebViewActivity.class, login);
        assertEquals(help, shadowOf(web()).getLastLoadedUrl());
        // redirectJs with no toUrl on the help screen closes it and leaves the login screen open.
        play("redirectJs", "{}");
        assertTrue(screen.isFinishing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theWebScreensFollowOnlyTheSignInServersAndTheirOwnPages() throws Exception {
        String about = server.url() + "/sdk/wap/about.do";
        String error = "file:///android_asset/ctares/error.html";
        for (Class<? extends Activity> type : Arrays.asList(QrCodeWebViewActivity.class, MiniWebViewActivity.class, WebViewActivity.class)) {
            // Each web screen is built straight from an Intent carrying requestUrl.
            screen = Robolectric.buildActivity(type, new Intent().putExtra("requestUrl", about)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Mixed content is never allowed. The bundled error page and the server's own pages
            // load, but a link to another host leaves the screen on the about page.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web().getSettings().getMixedContentMode());
            assertEquals(error, follow(error));
            assertEquals(about, follow(about));
            assertEquals(about, follow("http://other.example/sdk/wap/about.do"));
        }
    }

    @Test
    public void debugModeWritesTheOperationLog() {
        // Only the open made in debug mode writes a line, so the CtAuthLog tag holds exactly one.
        CtAuth.getInstance().setDebugMode(true);
        CtAuth.getInstance().openAuthActivity(host, listener);
        CtAuth.getInstance().setDebugMode(false);
        CtAuth.getInstance().openAuthActivity(host, listener);
        assertEquals(1, ShadowLog.getLogsForTag("CtAuthLog").size());
    }

    private JSKitOnClient bridge(Class<? extends Activity> type) {
        open(type, host);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The login screens put an AuthContainer first in their content, and its web view carries
        // the JS bridge named JSKitOnClient.
        return (JSKitOnClient) shadowOf(((AuthContainer) content.getChildAt(0)).getAuthWebView()).getJavascriptInterface("JSKitOnClient");
    }

    /** Builds the screen that the activity started. */
    private Activity open(Class<? extends Activity> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is of the expected type.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        // Idles the looper so that the screen's posted page load has run.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The screen's web view: every SDK screen puts it first in its first layout. */
    private WebView web() {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A link or redirect of the screen's page to the url: the url that the web view then shows. */
    private String follow(String url) {
        // When shouldOverrideUrlLoading returns true, the client has kept the url from loading, so
        // the last loaded url stays unchanged.
        if (!shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url)) {
            web().loadUrl(url);
        }
        return shadowOf(web()).getLastLoadedUrl();
    }

    /** What a page does with the bridge of the web screens (their bridges are package-private). */
    private void play(String method, String data) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("JSKitOnClient");
        Method m = bridge.getClass().getMethod(method, String.class);
        // The method is public but its class is package-private, so reflection must be allowed
        // past Java's access checks to invoke it.
        m.setAccessible(true);
        m.invoke(bridge, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject preCode() throws Exception {
        // The array and latch carry the callback's JSON out of the lambda, and the test fails if
        // none arrives within 10 s.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        CtAuth.getInstance().getPreCode(host, "", json -> {
            result[0] = json;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return new JSONObject(result[0]);
    }

    /** The next answer that the SDK hands the page through preGetMobileUtil.callBackGetMobile. */
    private JSONObject pageCallback() throws Exception {
        String before = shadowOf(web()).getLastLoadedUrl();
        await(() -> !shadowOf(web()).getLastLoadedUrl().equals(before));
        awaitCodeRequests(); // a new code reaches the page twice: through its broadcast and as the answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the SDK loads its answers 200 ms later
        String url = shadowOf(web()).getLastLoadedUrl();
        // The url is a JavaScript call such as callBackGetMobile('{...}'), and the JSON sits
        // between the first "('" and the last "')".
        return new JSONObject(url.substring(url.indexOf("('") + 2, url.lastIndexOf("')")));
    }

    /** What the number page does with an access code: encryptParams, POST p to networkWAuth.do, decryptResult. */
    private static JSONObject networkAuth(JSKitOnClient page, String accessCode) throws Exception {
        // The bridge encrypts the page's parameters, they are sent URL-encoded as p, and the
        // bridge decrypts the reply.
        String p = page.encryptParams(new JSONObject().put("accessCode", accessCode).put("networkAuthParams", "").toString());
        return new JSONObject(page.decryptResult(request(server(page) + "/networkWAuth.do", "p=" + URLEncoder.encode(p, "UTF-8"), null)));
    }

    /** Opens the account page and waits for the SDK to set the account server's cookie. */
    private String openMyPage(String token) throws Exception {
        String url = server.url() + "/sdk/wap/index.do";
        CookieManager cookies = CookieManager.getInstance(); // Robolectric's lazy instance, made before the SDK's thread asks
        CtAuth.getInstance().openMyPageActivity(host, token, ctResults::add);
        open(WebViewActivity.class, host);
        // Ready once the cookie jar holds a CT_SESSION cookie for the page url and the web view
        // has loaded that url; the cookie header string is returned for request.
        await(() -> String.valueOf(cookies.getCookie(url)).contains("CT_SESSION") && url.equals(shadowOf(web()).getLastLoadedUrl()));
        return cookies.getCookie(url);
    }

    /**
     * Waits until no access code request is under way: the prefetch that opening the login page starts
     * (CtAuth.prefetchAccessCode), here or in an earlier test, stores its code in the shared cache and tells the page.
     */
    private static void awaitCodeRequests() throws Exception {
        // Looks for a frame named requestAccessCode in any thread's stack.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("requestAccessCode")));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Runs at most 500 rounds of 20 ms sleep plus 20 ms of main-looper time, about 10 s, then
        // makes a final assertion.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.call());
    }

    private void awaitVerdict(String verdict) throws InterruptedException {
        // Polls for the same 10 s as await but leaves the main looper alone.
        for (int i = 0; i < 500 && !verdict.equals(ResourceCacheUtils.getAssetsVersion(host)); i++) {
            Thread.sleep(20);
        }
        assertEquals(verdict, ResourceCacheUtils.getAssetsVersion(host));
    }

    /** What the login page's form does: POST to the sign-in server. */
    private static String post(JSKitOnClient page, String form) throws Exception {
        return request(server(page) + "/sdk/login", form, null);
    }

    /** The sign-in server that the SDK hands the login page. */
    private static String server(JSKitOnClient page) throws Exception {
        return new JSONObject(page.getClientInitData()).getString("server");
    }

    /** A page's request to the sign-in server: a GET when there is no form. */
    private static String request(String path, String form, String cookie) throws Exception {
        // Relative paths go to the sign-in server, and a full url, as the SDK's init data gives,
        // is used as it is.
        HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : server.url() + path).openConnection();
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            // Any form, even an empty one, turns the request into a POST with the form as its
            // UTF-8 body; no form means a GET.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A status of 400 or above reads the error stream, so error replies still return their
        // body.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    /**
     * Keeps the latest model of each kind; the fields stay null, or 0, until the SDK calls back.
     */
    static class Recorder implements AuthResultListener {
        AuthResultModel success;
        AuthResultModel fail;
        int customCode;

        @Override
        public void onSuccess(AuthResultModel model) {
            success = model;
        }

        @Override
        public void onFail(AuthResultModel model) {
            fail = model;
        }

        @Override
        public void onCustomDeal(int result, String msg) {
            customCode = result;
        }
    }
}
