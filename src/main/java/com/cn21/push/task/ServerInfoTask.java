/*
 * Refreshes registration info on a worker thread through RegisterManager.refreshRegisterInfo and
 * delivers the resulting RegisterInfo to the callback on that same thread.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.account.RegisterManager;
import com.cn21.push.model.RegisterInfo;

public class ServerInfoTask extends AsyncTask{
	
	private Context context;
	private long appId;
	private String appSecret;
	private ServerInfoCallback callBack;
	
	

	public ServerInfoTask(Context context, long appId, String appSecret, ServerInfoCallback callBack){
		this.context = context;
		this.appId = appId;
		this.appSecret = appSecret;
		this.callBack = callBack;
	}
	
	public interface ServerInfoCallback{
		void onServerInfo(RegisterInfo bean);
	}
	

	@Override
	protected Object doInBackground(Object... params) {
		RegisterInfo bean = RegisterManager.getInstance()
				.refreshRegisterInfo(context,appId,appSecret);
		// Called unconditionally, so the constructor must be given a non-null callback or the task
		// throws NullPointerException here.
		callBack.onServerInfo(bean);
			return null;
	}
	
	
	

}
