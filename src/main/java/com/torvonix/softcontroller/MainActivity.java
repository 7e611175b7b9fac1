/*
 * Runs the controller screen. onCreate loads stored settings into static SoftController and
 * AppSettings fields, attaches one OttFragment to content_frame, and registers four broadcast
 * receivers: two through LocalBroadcastManager and two system-wide behind the device-state
 * permission. The receivers turn connection, network and analytics broadcasts into calls on the
 * shared SoftController singleton, the DLNA cast listener and controllerListener. This class never
 * assigns controllerListener, so every call to it is null-guarded. On pause or focus loss the
 * lifecycle callbacks stop key repeat and voice, on resume they try to reconnect to the last
 * device, and onDestroy unregisters the receivers and ends the process.
 */
package com.torvonix.softcontroller;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.softcontroller.x18thparallelsc_epg.EPGActivityManager;
import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.CastListener;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.messages.StreamManager;
import com.torvonix.registry.Registry;
import com.torvonix.report.ReportHelper;
import com.torvonix.screensaver.ScreensaverManager;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.listener.ControllerListener;
import com.torvonix.softcontroller.listener.RefreshListener;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.ToastOverlay;
import com.torvonix.softcontroller.screenwidget.NotificationHelper;
import com.torvonix.softcontroller.ott.OttFragment;
import com.torvonix.third_party_apps.ThirdPartyAppsManager;
import com.torvonix.wifi_setting_transfer.AppResourceIds;
import com.torvonix.wifi_setting_transfer.AppWifiManager;
import com.torvonix.wifi_setting_transfer.DismissDialogListener;
import com.torvonix.wifi_setting_transfer.DismissAndOpenListener;

import java.util.Iterator;

/**
 * Besides the lifecycle callbacks, the class implements RefreshListener, whose onChanged callback
 * only reapplies the immersive window flags.
 */
public class MainActivity extends AppCompatActivity implements RefreshListener {
    /**
     * Set only by the CONNECTIVITY_CHANGE branch: true when the active network is Wi-Fi, false
     * when it is any other non-Bluetooth type or there is none.
     */
    private boolean wifiConnected;
    private CastListener mediaCastManager;
    private ThirdPartyAppsManager thirdPartyAppsManager;
    EPGActivityManager epgManager;
    private AppWifiManager wifiSettingsDialog;
    private ScreensaverManager screensaverController;
    private AppSettings deviceSettings;
    public ControllerListener controllerListener;
    /**
     * onCreate assigns this before any receiver is registered, so the receivers dereference it
     * directly. onResume fetches it again if it is null.
     */
    SoftController connectionManager;

    BluetoothAdapter bluetoothAdapter;
    AppForegroundTracker assetBundleLoader;
    /**
     * cancel() is called when the box reports it is not ready, when a connection completes, and in
     * onResume before a direct reconnect.
     */
    AutoConnectScheduler remoteStatusNotifier;
    /**
     * Handles local broadcasts. The three analytics actions are forwarded only while the device is
     * ready, so nothing is reported while disconnected. The button event also carries the
     * connected device's name.
     */
    BroadcastReceiver remoteButtonReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(intent.getAction());
            if (intent.getAction().equals("intent_button_action")) {
                if (connectionManager.isDeviceReady()) {
                    stringBuilder = new StringBuilder("Data : ");
                    stringBuilder.append(intent.getStringExtra("name"));
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendButtonInfoEvent(connectionManager.getDeviceStatus().name, intent.getStringExtra("name"));
                }
            } else if (intent.getAction().equals("intent_screen_display")) {
                if (connectionManager.isDeviceReady()) {
                    stringBuilder = new StringBuilder("Data : ");
                    stringBuilder.append(intent.getStringExtra("name"));
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendScreenView(intent.getStringExtra("name"));
                }
            } else if (intent.getAction().equals("intent_failure_action")) {
                if (connectionManager.isDeviceReady()) {
                    stringBuilder = new StringBuilder("Data : ");
                    stringBuilder.append(intent.getStringExtra("name"));
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendFailureEvent(intent.getStringExtra("name"));
                }
            } else if (intent.getAction().equals("intent_insert_immersive_mode")) {
                // Posted to the UI thread so the window's system UI flags are changed from that
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        setImmersiveMode();
                    }
                });
            }
        }
    };
    private final String logTag = "MainActivity";
    private AudioManager audioManager = null;
    String vibrateOnRemoteKey = "vibrate_on_remote";
    String vibrateOnGamepadKey = "vibrate_on_gamepad";
    String voiceNoDelayKey = "voice_no_delay";
    String onboardingSeenKey = "onboarding_seen";
    String settingsPrefKey = "settings_pref";
    FrameLayout contentFrame = null;
    View overlayView;
    String[] pendingPermissions = null;
    private OttFragment gamepadFragment;
    final String btSupportedKey = "isBTSupported";
    boolean isExiting = false;
    private boolean isPaused = false;
    /**
     * Filters side-menu entries before they reach controllerListener. Share-on-TV and EPG entries
     * can be dropped, and every other label passes through unchanged.
     */
    private BroadcastReceiver sideMenuReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String menuLabel;
            if (intent.getAction().equals("action-add-side-menu-item")) {
                menuLabel = intent.getStringExtra("menu-label");

                // Share on TV is offered only when the connected box's version meets the minimum
                // from VendorProperties.
                if (menuLabel.equals(getString(R.string.share_on_tv)) && !MainActivity.this.connectionManager.isVersionAtLeast(VendorProperties.getShareOnTvMinVersion())) {
                    return;
                }
                // The EPG entry is dropped while a controller exists but its device is not ready.
                // With no controller at all, it is forwarded.
                if (menuLabel.equals(getString(R.string.epg)) && MainActivity.this.connectionManager != null && !MainActivity.this.connectionManager.isDeviceReady()) {
                    return;
                }

                if (controllerListener != null) {
                    controllerListener.onAddMenuItem(intent);
                }
            }
        }
    };
    /**
     * Receives gamepad tracking and action broadcasts system-wide. Only senders holding the
     * permission given at registration reach it.
     */
    private BroadcastReceiver gamepadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("INTENT_ACTION_TRACKER_GAMEPAD_LAUNCHED")) {
                AnalyticsTracker.getInstance();
                AnalyticsTracker.sendScreenView("Gamepad Screen");
            } else if (intent.getAction().equals("INTENT_ACTION_TRACKER_GAMEPAD_LAYOUT")) {
                // -1 is both the default and the "no layout" marker, so a missing extra sends no
                // layout event.
                int layoutId = intent.getIntExtra("INTENT_EXTRA_GAMEPAD_LAYOUT_ID", -1);
                if (layoutId != -1) {
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendGamepadLayoutEvent(layoutId);
                }
            } else if (intent.getAction().equals("INTENT_ACTION_TRACKER_ASSET_BUNDLE")) {
                String eventName = intent.getStringExtra("event");
                AnalyticsTracker.getInstance();
                AnalyticsTracker.sendAssetBundleEvent(eventName);
            } else if (intent.getAction().equals("INTENT_ACTION_TRACKER_GAMEPAD_BUTTON")) {
                if (connectionManager.isDeviceReady()) {
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendButtonInfoEvent(connectionManager.getDeviceStatus().name, intent.getStringExtra("INTENT_EXTRA_GAMEPAD_BUTTON_NAME"));
                }
            } else if (intent.getAction().equals("INTENT_ACTION_GAMEPAD_PRESSED")) {
                // A gamepad press asks SoftController to open its default gamepad layout.
                MainActivity.this.connectionManager.launchGamepadDefault();
            } else if (intent.getAction().equals("INTENT_ACTION_NOT_IMPLEMENTED")) {
                Toast.makeText(MainActivity.this, "This feature is coming soon...", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Central handler for box connection, network and box-info broadcasts. The outer try catches
     * an exception from any branch and prints it, so a malformed broadcast ends only that branch.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            try {
                String str = "Intent :: ";
                StringBuilder stringBuilder = new StringBuilder(str);
                stringBuilder.append(intent.getAction());
                // The box's Bluetooth service is not up yet: the user is told, the link is dropped
                // and any scheduled auto-connect is cancelled.
                if (intent.getAction().equals("intent_stb_not_ready")) {
                    Toast.makeText(MainActivity.this, "BT service is not ready on STB, please try after some time", Toast.LENGTH_SHORT).show();
                    connectionManager.disconnectDevice();
                    remoteStatusNotifier.cancel();
                } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // Bluetooth network changes are ignored
                    if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_BLUETOOTH) {
                        // No network, or a non-Wi-Fi one, marks Wi-Fi as lost and tells the cast
                        // listener.
                        if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            wifiConnected = false;
                            mediaCastManager.onConnectionChanged(wifiConnected);
                        } else {
                            // On Wi-Fi the handler resets the cast listener, stops cast UI in the
                            // listener and clears its voice query with null. It then reports the
                            // connection and asks the controller for pairing again.
                            wifiConnected = true;
                            mediaCastManager.onStartFailed();
                            
                            if (controllerListener != null) {
                                controllerListener.onCastStopped(true);
                                controllerListener.onVoiceQuery(null);
                            }
                            
                            mediaCastManager.onConnectionChanged(wifiConnected);
                            connectionManager.requestPairing();
                        }
                    }
                } else if (intent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                    // isExiting is set by the exit dialog's Yes button. Later state changes are
                    // ignored so no toast or orientation change happens while the activity
                    // finishes.
                    if (isExiting) {
                        return;
                    }

                    // Only reason 1 shows the "Disconnected from" toast. Any other reason,
                    // including the -1 default, disconnects silently.
                    int deviceDisconnectReason = intent.getIntExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", -1);
                    str = "";
                    // The label comes from the last device's name, or its address when the name is
                    // empty, and is then passed through mapAppAlias. For example, a device with an
                    // empty name and address X gives mapAppAlias(X). If the mapped text is empty,
                    // "Set-Top-Box" is used.
                    if (AppSettings.getLastDevice() != null) {
                        if (!TextUtils.isEmpty(AppSettings.getLastDevice().name)) {
                            
                            str = AppSettings.getLastDevice().name;
                        } else {
                            str = AppSettings.getLastDevice().address;
                        }
                    }

                    str = connectionManager.mapAppAlias(str);
                    if (TextUtils.isEmpty(str)) {
                        str = "Set-Top-Box";
                    }
                    // A broadcast without the state extra defaults to the DISCONNECTED code and is
                    // handled as a disconnect.
                    Integer state = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);

                    stringBuilder = new StringBuilder();
                    stringBuilder.append("INTENT_ACTION_CONNECTION_STATE_CHANGED:state ");
                    stringBuilder.append(state);
                    stringBuilder.append(" isConnected :: ");
                    stringBuilder.append(connectionManager.isDeviceReady());

                    // str is reassigned in this method, so the label is copied to a final local
                    // that the UI-thread runnable can capture.
                    final String label = str;
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("Inside runOnUI :: ");
                            stringBuilder.append(state);
                            // Only the three listed states are acted on. Any other value falls to
                            // default and does nothing.
                            switch (DeviceInfo.ConnectionState.fromValue(state)) {
                                case DISCONNECTED:
                                    // Clears the stored connected flag, reports the disconnect and
                                    // locks the screen to portrait before notifying the listener.
                                    AppSettings.setConnected(false);
                                    AnalyticsTracker.getInstance();
                                    AnalyticsTracker.sendConnectivityEvent("disconnected");
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    if (deviceDisconnectReason == 1) {
                                        Toast.makeText(MainActivity.this, "Disconnected from " + label, Toast.LENGTH_SHORT).show();
                                    }
                                    if (controllerListener != null) {
                                        controllerListener.onDisconnected();
                                    }
                                    // Any open Wi-Fi transfer dialog is dismissed, because it
                                    // applies only to a connected box.
                                    if (MainActivity.this.wifiSettingsDialog != null) {
                                        wifiSettingsDialog.dismissDialog();
                                        return;
                                    }
                                    break;
                                case CONNECTING:
                                    // While connecting, the screen goes back to portrait, the
                                    // listener gets onConnectionFailed and any Wi-Fi transfer
                                    // dialog is closed.
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    if (controllerListener != null) {
                                        controllerListener.onConnectionFailed();
                                    }
                                    
                                    if (wifiSettingsDialog != null) {
                                        wifiSettingsDialog.dismissDialog();
                                    }
                                    
                                    break;
                                case CONNECTED:
                                    // A CONNECTED state is acted on only if the controller also
                                    // reports the device ready. Otherwise it breaks out and does
                                    // nothing.
                                    if (MainActivity.this.connectionManager.isDeviceReady()) {
                                        // Cancels and then reissues the pairing request for the
                                        // new connection.
                                        connectionManager.cancelPairing();
                                        connectionManager.requestPairing();
                                        AnalyticsTracker.getInstance();
                                        AnalyticsTracker.sendConnectivityEvent("connected");

                                        if (controllerListener != null) {
                                            controllerListener.onConnected();
                                        }

                                        Toast.makeText(MainActivity.this, "Connected to " + label, Toast.LENGTH_SHORT).show();
                                        // A connection is up, so pending auto-connect attempts are
                                        // cancelled.
                                        remoteStatusNotifier.cancel();
                                        try {
                                            // Same version gate as the intent_stb_info branch. A
                                            // supported box gets another pairing request and a
                                            // cast-listener reset, while an older one has casting
                                            // stopped and the share menu removed. The inner catch
                                            // lets the EPG and screensaver steps run even if this
                                            // part throws.
                                            if (MainActivity.this.connectionManager.isVersionAtLeast(VendorProperties.getShareOnTvMinVersion())) {
                                                connectionManager.requestPairing();
                                                mediaCastManager.onStreamingError();
                                            } else {
                                                if (controllerListener != null) {
                                                    controllerListener.onCastStopped(true);
                                                    controllerListener.onRemoveShareMenu();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // After a connection, the EPG manager sends its intent and
                                        // the screensaver adds its menu entry. Either step is
                                        // skipped if its manager is null.
                                        if (epgManager != null) {
                                            epgManager.sendIntent();
                                        }
                                        if (screensaverController != null) {
                                            screensaverController.addMenuItem();
                                            return;
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                        }
                    });
                } else if (intent.getAction().equals("INTENT_ACTION_LAYOUT_CHANGE_REQUESTED")) {
                    // A layout change implies a live connection, so the connected flag is set
                    // before the device info string goes to the listener.
                    AppSettings.setConnected(true);

                    String deviceInfo = intent.getStringExtra("INTENT_EXTRA_DEVICE_INFO");

                    if (controllerListener != null) {
                        controllerListener.onAppSelected(deviceInfo);
                    }
                } else if (intent.getAction().equals("intent_network_info")) {
                    stringBuilder = new StringBuilder("Received :: INTENT_NETWORK_INFO :: ");
                    stringBuilder.append(intent.getStringExtra("configStr"));
                    str = intent.getStringExtra("configStr");
                    if (!TextUtils.isEmpty(str)) {
                        if (str.contains("/")) {
                            str = str.split("/")[1];
                        }
                        // The address is shared three ways: StreamManager's deviceIp, the
                        // screensaver's serviceName, and the listener's voice query.
                        StreamManager init = StreamManager.init(getApplicationContext());
                        if (init != null) {
                            init.deviceIp = str;
                        }
                        screensaverController.serviceName = str;

                        if (controllerListener != null) {
                            controllerListener.onVoiceQuery(str);
                        }
                    }

                    AppWifiManager.getInstance(MainActivity.this);
                    // The Wi-Fi transfer prompt is shown only when the box's version supports it,
                    // the foreground flag is still false and the box sent an empty configStr.
                    if (MainActivity.this.connectionManager.isVersionAtLeast(VendorProperties.getWifiTransferMinVersion()) && !MainApplication.appInForeground && TextUtils.isEmpty(intent.getStringExtra("configStr"))) {
                        AppWifiManager appWifiManager = MainActivity.this.wifiSettingsDialog;
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(appWifiManager.context);
                            // The dialog cannot be cancelled, so the user must choose Yes or No.
                            // Each button's listener gets the manager, and the dialog is stored on
                            // it so that listener can dismiss it.
                            builder.setCancelable(false);
                            builder.setTitle(appWifiManager.context.getString(AppResourceIds.string.wifi_dialog_title));
                            builder.setMessage(appWifiManager.context.getString(AppResourceIds.string.wifi_dialog_msg));
                            builder.setNegativeButton(appWifiManager.context.getString(AppResourceIds.string.wifi_dialog_btn_no), new DismissDialogListener(appWifiManager));
                            builder.setPositiveButton(appWifiManager.context.getString(AppResourceIds.string.wifi_dialog_btn_yes), new DismissAndOpenListener(appWifiManager));
                            appWifiManager.dialog = builder.create();
                            appWifiManager.dialog.show();
                        } catch (Exception e) {
                            StringBuilder stringBuilder2 = new StringBuilder("Exception :: ");
                            stringBuilder2.append(e.getMessage());
                            Log.e(logTag, stringBuilder2.toString(), e);
                        }
                    }
                    // Set after every network-info broadcast, so later broadcasts skip the prompt
                    // while the flag stays true.
                    MainApplication.appInForeground = true;
                } else if (intent.getAction().equals("intent_multi_device_change_info")) {
                    if (controllerListener != null) {
                        controllerListener.onSCStateChange();
                    }
                } else if (intent.getAction().equals("intent_stb_info")) {
                    try {
                        // Version gate for the share feature: pairing plus a cast-listener reset
                        // when supported, otherwise stop casting and remove the share menu.
                        if (connectionManager.isVersionAtLeast(VendorProperties.getShareOnTvMinVersion())) {
                            connectionManager.requestPairing();
                            mediaCastManager.onStreamingError();
                        } else {
                            if (controllerListener != null) {
                                controllerListener.onCastStopped(true);
                                controllerListener.onRemoveShareMenu();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A not-ready report is passed to the listener as a disconnect.
                    if (intent.getAction().equals("INTENT_ACTION_DCM_NOT_READY")) {
                        if (controllerListener != null) {
                            controllerListener.onDisconnected();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The whole setup runs inside one try. An exception is logged and leaves the activity with
     * whatever steps had already completed.
     */
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);

            // Analytics is initialised first because later steps and the receivers send events
            // through it.
            AnalyticsTracker.init(getApplicationContext());
            setImmersiveMode();

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            assetBundleLoader = AppForegroundTracker.getInstance(getApplication());
            remoteStatusNotifier = AutoConnectScheduler.getInstance(this);
            connectionManager = SoftController.getInstance(this);
            deviceSettings  = AppSettings.getInstance(getApplicationContext());

            // VendorProperties is loaded before any receiver is registered, because several
            // branches compare the box version with its minimums.
            VendorProperties.load2(getApplicationContext());
            // A layout already held by the singleton is kept. Only a null one is filled from the
            // saved menu model.
            if (connectionManager.currentLayout == null) {
                connectionManager.currentLayout = deviceSettings.getMenuModel();
            }

            if (connectionManager != null) {
                // Layout type 0 is set here and again in onResume.
                connectionManager.currentLayoutType = 0;
            }
            // Settings come from the private "settings_pref" file. The vibrate keys default to
            // true and the voice delay key to false.
            SharedPreferences sharedPreferences = getSharedPreferences(settingsPrefKey, Context.MODE_PRIVATE);

            // Each assignment inside the call stores the preference in AppSettings and passes the
            // same value to SoftController. The gamepad key feeds setDebugMode and the remote key
            // feeds setTestMode.
            SoftController.setDebugMode(AppSettings.vibrateOnGamepad = sharedPreferences.getBoolean(vibrateOnGamepadKey, true));
            SoftController.setTestMode(AppSettings.vibrateOnRemote = sharedPreferences.getBoolean(vibrateOnRemoteKey, true));
            AppSettings.voiceNoDelay = sharedPreferences.getBoolean(voiceNoDelayKey, false);
            // The stored sensitivity steps, as SettingsActivity applies them (step + 1).
            SoftController.setAccessMode(sharedPreferences.getInt("touchpad_sensitivity", 2) + 1);
            // With no stored values, touchpad sensitivity defaults to 2 and becomes 3, and
            // accelerometer sensitivity defaults to 5 and becomes 6.
            SoftController.setTuningLevel(sharedPreferences.getInt("accelerometer_sensitivity", 5) + 1);

            gamepadFragment = (OttFragment) OttFragment.newInstance();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Preloads the system sound effects so the first key click does not wait for them to
            // load.
            audioManager.loadSoundEffects();
            setContentView(R.layout.softcontroller_main);

            contentFrame = (FrameLayout) findViewById(R.id.content_frame);
            overlayView = findViewById(R.id.empty_overlay_view);
            // Tapping the overlay restores full-screen, re-hides the system bars, removes the
            // overlay and asks the listener to hide the keyboard.
            overlayView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setImmersiveMode();
                    overlayView.setVisibility(View.GONE);
                    if (controllerListener != null) {
                        controllerListener.onHideKeyboard();
                    }
                }
            });

            boolean addFragment = false;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Add the fragment only if it is not attached yet
            if (gamepadFragment != null) {
                // After the activity is recreated the FragmentManager restores an OttFragment by
                // itself. Adding the new instance as well would stack two gamepads in
                // content_frame, so the new one is added only when none is attached.
                Fragment existingFragment = null;
                Iterator<Fragment> iterator = getSupportFragmentManager().getFragments().iterator();
                while (iterator.hasNext()) {
                    Fragment fragment = iterator.next();
                    if (fragment instanceof OttFragment) {
                        existingFragment = fragment;
                        break;
                    }
                }
                if (existingFragment == null) {
                    addFragment = true;
                }
                if (addFragment) {
                    transaction.add(R.id.content_frame, gamepadFragment);
                }
            }
            // Committed even when nothing was added, which leaves the transaction empty.
            transaction.commit();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action-add-side-menu-item");
            android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(sideMenuReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction("INTENT_ACTION_TRACKER_GAMEPAD_LAUNCHED");
            intentFilter.addAction("INTENT_ACTION_TRACKER_GAMEPAD_LAYOUT");
            intentFilter.addAction("INTENT_ACTION_TRACKER_ASSET_BUNDLE");
            intentFilter.addAction("INTENT_ACTION_TRACKER_GAMEPAD_BUTTON");
            intentFilter.addAction("INTENT_ACTION_GAMEPAD_PRESSED");
            intentFilter.addAction("INTENT_ACTION_NOT_IMPLEMENTED");
            // Requiring the permission limits which apps' broadcasts can reach the gamepad
            // receiver.
            registerReceiver(gamepadReceiver, intentFilter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);

            setImmersiveMode();

            StringBuilder stringBuilder2 = new StringBuilder("MainActivity onCreate() : After : ");
            stringBuilder2.append(System.currentTimeMillis());

            mediaCastManager  = DlnaManager.getInstance(this);
            thirdPartyAppsManager  = ThirdPartyAppsManager.getInstance(getApplicationContext());
            getApplicationContext();
            Registry.getInstance();

            epgManager = EPGActivityManager.getInstance(getApplicationContext());
            wifiSettingsDialog = AppWifiManager.getInstance(this);
            ReportHelper.init(getApplicationContext());

            screensaverController = ScreensaverManager.getInstance(getApplicationContext());
            intentFilter = new IntentFilter();
            intentFilter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
            intentFilter.addAction("INTENT_ACTION_LAYOUT_CHANGE_REQUESTED");
            intentFilter.addAction("intent_network_info");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("intent_multi_device_change_info");
            intentFilter.addAction("intent_stb_info");
            intentFilter.addAction("INTENT_ACTION_DCM_READY");
            intentFilter.addAction("INTENT_ACTION_DCM_NOT_READY");
            intentFilter.addAction("intent_stb_not_ready");
            // Registered only after the cast, EPG, Wi-Fi dialog and screensaver managers are
            // assigned, because its branches call them.
            registerReceiver(connectionReceiver, intentFilter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);

            ToastOverlay.getInstance().init(getApplicationContext());

            intentFilter = new IntentFilter();
            intentFilter.addAction("intent_button_action");
            intentFilter.addAction("intent_screen_display");
            intentFilter.addAction("intent_failure_action");
            intentFilter.addAction("intent_insert_immersive_mode");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(remoteButtonReceiver, intentFilter);

            getApplicationContext();
            // From API 23, coarse location must be granted at runtime before discovery. 0 is
            // PERMISSION_GRANTED, and request code 1 is matched in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
                } else {
                    connectOrDiscover();
                }
            } else {
                connectOrDiscover();
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * With no ready device, this opens the discovery screen and forwards the launching intent's
     * pairing-required flag, which defaults to false. Otherwise it shows the controller layout
     * directly.
     */
    private void connectOrDiscover() {
        if (!connectionManager.isDeviceReady()) {
            boolean pairingRequired = getIntent().getBooleanExtra("INTENT_ACTION_PAIRING_REQUIRED", false);
            Intent intent = new Intent(this, DeviceDiscoveryActivity.class);
            intent.putExtra("INTENT_ACTION_PAIRING_REQUIRED", pairingRequired);
            startActivity(intent);
            return;
        }
        connectionManager.showLayout(true);
    }

    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        // The grant results are not checked, so discovery or the layout continues whether location
        // was granted or denied.
        if (i == 1) {

            connectOrDiscover();
        }
    }

    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance();
        AnalyticsTracker.sendScreenView("Main Remote Screen");
    }

    /**
     * Teardown stops the toast overlay's worker, disconnects a ready device, stops casting,
     * unregisters all four receivers, and resets the cast listener and the notification. The catch
     * ensures the process is still killed if any step throws.
     */
    public void onDestroy() {
        try {
            ToastOverlay messageOverlay = ToastOverlay.getInstance();
            // Clearing shown and interrupting the worker stops the overlay thread before its text
            // view is emptied.
            messageOverlay.shown = false;
            if (messageOverlay.worker != null) {
                messageOverlay.worker.interrupt();
            }

            messageOverlay = ToastOverlay.getInstance();
            if (messageOverlay.messageView != null) {
                messageOverlay.messageView.setText("");
            }

            if (connectionManager != null && connectionManager.isDeviceReady()) {
                connectionManager.disconnectDevice();
            }

            if (controllerListener != null) {
                controllerListener.onCastStopped(false);
            }

            if (remoteButtonReceiver != null) {
                android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(remoteButtonReceiver);
            }

            if (connectionReceiver != null) {
                unregisterReceiver(connectionReceiver);
            }

            if (gamepadReceiver != null) {
                unregisterReceiver(gamepadReceiver);
            }

            if (sideMenuReceiver != null) {
                android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(sideMenuReceiver);
            }

            if (mediaCastManager != null) {
                mediaCastManager.onNetworkError();
            }

            // attach supplies the context that cancelNotification needs, so it must come first.
            NotificationHelper.attach(getApplicationContext());
            NotificationHelper.cancelNotification();
        } catch (Exception e) {
            Log.e(logTag, "onDestroy Exception:", e);
        }

        // Ending the process discards every singleton used above, so the next launch rebuilds them
        // through onCreate.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onResume : ");
        stringBuilder.append(getResources().getConfiguration().orientation);
        // Guards against a null controller left by an exception in onCreate before it was
        // assigned.
        if (connectionManager == null) {
            connectionManager = SoftController.getInstance(getApplicationContext());
        }

        isPaused = false;

        if (connectionManager != null) {
            connectionManager.currentLayoutType = 0;
        }

        // Reconnects only when fully disconnected, the auto-disconnect setting is on and no device
        // is ready. The scheduled auto-connect is cancelled first, then the last device's address
        // is connected directly, and a failure is printed without ending resume.
        if (connectionManager.getConnectionState() == DeviceInfo.ConnectionState.DISCONNECTED && deviceSettings.isAutoDisconnect() && !connectionManager.isDeviceReady()) {
            remoteStatusNotifier.cancel();
            try {

                if (AppSettings.getLastDevice() != null) {
                    connectionManager.connectDevice(AppSettings.getLastDevice().address);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        setImmersiveMode();
    }

    public void onPause() {
        try {
            super.onPause();
            isPaused = true;

            if (controllerListener != null) {
                controllerListener.onStopRepeat();
            }

            suspendController();
        } catch (Exception e) {
            Log.e(this.logTag, "Exception", e);
        }
    }

    /**
     * Losing window focus, for example to a dialog or the notification shade, also stops repeating
     * keys and voice input.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            suspendController();
        }
    }

    public void onStop() {
		try {
			super.onStop();
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back first closes an open voice overlay. Otherwise it asks before exiting.
     */
    public void onBackPressed() {
        if (controllerListener != null && controllerListener.isVoiceOverlayShowing()) {
            suspendController();
            controllerListener.onVoiceCancelled();
            return;
        }

        String message = getString(R.string.exit_confirmation_box_content);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Yes releases the controller, sets isExiting so connection broadcasts are
                // ignored, reports the close and finishes.
                if (connectionManager != null) {
                    connectionManager.release();
                }
                isExiting = true;
                AnalyticsTracker.getInstance();
                AnalyticsTracker.sendAppClosedEvent();
                finish();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                dialogInterface.cancel();
                // No closes the dialog and re-hides the system bars that the dialog brought back.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setImmersiveMode();
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).create();
        // Cancelling by back or an outside tap also goes through dismiss, so immersive mode is
        // restored on every path out of the dialog.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialogInterface) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setImmersiveMode();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Stops auto-repeating keys and voice capture in the listener. It is used on pause, focus loss
     * and back.
     */
    private void suspendController() {
        if (controllerListener != null) {
            controllerListener.onStopRepeat();
            controllerListener.onStopVoice();
        }
    }

    final void setImmersiveMode() {
        try {
            // Sticky immersive mode hides the status and navigation bars. A swipe shows them
            // briefly and they hide again on their own. Any exception is ignored so callers never
            // fail here.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception unused) {

        }
    }

    @Override
    public final void onChanged() {
        setImmersiveMode();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (controllerListener != null) {
            // Intents delivered to the already running activity go to the listener as media
            // shares.
            controllerListener.onMediaShare(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }
}
