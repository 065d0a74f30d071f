/*
 * Binds the vendor push token to the app on a worker thread by calling
 * RegisterManager.bindVendorToken with the stored context and credentials; it reports nothing back
 * and always returns null.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.account.RegisterManager;

public class BindChannelTask extends AsyncTask{
	
	private Context context;
	private long appId;
	private String appSecret;
	
	
	
	public BindChannelTask(Context context, long appId, String appSecret){
		this.context = context;
		this.appId = appId;
		this.appSecret = appSecret;
	}

	@Override
	protected Object doInBackground(Object... params) {
		RegisterManager.getInstance().bindVendorToken(context,
				appId, appSecret);
		return null;
	}

	
	
	

}
