/*
 * Turns OkHttp replies from the video platform's endpoints into TaskHandler calls. Each nested
 * Callback gets either onFailure for a transport error or onResponse for an HTTP reply. On a reply
 * it reads the body as text, parses it with JsonUtils or Gson into a bean, and then calls
 * sendSuccess with that bean or sendFailure with a message and a negative code. The classes share
 * no state; each one keeps only the handler passed to its constructor. Most classes map general
 * errors to -1 and server code 10008 to -6, while success codes are 0 or 1 depending on the class.
 */
package com.cn21.ehome.pro.api;

import com.cn21.ehome.pro.x_bean.CommonResponseBean;
import com.cn21.ehome.pro.x_bean.GroupListResult;
import com.cn21.ehome.pro.x_bean.HistoryRecordBean;
import com.cn21.ehome.pro.x_bean.OrgTreeDeviceDataBean;
import com.cn21.ehome.pro.x_bean.RealVideoUrlBean;
import com.cn21.ehome.pro.x_bean.UserInfo;
import com.cn21.ehome.pro.x_bean.VersionInfo;
import com.cn21.ehome.pro.x_utils.JsonUtils;
import com.cn21.ehome.pro.x_utils.LogUtils;
import com.cn21.ehome.pro.x_utils.StringUtils;
import com.cn21.ehome.pro.x_utils.TaskHandler;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp callbacks that parse the server responses and report the result to a TaskHandler.
 */
public class ApiCallbacks {

    /**
     * Callback for the latest-version request. Every outcome, including network errors, reaches
     * the handler through exactly one sendFailure or sendSuccess call.
     */
    public static class VersionInfoCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public VersionInfoCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            // The stack trace is printed before the message is classified, so the full trace is
            // kept even though only the message text reaches the handler.
            ThrowableExtension.printStackTrace(e);

            // The error is classified by substring of the exception message. A message containing
            // "timeOut" becomes a timeout text, one containing "Failed to connect to" becomes a
            // connection text, and anything else is passed through after the prefix. All three
            // branches report code -1.
            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取版本信息失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取版本信息失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("获取版本信息失败:" + e.getMessage(), -1);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                // Only 2xx statuses read the body. For example, a 404 reply skips parsing and
                // reports response.message() after the prefix, with code -1.
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    // OkHttp's ResponseBody.string() consumes and closes the body, so it can be
                    // read only once; the single result string is reused for logging and parsing.
                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    // Bodies rejected by StringUtils.isNotEmpty are reported as failures and never
                    // handed to the JSON parser.
                    if (StringUtils.isNotEmpty(result)) {

                        VersionInfo versionInfoBean = JsonUtils.fromJson(result, VersionInfo.class);
                        // No code field is checked for version data, so any body that parses
                        // becomes a success with code 0.
                        handler.sendSuccess(versionInfoBean, 0);

                    } else {
                        handler.sendFailure("获取版本信息失败", -1);
                        LogUtils.debug("onResponse", "获取版本信息失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取版本信息失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                // The catch also takes parse errors and runtime exceptions thrown by the bean
                // accessors, reporting them as -1 failures instead of letting them leave
                // onResponse.
                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取版本信息失败:" + e.getMessage(), -1);
            }

        }
    }

    /**
     * Parses a GroupListResult. A success needs server code 0 and a non-empty region list, and it
     * is reported to the handler with code 0.
     */
    public static class GroupListCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public GroupListCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取区域列表失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取区域列表失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("获取区域列表失败:" + e.getMessage(), -1);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        GroupListResult orgTreeGroupDataBean = JsonUtils.fromJson(result, GroupListResult.class);

                        // Code 0 with an empty region list does not match here and falls to the
                        // last branch. That branch hands the whole raw JSON text to the handler as
                        // the message, with code -2.
                        if (orgTreeGroupDataBean.getCode() == 0 && orgTreeGroupDataBean.getReginWithGroupList().size() > 0) {
                            handler.sendSuccess(orgTreeGroupDataBean, 0);

                        } else if (orgTreeGroupDataBean.getCode() == 10008) {
                            // Server code 10008 maps to handler code -6 with the server's own
                            // message; the other callbacks that test server codes use the same
                            // mapping.
                            handler.sendFailure(orgTreeGroupDataBean.getMsg(), -6);

                        } else {
                            handler.sendFailure(result, -2);
                        }
                    } else {
                        handler.sendFailure("获取区域列表失败", -1);
                        LogUtils.debug("onResponse", "获取区域列表失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取区域列表失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取区域列表失败:" + e.getMessage(), -1);
            }
        }
    }

    /**
     * Parses the device list and reports success with code 1, unlike the region list's 0. Server
     * code 1 maps to -1, 10001 maps to -2 and 10008 maps to -6.
     */
    public static class DeviceListCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public DeviceListCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取设备列表失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取设备列表失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("获取设备列表失败:" + e.getMessage(), -1);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {

                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        OrgTreeDeviceDataBean orgTreeDeviceDataBean = JsonUtils.fromJson(result, OrgTreeDeviceDataBean.class);

                        // getDeviceList() must not be null when the code is 0. A null list throws here
                        // and ends in the catch block as a generic -1 error.
                        if (orgTreeDeviceDataBean.getCode() == 0 && orgTreeDeviceDataBean.getDeviceList().size() > 0) {
                            handler.sendSuccess(orgTreeDeviceDataBean, 1);

                        } else if (orgTreeDeviceDataBean.getCode() == 1) {
                            handler.sendFailure(orgTreeDeviceDataBean.getMsg(), -1);

                        } else if (orgTreeDeviceDataBean.getCode() == 10001) {
                            handler.sendFailure(orgTreeDeviceDataBean.getMsg(), -2);

                        } else if (orgTreeDeviceDataBean.getCode() == 10008) {
                            handler.sendFailure(orgTreeDeviceDataBean.getMsg(), -6);

                        } else {
                            // Any other server code, including code 0 with an empty device list,
                            // passes the raw response text as the message with code -1.
                            handler.sendFailure(result, -1);
                        }
                    } else {
                        handler.sendFailure("获取设备列表失败", -1);
                        LogUtils.debug("onResponse", "获取设备列表失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取设备列表失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取设备列表失败:" + e.getMessage(), -1);
            }
        }
    }

    /**
     * Parses the live video address. Only server code 0 counts as success, reported with code 1;
     * no field of the bean is checked before that.
     */
    public static class RealVideoUrlCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public RealVideoUrlCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            // Unlike the other callbacks, the timeout and connection texts here carry no operation
            // prefix; only the fallback message adds one.
            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("服务器连接失败", -1);
            } else {
                handler.sendFailure("获取直播地址失败:" + e.getMessage(), -1);
            }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        RealVideoUrlBean realVideoUrlBean = JsonUtils.fromJson(result, RealVideoUrlBean.class);

                        if (realVideoUrlBean.getCode() == 0) {
                            handler.sendSuccess(realVideoUrlBean, 1);

                        } else if (realVideoUrlBean.getCode() == 10008) {
                            handler.sendFailure(realVideoUrlBean.getMsg(), -6);

                        } else {
                            // Server codes other than 0 and 10008 forward the server's own message
                            // unchanged, with code -1.
                            handler.sendFailure(realVideoUrlBean.getMsg(), -1);
                        }
                    } else {
                        handler.sendFailure("获取直播地址失败", -1);
                        LogUtils.debug("onResponse", "获取直播地址失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取直播地址失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取直播地址失败:" + e.getMessage(), -1);
            }

        }
    }

    /**
     * Follows the same flow as RealVideoUrlCallback for the recording list, but reports success
     * with code 0.
     */
    public static class HistoryRecordListCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public HistoryRecordListCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取设备录像列表失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取设备录像列表失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("获取设备录像列表失败:" + e.getMessage(), -1);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        HistoryRecordBean historyRecordListBean = JsonUtils.fromJson(result, HistoryRecordBean.class);

                        // Example: a reply with code 0 is a success even if its record list is
                        // empty, because nothing checks the list's size here.
                        if (historyRecordListBean.getCode() == 0) {
                            handler.sendSuccess(historyRecordListBean, 0);

                        } else if (historyRecordListBean.getCode() == 10008) {
                            handler.sendFailure(historyRecordListBean.getMsg(), -6);

                        } else {
                            handler.sendFailure(historyRecordListBean.getMsg(), -1);
                        }
                    } else {
                        handler.sendFailure("获取设备录像列表失败", -1);
                        LogUtils.debug("onResponse", "获取设备录像列表失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取设备录像列表失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取设备录像列表失败:" + e.getMessage(), -1);
            }

        }
    }

    /**
     * Parses the same RealVideoUrlBean as RealVideoUrlCallback for the recording download address,
     * but through a new Gson instance, and reports success with code 0 instead of 1.
     */
    public static class VideoUrlCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public VideoUrlCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取录像下载地址失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取录像下载地址失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("获取录像下载地址失败:" + e.getMessage(), -1);
            }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        com.google.gson.Gson gson = new com.google.gson.Gson();

                        // The anonymous TypeToken subclass captures RealVideoUrlBean as a Type.
                        // For a non-generic class this gives the same target as passing the class
                        // itself.
                        Type type = new com.google.gson.reflect.TypeToken<RealVideoUrlBean>() {
                        }.getType();

                        // Gson returns null for a body that holds only the JSON literal null; the
                        // getCode call below would then throw, and the catch block reports it as
                        // -1.
                        RealVideoUrlBean realVideoUrlBean = gson.fromJson(result, type);

                        if (realVideoUrlBean.getCode() == 0) {
                            handler.sendSuccess(realVideoUrlBean, 0);

                        } else if (realVideoUrlBean.getCode() == 10008) {
                            handler.sendFailure(realVideoUrlBean.getMsg(), -6);

                        } else {
                            handler.sendFailure(realVideoUrlBean.getMsg(), -1);
                        }
                    } else {
                        handler.sendFailure("获取录像下载地址失败", -1);
                        LogUtils.debug("onResponse", "获取录像下载地址失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取录像下载地址失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取录像下载地址失败:" + e.getMessage(), -1);
            }

        }
    }

    /**
     * Uses -2 for transport, HTTP and parse failures and -6 for an empty body, where other
     * callbacks keep -6 for server code 10008.
     */
    public static class UserInfoCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public UserInfoCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("获取用户信息失败:请求超时", -2);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("获取用户信息失败:服务器连接失败", -2);
            } else {
                handler.sendFailure("获取用户信息失败:" + e.getMessage(), -2);
            }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        com.google.gson.Gson gson = new com.google.gson.Gson();

                        Type type = new com.google.gson.reflect.TypeToken<UserInfo>() {
                        }.getType();

                        UserInfo userInfoBean = gson.fromJson(result, type);
                        // No server code is checked, so any parsed body is a success with code 1.
                        handler.sendSuccess(userInfoBean, 1);

                    } else {
                        handler.sendFailure("获取用户信息失败", -6);
                        LogUtils.debug("onResponse", "获取用户信息失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("获取用户信息失败:" + response.message(), -2);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("获取用户信息失败:" + e.getMessage(), -2);
            }

        }
    }

    /**
     * Reports the push openid to the server and checks the shared CommonResponseBean. Its failure
     * text comes from getMessage, not getMsg.
     */
    public static class OpenIdCallback<T> implements Callback {

        private TaskHandler<T> handler;

        public OpenIdCallback(TaskHandler<T> handler) {
            this.handler = handler;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            ThrowableExtension.printStackTrace(e);

            if (StringUtils.contains(e.getMessage(), "timeOut")) {
                handler.sendFailure("上报推送openid失败:请求超时", -1);
            } else if (StringUtils.contains(e.getMessage(), "Failed to connect to")) {
                handler.sendFailure("上报推送openid失败:服务器连接失败", -1);
            } else {
                handler.sendFailure("上报推送openid失败:" + e.getMessage(), -1);
            }

        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            try {
                // HTTP errors, empty bodies and exceptions are sent as -1 here, while server codes
                // other than 0 and 10008 are sent as -2.
                if (response.code() >= 200 && response.code() < 300) {

                    LogUtils.debug("http", "网络访问成功");

                    String result = response.body().string();

                    LogUtils.debug("onResponse", result);

                    if (StringUtils.isNotEmpty(result)) {

                        com.google.gson.Gson gson = new com.google.gson.Gson();

                        Type type = new com.google.gson.reflect.TypeToken<CommonResponseBean>() {
                        }.getType();

                        CommonResponseBean currencyBean = gson.fromJson(result, type);

                        if (currencyBean.getCode() == 0) {
                            handler.sendSuccess(currencyBean, 1);
                        } else if (currencyBean.getCode() == 10008) {
                            handler.sendFailure(currencyBean.getMessage(), -6);
                        } else {
                            // Example: server code 5 with message m becomes "上报推送openid失败:m" with
                            // code -2.
                            handler.sendFailure("上报推送openid失败:" + currencyBean.getMessage(), -2);
                        }

                    } else {
                        handler.sendFailure("上报推送openid失败", -1);
                        LogUtils.debug("onResponse", "上报推送openid失败:response.body().string() is null or \" \" or \"null\" ");
                    }

                } else {
                    handler.sendFailure("上报推送openid失败:" + response.message(), -1);
                }

            } catch (Exception e) {

                ThrowableExtension.printStackTrace(e);

                handler.sendFailure("上报推送openid失败:" + e.getMessage(), -1);
            }

        }
    }

}
