package com.cn21.push.account;

import android.content.Context;
import android.net.Network;
import android.text.TextUtils;

import com.cn21.push.model.LoginInfo;
import com.cn21.push.model.ResultInfo;
import com.cn21.push.util.AccessCodeDecoder;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.DeviceInfo;
import com.cn21.push.util.KeyUtil;
import com.cn21.push.util.SignUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * 推送服务器接口。Each call is a form POST to ApiClient.getBaseUrl() + its path. Besides its own parameters it
 * carries appId, timestamp, nonce and sign: the upper-case HmacSHA1, keyed with the app secret, of all the other
 * parameters sorted by name, URL-encoded and joined as k=v&k=v. The answer is the server's JSON ("" or null on
 * failure).
 */
public class NetAccessor {

	/** 设备注册: the openId and the MQTT server */
	public static String register(Context context, long appId, String secret) {
		// The TreeMap keeps parameters sorted by name, the order the signed string needs.
		Map<String, String> params = new TreeMap<>();
		params.put("deviceId", DeviceInfo.getSn(context));
		params.put("imei", DeviceInfo.getImei(context));
		params.put("imsi", DeviceInfo.getImsi(context));
		params.put("model", DeviceInfo.getModel());
		params.put("os", DeviceInfo.getOsVersion());
		params.put("netType", String.valueOf(DeviceInfo.getNetworkType(context)));
		params.put("appVersion", DeviceInfo.getVersionName(context));
		params.put("packageName", context.getPackageName());
		return post("register", appId, secret, params);
	}

	/** MQTT服务器信息 */
	public static String getMqttInfo(Context context, long appId, String openId, String secret) {
		Map<String, String> params = new TreeMap<>();
		params.put("openId", openId);
		return post("getMqttInfo", appId, secret, params);
	}

	/** 绑定手机(访问码, imsi), or a vendor token and its type */
	public static String bindMobile(Context context, long appId, String secret, String openId, String accessCode, String imsi) {
		Map<String, String> params = new TreeMap<>();
		params.put("openId", openId);
		params.put("accessCode", accessCode);
		params.put("imsi", imsi);
		return post("bindMobile", appId, secret, params);
	}

	/** 绑定APP账号和openId */
	public static String bindAppAccountOpenId(Context context, long appId, String openId, String secret, String account) {
		Map<String, String> params = new TreeMap<>();
		params.put("openId", openId);
		params.put("account", account);
		return post("bindAccount", appId, secret, params);
	}

	/** 解绑APP账号和openId */
	public static String unBindAppAccountOpenId(Context context, long appId, String secret, String openId, String account) {
		Map<String, String> params = new TreeMap<>();
		params.put("openId", openId);
		params.put("account", account);
		return post("unbindAccount", appId, secret, params);
	}

	/** 消息点击上报 */
	public static String submitMessageClick(Context context, long appId, String secret, String openId, String msgId, String version) {
		Map<String, String> params = new TreeMap<>();
		params.put("openId", openId);
		params.put("msgId", msgId);
		params.put("version", version);
		return post("reportAgent", appId, secret, params);
	}

	/**
	 * 获取访问码: data is AES-encrypted with the app secret (AccessCodeDecoder). The request goes out on the
	 * default route, as HttpUtil opens its own connection.
	 *
	 * @return the access code, or "" when there is none
	 */
	public static String getAccessCode(Network network) {
		// Signed with the AppConstants credentials. The network argument is not used.
		String result = post("getAccessCode", AppConstants.appId, AppConstants.appSecret, new TreeMap<String, String>());
		// An empty answer, a non-zero code or an undecodable detail all end in "".
		ResultInfo info = TextUtils.isEmpty(result) ? null : JsonParser.parseAccessCodeResponseJson(result);
		LoginInfo login = (info == null || info.code != 0) ? null : AccessCodeDecoder.parse(info.detail, AppConstants.appSecret);
		return (login == null || login.accessCode == null) ? "" : login.accessCode;
	}

	private static String post(String path, long appId, String secret, Map<String, String> params) {
		// The caller's map is changed in place.
		params.put("appId", String.valueOf(appId));
		// A fresh timestamp and nonce make every call's signature differ.
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		params.put("nonce", KeyUtil.generateUuid());
		// The signed string is built before sign is put, so it covers every other parameter,
		// including appId, timestamp and nonce. Those three must be added before it.
		params.put("sign", SignUtil.hmacSha1Upper(HttpUtil.getRequestData(params, "UTF-8").toString(), secret, "UTF-8"));
		return ApiClient.doPost(ApiClient.getBaseUrl() + path, params);
	}
}
