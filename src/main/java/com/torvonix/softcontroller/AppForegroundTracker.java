/*
 * Keeps one process-wide flag for whether an activity of the app is showing, and tells registered
 * listeners when it flips. A resume marks the app foreground at once and notifies listeners only
 * if it was background before. A pause schedules a check 500 ms later that marks the app
 * background and notifies listeners, unless a resume cleared the paused flag in the meantime. The
 * inForeground, paused and pendingPauseRunnable fields are shared between the lifecycle callbacks
 * and that posted check.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks App Foreground and Background mode.
 */
public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static AppForegroundTracker instance;
    private boolean uiHidden = false;
    boolean inForeground = false;

    // Indicate we stopped onPause()
    private boolean paused = true;

    /**
     * Bound to the Looper of the thread that creates the tracker, and that thread runs the delayed
     * pause check; creating it on a thread without a Looper throws.
     */
    private Handler handler = new Handler();
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop is
     * iterating.
     */
    List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private Runnable pendingPauseRunnable;

    /**
     * Registers only on the first call; later calls return the existing tracker and ignore their
     * argument.
     */
    public static AppForegroundTracker install(Application application) {
        if (instance == null) {
            instance = new AppForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
            application.registerComponentCallbacks(instance);
        }
        return instance;
    }

    public static AppForegroundTracker getInstance(Application application) {
        if (instance == null)
            install(application);

        return instance;
    }

    public final boolean isInBackground() {
        return !inForeground;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        for (ForegroundListener l : listeners) {
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasInBackground = !inForeground;
        inForeground = true;
        if (uiHidden)
            uiHidden = false;

        // Cancels a pending background check, so a pause followed by this resume within 500 ms
        // never reports background.
        if (pendingPauseRunnable != null)
            handler.removeCallbacks(pendingPauseRunnable);
        if (!wasInBackground)
            return;

        // Exceptions thrown by a listener are swallowed so the remaining listeners still get
        // notified.
        for (ForegroundListener l : listeners) {
            try {
                l.onForeground(activity);
            } catch (Exception exc) {
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingPauseRunnable != null)
            handler.removeCallbacks(pendingPauseRunnable);

        handler.postDelayed(pendingPauseRunnable = new Runnable() {
            @Override
            public final void run() {
                // Skips if the app is already background or if a resume ran after this pause.
                if (!inForeground || !paused)
                    return;

                inForeground = false;
                for (ForegroundListener l : listeners) {
                    try {
                        l.onBackground();
                    } catch (Exception exc) {
                    }
                }
            }
        }, 500);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        StringBuilder sb = new StringBuilder();

        sb.append("onActivityStopped : isFinishing").append(activity.isFinishing());
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public final void onLowMemory() {
    }

    @Override
    public final void onTrimMemory(int level) {
        // Only exactly level 20 sets uiHidden, and the next resume clears it.
        if (level == 20)
            uiHidden = true;
    }

    public interface ForegroundListener {

        void onForeground(Activity activity);

        void onBackground();
    }
}
