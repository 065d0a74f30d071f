/*
 * Reply to a QQ token check: tokens with lifetimes, the mobile number and user id.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class QQVerifyResult extends BaseResModel {
    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String mobile;
    public String userId;
}
