/*
 * Plain data holder that pairs an open ID with an access code, IMSI and update time, and prints
 * them for logs.
 */
package com.cn21.push.model;

/** 访问码 */
public class AccessCodeInfo
{
	public String openId;
	public String accessCode;
	public String imsi;
	/** 更新时间 */
	public long updateTime;

	@Override
	public String toString()
	{
		return "openId=" + openId + "--accessCode=" + accessCode + "--imsi="
		        + imsi + "--updateTime=" + updateTime;
	}
}
