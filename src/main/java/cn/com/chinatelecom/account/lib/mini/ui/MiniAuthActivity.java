/*
 * Hosts a sign-in flow in a resized floating window built around an embedded web view. onCreate
 * creates the controller and layout, sizes the window for the current orientation, binds the
 * layout to get the web view, and loads the login URL the controller supplies. It then registers
 * the client-info bridge and a local broadcast receiver. The login type taken from that URL
 * decides, on back press, whether to reload the start page, step back in history or report -7002
 * through the controller. onDestroy undoes all of this: it destroys the web view, clears the
 * global login options and result handler, unregisters the bridge and receiver, and resets the
 * shared static contentView.
 */
package cn.com.chinatelecom.account.lib.mini.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.AuthResultHandler;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.base.manager.CanGetmobileReceiver;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.mini.controller.AuthController;
import cn.com.chinatelecom.account.lib.mini.view.AuthLayout;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 授权页activity，整个流程的视图承载类
 */
public class MiniAuthActivity extends Activity
{

	private static final String logTag = MiniAuthActivity.class.getSimpleName();
	/* 主体内容 */
	private AuthLayout authLayout = null;
	/* WEB内容 */
	private AuthWebView authWebView = null;
	/* 参考高度 */
	private double referenceHeight = 322;

	/**
	 * Created only on API 21 and above in initServices and unregistered in onDestroy; on older
	 * devices it stays null.
	 */
	private ClientInfoProvider webViewBridge = null;
	/* 是否ready */
	private boolean bridgeReady = true;
	/**
	 * Set by loadLoginPage from the login URL's path and read only by onBackPressed; it keeps
	 * "autoLogin" when the URL is empty or matches none of the three paths.
	 */
	private String loginType = "autoLogin";
	/* 竖屏 WEB窗体宽度比例 */
	private static double portraitWidthRatio = 0.8;
	/* 竖屏 WEB窗体高度比例 */
	private static double portraitHeightRatio = 0.48;
	private Context context;
	/* 横屏 WEB窗体宽度比例 */
	private static double landscapeWidthRatio = 0.45;
	/* 横屏 WEB窗体高度比例 */
	private static double landscapeHeightRatio = 0.85;
	/**
	 * One Point reused on every resize and handed to the controller, so the controller sees the
	 * latest window width and height.
	 */
	Point windowSize;
	/* 登录控制器 */
	private AuthController authController;
	/**
	 * Static and shared by all instances. setupAuthView passes the value held at that moment,
	 * initServices then stores the layout's value, and onDestroy resets it to null.
	 */
	public static String contentView;
	private String loginUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;

		// The controller must exist before resizeWindow, because resizeWindow reports the new size
		// through authController.updateWindowSize.
		authController = new AuthController(this);
		authLayout = new AuthLayout(this);
		setContentView(authLayout);

		windowSize = new Point();
		// Portrait is the fallback if reading the configuration throws.
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		try
		{
			orientation = getResources().getConfiguration().orientation;
		} catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
		resizeWindow(orientation);
		// setupAuthView assigns authWebView, which loadLoginPage and initServices both use, so it
		// has to run before them.
		setupAuthView();

		loadLoginPage();

		initServices();
	}

	private void setupAuthView()
	{
		authLayout.bind(authController, contentView);
		this.authWebView = authLayout.getAuthWebView();
	}

	private void initServices()
	{
		// A failure while registering the bridge is caught and only clears bridgeReady, so the
		// rest of setup still runs.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{

			if (context != null && authWebView != null)
			{
				try
				{
					webViewBridge = new ClientInfoProvider();
					webViewBridge.register(context, this, authWebView);
				} catch (Throwable e)
				{
					bridgeReady = false;
					ThrowableExtension.printStackTrace(e);
				}
			}
		}

		contentView = authLayout.getContView();

		if (context != null)
		{
			try
			{
				// Listens on the local action until onDestroy unregisters it. A failure here is
				// swallowed, leaving mobileReceiver null.
				mobileReceiver = new CanGetmobileReceiver(authWebView, this);
				IntentFilter mobileIntentFilter = new IntentFilter("com_cangetmobile_receiver_action");
				LocalBroadcastManager.getInstance(context).registerReceiver(mobileReceiver, mobileIntentFilter);
			} catch (Exception e)
			{
				ThrowableExtension.printStackTrace(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// 跟随屏幕横竖屏变换弹窗大小
		resizeWindow(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 根据横竖屏调整窗体宽高
	 */
	private void resizeWindow(final int orientation)
	{
		// 跟随屏幕横竖屏变换弹窗大小
		Window window = this.getWindow();
		if (window != null)
		{
			WindowManager.LayoutParams params = this.getWindow().getAttributes();
			Point point = DeviceInfoUtil.getScreenPoint(this);
			// Example: on a landscape screen of 1920 by 1080, the window becomes 864 wide and 918
			// high. In portrait at 1080 by 1920, it is 864 wide and 1920 times a ratio of at least
			// 0.48. Any other orientation leaves params as they were but still reports them.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				params.height = (int) (point.y * landscapeHeightRatio);
				params.width = (int) (point.x * landscapeWidthRatio);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				params.height = (int) (point.y * computeHeightRatio(portraitHeightRatio));
				params.width = (int) (point.x * portraitWidthRatio);
			}

			if (windowSize == null)
			{
				windowSize = new Point();
			}
			windowSize.y = params.height;
			windowSize.x = params.width;
			authController.updateWindowSize(windowSize);

			window.setAttributes(params);
		}
	}

	/**
	 * Returns the larger of currentRatio and referenceHeight divided by the screen height in dp.
	 * For 1920 px at density 3, that is 322/640, about 0.503, which beats 0.48. For 2400 px at
	 * 2.75, it is 322/872, about 0.369, so 0.48 stays.
	 */
	private double computeHeightRatio(double currentRatio)
	{
		try
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 计算手机高度
			int mobileDevicesHeight = (int) (dm.heightPixels / dm.density);
			double heightRatio = 0;
			// A zero dp height falls back to currentRatio instead of dividing by zero, and so does
			// any exception.
			if (mobileDevicesHeight != 0)
			{
				heightRatio = referenceHeight / mobileDevicesHeight;
			} else
			{
				heightRatio = currentRatio;
			}
			if ((heightRatio - currentRatio) > 0)
			{
				return heightRatio;
			}
		} catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}

		return currentRatio;
	}

	private void loadLoginPage()
	{
		// The controller's URL is stored back into the controller, and also kept in loginUrl for
		// back-press reloads.
		loginUrl = authController.getLoginUrl();

		authController.setLoginUrl(loginUrl);
		if (!TextUtils.isEmpty(loginUrl))
		{
			if (loginUrl.contains("/auto_login.html"))
			{

				loginType = "autoLogin";
			} else if (loginUrl.contains("/sms_login.html"))
			{

				loginType = "smsLogin";
			} else if (loginUrl.contains("/login.html"))
			{

				loginType = "accountLogin";
			}
		}
		authWebView.loadUrl(loginUrl);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			deliverResult(requestCode, resultCode, data);
		} catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
	}

	private void deliverResult(int requestCode, int resultCode, Intent data) throws Exception
	{
		// The result is null when there is no data or the result is not OK. Request codes 10000
		// and 10001 go to two different receivers on the chrome client; other codes are ignored.
		Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
		if (requestCode == 10000)
		{
			authLayout.getAuthWebChromeClient().receiveData(result);
		} else if (requestCode == 10001)
		{
			authLayout.getAuthWebChromeClient().receiveDataFor5(result);
		}
	}

	// Detect when the back button is pressed
	@Override
	public void onBackPressed()
	{
		// With no history to go back to, back press always reports -7002.
		if ((authWebView != null) && authWebView.canGoBack())
		{
			String url = authWebView.getUrl();
			if (url != null)
			{
				// When the login mode is empty or "mm", or there is no app key, the rules depend
				// on loginType. Otherwise the generic rules in the else branch apply.
				if (TextUtils.isEmpty(AppConfig.getLoginMode()) || AppConfig.getLoginMode().equals("mm") || TextUtils.isEmpty(AppConfig.getAppKey()))
				{
					if (TextUtils.equals(loginType, "autoLogin"))
					{
						// In auto-login, error or alternate login pages reload the start URL, and
						// the auto-login page itself reports -7002.
						if (url.contains("/mini_error.html") || url.contains("/mini_login.html") || url.contains("/mini_sms_login.html"))
						{
							authWebView.loadUrl(loginUrl);
						} else if (url.contains("/mini_auto_login.html"))
						{
							authController.notifyResult(-7002);
						} else
						{
							authWebView.goBack();
						}
					} else if (TextUtils.equals(loginType, "smsLogin") || TextUtils.equals(loginType, "accountLogin"))
					{
						// In SMS or account login, the roles are swapped: error or auto-login
						// pages reload the start URL, and the SMS or account page reports -7002.
						if (url.contains("/mini_error.html") || url.contains("/mini_auto_login.html"))
						{
							authWebView.loadUrl(loginUrl);

						} else if (url.contains("/mini_sms_login.html") || (url.contains("/mini_login.html")))
						{
							authController.notifyResult(-7002);
						} else
						{
							authWebView.goBack();
						}
					}
				} else
				{
					if (url.contains("/mini_error.html"))
					{
						authWebView.loadUrl(loginUrl);
					} else if (url.contains(loginUrl) || url.contains("/mini_auto_login.html"))
					{
						authController.notifyResult(-7002);
					} else
					{
						authWebView.goBack();
					}
				}
			}
		} else
		{
			authController.notifyResult(-7002);
		}
	}

	/**
	 * Assigned in initServices and used by onDestroy to unregister the receiver.
	 */
	private CanGetmobileReceiver mobileReceiver = null;

	@Override
	protected void onDestroy()
	{
		// The web view is torn down before the global state is cleared and super.onDestroy runs.
		releaseWebView();

		AppConfig.setLoginOptions(null);
		AuthResultHandler.register(null);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			if (webViewBridge != null)
			{
				try
				{
					webViewBridge.unregister();
					webViewBridge = null;
				} catch (Exception e)
				{
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		try
		{
			if (context != null && mobileReceiver != null)
			{
				LocalBroadcastManager.getInstance(context).unregisterReceiver(mobileReceiver);
			}
		} catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
		contentView = null;

		super.onDestroy();

	}

	/**
	 * Removes the views from the layout first, then hides the web view, clears its children and
	 * destroys it.
	 */
	private void releaseWebView()
	{
		if (authLayout != null)
		{
			authLayout.removeAllViews();
		}
		if (authWebView != null)
		{
			authWebView.setVisibility(View.GONE);
			authWebView.removeAllViews();
			authWebView.destroy();
		}

	}
}
