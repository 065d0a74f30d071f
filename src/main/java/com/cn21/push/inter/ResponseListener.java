package com.cn21.push.inter;

/**
 * 推送接口调用结果回调: the JSON result of register, bindAccount and unBindAccount. It runs on the task's
 * worker thread.
 */
public interface ResponseListener {

	/**
	 * Called off the UI thread, so views must be touched only after posting back.
	 */
	void onCallBack(String result);

}
