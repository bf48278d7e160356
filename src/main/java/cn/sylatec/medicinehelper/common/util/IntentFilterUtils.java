/*
 * Supplies an IntentFilter for connectivity change broadcasts. createNetworkFilter only forwards.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class IntentFilterUtils {

    private IntentFilterUtils() {
    }

    /**
     * Matches the broadcasts sent when connectivity changes.
     */
    public static IntentFilter networkFilter() {
        // The filter matches only ConnectivityManager.CONNECTIVITY_ACTION broadcasts.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static IntentFilter createNetworkFilter() {
        return networkFilter();
    }
}
