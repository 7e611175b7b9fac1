package com.torvonix.softcontroller;

import android.content.IntentFilter;

import com.torvonix.softcontroller.lib.core.DeviceInfo;

/**
 * Runs on a worker thread started from onCreate and reconnects to the saved device when it has an
 * address.
 */
final class LoadingScreen$2 implements Runnable {
    final LoadingScreen loadingScreen;

    LoadingScreen$2(LoadingScreen loadingScreen) {
        this.loadingScreen = loadingScreen;
    }

    public final void run() {
        DeviceInfo lastSavedDevice = this.loadingScreen.appStateManager.getSavedDevice();
        // Assumes the saved device and its address are non-null. An empty address skips
        // reconnecting and leaves pairingRequired false.
        if (!lastSavedDevice.address.isEmpty()) {
            IntentFilter pairingIntent = new IntentFilter();
            pairingIntent.addAction("INTENT_ACTION_PAIRING_REQUIRED");
            // The receiver is registered before connecting so that a pairing broadcast sent during
            // the connect is not missed.
            this.loadingScreen.pairingReceiver = new LoadingScreen$3(this.loadingScreen);
            this.loadingScreen.registerReceiver(this.loadingScreen.pairingReceiver, pairingIntent);
            AppSettings.setLastDevice(lastSavedDevice);
            this.loadingScreen.appState.connectDevice(AppSettings.getLastDevice().address);
        }
    }
}
