/*
 * Carries out a notification button press on the main thread. The click intent arrives straight
 * from a PendingIntent or through NotificationBroadcastReceiver and enqueueJob, and onHandleWork
 * unpacks the NotificationButton stored under the intent's own action. If the controller has a
 * ready device, it may vibrate and then sends the button's numeric code as a key; otherwise it
 * opens MainActivity. The vibrator is fetched once in onCreate, and the controller and current
 * button stay in fields between jobs.
 */
package com.torvonix.softcontroller.screenwidget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.JobIntentService;

import com.torvonix.softcontroller.AppSettings;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.lib.core.SoftController;

public class JobNotificationServices extends JobIntentService {
    final String logTag = "JobNotificationServices";
    SoftController controller = null;
    NotificationButton currentButton;
    /**
     * Off and on durations in milliseconds: no wait, a 50 ms buzz, then no pause; it plays once
     * because vibrate is called with repeat index -1.
     */
    private long[] vibratePattern = {0, 50, 0};
    Vibrator vibrator;
    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void enqueueJob(Context context, Intent work) {
        // JobIntentService requires every enqueue for this class to use the same job id, so the id
        // is fixed here.
        JobIntentService.enqueueWork(context, new ComponentName(context, JobNotificationServices.class), 1000, work);;
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            controller = SoftController.getInstance(getApplicationContext());
            // onHandleWork runs on a background worker thread, so the key send and the activity
            // start are posted to the main looper.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            // The extra key equals the action ("Data <id>"), matching how NotificationHelper packs
            // the button; a missing extra leaves it null, and the work ends in the catch with a
            // stack trace.
            currentButton = intent.getParcelableExtra(intent.getAction());
            final NotificationButton button = currentButton;
            new StringBuilder("Id ").append(currentButton.id).append(" Code ").append(currentButton.code);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String code = button.code;
                    if (controller.isDeviceReady()) {
                        if (AppSettings.vibrateOnRemote) {
                            vibrator.vibrate(vibratePattern, -1);
                        }
                        controller.sendKey(Integer.parseInt(code));
                    } else {
                        Intent intDiscovery = new Intent(getApplicationContext(), MainActivity.class);
                        intDiscovery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intDiscovery);
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the user removes the app's task.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
