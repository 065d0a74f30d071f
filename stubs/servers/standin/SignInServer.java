/*
 * Stand-in for the account SDK's sign-in server (not part of the app). POST /sdk/login takes the
 * login page's form (appkey with account and password, or mobile and smscode), checks it against
 * signin.txt and answers {result, msg, returnParas}: returnParas is "paras=" and the login's query
 * (accessToken, openId, ...) encrypted with the app's secret the way the SDK's CipherUtils reads it.
 * The access token comes from TokenRegistry, so the video platform's stand-in accepts it.
 * The SDK's own calls carry appKey, timeStamp and sign = md5(appKey + secret + timeStamp) (a wrong
 * sign gets HTTP 403) and are answered from signin.txt and the tokens: number recognition
 * (preGetMobile.do by the client's address, then networkWAuth.do posted by the page), the QR login
 * page, the account page with its cookies, the user's devices, login protection, the WeChat, QQ and
 * Weibo checks and the one-click channel login.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SignInServer {
    private static final String UNKNOWN_TOKEN = "{\"result\":-20004,\"msg\":\"accessToken无效\"}";
    private final HttpServer server;
    private final Map<String, String> appSecrets = new HashMap<>();
    private final List<String[]> users = new ArrayList<>();
    private final Map<String, String> lines = new HashMap<>();
    private final List<String[]> devices = new ArrayList<>();
    private final List<String[]> thirdParty = new ArrayList<>();
    private final Map<String, String> qrCodes = new HashMap<>();
    private final Map<String, String> accessCodes = new HashMap<>();
    private final Map<String, String> confirmCodes = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();

    /** One of the SDK's signed calls: the answer from the form, the app's secret and the token's user. */
    private interface Call {
        String answer(HttpExchange ex, Map<String, String> form, String secret, String[] user) throws IOException;
    }

    private SignInServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SignInServer.class.getResourceAsStream("signin.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("app")) {
                    appSecrets.put(f[1], f[2]);
                } else if (f[0].equals("user")) {
                    users.add(f);
                } else if (f[0].equals("line")) {
                    lines.put(f[1], f[2]);
                } else if (f[0].equals("device")) {
                    devices.add(f);
                } else if (f[0].equals("qr")) {
                    qrCodes.put(f[1], "");
                } else if (f[0].matches("wechat|qq|weibo")) {
                    thirdParty.add(f);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/login", this::login);
        signed("/preGetMobile.do", false, this::preGetMobile);
        server.createContext("/networkWAuth.do", this::networkAuth);
        signed("/saveAuthResult.do", false, (ex, form, secret, user) -> form.get("openId") != null
                && form.get("openId").equals(confirmCodes.remove(form.get("confirmCode"))) ? result(0, "成功") : result(-1, "确认码无效"));
        signed("/sdk/wap/qrLogin.do", true, this::qrPage);
        server.createContext("/sdk/wap/qrConfirm.do", this::qrConfirm);
        signed("/sdk/wap/cookies.do", true, this::cookies);
        server.createContext("/sdk/wap/index.do", this::accountPage);
        server.createContext("/sdk/wap/logout.do", this::logout);
        server.createContext("/sdk/wap/about.do", ex -> reply(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>帮助</title></head><body><p>登录遇到问题？可使用短信验证码登录，或联系客服。</p>"
                + "<a href=\"javascript:JSKitOnClient.redirectJs('{}')\">返回登录</a></body></html>"));
        signed("/getUserDevices.do", true, (ex, form, secret, user) -> deviceList(user));
        signed("/deleteAllUserDevices.do", true, (ex, form, secret, user) -> {
            devices.removeIf(d -> d[1].equals(user[1]));
            return deviceList(user);
        });
        signed("/deleteUserDevice.do", true, (ex, form, secret, user) -> devices.removeIf(
                d -> d[1].equals(user[1]) && d[2].equals(form.get("deviceId"))) ? deviceList(user) : result(-1, "设备不存在"));
        signed("/querySwitchStatus.do", true, (ex, form, secret, user) -> switchStatus(user));
        signed("/setSwitchStatus.do", true, (ex, form, secret, user) -> {
            if (!"0".equals(form.get("status")) && !"1".equals(form.get("status"))) {
                return result(-1, "参数错误");
            }
            user[6] = form.get("status");
            return switchStatus(user);
        });
        signed("/weChatCodeVerify.do", false, (ex, form, secret, user) ->
                thirdPartyLogin(form.get("weChatAppId"), null, form.get("code"), null, null));
        signed("/weChatTokenVerify.do", false, (ex, form, secret, user) ->
                thirdPartyLogin(form.get("weChatAppId"), null, null, form.get("weChatToken"), form.get("weChatOpenId")));
        signed("/qqTokenVerify.do", false, (ex, form, secret, user) -> thirdPartyLogin(null, "qq", null, form.get("qqToken"), null));
        signed("/weiboVerify.do", false, (ex, form, secret, user) -> thirdPartyLogin(null, "weibo", null, form.get("weiboToken"), null));
        signed("/unifyLessLogin.do", true, (ex, form, secret, user) -> login(user, "openId", user[4]));
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. */
    public static SignInServer start(int port) throws IOException {
        return new SignInServer(port);
    }

    /** The value for the SDK's "ctaccount.server" property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String secret = appSecrets.get(form.get("appkey"));
        boolean byPassword = form.containsKey("account");
        String name = byPassword ? form.get("account") : form.get("mobile");
        String proof = byPassword ? form.get("password") : form.get("smscode");
        if (!"POST".equals(ex.getRequestMethod()) || name == null || proof == null) {
            reply(ex, 400, "{\"result\":-1,\"msg\":\"参数错误\"}");
            return;
        }
        if (secret == null) {
            reply(ex, 200, "{\"result\":-30001,\"msg\":\"应用未授权\"}");
            return;
        }
        for (String[] user : users) {
            if (user[1].equals(name) && proof.equals(byPassword ? user[2] : user[3])) {
                String query = "accessToken=" + TokenRegistry.issue(user[1]) + "&atExpiresIn=2592000"
                        + "&refreshToken=" + UUID.randomUUID().toString().replace("-", "") + "&rfExpiresIn=5184000"
                        + "&openId=" + user[4] + "&desenPhone=" + user[1].substring(0, 3) + "****" + user[1].substring(7)
                        + "&status=0&loginMode=" + (byPassword ? "account" : "sms") + "&timeStamp=" + System.currentTimeMillis();
                reply(ex, 200, "{\"result\":0,\"msg\":\"成功\",\"returnParas\":\"paras=" + encrypt(query, secret) + "\"}");
                return;
            }
        }
        reply(ex, 200, byPassword ? "{\"result\":-20006,\"msg\":\"账号或密码错误\"}" : "{\"result\":-20007,\"msg\":\"验证码错误\"}");
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (body.toString("UTF-8") + "&" + (query == null ? "" : query)).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A signed call: a wrong sign gets 403; with withToken, an unknown accessToken gets UNKNOWN_TOKEN. */
    private void signed(String path, boolean withToken, Call call) {
        server.createContext(path, ex -> {
            Map<String, String> form = readForm(ex);
            String appKey = form.get("appKey");
            String secret = appSecrets.get(appKey);
            if (secret == null || !hex(md5(appKey + secret + form.get("timeStamp"))).equals(form.get("sign"))) {
                reply(ex, 403, result(-1, "签名错误"));
                return;
            }
            String[] user = userOf(TokenRegistry.accountOf(form.get("accessToken")));
            reply(ex, 200, withToken && user == null ? UNKNOWN_TOKEN : call.answer(ex, form, secret, user));
        });
    }

    /** Number recognition: the network tells the number of the client's address (a "line" of signin.txt). */
    private String preGetMobile(HttpExchange ex, Map<String, String> form, String secret, String[] none) {
        String mobile = lines.get(ex.getRemoteAddress().getAddress().getHostAddress());
        String token = decrypt(form.get("token"), secret);
        if (mobile == null || token == null) {
            return result(-720001, "无法识别本机号码");
        }
        String code = newId();
        accessCodes.put(code, mobile);
        String data = obj("accessCode", code, "operatorType", "CT", "expiredTime", 300, "number", mask(mobile));
        return obj("result", 0, "msg", "成功", "data", Base64.getEncoder().encodeToString(aes(token, data)));
    }

    /** The page posts p from the SDK's encryptParams: an access code, and the reply key under the app's secret. */
    private void networkAuth(HttpExchange ex) throws IOException {
        String p = readForm(ex).getOrDefault("p", "");
        String secret = appSecrets.get(field(p, "appKey"));
        String key = secret == null ? null : decrypt(field(p, "key"), secret);
        String[] user = key == null ? null : userOf(accessCodes.remove(field(p, "accessCode")));
        if (user == null) {
            reply(ex, 200, result(-710001, "本机号码认证失败"));
            return;
        }
        String confirmCode = newId();
        confirmCodes.put(confirmCode, user[4]);
        String data = login(user, "openId", user[4], "desenPhone", mask(user[1]), "status", "0", "loginMode", "auto",
                "timeStamp", System.currentTimeMillis(), "confirmCode", confirmCode);
        reply(ex, 200, obj("result", 0, "msg", "成功", "responseData", Base64.getEncoder().encodeToString(aes(key, data))));
    }

    /** The page that asks the signed-in user to confirm the login of a QR code shown elsewhere. */
    private String qrPage(HttpExchange ex, Map<String, String> form, String secret, String[] user) {
        String uuid = form.get("uuid");
        if (!"".equals(qrCodes.get(uuid))) {
            return result(-1, "二维码已失效");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>扫码登录</title></head><body><p>" + mask(user[1])
                + " 确认在新设备上登录？</p><button onclick=\"answer(1)\">确认登录</button> <button onclick=\"answer(0)\">取消</button>"
                + "<script>function answer(ok){var x=new XMLHttpRequest();x.open('POST','/sdk/wap/qrConfirm.do');"
                + "x.onload=function(){JSKitOnClient.methodWithJsonPara(x.responseText)};"
                + "x.send('uuid=" + uuid + "&accessToken=" + form.get("accessToken") + "&confirm='+ok)}</script></body></html>";
    }

    private void qrConfirm(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex);
        String[] user = userOf(TokenRegistry.accountOf(form.get("accessToken")));
        String uuid = form.get("uuid");
        if (user == null) {
            reply(ex, 200, UNKNOWN_TOKEN);
        } else if (!"".equals(qrCodes.get(uuid))) {
            reply(ex, 200, result(-1, "二维码已失效"));
        } else if ("1".equals(form.get("confirm"))) {
            qrCodes.put(uuid, user[1]);
            reply(ex, 200, result(7008, "已确认登录"));
        } else {
            qrCodes.remove(uuid);
            reply(ex, 200, result(7009, "已取消登录"));
        }
    }

    /** A session of the account page for the token, as a cookie for the host the SDK called. */
    private String cookies(HttpExchange ex, Map<String, String> form, String secret, String[] user) {
        String session = newId();
        sessions.put(session, new String[]{form.get("accessToken"), secret});
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        return obj("result", 0, "msg", "成功", "data", encrypt("[" + obj("domain", host, "key", "CT_SESSION", "value", session) + "]", secret));
    }

    /** The account page of the session's user: use this account (logined) or log out (loginOut). */
    private void accountPage(HttpExchange ex) throws IOException {
        String session = session(ex);
        String[] s = sessions.get(session);
        String[] user = s == null ? null : userOf(TokenRegistry.accountOf(s[0]));
        if (user == null) {
            reply(ex, 401, "<!DOCTYPE html><html><body><p>请先登录</p></body></html>");
            return;
        }
        String logined = encrypt(obj("result", 0, "msg", "成功", "accessToken", s[0], "openId", user[4], "mobile", mask(user[1]), "userToken", session), s[1]);
        reply(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>我的账号</title></head><body><p>" + mask(user[1])
                + "</p><button onclick=\"JSKitOnClient.logined('" + logined + "')\">使用此账号</button> <button onclick=\"out()\">退出登录</button>"
                + "<script>function out(){var x=new XMLHttpRequest();x.open('POST','/sdk/wap/logout.do');"
                + "x.onload=function(){JSKitOnClient.loginOut(x.responseText)};x.send()}</script></body></html>");
    }

    /** Ends the session and revokes its token. */
    private void logout(HttpExchange ex) throws IOException {
        String[] s = sessions.remove(session(ex));
        if (s != null) {
            TokenRegistry.revoke(s[0]);
        }
        reply(ex, 200, s == null ? UNKNOWN_TOKEN : result(0, "已退出登录"));
    }

    private static String session(HttpExchange ex) {
        Matcher m = Pattern.compile("CT_SESSION=(\\w+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : null;
    }

    private String deviceList(String[] user) {
        List<String> detail = new ArrayList<>();
        for (String[] d : devices) {
            if (d[1].equals(user[1])) {
                detail.add(obj("deviceId", d[2], "brower", d[3], "createTime", d[4], "imei", d[5], "mobileBrand", d[6],
                        "mobileModel", d[7], "operateSystem", d[8], "deviceSrc", d[9], "userId", Long.parseLong(user[5])));
            }
        }
        return obj("result", 0, "msg", "成功", "detail", detail);
    }

    private static String switchStatus(String[] user) {
        return obj("result", 0, "msg", "成功", "userId", user[5], "mobile", mask(user[1]), "status", user[6]);
    }

    /** A WeChat grant (app id with a code, or with a token and openId), or a QQ or Weibo token, of a user. */
    private String thirdPartyLogin(String weChatAppId, String type, String code, String token, String openId) {
        for (String[] f : thirdParty) {
            boolean weChat = f[0].equals("wechat") && f[1].equals(weChatAppId) && (f[2].equals(code) || f[3].equals(token) && f[4].equals(openId));
            if (weChat || f[0].equals(type) && f[1].equals(token)) {
                String[] user = userOf(f[f.length - 1]);
                return weChat ? login(user, "weChatToken", f[3], "weChatOpenId", f[4]) : login(user);
            }
        }
        return result(-1, "授权无效");
    }

    /** A new login of the user: a token from TokenRegistry and the fields the SDK reads, then the extra pairs. */
    private static String login(String[] user, Object... extra) {
        Object[] fields = {"result", 0, "msg", "成功", "accessToken", TokenRegistry.issue(user[1]), "atExpiresIn", 2592000,
                "refreshToken", newId(), "rfExpiresIn", 5184000, "mobile", mask(user[1]), "userId", user[5]};
        Object[] all = Arrays.copyOf(fields, fields.length + extra.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        return obj(all);
    }

    private String[] userOf(String mobile) {
        for (String[] user : users) {
            if (user[1].equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private static String mask(String mobile) {
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String result(int code, String msg) {
        return obj("result", code, "msg", msg);
    }

    /** A JSON object of the pairs: numbers stay bare, a list holds JSON objects, anything else is a string. */
    @SuppressWarnings("unchecked")
    private static String obj(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            sb.append(i == 0 ? "\"" : ",\"").append(pairs[i]).append("\":");
            if (v instanceof Number) {
                sb.append(v);
            } else if (v instanceof List) {
                sb.append('[').append(String.join(",", (List<String>) v)).append(']');
            } else {
                sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.append('}').toString();
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** AES/ECB/PKCS5Padding under MD5(secret), as lower-case hex. */
    private static String encrypt(String plain, String secret) {
        return hex(aes(secret, plain));
    }

    /** The plain text of encrypt's hex, or null. */
    private static String decrypt(String hex, String secret) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(secret), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] aes(String secret, String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(secret), "AES"));
            return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
