/*
 * Builds and parses the parameters passed around the authorization pages. It reads per-activity
 * manifest meta-data, turns query strings into JSONObjects, decrypts a returned paras field, and
 * assembles the login-page request JSON and the result objects. parseReturnParas passes the
 * response's returnParas to parseEncryptedParas, which runs parseQueryToJson before and after a
 * decryption step. buildLoginParams delegates to buildLoginParamsForActivity, which reads
 * meta-data, maps the login way and embeds the first-login flag kept in preferences. First-login
 * flags stay true until a clear call writes false, either globally or per phone id.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.crypto.PhoneIdUtils;
import cn.com.chinatelecom.account.lib.core.PrefsStore;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeData;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;
import cn.com.chinatelecom.account.lib.mini.ui.MiniAuthActivity;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 和鉴权代码相关的参数处理工具类
 */
public class AuthParamUtils {
	 private static final String logTag=AuthParamUtils.class.getSimpleName();
	 /**
	  * Created on first use by loadUrlOnMainThread and reused for every later post.
	  */
	 private static  Handler mainHandler=null;
	 /**
	  * Holds the last value read by getAuthLoginWay; if a later read throws, that earlier value is
	  * returned, or "" before any successful read.
	  */
	 private static String authLoginWay = "";
	 private static String miniAuthLoginWay = "";
	    /**
	     * 获取用户的认证方式配置
	     * @param context
	     * @return
	     */
	public static String getAuthLoginWay(Context context) {		 
		  
		   try {
				// Reads CTA_AUTH_LOGIN_WAY from AuthActivity's meta-data; a non-string entry makes
				// the cast throw, and the catch leaves the field unchanged.
				authLoginWay = (String) MetaDataReader.getMetaData( context, AuthActivity.class.getName(),
						"CTA_AUTH_LOGIN_WAY");
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		  
		  return authLoginWay;
	}
	
	/**
	 * 获取用户的号码认证方式配置
	 * @param context
	 * @return
	 */
	public static String getMiniAuthLoginWay(Context context) {		 
		  
		   try {
				// Same key as getAuthLoginWay but read from MiniAuthActivity's meta-data and
				// cached in its own field.
				miniAuthLoginWay = (String) MetaDataReader.getMetaData( context, MiniAuthActivity.class.getName(),
						"CTA_AUTH_LOGIN_WAY");
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		  
		  return miniAuthLoginWay;
	}
	    
	    
	/**
	 * 解析query字符串转json
	 * @param query
	 * @return
	 */
	public static JSONObject parseQueryToJson(String query){
		if(TextUtils.isEmpty(query)){
			return null;
		}else{
			JSONObject jObj = new JSONObject();
			if (query.startsWith("http")) {
				try {
					query = Uri.parse(query).getEncodedQuery();
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			try {
				String[] infoArray = query.split("&");
				for (String info : infoArray) {
					// A pair with no '=' or an empty value splits to one part and is skipped; a
					// repeated key keeps its last value because put replaces it.
					String[] temp = info.split("=");
					if (2 == temp.length) {
						jObj.put(temp[0], temp[1]);
					}
					if (2 < temp.length) { // 值中含有=号时，取第一个=之后的全部内容
						// For "k=x=y", temp is [k, x, y], and the substring after "k=" gives the
						// value "x=y".
						jObj.put(temp[0], info.substring(temp[0].length() + 1));
					}
				}
				return jObj;
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			
		}
		return null;
	}
	
	
	/**
	 * An empty value or null list gives false; elements are compared with TextUtils.equals, so a
	 * null element never matches a non-empty value.
	 */
	public static boolean listContains(ArrayList<String> list,String value){
    	if(TextUtils.isEmpty(value))return false;
    	if(null==list)return false;
    	int len=list.size();
    	for(int i=0;i<len;i++){
    		if(TextUtils.equals(list.get(i), value))return true;
    	}
    	return false;
    }
	
	/**
	 * 解析预鉴权成功后接口返回的数据 否则返回null
	 * @param jsonString
	 * @param authKey
	 * @return
	 */
	public static JSONObject parseReturnParas(String jsonString,String authKey){
    	JSONObject jObj=null;
		try {
			// A null or malformed jsonString throws here, and the method returns null.
			JSONObject dataJson = new JSONObject(jsonString);
			String returnParas=dataJson.optString("returnParas");
			if(!TextUtils.isEmpty(returnParas)){
			    jObj=parseEncryptedParas(returnParas,authKey);
				//用外层的result和msg覆盖解密结果中的值
			    if(null!=jObj){
			    	// getInt throws if the outer result is missing or not convertible to int; jObj
			    	// is already set by then, so the decrypted object is returned without the
			    	// result and msg overrides.
			    	jObj.put("result", dataJson.getInt("result"));
			    	jObj.put("msg", dataJson.optString("msg"));
			    }
			}
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		return jObj;
	}

		/**
		 * 解析预鉴权成功后接口返回的加密数据，解密后转化成JSON格式数据
		 * @param encryptedParas
		 * @param authKey
		 * @return
		 */
	public static JSONObject parseEncryptedParas(String encryptedParas,String authKey){
		// The encrypted input is itself in query form; only its paras value is decrypted.
		JSONObject jObj=parseQueryToJson(encryptedParas);
   		if(null!=jObj){
			//解密paras
			String paras=CipherUtils.decrypt(jObj.optString("paras"), authKey);
		 	// If decryption yields an empty string, jObj stays the outer parsed query; otherwise
		 	// the decrypted plaintext, also in query form, replaces it entirely.
		 	if(!TextUtils.isEmpty(paras)){
		 		jObj=parseQueryToJson(paras);
		 	}
		 	if(null!=jObj){
			  // mailp is removed from whichever object is kept, so callers never receive it.
			  jObj.remove("mailp");
		 	}
		}
   		return jObj;
	}

	/**
	 * 组装登录页的请求参数
	 * @param context
	 * @param appKey
	 * @param hasAt
	 * @param deviceId
	 * @param mode
	 * @param modifyAccount
	 * @param tokenAccount
	 * @param accessCodeBean
	 * @param isHaveU_P_C_Flag
	 * @return
	 */
	public static String buildLoginParams(
			Context context,
			String appKey,
			String hasAt,
			String deviceId,
			String mode,
			String modifyAccount,
			String tokenAccount,
			AccessCodeData accessCodeBean,
			String isHaveU_P_C_Flag,
			boolean isWifiOnly) {
		// Uses AuthActivity's meta-data and passes empty isShowQa and isShowOtherLogin, which
		// appear as "" in the JSON.
		return buildLoginParamsForActivity(context, appKey, hasAt, deviceId,
				mode, modifyAccount, tokenAccount, accessCodeBean, 
				isHaveU_P_C_Flag, isWifiOnly, "", "", AuthActivity.class.getName());
	}
	
	/**
	 * Returns the login-page parameters as a JSON string; cls names the activity whose meta-data
	 * supplies the UI options, and each missing option falls back to a default below.
	 */
	public static String buildLoginParamsForActivity(
			Context context,
			String appKey,
			String hasAt,
			String deviceId,
			String mode,
			String modifyAccount,
			String tokenAccount,
			AccessCodeData accessCodeBean, 
			String isHaveU_P_C_Flag,
			boolean isWifiOnly,
			String isShowQa,
			String isShowOtherLogin,
			String cls) {
		String appName = MetaDataReader.getAppName(context, context.getPackageName());
		String onlineType = NetworkTypeUtils.getOnlineType(context, isWifiOnly);
		String isShowThirdLogin = "";
		String isHideTop = "";
		// This local shadows the static authLoginWay, so the cached field is not updated here.
		String authLoginWay = "";
		String accountType = "";
		String isBasicApp = "";
		String basicLoginTxt = "";
		try {
			
			// The reads run in order inside one try, so a failure in any of them skips the rest,
			// which keep "" and take the defaults below. One such failure is unboxing a missing
			// boolean entry from null.
			authLoginWay = (String) MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_LOGIN_WAY");
			isHideTop = (Boolean) (MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_HIDE_TOP")) ? "true" : "false";
			accountType = (String) MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_ACCOUNT_TYPE");
			isShowThirdLogin = (String) MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_SHOW_THIRD_LOGIN");
			isBasicApp = (Boolean) MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_BASIC_APP") ? "true" : "false";
			basicLoginTxt = (String) MetaDataReader.getMetaData(context, cls,
					"CTA_AUTH_BASIC_LOGIN_TXT");
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		String loginWay = "";
		// A missing entry (null) and any unrecognised value map to "2".
		switch (authLoginWay == null ? "" : authLoginWay) {
		case "dm|zm":
			loginWay = "2|1";
			break;
		case "zm|dm":
			// The order of the parts is kept and each part is mapped, so "zm|dm" gives "1|2".
			loginWay = "1|2";
			break;
		case "dm":
			loginWay = "2";
			break;
		case "zm":
			loginWay = "1";
			break;
		default:
			loginWay = "2";
			break;
		}
		JSONObject json = new JSONObject();
		// A failure partway through the puts is caught, and the keys added before it are still
		// returned.
		try {
			json.put("loginway", TextUtils.isEmpty(loginWay) ? "2" : loginWay);
			json.put("accounttype",
					TextUtils.isEmpty(accountType) ? "mobile" : accountType);
			json.put("networktype", NetworkTypeUtils.getNetworkType(context));
			json.put("logincache", false);
			json.put("deviceid", TextUtils.isEmpty(deviceId) ? "" : deviceId);
			json.put("appkey", appKey);
			json.put("appname", appName);
			json.put(
					"showthirdlogin",
					TextUtils.isEmpty(isShowThirdLogin) ? "" : isShowThirdLogin);
			json.put("hidetop", TextUtils.isEmpty(isHideTop) ? "false"
					: isHideTop);
			json.put("hasat", hasAt);
			json.put("onlinetype", onlineType);
			json.put("basicapp", TextUtils.isEmpty(isBasicApp) ? "false"
					: isBasicApp);
			json.put("basiclogintxt", TextUtils.isEmpty(basicLoginTxt) ? "其他登录方式"
					: basicLoginTxt);
			json.put("jointway", "Android SDK");
			json.put("jointversion", "v3.5.0");
			json.put("server", RequestHelper.serverUrl());
			json.put("operator",
					DeviceInfoUtil.getOperatorType(context));
			json.put("isShowQa", TextUtils.isEmpty(isShowQa) ? "" : isShowQa);
			json.put("isShowOtherLogin",
					TextUtils.isEmpty(isShowOtherLogin) ? "" : isShowOtherLogin);
			json.put("modifyAccount", modifyAccount);
			json.put("tokenAccount", tokenAccount);
			json.put("loginMode", mode);
			// With no access code data, the five access-code keys are still added as empty
			// strings, so the key set matches the non-null case.
			if (null != accessCodeBean) {
				try {
					json.put(
							"accessCode",
							accessCodeBean.accessCode);
					json.put(
							"accessCodeCreateTime",
							accessCodeBean.createTime);
					json.put(
							"accessCodeVaildTime",
							accessCodeBean.validTime);
					json.put(
							"encryptMobile",
							accessCodeBean.encryptMobile);
					json.put(
							"accessOperator",
							accessCodeBean.operator);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			} else {
				json.put(
						"accessCode",
						"");
				json.put(
						"accessCodeCreateTime",
						"");
				json.put(
						"accessCodeVaildTime",
						"");
				json.put(
						"encryptMobile",
						"");
				json.put(
						"accessOperator",
						"");
			}
			json.put("firstLoginMode", isHaveU_P_C_Flag);
			// Reads the global first-login preference, which is true until clearFirstLoginFlag
			// stores false.
			json.put("firstLogin", isFirstLogin(context));
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json.toString();
	}
	 
	 /**
	  * A null context reports false, unlike isFirstLoginForPhone, which defaults to true.
	  */
	 private static Boolean isFirstLogin(Context context){
		 if(null==context){
			 return false;
		 }else{
			return PrefsStore.getBoolean(context, "key_sp_u_p_c", true);
		 }
	 }
	 
	 public static void clearFirstLoginFlag(Context context){
		if (null != context) {
			PrefsStore.putBoolean(context, "key_sp_u_p_c", false);
		}
	 }


	/**
	 * The flag key is "key_sp_u_p_c" followed by the phone's id, so each number has its own flag;
	 * an empty phone or id writes nothing.
	 */
	public static void clearFirstLoginFlagForPhone(Context context, String phone) {
		if (!TextUtils.isEmpty(phone) && null != context) {
			String sid = PhoneIdUtils.getPhoneId(phone);
			if (!TextUtils.isEmpty(sid)) {
				PrefsStore.putBoolean(context, "key_sp_u_p_c" + sid, false);
			}
		}
	 }

	/**
	 * An empty phone, a null context, an empty id or a number never cleared all count as a first
	 * login.
	 */
	public static Boolean isFirstLoginForPhone(Context context, String phone){
		if (!TextUtils.isEmpty(phone) && null != context) {
			String sid = PhoneIdUtils.getPhoneId(phone);
			if (!TextUtils.isEmpty(sid)) {
				return PrefsStore.getBoolean(context, "key_sp_u_p_c" + sid, true);
			}
		}
		return true;
	}
	 
	 /**
	  * islogin is stored as the string "true" or "false", not as a JSON boolean.
	  */
	 public static JSONObject buildResultJson(int result,String status,String mobile,String msg,String networkType,boolean isLogin, String onlineType, String isTokenAccount){
	
		 JSONObject json = new JSONObject(); 
		 try {
			json.put("result", result);
			json.put("status", status);
			json.put("mobile", mobile);
			json.put("msg", msg);
			json.put("networktype", networkType);
			json.put("onlinetype", onlineType);
			json.put("islogin", Boolean.toString(isLogin));
			json.put("isTokenAccount", isTokenAccount);
			
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return json;
	 }
	 
	 
	 /**
	 * post到主线程的消息队列中调用loadUrl
	 * @param url
	 * @param webView
	 */
	public static void loadUrlOnMainThread(final  Context context,final String url,final WebView webView,long postDelay){
		// A null context skips posting; after this check the context is only tested again inside
		// the Runnable.
		if(null==context)return;

			// The handler is bound to the main looper, so the Runnable and loadUrl run on the UI
			// thread after postDelay milliseconds.
			if(null==mainHandler)mainHandler = new Handler(Looper.getMainLooper());
				if(null!=mainHandler){
					mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Exceptions from loadUrl are caught here so they do not reach the
							// main looper.
							if (null != context&&null!=webView) {
								webView.loadUrl(url);
							}
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
					}, postDelay);
					
				}
		
	}
	/**
	 * 掩码描述手机号
	 * @param phone
	 * @return
	 */
	
	 public static String maskPhoneNumber(String phone){
		if (TextUtils.isEmpty(phone)) {
			return "";
		} else {
			StringBuffer buffer = new StringBuffer(phone);
			// Only 11-character numbers are masked, at indices 3 to 6, so "13812345678" becomes
			// "138****5678"; other lengths come back unchanged.
			if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
				buffer.replace(3, 7, "****");
			}
			return buffer.toString();
		}
	 }

	/**
	 * Missing keys fall back to the opt defaults (0 or ""), and a null input returns an empty
	 * AuthResponse, never null.
	 */
	public static AuthResponse parseAuthResult(JSONObject jsonObj) {
		AuthResponse simpleLoginResult = new AuthResponse();
		if (null != jsonObj) {
			try {
				simpleLoginResult.result = jsonObj.optInt("result");
				simpleLoginResult.msg = jsonObj.optString("msg");
				simpleLoginResult.accessToken = jsonObj
						.optString("accessToken");
				simpleLoginResult.atExpiresIn = jsonObj
						.optLong("atExpiresIn");
				simpleLoginResult.refreshToken = jsonObj
						.optString("refreshToken");
				simpleLoginResult.rfExpiresIn = jsonObj
						.optLong("rfExpiresIn");
				simpleLoginResult.timeStamp = jsonObj
						.optLong("timeStamp");
				simpleLoginResult.desenPhone = jsonObj
						.optString("desenPhone");
				simpleLoginResult.status = jsonObj.optString("status");
				simpleLoginResult.openId = jsonObj
						.optString("openId");
				simpleLoginResult.loginMode = jsonObj.optString("loginMode");
				simpleLoginResult.confirmCode = jsonObj.optString("confirmCode");
				simpleLoginResult.ipRiskRating = jsonObj.optString("ipRiskRating");
				simpleLoginResult.userRiskRating = jsonObj.optString("userRiskRating");
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return simpleLoginResult;
	}
}
