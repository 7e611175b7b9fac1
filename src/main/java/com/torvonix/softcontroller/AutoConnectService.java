/*
 * Keeps a controller device reconnected: a broadcast receiver reacts to connection-state, network,
 * readiness and device-found broadcasts, and each scheduled job runs one ReconnectTask step. Both
 * paths walk the saved device list built by loadDevices. They share devices, currentIndex,
 * visitedCount and the attempt and retry counters, and they try each device a bounded number of
 * times before moving to the next. When every device has been tried, the walk resets and asks
 * AutoConnectScheduler for a later run. A CONNECTED broadcast cancels that schedule and stores the
 * device through AppSettings. On Android O and later the notification is refreshed; on older
 * versions it is cancelled or rebuilt directly.
 */
package com.torvonix.softcontroller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.screenwidget.NotificationHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class AutoConnectService extends JobService {

    final String serviceTag = "Service remote";
    final String serviceId = "service id";
    private String logTag = "autoConnect";

    /**
     * Per-device limit used while the app is in the background; in the foreground the limit comes
     * from AppSettings.getMaxConnRetries instead.
     */
    private static int maxAttempts = 2;
    /**
     * Saved devices in stored order, filled on demand by loadDevices and cleared on CONNECTED so a
     * later walk reads them again.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private AutoConnectScheduler connectionWatcher;
    private SoftController deviceManager;
    private AppForegroundTracker appStateMonitor;
    private NotificationManager notificationManager = null;
    private NotificationHelper screenWidgetNotifier;
    private AppSettings reconnectStore;
    /**
     * Background attempts made on devices[currentIndex]; set back to zero when the walk advances,
     * when it finishes and when a connection succeeds.
     */
    long attemptCount = 0;
    /**
     * Foreground counterpart of attemptCount, compared against getMaxConnRetries.
     */
    long retryCount = 0;
    /**
     * One-based count of devices visited in the current walk; it equals devices.size() on the last
     * device, which ends the walk. It starts at 1 because devices[0] is visited before any
     * advance.
     */
    int visitedCount = 1;
    /**
     * Index into devices of the device being tried, shared by the receiver and ReconnectTask; it
     * returns to 0 only when a walk ends.
     */
    int currentIndex = 0;

    /**
     * Runs on the main thread for the five actions registered in onCreate; the single outer catch
     * logs any exception, so a failure drops only that broadcast.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String strAction = intent.getAction();
                Integer iState;
                DeviceInfo deviceInfo;
                String dAddress;
                if (strAction.equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                    // A missing state extra is read as DISCONNECTED.
                    iState = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                    dAddress = intent.getStringExtra("INTENT_EXTRA_DEVICE_ADDRESS");
                    deviceInfo = intent.getExtras().getParcelable("INTENT_EXTRA_DEVICE_INFO");

                    // Resolves the device this broadcast is about: first the parcel in the intent,
                    // then the controller's current status, then a saved entry with the same
                    // address. If none matches, the last device already stored is kept.
                    if (deviceInfo != null) {
                        reconnectStore.setLastDevice(deviceInfo);
                    } else if (deviceManager.getDeviceStatus() != null) {
                        reconnectStore.setLastDevice(deviceManager.getDeviceStatus());
                    } else {
                        if (devices.isEmpty()) {
                            loadDevices();
                        }
                        for (DeviceInfo dInfo : devices) {
                            if (dInfo.address.equals(dAddress)) {
                                reconnectStore.setLastDevice(dInfo);
                                break;
                            }
                        }
                    }

                    if (reconnectStore.getLastDevice() != null) {
                        String lastName = reconnectStore.getLastDevice().name;
                        if (lastName != null) {
                            (!TextUtils.isEmpty(lastName.trim()) ? reconnectStore.getLastDevice().name : reconnectStore.getLastDevice().address).trim().isEmpty();
                        }
                    }

                    // fromValue maps the integer code back to the enum; states without a case
                    // below are ignored.
                    DeviceInfo.ConnectionState conState = DeviceInfo.ConnectionState.fromValue(iState);
                    switch (conState) {
                        case CONNECTING:
                            // On O and later the foreground notification stays and is only
                            // refreshed; older versions remove it while connecting.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                screenWidgetNotifier.refreshNotification();
                            } else {
                                NotificationHelper.cancelNotification();
                            }
                            break;
                        case CONNECTED:
                            try {
                                // The goal is met, so pending scheduled reconnect jobs are
                                // cancelled.
                                connectionWatcher.cancel();
                                if (!devices.isEmpty()) {
                                    devices.clear();
                                }
                                // The connected device is saved as the current device and as the
                                // previous device, and is added to the previously connected
                                // history.
                                deviceInfo = reconnectStore.getLastDevice();
                                if (deviceInfo != null) {
                                    reconnectStore.saveDevice(deviceInfo);
                                    reconnectStore.savePrevConnectedDevice(deviceInfo);
                                    reconnectStore.addPrevConnectedDevice(deviceInfo);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    screenWidgetNotifier.refreshNotification();
                                } else {
                                    // The pre-O path builds the notification lazily, creating the
                                    // builder and remote views only if they are absent, then posts
                                    // it under id 1, the same id startForeground uses.
                                    NotificationHelper notifier = screenWidgetNotifier;
                                    if (notifier.builder == null) {
                                        notifier.showNotification();
                                    }
                                    if (notifier.remoteViews == null) {
                                        notifier.remoteViews = notifier.buildRemoteViews(notifier.remoteConfig);
                                    }
                                    // Tapping the notification opens the main screen
                                    Intent launchIntent = new Intent(notifier.context, MainActivity.class);
                                    PendingIntent contentIntent = PendingIntent.getActivity(notifier.context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    notifier.builder.setContentIntent(contentIntent);
                                    notifier.builder.setCustomContentView(notifier.remoteViews);
                                    NotificationHelper.notificationManager.notify(1, notifier.builder.build());
                                }

                                // Clearing both counters gives each device a fresh budget on the
                                // next disconnect; currentIndex and visitedCount are left
                                // unchanged.
                                attemptCount = 0;
                                retryCount = 0;
                            } catch (Exception e) {
                                e.printStackTrace();

                                // If storing or notifying fails, the connection still stands, so
                                // the schedule and counters are reset the same way.
                                connectionWatcher.cancel();
                                attemptCount = 0;
                                retryCount = 0;
                            }

                            break;
                        case DISCONNECTED:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                screenWidgetNotifier.refreshNotification();
                            } else {
                                NotificationHelper.cancelNotification();
                            }

                            // Reason 0 starts a reconnect walk and 1 turns auto-reconnect off. A
                            // missing extra (-1) or any other value changes nothing beyond the
                            // notification update above.
                            int disconnectReason = intent.getIntExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", -1);
                            switch (disconnectReason) {
                                case 0:
                                    // When the stored auto flag is false, no walk runs and the
                                    // broadcast ends here.
                                    if (!reconnectStore.isAutoDisconnect()) {
                                        return;
                                    } else {
                                        reconnectStore.setAutoDisconnect(true);
                                    }
                                    DeviceInfo cDevice;
                                    // The walk runs only when the controller reports
                                    // isDeviceConnected and the foreground tracker exists.
                                    if (deviceManager.isDeviceConnected() && appStateMonitor != null) {
                                        // Walk the saved devices until one gets a connection attempt or all are exhausted
                                        while (true) {
                                            // The list is loaded on demand; an empty stored list
                                            // yields null, which ends the walk without scheduling
                                            // anything.
                                            cDevice = (devices.isEmpty() && !loadDevices()) ? null : devices.get(currentIndex);
                                            if (cDevice == null) {
                                                break;
                                            }

                                            // Background example with maxAttempts 2 and three
                                            // devices: device 0 is attempted on two separate
                                            // disconnects. On the third, attemptCount is 2 and
                                            // visitedCount is 1, so the walk advances to device 1
                                            // and attempts it in the same pass. Once device 2 is
                                            // exhausted, visitedCount equals 3, so the counters
                                            // reset and the scheduler takes over.
                                            if (appStateMonitor.isInBackground()) {
                                                if (attemptCount < maxAttempts) {
                                                    attemptCount++;
                                                    reconnectStore.setLastDevice(cDevice);
                                                    connectToAddress(cDevice.address);
                                                    break;
                                                } else if (visitedCount == devices.size()) {
                                                    attemptCount = 0;
                                                    currentIndex = 0;
                                                    visitedCount = 1;
                                                    connectionWatcher.scheduleNextConnect();
                                                    break;
                                                } else {
                                                    attemptCount = 0;
                                                    currentIndex++;
                                                    visitedCount++;
                                                }
                                            } else if (retryCount < reconnectStore.getMaxConnRetries()) {
                                                retryCount++;
                                                reconnectStore.setLastDevice(cDevice);
                                                connectToAddress(cDevice.address);
                                                break;
                                            } else if (visitedCount < devices.size()) {
                                                retryCount = 0;
                                                currentIndex++;
                                                visitedCount++;
                                            } else {
                                                retryCount = 0;
                                                currentIndex = 0;
                                                visitedCount = 1;
                                                connectionWatcher.scheduleNextConnect();
                                                reconnectStore.broadcastDisconnect();
                                                String name = cDevice.name;
                                                if (!TextUtils.isEmpty(name)) {
                                                    Toast.makeText(AutoConnectService.this, "Unable to connect to " + name, Toast.LENGTH_SHORT).show();
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    break;
                                case 1:
                                    // With the flag cleared, later reason-0 disconnects and
                                    // connectivity changes return early until an
                                    // INTENT_ACTION_DCM_READY broadcast sets it true again.
                                    reconnectStore.setAutoDisconnect(false);
                                    break;
                                default:
                                    break;
                            }

                            if (notificationManager != null) {
                                notificationManager.cancelAll();
                            }

                            break;
                    }
                } else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (!reconnectStore.isAutoDisconnect()) {
                        return;
                    } else if (deviceManager != null && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (deviceManager.getConnectionState() == DeviceInfo.ConnectionState.DISCONNECTED && networkInfo.isConnected() &&
                                deviceManager.isDeviceConnected()) {
                            reconnectStore.getPrevConnectedDevice();
                            // If the previous device's address is empty, no reconnect is started.
                            if (!reconnectStore.getPrevConnectedDevice().address.isEmpty()) {
                                // Starts a fresh walk: the counters are cleared and pending
                                // scheduled jobs are cancelled, because this attempt replaces
                                // them.
                                attemptCount = 0;
                                retryCount = 0;
                                connectionWatcher.cancel();
                                reconnectStore.setAutoDisconnect(true);

                                DeviceInfo lastDevice = reconnectStore.getPrevConnectedDevice();

                                // With no loaded list, the previous device is tried. Otherwise the
                                // first saved device whose address differs from it is chosen; if
                                // every entry matches, the stored last device stays as it was.
                                if (devices.isEmpty()) {
                                    reconnectStore.setLastDevice(lastDevice);
                                } else {

                                    for (DeviceInfo dInfo : devices) {
                                        if (!dInfo.address.equals(lastDevice.address)) {
                                            reconnectStore.setLastDevice(dInfo);
                                            break;
                                        }
                                    }
                                }

                                // A failing connect is only logged, so the analytics event below
                                // is still sent.
                                try {
                                    if (reconnectStore.getLastDevice() != null) {
                                        deviceManager.connectDevice(reconnectStore.getLastDevice().address);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Example: three saved devices with the app in the background give
                                // AUTO_RECONNECT|3|DEVICE_CONNECTIVITY_CHANGE|BACKGROUND.
                                AnalyticsTracker.getInstance().sendConnectivityLayoutEvent(
                                        "AUTO_RECONNECT|" + (devices.isEmpty() ? 0 : devices.size()) + "|" + "DEVICE_CONNECTIVITY_CHANGE|" + (appStateMonitor.inForeground ? "FOREGROUND" : "BACKGROUND"));
                            }
                        }
                    }
                }

                else if (strAction.equals("INTENT_ACTION_DCM_NOT_READY"))
                {
                    // While the manager is not ready, no scheduled reconnect runs.
                    connectionWatcher.cancel();
                }
                else if (strAction.equals("INTENT_ACTION_DCM_READY"))
                {
                    // Starts a walk the same way as the connectivity branch, but without network
                    // checks or analytics. It sets auto-reconnect true even if reason 1 had turned
                    // it off.
                    reconnectStore.getPrevConnectedDevice();
                    if (!reconnectStore.getPrevConnectedDevice().address.isEmpty()) {
                        reconnectStore.setAutoDisconnect(true);
                        attemptCount = 0;
                        retryCount = 0;
                        connectionWatcher.cancel();
                        DeviceInfo lastDevice = reconnectStore.getPrevConnectedDevice();

                        if (devices.isEmpty()) {
                            reconnectStore.setLastDevice(lastDevice);
                        } else {

                            for (DeviceInfo dInfo : devices) {
                                if (!dInfo.address.equals(lastDevice.address)) {
                                    reconnectStore.setLastDevice(dInfo);
                                    break;
                                }
                            }
                        }

                        try {
                            if (reconnectStore.getLastDevice() != null) {
                                deviceManager.connectDevice(reconnectStore.getLastDevice().address);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                else
                {
                    if (strAction.equals("INTENT_ACTION_DEVICE_FOUND"))
                    {
                        // Found devices only refresh the names of entries already loaded; they
                        // never add to the list.
                        if (devices.isEmpty()) {
                            return;
                        }

                        DeviceInfo foundDevice = intent.getExtras().getParcelable("INTENT_EXTRA_DEVICE_INFO");
                        if (foundDevice == null) {
                            return;
                        }

                        // Matching relies on DeviceInfo.equals.
                        if (devices.contains(foundDevice)) {
                            (devices.get(devices.indexOf(foundDevice))).name = foundDevice.name;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // All three collaborators come from getInstance, so this service works with the same
        // controller, tracker and settings objects that those methods return elsewhere in the app.
        deviceManager = SoftController.getInstance(AutoConnectService.this);
        appStateMonitor = AppForegroundTracker.getInstance(getApplication());
        reconnectStore = AppSettings.getInstance(getApplicationContext());

        // These five actions drive the receiver, which stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        filter.addAction("INTENT_ACTION_DEVICE_FOUND");
        filter.addAction("INTENT_ACTION_DCM_NOT_READY");
        filter.addAction("INTENT_ACTION_DCM_READY");

        registerStateReceiver(filter);
        this.connectionWatcher = AutoConnectScheduler.getInstance(this);
        screenWidgetNotifier = NotificationHelper.attach(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On O and later the service is promoted to the foreground with notification id 1, the
        // same id the pre-O path in the receiver posts under.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper notifier = screenWidgetNotifier;
                notifier.showNotification();

                startForeground(1, notifier.builder.build());
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Runs one reconnect step per job. get() waits for the task, so the step has finished when
     * this returns, and false tells the scheduler the job is done.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // The list is loaded first so the device count in the analytics event reflects the
            // saved devices.
            if (devices != null && devices.isEmpty()) {
                loadDevices();
            }

            // Example event: two saved devices with the app in front give
            // AUTO_RECONNECT|2|TIMER|FOREGROUND.
            AnalyticsTracker.getInstance().sendConnectivityLayoutEvent(
                    "AUTO_RECONNECT|" + (devices.isEmpty() ? 0 : devices.size()) + "|" + "TIMER|" + (appStateMonitor.inForeground ? "FOREGROUND" : "BACKGROUND"));

            // onStartJob runs on the main thread, as the receiver does, so blocking here keeps the
            // receiver from changing the shared counters while the task walks them.
            new ReconnectTask().execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the notification and the receiver registration and cancels scheduled jobs, so
        // none of them outlives the service.
        NotificationHelper.cancelNotification();

        if (this.stateReceiver != null) {
            unregisterReceiver(this.stateReceiver);
        }
        connectionWatcher.cancel();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (deviceManager != null) {
                // Swiping the app away releases the controller; on O and later the foreground
                // notification is also removed before the service stops itself.
                deviceManager.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionWatcher.cancel();
                stopForeground(true);
            }
            this.stopSelf();
            super.onTaskRemoved(rootIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One reconnect step, run off the main thread. When the controller is DISCONNECTED, it walks
     * devices with the same rules as the receiver's reason-0 branch and returns true. In any other
     * state it cancels scheduled jobs and returns false.
     */
    final class ReconnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... voids) {
            DeviceInfo cDevice;
            boolean flag;

            if (deviceManager.getConnectionState() == DeviceInfo.ConnectionState.DISCONNECTED) {
                flag = true;
                // flag stays true, so the loop ends only at a break: a connect attempt, a finished
                // walk or an empty list.
                do {
                    cDevice = (devices.isEmpty() && !loadDevices()) ? null : devices.get(currentIndex);
                    if (cDevice != null) {

                        if (appStateMonitor.isInBackground()) {
                            if (attemptCount < maxAttempts) {
                                attemptCount++;
                                reconnectStore.setLastDevice(cDevice);
                                connectToAddress(cDevice.address);
                                break;
                            } else if (visitedCount == devices.size()) {
                                attemptCount = 0;
                                currentIndex = 0;
                                visitedCount = 1;
                                connectionWatcher.scheduleNextConnect();
                                break;
                            } else {
                                attemptCount = 0;
                                currentIndex++;
                                visitedCount++;
                            }
                        } else if (retryCount < reconnectStore.getMaxConnRetries()) {
                            retryCount++;
                            reconnectStore.setLastDevice(cDevice);
                            connectToAddress(cDevice.address);
                            break;
                        } else if (visitedCount < devices.size()) {
                            retryCount = 0;
                            currentIndex++;
                            visitedCount++;
                        } else {
                            retryCount = 0;
                            currentIndex = 0;
                            visitedCount = 1;
                            connectionWatcher.scheduleNextConnect();
                            reconnectStore.broadcastDisconnect();
                            final String name = cDevice.name;
                            if (!TextUtils.isEmpty(name)) {
                                // Toasts need a looper, so show it on the main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AutoConnectService.this, "Unable to connect to " + name, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                } while (flag);

                flag = true;
            } else {
                // Any state other than DISCONNECTED needs no further scheduled steps.
                connectionWatcher.cancel();
                flag = false;
            }

            return flag;
        }
    }

    /**
     * Rebuilds devices from AppSettings.getPrevConnList. Clearing first means repeated calls
     * replace the list instead of appending to it. Returns false and leaves the list empty when
     * the stored string is empty.
     */
    private boolean loadDevices() {
        if (devices != null) {
            devices.clear();
        }
        String prevConnList = reconnectStore.getPrevConnList();
        if (prevConnList.isEmpty())
            return false;

        // Entries are "address" ":" "name" pairs joined by "," separators
        String prevDevices[] = prevConnList.split(" \",\" ");

        for (String prevDevice : prevDevices) {
            // Each entry must hold both parts, since device[1] is read unconditionally; the name
            // is used as stored.
            String device[] = prevDevice.split(" \":\" ");
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.address = device[0].toString();
            deviceInfo.name = device[1];
            devices.add(deviceInfo);
        }
        return true;
    }

    private void connectToAddress(String address) {
        deviceManager.connectDevice(address);
    }

    private void registerStateReceiver(IntentFilter filter) {
        // API 33 is the first level where registerReceiver takes an export flag as a third
        // argument.
        if (Build.VERSION.SDK_INT >= 33) {
            // Context.RECEIVER_NOT_EXPORTED (API 33): only this app and the system may deliver these actions
            registerReceiver(this.stateReceiver, filter, 0x4);
        } else {
            registerReceiver(this.stateReceiver, filter);
        }
    }

}
