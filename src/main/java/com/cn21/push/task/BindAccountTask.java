/*
 * Runs the account-binding request on an AsyncTask worker thread: doInBackground asks the
 * RegisterManager singleton for bind info using the stored context, app credentials and account,
 * then hands the result to the listener if one was given. The task's own result is always null, so
 * onPostExecute gets nothing and callers learn the outcome only through the listener.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.account.RegisterManager;
import com.cn21.push.model.MobileBindInfo;

public class BindAccountTask extends AsyncTask{

	protected static final String TAG = BindAccountTask.class.getSimpleName();
	private Context context;
	private long appId;
	private String appSecret;
	private String account;
	private BindAccountListener listener;
	
	
	/**
	 * @param listener 绑定账号的回调listener,注意:该回调在后台线程中执行,不要耗时操作.
	 */
	public BindAccountTask(Context context, long appId, 
			String appSecret, String account, BindAccountListener listener){
		this.context = context;
		this.appId = appId;
		this.account = account;
		this.appSecret = appSecret;
		this.listener = listener;
	}
	
	public interface BindAccountListener{
		/**
		 * @param bindInfo 绑定返回数据
		 */
		void onBound(MobileBindInfo bindInfo);
	}
	

	@Override
	protected Object doInBackground(Object... params) {
		MobileBindInfo result =	RegisterManager.getInstance().getBindAppAccountInfo(context, appId, appSecret,account);
		if(listener != null){
			listener.onBound(result);
		}
		return null;
	}
	
	
}
