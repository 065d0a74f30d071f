/*
 * Shows one page in a full-screen web view with a thin progress bar. onCreate reads "requestUrl"
 * from the launching intent, falling back to the default held in requestUrl when that is empty;
 * setupWebView builds the views, locks down file access and adds the JSKitOnClient bridge;
 * loadPage then loads the URL. The web view client swaps in a bundled error page on load errors,
 * hides the bar when a page finishes, and loads only links that RequestHelper accepts. Page script
 * calls the bridge to close the activity, show a toast, or read device and network data.
 */
package cn.com.chinatelecom.account.lib.mini.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.R;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.base.parser.ClientParamsBuilder;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Map;

import org.json.JSONObject;

public class MiniWebViewActivity extends Activity {

	private LinearLayout layout;
	private String requestUrl = "http://auth.example/sdk/wap/about.do";
	private Map<String, String> httpHeaders = null;
	private WebView openWebView;
	private ProgressBar progressBar;
	Context context;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		context = this;

		intent = getIntent();

		if (intent != null) {
			// getStringExtra gives null when the extra is missing, and the isEmpty check below
			// catches that.
			requestUrl = intent.getStringExtra("requestUrl");

		}
		if(TextUtils.isEmpty(requestUrl)){
			requestUrl = "http://auth.example/sdk/wap/about.do";
		}
		// setupWebView sets openWebView, which loadPage needs, so the order matters.
		setupWebView(layout);
		loadPage();
	}

	public void setupWebView(LinearLayout layout) {
		WebView webView = new WebView(this);
		openWebView = webView;
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

		try {
			progressBar.setIndeterminate(false);

			progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.ctasdk_progress_bar_gradient));
			// The bar is full width and 7 pixels high. It is added to the content layout's parent
			// rather than to the layout, and any failure here is caught so the page still loads
			// without a bar.
			ViewGroup.LayoutParams progressLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 7);
			progressBar.setLayoutParams(progressLayoutParams);

			((ViewGroup) this.layout.getParent()).addView(progressBar);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// True if the vertical scrollbar should be painted; otherwise, False
		webView.setVerticalScrollBarEnabled(false);
		this.layout.addView(webView);

		WebSettings webSettings = webView.getSettings();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// File access and file-URL cross access are switched off, and mixed content is blocked on
		// API 21 and above.
		webSettings.setAllowFileAccess(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		webView.addJavascriptInterface(new JSKitOnClient(), "JSKitOnClient");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Removes interfaces that some system WebViews add on their own, so that only
			// JSKitOnClient is exposed to page script.
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
		}
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showErrorPage(view);
			}

			/* 优化显示 */
			private void showErrorPage(WebView view) {
				try {
					// Returns early when the web view already shows an error page, so an error
					// there doesn't load the bundled page again.
					String url = view.getUrl();
					if (!TextUtils.isEmpty(url)) {
						if (url.contains("/mini_error.html")) {
							return;
						} else if (url.contains("/error.html")) {
							return;
						}
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}

				view.loadUrl("file:///android_asset/ctares/mini_error.html");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for every URL means the web view never follows a link by itself.
				// Only URLs that isOwnPage accepts against serverUrl are loaded, and all others
				// are dropped.
				if (RequestHelper.isOwnPage(url, RequestHelper.serverUrl())) {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	public void loadPage() {
		if (openWebView == null || TextUtils.isEmpty(requestUrl)) {
			if (openWebView != null) {
				openWebView.loadUrl("http://auth.example/sdk/wap/about.do");
			}
		} else {
			openWebView.loadUrl(requestUrl);
		}
	}

	private void closeActivity() {
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	// Detect when the back button is pressed
	@Override
	public void onBackPressed() {
		if ((openWebView != null) && openWebView.canGoBack()) {
			String url = openWebView.getUrl();
			if (TextUtils.isEmpty(url)) {
				finish();

			} else {
				// The "error.html" check also covers "/mini_error.html". Back press on an error
				// page, on an empty URL, or with no history finishes the activity.
				if (url.contains("/mini_error.html") || url.contains("error.html")) {
					finish();
				} else {
					openWebView.goBack();

				}
			}

		} else {
			finish();

		}
	}

	@Override
	protected void onDestroy() {
		try {
			if(layout != null){
				layout.removeAllViews();
			}
			if (openWebView != null) {
				openWebView.setVisibility(View.GONE);
				openWebView.removeAllViews();
				openWebView.destroy();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		super.onDestroy();
	}

	/* 供js调用的java类 */
	class JSKitOnClient {
		/**
		 * The web view calls these methods from its own background thread, not the UI thread.
		 */
		@JavascriptInterface
		public String getClassName() {
			return "JSKitOnClient";
		}

		@JavascriptInterface
		public void methodWithJsonPara(String jsonStr) {

			try {
				JSONObject json = new JSONObject(jsonStr);
				if (json != null) {
					// optInt gives 0 when "result" is missing, so anything but -5000 closes the
					// activity. For example, {"result":-5000,"msg":"x"} shows a toast, while
					// {"result":0} calls finish. Malformed JSON is caught and ignored.
					int result = json.optInt("result");
					if (-5000 == result) {
						String msg = json.optString("msg");
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.show(context, json.optString("msg"));
						}
					} else {
						closeActivity();
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		@JavascriptInterface
		public void redirectJs(String jsonStr) {

			// The argument is ignored, and any call closes the activity.
			closeActivity();
		}

		/**
		 * 获取用户GUID
		 */
		@JavascriptInterface
		public String getUserGUID() {
			// Returns the helper's value to the calling page script as a string.
			return DeviceInfoUtil.getUserGUID(context);
		}

		/**
		 * 获取设备数据
		 */
		@JavascriptInterface
		public String getDeviceData() {
			return ClientParamsBuilder.getDeviceData(context);
		}

		@JavascriptInterface
		public String isNetworkAvailable(String jsonStr) {
			// Answers with the string "true" or "false" for the script, and ignores its argument.
			return NetworkTypeUtils.isNetworkAvailable(context) ? "true" : "false";
		}
	}

}
