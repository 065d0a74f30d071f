/*
 * Routes form POSTs through one synchronized method, so calls run one at a time, and supplies a
 * base URL that a system property can override.
 */
package com.cn21.push.account;

import java.util.Map;

public class ApiClient {

    /**
     * 封装http接口的统一方法
     */
    public static synchronized String doPost(String url, Map<String, String> params) {

        return HttpUtil.doPost(url, params);
    }

    /**
     * 基础URL
     */
    public static String getBaseUrl() {
        return System.getProperty("cn21push.baseUrl", "https://push.example/api/v3/client/");
    }

}
