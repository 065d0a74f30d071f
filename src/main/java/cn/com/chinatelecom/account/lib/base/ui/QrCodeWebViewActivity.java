/*
 * Shows a web page after a QR-code login authorization and reports a JSON result to the static
 * CtListener callback. onCreate takes the URL from the "requestUrl" extra, or a fixed about page
 * when it is empty. It then builds the WebView and queues the load through the handler. The page
 * talks back through the JSKitOnClient JavaScript interface: some result codes, or a page-close
 * call, pass the page's JSON to the callback and finish. A back press reports -7002 instead.
 * Navigation stays on the server's own pages, load errors show a bundled error asset, and
 * onDestroy destroys the WebView and clears the callback.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.utils.UserAgentUtils;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫登录授权后弹出页面
 *
 */
public class QrCodeWebViewActivity extends Activity {

    private String className = QrCodeWebViewActivity.class.getSimpleName();

    /**
     * 结果回调
     */
    public static CtListener callback = null;
    /**
     * 总布局对象
     */
    private LinearLayout rootLayout = null;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 启动Intent
     */
    private Intent intent = null;
    /**
     * 页面url
     */
    private String targetUrl = "http://auth.example/sdk/wap/about.do";
    /**
     * WebView对象
     */
    private WebView webView = null;


    //注册Handler队列，监听Webview打开页面的请求
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case QrCodeWebViewActivity.LOAD_URL:
                    if (null != webView) {
                        Bundle data = msg.getData();
                        if (null != data) {
                            // API 12+ has getString with a default; older versions check for null
                            // by hand, and both fall back to the same about page.
                            if (Build.VERSION.SDK_INT >= 12) {
                                webView.loadUrl(data.getString("requestUrl", "http://auth.example/sdk/wap/about.do"));

                            } else {

                                String url = data.getString("requestUrl");

                                if (null == url) {
                                    url = "http://auth.example/sdk/wap/about.do";
                                }
                                webView.loadUrl(url);
                            }
                        }

                    }

                    break;
                default:
                    break;
            }
        }
    };
    private static final int LOAD_URL = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootLayout);
        /**
         *  获取启动Intent
         */
        intent = getIntent();
        if (null != intent) {
            // getStringExtra returns null when the extra is missing. That replaces the default,
            // which the empty check below puts back.
            targetUrl = intent.getStringExtra("requestUrl");
        }
        /**
         *  判断页面Url是否为空
         */
        if (TextUtils.isEmpty(targetUrl)) {
            // Covers both a missing extra and an empty string.
            targetUrl = "http://auth.example/sdk/wap/about.do";
        }
        /**
         * 设置WebView
         */
        setupWebView(rootLayout);
        /**
         *  进入Url
         */
        loadTargetUrl();

    }

    /**
     * 设置WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(LinearLayout rootLayout) {


        webView = new WebView(this);


        //设置进度条
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        try {


            progressBar.setIndeterminate(false);
            progressBar.setBackgroundColor(getResources().getColor(
                    android.R.color.transparent));
            // The height of 7 is in pixels, since LayoutParams sizes are pixel values.
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 7));

            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            parent.addView(progressBar);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }


        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        rootLayout.addView(webView);
        WebSettings webSettings = webView.getSettings();

        webSettings.setUserAgentString(UserAgentUtils.buildUserAgent(this, webSettings));   //设置userAgent

        if (Build.VERSION.SDK_INT >= 21) {
            // Blocks HTTP subresources on HTTPS pages; the setting only exists from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        }


        //关闭文件访问
        webSettings.setAllowFileAccess(false);

        //去掉高危漏洞接口调用
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //允许页面缩放
        webSettings.setBuiltInZoomControls(true);


        //启用JAVASCRIPT

        webSettings.setJavaScriptEnabled(true);
        // The page reaches JSKitOnClient under that same name. The three removed names are
        // interfaces the system itself may add to a WebView.
        webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");
        if (Build.VERSION.SDK_INT >= 11) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        //设置web视图客户端
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != QrCodeWebViewActivity.this.progressBar) {
                    QrCodeWebViewActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
                super.onPageFinished(view, url);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never navigates on its own. URLs that
                // isOwnPage accepts are loaded in this same view, and all other links are ignored.
                if (RequestHelper.isOwnPage(url, RequestHelper.serverUrl())) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled error page.
                view.loadUrl("file:///android_asset/ctares/error.html");
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (null != QrCodeWebViewActivity.this.progressBar) {
                    // The bar is made visible again on each progress update, since onPageFinished
                    // hides it.
                    if (QrCodeWebViewActivity.this.progressBar.getVisibility() != View.VISIBLE)
                        QrCodeWebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
                    QrCodeWebViewActivity.this.progressBar.setProgress(newProgress);
                    QrCodeWebViewActivity.this.progressBar.postInvalidate();
                }

            }


        });


    }

    /**
     * 进入Url
     */
    private void loadTargetUrl() {

        // The load goes through the handler, so it runs from the main looper queue after onCreate
        // returns.
        sendRequest(LOAD_URL, this.targetUrl, "");

    }

    /**
     * 发送请求
     */
    private void sendRequest(int tag, String url, String postData) {
        Bundle bundle = new Bundle();
        // Both values go into the bundle, but the handler only reads "requestUrl".
        bundle.putString("requestUrl", url);
        bundle.putString("postData", postData);
        Message msgSend = new Message();
        msgSend.setData(bundle);
        msgSend.what = tag;

        handler.sendMessage(msgSend);
    }

    /**
     * 回收资源并中止页面
     */
    private void finishWithResult(String resultData) {

        // The result goes to the callback before finish, while the callback is still set.
        deliverResult(resultData);
        finish();
    }


    private void notifyCallback(JSONObject result) {

        // Does nothing when there is no callback or no result.
        if (null != callback) {
            if (null != result) {
                callback.onCallBack(result);
            }
        }
    }

    private void deliverResult(String resultData) {
        try {
            if (null != callback) {
                // A string that is not valid JSON throws here. That is caught, so the callback is
                // skipped but finishWithResult still finishes.
                JSONObject result = new JSONObject(resultData);
                notifyCallback(result);

            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    private void finishWithError() {

        // Back press reports code -7002 with the message ErrorMessage gives for it.
        JSONObject errResult = buildResult(-7002, ErrorMessage.getMessage(-7002));
        Message.obtain().obj = errResult;
        notifyCallback(errResult);
        finish();
    }


    /**
     * 构建结果json
     */
    public JSONObject buildResult(int resultCode, String msg) {
        // A failing put is caught, so the object may come back without that field.
        JSONObject result = new JSONObject();

        try {
            result.put("result", resultCode);
            result.put("msg", msg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    class JSKitOnClient {
        @JavascriptInterface
        public String getClientInitData() {
            // Returns the JSON text {"closeEorrorPage":"true"} to the page, or an empty string if
            // building it failed.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("closeEorrorPage", "true");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            return jsonObject != null ? jsonObject.toString() : "";
        }

        @JavascriptInterface
        public String getClassName() {
            return "JSKitOnClient";
        }

        @JavascriptInterface
        public void methodWithJsonPara(String resultData) {
            try {

                JSONObject jsonObject = new JSONObject(resultData);
                if (-5000 == jsonObject.optInt("result")) {
                    if (!TextUtils.isEmpty(jsonObject.optString("msg")))
                        ToastUtil.show(QrCodeWebViewActivity.this, jsonObject.optString("msg"));
                } else {
                    int result = jsonObject.optInt("result");
                    if (7008 == result || 7009 == result || -7002 == result) {
                        QrCodeWebViewActivity.this.finishWithResult(resultData);
                    }
                }

            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @JavascriptInterface
        public void myPageColse(String resultData) {
            QrCodeWebViewActivity.this.finishWithResult(resultData);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press never navigates the WebView; it always ends the page with the -7002 result.
        this.finishWithError();

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        //回收资源
        try {
            // Views are detached before the WebView is hidden and destroyed.
            if (null != rootLayout) {
                rootLayout.removeAllViews();
            }

            if (null != webView) {
                webView.setVisibility(View.GONE);
                webView.removeAllViews();
                webView.destroy();
            }
            // The static callback is cleared while holding this activity's lock.
            synchronized (this) {
                callback = null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        super.onDestroy();
    }


}
