/*
 * Static device and environment probes used by the push code: vendor checks (EMUI through a hidden
 * system property, Xiaomi by brand), Android version gates, registration and initialization
 * checks, network classification, and device identifiers. The identifier readers that need
 * READ_PHONE_STATE check it first through PermissionUtils and fall back to an empty string, so
 * callers get "" rather than null or an exception. isRegistered reads the cached registration from
 * PushInfoStore, while isInitialized reads the static credentials in AppConstants. getSn keeps a
 * fallback UUID in shared preferences so its value stays stable between calls.
 */
package com.cn21.push.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cn21.push.account.JsonParser;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.store.PushInfoStore;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
	private static final String TAG = DeviceInfo.class.getSimpleName();

	/**
	 * 判断是否是Emui系统
	 * 
	 * @return true if EMUI
	 */
	public static boolean isEmui() {
		// Reflection reaches the hidden android.os.SystemProperties.get(String); any non-empty
		// value of the property counts as EMUI.
		Class<?>[] clsArray = new Class[] { String.class };
		Object[] objArray = new Object[] { "ro.build.version.emui" }; 
		try {
			Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method get = SystemPropertiesClass.getDeclaredMethod("get", clsArray);
			// get is static, so the receiver passed to invoke is ignored; an empty or null value
			// falls through to false, as does any reflection failure below.
			String version = (String)get.invoke(SystemPropertiesClass, objArray);
			Logger.debug(TAG,"get EMUI version is:" + version);
			if (!TextUtils.isEmpty(version)) {
				return true;
			}

		} catch (ClassNotFoundException e) {
			Logger.error(TAG, " getEmuiVersion wrong, ClassNotFoundException");

		} catch (LinkageError e) {
			Logger.error(TAG, " getEmuiVersion wrong, LinkageError");

		} catch (NoSuchMethodException e) {
			Logger.error(TAG, " getEmuiVersion wrong, NoSuchMethodException");

		} catch (Exception e) {
			Logger.error(TAG, " getEmuiVersion wrong");

		}
		return false;
	}

	/**
	 * 判定是否是小米的手机
	 * 
	 * @return true if is xiaomi phone.
	 */
	public static boolean isXiaomi() {
		boolean isXiaomiBrand = false;
		try {
			String phoneType = android.os.Build.BRAND;
			Logger.debug(TAG,"isXiaoMiPhone() , phoneType:" + phoneType);
			// Compares Build.BRAND case-insensitively, so "XIAOMI" and "xiaomi" both match; a null
			// brand simply gives false.
			isXiaomiBrand = "Xiaomi".equalsIgnoreCase(phoneType);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return isXiaomiBrand;
	}
	
	
	
	/**
	 * 是否安装了HMS Core: no HMS SDK is linked into this app to reach it, so the Huawei channel stays off.
	 */
	public static boolean isHmsAvailable() {
		return false;
	}

	/**
	 * 是否已注册: the cached registration holds an openId
	 */
	public static boolean isRegistered(Context context) {
		RegisterInfo info = JsonParser.parseRegisterJson(new PushInfoStore(context).getRegisterInfo());
		// Not registered when the parsed info is null or its openId is empty.
		return info != null && !TextUtils.isEmpty(info.openId);
	}

	public static boolean isOreoOrAbove(){
		if(android.os.Build.VERSION.RELEASE != null 
			&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			return true;
		}
		return false;
	}
	
	public static boolean isLollipopOrAbove(){
		if(android.os.Build.VERSION.RELEASE != null 
			&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return true;
		}
		return false;
	}
	
	public static boolean isInitialized(Context context){
		if(context != null){
			// An appId of 0 or an empty appSecret means the static credentials were never set; a
			// null context returns false without logging.
			if(AppConstants.appId != 0
					&& !TextUtils.isEmpty(AppConstants.appSecret)){
				return true;
			}else{
				Logger.error(TAG,"the appId or appSecret is null , please call register method");
			}
		}
		
		return false;
	}
	

	public static int getNetworkType(Context context) {
		// Codes: 0 for no or unknown connection, 1 Wi-Fi, 2 for 2G-class mobile, 3 for 3G-class, 4
		// LTE. For example an HSPA mobile link lands in the second inner group and returns 3,
		// while Ethernet or any unlisted subtype returns 0.
		int netType = 0;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which leaves the result at
		// 0.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnectedOrConnecting()) {
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				netType = 1;
				break;
			case ConnectivityManager.TYPE_MOBILE:
				switch (ni.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_CDMA: // cdma (2G)
				case TelephonyManager.NETWORK_TYPE_GPRS: // gprs (2.5G)
				case TelephonyManager.NETWORK_TYPE_EDGE: // edge (2.75G)
				case TelephonyManager.NETWORK_TYPE_1xRTT: // 1xrtt (2.5G)
				case TelephonyManager.NETWORK_TYPE_IDEN: // ide (2G)
					netType = 2;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS: // umts （3G）
				case TelephonyManager.NETWORK_TYPE_EVDO_0: // evdo_0 （3G）
				case TelephonyManager.NETWORK_TYPE_EVDO_A: // evdo_a （3G）
				case TelephonyManager.NETWORK_TYPE_HSDPA: // hsdpa （3.5G）
				case TelephonyManager.NETWORK_TYPE_HSUPA: // hsupa （3.5G）
				case TelephonyManager.NETWORK_TYPE_HSPA: // hspa （3.5G）
				case TelephonyManager.NETWORK_TYPE_EVDO_B: // evdo_b（3.5G）
				case TelephonyManager.NETWORK_TYPE_EHRPD: // ehrpd（3.75G）
				case TelephonyManager.NETWORK_TYPE_HSPAP: // hspap（3.75G）
					netType = 3;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					netType = 4;
					break;
				default:
					netType = 0;
					break;
				}
				break;
			default:
				netType = 0;
				break;
			}
		}
		return netType;
	}	

	public static String getModel() {
		return android.os.Build.MODEL;
	}

	public static String getOsVersion() {
		// The prefix is joined with no separator, e.g. release "9" gives "android9".
		return "android" + android.os.Build.VERSION.RELEASE;
	}
	
	
	/**
	 * 获取应用版本号
	 */
	public static String getVersionName(Context context) {
		// Stays empty when the package lookup fails; the exception is only logged at debug level.
		String versionName = "";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Logger.logException(TAG, "getVersionName", e1);
		}

		return versionName;
	}
	
	
	/**
	 * 获取移动端用户的subscriber id
	 */
	public static String getImsi(final Context context) {
		String imsi = "";
		
		boolean isReadPhoneStateGranted = PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
		if (!isReadPhoneStateGranted) {
			Logger.debug(TAG,"getIMSI() permission.READ_PHONE_STATE is not yet granted.");
			return imsi;
		}
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
			// Null or non-numeric values are replaced by ""; isNumeric also accepts an empty
			// string, so an empty subscriber id passes through unchanged.
			if (imsi != null && isNumeric(imsi)) {
				Logger.debug(TAG, String.format("getIMSI() imsi: %s", imsi ));
			} else {
				Logger.debug(TAG,"getIMSI() imsi not found.");
				imsi = "";
			}

		} catch (Exception e) {
			Logger.debug(TAG,"getIMSI() exception occurred whle getting subscriber id.");
			Logger.logException(TAG, "getIMSI", e);
			imsi = "";
		}

		return imsi;
	}
	
	/**
	 *  校验是否为数字
	 */
	public static boolean isNumeric(String str) {
		// The star allows zero digits, so "" matches while "12a" does not; a null str throws
		// NullPointerException from matcher.
		String regex = "[0-9]*";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);

		return matcher.matches();
	}

	/**
	 * 获取移动端的imei
	 */
	public static String getImei(Context context) {
		String imei = "";
		
		boolean isReadPhoneStateGranted = PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
		if (!isReadPhoneStateGranted) {
			Logger.debug(TAG,"getIMEI() permission.READ_PHONE_STATE is not yet granted.");
			return imei;
		}
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null result, a SecurityException or any other failure from the telephony call all
			// end as "".
			imei = tm.getDeviceId();
			
			if (imei == null) {
				Logger.debug(TAG,"getIMEI() imei not found.");
				imei = "";
			} else {
				Logger.debug(TAG, String.format("getIMEI() imei: %s" , imei));
			}
		} catch (Exception e) {
			Logger.debug(TAG,"getIMEI() exception occurred while getting device id.");
			Logger.logException(TAG, "getIMSI", e);
			imei = "";
		}
		
		return imei;
	}

	
	/**
	 * 生成设备号
	 */
	public static String getSn(Context context) {
		String sn = "";
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// ANDROID_ID is hashed into a name-based (MD5, version 3) UUID, so the same id always
			// gives the same sn; a null id or the one listed value takes the fallback instead.
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				sn = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"))
						.toString();
			} else {
				// Fallback: a random UUID generated once, saved under randomUUID in a
				// multi-process preference file, and returned on later calls.
				PreferenceStore pref = new PreferenceStore(context,
						"cn21_push_prefernce_multi_process");
				String randomUUID = pref.getString("randomUUID", null);
				if (randomUUID == null) {
					sn = UUID.randomUUID().toString();
					pref.putString("randomUUID", sn);
				} else
					sn = randomUUID;
			}
		} catch (Exception e) {
			Logger.logException(TAG, "getSN", e);
		}

		return sn;
	}

}
