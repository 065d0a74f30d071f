package com.cn21.push.util;

/**
 * Process-wide mutable statics shared by the whole push module.
 */
public class AppConstants {
	
	/**
	 * DeviceInfo.isInitialized treats a nonzero appId with a non-empty appSecret as initialized.
	 */
	public static long appId;
	public static String appSecret;
	public static String secondaryKey;
	public static String extraData;
	public static int status;
	

	/*
	 * the trigger that decide to open or not the logs
	 */
	public static Boolean logEnabled = false;
	
	/*
	 * whether the logs are also written to a file on external storage
	 */
	public static Boolean logToFile = false;
	
	public static Boolean debugMode = false;
	
	public static Boolean pushEnabled = false;
	
	public static Boolean autoRegister = false;

	/** the vendor channel found by initPushService */
	public static boolean isHuaWei, isXiaoMi, isOppo;

	/** the host app's package, where MsgService is started */
	public static String packageName;

	/** the vendor push token and its type ("1" Huawei, "2" Xiaomi), bound to the openId */
	public static String vendorToken, vendorType;

	public static boolean pushDisabled, pushPaused;
	

}
