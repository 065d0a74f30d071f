/*
 * Classifies the active connection: whether one is connected, Wi-Fi versus any other type, and a
 * numeric online code built from that. All three read through activeNetwork, which returns null on
 * any failure, and null reads as offline.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * "WIFI", "MOBILE" or "" when offline.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Any connected type other than Wi-Fi, e.g. Ethernet, is reported as "MOBILE".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /**
     * "0" offline, "1" cellular, "2" Wi-Fi with cellular at hand, "3" Wi-Fi only.
     */
    public static String getOnlineType(Context context, boolean wifiOnly) {
        String type = getNetworkType(context);
        if ("MOBILE".equals(type)) {
            return "1";
        }
        if ("WIFI".equals(type)) {
            // wifiOnly is the caller's own flag; e.g. a Wi-Fi connection with wifiOnly false gives
            // "2".
            return wifiOnly ? "3" : "2";
        }
        return "0";
    }

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
