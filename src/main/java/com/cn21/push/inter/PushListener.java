package com.cn21.push.inter;

/**
 * @Title PushListener.java
 * @Package com.cn21.push.inter
 * @Description 推送消息监听器
 */
public interface PushListener{
	
	/**
	 * 收到推送消息回调
	 * @param data 推送消息内容
	 * @param vendor 推送的消息来自于哪里
	 */
	public void onPushResponse(String data, int vendor);

}
