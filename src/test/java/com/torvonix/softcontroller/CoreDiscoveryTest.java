/*
 * Opens DeviceDiscoveryActivity as the menu does, each test with a fresh CoreHost, and checks one
 * state of its first action button. With the box in range, Advanced starts a scan, the announced
 * box appears as one row, and tapping it and then the second button connects and closes the
 * screen. A scan that ends empty shows the zero-devices message with Rescan, and with the adapter
 * off the button offers to turn Bluetooth on and does so. Tests run in name order.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The "Connect your STB" screen, as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreDiscoveryTest {
    /**
     * New with each test instance, clearing the app singletons.
     */
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private DeviceDiscoveryActivity open() {
        // manual_launch is set true, as when the menu opens the screen.
        Intent intent = new Intent(host.app, DeviceDiscoveryActivity.class).putExtra("manual_launch", true);
        return Robolectric.buildActivity(DeviceDiscoveryActivity.class, intent).setup().get();
    }

    @Test
    public void scanListsTheBoxAndATapConnectsAndReturns() throws Exception {
        host.boxInRange().serveBoxWhenAppConnects();
        final DeviceDiscoveryActivity screen = open();
        Button advanced = (Button) screen.findViewById(R.id.cystb_action_button_first);
        // With Bluetooth on and no scan yet, the first button reads Advanced.
        assertEquals(screen.getString(R.string.advanced), advanced.getText().toString());

        advanced.performClick();
        // Waits for discovery to start, so the box is announced only after the app is scanning.
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BluetoothAdapter.getDefaultAdapter().isDiscovering();
            }
        }, 5000);
        host.box.announce(host.app);
        final LinearLayout list = (LinearLayout) screen.findViewById(R.id.deviceListContainer);
        // One scan with one box must give exactly one row.
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        }, 5000);
        View row = list.getChildAt(0);
        assertEquals(CoreHost.BOX_NAME, ((TextView) row.findViewById(R.id.deviceNameText)).getText().toString());

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP serves as the tap on the row; the second button then connects to the
        // chosen box.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        screen.findViewById(R.id.cystb_action_button_second).performClick();

        // The link must be ready before the screen finishes, so readiness is awaited first.
        host.waitUntilReady();
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        }, 5000);
        assertTrue(host.controller().isDeviceReady());
    }

    @Test
    public void noBoxFoundShowsTheNoBoxStateWithRescan() throws Exception {
        host.boxInRange();
        DeviceDiscoveryActivity screen = open();
        Button first = (Button) screen.findViewById(R.id.cystb_action_button_first);
        first.performClick();
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BluetoothAdapter.getDefaultAdapter().isDiscovering();
            }
        }, 5000);

        // The radio finishes discovering without finding a box.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        CoreHost.idle(300);

        // After an empty scan the message shows zero devices and the first button turns into
        // Rescan.
        assertEquals(screen.getString(R.string.zero_devices_found_message),
                ((TextView) screen.findViewById(R.id.cystb_messageInfoText)).getText().toString());
        assertEquals(screen.getString(R.string.rescan), first.getText().toString());
    }

    @Test
    public void bluetoothOffOffersToTurnItOn() throws Exception {
        host.boxInRange();
        // Turned off after boxInRange, so permissions stay granted while the radio is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceDiscoveryActivity screen = open();
        Button first = (Button) screen.findViewById(R.id.cystb_action_button_first);
        assertEquals(screen.getString(R.string.turn_on_bluetooth), first.getText().toString());

        // The tap turns the shadow adapter on directly, checked next.
        first.performClick();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
