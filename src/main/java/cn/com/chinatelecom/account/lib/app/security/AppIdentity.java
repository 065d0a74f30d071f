package cn.com.chinatelecom.account.lib.app.security;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;

public class AppIdentity {

    /**
     * The key for number-auth replies until a request agrees on its own.
     */
    public static String deriveKey(String appSecret) {
        // null gives "". The key is hex text, so CipherUtils hashes it again.
        return appSecret == null ? "" : CipherUtils.md5Hex(appSecret);
    }
}
