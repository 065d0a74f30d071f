/*
 * Requests a number-recognition access code and shares the latest one through a static field that
 * every instance reads under the class lock. requestAccessCode runs on the caller's thread: it
 * reports a session, stops early when offline, posts preGetMobile.do with a random token encrypted
 * under the app secret, and caches any successful non-empty code and broadcasts it before calling
 * back. requestPreCode and prefetchAccessCode wrap it, while the static methods send single
 * requests through RequestHelper and turn replies into models through ResponseParser.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.helper.listener.PreCodeListener;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.ErrorMessage;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;
import cn.com.chinatelecom.account.lib.base.entities.QQVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeChatVerifyResult;
import cn.com.chinatelecom.account.lib.base.entities.WeiboVerifyResult;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeData;
import cn.com.chinatelecom.account.lib.base.model.AccessCodeResult;
import cn.com.chinatelecom.account.lib.base.model.AuthResponse;
import cn.com.chinatelecom.account.lib.base.model.AuthSession;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;
import cn.com.chinatelecom.account.lib.base.parser.ResponseParser;
import cn.com.chinatelecom.account.lib.sim.SimCardChecker;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Number recognition's access code (preGetMobile.do), cached in memory, and the account service's
 * verify calls. The verify calls are synchronous.
 */
public class AccessCodeManager {

    /**
     * Most recent code or null; replaced whole and read and written only through the synchronized
     * accessors below.
     */
    private static AccessCodeData accessCodeData;

    /**
     * In requestAccessCode, onSession comes first, then onFailure when offline or onResult
     * otherwise.
     */
    public interface AccessCodeCallback {
        void onResult(AccessCodeResult accessCodeResult, AccessCodeData accessCodeData);

        /**
         * requestAccessCode passes netState as 0 and hands the caller's own preGetParams back.
         */
        void onFailure(int code, String msg, int netState, String preGetParams);

        void onSession(AuthSession authSession);
    }

    public static synchronized AccessCodeData getAccessCodeData() {
        return accessCodeData;
    }

    public static synchronized void setAccessCodeData(AccessCodeData data) {
        accessCodeData = data;
    }

    /**
     * Asks for an access code; a new one is cached and announced to the open login page.
     */
    public void requestAccessCode(Context context, String appKey, String appSecret, String businessType, String preGetParams, AccessCodeCallback callback) {
        if (callback != null) {
            // Sent before the network check, so a listener gets a session even when the request
            // stops early.
            callback.onSession(new AuthSession());
        }
        if (!NetworkTypeUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                // -8100 means no network: nothing is sent and the cache is left as it was.
                callback.onFailure(-8100, ErrorMessage.getMessage(-8100), 0, preGetParams);
            }
            return;
        }
        // A UUID's 36 characters minus its 4 dashes leave 32 hex characters. The token is sent
        // encrypted with the app secret, and the parser gets it in plain form.
        String token = UUID.randomUUID().toString().replace("-", "");
        AccessCodeResult result = ResponseParser.parseAccessCode(RequestHelper.post("/preGetMobile.do", appKey, appSecret,
                "token", CipherUtils.encrypt(token, appSecret), "businessType", businessType, "params", preGetParams,
                "operator", DeviceInfoUtil.getOperatorType(context)), token);
        AccessCodeData data = null;
        // A success with an empty code still reaches the callback but is not cached, so the
        // earlier cached code stays.
        if (result.result == 0 && !TextUtils.isEmpty(result.accessCode)) {
            data = new AccessCodeData();
            data.accessCode = result.accessCode;
            // createTime records when the code arrived, by the local clock in milliseconds;
            // validTime copies expiredTime as the service sent it.
            data.createTime = System.currentTimeMillis();
            data.validTime = result.expiredTime;
            data.encryptMobile = result.number;
            data.operator = result.operatorType;
            setAccessCodeData(data);
            // The cache is set first, so a receiver calling getAccessCodeData already sees the new
            // code.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com_cangetmobile_receiver_action"));
        }
        if (callback != null) {
            // data is null whenever nothing was cached, so a callback has to check it.
            callback.onResult(result, data);
        }
    }

    /**
     * Fetches a code in advance, when a SIM can be recognised.
     */
    public void prefetchAccessCode(Context context, String appKey, String appSecret) {
        // With a ready SIM the request runs on this thread with empty businessType and params and
        // no callback, so its only effect is the cache and broadcast.
        if (SimCardChecker.isSimReady(context)) {
            requestAccessCode(context, appKey, appSecret, "", "", null);
        }
    }

    /**
     * Runs on its own thread; the listener gets {result, msg, accessCode, operatorType, number, expiredTime}.
     */
    public void requestPreCode(final Context context, final String appKey, final String appSecret, final String businessType, final PreCodeListener listener) {
        // A new thread for each call, because the request blocks until the reply is parsed.
        new Thread() {
            @Override
            public void run() {
                // Filled by whichever callback runs; both run on this thread before the listener
                // is called, so the object needs no locking.
                final JSONObject json = new JSONObject();
                requestAccessCode(context, appKey, appSecret, businessType, "", new AccessCodeCallback() {
                    @Override
                    public void onResult(AccessCodeResult result, AccessCodeData data) {
                        try {
                            // JSONObject.put with a null value removes the key, so a reply without
                            // a code has no accessCode entry.
                            json.put("result", result.result).put("msg", result.msg).put("accessCode", result.accessCode)
                                    .put("operatorType", result.operatorType).put("number", result.number).put("expiredTime", result.expiredTime);
                        } catch (Exception e) {
                            // keeps what was put
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg, int netState, String preGetParams) {
                        try {
                            // The offline case carries only the code and message, e.g.
                            // {"result":-8100,"msg":"网络不可用"}.
                            json.put("result", code).put("msg", msg);
                        } catch (Exception e) {
                            // keeps what was put
                        }
                    }

                    @Override
                    public void onSession(AuthSession authSession) {
                    }
                });
                if (listener != null) {
                    // Called on the worker thread, not the main thread.
                    listener.onResult(json.toString());
                }
            }
        }.start();
    }

    public static String buildRequestParams(String accessCode) {
        // E.g. code abc gives accessCode=abc&timeStamp= followed by the current milliseconds; the
        // code is inserted as it stands.
        return "accessCode=" + accessCode + "&timeStamp=" + System.currentTimeMillis();
    }

    /**
     * Confirms a number-recognition login to the service, in the background.
     */
    public static void saveAuthResult(Context context, final String appKey, final String appSecret, final AuthResponse response) {
        new Thread() {
            @Override
            public void run() {
                // Runs in the background, and the parsed reply is not passed back to the caller.
                ResponseParser.parseBaseResponse(RequestHelper.post("/saveAuthResult.do", appKey, appSecret,
                        "openId", response.openId, "confirmCode", response.confirmCode));
            }
        }.start();
    }

    public static String buildQrUrl(Context context, String appKey, String appSecret, String accessToken, String uuid) {
        // Only builds the URL and sends nothing; RequestHelper signs the query with the app's key
        // and secret.
        return RequestHelper.serverUrl() + "/sdk/wap/qrLogin.do?" + RequestHelper.signedQuery(appKey, appSecret, "accessToken", accessToken, "uuid", uuid);
    }

    public static WeChatVerifyResult verifyWeChatCode(Context context, String appKey, String appSecret, String code, String weChatAppId) {
        // Runs on the calling thread and blocks until the reply is parsed.
        return ResponseParser.parseWeChatVerifyResult(RequestHelper.post("/weChatCodeVerify.do", appKey, appSecret, "code", code, "weChatAppId", weChatAppId));
    }

    public static WeChatVerifyResult verifyWeChatToken(Context context, String appKey, String appSecret, String token, String weChatAppId, String openId) {
        // The token and openId are also given to the parser alongside the reply.
        return ResponseParser.parseWeChatVerifyResultWithIds(RequestHelper.post("/weChatTokenVerify.do", appKey, appSecret,
                "weChatToken", token, "weChatAppId", weChatAppId, "weChatOpenId", openId), token, openId);
    }

    public static QQVerifyResult verifyQqToken(Context context, String appKey, String appSecret, String token) {
        return ResponseParser.parseQQVerifyResult(RequestHelper.post("/qqTokenVerify.do", appKey, appSecret, "qqToken", token));
    }

    public static WeiboVerifyResult verifyWeibo(Context context, String appKey, String appSecret, String token) {
        return ResponseParser.parseWeiboVerifyResult(RequestHelper.post("/weiboVerify.do", appKey, appSecret, "weiboToken", token));
    }

    /**
     * The service's JSON reply, or {result:-8000} when there is none.
     */
    public static JSONObject unifyLessLogin(Context context, String appKey, String appSecret, String accessToken) {
        try {
            // A null body or non-JSON text throws and ends in the -8000 reply; a JSON reply is
            // returned as the service wrote it, even with a nonzero result.
            return new JSONObject(RequestHelper.post("/unifyLessLogin.do", appKey, appSecret, "accessToken", accessToken).body);
        } catch (Exception e) {
            JSONObject json = new JSONObject();
            try {
                // E.g. {"result":-8000,"msg":"服务器请求失败"}.
                json.put("result", -8000).put("msg", ErrorMessage.getMessage(-8000));
            } catch (Exception ignored) {
                // unreachable for these keys
            }
            return json;
        }
    }
}
