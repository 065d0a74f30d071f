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

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA19ez7dvOmo8c/wksH0OVAtcvV2Qzd1mbePqHKa6GqN0mxQXzQmPxZM8gP6PfSseOwaWrY7fdK17jAVDSQSJV2JyhTG9RtUEphbMRXYRbIrGfPgxLVqhScbVndkB3l1F2yWJwyu72j6DyHkw2s0g8VW35Olcvg/EutXVdnBmre9NClZ2JY0fQxW09Je+ZKZgFopnudwkSM2MPjsZe4GkX5UwvARRXILkW4KgETHyUyuvquIfoqu+1wuSbVAKFetDvfUD4C5VMbEoICVnKR0lpgIMH7wAmfbj+zAWOb8jzgEhHRerMqw6TRIBY99jifaEoFJ7QGO837vjnS28tDDV5awIDAQAB";

    public static String gtpubKy() {
        return PUBLIC_KEY;
    }

    /**
     * Opens the preGetMobile reply, encrypted with the token the request carried.
     */
    public static byte[] dnepmret(byte[] data, String token) throws Exception {
        // A wrong token makes CipherUtils throw; the caller handles it.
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
        // A fresh 32-hex-character key per call, so no two requests share a reply key.
        String k = UUID.randomUUID().toString().replace("-", "");
        JSONObject p = new JSONObject();
        p.put("appKey", appKey);
        p.put("accessCode", accessCode);
        p.put("version", version);
        // The body and the reply key are both encrypted with the app secret. The caller posts only
        // p and keeps k to open the reply with dnenwret.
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
