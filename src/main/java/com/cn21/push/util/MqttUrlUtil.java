/*
 * Small MQTT helpers: a main-process check, a tcp URI builder and a decoder for the Base64
 * password.
 */
package com.cn21.push.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class MqttUrlUtil {

	/**
	 * 是否主进程: the process this code runs in is named after the package
	 */
	public static boolean isMainProcess(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Finds this process by pid. A process named after the package plus a suffix, such
				// as "pkg:push", is not the main one, and finding no match returns false.
				if (process.pid == Process.myPid()) {
					return context.getPackageName().equals(process.processName);
				}
			}
		}
		return false;
	}

	/**
	 * MQTT接入点地址
	 */
	public static String buildServerUri(String ip, String port) {
		return "tcp://" + ip + ":" + port;
	}

	/**
	 * 服务器下发的MQTT密码是Base64编码的UTF-8文本; undecodable text gives ""
	 */
	public static String decodePassword(String password) {
		byte[] data = Base64Util.decode(password);
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}
}
