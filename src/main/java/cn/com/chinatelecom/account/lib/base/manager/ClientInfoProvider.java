/*
 * Registers a ConnectivityManager callback for networks with internet capability. On each network
 * gained or lost it recomputes whether Wi-Fi is up with no cellular network. The result sits in
 * one static flag read through isWifiOnly, so every reader sees the last computation made by any
 * instance. A newly available network also sends the login screen back from its error page.
 * unregister does nothing unless register has set both fields.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import cn.com.chinatelecom.account.lib.base.view.AuthWebView;

/**
 * Watches the networks while a login screen is open (API 21+): whether only Wi-Fi is at hand, and
 * leaving the error page once online.
 */
@TargetApi(21)
public class ClientInfoProvider {

    /**
     * Volatile because the network callback writes it on its own thread while other threads read
     * it.
     */
    private static volatile boolean wifiOnly = false;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * True when Wi-Fi carries the traffic and no cellular network is up.
     */
    public static boolean isWifiOnly() {
        return wifiOnly;
    }

    public void register(Context context, final Activity activity, final AuthWebView webView) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                update();
                NetWorkStateReceiver.leaveErrorPage(activity, webView);
            }

            @Override
            public void onLost(Network network) {
                update();
            }
        };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        // Sets the flag at once, so readers don't wait for the first callback to get a current
        // value.
        update();
    }

    public void unregister() {
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void update() {
        boolean wifi = false;
        boolean cellular = false;
        // Scans every network rather than only the one in the callback. Wi-Fi plus cellular gives
        // false, and Wi-Fi alone gives true.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            // A network that went away between the two calls has null capabilities and is skipped.
            if (caps != null) {
                wifi |= caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                cellular |= caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        wifiOnly = wifi && !cellular;
    }
}
