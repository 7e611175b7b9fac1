/*
 * Keeps one receiver for the whole process and registers it on the application context to watch
 * connectivity broadcasts. When a broadcast arrives while a network is active and connected, and
 * the pending flag in notification_prefs.xml is set, it clears the flag and calls
 * NotificationUtils.init. A second call to register does nothing, because the static instance
 * stays set.
 */
package com.torvonix.softcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reruns the server notification check (NotificationUtils.init) once the network is back, when
 * an earlier check found no network and left notification_check_pending set.
 */
public class NetConnectivityReceiver extends BroadcastReceiver {
    /**
     * Set once and never cleared, so the receiver stays registered for as long as the process
     * lives.
     */
    private static NetConnectivityReceiver instance;

    public static synchronized void register(Context context) {
        if (instance != null) {
            return;
        }
        instance = new NetConnectivityReceiver();
        // Registering on the application context means the receiver is not bound to the lifetime
        // of the activity that called register.
        context.getApplicationContext().registerReceiver(instance,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not yet connected, leaves the flag untouched so a
        // later broadcast can try again.
        if (info == null || !info.isConnected()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("notification_prefs.xml", Context.MODE_PRIVATE);
        if (prefs.getBoolean("notification_check_pending", false)) {
            // The flag is cleared before init runs, so repeated connectivity broadcasts do not
            // start the check again unless something sets the flag anew.
            prefs.edit().putBoolean("notification_check_pending", false).apply();
            NotificationUtils.init(context);
        }
    }
}
