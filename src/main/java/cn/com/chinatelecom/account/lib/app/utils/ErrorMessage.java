/*
 * Maps a result code to its message through a switch.
 */
package cn.com.chinatelecom.account.lib.app.utils;

/**
 * The text for each result code the SDK reports; codes of the account service keep its own text.
 */
public class ErrorMessage {

    public static String getMessage(int code) {
        switch (code) {
            case 0:
                return "成功";
            case -7002:
                return "用户取消登录";
            case -7005:
                return "登录结果为空";
            case -7999001:
                return "登录页面校验失败";
            case -8000:
                return "服务器请求失败";
            case -8100:
                return "网络不可用";
            case -8102:
                return "无待确认的登录结果";
            case -8994014:
            // Both codes share one message.
            case -899405:
                return "使用其他方式登录";
            case -730001:
                return "SIM卡不可用";
            case -710001:
                return "本机号码认证失败";
            case -710002:
                return "登录账号与认证号码不一致";
            default:
                // Any other code gets a generic text with its number, e.g. -1 gives 未知错误(-1).
                return "未知错误(" + code + ")";
        }
    }
}
