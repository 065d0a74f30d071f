/*
 * Exposes device and app queries to JavaScript in a WebView; each @JavascriptInterface method can
 * be called by the page on the bridge object. Every method reads from the single Context passed at
 * construction. getScreenHeight casts that Context to Activity, so that call works only when the
 * bridge was built with an Activity. delAccessCodeData clears the shared access-code data that
 * AccessCodeManager holds for the whole app.
 */
package cn.com.chinatelecom.account.lib.base.h5api;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.app.utils.ScreenUtil;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.parser.ClientParamsBuilder;

public abstract class BaseJsBridge
{
  private Context context;
  
  public BaseJsBridge(Context context)
  {
    this.context = context;
  }
  
  @JavascriptInterface
  public String isNetworkAvailable(String para)
  {
    // Returns the text "true" or "false" rather than a boolean, because the page reads the value
    // as a string.
    return NetworkTypeUtils.isNetworkAvailable(context) ? "true" : "false";
  }
  
  @JavascriptInterface
  public String getClassName()
  {
    return "JSKitOnClient";
  }
  
  @JavascriptInterface
  public void hideClientKeyBoard()
  {
    ScreenUtil.hideKeyboard(context);
  }
  
  @JavascriptInterface
  public int getScreenHeight()
  {
    // Takes the usable height below the status bar in pixels, converts it to dp and truncates it
    // to an int.
    return (int)ScreenUtil.pxToDp(context, ScreenUtil.getScreenHeight((Activity)context) - ScreenUtil.getStatusBarHeight((Activity)context));
  }
  
  @JavascriptInterface
  public String getCurrTimeStamp()
  {
    return Long.toString(System.currentTimeMillis());
  }
  
  @JavascriptInterface
  public void delAccessCodeData()
  {
    AccessCodeManager.setAccessCodeData(null);
  }
  
  @JavascriptInterface
  public String getUserGUID()
  {
    return DeviceInfoUtil.getUserGUID(context);
  }
  
  @JavascriptInterface
  public String getDeviceData()
  {
    return ClientParamsBuilder.getDeviceData(context);
  }
}
