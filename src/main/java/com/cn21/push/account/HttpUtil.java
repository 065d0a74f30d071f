/*
 * Sends a form-encoded POST and returns the response body as a string. doPost opens an
 * HttpURLConnection with 10-second connect and read timeouts, writes the body built by
 * getRequestData, and reads the reply as UTF-8 only when the status is 200. Callers get one of
 * three outcomes: the body text on 200, an empty string for any other status, or null when an
 * exception occurs.
 */
package com.cn21.push.account;

import com.cn21.push.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

    private static String tag = HttpUtil.class.getSimpleName();

    /**
     * 页面提交
     */
    public static String doPost(String strUrl, Map<String, String> params) {
        HttpURLConnection conn = null;
        // Starting from the empty string is what makes a non-200 reply return "" rather than null.
        String result = "";
        try {
            URL url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();// 新建连接实例
            conn.setDoInput(true);// 设置输入流，下载使用,默认为true
            conn.setDoOutput(true);// 设置输出流，上传用
            conn.setRequestMethod("POST");//设置请求方式
            conn.setConnectTimeout(10000);// 设置连接超时时间
            conn.setReadTimeout(10000);// 设置读取超时时间
            conn.setUseCaches(false);// 不使用缓冲
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // 连接服务器
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream()); //获取输出流
            // Keys and values are URL-encoded in UTF-8 by getRequestData, so the body is plain ASCII.
            byte[] data = getRequestData(params, "UTF-8").toString().getBytes();
            out.write(data);
            out.flush();
            out.close();

            Logger.debug(tag, "conn.getResponseCode() : " + conn.getResponseCode());

            // Only a 200 status reads the body; for any other status the body is never read.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();//获取输入流
                InputStreamReader inStream = new InputStreamReader(in, "UTF-8");
                BufferedReader buffer = new BufferedReader(inStream);
                String strLine = null;
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ((strLine = buffer.readLine()) != null) {
                    result += strLine;
                }
                buffer.close();
                inStream.close();
                in.close();
            }
            // 响应中可能包含服务器密码，只记录长度
            Logger.debug(tag, "http result length : " + result.length());
        } catch (RuntimeException e) {
            Logger.error(tag, "Exception：" + Logger.getStackTrace(e));
            Logger.logException(tag, "doPost", e);
            // null tells the caller the request failed, as distinct from the empty result of a
            // non-200 status.
            result = null;
        } catch (IOException e) {
            Logger.error(tag, "IOException：" + Logger.getStackTrace(e));
            Logger.logException(tag, "doPost", e);
            result = null;
        } finally {
            if (conn != null) {
                try {
                    // Runs on every path, so the connection is released after success, a non-200
                    // status or an exception.
                    conn.disconnect();
                } catch (RuntimeException e) {
                    Logger.logException(tag, "doPost", e);
                }
            }
        }
        return result;
    }

    /**
     * Map类型转换为请求参数
     */
    public static StringBuilder getRequestData(Map<String, String> data,
                                               String encode) {
        // Builds key=value pairs joined by &, with each side URL-encoded in the given charset; for
        // {a=1, b=x y} the result is "a=1&b=x+y", in the map's iteration order.
        StringBuilder stringBuffer = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                stringBuffer.append(URLEncoder.encode(entry.getKey(), encode)).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), encode)).append("&");
            }
            // Removes the trailing &; with an empty map the length is zero, deleteCharAt(-1)
            // throws, and the catch returns the empty builder.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (RuntimeException | UnsupportedEncodingException e) {
            Logger.logException(tag, "getRequestData", e);
        }
        return stringBuffer;
    }

}
