/*
 * Turns each connectivity broadcast into one of two subclass callbacks, based on the active
 * network looked up through the context given at construction rather than the broadcast's own
 * context.
 */
package com.cn21.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.cn21.push.util.NetworkUtil;

/**
 * 网络变化的广播接收器
 *
 */
public abstract class ConnectionChangeReceiver extends BroadcastReceiver {
	protected Context mContext;

	public ConnectionChangeReceiver(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo netInfo = NetworkUtil.getActiveNetworkInfo(this.mContext);
		// With no active network, netInfo is null and still goes to onNetDisconnected, so
		// implementations must accept null.
		if ((netInfo == null) || (!netInfo.isConnected())) {
			onNetDisconnected(netInfo);
		} else {
			onNetConnected(netInfo);
		}
	}

	protected abstract void onNetConnected(NetworkInfo netInfo);

	protected abstract void onNetDisconnected(NetworkInfo netInfo);

}
