/*
 * Tracks network connectivity through one lazily created shared instance. The connectivity
 * receiver refreshes the isConnected flag when a connectivity-change broadcast arrives, while
 * isNetworkAvailable asks the connectivity manager directly on each call. Both read the active
 * network through connectivityManager, which must be assigned before use; a null manager throws
 * inside their try blocks, so isNetworkAvailable returns false and the flag stays unchanged. A
 * separate static check resolves a host name and probes it.
 */
package com.torvonix.screensaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

public final class NetworkMonitor {

    private static NetworkMonitor instance;
    private final String logTag = "Daydream:NetworkMgr";
    Context context = null;
    ConnectivityManager connectivityManager = null;
    boolean isConnected = false;
    private boolean connected = false;

    private NetworkMonitor() {
        context = null;
        connectivityManager = null;
        isConnected = false;
    }

    /**
     * The method is synchronized so that two threads calling at once cannot both see null and
     * create two instances.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public static boolean isHostReachable(final String host) {
        try {
            // Resolving the name may do a DNS lookup, and an unknown host throws into the catch,
            // giving false.
            InetAddress ipAddress = InetAddress.getByName(host);

            // The probe waits at most 5000 milliseconds.
            if (ipAddress.isReachable(5000)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Broadcast receiver for network connectivity change
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // The network counts as connected only when it is present and fully connected;
                    // a network that is still connecting gives false.
                    isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.isConnected();
                    new StringBuilder("Network connection status: ").append(isConnected);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };

    /**
     * Checks if network is available
     *
     * @return true if network is available, false otherwise
     */
    public boolean isNetworkAvailable() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.isConnected();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return false;
    }
}
