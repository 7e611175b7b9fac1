package com.torvonix.softcontroller;

import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;

/**
 * Fires once after 3 seconds; the 1-second ticks do nothing.
 */
final class LoadingScreen$5 extends CountDownTimer
    {
        final LoadingScreen loadingScreen;

        LoadingScreen$5(LoadingScreen paramLoadingScreen)
        {
            super(3000L, 1000L);
            loadingScreen = paramLoadingScreen;
        }

        public final void onFinish()
        {
            // Below API 21 a separate pre-Lollipop service handles auto-connect. Each service is
            // started only when not already running.
            if (Build.VERSION.SDK_INT < 21)
            {
                boolean flag = loadingScreen.isServiceRunning(PreLollipopAutoConnectService.class);
                if (!flag)
                {
                    Intent intent2 = new Intent(loadingScreen.getApplicationContext(), PreLollipopAutoConnectService.class);
                    loadingScreen.startService(intent2);
                }
            }
            else
            {
                boolean flag = loadingScreen.isServiceRunning(AutoConnectService.class);
                if (!flag)
                {
                    // From API 26 a service started from the background must be a foreground
                    // service, so startForegroundService is used.
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        Intent intent1 = new Intent(loadingScreen.getApplicationContext(), AutoConnectService.class);
                        loadingScreen.startForegroundService(intent1);
                    }
                    else
                    {
                        Intent intent2 = new Intent(loadingScreen.getApplicationContext(), AutoConnectService.class);
                        loadingScreen.startService(intent2);
                    }
                }
            }
            // While the splash is paused, the launch is deferred to onResume rather than opening
            // MainActivity out of view.
            if (loadingScreen.paused)
            {
                loadingScreen.pendingMainLaunch = true;
            }
            else
            {
                loadingScreen.openMainActivity();
            }
            this.cancel();
        }

        public final void onTick(long paramLong)
        {

        }

    }
