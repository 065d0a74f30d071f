/*
 * Sends the app's platform requests through one shared OkHttp client. The version check goes out
 * as a GET with the parameters in the query string. Every other call posts the parameters as a
 * URL-encoded form to its own ApiUrls endpoint. Each call is enqueued, so results arrive
 * asynchronously on the caller's Callback rather than being returned.
 */
package com.cn21.ehome.pro.api;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 平台接口客户端: 每个方法把参数发到一个 ApiUrls 地址, 结果交给 ApiCallbacks 里的回调
 */
public class ApiClient {

    /**
     * Created on the first getInstance call; the synchronized method keeps concurrent first calls
     * from building two clients.
     */
    private static ApiClient instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * 最新版本信息 (GET, 参数放在 query 里)
     */
    public void checkAppVersion(Map<String, String> params, Callback callback) {
        // HttpUrl.get throws IllegalArgumentException if the configured address is not a valid
        // http or https URL.
        HttpUrl.Builder url = HttpUrl.get(ApiUrls.latestAppUrl).newBuilder();
        // Each map entry becomes one encoded query parameter; an empty map leaves the URL
        // unchanged.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread, not the
        // main thread.
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }

    public void getUserInfo(Map<String, String> params, Callback callback) {
        post(ApiUrls.userInfoUrl, params, callback);
    }

    public void getGroupList(Map<String, String> params, Callback callback) {
        post(ApiUrls.levelRegionWithGroupUrl, params, callback);
    }

    public void getDeviceList(Map<String, String> params, Callback callback) {
        post(ApiUrls.deviceListUrl, params, callback);
    }

    public void searchDevices(Map<String, String> params, Callback callback) {
        post(ApiUrls.blurDeviceListUrl, params, callback);
    }

    public void getRealVideoUrl(Map<String, String> params, Callback callback) {
        post(ApiUrls.realVideoUrl, params, callback);
    }

    public void queryHistoryRecords(Map<String, String> params, Callback callback) {
        post(ApiUrls.cloudFileListUrl, params, callback);
    }

    public void requestRecordPlayUrl(Map<String, String> params, Callback callback) {
        post(ApiUrls.fileUrlByIdUrl, params, callback);
    }

    /**
     * 上报推送 openId
     */
    public void pushOpenId(Map<String, String> params, Callback callback) {
        post(ApiUrls.pushOpenIdUrl, params, callback);
    }

    /**
     * 表单 POST
     */
    private void post(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        // Transport failures reach callback.onFailure, while HTTP error statuses still arrive in
        // onResponse.
        client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(callback);
    }
}
