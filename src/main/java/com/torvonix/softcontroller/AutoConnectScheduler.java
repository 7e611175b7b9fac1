/*
 * Schedules the next automatic reconnect attempt with a delay that grows between calls, and resets
 * that backoff on cancel. The delay comes from an interval time and count read from the
 * "shared_pref" preferences. On API 21 and above the attempt is a persisted JobScheduler job for
 * AutoConnectService, scheduled only while the controller is disconnected. Below 21 it is
 * retryRunnable posted on a Handler, which connects to the last saved device. Nothing is scheduled
 * when auto reconnect is off.
 */
package com.torvonix.softcontroller;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;

public final class AutoConnectScheduler {

    private static AutoConnectScheduler instance;
    /**
     * One fixed job id, so each schedule call replaces any pending job with that id and cancel
     * targets it.
     */
    private final int jobId = 180001;
    private Context context;
    JobScheduler jobScheduler = null;
    JobInfo pendingJob = null;
    ComponentName serviceComponent;
    Handler handler = new Handler();
    private String schedulerTag = "autoConnectScheduler";
    private AppSettings settings;

    private AutoConnectScheduler(Context context) {
        this.context = context;
        settings = AppSettings.getInstance(this.context);
        // serviceComponent is set only on API 21 and above, which is the only branch that uses it.
        if (Build.VERSION.SDK_INT >= 21) {
            jobScheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            serviceComponent = new ComponentName(this.context, AutoConnectService.class);
        } else {
            if (handler == null) {
                handler = new Handler();
            }
        }
    }

    public static AutoConnectScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AutoConnectScheduler(context);
        }
        return instance;
    }


    public void scheduleNextConnect() {
        if (!settings.isAutoReconnect()) {
            return;
        }
        //schedule
        try {
            long counter = settings.context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).getLong("intervalTime", 0);
            long delayCounter = settings.context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).getLong("intervalCount", 1);

            // Counter 0 gives 30 s, counter 1 gives 60 s, counter 2 gives 120 s and counter 4
            // gives 240 s.
            long delay = counter == 0 ? 30 * 1000 : 60 * 1000 * counter;
            new StringBuilder("max interval is ").append(settings.getAutoConnectInterval());
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                if (SoftController.getInstance(context).getConnectionState() == DeviceInfo.ConnectionState.DISCONNECTED) {
                    int res = 0;
                    // Fetched again because cancel sets jobScheduler to null.
                    jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    // The job may start after the delay and must run by twice the delay, e.g.
                    // between 60 s and 120 s for a 60 s delay; a failed job backs off starting at
                    // 10 minutes.
                    pendingJob = new JobInfo.Builder(jobId, serviceComponent)
                            .setPersisted(true)
                            .setMinimumLatency(delay)
                            .setOverrideDeadline(2 * delay)
                            .setBackoffCriteria(10 * 60 * 1000, 0).build();
                    res = jobScheduler != null ? jobScheduler.schedule(pendingJob) : 0;
                    // The counters move only after a successful schedule, so a rejected job is
                    // retried later with the same delay. From time 0 and count 1, successes store
                    // (1, 2), then (2, 3), then (4, 4); once the count exceeds
                    // getAutoConnectInterval() the time stops doubling while the count keeps
                    // rising.
                    if (res == JobScheduler.RESULT_SUCCESS) {
                        if (delayCounter <= settings.getAutoConnectInterval()) {
                            if (counter == 0) {
                                counter += delayCounter;
                            } else {
                                counter *= 2;
                            }
                        }
                        delayCounter++;
                        settings.saveIntervalTime(counter);
                        settings.saveIntervalCount(delayCounter);
                    }
                }
            } else {
                // Below API 21 the time doubles without the cap used above, and the counters
                // advance before the post.
                if (counter == 0) {
                    counter += delayCounter;
                } else {
                    counter *= 2;
                }
                delayCounter++;
                settings.saveIntervalTime(counter);
                settings.saveIntervalCount(delayCounter);

                handler.postDelayed(retryRunnable, delay);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no last device was saved, and prints any exception instead of retrying.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppSettings.getLastDevice() != null) {
                    SoftController.getInstance(context).connectDevice(AppSettings.getLastDevice().address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Also resets the interval time and count through AppSettings to 0 and 1. After the first
     * cancel on API 21 and above, jobScheduler is null, so a repeated cancel only resets the
     * counters.
     */
    public void cancel() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (jobScheduler != null) {
                if (jobScheduler.getAllPendingJobs().size() > 0)
                    jobScheduler.cancel(jobId);
                jobScheduler = null;
                pendingJob = null;
            }
        } else {
            if (handler != null) {
                handler.removeCallbacks(retryRunnable);
            }
        }

        settings.saveIntervalCount(1);
        settings.saveIntervalTime(0);
    }


}
