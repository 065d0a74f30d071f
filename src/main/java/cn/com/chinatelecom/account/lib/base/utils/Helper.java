package cn.com.chinatelecom.account.lib.base.utils;

import android.content.Context;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's keys and the number-auth exchange: the public key that checks the signed login pages,
 * and the AES scheme of CipherUtils keyed per request.
 */
public class Helper {

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4gIWlYPLaT57Hed2fFQj4wnvKI7yX7fvw2Ptegk8TT/Fx8I1b6xL/nOYUPq9LDHoOta9uhXPwuLRoqNWvXjAsCpJuTa+NhJKg7FFZx2GN5nfDIAwkTBctOQsYe2BjcbIUT52h0tCKGb08QIdvJDn2W37XhQku7BqYJNAsf4EBAwGLZr7TLafvkmVTISk6dZyKwCqjBIkZnAA5hxLHSJyMG+E61u9x2l9kHl7dUqbI034OAwb1lBW/LttwiSLNxY8xA0900fsOHAVKlNBjpTjlZa/q8jtgPo8hPQ7NZiJU9UKolT2n4IWrT9LsgcpZLn5fF/LZK+Y0QWqvybn1BDHiQIDAQAB";

    public static String gtpubKy() {
        return PUBLIC_KEY;
    }

    /**
     * Opens the preGetMobile reply, encrypted with the token the request carried.
     */
    public static byte[] dnepmret(byte[] data, String token) throws Exception {
        return CipherUtils.decrypt(data, token);
    }

    /**
     * Opens the network-auth reply, encrypted with the key k that cinetw agreed.
     */
    public static byte[] dnenwret(byte[] data, String key) throws Exception {
        return CipherUtils.decrypt(data, key);
    }

    /**
     * Builds the network-auth request p that the page posts, and its reply key k; p carries k
     * encrypted with the app secret.
     */
    public static String cinetw(Context context, String appKey, String appSecret, String accessCode, String requestBody, int version, String errorInfo, String clientInfo) throws Exception {
        String k = UUID.randomUUID().toString().replace("-", "");
        JSONObject p = new JSONObject();
        p.put("appKey", appKey);
        p.put("accessCode", accessCode);
        p.put("version", version);
        p.put("params", CipherUtils.encrypt(requestBody, appSecret));
        p.put("clientInfo", clientInfo);
        p.put("errorInfo", errorInfo);
        p.put("key", CipherUtils.encrypt(k, appSecret));
        JSONObject json = new JSONObject();
        json.put("p", p);
        json.put("k", k);
        return json.toString();
    }
}
