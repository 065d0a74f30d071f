/*
 * Reply to a WeChat check: the WeChat token and openId, account tokens with lifetimes, mobile and
 * user id.
 */
package cn.com.chinatelecom.account.lib.base.entities;

public class WeChatVerifyResult extends BaseResModel {
    public String weChatToken;
    public String weChatOpenId;
    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String mobile;
    public String userId;
}
