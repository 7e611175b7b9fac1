/*
 * Receives NSD discovery events for an NsdClient and reports them as status strings through the
 * client's status listener. It also keeps the client's resolved flag in step: a start clears it,
 * and a lost match clears it again. When a found service's name equals the client's target
 * serviceName, the service goes to the client's NsdManager with a fresh resolve listener. A failed
 * start or stop calls stopServiceDiscovery with this listener.
 */
package com.torvonix.screensaver;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Implementation of the NsdManager.DiscoveryListener interface.
 */
final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

    final NsdClient client;

    NsdDiscoveryListener(NsdClient client) {
        this.client = client;
    }

    @Override
    public void onDiscoveryStarted(String regType) {
        client.statusListener.onStatusChanged("DISCOVERING");
        client.resolved = false;
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {

        // The name is checked before the type, so a matching name is resolved whatever its service
        // type.
        if (service.getServiceName().equals(client.serviceName)) {
            new StringBuilder("Service discovery success: ").append(service.getServiceName());
            client.nsdManager.resolveService(service, client.createResolveListener());
        } else if (!service.getServiceType().equals("_x18pdaydream._tcp.")) {
            new StringBuilder("Unknown Service Type: ").append(service.getServiceType());
        } else if (service.getServiceName().equals(client.localServiceName)) {
            new StringBuilder("Same machine: ").append(client.localServiceName);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
        new StringBuilder("service lost: ").append(service);

        // LOST is reported once, only for the resolved target, because resolved is cleared here.
        if ((client.resolved) && (service.getServiceName().equals(client.serviceName))) {
            client.resolved = false;
            client.statusListener.onStatusChanged("LOST");
        }

    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        client.statusListener.onStatusChanged("STOPPED");
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        try {
            client.nsdManager.stopServiceDiscovery(this);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        // Unlike the start-failure path, an IllegalArgumentException here is not caught.
        client.nsdManager.stopServiceDiscovery(this);
    }
}
