/*
 * Reports whether a mobile or Wi-Fi network is connected, checking mobile first and Wi-Fi only
 * when mobile is absent or not connected.
 */
package com.evdevex.bus31.net;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null for a network type the device lacks, hence the null
            // checks.
            android.net.NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.getState() == android.net.NetworkInfo.State.CONNECTED) {
                isConnected = true;
            } else {
                android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifi != null && wifi.getState() == android.net.NetworkInfo.State.CONNECTED) {
                    isConnected = true;
                }
            }
        } catch (Exception e) {
            // Any exception along the way is reported as no connection.
            isConnected = false;
        }
        return isConnected;
    }
}
