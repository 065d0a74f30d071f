/*
 * Restarts the MQTT connection whenever the active network comes up, for example after a switch
 * from Wi-Fi to mobile data, and closes it when the network goes away.
 */
package com.cn21.push.receiver;

import android.content.Context;
import android.net.NetworkInfo;

import com.cn21.push.mqtt.MqttClientManager;
import com.cn21.push.util.Logger;

/**
 * 处理异步MQTT后台长连接
 * 当连接的网络发生变化时比如原来是WIFI切换到了4G,MQTT长连接就需要断开并重新连接
 */
public class MqttAsynReceiver extends ConnectionChangeReceiver {
    public static final String TAG = MqttAsynReceiver.class.getName();

    public MqttAsynReceiver(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onNetConnected(NetworkInfo netInfo) {
        Logger.info(TAG, "--------系统网络连接上 onNetConnected()----------:");

        // The retry count is cleared first, then stop runs before start so any existing connection
        // is closed before start opens one again with mContext.
        MqttClientManager.getInstance().setRetryCount(0);
        MqttClientManager.getInstance().stop();
        MqttClientManager.getInstance().start(mContext);

    }

    @Override
    protected void onNetDisconnected(NetworkInfo netInfo) {
        Logger.info(TAG, "--------系统网络断开 onNetDisconnected()----------");
        // stop is called only when a client exists and is still connected; otherwise there is
        // nothing to close.
        if (MqttClientManager.getInstance().getClient() != null && MqttClientManager.getInstance().getClient().isConnected()) {
            MqttClientManager.getInstance().stop();
            Logger.warn(TAG, "onNetDisconnected()-->MqttAsyncClientManger-->断开链接");
        }
    }
}
