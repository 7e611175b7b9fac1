/*
 * After boot, restarts the app's background work: an alarm, delayed notification setup, a
 * connectivity receiver and, for registered users, the messaging and MQTT services.
 */
package com.torvonix.softcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torvonix.softcontroller.lib.core.prefs.SharedPrefs;
import com.torvonix.softcontroller.messagingservice.client.MqttConnectionManager;
import com.torvonix.softcontroller.messagingservice.core.MessagingService;

public class BootReceiver extends BroadcastReceiver
{
    AlarmReceiver alarmReceiver = new AlarmReceiver();

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            alarmReceiver.scheduleAlarm(context);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waits two minutes on a separate thread before initialising
                        // notifications, so onReceive itself returns without delay.
                        Thread.sleep(120000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    NotificationUtils.init(context);
                }
            }).start();

            NetConnectivityReceiver.register(context.getApplicationContext());

            // The preferences are initialised before the static getBoolean reads them.
            SharedPrefs.getInstance(context);
            if (SharedPrefs.getBoolean("is_user_registered")) {
                try {
                    context.startService(new Intent(context, MessagingService.class));
                    final Intent mqttIntent = new Intent(context, MqttConnectionManager.class);
                    // On O and later a background start must use startForegroundService, and that
                    // service must then call startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(mqttIntent);
                    } else {
                        context.startService(mqttIntent);
                    }

                } catch (Exception e) {
                    // A refused start is only logged, so the rest of boot handling still
                    // completes.
                    e.printStackTrace();
                }
            }

        }
    }
}
