/*
 * Converts between JSON text and the push account model objects. Each parse method builds a fresh
 * model from an org.json JSONObject, mostly with opt getters, so missing keys become 0 or the
 * empty string instead of errors; any exception during parsing is logged and turns into a null
 * return. The writer methods assemble JSON by string concatenation and insert field values
 * verbatim between quotes. Writer/parser pairs share key names (register, bind mobile, external
 * token, bind app account), so a key renamed on one side must be renamed on the other.
 */
package com.cn21.push.account;

import com.cn21.push.model.AccessCodeInfo;
import com.cn21.push.model.CodeInfo;
import com.cn21.push.model.LoginInfo;
import com.cn21.push.model.MobileBindInfo;
import com.cn21.push.model.OpenIdInfo;
import com.cn21.push.model.RegisterInfo;
import com.cn21.push.model.ResultInfo;
import com.cn21.push.model.ConnectInfo;
import com.cn21.push.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * errorCode is written as a quoted string, so 5, "x" and "y" give
     * {"errorCode":"5","errorMsg":"x","openId":"y"}; a null errorMsg or openId appears as the text
     * null inside the quotes.
     */
    public static String buildErrorJson(int errorCode, String errorMsg,
                                        String openId) {
        String jsonBuffer = "{" + "\"errorCode\":\"" + errorCode + "\","
                + "\"errorMsg\":" + "\"" + errorMsg + "\"," + "\"openId\":\""
                + openId + "\"}";
        return jsonBuffer;
    }

    public static RegisterInfo parseRegisterJson(String buf) {
        try {
            // Malformed buf throws here; the catch blocks log it and the method returns null.
            JSONObject jsonObject = new JSONObject(buf);
            RegisterInfo register = new RegisterInfo();
            register.code = jsonObject.optInt("code");
            register.message = jsonObject.optString("message");
            // openId, the two times and the server blocks are set only when their keys are
            // present, so absent keys leave whatever defaults RegisterInfo gives those fields.
            if (jsonObject.has("openId")) {
                register.openId = jsonObject.optString("openId");
            }
            // The server's keepalive key maps to keepAliveInterval; optInt yields 0 when it is
            // absent.
            register.keepAliveInterval = jsonObject.optInt("keepalive");
            if (jsonObject.has("openIdUpdateTime")) {
                // openIdUpdateTime is stored as registerTime and serverUpdateTime as expireTime;
                // toRegisterJson writes them back under the same keys.
                register.registerTime = jsonObject.optLong("openIdUpdateTime");
            }
            if (jsonObject.has("serverUpdateTime")) {
                register.expireTime = jsonObject.optLong("serverUpdateTime");
            }
            if (jsonObject.has("v4server")) {
                // getJSONObject throws JSONException if v4server is not an object, which makes the
                // whole parse return null rather than a partial result.
                JSONObject serverv4Obj = jsonObject.getJSONObject("v4server");
                if (serverv4Obj != null) {
                    register.server = new ConnectInfo.ServerAddress();
                    register.server.ip = serverv4Obj.optString("ip");
                    register.server.port = serverv4Obj.optString("port");
                    register.server.user = serverv4Obj.optString("user");
                    register.server.password = serverv4Obj.optString("password");
                }
            }
            if (jsonObject.has("v6server")) {
                JSONObject serverv6Obj = jsonObject.getJSONObject("v6server");
                if (serverv6Obj != null) {
                    // The v6server block fills register.auth, and toRegisterJson writes auth back
                    // under v6server.
                    register.auth = new ConnectInfo.ServerAddress();
                    register.auth.ip = serverv6Obj.optString("ip");
                    register.auth.port = serverv6Obj.optString("port");
                    register.auth.user = serverv6Obj.optString("user");
                    register.auth.password = serverv6Obj.optString("password");
                }
            }
            return register;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseRegisterJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseRegisterJson", e);
        }
        return null;
    }

    public static String toRegisterJson(RegisterInfo register) {
        // Needs register.server and register.auth to be non-null, since their fields are read
        // directly. Numbers are written quoted, e.g. "keepalive":"30"; org.json's optInt and
        // optLong convert such numeric strings, so parseRegisterJson still reads them.
        String jsonBuffer = "{" + "\"code\":\"" + register.code + "\","
                + "\"message\":" + "\"" + register.message + "\","
                + "\"openId\":\"" + register.openId + "\","
                + "\"keepalive\":\"" + register.keepAliveInterval + "\","
                + "\"openIdUpdateTime\":\"" + register.registerTime + "\","
                + "\"serverUpdateTime\":\"" + register.expireTime + "\","
                + "\"v4server\":{\"ip\":\"" + register.server.ip + "\","
                + "\"port\":\"" + register.server.port + "\","
                + "\"user\":\"" + register.server.user + "\","
                + "\"password\":\"" + register.server.password + "\"},"
                + "\"v6server\":{\"ip\":\"" + register.auth.ip + "\","
                + "\"port\":\"" + register.auth.port + "\","
                + "\"user\":\"" + register.auth.user + "\","
                + "\"password\":\"" + register.auth.password + "\"}" + "}";
        return jsonBuffer;
    }

    public static CodeInfo parseBaseResultJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            CodeInfo codeInfo = new CodeInfo();
            // Reads only code and message; optInt gives 0 for a missing or non-numeric code, so a
            // code of 0 cannot be told apart from an absent one.
            codeInfo.code = jsonObject.optInt("code");
            codeInfo.message = jsonObject.optString("message");
            return codeInfo;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseBaseResultJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseBaseResultJson", e);
        }
        return null;
    }

    public static ResultInfo parseAccessCodeResponseJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            ResultInfo resultInfo = new ResultInfo();
            // This response uses result, msg and data instead of code and message, mapped onto
            // ResultInfo's code, message and detail.
            resultInfo.code = jsonObject.optInt("result");
            resultInfo.message = jsonObject.optString("msg");
            resultInfo.detail = jsonObject.optString("data");
            return resultInfo;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseAccessCodeResponseJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseAccessCodeResponseJson", e);
        }
        return null;
    }

    public static LoginInfo parseAccessCodeJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            LoginInfo loginInfo = new LoginInfo();
            // All three fields stay strings, expiredTime included; a missing key yields the empty
            // string.
            loginInfo.accessCode = jsonObject.optString("accessCode");
            loginInfo.expiredTime = jsonObject.optString("expiredTime");
            loginInfo.operatorType = jsonObject.optString("operatorType");
            return loginInfo;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseAccessCodeJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseAccessCodeJson", e);
        }
        return null;
    }

    public static String toBindMobileJson(AccessCodeInfo accessCodeInfo) {
        // A null input yields the empty string, which parseBindMobileJson cannot parse and so
        // returns null for.
        String jsonBuffer = "";
        if (accessCodeInfo != null) {
            // updateTime is written unquoted as a number, matching optLong in parseBindMobileJson,
            // while openId, accessCode and imsi are quoted.
            jsonBuffer = "{" + "\"openId\":\"" + accessCodeInfo.openId + "\","
                    + "\"accessCode\":\"" + accessCodeInfo.accessCode + "\","
                    + "\"imsi\":\"" + accessCodeInfo.imsi + "\","
                    + "\"updateTime\":" + accessCodeInfo.updateTime + "}";
        }
        return jsonBuffer;
    }

    public static AccessCodeInfo parseBindMobileJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            AccessCodeInfo accessCodeInfo = new AccessCodeInfo();
            accessCodeInfo.accessCode = jsonObject.optString("accessCode");
            accessCodeInfo.openId = jsonObject.optString("openId");
            accessCodeInfo.imsi = jsonObject.optString("imsi");
            // A missing updateTime reads as 0.
            accessCodeInfo.updateTime = jsonObject.optLong("updateTime");
            return accessCodeInfo;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseBindMobileJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseBindMobileJson", e);
        }
        return null;
    }

    /**
     * The token is written under the "token" key, and parseExternalTokenJson reads it back from
     * there, so the two methods must change together.
     */
    public static String toExternalTokenJson(OpenIdInfo openIdInfo) {
        String jsonBuffer = "";
        if (openIdInfo != null) {
            // Same layout as the bind-mobile JSON: quoted strings and a bare numeric updateTime.
            jsonBuffer = "{" + "\"openId\":\"" + openIdInfo.openId + "\","
                    + "\"token\":\"" + openIdInfo.token + "\","
                    + "\"updateTime\":" + openIdInfo.updateTime + "}";
        }
        return jsonBuffer;
    }

    public static OpenIdInfo parseExternalTokenJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            OpenIdInfo openIdInfo = new OpenIdInfo();
            openIdInfo.openId = jsonObject.optString("openId");
            openIdInfo.token = jsonObject.optString("token");
            openIdInfo.updateTime = jsonObject.optLong("updateTime");
            return openIdInfo;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseExternalTokenJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseExternalTokenJson", e);
        }
        return null;
    }

    public static String toBindAppAccountJson(MobileBindInfo mobile) {
        // Null input gives the empty string, as in the other writers.
        String jsonBuffer = "";
        if (mobile != null) {
            // The keys openId, mobile, imsi and updateTime are the ones
            // parseBindAppAccountOpenIdJson reads back.
            jsonBuffer = "{" + "\"openId\":\"" + mobile.openId + "\","
                    + "\"mobile\":\"" + mobile.mobile + "\"," + "\"imsi\":\""
                    + mobile.imsi + "\"," + "\"updateTime\":"
                    + mobile.updateTime + "}";
        }
        return jsonBuffer;
    }

    public static MobileBindInfo parseBindAppAccountOpenIdJson(String buf) {
        try {
            JSONObject jsonObject = new JSONObject(buf);
            MobileBindInfo mobile = new MobileBindInfo();
            mobile.openId = jsonObject.optString("openId");
            mobile.mobile = jsonObject.optString("mobile");
            mobile.imsi = jsonObject.optString("imsi");
            // updateTime is written as a bare number and read with optLong, giving 0 if absent.
            mobile.updateTime = jsonObject.optLong("updateTime");
            return mobile;
        } catch (JSONException e) {
            Logger.logException("JsonParser", "parseBindAppAccountOpenIdJson", e);
        } catch (Exception e) {
            Logger.logException("JsonParser", "parseBindAppAccountOpenIdJson", e);
        }
        return null;
    }
}
