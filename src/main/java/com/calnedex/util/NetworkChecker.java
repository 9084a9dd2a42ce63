/*
 * Reports whether any network is currently in the CONNECTED state. On Lollipop and later it checks
 * each network in turn, and on older releases it uses the all-network-info list. It holds only the
 * Context given to its constructor.
 */
package com.calnedex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Internet connectivity checker
 *
 */
public class NetworkChecker {
    private Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * Checks if device can connect to internet.
     * @return true if connected to network, false otherwise.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Returns true at the first connected network and skips networks whose info is null. It
        // returns false when none is connected or the list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if (info != null && info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo[] infoArray = cm.getAllNetworkInfo();
                if (infoArray != null) {
                    for (NetworkInfo info : infoArray) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
