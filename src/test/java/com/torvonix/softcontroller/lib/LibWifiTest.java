/*
 * Connects the app to a StandInBox over the Wi-Fi controller and checks the bytes the box
 * receives, then the broadcast the app raises when the box speaks first. Messages are built with
 * the same protocol classes the app uses, so each waitForBytes compares the exact encoding.
 */
package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torvonix.packet.SixStringPacket;
import com.torvonix.protocol.message.ByteMessage;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.layout.InputCode;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link over Wi-Fi: UDP port 32002 and the native library, to the box on a loopback address. */
@RunWith(RobolectricTestRunner.class)
public class LibWifiTest {
    /**
     * The extra action lets the link record the app-changed broadcast that the second test checks.
     */
    private final LibLink link = new LibLink("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED");

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void connectsAndSendsKeyTextAndStick() throws Exception {
        link.wifi().connectWifi();
        // The state broadcast stays in the link's list, so this passes even if CONNECTED was
        // broadcast before connectWifi returned.
        link.waitForState(DeviceInfo.ConnectionState.CONNECTED, 2000);
        // The native connect request, then the handshake packet itself.
        assertNotNull(link.box.waitFor(24, 1000));
        assertTrue(link.box.waitForBytes(new SixStringPacket().toBytes(), 5000));
        ByteMessage mode = new ByteMessage();
        mode.flag = 3;
        assertTrue(link.box.waitForBytes(mode.toBytes(), 5000));

        // The key, the text and the stick value are sent back to back, and each is then looked for
        // separately in the box's received bytes.
        link.softController.sendLayoutKey(LayoutKey.INPUT_REMOTE_DPAD_CENTER);
        link.softController.sendText("ok");
        TwoIntResponse stick = new TwoIntResponse();
        stick.major = InputCode.INPUT_GAMEPAD_THUMBL_Y.code;
        // A stick axis travels as a two-int message: the axis code and its value, here 30.
        stick.minor = 30;
        link.softController.deviceClient.sendMessage(stick);

        assertTrue(link.box.waitForBytes(key(23), 5000));
        assertTrue(link.box.waitForBytes(key(43), 5000));
        assertTrue(link.box.waitForBytes(key(39), 5000));
        assertTrue(link.box.waitForBytes(stick.toBytes(), 5000));
        // Keep-alives flow through the native library and the box answers them.
        assertNotNull(link.box.waitFor(7, 3000));
        // The client records the address it connected to, which must be the box's loopback
        // address.
        assertEquals(LibLink.WIFI_ADDRESS, link.softController.deviceClient.connectedAddress);
    }

    @Test
    public void appChangedOnTheBoxReachesTheAppThroughTheNativeLibrary() throws Exception {
        link.wifi().connectWifi();

        // (1 << 28) | (2 << 20) is 268435456 + 2097152 = 270532608; the test expects this int back
        // unchanged in current_app_gamepad_buttons.
        link.box.sendAppChanged(2, (1 << 28) | (2 << 20));

        // Matches only a broadcast whose current_app_support extra equals 2, the first value sent
        // above.
        Intent changed = link.waitForBroadcast("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED", "current_app_support", 2, 3000);
        assertEquals((1 << 28) | (2 << 20), changed.getIntExtra("current_app_gamepad_buttons", 0));
    }

    private static byte[] key(int code) {
        IntValueMessage key = new IntValueMessage();
        key.count = code;
        return key.toBytes();
    }
}
