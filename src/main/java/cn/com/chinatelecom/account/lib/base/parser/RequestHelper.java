package cn.com.chinatelecom.account.lib.base.parser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The SDK's calls to the account service. Its address is the system property "ctaccount.server".
 */
public class RequestHelper {

    /**
     * The default applies when the property is unset. A set value must not end in "/", since every
     * path starts with one.
     */
    public static String serverUrl() {
        return System.getProperty("ctaccount.server", "http://auth.example");
    }

    /**
     * Whether a web screen may show the url: a page on the server's host or one of the SDK's own page files.
     */
    public static boolean isOwnPage(String url, String server) {
        // The url must be non-null. Hosts must match exactly; a url without a host never matches a
        // server that has one.
        return url.startsWith("file:///android_asset/ctares/") || TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(server).getHost());
    }

    /**
     * The app's key with a signature of its secret, then the given key/value pairs, URL-encoded.
     */
    public static String signedQuery(String appKey, String appSecret, String... keyValues) {
        // One timestamp feeds both the sign and the query, so the server can recompute it: key
        // "k", secret "s" and time 1000 sign md5Hex("ks1000").
        String timeStamp = Long.toString(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder("appKey=").append(encode(appKey)).append("&timeStamp=").append(timeStamp)
                .append("&sign=").append(CipherUtils.md5Hex(appKey + appSecret + timeStamp));
        // Pairs are read two at a time; an odd trailing key is dropped. Keys are not encoded, so
        // they must be plain.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append('&').append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
        }
        return sb.toString();
    }

    /**
     * POSTs a signed form to the path; a failed connection gives code 0.
     */
    public static HttpResponse post(String path, String appKey, String appSecret, String... keyValues) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            // Ten seconds each for connecting and for reading.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(signedQuery(appKey, appSecret, keyValues).getBytes("UTF-8"));
            out.close();
            response.code = conn.getResponseCode();
            // Status 400 and up reads the error stream, which can be null; the loop below allows
            // for that.
            InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            response.body = body.toString("UTF-8");
        } catch (Exception e) {
            // A failure after the status was read keeps that code and only empties the body.
            response.body = "";
        } finally {
            // Runs on every path, so no connection is left open.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * The account page's cookies for the token: {"data": cookies encrypted with the app secret}, or
     * null.
     */
    public static String request(Context context, String appKey, String appSecret, Map<String, String> params, String accessToken) {
        // context and params do not shape the request; only the token is sent.
        HttpResponse response = post("/sdk/wap/cookies.do", appKey, appSecret, "accessToken", accessToken);
        // Any other status, including a failed connection, gives null.
        return response.code == 200 ? response.body : null;
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty value instead of failing.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
