/*
 * Reports which kind of network is currently active.
 */
package ru.jalnezo.simedpatientcommon.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionHelper {

    public static ConnectionStatusType getConnectivityStatusType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager, no active network, or a network that is not yet connected all count as not
        // connected.
        if (info == null || !info.isConnected())
            return ConnectionStatusType.TYPE_NOT_CONNECTED;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return ConnectionStatusType.TYPE_WIFI;
        // Any connected type other than Wi-Fi, such as ethernet, is reported as mobile.
        return ConnectionStatusType.TYPE_MOBILE;
    }
}
