/*
 * One device record as plain string fields, with the owning user id as a number.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class UserDeviceInfo {
    public String brower;
    public String createTime;
    public String deviceId;
    public String imei;
    public String mobileBrand;
    public String mobileModel;
    public String operateSystem;
    public String deviceSrc;
    public long userId;
}
