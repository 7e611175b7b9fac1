/*
 * Shows the device's saved Wi-Fi networks with the current one first, updates them from live scan
 * results, and lets the user pick one, enter its password and hand it to
 * ConnectWifiDeviceActivity. onResume rebuilds the shared deviceList, which DevicesAdapter also
 * renders. It then registers wifiReceiver and starts a scan. The transfer button sets the static
 * transferInProgress flag, posts a 20 second timeout and calls cancelPairing. The next
 * "intent_network_info" broadcast clears the flag and either reports that the same network is
 * already in use or launches the transfer screen with the typed SSID and password.
 */
package com.torvonix.wifi_setting_transfer.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.wifi_setting_transfer.AppResourceIds;
import com.torvonix.wifi_setting_transfer.AppWifiManager;
import com.torvonix.wifi_setting_transfer.WifiTransferMarker;
import com.torvonix.wifi_setting_transfer.adapter.DevicesAdapter;
import com.torvonix.wifi_setting_transfer.model.WifiDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiDevicesActivity extends AppCompatActivity implements View.OnClickListener, WifiTransferMarker {
    /**
     * Log tag used by every Log call in the class.
     */
    private final String tag;
    /**
     * Request code 1001 sent with requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode;
    private RecyclerView devicesRecyclerView;
    private RelativeLayout deviceListLayout;
    private RelativeLayout deviceInfoLayout;
    private RelativeLayout noDeviceLayout;
    private TextInputEditText wifiNameInput;
    private TextInputEditText passwordInput;
    private TextView statusText;
    private Button rescanButton;
    private Button connectButton;
    private Button trafficSettingButton;
    /**
     * Backing list handed to DevicesAdapter. It holds both header rows and network rows, is
     * changed in place, and must be followed by notifyDataSetChanged for the view to refresh.
     */
    private List<WifiDevice> deviceList;
    private DevicesAdapter deviceAdapter;
    /**
     * Wi-Fi enable dialog, kept so showWifiEnableDialog can skip showing a second copy while one
     * is up.
     */
    private AlertDialog dialog;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Static, so it is shared by all instances. Set true by the transfer button and set back to
     * false by the first "intent_network_info" broadcast, so only one reply is acted on per click.
     */
    private static boolean transferInProgress;
    private SoftController deviceController;
    private WifiManager wifiManager = null;
    /**
     * Copied from the chosen row's hidden flag when Connect is tapped. It lets a transfer go ahead
     * without a password, and it is reset once that transfer starts.
     */
    private boolean isOpenNetwork = false;
    /**
     * Created on the first transfer click and reused afterwards. It carries timeoutRunnable, which
     * is removed on reply, on pause, or on a matching SSID.
     */
    private Handler handler = null;

    public WifiDevicesActivity() {
        tag = "WifiDevicesActivity";
        permissionRequestCode = 1001;
    }

    /**
     * Binds views and listeners, asks for Wi-Fi and location permissions on Android M and later,
     * and offers location settings when location is off. The adapter is attached last, over the
     * still empty deviceList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResourceIds.layout.activity_wifi_devices);
        Toolbar toolbar = (Toolbar) findViewById(AppResourceIds.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(this.getString(AppResourceIds.string.activity_title));
        }
        // WifiManager is taken from the application context rather than the activity.
        wifiManager = (WifiManager) getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        deviceController = SoftController.getInstance(getApplicationContext());
        deviceList = new ArrayList<>();
        deviceListLayout = (RelativeLayout) findViewById(AppResourceIds.id.deviceListView);
        deviceInfoLayout = (RelativeLayout) findViewById(AppResourceIds.id.deviceInfoView);
        devicesRecyclerView = (RecyclerView) findViewById(AppResourceIds.id.devicesRecycler);
        noDeviceLayout = (RelativeLayout) findViewById(AppResourceIds.id.layout_no_device);
        statusText = (TextView) findViewById(AppResourceIds.id.txtStatus);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        wifiNameInput = (TextInputEditText) findViewById(AppResourceIds.id.edtWifiName);
        passwordInput = (TextInputEditText) findViewById(AppResourceIds.id.edtPassword);
        coordinatorLayout = (CoordinatorLayout) findViewById(AppResourceIds.id.coordinator);
        //layout components
        rescanButton = (Button) findViewById(AppResourceIds.id.btnRescan);
        connectButton = (Button) findViewById(AppResourceIds.id.btnConnect);
        trafficSettingButton = (Button) findViewById(AppResourceIds.id.btnTrafSetting);
        // setting bg for the button
        rescanButton.setBackgroundResource(AppResourceIds.drawable.wifi_button);
        connectButton.setBackgroundResource(AppResourceIds.drawable.wifi_button);
        trafficSettingButton.setBackgroundResource(AppResourceIds.drawable.wifi_button);

        // Each button gets a click listener for its action and a touch listener for its pressed
        // look. The touch listener returns false, so clicks still fire.
        rescanButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        trafficSettingButton.setOnClickListener(this);

        rescanButton.setOnTouchListener(touchListener);
        connectButton.setOnTouchListener(touchListener);
        trafficSettingButton.setOnTouchListener(touchListener);

        // The value 0 is PackageManager.PERMISSION_GRANTED, so any missing permission requests all
        // three. The array order matters: onRequestPermissionsResult reads entries 0 and 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_WIFI_STATE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.CHANGE_WIFI_STATE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                requestPermissions(new String[]{"android.permission.ACCESS_WIFI_STATE", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_COARSE_LOCATION"}, permissionRequestCode);
            }
        }
        // The dialog text ties seeing nearby networks to the location service, so the user is
        // asked right away if it is off.
        if(!isLocationEnabled())
            showLocationDialog();

        deviceAdapter = new DevicesAdapter(this, deviceList, this);
        devicesRecyclerView.setAdapter(deviceAdapter);
    }

    /**
     * Leaves the screen when the controller has no ready device. Otherwise it rebuilds the list
     * from saved networks, listens for scan, connectivity, device-state and network-info
     * broadcasts, and starts a scan. onPause undoes the registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!deviceController.isDeviceReady()) {
                onBackPressed();
                return;
            }

            // loadConfiguredNetworks only appends, so the old rows are dropped first to avoid
            // duplicates on every resume.
            if (!deviceList.isEmpty()) {
                deviceList.clear();
                deviceAdapter.notifyDataSetChanged();
            }
            loadConfiguredNetworks();
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                filter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                filter.addAction("intent_network_info");
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // The extra permission string restricts delivery to senders holding that
                // permission. A failure here is only logged, and the scan still starts.
                registerReceiver(wifiReceiver, filter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);
            } catch (Exception e) {
                Log.e(tag, "Exception :: " + e.getMessage());
            }
            // Scanning after registering lets the SCAN_RESULTS_AVAILABLE broadcast reach
            // wifiReceiver.
            scanWifi();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each saved WifiConfiguration into a row. The one matching the current connection goes
     * through addConnectedNetwork at the top, and every other one goes under a single "previously
     * connected" header. No saved networks, or a null list, shows the empty layout instead. Any
     * exception is logged, leaving whatever rows were added so far.
     */
    private void loadConfiguredNetworks() {
        try {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                final int size = configuredNetworks.size();
                if (size > 0) {
                    if (noDeviceLayout.getVisibility() == View.VISIBLE) {
                        noDeviceLayout.setVisibility(View.GONE);
                    }
                    String password;
                    WifiDevice wifiDevice;
                    String ssid;
                    WifiConfiguration config;
                    // WifiInfo.getSSID and WifiConfiguration.SSID both carry surrounding quotes
                    // for normal names, so they are compared before any quotes are stripped.
                    WifiInfo wiffiInfo = wifiManager.getConnectionInfo();
                    for (int i = 0; i < size; i++) {
                        wifiDevice = new WifiDevice();
                        config = configuredNetworks.get(i);
                        ssid = config.SSID;
                        if (wiffiInfo != null && wiffiInfo.getSSID().equals(config.SSID)) {

                            // WifiConfiguration.enterpriseConfig exists only from API 18. Its
                            // password is passed as the fourth argument, which addConnectedNetwork
                            // stores in ipAddress.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                password = config.enterpriseConfig.getPassword();
                            } else {
                                password = null;
                            }
                            addConnectedNetwork(getString(AppResourceIds.string.currently_connected), config.SSID, config.preSharedKey, password);
                        } else {
                            // Called for every non-connected network. addHeader adds it only when
                            // no equal entry is already in the list.
                            addHeader(getString(AppResourceIds.string.previously_connected));
                            // Saved SSIDs are quoted, e.g. "\"Home\"" becomes Home, which lets
                            // scan results, whose SSIDs are unquoted, match these rows.
                            if (ssid.contains("\"")) {
                                ssid = ssid.replace("\"", "");
                            }
                            wifiDevice.deviceName = ssid;
                            // using preshared keys ans mac address only
                            wifiDevice.macAddress = config.preSharedKey;
                            // Every saved row starts locked. wifiReceiver unlocks it only when a
                            // scan result with the same name arrives, meaning the network is in
                            // range.
                            wifiDevice.locked = true;
                            // show the link when no password for wep or wpa2 or wpa is available
                            if(TextUtils.isEmpty(config.preSharedKey) && TextUtils.isEmpty(wifiDevice.ipAddress)) {
                                wifiDevice.hidden = true;
                            }
                            // Duplicate rows, as judged by WifiDevice equality, are skipped.
                            if (deviceList.isEmpty() || !deviceList.contains(wifiDevice)) {
                                deviceList.add(wifiDevice);
                            }
                        }

                    }
                    // Any "enabling Wi-Fi" status text from showWifiEnableDialog is hidden once
                    // rows exist.
                    statusText.setVisibility(View.GONE);
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    noDeviceLayout.setVisibility(View.VISIBLE);
                }
            } else {
                noDeviceLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "exception while getting list " + e.toString());
        }
    }

    /**
     * Appends a header row titled title unless an equal header is already in the list.
     */
    private void addHeader(String title) {
        WifiDevice device = new WifiDevice();
        device.header = true;
        device.title = title;
        if (!deviceList.isEmpty() && deviceList.contains(device)) {

        } else {
            deviceList.add(device);
        }
    }

    /**
     * Forwards an analytics style action and value pair through AppWifiManager's local broadcast.
     */
    private void trackEvent(String action, String value) {
        AppWifiManager.getInstance(getApplicationContext()).sendLocalBroadcast(action, value);
    }

    /**
     * Puts the current network at the top: its header at index 0 when absent, then the network row
     * at index 1. Quotes are stripped as for saved rows.
     */
    private void addConnectedNetwork(String title, String deviceName, String macAddress, String ip) {
        WifiDevice header = new WifiDevice();
        header.header = true;
        header.title = title;
        if (deviceList.isEmpty() || !deviceList.contains(header)) {
            deviceList.add(0, header);
        }
        WifiDevice device = new WifiDevice();
        if (deviceName.contains("\"")) {
            deviceName = deviceName.replace("\"", "");
        }
        device.deviceName = deviceName;
        device.macAddress = macAddress;
        device.ipAddress = ip;
        // show the link when no password for wep or wpa2 or wpa is available
        if(TextUtils.isEmpty(device.macAddress) && TextUtils.isEmpty(device.ipAddress)) {
            device.hidden = true;
        }
        // Preselected, so Connect and the transfer button act on the current network without a
        // tap. Both take the first selected row in deviceList.
        device.selected = true;
        if (!deviceList.contains(device)) {
            // Index 1 puts the row right under the header inserted at 0, even when that header was
            // already present.
            deviceList.add(1, device);
        }
    }

    /**
     * Handles four broadcasts: scan results refresh rows, a network-info reply completes a
     * transfer, a Wi-Fi connectivity change rebuilds the list, and a device connection-state
     * change closes the screen.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiDevice device = null;
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Each scan result becomes a probe row holding only its SSID. A matching saved row
                // is unlocked and given a security label. replaceFlag limits sorting and redrawing
                // to scans that changed something.
                boolean replaceFlag = false;
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    device = new WifiDevice();
                    device.deviceName = scanResult.SSID;
                    if (deviceList.contains(device)) {
                        replaceFlag = true;
                        int ii = deviceList.indexOf(device);
                        deviceList.get(ii).locked = false;
                        try {
                            // WPA2 is tested before WPA because "WPA2" also contains "WPA". For
                            // example, "[WPA2-PSK-CCMP][ESS]" gives WPA2, and a string with none
                            // of the three is kept whole.
                            if (scanResult.capabilities.contains("WPA2")) {
                                deviceList.get(ii).extra = "WPA2";
                            } else if (scanResult.capabilities.contains("WPA")) {
                                deviceList.get(ii).extra = "WPA";
                            } else if (scanResult.capabilities.contains("WEP")) {
                                deviceList.get(ii).extra = "WEP";
                            } else {
                                deviceList.get(ii).extra = scanResult.capabilities;
                            }
                        } catch (Exception e) {
                            Log.e(tag, "", e);
                        }

                    }
                }

                if (replaceFlag) {
                    // Ordering comes from WifiDevice's own compareTo, which is applied to header
                    // and network rows alike.
                    Collections.sort(deviceList);
                    deviceAdapter.notifyDataSetChanged();
                }

            } else if (intent.getAction().equals("intent_network_info")) {
                // Replies not requested by the transfer button are ignored. Clearing the flag
                // means later replies are dropped until the next click.
                if (!transferInProgress) {
                    return;
                }
                transferInProgress = false;
                Log.d(tag, "Network Info :: " + intent.getStringExtra("configStr"));

                if(!TextUtils.isEmpty(intent.getStringExtra("configStr"))) {
                    // The first "/"-separated field is the reported SSID, with quotes removed,
                    // e.g. "\"Home\"/x" gives Home.
                    String configParts[] = intent.getStringExtra("configStr").split("/");
                    if (configParts[0].contains("\"")) {
                        configParts[0] = configParts[0].replace("\"", "");
                    }
                    Log.d(tag, "Received :: " + configParts[0] + "   ttt : " + wifiNameInput.getText().toString());
                    // When the reported SSID equals the typed name, the network is already in use.
                    // The user is told, the timeout is cancelled, and no transfer starts.
                    if (configParts[0].equals(wifiNameInput.getText().toString())) {
                        Toast.makeText(WifiDevicesActivity.this, getString(AppResourceIds.string.status_wifi_connected_smae_wifi, wifiNameInput.getText()), Toast.LENGTH_SHORT).show();
                        if (handler != null) {
                            handler.removeCallbacks(timeoutRunnable);
                        }
                        return;
                    }
                }
                try {
                    if (handler != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    // The open network flag is saved before it is reset below, so the transfer
                    // screen still receives it.
                    boolean showPasswordInput = isOpenNetwork;
                    // A closed network needs both a name and a password. Without them, the user is
                    // asked for the password and the timeout has already been removed.
                    if (!isOpenNetwork && (TextUtils.isEmpty(wifiNameInput.getText()) || TextUtils.isEmpty(passwordInput.getText()))) {
                        Toast.makeText(WifiDevicesActivity.this, getString(AppResourceIds.string.msg_password), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isOpenNetwork = false;
                    deviceListLayout.setVisibility(View.VISIBLE);
                    deviceInfoLayout.setVisibility(View.GONE);

                    Intent transferIntent = new Intent(WifiDevicesActivity.this, ConnectWifiDeviceActivity.class);
                    // The password is read before the field is cleared, so it reaches the intent
                    // but does not stay on screen.
                    String pass = passwordInput.getText().toString();
                    passwordInput.getText().clear();
                    transferIntent.putExtra("ssid", wifiNameInput.getText().toString());
                    transferIntent.putExtra("password", pass);
                    transferIntent.putExtra("isOpenNetwork", showPasswordInput);
                    startActivity(transferIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Bluetooth connectivity changes are ignored. Gaining Wi-Fi hides the status text,
                // rebuilds the list, and starts a fresh scan to unlock in-range rows.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                        return;
                    }
                }
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        statusText.setVisibility(View.GONE);
                        if (!deviceList.isEmpty()) {
                            deviceList.clear();
                            deviceAdapter.notifyDataSetChanged();
                        }
                        loadConfiguredNetworks();
                        wifiManager.startScan();
                    }
                }
            } else if (intent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                // A missing state extra defaults to DISCONNECTED, so it also closes the screen.
                // CONNECTING and DISCONNECTED both leave through onBackPressed, and other states
                // are ignored.
                Integer state = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                switch (DeviceInfo.ConnectionState.fromValue(state)) {
                    case CONNECTING: {
                        onBackPressed();
                        break;
                    }
                    case DISCONNECTED:
                        onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Fires 20 seconds after a transfer click unless a network-info reply or onPause removes it
     * first. It shows an error and leaves the screen.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), getString(AppResourceIds.string.stb_network_error_msg), Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    };

    /**
     * On KitKat and later, location counts as enabled when LOCATION_MODE is anything but OFF.
     * Earlier versions need a non-empty allowed-providers string. Any exception counts as
     * disabled.
     */
    private boolean isLocationEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int locationMode = 0;
                try {
                    locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } else {
                String locationProviders =
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return  !TextUtils.isEmpty(locationProviders);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A dialog the user cannot dismiss by tapping outside. OK opens the system location settings
     * and Cancel just closes it. Scanning is not blocked either way.
     */
    private void showLocationDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Confirmation");
            builder.setMessage("To see the nearby wifi networks you need to start the location service");
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(settingsIntent);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scan results arrive later through wifiReceiver. With Wi-Fi off, the enable dialog is shown
     * and no scan starts.
     */
    private void scanWifi() {
        try {
            if (!wifiManager.isWifiEnabled()) {
                showWifiEnableDialog();
                return;
            }
            wifiManager.startScan();
        } catch (Exception e) {
            Log.d(tag, "Exception :: " + e.getMessage());
        }
    }

    /**
     * Only one enable dialog is shown at a time. Deny leaves the screen. Allow shows a status
     * message when there are no rows yet and turns Wi-Fi on, and the connectivity broadcast then
     * reloads the list.
     */
    private void showWifiEnableDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(AppResourceIds.string.wifi_enable_title));
        builder.setMessage(getString(AppResourceIds.string.wifi_enable_msg));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(AppResourceIds.string.btn_deny), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(AppResourceIds.string.btn_allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (deviceList.isEmpty()) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(AppResourceIds.string.wifi_status_msg));
                }
                wifiManager.setWifiEnabled(true);
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides the keyboard first. When the password panel is showing and the device is ready, it
     * returns to the list and clears the password. Otherwise it does the normal back action. The
     * timeout, the device-state changes and the Deny button all exit through here.
     */
    @Override
    public void onBackPressed() {
        try {
            ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (deviceController.isDeviceReady() && deviceInfoLayout.getVisibility() == View.VISIBLE) {
            passwordInput.getText().clear();
            deviceInfoLayout.setVisibility(View.GONE);
            deviceListLayout.setVisibility(View.VISIBLE);
        } else
            super.onBackPressed();
    }


    /**
     * Connect fills the password panel from the first selected row and records whether it is open.
     * Rescan checks location and then scans. Transfer requires a ready device, starts the 20
     * second timeout and calls cancelPairing, even when no row is selected.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == AppResourceIds.id.btnConnect) {
            for (WifiDevice device : deviceList) {
                if (device.selected) {
                    trackEvent("intent_button_action", "WIFI_TRANSFER|WIFI_SELECT|click");
                    try {
                        deviceListLayout.setVisibility(View.GONE);
                        deviceInfoLayout.setVisibility(View.VISIBLE);
                        wifiNameInput.setText(device.deviceName);

                        passwordInput.setFocusable(true);
                        passwordInput.requestFocus();
                        // hidden marks a row with no stored key. The network-info handler then
                        // skips the password check.
                        isOpenNetwork = device.hidden;
                    } catch (Exception e) {
                        Log.e(tag, "Exception :: " + e.getMessage());
                    }
                    break;
                }
            }
        } else if (view.getId() == AppResourceIds.id.btnRescan) {
            trackEvent("intent_button_action", "WIFI_TRANSFER|WIFI_RESCAN|click");
            if(!isLocationEnabled())
                showLocationDialog();
            scanWifi();
        } else if (view.getId() == AppResourceIds.id.btnTrafSetting) {
            // Without a ready device no flag or timeout is set, so a later network-info reply is
            // ignored.
            if(!deviceController.isDeviceReady())
            {
                Toast.makeText(this, "Please connect to set-top-box", Toast.LENGTH_SHORT).show();
                return;
            }
            for (WifiDevice device : deviceList) {
                if (device.selected) {
                    trackEvent("intent_button_action", "WIFI_TRANSFER|WIFI_START_TRANSFER|click|" + device.extra);
                    break;
                }
            }
            // The flag is set before cancelPairing so a quick network-info reply is not dropped.
            transferInProgress = true;
            if(handler == null) {
                handler = new Handler();
            }
            // 20 * 1000 ms is 20 seconds before timeoutRunnable runs.
            handler.postDelayed(timeoutRunnable, 20 * 1000);
            deviceController.cancelPairing();
        }
    }

    /**
     * Reports a screen display event each time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        trackEvent("intent_screen_display", "Wifi Details Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Stops the pending timeout and unregisters the receiver. If registration had failed in
     * onResume, unregisterReceiver throws IllegalArgumentException, which is caught here.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if(handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is ACCESS_WIFI_STATE and index 2 is ACCESS_COARSE_LOCATION, following the request
     * order in onCreate. CHANGE_WIFI_STATE at index 1 is not checked. A denial leaves the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                if(isLocationEnabled())
                    scanWifi();
                else
                    showLocationDialog();
            } else {
                Toast.makeText(this, "Please provide the wifi access permission to view the nearby devices...", Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    /**
     * Swaps each button between its normal and pressed background on touch down and up. It returns
     * false so the click listener still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        // One flag is shared by all three buttons. It is set on down and cleared on up just before
        // the background is chosen.
        boolean pressed;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                if (v.getId() == AppResourceIds.id.btnRescan) {
                    rescanButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                } else if (v.getId() == AppResourceIds.id.btnConnect) {
                    connectButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                } else if (v.getId() == AppResourceIds.id.btnTrafSetting) {
                    trafficSettingButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed=false;
                if (v.getId() == AppResourceIds.id.btnRescan) {
                    rescanButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                } else if (v.getId() == AppResourceIds.id.btnConnect) {
                    connectButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                } else if (v.getId() == AppResourceIds.id.btnTrafSetting) {
                    trafficSettingButton.setBackgroundResource(pressed == true ? AppResourceIds.drawable.pressed_wifi_button
                            : AppResourceIds.drawable.wifi_button);
                }
            }
            return false;
        }
    };
}
