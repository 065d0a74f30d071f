package com.cn21.push.model;

/**
 * Holds the access code, its expiry time and the operator type as plain public fields.
 */
public class LoginInfo {
    public String accessCode;
    public String expiredTime;
    public String operatorType;
}
