/*
 * Keeps the login's settings in static fields, so every caller in the process sees the last values
 * set and each new setter call overwrites the old value. The getters over the login options fall
 * back when none were set: "" for hasat and loginMode, true for modifyAccount, and null for the
 * token account, openid and list.
 */
package cn.com.chinatelecom.account.lib.app.helper;

import java.util.ArrayList;

/**
 * The SDK's state for one login: the app's credentials and the options of the open call.
 */
public class AppConfig {

    /**
     * 0 when a cached access code lets the login start with number recognition, -1 otherwise.
     */
    public static int authMode = -1;

    /**
     * null until setAppKey is called; the getter returns it unchanged.
     */
    private static String appKey;
    private static String appSecret;
    /**
     * 1: the result goes to the AuthResultListener; 2: to the finger-auth screen.
     */
    private static int callbackMode = 1;
    /**
     * null until setLoginOptions; each getter below checks for that before reading a field.
     */
    private static LoginOptions loginOptions;
    private static MiniOptions miniOptions;

    /**
     * Plain holder filled by the caller; AppConfig reads it only through its static getters.
     */
    public static class LoginOptions {
        public String hasat;
        public ArrayList<String> loginList;
        public String loginMode;
        public boolean modifyAccount = true;
        public String tokenAccount;
        public String tokenOpenid;
    }

    public static class MiniOptions {
        public String isShowQa;
        public String isShowOtherLogin;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String secret) {
        appSecret = secret;
    }

    public static int getCallbackMode() {
        return callbackMode;
    }

    public static void setCallbackMode(int mode) {
        callbackMode = mode;
    }

    public static void setLoginOptions(LoginOptions options) {
        loginOptions = options;
    }

    public static MiniOptions getMiniOptions() {
        return miniOptions;
    }

    public static void setMiniOptions(MiniOptions options) {
        miniOptions = options;
    }

    public static String getHasat() {
        // A missing options object and a null hasat both come back as "".
        return loginOptions == null || loginOptions.hasat == null ? "" : loginOptions.hasat;
    }

    public static String getLoginMode() {
        return loginOptions == null || loginOptions.loginMode == null ? "" : loginOptions.loginMode;
    }

    public static boolean isModifyAccount() {
        // true when no options were set, matching the field's own default.
        return loginOptions == null || loginOptions.modifyAccount;
    }

    public static String getTokenAccount() {
        // Returns null rather than "" when unset, unlike getHasat and getLoginMode.
        return loginOptions == null ? null : loginOptions.tokenAccount;
    }

    public static String getTokenOpenid() {
        return loginOptions == null ? null : loginOptions.tokenOpenid;
    }

    public static ArrayList<String> getOpenIdList() {
        // Returns the held list itself, so changes the caller makes to it show in the stored
        // options.
        return loginOptions == null ? null : loginOptions.loginList;
    }
}
