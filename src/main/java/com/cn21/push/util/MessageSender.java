/*
 * Hands a push message to an app by starting the com.cn21.push.service.MsgService component inside
 * the given package, with pubId and data as intent extras. On Android O and above the service is
 * started as a foreground service, which the platform requires to call startForeground soon after
 * it starts.
 */
package com.cn21.push.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MessageSender {

	@TargetApi(Build.VERSION_CODES.O)
	public static boolean sendToApp(Context context, String packageName, long pubId, String data) {
		try {
			Logger.debug("SendMsgUtils", "sendToApp() searching service.. packageName: " + packageName + " context:"
					+ context);

			Intent intent = buildServiceIntent(context, packageName);
			Logger.debug("SendMsgUtils", "sendToApp() intent: " + intent);

			if (intent != null) {
				Logger.debug("SendMsgUtils", "sendToApp() service found, starting service.. pubId: " + pubId);

				intent.putExtra("pubId", pubId);
				intent.putExtra("data", data);

				if (DeviceInfo.isOreoOrAbove()) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
				// true only means the start call returned without throwing, not that the service
				// handled the message; any exception gives false.
				return true;
			} else {
				Logger.debug("SendMsgUtils", "sendToApp： there is not this intent");
			}
		} catch (Exception e) {
			Logger.debug("SendMsgUtils", "分发消息异常: " + (e != null ? e.getMessage() : ""));
			Logger.logException("SendMsgUtils", "sendToApp", e);
		}

		return false;
	}

	private static Intent buildServiceIntent(Context context, String packageName) {
		Logger.debug("SendMsgUtils", "getExplicitServiceIntent() creating intent.. packageName: " + packageName);

		// The action and package are set first, then copied into an explicit intent with the fixed
		// component, so the intent targets exactly that service class in packageName.
		final Intent implicitIntent = new Intent("com.cn21.push.NEW_ACTION_HANDLE_MSG");
		implicitIntent.setPackage(packageName);

		final ComponentName componentName = new ComponentName(packageName, "com.cn21.push.service.MsgService");

		final Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(componentName);

		return explicitIntent;
	}
}
