/*
 * Runs a screen that finds nearby set-top boxes through SoftController, lists them and connects to
 * one. onCreate and onResume pick a starting LayoutStatus from the controller's connection state,
 * and prepareLayout either applies that layout or restarts a scan. A BroadcastReceiver reacts to
 * scan, device-found, readiness and connection-state intents, and two button listeners move
 * between layouts; every screen change goes through setLayoutState, which sets visibility and
 * button text on the UI thread. The device maps, row views, previous-device list and the layout
 * and scan states are static, so they outlive a single instance of the activity. In simple mode a
 * finished scan picks a box by comparing signal strength with a threshold from preferences or a
 * bundled JSON asset; in advanced mode the user taps a row and presses Connect.
 */
package com.torvonix.softcontroller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.bluetooth.MessageQueues;
import com.torvonix.softcontroller.status.LayoutStatus;
import com.torvonix.softcontroller.status.PrefKey;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDiscoveryActivity extends Activity {
    
    /**
     * True once the controller is known to be usable. The connection-state handler ignores every
     * intent while this is false, and DCM_NOT_READY and showLocationRationale reset it.
     */
    protected boolean dcmReady = false;
    /**
     * Devices seen in the current scan, keyed by address. startScan, rescan and DCM_NOT_READY
     * clear it, and the null checks elsewhere recreate it if needed. It includes previously
     * connected boxes that were seen again, even though those get no row of their own.
     */
    private static HashMap<String, DeviceInfo> discoveredDevices = new HashMap<String, DeviceInfo>();
    /**
     * Row views for newly found devices, keyed by address. updateDeviceName uses it to rename a
     * row, and its size tells the scan-completed handler whether any new row was shown.
     */
    private static HashMap<String, ViewGroup> deviceViews = new HashMap<String, ViewGroup>();

    /**
     * The screen currently shown. setLayoutState writes it inside its UI runnable, and some code
     * paths assign it directly before calling prepareLayout. A null value makes prepareLayout
     * restart the scan.
     */
    static LayoutStatus layoutState = null;
    /**
     * Sub-state used only while layoutState is LAYOUT_SCANNING. The scanning branch of
     * setLayoutState switches on it to choose button labels and which lists to show.
     */
    private static ScanState scanState = ScanState.SCAN_IDLE;
    /**
     * SCANNING and SCAN_STARTED mean discovery is running. SCAN_RESCAN is set by rescan.
     * SCAN_CANCELLED and SCAN_COMPLETED share one display path, which offers a rescan.
     */
    enum ScanState {
        SCAN_IDLE,
        SCAN_STARTED,
        SCAN_RESCAN,  // performing rescan
        SCANNING,
        SCAN_COMPLETED,
        SCAN_CANCELLED,
    }


    SoftController deviceManager;


    private View connectedView;
    /**
     * When true, the message layout stays hidden even if messageHidden is false. Cancel paths set
     * it, and the secondary button clears it.
     */
    protected boolean suppressMessage;
    LinearLayout previousListContainer;
    TextView previousListHeader;
    private LinearLayout deviceListContainer;
    TextView actionText;
    private TextView infoText;

    private Button primaryButton;
    Button secondaryButton;
    private ImageView backButton;
    private AlertDialog pairingDialog;
    AlertDialog deviceErrorDialog;
    LinearLayout messageLayout;
    private TextView msgLineOneText;
    private TextView msgLineTwoText;
	TextView newDevicesLabel;
    /**
     * Boxes from the saved previous-connection list, filled by loadPreviousDevices. The
     * device-found handler gives no new row to an address in this map, because its row already
     * sits in the previous list.
     */
    private static HashMap<String, DeviceInfo> previousDevices = new HashMap<String, DeviceInfo>(); 

    private LinearLayout instructionOneLayout;
    private LinearLayout instructionTwoLayout;
	private TextView toConnectLabel;
    /**
     * Set to true only when onCreate has already started reconnecting to the saved device.
     * onResume then skips the location-permission prompt.
     */
    private boolean skipResume;
    private TextView searchingText;
    private TextView headingText;
    /**
     * Together with suppressMessage, decides whether messageLayout is visible in the scanning and
     * results layouts. False means the message may show.
     */
    boolean messageHidden = true;
    AutoConnectScheduler connectionHelper = null; 
    /**
     * When true, a successful connection also opens MainActivity before this screen finishes.
     */
    private boolean notificationLaunch = false;
    private AlertDialog locationDialog;
    /**
     * Chooses which onCreate branch runs. In prepareLayout it also decides whether an unrecognised
     * connection state still leads to a layout update.
     */
    private boolean manualLaunch = false;
    /**
     * Set to true when the first new device row is added in a scan, and cleared by startScan and
     * stopScan. The Cancel handler uses it to decide between showing the results so far and going
     * back to the not-connected screen.
     */
    private boolean scanInProgress = false;
    private AppSettings deviceStore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up before onStart, which sends a screen view through the same tracker.
        AnalyticsTracker.init(getApplicationContext());

        // A missing extra counts as false, which selects the automatic reconnect branch below.
        manualLaunch = getIntent().getBooleanExtra("manual_launch", false);
        
        if(getIntent().hasExtra("notificationLaunch") ) {
        	notificationLaunch = getIntent().getBooleanExtra("notificationLaunch", false);
        }
        
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.bg_secondary_color));
        setContentView(R.layout.device_discovery_screen);

        backButton = (ImageView) findViewById(R.id.cystb_backButton);
        primaryButton = (Button) findViewById(R.id.cystb_action_button_first);
        secondaryButton = (Button) findViewById(R.id.cystb_action_button_second);
        infoText = (TextView) findViewById(R.id.cystb_messageInfoText);
        connectedView = (View) findViewById(R.id.connectedView);
        deviceListContainer = (LinearLayout) findViewById(R.id.deviceListContainer);
        messageLayout=(LinearLayout) findViewById(R.id.LayoutMessage);
        msgLineOneText=(TextView)findViewById(R.id.tvMsgLineOne);
        msgLineTwoText=(TextView)findViewById(R.id.tvMsgLineTwo);
        messageLayout.setVisibility(View.GONE);
        previousListContainer=(LinearLayout)findViewById(R.id.previousListContainer);
		previousListHeader = (TextView)findViewById(R.id.tvPreviouslyConnected);
		newDevicesLabel = (TextView)findViewById(R.id.tvNew);

        searchingText = (TextView) findViewById(R.id.searching_txtView);
        headingText = (TextView) findViewById(R.id.headingText);
        toConnectLabel = (TextView) findViewById(R.id.toConnectToLabel);
        instructionOneLayout = (LinearLayout) findViewById(R.id.llInstructionOne);
        instructionTwoLayout = (LinearLayout) findViewById(R.id.llInstructionTwo);
        actionText = (TextView) findViewById(R.id.action_text);
        connectionHelper = AutoConnectScheduler.getInstance(this);
        deviceStore = AppSettings.getInstance(getApplicationContext());
        // Turned on each time the screen is created. While it is on, onResume reconnects to the
        // last device after a disconnect.
        deviceStore.setAutoDisconnect(true);
        new StringBuilder().append(deviceStore.isAutoDisconnect()).append(" auto disconnect");
        
        // Every action added here is matched by name in scanReceiver.onReceive. Broadcasts are
        // delivered only from senders holding the named permission, and onDestroy unregisters the
        // receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTENT_ACTION_SCAN_STARTED");
        filter.addAction("INTENT_ACTION_DEVICE_FOUND");
        filter.addAction("INTENT_ACTION_SCAN_COMPLETED");
        filter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        filter.addAction("INTENT_ACTION_DCM_NOT_READY");
        filter.addAction("INTENT_ACTION_DCM_READY");
        filter.addAction("INTENT_ACTION_PAIRING_REQUIRED");
        filter.addAction("intent_discovery_started_by_other_app");
        filter.addAction(AppSettings.getDisconnectAction());
        registerReceiver(scanReceiver, filter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        primaryButton.setOnClickListener(actionClickListener);
        secondaryButton.setOnClickListener(secondaryClickListener);
        deviceManager = SoftController.getInstance(this);
        
        // A launch that needs pairing shows the connecting layout and the pairing dialog, then
        // returns. The permission check and list clearing below are skipped, and skipResume stays
        // false, so onResume still runs its checks.
        if(getIntent().getBooleanExtra(
                "INTENT_ACTION_PAIRING_REQUIRED", false))
        {
            layoutState = LayoutStatus.LAYOUT_CONNECTING;
            prepareLayout();
            if(deviceManager != null) showPairingDialog();
            return;
        }

        new StringBuilder("isManualLaunch:").append(manualLaunch);
        // For an automatic launch where the controller reports a connection but the device is not
        // yet ready, this tries to resume the saved device.
        if(manualLaunch == false) {
            if ((deviceManager.isDeviceConnected()) && (!deviceManager.isDeviceReady()))
            {
                dcmReady = true;
                DeviceInfo lastDevice = deviceStore.getSavedDevice();
                // A saved device with a non-empty address becomes the last device. A connection is
                // started only if the controller is not already connecting or connected. Returning
                // here leaves the device lists as they are and makes onResume skip its permission
                // check.
                if(!lastDevice.address.isEmpty())
                {
                    AppSettings.setLastDevice(lastDevice);
                  DeviceInfo.ConnectionState devState = DeviceInfo.ConnectionState.DISCONNECTED;
    
                    devState = deviceManager.getConnectionState();
                    switch (devState)
                    {
                        case CONNECTED:
                            layoutState = LayoutStatus.LAYOUT_CONNECTED;
                            break;
                        case CONNECTING:
                            layoutState = LayoutStatus.LAYOUT_CONNECTING;
                            break;
                        case DISCONNECTED:
                            layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
                            break;
                        default:
                            break;
                    }
    
                    if(layoutState != LayoutStatus.LAYOUT_CONNECTING &&
                       layoutState != LayoutStatus.LAYOUT_CONNECTED){
                        connectToSelected();
                    }
                    skipResume = true;
                    return;
                }
                else layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
            } else if(deviceManager.isDeviceReady()) {
                layoutState = LayoutStatus.LAYOUT_CONNECTED;
            } else {
                layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
            }
        } else {
            deviceStore.getSavedDevice();
            DeviceInfo.ConnectionState devState = deviceManager.getConnectionState();
            switch (devState)
            {
                case CONNECTED:
                    layoutState = LayoutStatus.LAYOUT_CONNECTED;
                    break;
                case CONNECTING:
                    layoutState = LayoutStatus.LAYOUT_CONNECTING;
                    break;
                case DISCONNECTED:
                    layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
                    break;
                default:
                    break;
            }
                if(layoutState == LayoutStatus.LAYOUT_CONNECTING || layoutState == LayoutStatus.LAYOUT_CONNECTED)
                {

                } else {
                    layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
                    scanState = ScanState.SCAN_IDLE;
                }
        }
        skipResume = false;

        // Without coarse location on Android M and later, the method returns before clearing the
        // lists. onResume then calls checkLocationPermission, which shows the prompt.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Coarse location permission is needed for scanning
            int res = checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if(res != PackageManager.PERMISSION_GRANTED) return;
        }
        
        if(discoveredDevices == null) discoveredDevices = new HashMap<String, DeviceInfo>();
        deviceViews.clear();
        discoveredDevices.clear();
    }

    /**
     * Turns the current state into a screen. If the controller reports no connection, it shows the
     * adapter-disabled layout. A null or scanning layoutState restarts discovery. Otherwise it
     * derives the layout from readiness or the connection state and applies it.
     */
    private void prepareLayout()
    {
        new StringBuilder("DDA (").append(System.currentTimeMillis())
                .append(") prepareLayout 1 : prepare Layout -- ").append(layoutState);
        MessageQueues.clearSend();
        if(!deviceManager.isDeviceConnected())
        {
            setLayoutState(LayoutStatus.LAYOUT_ADAPTER_DISABLED);
            dcmReady = false;
            return;
        }
        else
        {
            dcmReady = true;

            new StringBuilder("DDA (").append(System.currentTimeMillis())
                    .append(") prepareLayout 2 : currLayout -- ").append(layoutState);
            MessageQueues.clearSend();
            // Null is the starting value and the value startScan writes before its own
            // setLayoutState call. Stopping before starting means only one discovery session runs
            // when the scan is restarted.
            if(layoutState == null || layoutState == LayoutStatus.LAYOUT_SCANNING)
            {
                new StringBuilder("DDA (").append(System.currentTimeMillis())
                        .append(") prepareLayout 3 : currLayout -- ").append(layoutState);
                MessageQueues.clearSend();
                stopScan();
                startScan();
                return;
            } else if(deviceManager.isDeviceReady()) {
                layoutState = LayoutStatus.LAYOUT_CONNECTED;
            } else {
            DeviceInfo.ConnectionState devState = DeviceInfo.ConnectionState.DISCONNECTED;
        
            devState = deviceManager.getConnectionState();
            switch (devState)
            {
                case CONNECTED:
                    layoutState = LayoutStatus.LAYOUT_CONNECTED;
                    break;
    
                case CONNECTING:
                    layoutState = LayoutStatus.LAYOUT_CONNECTING;
                    break;
                case DISCONNECTED:
                    layoutState = LayoutStatus.LAYOUT_DISCONNECTED;
                    break;
                // An unrecognised connection state leaves the screen untouched for an automatic
                // launch. For a manual launch it falls through and reapplies the stored
                // layoutState.
                default:
                    if(!manualLaunch) {
                        return;
                    }
                    break;
                }
            }

            new StringBuilder("DDA (").append(System.currentTimeMillis())
                    .append(") prepareLayout 3 : currLayout -- ").append(layoutState);
            MessageQueues.clearSend();
            setLayoutState(layoutState);
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsTracker.getInstance().sendScreenView("Connect STB Screen");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        new StringBuilder("DDA (").append(System.currentTimeMillis()).append(") onResume 1");
        MessageQueues.clearSend();
        
        int ver = Build.VERSION.SDK_INT;
        new StringBuilder("DDA (").append(System.currentTimeMillis()).append(") onResume 2");
        MessageQueues.clearSend();
        // 23 is the API level of Android M, the first level with runtime permissions.
        // checkLocationPermission returns true when it has shown a prompt, and in that case the
        // screen is not rebuilt.
        if(skipResume == false && ver >= 23)
        {
            new StringBuilder("DDA (").append(System.currentTimeMillis()).append(") onResume 3");
            MessageQueues.clearSend();
            if(checkLocationPermission()) {
                return;
            }
        }
        new StringBuilder("DDA (").append(System.currentTimeMillis())
                .append(") onResume 4 : currLayout -- ").append(layoutState);
        MessageQueues.clearSend();
        
        // Reconnects after a drop only when auto-disconnect is still on and the device is not
        // ready. connectToSelected does nothing beyond disabling the primary button if there is no
        // last device.
        if(deviceManager.getConnectionState() == DeviceInfo.ConnectionState.DISCONNECTED && deviceStore.isAutoDisconnect() && !deviceManager.isDeviceReady()){
        	connectionHelper.cancel();
        	disconnectStb();
        	connectToSelected();
        }   	
        
        prepareLayout();
    }

    /**
     * Returns true only when it has just shown a rationale dialog or a permission request, so the
     * caller must stop. It returns false below Android M, when the permission is already granted,
     * or when the device is already ready.
     */
    private boolean checkLocationPermission()
    {
        // For M and later SDKs, ensure that app has access to Location
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return false;
            
        int res = checkSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if(res == PackageManager.PERMISSION_GRANTED ||  deviceManager.isDeviceReady()) {
            return false;
        }
        else if(shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION)){
            setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
            showLocationRationale();
        }
        else {
            setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
            requestLocationPermission();
        }
        return true;
        
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // 1001 is the request code passed in requestLocationPermission, which asks for both coarse
        // and fine location. Only a grant of both keeps the activity open, and even then it shows
        // the not-connected layout without starting a scan.
        switch (requestCode){
            case 1001:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Handles the secondary, Connect, button. Outside advanced mode it clears the last device and
     * starts a scan whose result is chosen automatically. In advanced mode it stops discovery and
     * connects to the row the user selected.
     */
    private View.OnClickListener secondaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	suppressMessage = false;
            connectionHelper.cancel();
            if(!advancedMode){
            	deviceStore.setLastDevice(null);
            	switch (layoutState) {
            	
                case LAYOUT_DISCONNECTED:
                	connectionHelper.cancel();
                	deviceStore.setAutoDisconnect(true);
                	// A non-zero preference value sets the signal threshold, and 0 falls back to
                	// the bundled JSON asset. For example, a stored -70 becomes rssiThreshold -70.
                	// This is the only place rssiThreshold is assigned, and the scan-completed
                	// handler only picks a box automatically when it is non-zero.
                	long rssi = deviceStore.context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE).getLong(PrefKey.RSSI_VALUE.key, 0);
                	if(rssi == 0)
                	{
                		 rssiThreshold = getRssiFromJson();
                    	 new StringBuilder("rssi from json").append(rssiThreshold);
                	}
                	else
                	{
                		rssiThreshold = rssi;
                		new StringBuilder("rssi from server").append(rssiThreshold);
                	}
                	                    
                	loadPreviousDevices();
                    // With no break, this case falls through into LAYOUT_NO_STB, so it also
                    // switches to connecting and starts a scan.
                    deviceStore.setLastDevice(null);
                	
                case LAYOUT_NO_STB:
                    // The click runs on the UI thread, so setLayoutState applies at once. The
                    // connecting animation, label and Cancel text set here stay visible through
                    // the simple-mode scanning layout that startScan applies next.
                    setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
                    startScan();
                    break;
                case LAYOUT_SCANNING:
                    switch(scanState) {
                    case SCANNING:
                    case SCAN_STARTED:
                    case SCAN_RESCAN:
                        // A running scan is stopped and started again, so the automatic choice is
                        // made from a fresh discovery.
                        scanState = ScanState.SCAN_CANCELLED;
                        stopScan();
                        setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
                        startScan();
                        break;

                    default:
                        setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
                        startScan();
                    }
                    break;
                default:                	
                	setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
                    startScan();
                    break;
            	}
            }
            else
            {
            	stopScan();
                
                // The user's chosen row, from a row tap or a preselected first row, becomes the
                // last device that connectToSelected connects to.
                if(selectedDevice != null) {
                    AppSettings store = deviceStore;
                    store.setLastDevice(selectedDevice);
                }
            	connectToSelected();
            }
        }
    };
    /**
     * Position while populateDeviceList builds rows. Index 0 marks the first row as preselected.
     */
    private int listIndex = 0;
    /**
     * True in the manual pick-from-list mode. The Advanced button sets it, and so does a simple
     * scan that finds more than one candidate. Many layout and intent branches depend on it.
     */
    boolean advancedMode=false;
    
    /**
     * Handles the primary button, whose label changes with layoutState: Cancel Scan or Rescan
     * while scanning, Cancel while connecting, Advanced when not connected, Turn On when the
     * adapter is off, Disconnect when connected, and Rescan when no box was found.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	TextView textView = null;
        	connectionHelper.cancel();
            new StringBuilder("currentLayoutState : ").append(layoutState);
            switch(layoutState){
                case LAYOUT_SCANNING:
                    new StringBuilder("ScanState : ").append(scanState);
                    switch(scanState) {
                    case SCANNING:
                    case SCAN_STARTED:
                    case SCAN_RESCAN:
                        // Setting SCAN_CANCELLED before setLayoutState(LAYOUT_SCANNING) makes the
                        // layout take its cancelled branch, which shows the rows found so far with
                        // a Rescan button.
                        scanState = ScanState.SCAN_CANCELLED;
                        // At least one new row exists. Advanced mode keeps the results on screen.
                        // Simple mode returns to not-connected and turns off auto-disconnect so
                        // onResume does not reconnect.
                        if(scanInProgress) {
                            stopScan();
                            if(advancedMode) {
                            	setLayoutState(LayoutStatus.LAYOUT_SCANNING);
                                return;
                            } else {
                                stopScan();
                                setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                                deviceStore.setLastDevice(null);
                                deviceStore.setAutoDisconnect(false);
                                scanState = ScanState.SCAN_IDLE;
                            }
                            suppressMessage = true;
                        }
                        else {
                        	stopScan();                        	
                        	// Nothing new was found yet. In advanced mode with no previous list,
                        	// the no-box icon and message are shown, and the button becomes
                        	// Rescan.
                        	if(advancedMode) {
                        		scanState = ScanState.SCAN_COMPLETED;
                        		if(previousDevices.isEmpty()) {
                        			secondaryButton.setVisibility(View.GONE);
                        			textView = (TextView) connectedView.findViewById(R.id.connectedStatusLabelText);
                                	textView.setVisibility(View.VISIBLE);
                                	searchingText.setVisibility(View.GONE);
                    				textView.setText(getString(R.string.zero_devices_found_message));
                                	ImageView connectedTvIcon = (ImageView )connectedView.findViewById(R.id.connectedTvIcon);
                        			connectedView.setVisibility(View.VISIBLE);
                        			connectedTvIcon.setBackgroundResource(R.drawable.no_stb_found_icon);
                        		}
                        		messageLayout.setVisibility(View.GONE);
                        		primaryButton.setText(R.string.rescan);
                        		primaryButton.setBackground(ContextCompat.getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                        		newDevicesLabel.setVisibility(View.GONE);
                        		actionText.setVisibility(View.GONE);
                            }else {
                            	setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                            	deviceStore.setLastDevice(null);
                            	deviceStore.setAutoDisconnect(false);
                                scanState = ScanState.SCAN_IDLE;
                                suppressMessage = true;
                            }
                        }
                        break;
                    case SCAN_CANCELLED:
                    case SCAN_COMPLETED:
                    	// In advanced mode a second press after cancel or completion restarts
                    	// discovery. In simple mode the press does nothing.
                    	if(advancedMode) {
                    		scanState = ScanState.SCANNING;
                    		rescan();
                        }
                        break;

                    }
                    break;
                // Cancelling a connection attempt disconnects and turns off auto-disconnect. The
                // later DISCONNECTED broadcast then leaves the screen on not-connected instead of
                // reconnecting.
                case LAYOUT_CONNECTING:
                	advancedMode = false;
                	messageHidden = false;
                    disconnectStb();
                    deviceStore.setAutoDisconnect(false);
                    connectionHelper.cancel();
                    suppressMessage = true;
                    setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                    break;
                // The Advanced label. This enters manual mode, shows the previously connected list
                // and starts a scan whose rows the user picks from. The message stays hidden until
                // a layout shows it.
                case LAYOUT_DISCONNECTED:                	
                	advancedMode = true;
                	messageHidden = true;
                    deviceStore.setAutoDisconnect(true);
                    connectionHelper.cancel();
                    loadPreviousDevices();
                    startScan();
                    actionText.setVisibility(View.VISIBLE);
                    break;
                case LAYOUT_ADAPTER_DISABLED:
                    if(!deviceManager.isDeviceConnected())
                    {
                        // The label changes at once. The layout is rebuilt when the DCM_READY
                        // broadcast arrives.
                        primaryButton.setText("TURNING ON...");
                        deviceManager.enableSensor();
                    }
                    break;
                case LAYOUT_CONNECTED:
                    setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                    // The disconnect call runs off the UI thread. The not-connected layout is
                    // shown before it completes.
                    Thread thread = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            deviceManager.deviceClient.disconnect(true);
                        }
                    });
                    thread.start();
                    break;
                case LAYOUT_NO_STB:
                    rescan();
                    break;

				default:
					break;
            }
        }
    };

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() 
    {
		@Override
        public void onReceive(Context context, final Intent intent) 
        {
            // The action strings compared here are the ones registered in onCreate. Each branch
            // posts its work to the UI thread, because it touches views.
            new StringBuilder("received intent ").append(intent.getAction());
            // The controller became unusable. This closes the connect popup, forgets every device
            // and the last device, disconnects and shows the adapter-disabled screen.
            if(intent.getAction().equals("INTENT_ACTION_DCM_NOT_READY"))
            {
                dcmReady = false;
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                        	if(connectPopup != null && connectPopup.isShowing())
                        		connectPopup.dismiss();
                        	
                        	if(discoveredDevices == null) discoveredDevices = new HashMap<String, DeviceInfo>();
                          discoveredDevices.clear();
                          deviceViews.clear();
                          deviceStore.setLastDevice(null);
                            layoutState = LayoutStatus.LAYOUT_ADAPTER_DISABLED;
                            disconnectStb();
                          setLayoutState(layoutState);
                        }
                }
                );
            }
            else if(intent.getAction().equals("INTENT_ACTION_DCM_READY"))            
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dcmReady = true;
                        DeviceInfo lastDevice = deviceStore.getSavedDevice();
                        if(!lastDevice.address.isEmpty())
                        {
                            deviceStore.setLastDevice(lastDevice);
                            connectToSelected();
                            if((locationDialog != null)) {
                                locationDialog.cancel();
                                locationDialog.dismiss();
                            }
                        }
                        else prepareLayout();
                    }
                });
            }
            else if(intent.getAction().equals("INTENT_ACTION_DEVICE_FOUND"))
            {
                // Runs once for each sighting of a device. The same address can arrive many times
                // in one scan, and later sightings only refresh the stored name and signal
                // strength.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final DeviceInfo info = (DeviceInfo)intent.getExtras().getParcelable("INTENT_EXTRA_DEVICE_INFO");
                        Bundle data = intent.getExtras();
                        boolean lastDevice = false;
                        String name;
                        lastDevice = data.getBoolean("INTENT_EXTRA_LAST_CONNECTED", false);

                        // The first result to arrive while the list is hidden switches the screen
                        // to the scanning layout in the SCAN_STARTED state.
                        if(deviceListContainer.getVisibility() != View.VISIBLE) 
                        {
                        	try
                        	{
                        		if(discoveredDevices == null)
                        			discoveredDevices = new HashMap<String, DeviceInfo>();
                        		if(advancedMode) 
                        			primaryButton.setEnabled(true);
                        		scanState = ScanState.SCAN_STARTED;
                        		setLayoutState(LayoutStatus.LAYOUT_SCANNING);
                        	}
                        	catch(Exception e)
                        	{
                        		e.printStackTrace();
                        	}
                        }

                        long rssi = info.rssi;
                        name = info.name;
                        // An empty name falls back to the address before the alias mapping. Names
                        // longer than 25 characters keep 24 characters plus an ellipsis, so a
                        // 30-character name is shown as 27 characters.
                        name = (TextUtils.isEmpty(name) ?info.address : name);

                        name = deviceManager.mapAppAlias(name);
                        if(name != null)
                        {
                            if(name.length() > 25) name = name.substring(0, 24)+"...";
                            info.name = name;
                        }

                        // Keeps the stored last device's name in step with what the box now
                        // reports, so the connected label shows the current name.
                        if(deviceStore.getLastDevice() != null &&
                        		deviceStore.getLastDevice().address.equals(info.address))
                        {
                        	deviceStore.getLastDevice().name = info.name;
                        }

                        if(discoveredDevices.containsKey(info.address) == false)
                        {
                        	// A box not in the previous list gets a row. The extra's
                        	// last-connected flag is overwritten: only the very first new device,
                        	// seen when no previous list exists, is preselected and enables
                        	// Connect.
                        	if(previousDevices.containsKey(info.address)==false)
                        	{
                        		lastDevice = (previousDevices.isEmpty() && discoveredDevices.size()==0)?true:false;
        					discoveredDevices.put(info.address, info);
        					scanInProgress = true;
        					if(advancedMode)
        					{

        					new StringBuilder("addDeviceInfoToListview() : ").append(advancedMode);
                            new StringBuilder("addDeviceInfoToListview() : ").append(messageHidden);
        					// In advanced mode the message shows only while messageHidden and
        					// suppressMessage are both false.
        					if(!messageHidden)
        					{
        						if(suppressMessage == false)
                            		messageLayout.setVisibility(LinearLayout.VISIBLE);
        					}
                            else
                            	messageLayout.setVisibility(LinearLayout.GONE);
        					}
                            LayoutInflater inflater = getLayoutInflater();
        					View v = inflater.inflate(R.layout.device_discovery_list_row, null);
        					TextView tv = ((TextView)v.findViewById(R.id.deviceNameText)); 
        					final ImageView radio = (ImageView) v.findViewById(R.id.cystb_radio);
                            if(lastDevice){
                                selectedDevice = info;
                                radio.setImageResource(R.drawable.settings_radio_selected);
                                selectedRadio = radio;
                                secondaryButton.setEnabled(true);
                            }
                            else radio.setImageResource(R.drawable.settings_radio_not_selected);
                            tv.setText(info.name);
                            deviceListContainer.addView(v);
                            deviceViews.put(info.address, (ViewGroup) v);

        					// Tapping a row moves the selection mark from the last selected row,
        					// whether a new row or a previous one, to this row and records its
        					// device for the Connect button.
        					v.setOnTouchListener(new View.OnTouchListener() {
        					@Override
                                public boolean onTouch(View view,
                                    MotionEvent evt) {
        							// A row is only selected by a tap while the scan list is shown.
                                    if((layoutState != LayoutStatus.LAYOUT_SCANNING) ||
                                            (evt.getAction() != MotionEvent.ACTION_UP))
        							return true;

                                    if(selectedRadio != null) 
                                        selectedRadio.setImageResource(R.drawable.settings_radio_not_selected);
                                    selectedDevice = info;

                                    radio.setImageResource(R.drawable.settings_radio_selected);
                                    selectedRadio = radio;
                                    secondaryButton.setEnabled(true);
                                    return true;
        					}
        					});
        				}
        				else
        				{
        					// A previously connected box seen again gets no new row. If its name
        					// changed, the saved list entry is rewritten and the previous list is
        					// rebuilt, so the new name appears there.
        					if(info.address!=null)
        					{
        					DeviceInfo previousdeviceInfo = previousDevices.get(info.address);
        					new StringBuilder("old name is ").append(previousdeviceInfo.name).append(" old address is ").append(previousdeviceInfo.address);
        					if(!(previousdeviceInfo.name.equals(info.name)))
        					{
        						new StringBuilder("new  name is ").append(info.name).append(" new address is ").append(info.address);
        						updateLastConnectedDevice(info,previousdeviceInfo.name);
        						loadPreviousDevices();
        					}
        					}
        					discoveredDevices.put(info.address, info);
        				}
                        secondaryButton.setEnabled(true);
                        }
                        else
                        {
                            try {
                                // For a repeat sighting, the stored entry's name and signal
                                // strength are refreshed. updateDeviceName changes only rows held
                                // in deviceViews, so previous-list rows keep their text.
                                DeviceInfo device = discoveredDevices.get(info.address);
                                device.name = info.name;
                                device.rssi = rssi;
                                updateDeviceName(info.address, info.name);
                                secondaryButton.setEnabled(true);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            else if(intent.getAction().equals("INTENT_ACTION_SCAN_STARTED"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	try
                    	{
                    		// Discovery has begun. Advanced mode re-enables the primary button so
                    		// the scan can be cancelled.
                    		if(discoveredDevices == null)
                    			discoveredDevices = new HashMap<String, DeviceInfo>();
                    		if(advancedMode) 
                    			primaryButton.setEnabled(true);
                    		scanState = ScanState.SCAN_STARTED;
                    		setLayoutState(LayoutStatus.LAYOUT_SCANNING);
                    	}
                    	catch(Exception e)
                    	{
                    		e.printStackTrace();
                    	}
                    }
                });
            }
            else if(intent.getAction().equals("INTENT_ACTION_SCAN_COMPLETED"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If the controller reports no connection, the adapter-disabled layout is
                        // shown instead of results.
                        if(deviceManager.isDeviceConnected()) {
                            scanState = ScanState.SCAN_COMPLETED;
                            // In advanced mode the user chooses, so the primary button becomes
                            // Rescan. The no-box layout is shown only when there are neither new
                            // rows nor previous devices.
                            if(advancedMode) {
                                if(layoutState == LayoutStatus.LAYOUT_SCANNING){
                                    primaryButton.setVisibility(View.VISIBLE);
                                    primaryButton.setEnabled(true);
                                    primaryButton.setText(R.string.rescan);
                                    primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
                                    primaryButton.setBackground(ContextCompat.
                                            getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                                }
                                if(deviceViews.size() == 0) {
                                    newDevicesLabel.setVisibility(View.GONE);
                                    if(previousDevices.isEmpty()){
                                        setLayoutState(LayoutStatus.LAYOUT_NO_STB);
                                    }
                                }
                                actionText.setVisibility(View.GONE);
                                return;
                            }
                            // determine if connectable stb was found
                            if(rssiThreshold != 0) {
                                new StringBuilder("final rssi vlaue is ").append(rssiThreshold);
                                
                                if(candidateDevices != null) 
                                	candidateDevices.clear();
                                candidateDevices = new ArrayList<DeviceInfo>(); 
                                
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append("EASY_PAIR|"+rssiThreshold+"|");
                                Set<Entry<String, DeviceInfo>> set = discoveredDevices.entrySet();
                                Iterator<Entry<String, DeviceInfo>> it = set.iterator();
                                while(it.hasNext())
                                {
                                	DeviceInfo info = it.next().getValue();
                                	stringBuilder.append(info.name+"|"+info.rssi+",");
                                	new StringBuilder("Device Rssi : ").append(info.rssi).append(" Rssi : ").append(rssiThreshold);
                                	if(info.rssi >= rssiThreshold)
                                	{
                                		candidateDevices.add(info);
                                	}
                                }
                                AnalyticsTracker.getInstance().sendConnectivityLayoutEvent(""+stringBuilder);
                                try {
                                    // No candidate: an empty scan shows the no-box layout.
                                    // Otherwise advancedMode was just cleared, so the inner branch
                                    // runs. It offers the connect popup when there is no previous
                                    // list, or connects to the strongest previously connected box
                                    // seen.
                                    if (candidateDevices.isEmpty()) {
                                        deviceStore.setLastDevice(null);
                                        advancedMode = false;
                                        if(discoveredDevices.isEmpty()) {
                                            AnalyticsTracker.getInstance().sendConnectivityLayoutEvent("EASY_PAIR|NO_DEVICE_FOUND");
                                            setLayoutState(LayoutStatus.LAYOUT_NO_STB);
                                            return;
                                        } else {
                                            if(advancedMode != true) {
                                                if(previousDevices.isEmpty()){
                                                    AnalyticsTracker.getInstance().sendConnectivityLayoutEvent("EASY_PAIR|NO_DEVICE_FOUND");
                                                    showConnectPopup();
                                                    setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                                                } else {
                                                    AnalyticsTracker.getInstance().sendConnectivityLayoutEvent("EASY_PAIR|CONNECT_TO_PREVIOUSLY_CONNECTED_STB");
                                                    connectToPreviouslyConnected();
                                                }
                                                return;
                                            }
                                        }
                                    } else if (candidateDevices.size() == 1) {
                                        AnalyticsTracker.getInstance().sendConnectivityLayoutEvent("EASY_PAIR|CONNECTING");
                                        AppSettings.setLastDevice(candidateDevices.get(0));
                                        connectToSelected();
                                        advancedMode = false;
                                        return;
                                    } else {  // multiple STBs found
                                        AnalyticsTracker.getInstance().sendConnectivityLayoutEvent("EASY_PAIR|USER_ACTION");
                                        connectionHelper.cancel();
                                        deviceStore.setLastDevice(null);
                                        advancedMode = true;
                                        messageHidden = false;
                                        setLayoutState(LayoutStatus.LAYOUT_SCANNING);
                                	}
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }   
                            }
                        } else {
                            setLayoutState(LayoutStatus.LAYOUT_ADAPTER_DISABLED);
                        }
                    }
                });
            }
            else if(intent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED"))
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Connection updates are ignored until the controller has been reported
                        // usable. A missing state extra counts as DISCONNECTED, and a missing
                        // reason counts as -1.
                        if(!dcmReady) return;
                        String address = intent.getStringExtra("INTENT_EXTRA_DEVICE_ADDRESS");
                        Integer state = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                        int reason = intent.getIntExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", -1);
                        LayoutStatus newLayout = LayoutStatus.LAYOUT_DISCONNECTED;
                        new StringBuilder("INTENT_ACTION_CONNECTION_STATE_CHANGED:").append(address)
                                .append(" state:").append(state);
                        new StringBuilder("connection state : ").append(DeviceInfo.ConnectionState.fromValue(state));

                        switch(DeviceInfo.ConnectionState.fromValue(state))
                        {
                            case CONNECTING:
                                primaryButton.setText(R.string.cancel);
                                newLayout = LayoutStatus.LAYOUT_CONNECTING;
                                break;
                            // CONNECTED counts only when the device is also ready. Otherwise the
                            // break leaves newLayout at DISCONNECTED. Once the device is ready,
                            // the screen finishes, first opening MainActivity if it was launched
                            // from a notification.
                            case CONNECTED:
                                if(!deviceManager.isDeviceReady()) break;
                                newLayout = LayoutStatus.LAYOUT_CONNECTED;
                                if(notificationLaunch) {
                                	Intent mainIntent = new Intent(DeviceDiscoveryActivity.this, MainActivity.class);
                        			startActivity(mainIntent);
                                }
                                DeviceDiscoveryActivity.this.finish();
                                break;
                            case DISCONNECTED: 
                                new StringBuilder("disconnected is advanced ").append(advancedMode)
                                        .append(" Reason : ").append(reason);

                                switch (reason)
                                {
                                // For reason 0, advanced mode turns off auto-disconnect and fills
                                // the message lines with the disconnect text. Simple mode without
                                // auto-disconnect cancels the scheduler. Each branch of this
                                // switch ends by showing newLayout, which is DISCONNECTED here.
                                case 0:
                                    if(dcmReady) {
                                    	if(advancedMode){
                                    		deviceStore.setAutoDisconnect(false);
                                    		connectionHelper.cancel();
                                    		messageHidden = false;
                                    		msgLineOneText.setText(getString(R.string.multiple_device_msg_line_one));
                                    		msgLineTwoText.setText(getString(R.string.disconnected_error_msg));
                                        } else if(!deviceStore.isAutoDisconnect()) {
                                        	connectionHelper.cancel();
                                            setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                                        }
                                    }
                                    setLayoutState(newLayout);
                                    return;

                                case 1:
                                    if(advancedMode !=true) {
                                        setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
                                    }
                                    setLayoutState(newLayout);
                                    return;

                                default:
                                    setLayoutState(newLayout);
                                    return;
                                }
                            default:
                                break;
                        }
                        setLayoutState(newLayout);
                    }
                });
            }
            else if(intent.getAction().equals("INTENT_ACTION_PAIRING_REQUIRED"))
            {
                runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                            showPairingDialog();
                        }
                });

            }
            else if(intent.getAction().equals(AppSettings.getDisconnectAction()))
            {
                // setLayoutState posts to the UI thread itself, so no runOnUiThread wrapper is
                // needed here.
                setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
            }
            
            else if("intent_discovery_started_by_other_app".equals(intent.getAction())) 
            {
                runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        try {
                            // Only one discovery-conflict dialog is shown at a time. Pressing OK
                            // returns to the not-connected layout with an idle scan.
                            if((deviceErrorDialog != null) && (deviceErrorDialog.isShowing())) return;

                            AlertDialog.Builder alertDialogBuilder;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                alertDialogBuilder = new AlertDialog.Builder(DeviceDiscoveryActivity.this,
                                    android.R.style.Theme_Material_Light_Dialog_Alert);
                            }
                            else alertDialogBuilder = new AlertDialog.Builder(DeviceDiscoveryActivity.this,
                                R.style.AlertDialogTheme);
                            alertDialogBuilder.setMessage(getString(R.string.err_discovery_msg));
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                scanState = ScanState.SCAN_IDLE;
                                setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);	
                            }
                            });
                            deviceErrorDialog = alertDialogBuilder.create();
                            deviceErrorDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                
            }
        }
    };

    /**
     * Starts a fresh discovery session. It returns early if a location prompt was shown. It also
     * clears all found devices, rows and the last device, so no result from an earlier scan can be
     * selected.
     */
    private void startScan()
    {
        if(checkLocationPermission()) {
            return;
        }
        scanInProgress = false;
        // In advanced mode, Connect stays usable when a previous row is preselected. Otherwise it
        // is disabled until a new device is found.
        if(advancedMode) {
            if(!previousDevices.isEmpty()) {
                showConnectButton();
            } else {
                secondaryButton.setEnabled(false);
            }
        }
        discoveredDevices.clear();
        deviceViews.clear();
        deviceListContainer.removeAllViews();
        deviceViews.clear();
        deviceStore.setLastDevice(null);
        // Null is overwritten at once, because setLayoutState runs immediately when called on the
        // UI thread. prepareLayout restarts the scan if it sees null first.
        layoutState = null;
        scanState = ScanState.SCANNING;
        setLayoutState(LayoutStatus.LAYOUT_SCANNING);
        deviceManager.startReceiving();
    }

    /**
     * Renames the row of a newly found device. An address without a row, such as a previous
     * device, is ignored. A blank name after alias mapping shows the address instead.
     */
    protected final void updateDeviceName(String address, String name) 
    {
        ViewGroup v = deviceViews.get(address);

        if(v != null) 
        {
            TextView tv = ((TextView)v.findViewById(R.id.deviceNameText));
            name = deviceManager.mapAppAlias(name);
            if(name == null || name.trim().length() <= 0) tv.setText((address));
            else tv.setText(name);
        }
    }

    /**
     * Disables the primary button until a later layout re-enables it, then disconnects on a
     * background thread.
     */
    private void disconnectStb()
    {
        primaryButton.setEnabled(false);
    	Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                deviceManager.deviceClient.disconnect(true);
            }
        });
        thread.start();
    }

    /**
     * Like startScan, but it also rebuilds the previous list. It stops discovery before starting
     * it again and uses the SCAN_RESCAN state. Unlike startScan, it keeps advancedMode and enables
     * Connect only when a row is selected.
     */
    protected final void rescan() 
    {
        if(checkLocationPermission() == true) {
            return;
        }

        discoveredDevices.clear();
        deviceViews.clear();
        deviceListContainer.removeAllViews();
        previousDevices.clear();
        if(advancedMode)
        	secondaryButton.setEnabled(false);
        stopScan();
    	loadPreviousDevices();
    	deviceManager.startReceiving();
        deviceStore.setLastDevice(null);
        scanState = ScanState.SCAN_RESCAN;
        setLayoutState(LayoutStatus.LAYOUT_SCANNING);
    }

    /**
     * Clearing scanInProgress here makes a later Cancel press treat the scan as having found
     * nothing new.
     */
    protected final void stopScan()
    {
        this.scanInProgress = false;
        deviceManager.stopReceiving();
    }

    /**
     * Connects to the stored last device and shows the connecting layout. With no last device, it
     * only disables the primary button.
     */
    protected final void connectToSelected()
    {
        primaryButton.setEnabled(false);
        if(deviceStore.getLastDevice() != null) {
            setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
            deviceManager.connectDevice(deviceStore.getLastDevice().address);
        }
    }

    /**
     * OK asks the controller to start bonding, and Cancel only closes the dialog. The dialog-level
     * setCancelable(true) is applied after create, so Back can also dismiss it.
     */
    private void showPairingDialog()
    {
        String msg = getString(R.string.physical_remote_handy);
        AlertDialog.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        }
        else builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which)
            {
                arg0.dismiss();
            }
        }
);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which)
            {
                if(deviceManager != null) deviceManager.deviceClient.controller.initiateBonding();
            }
        }
);
        pairingDialog = builder.create();
        pairingDialog.setCancelable(true);
        pairingDialog.show();
    }

    /**
     * Applies one screen state on the UI thread, or at once when already on it. Each case sets the
     * visibility of all the shared views it uses, because the views keep whatever the previous
     * state left.
     */
    protected final void setLayoutState(final LayoutStatus status) 
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run() {
            TextView textView;
            ImageView connectedTvIcon;
            LayoutStatus previousState = layoutState;

            layoutState = status;
            new StringBuilder("Layout state :").append(status).append(" isAdavance : ").append(advancedMode);
            switch(status)
            {
                case LAYOUT_ADAPTER_DISABLED:
                	searchingText.setVisibility(View.GONE);
            	// A pairing prompt is closed and dropped, because pairing cannot go on while the
            	// adapter is off.
            	if(pairingDialog != null){
                    pairingDialog.cancel();
                    pairingDialog.dismiss();
        	        pairingDialog=null;
        	       }
            	actionText.setVisibility(View.GONE);
            	messageLayout.setVisibility(View.GONE);
                toConnectLabel.setVisibility(View.GONE);
                instructionOneLayout.setVisibility(View.GONE);
                instructionTwoLayout.setVisibility(View.GONE);
                connectedView.setVisibility(View.GONE);
                deviceListContainer.setVisibility(View.INVISIBLE);
                hidePreviousList();
                newDevicesLabel.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE); 
            	infoText.setText(R.string.enable_bt_message);
            	primaryButton.setVisibility(View.VISIBLE);
            	primaryButton.setEnabled(true);
            	secondaryButton.setVisibility(View.GONE);
            	primaryButton.setText(R.string.turn_on_bluetooth);
            	primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
                primaryButton.setBackground(ContextCompat.
                		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                break;
                
                case LAYOUT_CONNECTING:
                	searchingText.setVisibility(View.VISIBLE);
                	String displayName;
                    if(deviceStore.getLastDevice()!= null){
                        displayName = (TextUtils.isEmpty(deviceStore.getLastDevice().name)
                                ?deviceStore.getLastDevice().address : deviceStore.getLastDevice().name);
                    }
                    else{
                    	displayName = "set-top-box";
                    }
                	actionText.setVisibility(View.GONE);
                    toConnectLabel.setVisibility(View.GONE);
                    instructionOneLayout.setVisibility(View.GONE);
                    instructionTwoLayout.setVisibility(View.GONE);
                	messageLayout.setVisibility(View.GONE);
                    displayName = deviceManager.mapAppAlias(displayName);
                    connectedView.setVisibility(View.VISIBLE);
                    connectedTvIcon = (ImageView)connectedView.findViewById(R.id.connectedTvIcon);
                    try{
                    	BitmapDrawable connecting1 = (BitmapDrawable) DeviceDiscoveryActivity.this.getResources().getDrawable(R.drawable.connecting_device_1);
                    	BitmapDrawable connecting2 = (BitmapDrawable) DeviceDiscoveryActivity.this.getResources().getDrawable(R.drawable.connecting_device_2);
                    	BitmapDrawable connecting3 = (BitmapDrawable) DeviceDiscoveryActivity.this.getResources().getDrawable(R.drawable.connecting_device_3);
                        // Three frames of 200 ms each, repeated, give a 600 ms cycle. A drawable
                        // that is not a bitmap throws in the casts, and the exception is caught,
                        // leaving the icon as it was.
                        connectingAnimation = new AnimationDrawable();
                    connectingAnimation.addFrame(connecting1, 200);
                    connectingAnimation.addFrame(connecting2, 200);
                    connectingAnimation.addFrame(connecting3, 200);
                    connectingAnimation.setOneShot(false);
                    connectedTvIcon.setBackgroundDrawable(connectingAnimation);
                    connectingAnimation.start();
                    }
                    catch(Exception ex){
                    	ex.printStackTrace();
                    }
                    
                textView = (TextView) connectedView.findViewById(R.id.connectedStatusLabelText);
                textView.setVisibility(View.VISIBLE); 
                textView.setText(getString(R.string.connecting));
        
                deviceListContainer.setVisibility(View.INVISIBLE);
                hidePreviousList();
                newDevicesLabel.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setEnabled(true);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(R.string.cancel);
                primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
                primaryButton.setBackground(ContextCompat.
                		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                break;
                    
                case LAYOUT_CONNECTED:
                	searchingText.setVisibility(View.GONE);
                    // Shows the last device's name, then its address, then a fixed default when no
                    // last device is stored.
                    displayName = (deviceStore.getLastDevice() != null ? (
                            TextUtils.isEmpty(deviceStore.getLastDevice().name)
                                ?deviceStore.getLastDevice().address : deviceStore.getLastDevice().name):"");
                    if(displayName.isEmpty()) displayName = "Set-Top-Box";
                    actionText.setVisibility(View.GONE);
                    messageLayout.setVisibility(View.GONE);
                    connectedView.setVisibility(View.VISIBLE);
                    connectedTvIcon = (ImageView)connectedView.findViewById(R.id.connectedTvIcon);
                    connectedTvIcon.setBackgroundResource(R.drawable.connection_successfull);
                    textView = (TextView) connectedView.findViewById(R.id.connectedStatusLabelText);
                    textView.setText(getString(R.string.x18p_connected)+" '"+
                            displayName+"'");

                    deviceListContainer.setVisibility(View.INVISIBLE);
                    hidePreviousList();
                    newDevicesLabel.setVisibility(View.GONE);
                    infoText.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setVisibility(View.GONE);
                    primaryButton.setText(R.string.disconnect);
                    primaryButton.setBackground(ContextCompat.
                    		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                    toConnectLabel.setVisibility(View.GONE);
                    instructionOneLayout.setVisibility(View.GONE);
                    instructionTwoLayout.setVisibility(View.GONE);
                   break;
                    
                case LAYOUT_DISCONNECTED:                	
                	searchingText.setVisibility(View.GONE);
                	// Clearing messageHidden here lets the message show in a later advanced list,
                	// unless suppressMessage is set.
                	messageHidden = false;
                	headingText.setText(getString(R.string.connect_your_stb));
                	connectedView.setVisibility(View.VISIBLE);
                	connectedTvIcon = (ImageView )connectedView.findViewById(R.id.connectedTvIcon);
                    connectedTvIcon.setBackgroundResource(R.drawable.disconnected_stb);
                    textView = (TextView) connectedView.findViewById(R.id.connectedStatusLabelText);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(getString(R.string.not_connected_text));
                	toConnectLabel.setVisibility(View.VISIBLE);
                    instructionOneLayout.setVisibility(View.VISIBLE);
                    instructionTwoLayout.setVisibility(View.VISIBLE);
                    actionText.setVisibility(View.GONE);
                    deviceListContainer.setVisibility(View.INVISIBLE);
                    hidePreviousList();
                    newDevicesLabel.setVisibility(View.GONE);
                    infoText.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.VISIBLE); 
                    primaryButton.setEnabled(true);
                    // In this state the primary button reads Advanced and looks like a text link,
                    // and the secondary button offers the simple Connect path.
                    primaryButton.setText(getString(R.string.advanced).toUpperCase());
                    primaryButton.setTextColor(getResources().getColor(R.color.advanced_button_text_color));
                    primaryButton.setBackgroundColor(Color.TRANSPARENT);
                	showConnectButton();
                    break;
                    
                case LAYOUT_SCANNING:
                	toConnectLabel.setVisibility(View.GONE);
                    instructionOneLayout.setVisibility(View.GONE);
                    instructionTwoLayout.setVisibility(View.GONE);
                	// In advanced mode both lists and the new-devices label are visible. In simple
                	// mode the lists stay hidden and only the status view shows progress.
                	if(advancedMode){
                		newDevicesLabel.setVisibility(View.VISIBLE);
    	            	infoText.setVisibility(View.GONE);
    	            	actionText.setVisibility(View.VISIBLE);
    	            	if(!previousDevices.isEmpty()) { 
    	            		previousListHeader.setVisibility(View.VISIBLE); 
    	            		previousListContainer.setVisibility(View.VISIBLE); 
    	    	            			}
    	            	else{
    	            		hidePreviousList();
    	            	}
                toConnectLabel.setVisibility(View.GONE);
                instructionOneLayout.setVisibility(View.GONE);
                instructionTwoLayout.setVisibility(View.GONE);
                if(messageHidden == false){
                	if(suppressMessage == false)
                		messageLayout.setVisibility(LinearLayout.VISIBLE);
                }
                else
                	messageLayout.setVisibility(LinearLayout.GONE);
                newDevicesLabel.setVisibility(View.VISIBLE);  
                deviceListContainer.setVisibility(View.VISIBLE);
                headingText.setText(getString(R.string.advanced));
            	connectedView.setVisibility(View.GONE);
                }
                else{
                	actionText.setVisibility(View.GONE);
                	deviceListContainer.setVisibility(View.INVISIBLE);
                	hidePreviousList();
    	            newDevicesLabel.setVisibility(View.GONE);
                	primaryButton.setEnabled(true);               	
                }
                infoText.setVisibility(View.GONE);

                switch(scanState) {
                case SCANNING:
                case SCAN_STARTED:
                	if(advancedMode){
                		connectedView.setVisibility(View.GONE);
        	            primaryButton.setVisibility(View.VISIBLE);
        	            primaryButton.setEnabled(true);
        	            primaryButton.setText(R.string.cancel_scan);
        	            primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
        	            primaryButton.setBackground(ContextCompat.
        	            		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
        	            secondaryButton.setVisibility(View.VISIBLE);
        	            secondaryButton.setText(R.string.connect);
        	            if(previousDevices.isEmpty()) hidePreviousList();
	            		else {
	            			 previousListHeader.setVisibility(View.VISIBLE);
	    	            	 previousListContainer.setVisibility(View.VISIBLE);
	            	 }
                	}
                	else
                		connectedView.setVisibility(View.VISIBLE);
                	break;

                // A rescan with no results yet shows only the cancel and connect buttons. If
                // results are present, the new rows and last device are cleared, although
                // discoveredDevices is kept.
                case SCAN_RESCAN:
                	if(discoveredDevices.size() == 0) {
                		connectedView.setVisibility(View.GONE);
        	            deviceListContainer.setVisibility(View.INVISIBLE);
        	            hidePreviousList();
        	            newDevicesLabel.setVisibility(View.GONE);
        	            infoText.setVisibility(View.INVISIBLE);
        	            primaryButton.setVisibility(View.VISIBLE);
        	            secondaryButton.setVisibility(View.VISIBLE);
        	            primaryButton.setText(R.string.cancel_scan);
        	            actionText.setVisibility(View.GONE);
                }
                else
                {
            		deviceListContainer. removeAllViews();
            		deviceViews.clear();
            		deviceStore.setLastDevice(null);
            		primaryButton.setVisibility(View.VISIBLE);
        	        primaryButton.setText(R.string.cancel_scan);
        	        secondaryButton.setVisibility(View.VISIBLE);
                	secondaryButton.setText(R.string.connect);
            		actionText.setVisibility(View.VISIBLE);            	
                }
                	break;
                	
                case SCAN_CANCELLED:
                case SCAN_COMPLETED:
                // With no results, a zero-devices message is shown. In advanced mode the primary
                // button becomes Rescan and Connect is hidden.
                if(discoveredDevices.size() == 0) 
                {
                	
                	searchingText.setVisibility(View.GONE);
                	deviceListContainer.setVisibility(View.INVISIBLE);
                	hidePreviousList();
    	            newDevicesLabel.setVisibility(View.GONE);
    	            infoText.setVisibility(View.VISIBLE);
    	            infoText.setText(R.string.zero_devices_found_message);
    	            primaryButton.setVisibility(View.VISIBLE);
    	            secondaryButton.setVisibility(View.VISIBLE);
    	            actionText.setVisibility(View.GONE);
                	if(advancedMode){
                		primaryButton.setVisibility(View.VISIBLE);
        	            primaryButton.setEnabled(true);
        	            primaryButton.setText(R.string.rescan);
        	            primaryButton.setTextColor(Color.BLACK);
        	            primaryButton.setBackground(ContextCompat.
        	            		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
        	            secondaryButton.setVisibility(View.GONE);
        	            actionText.setVisibility(View.GONE);
                	}
                }
                else 
                {
                	// With results in advanced mode, both lists are shown with Rescan and an
                	// enabled Connect, and the message follows the same messageHidden and
                	// suppressMessage rule.
                	if(advancedMode){
                		if(previousDevices.isEmpty()) 
		            		hidePreviousList();
		            	else {
		            			 previousListHeader.setVisibility(View.VISIBLE);
		    	            	 previousListContainer.setVisibility(View.VISIBLE);
		            	 }
            		deviceListContainer.setVisibility(View.VISIBLE);
            		newDevicesLabel.setVisibility(View.VISIBLE);
        	        primaryButton.setVisibility(View.VISIBLE);	            	
        	        primaryButton.setEnabled(true);
        	        primaryButton.setText(R.string.rescan);
        	        primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
        	        primaryButton.setBackground(ContextCompat.
    	            		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
    	            secondaryButton.setVisibility(View.VISIBLE);
    	            secondaryButton.setEnabled(true);
				secondaryButton.setText(R.string.connect);
    	        secondaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
    	        secondaryButton.setBackground(ContextCompat.
	            		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
	            actionText.setVisibility(View.GONE);
	            if(!messageHidden){
            	if(suppressMessage == false)
            		messageLayout.setVisibility(LinearLayout.VISIBLE);
            	}
                else
            	messageLayout.setVisibility(LinearLayout.GONE);	
                	}
                	else{
                	deviceListContainer.setVisibility(View.INVISIBLE);
                	hidePreviousList();
                    newDevicesLabel.setVisibility(View.GONE);	
                	}
            	}
                // The new-devices heading is hidden when no new row exists. Connect stays offered
                // whenever a previous list exists.
                if(deviceViews.isEmpty()){
                	newDevicesLabel.setVisibility(View.GONE);
                }
                if(!previousDevices.isEmpty()) {
                	showConnectButton();
                }
                break;
                    case SCAN_IDLE:
                        break;

                    }
                    break;

                case LAYOUT_NO_STB:
                	searchingText.setVisibility(View.GONE);
                	// The heading shows which mode found nothing, and Rescan is the only action
                	// offered.
                	if(advancedMode) {
                		headingText.setText(getString(R.string.advanced));
                	} else
                	headingText.setText(getString(R.string.connect_your_stb));
                	toConnectLabel.setVisibility(View.GONE);
                	instructionOneLayout.setVisibility(View.GONE);
                	instructionTwoLayout.setVisibility(View.GONE);
                	actionText.setVisibility(View.GONE);
            		primaryButton.setVisibility(View.VISIBLE);
                	connectedView.setVisibility(View.VISIBLE);
                	connectedTvIcon = (ImageView )connectedView.findViewById(R.id.connectedTvIcon);
                    connectedTvIcon.setBackgroundResource(R.drawable.no_stb_found_icon);
                    textView = (TextView) connectedView.findViewById(R.id.connectedStatusLabelText);
                    textView.setVisibility(View.GONE);
                    
                    deviceListContainer.setVisibility(View.GONE);
                    hidePreviousList();
                    newDevicesLabel.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(getString(R.string.zero_devices_found_message));                    
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setEnabled(true);
                    primaryButton.setText(R.string.rescan);
                    secondaryButton.setVisibility(View.GONE);

                    primaryButton.setTextColor(getResources().getColor(R.color.mm_button_text_color));
                    primaryButton.setBackground(ContextCompat.
                    		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
                    messageLayout.setVisibility(View.GONE);
                    break;
                case LAYOUT_INACTIVE:
                    connectedView.setVisibility(View.GONE);
                    deviceListContainer.setVisibility(View.GONE);
                    hidePreviousList();
                    newDevicesLabel.setVisibility(View.GONE);
                    infoText.setVisibility(View.GONE);                    
                    primaryButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                    toConnectLabel.setVisibility(View.GONE);
                    instructionOneLayout.setVisibility(View.GONE);
                    instructionTwoLayout.setVisibility(View.GONE);
                    actionText.setVisibility(View.GONE);
                    break;
             }
            }
        }
);
    }        

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
        

    @Override
    protected void onPause()
    {
    	// Discovery is stopped while the screen is hidden, and layoutState stays LAYOUT_SCANNING.
    	// onResume then reaches prepareLayout, which restarts the scan.
    	if(layoutState == LayoutStatus.LAYOUT_SCANNING)
        {
            new StringBuilder("DDA (").append(System.currentTimeMillis()).append(") onDestroy : Stopping scan");
            MessageQueues.clearSend();
            deviceManager.stopReceiving();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the static row map drops views that belong to this instance's layout, so a new
        // instance starts with no stale rows.
        if(scanReceiver != null) unregisterReceiver(scanReceiver);
        scanReceiver = null;
        deviceViews.clear();

        super.onDestroy();
    }

    /**
     * Requests coarse and fine location together with code 1001, which onRequestPermissionsResult
     * checks. It returns false when it has made a request and true when coarse location is already
     * granted.
     */
    @TargetApi(23)
    private boolean requestLocationPermission() {
        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                  requestPermissions(
                          new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, 
                          Manifest.permission.ACCESS_FINE_LOCATION},
                          1001);
            return false;
                }

        return true;
    }

    /**
     * The dialog cannot be cancelled. Its only button closes the screen. Clearing dcmReady makes
     * connection-state intents wait until DCM_READY sets it again, and that handler also closes
     * this dialog.
     */
    private void showLocationRationale()
    {
        String msg = "Allow access to Location by going to:\nSettings->Apps->"+
                getString(R.string.app_name)+"->Permissions";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locationDialog = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(msg)
                .create();
        }
        else locationDialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .create();
        
        
        locationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface di, int which)
            {
                locationDialog.dismiss();
                DeviceDiscoveryActivity.this.finish();
            }
        }));
        locationDialog.setCancelable(false);
        locationDialog.show();
        
        dcmReady = false;

    }

    /**
     * Shows and enables the secondary button as Connect with the standard button style.
     */
    private void showConnectButton(){
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setEnabled(true);
        secondaryButton.setText(R.string.connect);
        secondaryButton.setBackground(ContextCompat.
        		getDrawable(DeviceDiscoveryActivity.this, R.drawable.mm_style_button));
    }

    AnimationDrawable connectingAnimation = null;
    Dialog connectPopup = null; 

    /**
     * Offered when a simple scan finds no usable box. Connect clears the last device and starts
     * another automatic scan. Cancel only closes the popup, and DCM_NOT_READY also dismisses it.
     */
    private void showConnectPopup(){

        AlertDialog.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else builder = new AlertDialog.Builder(this,
        R.style.AlertDialogTheme);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.connect_popup_layout, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	deviceStore.setLastDevice(null);
                dialog.cancel();
                setLayoutState(LayoutStatus.LAYOUT_CONNECTING);
                startScan(); 
             }
            }
        );
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int id)
        	{
        		dialog.cancel();
        	}
        }
        );

        connectPopup = builder.create();
        connectPopup.show();
    }

    private void hidePreviousList(){
        previousListHeader.setVisibility(View.GONE);
        previousListContainer.setVisibility(View.GONE);
    }

    /**
     * The device the Connect button uses in advanced mode. It is set by row taps, by the first
     * previous row and by the first new device when there is no previous list.
     */
    DeviceInfo selectedDevice = null;
    protected ImageView selectedRadio;
    /**
     * Rebuilds the previous-list rows from previousDevices. The first key in the map's iteration
     * order is preselected, and that order is not fixed. These rows are not added to deviceViews.
     */
    private void populateDeviceList(){
        listIndex = 0;
        if(previousListContainer != null)
            previousListContainer.removeAllViews();
        if(!previousDevices.isEmpty())
        {
            for(String key : previousDevices.keySet())
            {
                final DeviceInfo info = previousDevices.get(key);
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.device_discovery_list_row, null);
                TextView tv = ((TextView)v.findViewById(R.id.deviceNameText)); 
                final ImageView radio = (ImageView) v.findViewById(R.id.cystb_radio);
                if(listIndex == 0){
                    radio.setImageResource(R.drawable.settings_radio_selected);
                    this.selectedRadio = radio;
                    selectedDevice = info;
                }
                secondaryButton.setEnabled(true);
                String name;
                name = TextUtils.isEmpty(info.name) ?info.address : info.name;
                // Same rule as for new devices: more than 25 characters are cut to 24 plus an
                // ellipsis.
                if(name != null && name.length() > 25) name = name.substring(0, 24)+"...";
                tv.setText(name);

                previousListContainer.addView(v);
                listIndex++;
					
				v.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view,
							MotionEvent evt) {
						// A row is only selected by a tap while the scan list is shown.
						if((layoutState == LayoutStatus.LAYOUT_SCANNING) &&
								(evt.getAction() == MotionEvent.ACTION_UP)){

			 				if(selectedRadio != null) selectedRadio.setImageResource(R.drawable.settings_radio_not_selected);
							selectedDevice = info;
							radio.setImageResource(R.drawable.settings_radio_selected);
							selectedRadio = radio;
							secondaryButton.setEnabled(true);
						}
						return true;
					}
				});
				
			}
		}
	}
	
	/**
	 * Parses the saved string, whose entries are joined by the outer separator, each holding an
	 * address and a name split by the inner separator. For example, two entries give two devices
	 * keyed by their addresses. Each entry is expected to contain the inner separator, because the
	 * name is read from index 1. An empty string hides the previous list.
	 */
	private void loadPreviousDevices() {
		if (previousDevices != null) {
			previousDevices.clear();
		}
		String list = deviceStore.getPrevConnList();
		if(!list.isEmpty())
        {
            String[] connections = list.split(" \",\" ");
            for(String element : connections)
            {
            	String[] deviceAddress = element.split(" \":\" ");
            	DeviceInfo device =new DeviceInfo();
            	String add = deviceAddress[0];
            	String name = deviceAddress[1];
            	device.address = add;
            	device.name=name;
            	previousDevices.put(add, device);
            }
            populateDeviceList();
            secondaryButton.setEnabled(true);
        }
		else {
            hidePreviousList();
        }
	}

	/**
	 * Signal threshold for the automatic choice. 0 means unset, and the automatic choice then does
	 * not run.
	 */
	private long rssiThreshold = 0; 
	/**
	 * Devices from the last simple scan that met the threshold. It is rebuilt each time a scan
	 * completes.
	 */
	private ArrayList<DeviceInfo> candidateDevices = null; 
	/**
	 * Reads the bundled asset as UTF-8, sizing the buffer from available(). An IOException is
	 * logged and an empty string is returned, which getRssiFromJson then fails to parse.
	 */
	private String readRssiJson()
	{
		String json = "";
		try {

            InputStream is = getAssets().open("rssiValues.json");
            byte[] buffer;
            try {
                int size = is.available();
                buffer = new byte[size];
                is.read(buffer);
            } finally {
                is.close();
            }
            json = new String(buffer, "UTF-8");
     } catch (IOException ex) {
           ex.printStackTrace();
            return json;
     }
		return json;
	}
	
	/**
	 * Looks up the lowercased maker first, then the model inside it, with defVal as the maker's
	 * fallback and rssiVal as the global fallback. For example, with a maker entry {x1: -65,
	 * defVal: -70} and rssiVal -75, model x1 gives -65, another model of that maker gives -70 and
	 * any other maker gives -75. A parse failure returns 0.
	 */
	private long getRssiFromJson() {
		String json = readRssiJson();
		json = json.trim();
		long rssi = 0;
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		manufacturer = manufacturer.toLowerCase();
		model = model.toLowerCase();
		try 
		{
			JSONObject obj = new JSONObject(json);
			if (obj.has(manufacturer)) {
				JSONObject manufacturerInfo = (JSONObject) obj.getJSONObject(manufacturer);
				if (manufacturerInfo.has(model)) {
					rssi = manufacturerInfo.getLong(model);
				} else {
					rssi = manufacturerInfo.getLong("defVal");
				}
			} else {
				rssi = obj.getLong("rssiVal");
			}
		} catch (JSONException e) {
			e.printStackTrace();
				
		}
		return rssi;
	}

    /**
     * Among previously connected boxes that were also seen in this scan, this connects to the one
     * with the strongest signal; for example, -80 and -60 give -60. A value of 0 marks that
     * nothing is chosen yet. If none was seen, the connect popup and the not-connected layout are
     * shown.
     */
    private void connectToPreviouslyConnected() {
           if(!previousDevices.isEmpty())
           {
        	   DeviceInfo maxserver =null;
        	   long rssi=0;
        	   Set<Entry<String, DeviceInfo>> set = previousDevices.entrySet();
        	   Iterator<Entry<String, DeviceInfo>> it = set.iterator();
        	   while(it.hasNext())
        	   {
        		   Entry<String, DeviceInfo> e = it.next();
        		   if(discoveredDevices.containsKey(e.getKey()))
        		   {
					DeviceInfo info = discoveredDevices.get(e.getKey());
        			   if(rssi==0)
        			   {
        				   rssi = info.rssi;
        				   maxserver = info;
        			   }
        			   else
        			   {
        				   if(rssi<info.rssi)
        				   {
        					   rssi = info.rssi;
        					   maxserver = info;
        				   }
        			   }
                   }
        	   }
        	   if(maxserver != null){
                    AppSettings.setLastDevice(maxserver);
                    connectToSelected();
        	   }
        	   else{
               showConnectPopup();
               setLayoutState(LayoutStatus.LAYOUT_DISCONNECTED);
        	   }
        }
    }
    
    /**
     * Rewrites the saved list entry by replacing the old address-and-name text with the new one.
     * For example, the entry for AA with old name Box becomes the same address with the new name.
     * commit writes at once. If the address matches the stored previous-connect address, the
     * stored name keys are updated too.
     */
    private void updateLastConnectedDevice(DeviceInfo info,String oldName)
    {
    	SharedPreferences.Editor editor = deviceStore.context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit();
    	String newEntry = info.address + " \":\" " + info.name;
    	String oldEntry = info.address + " \":\" " + oldName;
    	String list = deviceStore.getPrevConnList();
    	if(list.contains(info.address))
    	{
    		editor.putString("prevConnList", list.replace(oldEntry, newEntry));
    		editor.commit();
    	}

    	try
    	{
    		SharedPreferences prefs = deviceStore.context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    		String lastAddress = prefs.getString("mAddressPrevConnect", null);
    		if(!TextUtils.isEmpty(lastAddress) && lastAddress.equals(info.address))
    		{
    			SharedPreferences.Editor lastEditor = prefs.edit();
    			lastEditor.putString("mDeviceNamePrevConnect", info.name);
    			lastEditor.putString("mDeviceName", info.name);
    			lastEditor.apply();
    		}
    	}
    	catch(Exception e)
    	{
    		Log.e("AppData", "updateLastConnected: ", e);
    	}
    }

}
