/*
 * Passes Huawei push callbacks into the SDK. A new token is stored in AppConstants with vendor
 * type "1" and starts a channel bind on the shared limited executor. Pass-through messages and
 * notification events are parsed as JSON where possible, and their payload goes to
 * NewPushServiceManager.setDataResponse tagged PUSH_HUAWEI_MESSAGE. A click report is sent when a
 * msgId is found.
 */
package com.cn21.push.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.task.BindChannelTask;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.Logger;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiPushRevicer extends PushReceiver {
    public static final String TAG = "HuaweiPushRevicer";

    public HuaweiPushRevicer() {
    }

    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");

        Logger.info(TAG, "token:" + token + " --belongId: " + belongId);
        // The token and vendor type are written to AppConstants before the bind task is created;
        // the task itself is given only the app id and secret.
        AppConstants.vendorToken = token;
        AppConstants.vendorType = "1";

        BindChannelTask bindVendorChannelTask = new BindChannelTask(context, AppConstants.appId, AppConstants.appSecret);
        bindVendorChannelTask.executeOnExecutor(NewPushServiceManager.LIMITED_TASK_EXECUTOR);
        Log.i(TAG, "belongId为:" + belongId);
        Log.i(TAG, "Token为:" + token);
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {

        // The placeholder survives only if UTF-8 decoding throws. If decoding works but the JSON
        // parse fails, the catch forwards the raw decoded text, so a response is sent on every
        // path.
        String content = "content";
        try {
            content = new String(msg, "UTF-8");
            Log.i(TAG, "收到PUSH透传消息,消息内容为:" + content);
            Log.d(TAG, "content:" + content);
            JSONObject dataObj = new JSONObject(content);
            dataObj.optString("title");
            String msgContent = dataObj.optString("content");
            NewPushServiceManager.getInstance().setDataResponse(msgContent, NewPushServiceManager.PUSH_HUAWEI_MESSAGE);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            NewPushServiceManager.getInstance().setDataResponse(content, NewPushServiceManager.PUSH_HUAWEI_MESSAGE);
        }

        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // 0 is the default when the extra is absent, so only a real id cancels a notification.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            Log.d(TAG, "息点击事件notifyId:" + notifyId);
            if (notifyId != 0) {
                NotificationManager notiftionMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notiftionMgr.cancel(notifyId);
            }
        }
        // Everything from here runs for every event type, not only the click events above.
        String message = extras.getString("pushMsg");
        String messageData = message;//解析失败时保留原始消息
        String msgId = "";
        try {
            // Expected shape is an array whose first object has an "extra" string that is itself a
            // JSON object, e.g. [{"extra":"{\"msgId\":\"7\"}"}] gives msgId "7". If parsing stops
            // midway, messageData holds the last value reached: the raw message or the extra
            // string.
            JSONArray array = new JSONArray(message);
            JSONObject object = array.getJSONObject(0);
            messageData = object.getString("extra");
            JSONObject dataObj = new JSONObject(messageData);

            if(dataObj.has("msgId")) {
                msgId = dataObj.getString("msgId");
            }
        } catch (JSONException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        Log.d(TAG, "到达的----------------message数组 : " + message);
        Log.d(TAG, "到达的----------------message数组解析回调 : " + messageData);
        // A report is sent only when a msgId was parsed; the payload is forwarded either way.
        if(!TextUtils.isEmpty(msgId)) {
            NewPushServiceManager.getInstance().reportAgent(context, msgId, "SDK_4.1.0");
        }
        NewPushServiceManager.getInstance().setDataResponse(messageData, NewPushServiceManager.PUSH_HUAWEI_MESSAGE);
        super.onEvent(context, event, extras);
    }

    public void onPushState(Context context, boolean pushState) {
        Log.i("TAG", "Push连接状态为:" + pushState);
        Logger.info(TAG, "Push连接状态为:" + pushState);
    }
}
