/*
 * Wraps five account-service endpoints. Each one posts the signed app key and the access token
 * through RequestHelper.post and parses the reply with ResponseParser. Every call blocks on the
 * network with RequestHelper's timeouts, so callers must keep it off the main thread.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.base.entities.SwitchStatusResModel;
import cn.com.chinatelecom.account.lib.base.entities.UserDeviceInfoResModel;
import cn.com.chinatelecom.account.lib.base.parser.RequestHelper;
import cn.com.chinatelecom.account.lib.base.parser.ResponseParser;

/**
 * The user's devices and login-protection switch on the account service; synchronous calls.
 */
public class DeviceManager {

    /**
     * Listing, deleting all and deleting one device all parse into the same device-list model.
     */
    public static UserDeviceInfoResModel getAllDevices(Context context, String appKey, String appSecret, String accessToken) {
        return ResponseParser.parseUserDeviceInfoList(RequestHelper.post("/getUserDevices.do", appKey, appSecret, "accessToken", accessToken));
    }

    public static UserDeviceInfoResModel deleteAllDevices(Context context, String appKey, String appSecret, String accessToken) {
        return ResponseParser.parseUserDeviceInfoList(RequestHelper.post("/deleteAllUserDevices.do", appKey, appSecret, "accessToken", accessToken));
    }

    /**
     * deviceId goes out as a second form field after accessToken.
     */
    public static UserDeviceInfoResModel deleteDevice(Context context, String appKey, String appSecret, String accessToken, String deviceId) {
        return ResponseParser.parseUserDeviceInfoList(RequestHelper.post("/deleteUserDevice.do", appKey, appSecret, "accessToken", accessToken, "deviceId", deviceId));
    }

    public static SwitchStatusResModel querySwitchStatus(Context context, String appKey, String appSecret, String accessToken) {
        return ResponseParser.parseSwitchStatus(RequestHelper.post("/querySwitchStatus.do", appKey, appSecret, "accessToken", accessToken));
    }

    /**
     * status is sent as given, and unlike the query, the reply is read with parseSwitchStatusV2.
     */
    public static SwitchStatusResModel setSwitchStatus(Context context, String appKey, String appSecret, String accessToken, String status) {
        return ResponseParser.parseSwitchStatusV2(RequestHelper.post("/setSwitchStatus.do", appKey, appSecret, "accessToken", accessToken, "status", status));
    }
}
