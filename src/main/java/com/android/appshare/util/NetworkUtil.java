/*
 * Reads the active network from the connectivity service to tell whether it is Wi-Fi, or whether
 * any network is active.
 */
package com.android.appshare.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * Returns the ConnectivityManager type of the active network, or -1 when the service or an
     * active network is missing. -1 never equals TYPE_WIFI.
     */
    public static int getActiveNetworkType(Context context) {
        int netType = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            netType = (info == null) ? netType : info.getType();
        }
        return netType;
    }

    public static boolean isWifi(Context context) {
        boolean isWifiNetworkType = false;
        if (getActiveNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
            isWifiNetworkType = true;
        }
        return isWifiNetworkType;
    }

    /**
     * A null context counts as no connectivity. Any non-null active network counts as active,
     * whatever its type.
     */
    public static boolean isConnectivityActive(Context context) {
        boolean isConnectivityActive = false;
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && manager.getActiveNetworkInfo() != null) {
                isConnectivityActive = true;
            }
        }
        return isConnectivityActive;
    }

}
