/*
 * Launches the app's entry activity on each broadcast it receives, ignoring the intent's contents;
 * failures are logged and swallowed.
 */
package com.cn21.push.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cn21.push.util.Logger;

/**
 * Handles a notification broadcast by opening the app through its launch intent.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = (PushNotificationReceiver.class.getSimpleName() + "8");

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceive(Context context, Intent intent) {

            try {
            //通过启动入口打开应用
            Intent lauchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is required when starting an activity from a non-activity context such as a
            // receiver.
            lauchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(lauchIntent);
            } catch (Exception e) {
                Logger.info(TAG, "启动应用Activity失败");
            }
    }
}
