/*
 * Unbinds an account, identified by the mobile string, from the app on a worker thread via
 * RegisterManager.unbindAppAccount, and passes the string result to the listener if one was given.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.account.RegisterManager;

public class UnBindAccountTask extends AsyncTask{
	
	protected static final String TAG = UnBindAccountTask.class.getSimpleName();
	
	private Context context;
	private long appId;
	private String appSecret;
	private String mobile;
	private UnBindAccountListener listener;

	
	public UnBindAccountTask(Context context, long appId, 
			String appSecret, String mobile, UnBindAccountListener listener){
		this.context = context;
		this.appId = appId;
		this.mobile = mobile;
		this.appSecret = appSecret;
		this.listener = listener;
		
	}
	
	public interface UnBindAccountListener{
		/**
		 * @param result 解绑返回数据
		 */
		void onUnbound(String result);
	}

	
	@Override
	protected Object doInBackground(Object... arg0) {
		String result = RegisterManager.getInstance().unbindAppAccount(context, appId, appSecret, mobile);
		// The listener runs on the background thread, so it should stay short and must not touch
		// views directly; the task's own return value is always null.
		if(listener != null){
			listener.onUnbound(result);
		}
		
		return null;
	}
	
	
	
	
}
