package com.cn21.push.model;

/**
 * Links an open ID to the vendor push token bound to it and an update time.
 */
public class OpenIdInfo
{
	public String openId;

	/** 绑定的厂商token */
	public String token;

	/** 更新时间 */
	public long updateTime;
}
