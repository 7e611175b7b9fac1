/*
 * Reports whether the device has a connected network and whether a host answers, and forwards
 * Android connectivity broadcasts to a DiscoveryCallback as a connected or disconnected flag. The
 * instance is a singleton; StreamManager fills in its context and connectivityManager and
 * registers its receiver. Until then isNetworkAvailable yields false, because the resulting
 * exception is caught.
 */
package com.torvonix.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

public final class NetworkMonitor {
    private static NetworkMonitor instance;
    private boolean connected = false;
    Context context = null;
    DiscoveryCallback callback = null;
    ConnectivityManager connectivityManager = null;
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    // The network counts as up only if it exists and is fully connected; one that
                    // is still connecting reports false.
                    boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting() && activeNetworkInfo.isConnected();
                    if (callback != null) {
                        callback.onConnectivityChanged(connected);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private NetworkMonitor(DiscoveryCallback callback) {
        this.callback = callback;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; later calls keep the
     * first callback.
     */
    public static synchronized NetworkMonitor init(DiscoveryCallback callback) {
        if (instance == null) {
            instance = new NetworkMonitor(callback);
        }
        return instance;
    }

    public final boolean isNetworkAvailable() {
        boolean connected = false;
        try {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                if (activeNetworkInfo.isConnected()) {
                    connected = true;
                }
            }
            return connected;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks local connectivity first, then resolves the name and waits up to five seconds for a
     * reply; errors in resolving or probing give false.
     */
    public final boolean isReachable(final String host) {
        if (isNetworkAvailable()) {
            try {
                if (InetAddress.getByName(host).isReachable(5000)) {
                    return true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
