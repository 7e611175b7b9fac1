package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.stub.box.StandInBox;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The remote screen (MainActivity with its OttFragment) joined over Bluetooth to the stand-in box. */
final class OttHost {
    static final String BOX_ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    StandInBox box;
    MainActivity activity;
    private ActivityController<MainActivity> screen;
    OttFragment fragment;

    /** Starts the remote screen and connects it to the box, as the splash's reconnect does. */
    OttHost start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BOX_ADDRESS);
        shadowOf(device).setName("StandIn Box");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        box = new StandInBox("StandIn Box", BOX_ADDRESS);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OttFragment) {
                fragment = (OttFragment) f;
            }
        }
        final SoftController controller = SoftController.getInstance(app);
        assertTrue(controller.connectDevice(BOX_ADDRESS));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.deviceClient.controller instanceof BluetoothController
                        && ((BluetoothController) controller.deviceClient.controller).getSocket() != null;
            }
        });
        ShadowBluetoothSocket socket = shadowOf(((BluetoothController) controller.deviceClient.controller).getSocket());
        box.serveStreams(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.isDeviceReady();
            }
        });
        idle(300);
        return this;
    }

    /** True once the box got the key code as the app sends keys (an IntValueMessage). */
    boolean boxGotKey(int keyCode) {
        IntValueMessage key = new IntValueMessage();
        key.count = keyCode;
        return box.waitForBytes(key.toBytes(), 3000);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void close() {
        screen.pause().stop().destroy();
        SoftController.getInstance(app).release();
        if (box != null) {
            box.close();
        }
    }
}
