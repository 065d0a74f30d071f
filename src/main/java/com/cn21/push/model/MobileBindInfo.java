/*
 * Plain data holder that binds an open ID and IMSI to a mobile number, with an update time and a
 * log string.
 */
package com.cn21.push.model;

public class MobileBindInfo
{
	public String openId;
	
	/** OPEN_ID对应的手机号 */
	public String mobile;
	
	public String imsi;
	/** 更新时间 */
    public long updateTime;
	
	@Override
	public String toString()
	{
		return "openId=" + openId + "--mobile=" + mobile + "--imsi=" + imsi
		        + "--updateTime=" + updateTime;
	}
}
