/*
 * Classifies connectivity as "WIFI", "CELL" or "UNKNOWN" through ConnectivityManager.
 * getNetworkType first asks isNetworkConnected whether any network is connected, and only then
 * asks isWifiConnected about the active network.
 */
package cn.sylatec.library.log.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * A null context or no connected network keeps "UNKNOWN". Any connected case whose active
     * network is not wifi, including a null active network, is reported as "CELL".
     */
    public static String getNetworkType(Context context) {
        String netType = "UNKNOWN";
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = isNetworkConnected(connManager);
            if (connected) {
                boolean wifi = isWifiConnected(connManager);
                if (wifi) {
                    netType = "WIFI";
                } else {
                    netType = "CELL";
                }
            }
        }
        return netType;
    }


    /**
     * Scans every network entry rather than only the active one, so a single CONNECTED entry is
     * enough. A null manager or a null array counts as not connected.
     */
    private static boolean isNetworkConnected(ConnectivityManager connManager) {
        if (connManager != null) {
            NetworkInfo[] netinfo = connManager.getAllNetworkInfo();
            if (netinfo != null) {
                for (int i = 0; i < netinfo.length; i++) {
                    if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * connManager is not null-checked here. This method is only called after isNetworkConnected
     * returned true, which needs a non-null manager.
     */
    private static boolean isWifiConnected(ConnectivityManager connManager) {
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }
}
