/*
 * Checks that AlvaviaApp.networkAvailable tracks connectivity. The flag is read once when onCreate
 * registers the receiver, then updated on each CONNECTIVITY_ACTION broadcast for a disconnected
 * mobile network, a connected Wi-Fi network and no active network. Each broadcast is followed by
 * an idle so the main looper delivers it before the flag is checked.
 */
package com.cn21.ehome.pro.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_config.AlvaviaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    @Test
    public void theApplicationsNetworkFlagFollowsConnectivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Starting from false means that reading true after onCreate proves onCreate set the flag
        // from the network Robolectric reports by default.
        AlvaviaApp.networkAvailable = false;
        app.onCreate();
        TestApp.idle();
        assertTrue("read at registration", AlvaviaApp.networkAvailable);

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network object exists but is disconnected, and the flag must still go false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertFalse(AlvaviaApp.networkAvailable);

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertTrue(AlvaviaApp.networkAvailable);

        // With no active network at all, the flag must be cleared as well.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertFalse(AlvaviaApp.networkAvailable);
    }
}
