/*
 * Holds a user's profile: nickname, icon URLs, mobile, email, openId and operator, of which only
 * nickname and mobile have getters.
 */
package com.cn21.ehome.pro.x_bean;

import java.io.Serializable;

/**
 * 用户信息的bean类
 */
public class UserInfo implements Serializable{

    /**
     * 昵称
     */
    private String nickName;
    /**
     * 用户的头像url
     */
    private String userIconUrl;

    private String userIconUrl2;
    private String userIconUrl3;
    /**
     * 手机号
     */
    private String mobile;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 用户的openId
     */
    private String openId;
    /**
     * 运营商
     */
    private String operator;
    /**
     * Fixed so serialized UserInfo stays readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -3328048971149862895L;

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }
}
