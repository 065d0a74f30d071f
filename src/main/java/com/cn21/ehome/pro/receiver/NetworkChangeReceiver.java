/*
 * Turns each connectivity broadcast into a code passed to handler.sendSuccess: 3 when there is no
 * connected active network, 1 for Wi-Fi, and 2 for any other connected type.
 */
package com.cn21.ehome.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cn21.ehome.pro.x_utils.TaskHandler;

/**
 * 网络变化监听: 1 wifi, 2 其它网络, 3 无网络
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final TaskHandler<Context> handler;

    public NetworkChangeReceiver(TaskHandler<Context> handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            handler.sendSuccess(3);
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            handler.sendSuccess(1);
        } else {
            handler.sendSuccess(2);
        }
    }
}
