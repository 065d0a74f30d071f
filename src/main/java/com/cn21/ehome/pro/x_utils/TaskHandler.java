/*
 * Delivers success and failure results from background work to a callback on the Handler's thread,
 * tagging each Message with a what code, a result code in arg1 and an optional payload in obj. The
 * target is held only through a WeakReference, so a queued message does not keep it alive, and
 * handleMessage drops any message once the target has been collected. The implicit Handler
 * constructor binds to the constructing thread's Looper, so an instance must be created on a
 * thread that has one.
 */
package com.cn21.ehome.pro.x_utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TaskHandler<T> extends Handler {

    public interface TaskCallback<T> {
        public void onSuccess(T target, Message message);
        public void onFailure(T target, Message message);
        public void onComplete(T target, Message message);
    }

    private WeakReference<T> targetRef;
    private TaskCallback<T> callback;
    private String tag = "Alvavia-TaskHandlerUtils";

    /**
     * 这个类用于异步回调
     */
    public TaskHandler(T target , TaskCallback<T> taskCallback)
    {
        this.targetRef = new WeakReference<T>(target);
        this.callback = taskCallback;
    }

    /**
     * 处理消息
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        T task = this.targetRef.get();
        if (task != null)
            switch (msg.what) {
                case 268435457: // 成功
                    callback.onSuccess(task, msg);
                    break;
                case 268435458: // 失败
                    callback.onFailure(task, msg);
                    break;
                case 268435459: // 完成
                    callback.onComplete(task, msg);
                    break;
            }
    }

    /**
     * 执行失败
     * @param rsp
     * @param code
     */
    public void sendFailure(Object rsp, int code) {
        Log.d(this.tag, "Send Failed Message");
        Message localMessage = Message.obtain();
        localMessage.what = 268435458;
        localMessage.arg1 = code;
        // Without a payload obj stays null, as a freshly obtained Message carries none.
        if (rsp != null)
            localMessage.obj = rsp;
        sendMessage(localMessage);
    }

    /**
     * 执行成功
     * @param code
     */
    public void sendSuccess(int code) {
        Log.d(this.tag, "Send Success Message");
        Message localMessage = Message.obtain();
        localMessage.what = 268435457;
        localMessage.arg1 = code;
        sendMessage(localMessage);
    }

    /**
     * 执行成功
     * @param rsp
     * @param code
     */
    public void sendSuccess(Object rsp, int code){
        Log.d(this.tag, "Send Success Message");
        Message localMessage = Message.obtain();
        localMessage.what = 268435457;
        localMessage.arg1 = code;
        if(rsp != null){
            localMessage.obj = rsp;
        }
        sendMessage(localMessage);
    }

    /**
     * 延时执行成功
     * @param code
     * @param delay
     */
    public void sendSuccessDelayed(int code, long delay) {
        Log.d(this.tag, "Send Failed Message");
        Message localMessage = Message.obtain();
        localMessage.what = 268435457;
        localMessage.arg1 = code;
        sendMessageDelayed(localMessage, delay);
    }

    /**
     * 执行成功
     */
    public void sendSuccess() {
        Log.d(this.tag, "Send Success Message");
        // An empty message leaves arg1 at 0 and obj null, so onSuccess sees code 0 with no
        // payload.
        sendEmptyMessage(268435457);
    }

}
