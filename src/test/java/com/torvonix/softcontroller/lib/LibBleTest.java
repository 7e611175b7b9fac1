package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertTrue;

import com.torvonix.packet.SixStringPacket;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.softcontroller.lib.bluetooth.DeviceConnectionManager;
import com.torvonix.softcontroller.lib.core.layout.InputCode;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link over Bluetooth LE, as far as Robolectric's GATT shadows carry it. */
@RunWith(RobolectricTestRunner.class)
public class LibBleTest {
    private final LibLink link = new LibLink();

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void handshakeThenKeyTextAndStickOverGatt() throws Exception {
        link.ble().connectBle();
        SixStringPacket hello = new SixStringPacket();
        hello.code = DeviceConnectionManager.sdkVersion;
        hello.first = DeviceConnectionManager.model;
        hello.second = DeviceConnectionManager.product;
        hello.third = DeviceConnectionManager.imei;
        hello.fourth = DeviceConnectionManager.manufacturer;
        hello.fifth = DeviceConnectionManager.brand;
        hello.sixth = DeviceConnectionManager.hardware;
        assertTrue(link.box.waitForBytes(hello.toBytes(), 5000));

        link.softController.sendLayoutKey(LayoutKey.INPUT_REMOTE_BACK);
        link.softController.sendText("a");
        TwoIntResponse stick = new TwoIntResponse();
        stick.major = InputCode.INPUT_GAMEPAD_THUMBL_X.code;
        stick.minor = 64;
        link.softController.deviceClient.sendMessage(stick);

        // BACK must arrive as key 4 and the character a as key 29, each in an IntValueMessage.
        assertTrue(link.box.waitForBytes(key(4), 5000));
        assertTrue(link.box.waitForBytes(key(29), 5000));
        assertTrue(link.box.waitForBytes(stick.toBytes(), 5000));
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
