/*
 * Finds and resolves the device's DNS-SD service of type _18pvoice._tcp. and hands it to the
 * callback. StreamManager fills in context, nsdManager, deviceIp and expectedServiceName, calls
 * startDiscovery to build discoveryListener, then passes that listener to
 * NsdManager.discoverServices itself. A found service whose name equals expectedServiceName is
 * resolved, and the result is reported only when its host address equals deviceIp; resolved then
 * records that the target was reached. Failures of discovery or resolution show a progress code
 * and tear down the whole session through the StreamManager singleton.
 */
package com.torvonix.messages;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class NsdDiscovery {

    /**
     * One shared instance; init ignores the callback passed after the first call.
     */
    private static NsdDiscovery instance;
    private final String serviceType = "_18pvoice._tcp.";
    private NsdManager.ResolveListener resolveListener = null;
    NsdManager.DiscoveryListener discoveryListener = null;
    NsdManager nsdManager = null;
    /**
     * A service carrying this name is treated as this client itself and is never reported.
     */
    private String localServiceName = "SCClient";
    Context context = null;
    String deviceIp = null;
    String expectedServiceName = null;
    private DiscoveryCallback callback = null;
    private boolean resolved = false;

    private NsdDiscovery(DiscoveryCallback callback) {
        this.callback = callback;
    }

    public static NsdDiscovery init(DiscoveryCallback callback) {
        if (instance == null) {
            instance = new NsdDiscovery(callback);
        }
        return instance;
    }

    /**
     * Builds a fresh listener for each resolve request; the field keeps only the latest one.
     */
    private NsdManager.ResolveListener createResolveListener() {
        try {
            this.resolveListener = new NsdManager.ResolveListener() {
                public final void onResolveFailed(NsdServiceInfo nsdServiceInfo, int errorCode) {
                    StatusNotifier.showProgress(8);
                    StreamManager.getInstance().teardown();
                }

                public final void onServiceResolved(NsdServiceInfo serviceInfo) {
                    "Resolve Succeeded. ".concat(String.valueOf(serviceInfo));
                    if (serviceInfo.getServiceName().equals(localServiceName)) {
                        return;
                    }
                    // Only a service advertised from the expected device address is accepted, so a
                    // same-named service on another host is ignored.
                    if (serviceInfo.getHost().getHostAddress().equals(deviceIp)) {
                        StatusNotifier.showProgress(9);
                        callback.onDiscoveryState("SUCCESS");
                        callback.onServiceResolved(serviceInfo);
                        resolved = true;
                    }
                }
            };
            return this.resolveListener;
        }
        catch (Exception e) {
            e.printStackTrace();
            StreamManager.getInstance().teardown();
            return null;
        }
    }

    /**
     * Only builds the listener and does not start discovery, so the caller must pass
     * discoveryListener to discoverServices afterwards.
     */
    public final void startDiscovery() {
        try {
            this.discoveryListener = new NsdManager.DiscoveryListener() {
                public final void onDiscoveryStarted(String serviceType) {
                    callback.onDiscoveryState("DISCOVERING");
                }

                public final void onDiscoveryStopped(String serviceType) {
                    StatusNotifier.showProgress(11);
                    callback.onDiscoveryState("STOPPED");
                }

                public final void onServiceFound(NsdServiceInfo serviceInfo) {
                    "Service discovery success: ".concat(String.valueOf(serviceInfo.getServiceName()));
                    // Resolving is requested only for the service named after the target device;
                    // other services of the type are not resolved.
                    if (serviceInfo.getServiceName().equals(expectedServiceName)) {
                        nsdManager.resolveService(serviceInfo, createResolveListener());
                        return;
                    }
                    if (!serviceInfo.getServiceType().equals(serviceType)) {
                        "Unknown Service Type: ".concat(String.valueOf(serviceInfo.getServiceType()));
                        return;
                    }
                    if (serviceInfo.getServiceName().equals(localServiceName)) {
                        "Same machine: ".concat(String.valueOf(localServiceName));
                    }
                }

                public final void onServiceLost(NsdServiceInfo serviceInfo) {
                    "service lost: ". concat(String.valueOf(serviceInfo));
                    StatusNotifier.showProgress(10);
                    // A loss is ignored while the control connection is open and its reader is
                    // still running, because streaming goes on over that link; otherwise resolved
                    // is cleared and LOST is reported.
                    if (resolved && serviceInfo.getServiceName().equals(expectedServiceName)) {
                        ControlClient controlClient = ControlClient.init(callback);
                        boolean connected = controlClient.connected;
                        boolean readerActive = controlClient.readerActive;
                        if (!(connected && readerActive)) {
                            resolved = false;
                            callback.onDiscoveryState("LOST");
                        }
                    }
                }

                // stopServiceDiscovery throws IllegalArgumentException for a listener that was
                // never registered, so that exception is caught before the session is torn down.
                public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    try {
                        nsdManager.stopServiceDiscovery(this);
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    StatusNotifier.showProgress(12);
                    StreamManager.getInstance().teardown();
                }

                public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    nsdManager.stopServiceDiscovery(this);
                    StatusNotifier.showProgress(13);
                    StreamManager.getInstance().teardown();
                }
            };
        }
        catch (Exception e) {
            e.printStackTrace();
            StreamManager.getInstance().teardown();
        }
    }
}
