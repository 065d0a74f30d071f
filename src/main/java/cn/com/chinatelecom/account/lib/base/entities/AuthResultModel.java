/*
 * Serializable login result built on the base code and message, carrying tokens with their
 * lifetimes, account ids and details of the login.
 */
package cn.com.chinatelecom.account.lib.base.entities;

import java.io.Serializable;

/**
 * The login result handed to the app's AuthResultListener.
 */
public class AuthResultModel extends BaseResModel implements Serializable {
    /**
     * Fixed so a serialized copy stays readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String openId;
    public String desenPhone;
    public String status;
    public String loginMode;
    public long timeStamp;
    public String confirmCode;

    @Override
    public String toString() {
        // Prints only the code, message, openId and login mode; the tokens stay out of the text.
        return "AuthResultModel{result=" + result + ", msg=" + msg + ", openId=" + openId + ", loginMode=" + loginMode + "}";
    }
}
