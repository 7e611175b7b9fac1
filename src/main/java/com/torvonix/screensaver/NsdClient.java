package com.torvonix.screensaver;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import com.torvonix.screensaver.callback.ServiceCallback;

/**
 * Singleton class to handle DNS service discovery (with NsdManager) of servers in the current network
 */

public final class NsdClient {

    //timeout for NSD search
    static int searchTimeout = 60000;
    /**
     * Must stay identical to the type literal compared in NsdDiscoveryListener.onServiceFound, or
     * every found service is treated as an unknown type.
     */
    private final String serviceType = "_x18pdaydream._tcp.";
    private NsdManager.ResolveListener resolveListener = null;
    NsdManager.DiscoveryListener discoveryListener = null;
    NsdManager nsdManager = null;
    String localServiceName = "SCClient";
    Context context = null;
    String hostAddress = null;
    String serviceName = null;
    //callback that return status
    NsdCallback statusListener = null;
    //flag to indicate successful resolution
    boolean resolved = false;
    ServiceCallback callback;
    /**
     * Runnable that call when time is expired searching for services
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            new StringBuilder("NSD Search timeout  : ").append(searchTimeout);
            callback.onSuccess();
            DataChannel dc = DataChannel.getInstance();
            dc.ready = dc.stopped = false;
            statusListener.onStatusChanged("FAILED");
            stopDiscovery();
        }
    };
    /**
     * Bound to the Looper of the thread that first calls getInstance, so that thread must have
     * one.
     */
    Handler handler = new Handler();
    private static NsdClient instance;

    private NsdClient(NsdCallback listener) {
        statusListener = listener;
    }

    /**
     * Returns singleton instance of NSD client
     *
     * @param listener callback
     * @return NsdClient instance
     */
    public static NsdClient getInstance(NsdCallback listener) {
        // Only the first listener is kept; later calls ignore their argument and share the same
        // instance.
        if (instance == null) {
            instance = new NsdClient(listener);
        }
        return instance;
    }

    /**
     * Creates NSD resolve listener when a matching service to be resolved
     *
     * @return A new resolve listener
     */
    NsdManager.ResolveListener createResolveListener() {
        // Any failure while building the listener is logged and null is returned.
        try {
            resolveListener = new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    new StringBuilder("Resolve Succeeded. ").append(serviceInfo);

                    // ignore the service published by this device itself
                    if (serviceInfo.getServiceName().equals(localServiceName)) {
                        return;
                    }

                    // Only the host equal to hostAddress counts; other resolved instances leave
                    // the timeout running.
                    if (serviceInfo.getHost().getHostAddress().equals(hostAddress)) {
                        // Removed before reporting SUCCESS so the timeout cannot later report
                        // FAILED for a resolved search.
                        handler.removeCallbacks(timeoutRunnable);
                        statusListener.onStatusChanged("SUCCESS");
                        statusListener.onServiceResolved(serviceInfo);
                        resolved = true;
                    }
                }
            };
            return resolveListener;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    public void stopDiscovery() {
        // Fields are cleared either way, so a second call, or a call before discovery started, is
        // a no-op.
        if (discoveryListener != null && nsdManager != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        discoveryListener = null;
        resolveListener = null;
        nsdManager = null;
    }
}
