/*
 * Reports whether the SIM card is ready, using the telephony service's SIM state.
 */
package cn.com.chinatelecom.account.lib.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardChecker {

    public static boolean isSimReady(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            // Any exception from the service lookup or the state query yields false instead of
            // propagating.
            return false;
        }
    }
}
