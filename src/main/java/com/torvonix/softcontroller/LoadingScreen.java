/*
 * Runs the launch splash screen. It checks a developer setting, then sets up analytics, alarms,
 * connectivity tracking and shared layout state. Next it either shows a forced-update dialog or
 * loads the default remote layout and starts a three-second timer. When no update is pending and
 * the device is not ready, a background task reconnects the last saved device and, through a
 * broadcast receiver, records whether pairing is required; that flag reaches MainActivity as an
 * intent extra. The timer starts the auto-connect service and opens MainActivity, or defers the
 * launch to onResume through the paused and pendingMainLaunch flags.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.action.RemoteLoader;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.status.PrefKey;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class LoadingScreen extends Activity
{
    /**
     * Key in the notifications preference file that onCreate seeds with 0 the first time it is
     * missing.
     */
    private String NOTIFICATION_MOD_COUNTER_KEY;
    /**
     * Metrics of the default display, captured in onCreate and published statically for other
     * classes to read.
     */
    public static DisplayMetrics displayMetrics;
    /**
     * Set by PairingRequiredReceiver when the reconnect attempt broadcasts that pairing is needed,
     * and forwarded to MainActivity by openMainActivity.
     */
    boolean pairingRequired;
    private String TAG;
    /**
     * True between a non-finishing onPause and the next onResume. The timer checks it so
     * MainActivity is not started while this screen is hidden.
     */
    boolean paused;
    /**
     * Set by the timer when it fires while paused, so that onResume performs the deferred launch.
     */
    protected boolean pendingMainLaunch;
    /**
     * Registered by ReconnectSavedDeviceTask only when a saved device exists, so it can still be
     * null in onDestroy.
     */
    BroadcastReceiver pairingReceiver;
    SoftController appState;
    AppSettings appStateManager;
    /**
     * The system "always finish activities" setting, read in onCreate. A nonzero value means the
     * warning dialog replaced the normal setup, and onResume skips its work.
     */
    private int alwaysFinishActivities;

    public LoadingScreen()
    {
        super();
        this.NOTIFICATION_MOD_COUNTER_KEY = "notification_mod_counter";
        this.pairingRequired = false;
        this.TAG = "SplashScreen";
        this.paused = false;
        this.pendingMainLaunch = false;
    }

    /**
     * Back is ignored, so the splash cannot be dismissed before the timer or a dialog finishes it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With this developer option on, Android destroys each activity as soon as it leaves the
        // screen. The splash-to-main handoff and the paused/pending flags rely on the activity
        // surviving, so the user is asked to turn the option off.
        this.alwaysFinishActivities = Settings.System.getInt(this.getContentResolver(), "always_finish_activities", 0);
        if (this.alwaysFinishActivities != 0)
        {
            AlertDialog.Builder builder;
            AlertDialog alertDialog;
            // Both branches build the same non-cancelable dialog; API 21 and above only add the
            // Material alert theme. Returning here leaves the activity without a content view
            // until the user taps OK.
            if (Build.VERSION.SDK_INT>=21)
            {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                builder.setMessage("Please disable \"Dont Keep Activities\" from \"Developer options\" and then relaunch App");
                builder.setPositiveButton(android.R.string.ok, new OpenDeveloperSettingsListener(this));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                return;
            } else {
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Please disable \"Dont Keep Activities\" from \"Developer options\" and then relaunch App");
                builder.setPositiveButton(android.R.string.ok, new OpenDeveloperSettingsListener(this));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
                return;
            }
        } else {
            AnalyticsTracker.init(this.getApplicationContext());
            // The launcher can start this activity on top of an existing task: it is not the task
            // root, and the intent has the MAIN action and LAUNCHER category. In that case it
            // finishes at once, so the user returns to the running screen instead of seeing a
            // second splash.
            if (!this.isTaskRoot() && this.getIntent().hasCategory("android.intent.category.LAUNCHER") && this.getIntent().getAction() != null && this.getIntent().getAction().equals("android.intent.action.MAIN"))
            {
                this.finish();
                return;
            } else {
                new AlarmReceiver().scheduleAlarm(this);
                NetConnectivityReceiver.register(this.getApplicationContext());
                SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("notifications-pref.xml", Context.MODE_PRIVATE);
                // The counter is seeded only once, so a value written later by other code is not
                // reset on the next launch.
                if (!sharedPreferences.contains(NOTIFICATION_MOD_COUNTER_KEY))
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(NOTIFICATION_MOD_COUNTER_KEY, 0);
                    editor.commit();
                }
                this.appState = SoftController.getInstance(this.getApplicationContext());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                LoadingScreen.displayMetrics = displayMetrics;
                SoftController.getDensityBucket(this.getApplicationContext());
                VendorProperties.load2(this.getApplicationContext());
                this.appStateManager = AppSettings.getInstance(this.getApplicationContext());
                // Falls back to the menu model from AppSettings only when the shared
                // SoftController has no layout yet, so a layout already held by the process is
                // kept.
                if (this.appState.currentLayout == null)
                {
                    this.appState.currentLayout = this.appStateManager.getMenuModel();
                }
                // Window features must be requested before setContentView, which throws otherwise,
                // so this order is required.
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.setContentView(R.layout.loading);
                // A reconnect runs only when no forced update is pending and the shared controller
                // reports the device not ready. It runs on its own thread.
                if (!this.isUpdateAvailable() && !this.appState.isDeviceReady()) {
                    new Thread(new ReconnectSavedDeviceTask(this)).start();
                }
                try {
                    // A pending update stops this path. The dialog has only an "Update Now" button
                    // and cannot be cancelled, and the timer never starts, so MainActivity is not
                    // opened from here.
                    if (this.isUpdateAvailable()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(this.getString(R.string.msg_update_dialog));
                        AlertDialog updateDialog = builder.create();
                        updateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Update Now", new UpdateNowListener(this, updateDialog));
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                    } else {
                        RemoteLoader.load(this.getApplicationContext(), "default_remote");
                        // Failures in the layout copy or the upgrade check are logged and
                        // swallowed, so the timer still starts.
                        try {
                            this.copyRemoteLayout();
                            UpgradeHelper.checkForUpgrade(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new AutoConnectStartTimer(this).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (!this.isFinishing()) {
            paused = true;
        }
    }

    /**
     * Returns true only when three things hold: a stored upgrade version exists, it is greater
     * than the installed versionCode, and a non-empty Play Store URL is stored. For example,
     * stored 12, installed 10 and a URL gives true; stored -1 (missing) or 10 gives false. Any
     * exception, such as the package lookup failing, yields false.
     */
    private boolean isUpdateAvailable() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            int upgradeVersionStored = sharedPreferences.getInt(PrefKey.UPGRADE_VERSION_PREF_KEY.key, -1);
            PackageInfo pInfoU = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            int appVersionU = pInfoU.versionCode;
            if (upgradeVersionStored != -1) {
                if (appVersionU < upgradeVersionStored) {
                    String playstoreUrl = sharedPreferences.getString(PrefKey.APP_PLAYSTORE_URL.key, null);
                    if (!TextUtils.isEmpty(playstoreUrl)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Records which layout and asset revision numbers the files on disk now correspond to; apply
     * writes asynchronously.
     */
    private static void saveRemoteVersions(SharedPreferences sharedPreferences, int layoutRevisionNo, int assetRevisionNo) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, layoutRevisionNo);
            editor.putInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, assetRevisionNo);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the downloaded layout in files/Remote is kept or replaced by the bundled
     * one. If both stored revisions are set and each exceeds the bundled one, nothing changes and
     * false is returned. If both are set otherwise, Remote is deleted and the bundled numbers are
     * saved only if it is gone. If either is missing, the bundled numbers are saved directly.
     * Example: stored 3 and 3 against bundled 4 and 2 fails the layout test, so Remote is removed
     * and 4 and 2 are stored.
     */
    private boolean copyRemoteLayout() {
        boolean flag = false;

        try{
            SharedPreferences sharedPreferences = getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            int[] bundledVersions = readDefaultRemoteVersions();
            if (sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, -1) != -1 && sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, -1) > bundledVersions[0] && sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, -1) != -1 && sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, -1) > bundledVersions[1])
                return flag;
            if (sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, -1) != -1 && sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, -1) != -1) {
                File file = new File(getFilesDir().getAbsoluteFile() + File.separator + "Remote");
                if (file.exists()) {
                    deleteRecursively(file);
                    if (!file.exists())
                        saveRemoteVersions(sharedPreferences, bundledVersions[0], bundledVersions[1]);
                }

            } else {
                saveRemoteVersions(sharedPreferences, bundledVersions[0], bundledVersions[1]);
            }
            // The RemoteTemp directory is cleared on every path that gets past the early return.
            // The method then returns true unless an exception occurred.
            File file = new File(getFilesDir().getAbsoluteFile() + File.separator + "RemoteTemp");
            if (file.exists())
                deleteRecursively(file);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Reads layout_revision_no and asset_revision_no from the bundled default_remote.json asset,
     * using getString and then parsing each to int. A missing key gives -1, while any read or
     * parse failure leaves both entries at their initial 0.
     */
    private int[] readDefaultRemoteVersions() {
        int[] versions = new int[2];
        try {
            InputStream inputStream = getAssets().open("default_remote.json");
            byte[] jsonBytes;
            try {
                // The buffer is sized from available() and filled by a single read.
                jsonBytes = new byte[inputStream.available()];
                inputStream.read(jsonBytes);
            } finally {
                inputStream.close();
            }
            JSONObject jsonObject = new JSONObject(new String(jsonBytes));
            if (jsonObject.has("layout_revision_no")) {
                versions[0] = Integer.parseInt(jsonObject.getString("layout_revision_no"));
            } else {
                versions[0] = -1;
            }
            if (jsonObject.has("asset_revision_no")) {
                versions[1] = Integer.parseInt(jsonObject.getString("asset_revision_no"));
            } else {
                versions[1] = -1;
            }
        } catch (Exception e) {
        }
        return versions;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsTracker.getInstance();
        AnalyticsTracker.sendScreenView("Splash Screen");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When the warning dialog was shown, onCreate returned before setContentView, so the logo
        // view does not exist and nothing else runs.
        if (this.alwaysFinishActivities != 0) {
            return;
        }
        // Re-applies the logo size on each resume. The width is 45% of the current display width
        // (a 1080 px wide screen gives 486 px), and the height wraps the image.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        ImageView logoImage = (ImageView)this.findViewById(R.id.ivLogo);
        logoImage.setImageResource(R.drawable.logo_loading);
        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)logoImage.getLayoutParams();
        layoutParams.width = (int)(displayWidth * 0.45);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Performs the MainActivity launch that the timer deferred while this screen was paused.
        // paused is cleared afterwards in every case.
        if (this.paused && this.pendingMainLaunch) {
            this.openMainActivity();
        }
        this.paused = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver exists only if a saved device triggered a reconnect; errors while
        // unregistering are logged.
        try {
            if (this.pairingReceiver != null)
            {
                this.unregisterReceiver(this.pairingReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity with the pairing flag as recorded so far, then finishes the splash so
     * back navigation does not return to it.
     */
    final void openMainActivity() {
        Intent intent = new Intent(LoadingScreen.this, MainActivity.class);
        intent.putExtra("INTENT_ACTION_PAIRING_REQUIRED", LoadingScreen.this.pairingRequired);
        LoadingScreen.this.startActivity(intent);
        LoadingScreen.this.finish();
    }

    /**
     * Children are deleted first because File.delete removes only empty directories;
     * copyRemoteLayout checks the outcome by testing whether the directory still exists.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteRecursively(child);
            }
        }
        String name = file.getName();
        if (file.delete())
        {
            StringBuilder temp = new StringBuilder("Deleted File :: ").append(file);
        } else {
            StringBuilder temp = new StringBuilder("Not Deleted File :: ").append(file);
        }
    }

    /**
     * Reports whether a service of the given class is running, by matching its class name against
     * ActivityManager's list of running services.
     */
    public final boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager)this.getSystemService("activity");
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * OK handler for the "Dont Keep Activities" warning. It opens developer settings without
     * keeping that screen in history, then finishes the splash so the app starts fresh on
     * relaunch.
     */
    static final class OpenDeveloperSettingsListener
        implements DialogInterface.OnClickListener
    {
        final LoadingScreen loadingScreen;

        OpenDeveloperSettingsListener(LoadingScreen loadingScreen)
        {
            this.loadingScreen = loadingScreen;
        }

        public final void onClick(DialogInterface dialog, int which)
        {
            Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            this.loadingScreen.startActivity(intent);
            dialog.dismiss();
            this.loadingScreen.finish();
        }
    }

    /**
     * Background reconnect of the last saved device. An empty saved address means nothing was
     * saved, and nothing happens. The pairing receiver is registered before connectDevice so that
     * a pairing-required broadcast from the attempt is not missed.
     */
    static final class ReconnectSavedDeviceTask implements Runnable {
        final LoadingScreen loadingScreen;

        ReconnectSavedDeviceTask(LoadingScreen loadingScreen) {
            this.loadingScreen = loadingScreen;
        }

        public final void run() {
            DeviceInfo lastSavedDevice = this.loadingScreen.appStateManager.getSavedDevice();
            if (!lastSavedDevice.address.isEmpty()) {
                IntentFilter pairingIntent = new IntentFilter();
                pairingIntent.addAction("INTENT_ACTION_PAIRING_REQUIRED");
                this.loadingScreen.pairingReceiver = new PairingRequiredReceiver(this.loadingScreen);
                this.loadingScreen.registerReceiver(this.loadingScreen.pairingReceiver, pairingIntent);
                AppSettings.setLastDevice(lastSavedDevice);
                this.loadingScreen.appState.connectDevice(AppSettings.getLastDevice().address);
            }
        }
    }

    /**
     * Only sets the flag. The value is read when openMainActivity builds its intent, so a
     * broadcast arriving after that launch has no effect.
     */
    static final class PairingRequiredReceiver extends BroadcastReceiver
    {
        final LoadingScreen screen;

        PairingRequiredReceiver(LoadingScreen loadingScreen)
        {
            screen = loadingScreen;
        }

        public final void onReceive(Context paramContext, Intent paramIntent)
        {
            if (paramIntent.getAction().equals("INTENT_ACTION_PAIRING_REQUIRED"))
            {
                screen.pairingRequired = true;
            }
        }
    }

    /**
     * "Update Now" handler. It opens the stored Play Store URL with a VIEW intent and logs
     * failures such as no handler for the URI. It always dismisses the dialog and finishes the
     * splash.
     */
    static final class UpdateNowListener
        implements DialogInterface.OnClickListener
    {
        final LoadingScreen loadingScreen;
        final AlertDialog dialog;

        UpdateNowListener(LoadingScreen loadingScreen, AlertDialog dialog)
        {
            this.loadingScreen = loadingScreen;
            this.dialog = dialog;
        }

        public final void onClick(DialogInterface dialog, int which)
        {
            this.loadingScreen.getPackageName();
            try
            {
                SharedPreferences sharedPreferences = this.loadingScreen.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
                String playstoreUrl = sharedPreferences.getString(PrefKey.APP_PLAYSTORE_URL.key, "");
                this.loadingScreen.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(playstoreUrl)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            this.dialog.dismiss();
            this.loadingScreen.finish();
        }
    }

    /**
     * Three-second splash delay with one-second ticks that do nothing; all the work happens in
     * onFinish.
     */
    static final class AutoConnectStartTimer extends CountDownTimer
    {
        final LoadingScreen loadingScreen;

        AutoConnectStartTimer(LoadingScreen loadingScreen)
        {
            super(3000L, 1000L);
            this.loadingScreen = loadingScreen;
        }

        public final void onFinish()
        {
            // Below API 21 the pre-Lollipop auto-connect service is used. From API 21,
            // AutoConnectService is used, started in the foreground on API 26 and above, where
            // background service starts are restricted. Either one is started only if it is not
            // already running.
            if (Build.VERSION.SDK_INT < 21)
            {
                boolean serviceRunning = loadingScreen.isServiceRunning(PreLollipopAutoConnectService.class);
                if (!serviceRunning)
                {
                    Intent serviceIntent = new Intent(loadingScreen.getApplicationContext(), PreLollipopAutoConnectService.class);
                    loadingScreen.startService(serviceIntent);
                }
            }
            else
            {
                boolean serviceRunning = loadingScreen.isServiceRunning(AutoConnectService.class);
                if (!serviceRunning)
                {
                    if (Build.VERSION.SDK_INT >= 26)
                    {
                        Intent serviceIntent = new Intent(loadingScreen.getApplicationContext(), AutoConnectService.class);
                        loadingScreen.startForegroundService(serviceIntent);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(loadingScreen.getApplicationContext(), AutoConnectService.class);
                        loadingScreen.startService(serviceIntent);
                    }
                }
            }
            // If the splash is hidden, the launch is left to onResume; otherwise MainActivity
            // opens now.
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
}
