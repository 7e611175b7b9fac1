package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.torvonix.packet.EmptyPacket;
import com.torvonix.packet.SixStringPacket;
import com.torvonix.protocol.message.ByteMessage;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.protocol.packet.AppStatusPacket;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.softcontroller.lib.bluetooth.DeviceConnectionManager;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.layout.InputCode;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The remote's link to the box over classic Bluetooth (RFCOMM on Robolectric's shadows). */
@RunWith(RobolectricTestRunner.class)
public class LibBluetoothTest {
    /**
     * The link is given the broadcast actions that the tests below wait for.
     */
    private final LibLink link = new LibLink("INTENT_ACTION_SCAN_STARTED", "INTENT_ACTION_DEVICE_FOUND",
            "INTENT_ACTION_SCAN_COMPLETED", "com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED", "INTENT_ACTION_PAIRING_REQUIRED",
            "INTENT_ACTION_DLNA_RESPONSE", "intent_network_info", "intent_multi_device_change_info");

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void scanFindsTheBox() throws Exception {
        link.bluetooth();
        // Receiving starts the scan; the box is announced only once the adapter reports
        // discovering, so the app sees it during the scan.
        link.softController.startReceiving();
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BluetoothAdapter.getDefaultAdapter().isDiscovering();
            }
        }, 3000);
        link.box.announce(link.app);

        link.waitForBroadcast("INTENT_ACTION_SCAN_STARTED", null, 0, 3000);
        // The found device comes as a parcelable DeviceInfo extra carrying the box's address and
        // name.
        Intent found = link.waitForBroadcast("INTENT_ACTION_DEVICE_FOUND", null, 0, 3000);
        DeviceInfo info = found.getParcelableExtra("INTENT_EXTRA_DEVICE_INFO");
        assertEquals(LibLink.BT_ADDRESS, info.address);
        assertEquals("StandIn Box", info.name);
        link.waitForBroadcast("INTENT_ACTION_SCAN_COMPLETED", null, 0, 3000);
    }

    @Test
    public void connectCompletesTheHandshake() throws Exception {
        link.bluetooth().box.softwareVersion = "2.0.1";
        link.connectBluetooth();

        assertTrue(link.softController.isDeviceReady());
        assertEquals(DeviceInfo.ConnectionState.CONNECTED, link.softController.getConnectionState());
        SixStringPacket hello = new SixStringPacket();
        hello.code = DeviceConnectionManager.sdkVersion;
        hello.first = DeviceConnectionManager.model;
        hello.second = DeviceConnectionManager.product;
        hello.third = DeviceConnectionManager.imei;
        hello.fourth = DeviceConnectionManager.manufacturer;
        hello.fifth = DeviceConnectionManager.brand;
        hello.sixth = DeviceConnectionManager.hardware;
        // The hello carries the phone's fields from DeviceConnectionManager; a ByteMessage with
        // flag 3 must follow it.
        assertTrue(link.box.waitForBytes(hello.toBytes(), 5000));
        ByteMessage mode = new ByteMessage();
        mode.flag = 3;
        assertTrue(link.box.waitForBytes(mode.toBytes(), 5000));
        // The box's version gates features: with major and minor equal, the batch decides.
        waitForVersionAtLeast("2.0.0");
        // For 2.0.1 against 2.0.0, major and minor are equal and batch 1 ≥ 0 passes; against
        // 2.1.0, minor 0 < 1 fails.
        assertFalse(link.softController.isVersionAtLeast("2.1.0"));
    }

    @Test
    public void olderMajorVersionFailsWhateverItsMinor() throws Exception {
        link.bluetooth();
        link.box.softwareVersion = "1.9.4";
        link.connectBluetooth();
        waitForVersionAtLeast("1.8.9");
        // 1.9.4 passes 1.8.9 on its higher minor, but fails 2.0.0 because its major 1 is lower,
        // even though its minor 9 is higher.
        assertFalse(link.softController.isVersionAtLeast("2.0.0"));
    }

    /** CONNECTED comes with the box's first packet; its version arrives in the next one. */
    private void waitForVersionAtLeast(final String version) throws Exception {
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return link.softController.isVersionAtLeast(version);
            }
        }, 5000);
    }

    @Test
    public void unpairedBoxIsBondedThenConnected() throws Exception {
        // Here the box is set up without a bond, so connectDevice must first announce that pairing
        // is needed.
        link.bluetooth(false);
        assertTrue(link.softController.connectDevice(LibLink.BT_ADDRESS));
        link.waitForBroadcast("INTENT_ACTION_PAIRING_REQUIRED", null, 0, 6000);

        // Bonding is started through the controller that the client holds.
        link.softController.deviceClient.controller.initiateBonding();
        // What the platform reports while the bond is made.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LibLink.BT_ADDRESS);
        // The two broadcasts walk the bond from NONE through BONDING to BONDED, each naming the
        // state before it.
        bondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        bondState(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);

        // Once bonded, the box is served and the link must become ready.
        link.serveBluetooth();
        assertTrue(link.softController.isDeviceReady());
    }

    /**
     * Builds the platform's bond-state broadcast for the device, with its new and previous state,
     * and sends it through the app context.
     */
    private void bondState(BluetoothDevice device, int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        link.app.sendBroadcast(intent);
    }

    @Test
    public void keyTextAndStickArriveAsPackets() throws Exception {
        link.bluetooth().connectBluetooth();

        // DPAD_UP must arrive as key 19, and the text hi as one key per character: 36, then 37.
        link.softController.sendLayoutKey(LayoutKey.INPUT_REMOTE_DPAD_UP);
        link.softController.sendText("hi");
        TwoIntResponse stick = new TwoIntResponse();
        stick.major = InputCode.INPUT_GAMEPAD_THUMBL_X.code;
        stick.minor = 200;
        link.softController.deviceClient.sendMessage(stick);

        assertTrue(link.box.waitForBytes(key(19), 5000));
        assertTrue(link.box.waitForBytes(key(36), 5000));
        assertTrue(link.box.waitForBytes(key(37), 5000));
        assertTrue(link.box.waitForBytes(stick.toBytes(), 5000));
    }

    @Test
    public void boxEventsReachTheAppsBroadcasts() throws Exception {
        link.bluetooth().connectBluetooth();

        // Bits 28 and 20 give 268435456 + 1048576 = 269484032, which must reach the broadcast
        // unchanged.
        int buttons = (1 << 28) | (1 << 20);
        link.box.sendAppChanged(2, buttons);

        // Waiting on support 2 picks this broadcast out from earlier app-changed ones.
        Intent changed = link.waitForBroadcast("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED", "current_app_support", 2, 3000);
        assertEquals(buttons, changed.getIntExtra("current_app_gamepad_buttons", 0));
        assertEquals("com.torvonix.box.home", changed.getStringExtra("INTENT_EXTRA_DEVICE_INFO"));

        // The box's replies to the flag requests, and its primary-device report at connect.
        link.softController.requestPairing();
        link.softController.cancelPairing();
        // Each reply is matched by its action; the network config joins StandInNet and the box's
        // network address with a slash.
        Intent cast = link.waitForBroadcast("INTENT_ACTION_DLNA_RESPONSE", null, 0, 3000);
        assertEquals("StandIn Box", cast.getStringExtra("friendlyName"));
        Intent network = link.waitForBroadcast("intent_network_info", null, 0, 3000);
        assertEquals("StandInNet/" + link.box.networkAddress, network.getStringExtra("configStr"));
        // The multi-device report with flag 1 comes with the connect and makes this phone the
        // primary device.
        link.waitForBroadcast("intent_multi_device_change_info", "flag", 1, 3000);
        assertTrue(link.softController.isPrimaryDevice());
    }

    @Test
    public void frameSplitAcrossReadsIsStillParsed() throws Exception {
        link.bluetooth().connectBluetooth();
        // The first app-changed broadcast, with support 0, shows the link is up before the box is
        // silenced.
        link.waitForBroadcast("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED", "current_app_support", 0, 3000);
        // Once a packet arrives after the box went silent, it writes no more.
        link.box.setSilent(true);
        // Waiting for one more packet to reach the box ensures it has stopped writing, so only the
        // bytes fed below reach the app.
        final int seen = link.box.received().size();
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return link.box.received().size() > seen;
            }
        }, 3000);
        AppStatusPacket status = new AppStatusPacket();
        status.flags = 1;
        status.capability = 2;
        status.gamepadButtons = 3 << 20;
        // The frame is cut after byte 9. The first part is fed, then the test waits until the
        // app's reader has drained it, so the rest arrives in a separate read.
        byte[] frame = status.toBytes();
        BluetoothSocket socket = ((BluetoothController) link.softController.deviceClient.controller).getSocket();
        final InputStream in = socket.getInputStream();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();

        toApp.write(frame, 0, 9);
        toApp.flush();
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return in.available() == 0;
            }
        }, 3000);
        // The rest completes the frame; the broadcast with support 2 shows that the joined frame
        // was parsed.
        toApp.write(frame, 9, frame.length - 9);
        toApp.flush();

        link.waitForBroadcast("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED", "current_app_support", 2, 3000);
    }

    @Test
    public void silentBoxIsDisconnected() throws Exception {
        link.bluetooth().connectBluetooth();
        // A packet of type 7 reaching the box within 2 s shows the link is running. Clearing the
        // recorded broadcasts makes the wait below see only states that come after the silence.
        assertNotNull(link.box.waitFor(7, 2000));
        link.broadcasts.clear();

        link.box.setSilent(true);

        // With the box silent, the app must drop the link within 8 s, giving disconnect reason 0.
        Intent gone = link.waitForState(DeviceInfo.ConnectionState.DISCONNECTED, 8000);
        assertEquals(0, gone.getIntExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", -1));
        assertFalse(link.softController.isDeviceReady());
    }

    /** An adapter that refuses to start discovery, as one does while Bluetooth is off. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Counts startDiscovery calls across threads; it is static and not reset, and only
         * refusedScanIsNotRestartedForever installs this shadow.
         */
        static final AtomicInteger starts = new AtomicInteger();

        @Implementation
        protected boolean startDiscovery() {
            // Each call is counted and refused by returning false.
            starts.incrementAndGet();
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void refusedScanIsNotRestartedForever() throws Exception {
        link.bluetooth();
        link.softController.startReceiving();
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return RefusingAdapter.starts.get() >= 4;
            }
        }, 3000);
        // After the fourth refused start, one more second passes with no further start, so the app
        // stops after exactly four tries.
        Thread.sleep(1000);
        assertEquals(4, RefusingAdapter.starts.get());
    }

    /**
     * Builds the bytes of a key message that carries the given code in its count field.
     */
    private static byte[] key(int code) {
        IntValueMessage key = new IntValueMessage();
        key.count = code;
        return key.toBytes();
    }
}
