/*
 * Plain holder returned by AccessCodeManager.getAccessCodeData and copied field by field into the
 * page's JSON.
 */
package cn.com.chinatelecom.account.lib.base.model;

/**
 * The cached number-recognition access code.
 */
public class AccessCodeData {
    public String accessCode;
    public String encryptMobile;
    public String operator;
    public long createTime;
    public long validTime;
}
