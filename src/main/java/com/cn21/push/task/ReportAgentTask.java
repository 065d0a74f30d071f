/*
 * Reports a notification click on a worker thread: it first looks up the device's registration
 * through RegisterManager, then submits the click for msgId and appVersion under that
 * registration's openId via NetAccessor.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cn21.push.account.NetAccessor;
import com.cn21.push.account.RegisterManager;
import com.cn21.push.model.RegisterInfo;

public class ReportAgentTask extends AsyncTask {

	private Context context;
	private long appId;
	private String appSecret;
	private String msgId;
	private String appVersion;
	

	public ReportAgentTask(Context context, long appId, String appSecret, String msgId, String appVersion) {
		this.context = context;
		this.appId = appId;
		this.appSecret = appSecret;
		this.msgId = msgId;
		this.appVersion = appVersion;
	}


	/**
	 * 通知点击行为上报
	 */
	@Override
	protected Object doInBackground(Object... params) {
		RegisterInfo info = RegisterManager.getInstance()
				.getRegisterInfo(context, appId, appSecret);
		
		// With no registration or an empty openId the click is dropped silently; no retry or
		// callback signals this.
		if(info != null && !TextUtils.isEmpty(info.openId)){
			NetAccessor.submitMessageClick(
					context, appId, appSecret, info.openId,
					msgId, appVersion);
		}
		
		return null;
	}

}
