/*
 * Fetches registration info off the main thread: doInBackground calls
 * RegisterManager.getRegisterInfo with the stored context and app credentials and passes the
 * resulting RegisterInfo to the callback.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.account.RegisterManager;
import com.cn21.push.model.RegisterInfo;

public class RegisterTask extends AsyncTask {
	
	private Context context;
	private long appId;
	private String appSecret;
	private RegisterListener callBack;
	

	public RegisterTask(Context context, long appId, String appSecret, RegisterListener callBack) {
		this.context = context;
		this.appId = appId;
		this.appSecret = appSecret;
		this.callBack = callBack;
	}


	public interface RegisterListener{
		void onRegistered(RegisterInfo bean);
	}


	@Override
	protected Object doInBackground(Object... params) {
		RegisterInfo bean = RegisterManager.getInstance()
				.getRegisterInfo(context,appId,appSecret);
			// The callback runs on the background thread, not the UI thread, and is skipped when
			// null; the task result itself is always null.
			if(callBack != null){
				callBack.onRegistered(bean);
			}
		return null;
	}
}
