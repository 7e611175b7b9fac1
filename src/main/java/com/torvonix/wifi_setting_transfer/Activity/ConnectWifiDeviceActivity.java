/*
 * Sends Wi-Fi credentials from the launching intent to a connected device as a JSON text packet,
 * then waits for a reply and reports the outcome. onCreate reads the ssid, password and
 * open-network extras. Each onResume registers the receiver, sends the packet and starts a
 * 20-second timeout. onPause cancels the timeout and unregisters the receiver. A non-empty
 * network-info broadcast counts as success; a disconnect state or the timeout counts as failure.
 * Each outcome is published as a local broadcast, and success or disconnect also launches a
 * follow-up activity.
 */
package com.torvonix.wifi_setting_transfer.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvonix.packet.TextPacket;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.prefs.Tags;
import com.torvonix.wifi_setting_transfer.AppWifiManager;
import com.torvonix.wifi_setting_transfer.AppResourceIds;

/**
 * <p>
 * Connect Wifi device screen class.
 * </p>
 */
@SuppressWarnings("ALL")
public class ConnectWifiDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private final String logTag = "ConnectWifiDevice";
    private SoftController deviceManager;
    private Button cancelButton;
    private Button chooseNetworkButton;
    private ImageView statusImage;
    private TextView statusMessage;
    /**
     * Cleared to null after a successful reply, together with ssid, so a later onResume does not
     * send the credentials again.
     */
    private String password;
    private String ssid;
    /**
     * When true, the packet is sent without a password, and an empty password does not block
     * sending.
     */
    private boolean isOpenNetwork = false;
    /**
     * Created only in onResume when a packet is about to be sent, so it stays null if no send
     * happened; every use checks for null first.
     */
    private Handler handler;

        /**
         * Time out runnable that reports the failure and leaves the screen when no network info
         * arrives in time.
         */

        Runnable timeoutRunnable =  new Runnable() {
            // Runs 20000 ms after the send unless a reply or disconnect cancels it first. It
            // removes itself, broadcasts a FAIL action, then leaves through onBackPressed, which
            // also broadcasts the exit action and shows the error toast.
            @Override
            public void run() {
                try {
                    if (handler != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    sendButtonAction("WIFI_TRANSFER|click|FAIL");
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ;
    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(AppResourceIds.layout.activity_connect_wifi_device);
        Toolbar paramToolbar = (Toolbar)findViewById(AppResourceIds.id.toolbar);
        setSupportActionBar(paramToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(AppResourceIds.string.wifi_activity_title));
        }
        try {
            this.statusImage = (ImageView)findViewById(AppResourceIds.id.conn_status_image);
            this.statusMessage = (TextView)findViewById(AppResourceIds.id.conn_status_msg);
            this.cancelButton = (Button)findViewById(AppResourceIds.id.btnCancel);
            this.chooseNetworkButton = (Button)findViewById(AppResourceIds.id.btnChooseNetwork);
            this.cancelButton.setBackgroundResource(AppResourceIds.drawable.wifi_button);
            this.chooseNetworkButton.setBackgroundResource(AppResourceIds.drawable.wifi_button);
            // Both buttons use this activity as their click listener, and onClick tells them apart
            // by view id.
            this.chooseNetworkButton.setOnClickListener(this);
            this.cancelButton.setOnClickListener(this);
            this.deviceManager = SoftController.getInstance(getApplicationContext());
            this.ssid = getIntent().getStringExtra("ssid");
            this.password = getIntent().getStringExtra("password");
            // If the ssid extra is absent, onResume registers the receiver but sends nothing and
            // starts no timeout.
            this.isOpenNetwork = getIntent().getBooleanExtra("isOpenNetwork", false);
            // The touch listener only swaps the pressed background, and it returns false so the
            // click still reaches onClick.
            this.cancelButton.setOnTouchListener(this.touchListener);
            this.chooseNetworkButton.setOnTouchListener(this.touchListener);
        } catch (Exception e) {
            Log.e("ConnectWifiDevice", "Exception :: " + e.getMessage());
        }
    }


    /**
     * Sends the button action as a local broadcast.
     *
     * @param paramString String
     */
    private void sendButtonAction(String paramString) {
        // Goes through the AppWifiManager singleton, which puts the string under the "name" extra
        // and sends it with LocalBroadcastManager.
        AppWifiManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_button_action", paramString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        // The up arrow is routed through onBackPressed so it broadcasts the same exit action as
        // the back key.
        if (paramMenuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }


    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View paramView) {
        if (paramView.getId() == AppResourceIds.id.btnCancel) {
            // Cancel shows the error toast and broadcasts a cancel action before closing;
            // choose-network closes without a toast.
            Toast.makeText(this, getString(AppResourceIds.string.usr_error_msg), Toast.LENGTH_SHORT).show();
            sendButtonAction("WIFI_TRANSFER|WIFI_TRANSFER_CANCEL|click|CANCEL");
            finish();
        } else if (paramView.getId() == AppResourceIds.id.btnChooseNetwork) {
            sendButtonAction("WIFI_TRANSFER|CHOOSE_NETWORK|click");
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (this.handler != null) {
                // Cancelling here stops the timeout from firing while the screen is paused. The
                // next onResume posts a fresh timeout if the credentials are still set.
                this.handler.removeCallbacks(this.timeoutRunnable);
            }
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("intent_network_info");
            localIntentFilter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
            // Only senders that hold the given permission can deliver these two actions to this
            // receiver.
            registerReceiver(this.receiver, localIntentFilter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);
            if (!TextUtils.isEmpty(this.ssid)) {
                // A secured network needs a non-empty password. For example, ssid "Home" with an
                // empty password and isOpenNetwork false sends nothing.
                if ((this.isOpenNetwork) || (!TextUtils.isEmpty(this.password))) {
                    this.handler = new Handler();
                    this.handler.postDelayed(this.timeoutRunnable, 20000L);
                    SoftController softControllerObj = this.deviceManager;
                    String ssid = this.ssid;
                    String password = this.password;
                    boolean isOpenNetwork = this.isOpenNetwork;
                    try {
                        // Open networks get TYPE 1 and no PASS field; otherwise TYPE 2 with PASS.
                        // For example, ssid Home"Net with password a\b becomes
                        // {"TYPE":2,"SSID":"Home\"Net","PASS":"a\\b"}.
                        String wifiSettingsJson = isOpenNetwork ? String.format("{\"TYPE\":%01d,\"SSID\":\"%s\"}", 1, escapeJson(ssid)) : String.format("{\"TYPE\":%01d,\"SSID\":\"%s\",\"PASS\":\"%s\"}", 2, escapeJson(ssid), escapeJson(password));
                        TextPacket textPacketObj = new TextPacket();
                        textPacketObj.text = wifiSettingsJson;
                        softControllerObj.deviceClient.sendMessage(textPacketObj);
                    } catch (Exception e) {
                        Log.e("GamepadManager", "Exception :: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes backslashes and quotes so the value stays inside its JSON string.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash that was just added in front of each quote.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Broadcast receiver for network info and device connection state changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Any non-empty configStr is taken as success; its content is not read. A missing
        // device-state extra defaults to the DISCONNECTED code and so takes the failure path.
        @Override
        public final void onReceive(Context paramContext, Intent paramIntent) {
            try {
                Log.e("ConnectWifiDevice", "Action :: " + paramIntent.getAction());
                if (paramIntent.getAction().equals("intent_network_info")) {
                    String configString = paramIntent.getStringExtra("configStr");
                    if (!TextUtils.isEmpty(configString)) {
                        try {
                            ConnectWifiDeviceActivity.this.statusImage.setImageResource(AppResourceIds.drawable.wifi_connected);
                            ConnectWifiDeviceActivity.this.statusMessage.setText(ConnectWifiDeviceActivity.this.getString(AppResourceIds.string.status_wifi_connected) + " " + ConnectWifiDeviceActivity.this.ssid);
                            ConnectWifiDeviceActivity.this.cancelButton.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if ((ConnectWifiDeviceActivity.this.handler != null)) {
                                ConnectWifiDeviceActivity.this.handler.removeCallbacks(ConnectWifiDeviceActivity.this.timeoutRunnable);
                            }
                            ConnectWifiDeviceActivity.this.sendButtonAction("WIFI_TRANSFER|click|SUCCESS");
                            ConnectWifiDeviceActivity.this.startConnectionAction(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Clearing the credentials here is what stops onResume from sending them
                        // again after a success.
                        ConnectWifiDeviceActivity.this.ssid = null;
                        ConnectWifiDeviceActivity.this.password = null;

                    }
                } else if (paramIntent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                    Integer stateCode = paramIntent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                    switch (DeviceInfo.ConnectionState.fromValue(stateCode)) {
                        case  DISCONNECTED:
                        // CONNECTING is handled like DISCONNECTED and reports failure. It then
                        // falls through to default, which only breaks.
                        case CONNECTING:
                            if ((ConnectWifiDeviceActivity.this.handler != null)) {
                                ConnectWifiDeviceActivity.this.handler.removeCallbacks(ConnectWifiDeviceActivity.this.timeoutRunnable);
                            }
                            ConnectWifiDeviceActivity.this.sendButtonAction("WIFI_TRANSFER|SC_DISCONNECT|click|FAIL");
                            ConnectWifiDeviceActivity.this.startConnectionAction(false);
                        default:
                            break;
                    }
                }
                return;
            } catch (Exception e) {
                Log.e("ConnectWifiDevice", "Exception :: " + e.getMessage());
            }
        }

    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            boolean flag;
            // Only ACTION_DOWN and ACTION_UP change a background; DOWN selects the pressed
            // drawable and UP restores the normal one.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                flag = true;
            else
            if (event.getAction() == MotionEvent.ACTION_UP)
                flag = false;
            else
                return false;
            if (view.getId() == AppResourceIds.id.btnCancel)
                cancelButton.setBackgroundResource(flag ? AppResourceIds.drawable.pressed_wifi_button : AppResourceIds.drawable.wifi_button);
            else
            if (view.getId() == AppResourceIds.id.btnChooseNetwork)
                chooseNetworkButton.setBackgroundResource(flag ? AppResourceIds.drawable.pressed_wifi_button : AppResourceIds.drawable.wifi_button);
            return false;
        }
    };

    /**
     * Builds an implicit intent whose action is the package name plus ".action.MEDIACAST_ACTION"
     * on success or ".action.BT_DISCONNECT" on failure. The package name is added as its category
     * before the intent is started.
     */
    private void startConnectionAction(boolean flag)
    {
        Intent localIntentObj;
        if(flag) {
            Tags.getTag();
            localIntentObj = new Intent((new StringBuilder()).append(this.getPackageName()).append(".action.MEDIACAST_ACTION").toString());
        } else {
            Tags.getTag();
            localIntentObj = new Intent((new StringBuilder()).append(this.getPackageName()).append(".action.BT_DISCONNECT").toString());
        }
        Tags.getTag();
        localIntentObj.addCategory(this.getPackageName());
        this.startActivity(localIntentObj);
    }

    @Override
    public void onBackPressed(){
        try {
            if(handler != null){
                handler.removeCallbacks(null);
            }
            sendButtonAction("WIFI_TRANSFER|SCREEN_BACK_PRESS|click|EXIT");
            Toast.makeText(this, getString(AppResourceIds.string.usr_error_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcast on every onStart, so the screen-display event is sent again each time the
        // activity becomes visible.
        AppWifiManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display", "Wifi Details Screen");
    }

}
