/*
 * Holds a parsed login reply. toResultModel turns it into the AuthResultModel that the login
 * screen hands to the app's listener.
 */
package cn.com.chinatelecom.account.lib.base.model;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * A login reply of the account service.
 */
public class AuthResponse {
    public int result;
    public String msg;
    public String confirmCode;
    public String accessToken;
    public long atExpiresIn;
    public String refreshToken;
    public long rfExpiresIn;
    public String desenPhone;
    public String status;
    public String openId;
    public String loginMode;
    public long timeStamp;
    public String userRiskRating;
    public String ipRiskRating;

    /**
     * Copies the shared fields by name. userRiskRating and ipRiskRating stay only on the response.
     * A null response throws NullPointerException.
     */
    public static AuthResultModel toResultModel(AuthResponse response) {
        AuthResultModel model = new AuthResultModel();
        model.result = response.result;
        model.msg = response.msg;
        model.accessToken = response.accessToken;
        model.atExpiresIn = response.atExpiresIn;
        model.refreshToken = response.refreshToken;
        model.rfExpiresIn = response.rfExpiresIn;
        model.openId = response.openId;
        model.desenPhone = response.desenPhone;
        model.status = response.status;
        model.loginMode = response.loginMode;
        model.timeStamp = response.timeStamp;
        model.confirmCode = response.confirmCode;
        return model;
    }
}
