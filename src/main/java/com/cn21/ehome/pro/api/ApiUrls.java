/*
 * Builds the endpoint addresses once, when the class is initialized. Most of them join the base
 * address with an endpoint name; the base comes from the system property ehome.api.baseUrl or its
 * default. The openid and latest-version addresses come from their own properties, and changing
 * any property after the class has loaded has no effect.
 */
package com.cn21.ehome.pro.api;

class ApiUrls {

    /**
     * This field must stay declared above the derived fields, because static fields initialize in
     * textual order; moved lower, it would still be null and every URL would begin with "null".
     * The base must end with "/" because names are appended directly.
     */
    private static String baseUrl = System.getProperty("ehome.api.baseUrl", "https://video.service.example/imsp-webapp/WCMS/");

    static String orgTreeAllUrl = String.format("%s%s", baseUrl, "getOrgTreeAll");

    static String levelRegionWithGroupUrl = String.format("%s%s", baseUrl, "getLevelReginWithGroup");

    static String blurDeviceListUrl = String.format("%s%s", baseUrl, "getBlurDeviceList");

    static String deviceListUrl = String.format("%s%s", baseUrl, "getDeviceList");

    static String realVideoUrl = String.format("%s%s", baseUrl, "getRealVideo");

    static String cloudFileListUrl = String.format("%s%s", baseUrl, "getCloudFileList");

    static String fileUrlByIdUrl = String.format("%s%s", baseUrl, "getFileUrlById");

    static String userInfoUrl = String.format("%s%s", baseUrl, "getUserInfo");

    static String deviceStatusUrl = String.format("%s%s", baseUrl, "getDeviceStatus");

    static String pushOpenIdUrl = System.getProperty("ehome.openid.url", "https://portal.service.example/professionPlatform/capi/devicePro/pushOpenId");

    static String latestAppUrl = System.getProperty("ehome.version.url", "https://api.fir.im/apps/latest/APP_ID_PLACEHOLDER");

}
