/*
 * Shows an account web page in a WebView and passes results from that page back to a static
 * listener. onCreate reads the app id, secret and access token from the launching intent and
 * builds the WebView. startLoading then loads the page. When a token is present, it first fetches
 * and decrypts data on a worker thread and writes that data as cookies. Script in the page reports
 * back through the JSKitOnClient bridge, which forwards JSON results to callback, encrypted with
 * the app secret, and may close the screen. The static instance and callback are cleared in
 * onDestroy, and every finish clears all WebView cookies.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    private LinearLayout rootLayout = null;
    private String thirdAppId = null;
    private String thirdAppSecret = null;
    private String sdkVersion = null;
    private Intent intent = null;

    /**
     * Static listener that receives every result. notifyCallback and dispatchResult skip their
     * work while it is null, and onDestroy resets it, so it has to be assigned again before each
     * launch.
     */
    public static CtListener callback = null;

    public static WebViewActivity getInstance() {
        return instance;
    }

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
     */
    private static WebViewActivity instance = null;

    /**
     * Default page, replaced in onCreate whenever an intent is present. shouldOverrideUrlLoading
     * also uses it as the reference for which pages may load.
     */
    private String url = "http://account.example/sdk/wap/about.do";
    private ProgressBar progressBar;
    private String accessToken = null;
    private WebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        intent = this.getIntent();
        synchronized (this) {
            instance = this;
        }
        if (null != intent) {
            thirdAppId = intent.getStringExtra("thirdAppId");
            thirdAppSecret = intent.getStringExtra("thirdAppSecret");
            // Fixed version string that buildCookies puts into the prefix of every cookie.
            sdkVersion = "v3.5.0";
            // The host comes from the system property ctaccount.server, falling back to the
            // built-in host, and the index path is appended to it.
            url = System.getProperty("ctaccount.server", "http://account.example") + "/sdk/wap/index.do";
            accessToken = intent.getStringExtra("accessToken");
        }
        if (TextUtils.isEmpty(url)) {
            url = "http://account.example/sdk/wap/about.do";
        }
        // The WebView is built before any load is requested, because the handler drops a load
        // message when webView is null.
        setupWebView(rootLayout);
        startLoading();
    }

    /**
     * 初始化webview
     */
    @SuppressWarnings("deprecation")
    private void setupWebView(LinearLayout layout) {
        this.webView = new WebView(this);
        this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        try {
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // A full-width bar 7 pixels high.
            ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7);
            progressBar.setLayoutParams(linearParams);
            // The bar goes into the parent of rootLayout rather than into the vertical layout that
            // holds the WebView. If there is no parent, the exception is logged and the page still
            // loads without a bar.
            ViewGroup parent = (ViewGroup) layout.getParent();
            parent.addView(progressBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVerticalScrollBarEnabled(false);
        layout.addView(webView);
        WebSettings settings = webView.getSettings();
        // The user agent is derived from the WebView's default settings.
        settings.setUserAgentString(UserAgentUtils.buildUserAgent(this, settings));
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 禁用file协议
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= 16) {
            // 禁用file协议跨域
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        // Page script can reach the bridge methods under the name JSKitOnClient; they are the only
        // way results leave the page.
        webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");
        if (Build.VERSION.SDK_INT >= 11) {
            // 移除系统默认注入的JS接口
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        if (Build.VERSION.SDK_INT >= 11) {
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled error page. onBackPressed
                // recognises that page by "/error.html" and reports -7002.
                view.loadUrl("file:///android_asset/ctares/error.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so only URLs that RequestHelper.isOwnPage
                // accepts against this.url load here. Other URLs are not opened anywhere else.
                return !RequestHelper.isOwnPage(url, WebViewActivity.this.url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != progressBar) {
                    // onProgressChanged shows the bar again when the next load reports progress.
                    progressBar.setVisibility(View.INVISIBLE);
                }
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (null != progressBar) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // newProgress runs from 0 to 100, which matches the bar's default maximum of
                    // 100.
                    progressBar.setProgress(newProgress);
                    progressBar.postInvalidate();
                }
            }
        });
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        // With a token, the network request runs off the main thread, and the load is posted back
        // through the handler. Without a token, the page loads at once with no cookies set.
        if (!TextUtils.isEmpty(accessToken)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The result is null if the request fails. buildCookies then returns a single
                    // cookie that carries only device info.
                    String data = fetchDecryptedData(accessToken);
                    // Cookies are written before the load message is sent, so the first page
                    // request already carries them.
                    syncCookies(url, data);
                    sendLoadMessage(100, url, "");
                }
            }).start();
        } else {
            sendLoadMessage(100, url, "");
        }
    }

    /**
     * Created in a field initializer on the thread that builds the activity, so messages run
     * there. Code 100 loads the requestUrl from the bundle, and 101 reloads the current page.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (null != webView) {
                        Bundle data = msg.getData();
                        if (null != data) {
                            // Both branches end the same way: the default page is used when
                            // requestUrl is missing.
                            if (Build.VERSION.SDK_INT >= 12) {
                                webView.loadUrl(data.getString("requestUrl", "http://account.example/sdk/wap/about.do"));
                            } else {
                                String requestUrl = data.getString("requestUrl");
                                String postData = data.getString("postData");
                                if (null == requestUrl) {
                                    requestUrl = "http://account.example/sdk/wap/about.do";
                                }
                                webView.loadUrl(requestUrl);
                            }
                        }
                    }
                    break;
                case 101:
                    if (null != webView) {
                        webView.reload();
                    }
                    break;
            }
        };
    };

    /**
     * Packs the URL and post data into a message for the handler, which lets the worker thread in
     * startLoading trigger a load.
     */
    private void sendLoadMessage(int what, String requestUrl, String postData) {
        Bundle data = new Bundle();
        data.putString("requestUrl", requestUrl);
        data.putString("postData", postData);
        Message msg = new Message();
        msg.setData(data);
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Delivers the result before closing, because finish clears the cookies.
     */
    private void finishWithData(String data) {
        dispatchResult(data);
        this.finish();
    }

    /**
     * The result is encrypted with thirdAppSecret before delivery. Nothing happens when there is
     * no listener or the result is null.
     */
    private void notifyCallback(JSONObject result) {
        if (callback != null && result != null) {
            callback.onCallBack(CipherUtils.encryptResult(result, thirdAppSecret));
        }
    }

    /**
     * data must parse as a JSON object. A parse failure is logged and nothing is delivered.
     */
    private void dispatchResult(String data) {
        try {
            if (callback != null) {
                notifyCallback(new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishWithError() {
        // -7002 is the code reported when the user leaves the page without finishing, for example
        // by pressing back.
        JSONObject result = buildResult(-7002, ErrorMessage.getMessage(-7002));
        Message message = Message.obtain();
        message.obj = result;
        notifyCallback(result);
        this.finish();
    }

    /**
     * Builds {"result": errorCode, "msg": message}. For example, (-7002, m) gives result -7002
     * with msg m.
     */
    public JSONObject buildResult(int errorCode, String message) {
        JSONObject object = new JSONObject();
        try {
            object.put("result", errorCode);
            object.put("msg", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public void onBackPressed() {
        // With history, the error page ends the screen with -7002, and any other page steps back.
        // If canGoBack is true but getUrl is null, nothing happens. Without history, the screen
        // ends with -7002.
        if (null != webView && webView.canGoBack()) {
            if (webView.getUrl() != null) {
                if (webView.getUrl().contains("/error.html")) {
                    finishWithError();
                } else {
                    webView.goBack();
                }
            }
        } else {
            finishWithError();
        }
    }

    @Override
    public void finish() {
        // Clearing here removes the cookies derived from the token whenever the screen closes,
        // whatever path closed it.
        this.clearCookies();
        super.finish();
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        try {
            if (null != rootLayout) {
                // The WebView is detached from the layout before it is destroyed.
                rootLayout.removeAllViews();
            }
            if (null != webView) {
                webView.setVisibility(View.GONE);
                webView.removeAllViews();
                webView.destroy();
            }
            // Both statics are cleared, so getInstance and the bridge stop reaching this activity
            // and its listener.
            synchronized (this) {
                callback = null;
                instance = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void syncCookies(String url, String data) {
        ArrayList<DomainCookie> cookies = buildCookies(data);
        if (null == cookies || cookies.isEmpty()) {
            return;
        }
        if (this != null) {
            try {
                // createInstance must run before CookieSyncManager.getInstance is called further
                // down.
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                for (DomainCookie cookie : cookies) {
                    String domain = null;
                    if (null != cookie.domain && cookie.domain.length() > 0) {
                        domain = cookie.domain;
                    } else {
                        try {
                            domain = url.substring(url.indexOf("//") + 2);
                            domain = domain.substring(0, domain.indexOf('/'));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cookieManager.setCookie(domain, cookie.cookie);
                }
                // Flushes the cookies that were set so that the upcoming load sees them.
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void clearCookies() {
        if (this != null) {
            try {
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                // Session cookies are removed first and then all cookies, before the removal is
                // synced.
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every cookie string starts with a prefix of phone system, OS version and sdkVersion. For
     * example, the entry {"key":"a","value":"b","domain":"d"} gives "phoneSys=Android,
     * sysVersion=<os>, sdkVersion=v3.5.0,a=b" for domain d.
     */
    private ArrayList<DomainCookie> buildCookies(String data) {
        ArrayList<DomainCookie> cookies = new ArrayList<DomainCookie>();
        String cookiesStr = "phoneSys=Android, sysVersion=" + DeviceInfoUtil.getSysVersion() + ", sdkVersion=" + sdkVersion + ",";
        if (data != null && data.length() > 0) {
            try {
                JSONArray array = new JSONArray(data);
                for (int index = 0; index < array.length(); index++) {
                    StringBuilder builder = new StringBuilder(cookiesStr);
                    // An element that is not a JSON object throws. The exception is caught, the
                    // loop stops, and the entries already added are kept.
                    JSONObject object = (JSONObject) array.get(index);
                    builder.append(object.optString("key")).append("=").append(object.optString("value"));
                    cookies.add(new DomainCookie(object.optString("domain"), builder.toString()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no data, a single prefix-only cookie is built with a null domain, so
            // syncCookies sends it to the page host.
            cookies.add(new DomainCookie(null, cookiesStr));
        }
        return cookies;
    }

    /**
     * Pairs a target domain with the raw cookie string passed to CookieManager.setCookie. A null
     * or empty domain means the page host is used.
     */
    private class DomainCookie {
        public DomainCookie(String domain, String cookie) {
            this.domain = domain;
            this.cookie = cookie;
        }

        public String domain;
        public String cookie;

        /**
         * Serialises the pair under the keys domain and webViewCookie.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("domain", domain);
                object.put("webViewCookie", cookie);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Sends the token to RequestHelper together with the app id and secret, then decrypts the
     * "data" field of the JSON response with the secret. Returns null for an empty token, an empty
     * response, a missing field, or any exception.
     */
    private String fetchDecryptedData(String token) {
        String decryptedData = null;
        if (!TextUtils.isEmpty(token)) {
            String data = RequestHelper.request(this, thirdAppId, thirdAppSecret, null, token);
            JSONObject object = new JSONObject();
            try {
                if (!TextUtils.isEmpty(data)) {
                    object = new JSONObject(data);
                }
                if (null != object && !TextUtils.isEmpty(object.optString("data"))) {
                    decryptedData = CipherUtils.decrypt(object.optString("data"), thirdAppSecret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decryptedData;
    }

    /**
     * Page script calls these methods, and the calls arrive on a WebView-owned thread rather than
     * the main thread.
     */
    class JSKitOnClient {
        @JavascriptInterface
        public void methodWithJsonPara(String data) {

            JSONObject jData = null;
            try {
                jData = new JSONObject(data);
                // Result -5000 only shows msg as a toast. -7002 is delivered and closes the
                // screen. Any other result is delivered and the page stays open. Invalid JSON is
                // logged and ignored.
                if (-5000 == jData.optInt("result")) {
                    // 仅提示消息
                    if (!TextUtils.isEmpty(jData.optString("msg"))) {
                        ToastUtil.show(WebViewActivity.this, jData.optString("msg"));
                    }
                } else {
                    if (jData.optInt("result") == -7002) {
                        finishWithData(data);
                    } else {
                        dispatchResult(data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void myPageColse(String data) {
            // Delivers the page's data as the result and then closes the screen.
            finishWithData(data);
        }

        @JavascriptInterface
        public String getClientInitData() {
            // Returns {"closeEorrorPage":"true"} to the page.
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("closeEorrorPage", "true");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null != object ? object.toString() : "";
        }

        @JavascriptInterface
        public String getClassName() {
            // Returns the same name the bridge is registered under.
            return "JSKitOnClient";
        }

        /**
         * 授权登录成功回调
         */
        @JavascriptInterface
        public void logined(String data) {
            // Login data is decrypted with the secret, and userToken is removed before the rest is
            // encrypted again for the listener. If decryption gives null, nothing is delivered,
            // but the screen still closes.
            JSONObject object = CipherUtils.decryptToJson(data, thirdAppSecret);
            if (null != object) {
                object.remove("userToken");
            }
            notifyCallback(object);
            WebViewActivity.this.finish();
        }

        /**
         * 注销登录回调
         */
        @JavascriptInterface
        public void loginOut(String data) {
            // The logout result is forwarded as JSON, and then the screen closes.
            dispatchResult(data);
            WebViewActivity.this.finish();
        }
    }

}
