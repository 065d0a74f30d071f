/*
 * Drives the H5 login pages through JavaScript callbacks on top of the base bridge. For auto
 * login, the page first reads getClientInitData, then calls preGetMobile, which fetches an access
 * code on a worker thread and answers through preGetMobileUtil.callBackGetMobile. The page then
 * calls encryptParams, which also sets encryptKey, and afterwards decryptResult, which decodes the
 * reply with that key and stores pendingAuthResult. autoLoginSuccess later delivers that result to
 * the BaseAuthManager. Account and SMS logins instead call loginWay and then loginSuccess, whose
 * callback mode sends the result either to the manager or to a finger-auth activity.
 */
package cn.com.chinatelecom.account.lib.base.h5api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.app.helper.AppConfig;
import cn.com.chinatelecom.account.lib.app.helper.callback.AuthResultHandler;
import cn.com.chinatelecom.account.lib.app.security.AppIdentity;
import cn.com.chinatelecom.account.lib.app.utils.ActivityLauncher;
import cn.com.chinatelecom.account.lib.app.utils.AuthParamUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.app.utils.OpenIdStore;
import cn.com.chinatelecom.account.lib.app.utils.ToastUtil;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.entities.UBInfo;
import cn.com.chinatelecom.account.lib.base.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.base.manager.AuthErrorReporter;
import cn.com.chinatelecom.account.lib.base.manager.BaseAuthManager;
import cn.com.chinatelecom.account.lib.base.manager.ClientInfoProvider;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeData;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeResult;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.AuthSession;
import cn.com.chinatelecom.account.lib.base.parser.ClientParamsBuilder;
import cn.com.chinatelecom.account.lib.base.parser.ResponseParser;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.base.view.AuthWebView;
import cn.com.chinatelecom.account.lib.log.AuthLogReporter;
import cn.com.chinatelecom.account.lib.sim.SimCardChecker;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class JSKitOnClient
  extends BaseJsBridge
{
  /**
   * Static, so it is shared by every instance; loginWay sets it and loginSuccess reads it to
   * choose a log type.
   */
  private static String loginMethod = "";
  /**
   * Static and overwritten by each constructor from AppConfig; in loginSuccess, 1 calls
   * authManager.onSuccess, 2 opens the finger-auth activity, and any other value sends no
   * callback.
   */
  private static int callbackMode = 1;
  /**
   * Set by decryptResult only on a matching success, and cleared by decryptResult failures and by
   * autoLoginSuccess after it is used.
   */
  private AuthResultModel pendingAuthResult = null;
  /**
   * Replaced through the AccessCodeCallback.onSession callback and passed to the later log reports
   * of this instance.
   */
  private AuthSession authSession = new AuthSession();
  /**
   * The next four codes are passed as fixed type arguments to AuthLogReporter.
   */
  private String preGetMobileType = "2";
  private String accountLoginType = "3";
  private String smsLoginType = "4";
  private String logType = "3";
  /**
   * The masked phone from the last successful decryptResult; autoLoginSuccess uses it to clear
   * that phone's first-login flag.
   */
  private String lastDesenPhone = "";
  private Context context;
  private BaseAuthManager authManager;
  private AuthWebView webView;
  private String encryptKey;
  
  public JSKitOnClient(Context context, BaseAuthManager authManager, AuthWebView webView)
  {
    super(context);
    this.context = context;
    this.authManager = authManager;
    this.webView = webView;
    // This starting key, derived from the app secret, is used until encryptParams replaces it with
    // the "k" value from the server.
    encryptKey = AppIdentity.deriveKey(AppConfig.getAppSecret());
    callbackMode = AppConfig.getCallbackMode();
  }
  
  @JavascriptInterface
  public void methodWithJsonPara(String jsonPara)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(jsonPara);
      if (jsonObject != null) {
        // A result of -5000 only shows msg as a toast, and only when msg is non-empty. Any other
        // result goes to authManager.onError. JSON that fails to parse is printed and ignored.
        if (-5000 == jsonObject.optInt("result"))
        {
          if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
            ToastUtil.show(context, jsonObject.optString("msg"));
          }
        }
        else {
          authManager.onError(jsonObject.optInt("result"), jsonObject.optString("msg"));
        }
      }
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }
  
  @JavascriptInterface
  public String getClientInitData()
  {
    String clientInfo = ClientParamsBuilder.buildClientInfo(context, AppConfig.getAppSecret());
    AccessCodeData accessCodeData = AccessCodeManager.getAccessCodeData();
    String currUrl = authManager.getCurrentUrl();
    // Picks the login type from the current page URL, falling back to autoLogin when no page name
    // matches. For example, ".../sms_login.html" gives smsLogin.
    String loginType = "autoLogin";
    if (currUrl.contains("/auto_login.html")) {
      loginType = "autoLogin";
    } else if (currUrl.contains("/sms_login.html")) {
      loginType = "smsLogin";
    } else if (currUrl.contains("/login.html")) {
      loginType = "accountLogin";
    }
    String retParams = AuthParamUtils.buildLoginParams(context, AppConfig.getAppKey(), AppConfig.getHasat(), clientInfo, AppConfig.getLoginMode(), Boolean.toString(AppConfig.isModifyAccount()), AppConfig.getTokenAccount(), accessCodeData, loginType, ClientInfoProvider.isWifiOnly());
    return retParams;
  }
  
  @JavascriptInterface
  public void autoLoginSuccess()
  {
    // Clears the shared access code first, so that a new auto login needs a fresh preGetMobile.
    AccessCodeManager.setAccessCodeData(null);
    if (pendingAuthResult != null)
    {
      OpenIdStore.save(context, pendingAuthResult.openId, AppConfig.getAppKey());
      authManager.onSuccess(pendingAuthResult);
    }
    else
    {
      JSONObject jsonReturn = new JSONObject();
      try
      {
        jsonReturn.put("result", -8102);
        jsonReturn.put("msg", ErrorMessage.getMessage(-8102));
      }
      catch (JSONException e)
      {
        ThrowableExtension.printStackTrace(e);
      }
      String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
      AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
    }
    // Runs on both branches: the pending result is used at most once, and the general and
    // per-phone first-login flags are cleared.
    pendingAuthResult = null;
    AuthParamUtils.clearFirstLoginFlag(context);
    AuthParamUtils.clearFirstLoginFlagForPhone(context, lastDesenPhone);
  }
  
  private void startFingerAuth(AuthResultModel resultModel)
  {
    // Closes the current screen if it is an Activity, then starts the finger-auth activity by
    // class name with the result stored under "auth_result_model_key".
    if ((context instanceof Activity)){
        ((Activity)context).finish();
    }
    Bundle argsBundle = new Bundle();
    argsBundle.putSerializable("auth_result_model_key", resultModel);
    ActivityLauncher.start(context, "cn.com.chinatelecom.account.finger.ui.FingerAfterAuthActivity", argsBundle);
  }
  
  @JavascriptInterface
  public void loginWay(String loginWayPara)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(loginWayPara);
      if (jsonObject != null) {
        loginMethod = jsonObject.optString("loginWay");
      }
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }
  
  @JavascriptInterface
  public void loginSuccess(String loginSuccessPara)
  {
    String logType = "";
    // The local logType hides the field of the same name. It stays empty unless loginWay recorded
    // "sms" or "account".
    if (TextUtils.equals(loginMethod, "sms")) {
      logType = smsLoginType;
    }
    if (TextUtils.equals(loginMethod, "account")) {
      logType = accountLoginType;
    }
    JSONObject resultObj = null;
    boolean logFlag = true;
    // Decodes the page's reply with the app secret; an empty reply leaves resultObj null and leads
    // to the -7005 branch below.
    if (!TextUtils.isEmpty(loginSuccessPara)) {
      resultObj = AuthParamUtils.parseReturnParas(loginSuccessPara, AppConfig.getAppSecret());
    }
    if (resultObj != null)
    {
      AuthResponse authResponse = AuthParamUtils.parseAuthResult(resultObj);
      // If the successful openId is already in AppConfig's openId list, the page is told
      // checkUserLogin('true'), and nothing is logged and no callback is sent.
      if ((authResponse != null) && (authResponse.result == 0) && (AuthParamUtils.listContains(AppConfig.getOpenIdList(), authResponse.openId)))
      {
        String mUrl = "javascript:checkUserLogin('true')";
        AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
        logFlag = false;
      }
      if (logFlag)
      {
        AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "networkAuth.do?loginSuccess", logType, "0", authResponse != null ? authResponse.msg : "", authResponse == null ? "" : authResponse.desenPhone, "", "", "", "", "", "", "");
        // Success needs result 0 and a non-empty accessToken. The openId is saved before the
        // callback mode chooses where the result goes; any other outcome reports -7005.
        if ((authResponse != null) && (authResponse.result == 0) && (!TextUtils.isEmpty(authResponse.accessToken)))
        {
          OpenIdStore.save(context, authResponse.openId, AppConfig.getAppKey());
          if (callbackMode == 1) {
            authManager.onSuccess(AuthResponse.toResultModel(authResponse));
          } else if (callbackMode == 2) {
            startFingerAuth(AuthResponse.toResultModel(authResponse));
          }
        }
        else
        {
          authManager.onErrorCode(-7005);
        }
      }
    }
    else
    {
      AuthLogReporter.reportDetail(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "networkAuth.do?loginSuccess", logType, Integer.toString(-7005), "", "", "", "", "result为空", "", "", "", "");
      authManager.onErrorCode(-7005);
    }
  }
  
  @JavascriptInterface
  public void redirectJs(String redirectPara)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(redirectPara);
      String path = jsonObject.getString("toUrl");
      String accountUrl = authManager.getCurrentUrl();
      if ((path != null) && (!path.startsWith("http")) && (!TextUtils.isEmpty(accountUrl)))
      {
        int end = accountUrl.lastIndexOf('/');
        String prefix = accountUrl.substring(0, end + 1);
        path = prefix + path;
      }
      AuthParamUtils.loadUrlOnMainThread(context, path, webView, 200L);
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }
  
  @JavascriptInterface
  public void callClientKeyBoard(String callClientKeyBoardPara)
  {
    // Moves focus to the WebView first, so that the toggled soft keyboard types into the page.
    webView.requestFocus(View.FOCUS_DOWN);
    try
    {
      InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
      imm.isActive();
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
  }
  
  @JavascriptInterface
  public void basicLoginCallBack(String log)
  {
    AuthResultModel errModel = new AuthResultModel();
    // Only the exact strings "triggerByClick" and "triggerByAuto" set an error code. Any other
    // value sends a default model.
    if ((!TextUtils.isEmpty(log)) && (log.equals("triggerByClick")))
    {
      errModel.result = -8994014;
      errModel.msg = ErrorMessage.getMessage(-8994014);
    }
    else if ((!TextUtils.isEmpty(log)) && (log.equals("triggerByAuto")))
    {
      errModel.result = -899405;
      errModel.msg = ErrorMessage.getMessage(-899405);
    }
    ((Activity)context).finish();
    AuthResultHandler.handleResult(errModel, true);
  }
  
  @JavascriptInterface
  public String getAccessCodeData()
  {
    AccessCodeData accessCodeData = AccessCodeManager.getAccessCodeData();
    JSONObject jsonObject = new JSONObject();
    // With no stored access code this returns "{}". Otherwise it returns the same five keys that
    // preGetMobile sends on success.
    if (accessCodeData != null) {
      try
      {
        jsonObject.put("accessCode", accessCodeData.accessCode);
        jsonObject.put("accessCodeVaildTime", accessCodeData.validTime);
        jsonObject.put("encryptMobile", accessCodeData.encryptMobile);
        jsonObject.put("accessOperator", accessCodeData.operator);
        jsonObject.put("accessCodeCreateTime", accessCodeData.createTime);
      }
      catch (JSONException e)
      {
        ThrowableExtension.printStackTrace(e);
      }
    }
    return jsonObject.toString();
  }
  
  @JavascriptInterface
  public void preGetMobile(final String preGetMobileJson)
  {
    // When the SIM is not ready, the page gets -730001 at once and the failure is logged, and no
    // worker thread or request is started.
    if (!SimCardChecker.isSimReady(authManager.getContext()))
    {
      JSONObject jsonReturn = new JSONObject();
      try
      {
        jsonReturn.put("result", -730001);
        jsonReturn.put("msg", ErrorMessage.getMessage(-730001));
      }
      catch (JSONException e)
      {
        ThrowableExtension.printStackTrace(e);
      }
      String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
      AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
      AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "preGetMobile.do", preGetMobileType, "-730001", "", "", ErrorMessage.getMessage(-730001), logType, null);
    }
    else
    {
      // The network request runs off the calling thread, and every reply reaches the page through
      // loadUrlOnMainThread.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            JSONObject preGetMobileObj = new JSONObject(preGetMobileJson);
            if (preGetMobileObj != null)
            {
              // A missing "preGetMobileParams" throws, is caught below, and the page then gets no
              // callback.
              String preGetParams = preGetMobileObj.getString("preGetMobileParams");
              if (!NetworkTypeUtils.isNetworkAvailable(context))
              {
                JSONObject jsonReturn = new JSONObject();
                try
                {
                  jsonReturn.put("result", -8100);
                  jsonReturn.put("msg", ErrorMessage.getMessage(-8100));
                }
                catch (JSONException e)
                {
                  ThrowableExtension.printStackTrace(e);
                }
                String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
                AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
              }
              else
              {
                AccessCodeManager accessCodeManager = new AccessCodeManager();
                accessCodeManager.requestAccessCode(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "", preGetParams, new AccessCodeManager.AccessCodeCallback()
                {
                  @Override
                  public void onResult(AccessCodeResult accessCodeResult, AccessCodeData accessCodeData)
                  {
                    // Any of these four checks fails the request. With a null result the code
                    // becomes "-710001" with an empty message; otherwise the server's code and msg
                    // are sent to the page and logged.
                    if ((accessCodeResult == null) || (accessCodeResult.result != 0) || (TextUtils.isEmpty(accessCodeResult.accessCode)) || (accessCodeData == null))
                    {
                      String result = "";
                      String msg = "";
                      if (accessCodeResult != null)
                      {
                        result = accessCodeResult.result + "";
                        msg = accessCodeResult.msg;
                      }
                      else
                      {
                        result = "-710001";
                      }
                      JSONObject jsonReturn = new JSONObject();
                      try
                      {
                        jsonReturn.put("result", Integer.parseInt(result));
                        jsonReturn.put("msg", msg);
                      }
                      catch (JSONException e)
                      {
                        ThrowableExtension.printStackTrace(e);
                      }
                      String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
                      AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
                      // Logs with authSession, which onSession may already have replaced during
                      // this request.
                      AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "preGetMobile.do", preGetMobileType, result, "", "", msg, logType, authSession);
                    }
                    else
                    {
                      // On success the page gets result 0 plus the access-code fields, under the
                      // same keys that getAccessCodeData uses.
                      JSONObject jsonReturn = new JSONObject();
                      if (accessCodeData != null) {
                        try
                        {
                          jsonReturn.put("result", 0);
                          jsonReturn.put("accessCode", accessCodeData.accessCode);
                          jsonReturn.put("accessCodeVaildTime", accessCodeData.validTime);
                          jsonReturn.put("encryptMobile", accessCodeData.encryptMobile);
                          jsonReturn.put("accessOperator", accessCodeData.operator);
                          jsonReturn.put("accessCodeCreateTime", accessCodeData.createTime);
                        }
                        catch (JSONException e)
                        {
                          ThrowableExtension.printStackTrace(e);
                        }
                      }
                      String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
                      AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
                    }
                  }
                  
                  @Override
                  public void onFailure(int code, String msg, int netState, String failedParams)
                  {
                    JSONObject jsonReturn = new JSONObject();
                    try
                    {
                      jsonReturn.put("result", code);
                      jsonReturn.put("msg", msg);
                    }
                    catch (JSONException e)
                    {
                      ThrowableExtension.printStackTrace(e);
                    }
                    String mUrl = "javascript:preGetMobileUtil.callBackGetMobile('" + (jsonReturn != null ? jsonReturn.toString() : "") + "'" + ")";
                    AuthParamUtils.loadUrlOnMainThread(context, mUrl, webView, 200L);
                    // The failed request parameters are added to the log message only for code
                    // -720002, in the form "msg::params".
                    String reqxml = "";
                    if (code == -720002) {
                      reqxml = failedParams;
                    }
                    AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "preGetMobile.do", preGetMobileType, code + "", "", "", msg + "::" + reqxml, logType, authSession);
                  }
                  
                  @Override
                  public void onSession(AuthSession session)
                  {
                    authSession = session;
                  }
                });
              }
            }
          }
          catch (Exception e)
          {
            ThrowableExtension.printStackTrace(e);
          }
        }
      }).start();
    }
  }
  
  /**
   * Expects JSON with accessCode and networkAuthParams. Helper.cinetw returns JSON whose "p"
   * object goes back to the page and whose "k" becomes encryptKey for decryptResult. Any failure,
   * including empty input, returns "" and leaves the key unchanged.
   */
  @JavascriptInterface
  public String encryptParams(String para)
  {
    String authParams = "";
    try
    {
      if (TextUtils.isEmpty(para)) {
        para = "";
      }
      JSONObject paraObj = new JSONObject(para);
      String accessCode = paraObj.getString("accessCode");
      String networkAuthParams = paraObj.getString("networkAuthParams");
      String clientInfo = ClientParamsBuilder.buildNetworkAuthParams(context, networkAuthParams) + "&topClass=" + UBInfo.getTopClass(context);
      String requestBody = AccessCodeManager.buildRequestParams(accessCode);
      // The error info passed here is whatever decryptResult last stored through
      // AuthErrorReporter.saveError.
      String jsonResult = Helper.cinetw(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), accessCode, requestBody, 1, AuthErrorReporter.getErrorInfo(context), clientInfo);
      JSONObject jsonObject = new JSONObject(jsonResult);
      authParams = jsonObject.optJSONObject("p").toString();
      encryptKey = jsonObject.optString("k");
    }
    catch (Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    return authParams;
  }
  
  @JavascriptInterface
  public String decryptResult(String para)
  {
    String errorCode = "";
    String errorMsg = "";
    if (TextUtils.isEmpty(para)) {
      para = "";
    }
    // Decodes with the key from the latest encryptParams call, or with the key derived from the
    // app secret if encryptParams has not set one.
    AuthResponse authResult = ResponseParser.parseTokenResult(para, encryptKey);
    String ret;
    String phone;
    // Success needs result 0, a non-empty accessToken and a non-empty openId; anything else goes
    // to the error branch.
    if ((authResult != null) && (authResult.result == 0) && (!TextUtils.isEmpty(authResult.accessToken)) && (!TextUtils.isEmpty(authResult.openId)))
    {
      phone = AppConfig.getTokenOpenid();
      // The account bound to the login token must match the one just authenticated
      if ((!TextUtils.isEmpty(AppConfig.getTokenAccount())) && (!TextUtils.isEmpty(phone)) && (!phone.equals(authResult.openId)))
      {
        // Clearing the pending result here makes a following autoLoginSuccess report -8102 instead
        // of delivering this login.
        pendingAuthResult = null;
        AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "networkWAuth.do", preGetMobileType, "-710002", "", "", "token失效的账号的openid与免密认证的不一致", logType, authSession);
        JSONObject returnPara = AuthParamUtils.buildResultJson(-710002, "", "", ErrorMessage.getMessage(-710002), NetworkTypeUtils.getNetworkType(context), false, NetworkTypeUtils.getOnlineType(context, ClientInfoProvider.isWifiOnly()), "false");
        ret = returnPara.toString();
      }
      else
      {
        // Stores the result for autoLoginSuccess and sends the page a masked phone, plus whether
        // this openId is already in AppConfig's list.
        pendingAuthResult = AuthResponse.toResultModel(authResult);
        lastDesenPhone = authResult.desenPhone;
        JSONObject returnPara = AuthParamUtils.buildResultJson(0, authResult.status, AuthParamUtils.maskPhoneNumber(authResult.desenPhone), ErrorMessage.getMessage(0), NetworkTypeUtils.getNetworkType(context), AuthParamUtils.listContains(AppConfig.getOpenIdList(), authResult.openId), NetworkTypeUtils.getOnlineType(context, ClientInfoProvider.isWifiOnly()), "");
        if (authResult != null)
        {
          errorCode = authResult.result + "";
          errorMsg = authResult.msg;
        }
        AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "networkWAuth.do", preGetMobileType, errorCode, errorMsg, AuthParamUtils.maskPhoneNumber(authResult.desenPhone), errorMsg, logType, authSession);
        // Keeps the successful result through AccessCodeManager, so that other code can use it
        // after the page finishes.
        AccessCodeManager.saveAuthResult(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), authResult);
        ret = returnPara.toString();
      }
    }
    else
    {
      // Saves the raw reply; encryptParams passes it on later through
      // AuthErrorReporter.getErrorInfo.
      AuthErrorReporter.saveError(context, para);
      pendingAuthResult = null;
      int tmpErrorCode = -710001;
      if (authResult != null)
      {
        errorCode = authResult.result + "";
        errorMsg = authResult.msg;
      }
      AuthLogReporter.report(context, AppConfig.getAppKey(), AppConfig.getAppSecret(), "networkWAuth.do", preGetMobileType, errorCode, "", "", errorMsg, logType, authSession);
      // A null result and a result of 0 that lacks a token or openId both become -710001; any
      // other server code is passed through. For example, a result of 5 is sent as 5.
      if (authResult != null) {
        if (authResult.result == 0) {
          tmpErrorCode = -710001;
        } else {
          tmpErrorCode = authResult.result;
        }
      }
      JSONObject returnPara = AuthParamUtils.buildResultJson(tmpErrorCode, "", "", ErrorMessage.getMessage(tmpErrorCode), NetworkTypeUtils.getNetworkType(context), false, NetworkTypeUtils.getOnlineType(context, ClientInfoProvider.isWifiOnly()), "");
      ret = returnPara.toString();
    }
    return ret;
  }
  
  @JavascriptInterface
  public boolean getFirstLoginByMobile(String encryptedMobile)
  {
    // Defaults to true when the phone value is empty or there is no context.
    boolean ret = true;
    if ((!TextUtils.isEmpty(encryptedMobile)) && (context != null)) {
      ret = AuthParamUtils.isFirstLoginForPhone(context, encryptedMobile).booleanValue();
    }
    return ret;
  }
}
