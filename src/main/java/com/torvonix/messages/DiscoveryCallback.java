/*
 * Receives resolved NSD services, discovery-state strings and connectivity changes from
 * NsdDiscovery and NetworkMonitor.
 */
package com.torvonix.messages;

import android.net.nsd.NsdServiceInfo;

public interface DiscoveryCallback {
    abstract void onServiceResolved(NsdServiceInfo nsdServiceInfo);

    abstract void onDiscoveryState(String state);

    abstract void onConnectivityChanged(boolean connected);
}
