/*
 * Application entry point that sets up process-wide services before any activity runs. These are
 * analytics, a foreground tracker that locks controller input while the app is in the background,
 * and a shared speech recognizer. They also include crash and session reporting, an optional
 * native library, and the messaging connection service for registered users. onCreate runs these
 * in a fixed order, and the recognizer is exposed statically through getSpeechRecognizer.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.report.ReportHelper;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.jni.NativeLibLoader;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.prefs.SharedPrefs;
import com.torvonix.softcontroller.messagingservice.client.MqttConnectionManager;

import java.util.List;

public class MainApplication extends MultiDexApplication {
    protected static final String TAG;

    /**
     * Set at the start of onCreate; later steps pass it as the Context for preferences and for the
     * messaging service intent.
     */
    private static MainApplication instance;

    /**
     * Stays null when the API level is below 21 or no activity handles speech recognition intents.
     */
    private static SpeechRecognizer speechRecognizer;
    public static boolean appInForeground;
    /**
     * Class name of the activity last reported in the foreground, cleared to null when the app
     * goes to the background.
     */
    protected String currentActivityName;
    private AppForegroundTracker lifecycleManager;
    private static boolean firstTime;
    /**
     * Ties app visibility to the shared controller: input is unlocked when the tracker reports the
     * app in the foreground, and locked when it reports the app in the background.
     */
    private AppForegroundTracker.ForegroundListener foregroundCallback = new AppForegroundTracker.ForegroundListener() {

        @Override
        public final void onForeground(Activity activity) {
            currentActivityName = activity.getClass().getName();
            SoftController.getInstance(getApplicationContext()).setInputLocked(false);
            StringBuilder sb = new StringBuilder();
            sb.append("Inside applicationOnForeground firstTime: ").append(firstTime)
                    .append(" activity:").append(activity.getClass().getName());
        }

        @Override
        public final void onBackground() {
            currentActivityName = null;
            SoftController.getInstance(getApplicationContext()).setInputLocked(true);
        }
    };

    static {
        TAG = MainApplication.class.getCanonicalName();
    }

    public MainApplication() {
        this.lifecycleManager = null;
    }

    BroadcastReceiver intentLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent intent) {
            StringBuilder temp = new StringBuilder("Mainapplication intent receiver ").append(intent);
        }
    };

    public void onCreate()
    {
        super.onCreate();
        MainApplication.instance = this;
        AnalyticsTracker.init(this);
        // The tracker is installed once. The callback is added only when the tracker's listener
        // list is empty, so it is not registered twice.
        if (this.lifecycleManager == null)
        {
            this.lifecycleManager = com.torvonix.softcontroller.AppForegroundTracker.install(this);
            AppForegroundTracker.ForegroundListener foregroundListener = this.foregroundCallback;
            com.torvonix.softcontroller.AppForegroundTracker appForegroundTracker = lifecycleManager;
            if(appForegroundTracker.listeners.size() <= 0){
                appForegroundTracker.listeners.add(foregroundListener);
            }
        }
        PackageManager packageManager = getPackageManager();
        if(Build.VERSION.SDK_INT>=21) {
            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

            // A recognizer is created only when some activity handles RECOGNIZE_SPEECH. A specific
            // recognition service component is tried first. If its package is absent,
            // NameNotFoundException falls back to the default recognizer, and the null check
            // covers the case where the service info lookup gave nothing.
            if ((activities.size() != 0)) {
                try {
                    ComponentName componentName = new ComponentName("com.google.android.googlequicksearchbox",
                            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, 0);
                    if (serviceInfo != null) {
                        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, componentName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                }
                if (speechRecognizer == null) {
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                }
            }
        } else {
            StringBuilder temp = new StringBuilder("Speech Recognizer not supported on api level : ").append(Build.VERSION.SDK_INT);
        }
        // Analytics session setup runs only on API 21 and above; failures are logged and do not
        // stop startup.
        if(Build.VERSION.SDK_INT>=21) {
            try {
                com.flurry.android.FlurryAgent.Builder config = new com.flurry.android.FlurryAgent.Builder();
                config.withLogEnabled(true);
                config.withCaptureUncaughtExceptions(true);
                config.withContinueSessionMillis(10L);
                config.withLogEnabled(true);
                config.withLogLevel(6);
                config.build(this,"YOUR_FLURRY_API_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        VendorProperties.load2(getApplicationContext());
        // The native library named by the jni_file_name resource is loaded only when the vendor
        // properties enable the optional flag, so load2 must run first.
        if(VendorProperties.isOptionalFlag()) {
            NativeLibLoader.init();
            String fileName = getString(R.string.jni_file_name);
            NativeLibLoader.load(fileName);
        }
        StringBuilder temp2 = new StringBuilder("IS_USER_REGISTERED = ");
        SharedPrefs.getInstance(instance);
        StringBuilder temp3 = temp2.append(SharedPrefs.getBoolean("is_user_registered"));
        temp2 = new StringBuilder("isMyServiceRunning = ");
        String tempString = String.valueOf(temp2.append(isServiceRunning(MqttConnectionManager.class)));
        SharedPrefs.getInstance(instance);
        // Starts the messaging connection manager for registered users when it is not already
        // running. API 26 and above require startForegroundService for this start.
        if (SharedPrefs.getBoolean("is_user_registered") && !isServiceRunning(MqttConnectionManager.class)) {
            try {
                Intent mqttManagerIntent = new Intent(instance, MqttConnectionManager.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(mqttManagerIntent);
                } else {
                    startService(mqttManagerIntent);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        ReportHelper.init(getApplicationContext());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    public static SpeechRecognizer getSpeechRecognizer() {
        return speechRecognizer;
    }
    /**
     * Matches the class name against each running service reported by ActivityManager.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
