package com.cn21.push.model;

/**
 * Links an open ID to a bound mobile number and an update time.
 */
public class OpenIdInfo
{
	public String openId;

	/** 绑定手机号码 */
	public String mobile;

	/** 更新时间 */
	public long updateTime;
}
