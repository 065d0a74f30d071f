package cn.com.chinatelecom.account.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.utils.ResourceCacheUtils;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.h5api.JSKitOnClient;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;
import cn.com.chinatelecom.account.lib.base.view.AuthContainer;
import cn.com.chinatelecom.account.lib.core.SdkInitializer;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SignInServer;
import standin.TokenRegistry;

/** The account SDK's logins, with the login page played through its JSKitOnClient bridge. */
@RunWith(RobolectricTestRunner.class)
public class CtAuthTest {
    private static SignInServer server;
    private final Recorder listener = new Recorder();
    private Activity host;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = SignInServer.start(0);
            System.setProperty("ctaccount.server", server.url());
        }
        AccessCodeManager.setAccessCodeData(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        CtAuth.getInstance().init(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    @Test
    public void initChecksThePagesAndAChangedPageIsRefused() throws Exception {
        new SdkInitializer().start(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
        awaitVerdict("0");
        File page = new File(ResourceCacheUtils.getUnzipPath(host, "0"), "login.html");
        assertTrue(page.exists());
        CtAuth.getInstance().openAuthActivity(host, listener);
        assertEquals("file://" + page.getPath(), shadowOf(webView(bridge(AuthActivity.class))).getLastLoadedUrl());

        try (FileWriter writer = new FileWriter(page, true)) {
            writer.write("<script>send(document.forms[0].password.value)</script>");
        }
        new SdkInitializer().start(host, "YOUR_APP_ID", "YOUR_APP_SECRET");
        awaitVerdict("1");
        CtAuth.getInstance().openAuthActivity(host, listener);
        assertEquals(-7999001, listener.fail.result);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void fullScreenAccountLoginReturnsTheIssuedToken() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().endsWith("/login.html"));
        assertEquals("1|2", new JSONObject(page.getClientInitData()).getString("loginway"));

        String reply = post("appkey=YOUR_APP_ID&account=13800000001&password=pass1234");
        page.loginWay("{\"loginWay\":\"account\"}");
        page.loginSuccess(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000001", TokenRegistry.accountOf(listener.success.accessToken));
        assertEquals("openid-0001", listener.success.openId);
        assertEquals("138****0001", listener.success.desenPhone);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedLoginReachesTheListener() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        JSONObject reply = new JSONObject(post("appkey=YOUR_APP_ID&account=13800000001&password=wrong"));
        page.methodWithJsonPara(reply.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-20006, listener.fail.result);
        assertEquals("账号或密码错误", listener.fail.msg);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anHttpErrorIsShownAndAnEmptyReplyFails() throws Exception {
        CtAuth.getInstance().openAuthActivity(host, listener);
        JSKitOnClient page = bridge(AuthActivity.class);
        assertEquals("{\"result\":-1,\"msg\":\"参数错误\"}", post("appkey=YOUR_APP_ID"));
        page.methodWithJsonPara("{\"result\":-5000,\"msg\":\"服务器请求失败\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器请求失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        page.loginSuccess("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-7005, listener.fail.result);
    }

    @Test
    public void withoutNetworkThePageIsToldSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        assertTrue(shadowOf(webView(page)).getLastLoadedUrl().endsWith("/mini_login.html"));
        JSONObject init = new JSONObject(page.getClientInitData());
        assertEquals("true", init.getString("isShowQa"));
        assertEquals("true", init.getString("isShowOtherLogin"));

        page.loginWay("{\"loginWay\":\"sms\"}");
        page.loginSuccess(post("appkey=YOUR_APP_ID&mobile=13800000002&smscode=135790"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13800000002", TokenRegistry.accountOf(listener.success.accessToken));
        assertEquals("sms", listener.success.loginMode);

        CtAuth.getInstance().openMiniActivity(host, params, listener);
        bridge(MiniAuthActivity.class).basicLoginCallBack("triggerByClick");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-8994014, listener.customCode);
        assertTrue(screen.isFinishing());
    }

    private JSKitOnClient bridge(Class<? extends Activity> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        return (JSKitOnClient) shadowOf(((AuthContainer) content.getChildAt(0)).getAuthWebView()).getJavascriptInterface("JSKitOnClient");
    }

    private android.webkit.WebView webView(JSKitOnClient page) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((AuthContainer) content.getChildAt(0)).getAuthWebView();
    }

    private void awaitVerdict(String verdict) throws InterruptedException {
        for (int i = 0; i < 500 && !verdict.equals(ResourceCacheUtils.getAssetsVersion(host)); i++) {
            Thread.sleep(20);
        }
        assertEquals(verdict, ResourceCacheUtils.getAssetsVersion(host));
    }

    /** What the login page's form does: POST to the sign-in server. */
    private static String post(String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/sdk/login").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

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
