/*
 * Runnable that starts the connection manager's current controller, first making it listen and
 * then starting its connection scan; any exception, including one from a missing controller, is
 * printed and swallowed.
 */
package com.torvonix.softcontroller.lib.bluetooth;

public final class ConnectTask implements Runnable {
    final DeviceConnectionManager connectionManager;

    public ConnectTask(DeviceConnectionManager deviceConnectionManager) {
        this.connectionManager = deviceConnectionManager;
    }

    @Override
    public final void run() {
        try {
            this.connectionManager.controller.startListening();
            this.connectionManager.controller.startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
