/*
 * Receives Xiaomi push callbacks and feeds them into the SDK. Pass-through payloads from the
 * "msgData" extra go to NewPushServiceManager.setDataResponse tagged PUSH_XIAOMI_MESSAGE. A
 * clicked notification with a msgId is reported through reportAgent, and command results update
 * per-instance fields. A successful registration id becomes the vendor token with vendor type "2"
 * and starts a channel bind on the shared limited executor.
 */
package com.cn21.push.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.task.BindChannelTask;
import com.cn21.push.util.AppConstants;
import com.cn21.push.util.Logger;
import com.xiaomi.a_2;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class XiaoMiPushReceiver extends PushMessageReceiver {
    private static final String TAG = XiaoMiPushReceiver.class.getSimpleName();
    public static final String MESSAGE_KEY = "msgData";

    /**
     * Each of these fields is set only from a command result with code 0, so a failed command
     * leaves its previous value in place.
     */
    private String mRegId;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;
    private String mTopic;

    @Override
    public void onReceivePassThroughMessage(Context context, final MiPushMessage message) {
        try {
            // content is final because the anonymous Runnable below captures it.
            final String content = message.getExtra().get(MESSAGE_KEY);
            Logger.warn(TAG, "onReceivePassThroughMessage() ，收到透传消息，消息内容content="+content);
            // The payload is forwarded only when a_2.c is non-null and the content is non-empty;
            // otherwise it is dropped with just the log line above.
            if(a_2.c != null && !TextUtils.isEmpty(content)) {
                a_2.c.post(new Runnable() {
                    @Override
                    public void run() {
                        NewPushServiceManager.getInstance().setDataResponse(content, NewPushServiceManager.PUSH_XIAOMI_MESSAGE);
                    }
                });
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onReceivePassThroughMessage() ，接收透传消息出现异常，异常信息："+e.getMessage());
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        try {
            String content = message.getExtra().get(MESSAGE_KEY);
            String msgId = "";
            // content must be a JSON object. If the extra is missing or not JSON, the constructor
            // throws and the catch logs without reporting.
            JSONObject dataObj = new JSONObject(content);
            if(dataObj.has("msgId")) {
                msgId = dataObj.getString("msgId");
            }
            Logger.warn(TAG, "onNotificationMessageClicked() ，点击通知栏消息，msgId="+msgId+",content="+content);
            if(!TextUtils.isEmpty(msgId)) {
                NewPushServiceManager.getInstance().reportAgent(context, msgId, "SDK_4.1.0");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "onNotificationMessageClicked() ，点击通知栏消息时出现异常，异常信息："+e.getMessage());
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null instead of throwing, e.g. an argument list ["a"] gives
        // cmdArg1 "a" and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mUserAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mUserAccount = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
        // Unrecognised commands fall through every branch and only reach this log.
        Logger.info(TAG, "onCommandResult() , mRegId="+mRegId+",mAlias="+mAlias+",mTopic="+mTopic+",mUserAccount="+mUserAccount+",mStartTime="+mStartTime+",mEndTime="+mEndTime);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }

        // This is published even when registration failed, in which case mRegId keeps its earlier
        // value. With no registration id at all there is no token to bind.
        if (mRegId == null) {
            return;
        }
        // Vendor type "2" here, against "1" in the Huawei receiver, tells the two token sources
        // apart in AppConstants.
        AppConstants.vendorToken = mRegId;
        AppConstants.vendorType = "2";
        Logger.info(TAG, "onReceiveRegisterResult()，获取注册信息，mRegId="+mRegId);

        // A new bind task runs for each register result that leaves mRegId non-null, including a
        // failed one that follows an earlier success.
        BindChannelTask bindVendorChannelTask = new BindChannelTask(context, AppConstants.appId, AppConstants.appSecret);
        bindVendorChannelTask.executeOnExecutor(NewPushServiceManager.LIMITED_TASK_EXECUTOR);
    }
}
