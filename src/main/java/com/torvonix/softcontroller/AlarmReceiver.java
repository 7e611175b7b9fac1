package com.torvonix.softcontroller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private long intervalMillis = AlarmManager.INTERVAL_HOUR * 6; // 6 hours
    private long startDelayMillis = AlarmManager.INTERVAL_HOUR * 3; // 3 hours

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each alarm only initializes NotificationUtils; nothing else runs here.
        NotificationUtils.init(context);
    }

    public final void scheduleAlarm(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no matching broadcast exists, so the alarm is scheduled
        // only once per request code 0 and intent.
        boolean isWorking = (PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);

        if (!isWorking) {
            // Get current time
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            // Elapsed time counts from boot, so the first trigger is the current uptime plus the
            // start delay (3 hours from now); inexact, so the system may shift it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + startDelayMillis, intervalMillis, pendingIntent);
        }
    }
}
