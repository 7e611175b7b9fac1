/*
 * Runs as a started, not bound, service that keeps media casting in the foreground with an ongoing
 * notification. Callers control it through intent actions. The start action creates the
 * notification channel where needed and promotes the service to foreground. The stop action
 * removes the notification and stops the service. Exceptions in these steps are printed and
 * swallowed, so onStartCommand always returns START_STICKY.
 */
package com.torvonix.mediacast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.torvonix.c.AppResources;

public class MediaCastService extends Service {

    final String channelName = "Remote";
    final String channelId = "REMOTE";
    private final int notificationId = 1001;
    private final String tag = "MediaCastService";
    NotificationManager notificationManager = null;

    /**
     * Removes the foreground notification and then stops the service. Both the start-command
     * handler and the stop action route through here.
     */
    private void stopForegroundService() {

        try {
            stopForeground(true);
            stopSelf();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind, so the service only runs through
        // startService-style intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // A missing intent or an empty action stops the service and returns without reaching
            // the checks below.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                stopForegroundService();
                return START_STICKY;
            }

            // Actions other than the start and stop actions fall through without changing state,
            // and the service keeps running.
            if (intent.getAction().equals("ACTION_START_FOREGROUND_SERVICE")) {

                try {
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // From API 26 a notification must name an existing channel, so the channel is
                    // registered before the builder uses channelId. Creating an existing channel
                    // again is harmless.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.setDescription("YOUR_NOTIFICATION_CHANNEL_DISCRIPTION");
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                            .setSmallIcon(AppResources.drawable.share_on_tv);
                    builder.setPriority(NotificationCompat.PRIORITY_MIN);
                    builder = builder.setContentTitle("Media casting is in progress")
                            .setAutoCancel(false);
                    builder.setOngoing(true);
                    builder.setShowWhen(false);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setColor(getResources().getColor(AppResources.color.module_background_color));
                    // The notification id passed here (1002) is the one tied to the foreground
                    // state that stopForeground(true) later removes.
                    startForeground(1002, builder.build());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (intent.getAction().equals("ACTION_STOP_FOREGROUND_SERVICE")) {
                stopForegroundService();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // START_STICKY lets the system recreate the service after it is killed. That restart can
        // deliver a null intent, which the check above handles by stopping the service.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Calling stopSelf here is harmless when the service is already stopping.
        stopSelf();
        super.onDestroy();
    }
}
