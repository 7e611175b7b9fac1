/*
 * Runs the Wi-Fi transfer screens against a StandInBox reached over a connected Bluetooth link.
 * setUp grants Wi-Fi and location permissions, turns location on, adds two saved networks, makes
 * one of them current, and then builds the list screen. transfer() picks the current network,
 * types a password and waits for the box's network report. The first test follows the connect
 * screen that is started until the box has received the SSID and password as JSON and the screen
 * shows the success. The second test checks that an empty password is refused with a toast.
 */
package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.wifi_setting_transfer.Activity.ConnectWifiDeviceActivity;
import com.torvonix.wifi_setting_transfer.Activity.WifiDevicesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** Sharing the phone's Wi-Fi settings with the stand-in box over the app's Bluetooth link. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    /**
     * Registers for the box's network-info broadcast, which transfer() waits for.
     */
    private final LibLink link = new LibLink("intent_network_info");
    private WifiDevicesActivity activity;

    @Before
    public void setUp() throws Exception {
        link.bluetooth().connectBluetooth();
        shadowOf(link.app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(link.app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        WifiManager wifi = (WifiManager) link.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // Saved SSIDs keep the surrounding quotes WifiConfiguration uses, while the connection
        // info below carries the bare name; the list must still show HomeNet as the current
        // network.
        home.SSID = "\"HomeNet\"";
        home.preSharedKey = "\"secret\"";
        wifi.addNetwork(home);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"CafeNet\"";
        // No key is set here, unlike HomeNet, so only HomeNet counts as a secured network.
        wifi.addNetwork(cafe);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        activity = Robolectric.buildActivity(WifiDevicesActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.devicesRecycler);
        // Robolectric does not lay views out by itself; measuring and laying out at 1000 by 2000
        // makes the RecyclerView bind its rows, and that size holds all four.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.txtHeader);
            TextView name = list.getChildAt(i).findViewById(R.id.txtDeviceName);
            // Section headers carry txtHeader and network rows carry txtDeviceName, so each child
            // yields exactly one string.
            rows.add(header != null ? header.getText().toString() : name.getText().toString());
        }
        return rows;
    }

    /** Picks the selected (current) network, types the password and asks the box for its network. */
    private void transfer(String password) throws Exception {
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("HomeNet", ((EditText) activity.findViewById(R.id.edtWifiName)).getText().toString());
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        // After this click the wait below passes a null extra, so any broadcast of that action
        // matches and the value 0 is ignored.
        activity.findViewById(R.id.btnTrafSetting).performClick();
        // The box answers the flag request with its own network, which is another one.
        link.waitForBroadcast("intent_network_info", null, 0, 8000);
    }

    @Test
    public void securedNetworkReachesTheBoxAsSsidAndPassword() throws Exception {
        assertEquals(Arrays.asList(activity.getString(R.string.currently_connected), "HomeNet",
                activity.getString(R.string.previously_connected), "CafeNet"), rows());
        // The quote inside the password checks that it survives JSON encoding on the way to the
        // box.
        transfer("pa\"ss");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectWifiDeviceActivity.class.getName(), next.getComponent().getClassName());
        final ConnectWifiDeviceActivity connect = Robolectric.buildActivity(ConnectWifiDeviceActivity.class, next).setup().get();
        byte[] packet = link.box.waitFor(34, 8000);
        String text = new String(packet, "UTF-8");
        // The packet's bytes before the first brace are not JSON, so parsing starts at that brace.
        JSONObject sent = new JSONObject(text.substring(text.indexOf('{')));
        assertEquals(2, sent.getInt("TYPE"));
        assertEquals("HomeNet", sent.getString("SSID"));
        assertEquals("pa\"ss", sent.getString("PASS"));
        // The box joins that network and reports it: the screen shows the success.
        final String done = connect.getString(R.string.status_wifi_connected) + " HomeNet";
        // The success text is the status string, then a space, then the network name, e.g. the
        // status text followed by " HomeNet".
        LibLink.waitUntil(() -> done.equals(((TextView) connect.findViewById(R.id.conn_status_msg)).getText().toString()), 8000);
    }

    @Test
    public void emptyPasswordOnSecuredNetworkIsRefused() throws Exception {
        transfer("");
        assertEquals(activity.getString(R.string.msg_password), ShadowToast.getTextOfLatestToast());
        // A refused password must also leave the connect screen unstarted.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
