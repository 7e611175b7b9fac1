package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.wifi_setting_transfer.Activity.WifiDevicesActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** SettingsActivity: each setting is stored and read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreSettingsTest {
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void vibrationAndTouchpadAreStoredAndReadBackAtStart() {
        // setup() takes the activity through create, start and resume, so its views exist and show
        // the stored values before the clicks.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.vibrateRemoteImageIcon).performClick();
        ((SeekBar) settings.findViewById(R.id.touchpadSeek)).setProgress(60);

        // The click switches vibration off: getBoolean's default is true, yet false is stored.
        // Progress 60 on the seek bar is stored as sensitivity 3.
        SharedPreferences prefs = host.app.getSharedPreferences("settings_pref", 0);
        assertFalse(prefs.getBoolean("vibrate_on_remote", true));
        assertEquals(3, prefs.getInt("touchpad_sensitivity", -1));
        // The same changes also reach the static fields read elsewhere: vibrateOnRemote goes false
        // and the access mode becomes 4.
        assertFalse(AppSettings.vibrateOnRemote);
        assertEquals(4, SoftController.getAccessMode());

        // The next start reads them back.
        AppSettings.vibrateOnRemote = true;
        SoftController.setAccessMode(0);
        // Both statics were just reset to other values, so the asserts below pass only if
        // MainActivity's start reads them back from the preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AppSettings.vibrateOnRemote);
        assertEquals(4, SoftController.getAccessMode());
    }

    @Test
    public void autoReconnectSwitchGatesTheBackoffJob() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        JobScheduler jobs = (JobScheduler) host.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AutoConnectScheduler scheduler = AutoConnectScheduler.getInstance(host.app);

        // The first click switches auto-reconnect off, so scheduling is then a no-op and no job is
        // pending.
        settings.findViewById(R.id.autoReconnectImageIcon).performClick();
        scheduler.scheduleNextConnect();
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // A second click switches it back on; job 180001 then waits at least 30 s and must run
        // within 60 s.
        settings.findViewById(R.id.autoReconnectImageIcon).performClick();
        scheduler.scheduleNextConnect();
        JobInfo job = jobs.getPendingJob(180001);
        assertEquals(30000, job.getMinLatencyMillis());
        assertEquals(60000, job.getMaxExecutionDelayMillis());
        // Scheduling again while the job is pending raises the minimum wait from 30 s to 60 s, so
        // repeated calls back off.
        scheduler.scheduleNextConnect();
        assertEquals(60000, jobs.getPendingJob(180001).getMinLatencyMillis());
    }

    @Test
    public void shareWifiSettingsOpensTheTransferWhenTheBoxOffersIt() throws Exception {
        host.boxInRange().serveBoxWhenAppConnects();
        host.controller().connectDevice(CoreHost.BOX_ADDRESS);
        host.waitUntilReady();
        // The box's software version comes with its info, after the handshake.
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.controller().isVersionAtLeast(host.box.softwareVersion);
            }
        }, 5000);
        // The activity is built only after the version is known, so the Wi-Fi sharing row is
        // already visible when it opens.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.wifiSettingsContainer).getVisibility());

        // Tapping the share text must start WifiDevicesActivity, read from the shadow's record of
        // started activities.
        settings.findViewById(R.id.txtShareWifiSettings).performClick();

        assertEquals(WifiDevicesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
