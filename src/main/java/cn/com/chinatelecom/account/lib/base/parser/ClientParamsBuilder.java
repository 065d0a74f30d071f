/*
 * Builds the client descriptions that travel with login requests: a device JSON, that JSON
 * encrypted with the app secret, and a query string of network type and operator.
 */
package cn.com.chinatelecom.account.lib.base.parser;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.CipherUtils;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkTypeUtils;

import org.json.JSONObject;

public class ClientParamsBuilder {

    /**
     * If any value fails to go in, the whole result is "{}" rather than a partial object.
     */
    public static String getDeviceData(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", DeviceInfoUtil.getUserGUID(context));
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("sysVersion", DeviceInfoUtil.getSysVersion());
            json.put("operator", DeviceInfoUtil.getOperatorType(context));
            json.put("networkType", NetworkTypeUtils.getNetworkType(context));
        } catch (Exception e) {
            return "{}";
        }
        return json.toString();
    }

    /**
     * The device data encrypted with the app secret, sent as "deviceid".
     */
    public static String buildClientInfo(Context context, String appSecret) {
        // A null secret returns "" without building the device data.
        return appSecret == null ? "" : CipherUtils.encrypt(getDeviceData(context), appSecret);
    }

    public static String buildNetworkAuthParams(Context context, String pageParams) {
        String params = "networkType=" + NetworkTypeUtils.getNetworkType(context) + "&operator=" + DeviceInfoUtil.getOperatorType(context);
        // Null or empty page params give the two pairs alone. Otherwise they are appended, e.g.
        // "a=1" becomes "a=1&networkType=<type>&operator=<op>".
        return TextUtils.isEmpty(pageParams) ? params : pageParams + "&" + params;
    }
}
