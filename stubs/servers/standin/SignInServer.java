/*
 * Stand-in for the account SDK's sign-in server (not part of the app). POST /sdk/login takes the
 * login page's form (appkey with account and password, or mobile and smscode), checks it against
 * signin.txt and answers {result, msg, returnParas}: returnParas is "paras=" and the login's query
 * (accessToken, openId, ...) encrypted with the app's secret the way the SDK's CipherUtils reads it.
 * The access token comes from TokenRegistry, so the video platform's stand-in accepts it.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SignInServer {
    private final HttpServer server;
    private final Map<String, String> appSecrets = new HashMap<>();
    private final List<String[]> users = new ArrayList<>();

    private SignInServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SignInServer.class.getResourceAsStream("signin.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("app")) {
                    appSecrets.put(f[1], f[2]);
                } else if (f[0].equals("user")) {
                    users.add(f);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk/login", this::login);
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
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** AES/ECB/PKCS5Padding under MD5(secret), as lower-case hex. */
    private static String encrypt(String plain, String secret) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            StringBuilder hex = new StringBuilder();
            for (byte b : cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
