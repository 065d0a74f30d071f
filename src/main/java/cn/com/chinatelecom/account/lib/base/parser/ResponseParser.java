/*
 * Turns HTTP responses, or a raw response string, from account-service calls into typed result
 * objects. Each static method creates a fresh result object. When the status is not 200, it stores
 * -8000 and the matching ErrorMessage text; otherwise it reads "result", "msg" and
 * endpoint-specific fields from the JSON body. Two methods Base64-decode a payload field and pass
 * it with a caller-supplied token to a Helper routine, then parse the returned bytes as JSON.
 * Every exception is caught and printed, so callers always receive a non-null object, possibly
 * only partly filled.
 */
package cn.com.chinatelecom.account.lib.base.parser;

import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.codec.Base64Utils;
import cn.com.chinatelecom.account.lib.app.http.HttpResponse;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeResult;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.ResourceItem;
import cn.com.chinatelecom.account.lib.base.model.ResourceUpdateResult;
import cn.com.chinatelecom.account.lib.base.entities.BaseResModel;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfo;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.utils.Helper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one unused constant, so the methods share no mutable state and can
 * be called in any order.
 */
public class ResponseParser {
	@SuppressWarnings("unused")
	private static final String TAG = ResponseParser.class.getSimpleName();

	/**
	 * A non-200 status and an empty body both map to -8000. Otherwise result, msg and intervalTime
	 * come from the top-level JSON, and the resource list is built only when result is 0.
	 */
	public static ResourceUpdateResult parseResourceUpdate(HttpResponse response){
		ResourceUpdateResult result = new ResourceUpdateResult();
		try {
			if(response != null) {
				if (response.code != 200){
					result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
					if (TextUtils.isEmpty(response.body)){
						result.result = -8000;
						result.msg = ErrorMessage.getMessage(-8000);
					}else{
						JSONObject json = new JSONObject(response.body);
					    // getInt throws when "result" is missing or not numeric, unlike the optInt
					    // used elsewhere, so such a body drops to the catch with no body fields
					    // set.
					    result.result = json.getInt("result");
					    result.msg = json.optString("msg");
					    result.intervalTime = json.optLong("intervalTime");
						if (json.getInt("result") == 0){
							// detailData is read as a string holding JSON text, not as a nested
							// array. When it is absent, optString gives "" and the JSONArray
							// constructor throws, so resources is never assigned.
							String responseData = json.optString("detailData");
							JSONArray ja = new JSONArray(responseData);
							// The list is assigned only after the array parses, so "[]" yields an
							// empty list rather than null.
							result.resources = new ArrayList<ResourceItem>();
							if (ja != null){
								for (int j = 0; j < ja.length(); j++){
									ResourceItem item = new ResourceItem();
									JSONObject jo = ja.getJSONObject(j);
									if (jo != null){
										// Missing keys fall back to "", so each item's string
										// fields hold "" when absent rather than null.
										item.version = jo.optString("version", "");
										item.resourceUrl = jo.optString("resourceUrl", "");
										item.resourceType = jo.optString("resourceType", "");
										item.md5 = jo.optString("md5", "");
										result.resources.add(item);
									}
								}
							}
						}
					}
				}
			}
		}catch (Exception e){
		    ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	
	/**
	 * The token is used only to unpack the "data" field. extraInfo and extraData are copied before
	 * the status check, so they reach the caller even on -8000.
	 */
	public static AccessCodeResult parseAccessCode(HttpResponse response, String token){
		AccessCodeResult result = new AccessCodeResult();
		try {
			if(response != null) {
			    result.extraInfo = response.extraInfo;
			    result.extraData = response.extraData;
				if (response.code != 200){
					result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
					JSONObject json = new JSONObject(response.body);
					if(json != null){
					    result.result = json.optInt("result");
						result.msg = json.optString("msg");
						String encodeData = json.optString("data");
						String decodeData = "";
						// Unpacking runs only for result 0 or 30002 with non-empty data; any other
						// code leaves just result and msg. For example, result 30002 with data
						// present leads to the urls branch below.
						if((result.result == 0||result.result == 30002) && ! TextUtils.isEmpty(encodeData)) {
						    // Base64 bytes go to Helper.dnepmret with the token. new
						    // String(byte[]) then decodes the returned bytes with the platform
						    // default charset.
						    byte[] decodeByte = Helper.dnepmret(Base64Utils.decode(encodeData), token);
						    decodeData = new String(decodeByte);
						}
						
						JSONObject js = null;
						if (! TextUtils.isEmpty(decodeData)) {
						    js = new JSONObject(decodeData);
						}
						// js stays null when nothing was unpacked, leaving accessCode, urls and
						// the other payload fields unset.
						if(js != null){
						    if(result.result == 0){
						        result.accessCode = js.optString("accessCode");
	                            result.operatorType = js.optString("operatorType");
	                            result.expiredTime = js.optLong("expiredTime");
	                            result.number = js.optString("number");
	                        }else if(result.result == 30002){
	                            // In the 30002 branch urls is always assigned, even when the
	                            // payload has no "urls" array; it is then an empty list.
	                            List<String> urls = new ArrayList<String>();
	                            JSONArray array = js.optJSONArray("urls");
	                            if(array != null){
	                                for (int i = 0; i < array.length(); i++) {
	                                    // getString throws on a null element, and the catch then
	                                    // leaves urls unassigned.
	                                    urls.add(array.getString(i));
	                                }
	                            }
	                            result.urls = urls;
	                        }
						}
					}
				}
			}
		}catch (Exception e){
		    ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * Takes the body as a raw string with no status code, so there is no -8000 path; a null string
	 * returns the bare result. responseData is unpacked with Helper.dnenwret, a different routine
	 * from the access-code path, whenever it is non-empty, whatever the result value.
	 */
	public static AuthResponse parseTokenResult(String response,String token){
	    AuthResponse result = new AuthResponse();
		try {
			if(response != null) {
				JSONObject json = new JSONObject(response);
				if (json != null){
				    result.result = json.optInt("result");
				    result.msg = json.optString("msg");
				    String responseData = json.optString("responseData");
				    if(! TextUtils.isEmpty(responseData)) {
				        byte[] decodeByte = Helper.dnenwret(Base64Utils.decode(responseData), token);
                        String decodeData = new String(decodeByte);
                        // If the unpacked text is not a JSON object, this throws and the result
                        // keeps only result and msg.
                        JSONObject js = new JSONObject(decodeData);
                        if(js != null){
                            result.confirmCode = js.optString("confirmCode");
                            result.accessToken = js.optString("accessToken");
                            result.atExpiresIn = js.optLong("atExpiresIn");
                            result.refreshToken = js.optString("refreshToken");
                            result.rfExpiresIn = js.optLong("rfExpiresIn");
                            result.desenPhone = js.optString("desenPhone");
                            result.status = js.optString("status");
                            result.openId = js.optString("openId");
                            result.loginMode = js.optString("loginMode");
                            result.timeStamp = js.optLong("timeStamp");
                            result.userRiskRating = js.optString("userRiskRating");
                            result.ipRiskRating = js.optString("ipRiskRating");
                        }
				    }
				}
			}
		}catch (Exception e){
		    ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * A null response returns the untouched model. A non-200 status ignores the body entirely.
	 */
	public static BaseResModel parseBaseResponse(HttpResponse response) {
		BaseResModel ret = new BaseResModel();
		if (response != null) {
			try {
				if (response.code != 200){
					ret.result = -8000;
					ret.msg = ErrorMessage.getMessage(-8000);
				}else{
					// Only result and msg are read; any other body fields are discarded.
					JSONObject json = new JSONObject(response.body);
						if(json != null){
							ret.result = json.optInt("result");
							ret.msg = json.optString("msg");
						}
				}
			} catch (Exception e) {
			    ThrowableExtension.printStackTrace(e);
			}
		}
		return ret;
	}
	
	/**
	 * Same logic as parseBaseResponse, returning the same model type.
	 */
	public static BaseResModel parseSimpleResponse(HttpResponse response) {
	    BaseResModel ret = new BaseResModel();
        if (response != null) {
            try {
                if (response.code != 200){
                    ret.result = -8000;
                    ret.msg = ErrorMessage.getMessage(-8000);
                }else{
                    JSONObject json = new JSONObject(response.body);
                        if(json != null){
                            ret.result = json.optInt("result");
                            ret.msg = json.optString("msg");
                        }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return ret;
    }
	
	/**
	 * Reads userId, mobile and status as strings from the top-level body, next to result and msg.
	 */
	public static SwitchStatusResModel parseSwitchStatus(HttpResponse response) {
	    SwitchStatusResModel result = new SwitchStatusResModel();
		try {
			if (response != null) {
			    if (response.code != 200){
			        result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
				    JSONObject json = new JSONObject(response.body);
					if(json != null){
					    result.result =json.optInt("result");
					    result.msg = json.optString("msg");
					    result.userId = json.optString("userId");
					    result.mobile= json.optString("mobile");
					    result.status= json.optString("status");
					}
				}
			}
		} catch (Exception e) {
		    ThrowableExtension.printStackTrace(e);
		}
		return result;

	}
	
	/**
	 * Same parsing as parseSwitchStatus: same fields, same -8000 handling.
	 */
	public static SwitchStatusResModel parseSwitchStatusV2(HttpResponse response) {
	    SwitchStatusResModel result = new SwitchStatusResModel();
		try {
			if (response != null) {
			    if (response.code != 200){
			        result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
				    JSONObject json = new JSONObject(response.body);
					if(json != null){
					    result.result =json.optInt("result");
					    result.msg = json.optString("msg");
					    result.userId = json.optString("userId");
					    result.mobile= json.optString("mobile");
					    result.status= json.optString("status");
					}
				}
			}
		} catch (Exception e) {
		    ThrowableExtension.printStackTrace(e);
		}
		return result;

	}
	
	/**
	 * Builds one UserDeviceInfo per element of the "detail" array and appends it to the model's
	 * detail list.
	 */
	public static UserDeviceInfoResModel parseUserDeviceInfoList(HttpResponse response){
		UserDeviceInfoResModel result = new UserDeviceInfoResModel();
		try {
			if (response != null) {
			    if (response.code != 200){
			        result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
				    JSONObject json = new JSONObject(response.body);
					if(json != null){
					    result.result =json.optInt("result");
						result.msg = json.optString("msg");
						JSONArray ja = json.optJSONArray("detail");
						// The null check sits in the loop condition, so a body without "detail"
						// yields no items instead of throwing.
						for (int j = 0; ja != null && j < ja.length(); j++){
							UserDeviceInfo item = new UserDeviceInfo();
							// getJSONObject throws on a non-object element; items added before it
							// stay in detail when the catch returns.
							JSONObject jo = ja.getJSONObject(j);	
							if (jo != null){
							    item.brower = jo.optString("brower");
							    item.createTime = jo.optString("createTime");
							    item.deviceId = jo.optString("deviceId");
							    item.imei = jo.optString("imei"); 
							    item.mobileBrand = jo.optString("mobileBrand");
							    item.mobileModel = jo.optString("mobileModel");
							    item.operateSystem = jo.optString("operateSystem");
							    // userId is read as a long here, while the verify and
							    // switch-status parsers read userId as a string.
							    item.userId = jo.optLong("userId");
							    item.deviceSrc = jo.optString("deviceSrc");
							}
							result.detail.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
		    ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * All fields come flat from the top-level body; nothing is Base64-decoded or unpacked here.
	 */
	public static WeChatVerifyResult parseWeChatVerifyResult(HttpResponse response) {
		WeChatVerifyResult result = new WeChatVerifyResult();
		try {
			if (response != null) {
				if (response.code != 200){
			        result.result = -8000;
					result.msg = ErrorMessage.getMessage(-8000);
				}else{
					JSONObject json = new JSONObject(response.body);
					if(json != null){
						result.result = json.optInt("result");
					    result.msg = json.optString("msg");
					    result.weChatToken = json.optString("weChatToken");
					    result.weChatOpenId = json.optString("weChatOpenId");
					    result.accessToken = json.optString("accessToken");
					    result.atExpiresIn = json.optLong("atExpiresIn");
					    result.refreshToken = json.optString("refreshToken");
					    result.rfExpiresIn = json.optLong("rfExpiresIn");
					    result.mobile = json.optString("mobile");
					    result.userId = json.optString("userId");
					}
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * The caller's token and openId overwrite whatever the body held. This happens even on -8000
	 * or a null response, since the inner parser never returns null.
	 */
	public static WeChatVerifyResult parseWeChatVerifyResultWithIds(HttpResponse response,String weChatToken,String weChatOpenId) {
		WeChatVerifyResult result = parseWeChatVerifyResult(response);
		if(result != null){
			result.weChatToken = weChatToken;
			result.weChatOpenId = weChatOpenId;
		}
		return result;
	}
	
	/**
	 * Reads the same token, expiry, mobile and userId fields as parseWeChatVerifyResult, but no
	 * provider token or openId.
	 */
	public static QQVerifyResult parseQQVerifyResult(HttpResponse response) {
        QQVerifyResult result = new QQVerifyResult();
        try {
            if (response != null) {
                if (response.code != 200){
                    result.result = -8000;
                    result.msg = ErrorMessage.getMessage(-8000);
                }else{
                    JSONObject json = new JSONObject(response.body);
                    if(json != null){
                        result.result = json.optInt("result");
                        result.msg = json.optString("msg");
                        result.accessToken = json.optString("accessToken");
                        result.atExpiresIn = json.optLong("atExpiresIn");
                        result.refreshToken = json.optString("refreshToken");
                        result.rfExpiresIn = json.optLong("rfExpiresIn");
                        result.mobile = json.optString("mobile");
                        result.userId = json.optString("userId");
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }
	
	/**
	 * Same field set and error handling as parseQQVerifyResult, filled into its own result type.
	 */
	public static WeiboVerifyResult parseWeiboVerifyResult(HttpResponse response) {
        WeiboVerifyResult result = new WeiboVerifyResult();
        try {
            if (response != null) {
                if (response.code != 200){
                    result.result = -8000;
                    result.msg = ErrorMessage.getMessage(-8000);
                }else{
                    JSONObject json = new JSONObject(response.body);
                    if(json != null){
                        result.result = json.optInt("result");
                        result.msg = json.optString("msg");
                        result.accessToken = json.optString("accessToken");
                        result.atExpiresIn = json.optLong("atExpiresIn");
                        result.refreshToken = json.optString("refreshToken");
                        result.rfExpiresIn = json.optLong("rfExpiresIn");
                        result.mobile = json.optString("mobile");
                        result.userId = json.optString("userId");
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }
	
}
