package com.cn21.push.util;

public class AppConstants {
	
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
	

}
