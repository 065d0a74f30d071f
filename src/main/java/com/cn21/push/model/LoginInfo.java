package com.cn21.push.model;

/**
 * Holds the app ID, app key and secret as plain public fields.
 */
public class LoginInfo {
    public String appId;
    public String appKey;
    public String secret;
}
