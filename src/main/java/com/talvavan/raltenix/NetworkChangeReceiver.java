/*
 * Sorts the device's active network into one of four int codes and turns that code into a status
 * text. Before Android M it goes by the legacy NetworkInfo type. From M on it checks the active
 * network's transports in the order wifi, cellular, VPN, and the first match wins. describeNetwork
 * has no text for TYPE_ETHERNET and returns null for it, and onReceive runs the same lookup for
 * each broadcast.
 */
package com.talvavan.raltenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * These are this class's own codes, not ConnectivityManager constants; TYPE_NONE also covers a
     * missing connectivity service.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_ETHERNET = 3;
    public static int TYPE_NONE = 0;

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return TYPE_NONE;
        }
        // Before M, an active network that is neither wifi nor mobile gives TYPE_NONE: the
        // capability check below needs getActiveNetwork (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return TYPE_MOBILE;
                }
            }
            return TYPE_NONE;
        }

        Network currentNetwork = cm.getActiveNetwork();
        // With no active network, getNetworkCapabilities gives null, which ends in TYPE_NONE
        // below.
        NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);

        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return TYPE_WIFI;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return TYPE_MOBILE;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return TYPE_ETHERNET;
            } else {
                return TYPE_NONE;
            }
        } else {
            return TYPE_NONE;
        }
    }

    public static String describeNetwork(Context context) {
        int conn = getNetworkType(context);
        // Stays null for TYPE_ETHERNET, the one code without a text.
        String status = null;
        if (conn == NetworkChangeReceiver.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == NetworkChangeReceiver.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == NetworkChangeReceiver.TYPE_NONE) {
            status = "Not connected to Internet";
        }
        return status;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        describeNetwork(context);

    }

}
