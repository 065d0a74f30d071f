/*
 * Builds the SDK version and the host package as ordered key-value pairs.
 */
package cn.com.chinatelecom.account.lib.base.info;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClientInfoCollector {

    /**
     * Appended to the login page's user agent.
     */
    public static Map<String, String> getClientInfo(Context context) {
        // LinkedHashMap keeps insertion order, so CtaSDK always comes before AppPkg when the pairs
        // are read.
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("CtaSDK", "v3.5.0");
        info.put("AppPkg", context.getPackageName());
        return info;
    }
}
