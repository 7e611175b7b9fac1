package com.torvonix.softcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the broadcast of a tapped server notification (NotificationUtils) and opens
 * BluetoothEnableActivity, which records the tap.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent screen = new Intent(context, BluetoothEnableActivity.class);
        screen.putExtra("via_notification", true);
        // Started from a receiver, so it needs a task of its own.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(screen);
    }
}
