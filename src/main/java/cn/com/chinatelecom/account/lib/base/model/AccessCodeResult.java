/*
 * Plain holder for an access-code reply: status, the code with its operator, number and expiry,
 * plus urls and extra strings.
 */
package cn.com.chinatelecom.account.lib.base.model;

import java.util.List;

public class AccessCodeResult {
    public int result;
    public String msg;
    public String accessCode;
    public String operatorType;
    public String number;
    public long expiredTime;
    public List<String> urls;
    public String extraInfo;
    public String extraData;
}
