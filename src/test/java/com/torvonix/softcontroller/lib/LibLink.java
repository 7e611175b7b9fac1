package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothLowEnergyController;
import com.torvonix.softcontroller.lib.bluetooth.WifiController;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.stub.box.StandInBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/** Joins the app to the stand-in box: over Robolectric's Bluetooth shadows, or over UDP on loopback. */
public final class LibLink {
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    /** A loopback address of this machine, so the box and the app can each hold port 32002. */
    public static final String WIFI_ADDRESS = "127.0.0.2";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    public StandInBox box;
    public SoftController softController;

    public LibLink(String... actions) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        IntentFilter filter = new IntentFilter("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A bonded box in range of an enabled adapter; the app's SoftController on Bluetooth. */
    public LibLink bluetooth() throws Exception {
        return bluetooth(true);
    }

    public LibLink bluetooth(boolean bonded) throws Exception {
        settleBluetooth();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
        shadowOf(device).setName("StandIn Box");
        if (bonded) {
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        }
        box = new StandInBox("StandIn Box", BT_ADDRESS);
        softController = SoftController.getInstance(app);
        return this;
    }

    /** Connects over Bluetooth: the box serves the streams of the RFCOMM socket the app opens. */
    public LibLink connectBluetooth() throws Exception {
        assertTrue(softController.connectDevice(BT_ADDRESS));
        return serveBluetooth();
    }

    /** Once the app opened its socket, the box serves it; waits for CONNECTED. */
    public LibLink serveBluetooth() throws Exception {
        final BluetoothController controller = (BluetoothController) softController.deviceClient.controller;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.getSocket() != null;
            }
        }, 8000);
        BluetoothSocket socket = controller.getSocket();
        // Robolectric's socket leaves its remote device unset; a real one knows it.
        ReflectionHelpers.setField(socket, "mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        box.serveStreams(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        waitForState(DeviceInfo.ConnectionState.CONNECTED, 8000);
        return this;
    }

    /** The box in range over Bluetooth LE; the app's manager drives an LE controller (as ble_supported=true gives). */
    public LibLink ble() throws Exception {
        settleBluetooth();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        box = new StandInBox("StandIn Box", BT_ADDRESS);
        softController = SoftController.getInstance(app);
        softController.deviceClient.controller = new BluetoothLowEnergyController(app);
        softController.deviceClient.controllerActive = true;
        return this;
    }

    /** Connects over GATT: the box's service is found on the app's link, and its notifications reach the app's callback. */
    public LibLink connectBle() throws Exception {
        assertTrue(softController.connectDevice(BT_ADDRESS));
        final BluetoothGatt gatt = ReflectionHelpers.getField(softController.deviceClient.controller, "gatt");
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(box.gattService(new StandInBox.Notifier() {
            public void notify(BluetoothGattCharacteristic characteristic) {
                shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }));
        // The link comes up (connectGatt's shadow leaves that to the test).
        gatt.connect();
        shadow.notifyConnection(BT_ADDRESS);
        waitForState(DeviceInfo.ConnectionState.CONNECTED, 5000);
        return this;
    }

    /** The box listens on UDP; the app's manager drives a Wi-Fi controller (as wifi_supported=true gives). */
    public LibLink wifi() throws Exception {
        settleBluetooth();
        box = new StandInBox("StandIn Box", WIFI_ADDRESS);
        box.listenUdp();
        softController = SoftController.getInstance(app);
        softController.deviceClient.controller = new WifiController(app);
        softController.deviceClient.controllerActive = true;
        return this;
    }

    public LibLink connectWifi() throws Exception {
        assertTrue(softController.connectDevice(WIFI_ADDRESS));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return softController.isDeviceReady();
            }
        }, 8000);
        return this;
    }

    public Intent waitForState(final DeviceInfo.ConnectionState state, long millis) throws Exception {
        return waitForBroadcast("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED", "INTENT_EXTRA_DEVICE_STATE", state.code, millis);
    }

    /** Waits for a broadcast of this action whose int extra has this value. */
    public Intent waitForBroadcast(final String action, final String extra, final int value, long millis) throws Exception {
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (broadcasts) {
                    for (Intent intent : broadcasts) {
                        if (action.equals(intent.getAction()) && (extra == null || intent.getIntExtra(extra, Integer.MIN_VALUE) == value)) {
                            found[0] = intent;
                            return true;
                        }
                    }
                }
                return false;
            }
        }, millis);
        return found[0];
    }

    /**
     * Ends the threads a Bluetooth controller leaves behind (a connect attempt's supervisor still
     * finishes it, and may then close the socket all controllers share), so they cannot reach
     * into the next link. Call it before connecting and after releasing.
     */
    public static void settleBluetooth() throws Exception {
        // A controller an earlier test left behind is released first (the app keeps it process-wide).
        SoftController earlier = ReflectionHelpers.getStaticField(SoftController.class, "instance");
        if (earlier != null) {
            earlier.release();
        }
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                boolean settled = true;
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : entry.getValue()) {
                        if (frame.getClassName().startsWith(BluetoothController.class.getName() + "$")) {
                            entry.getKey().interrupt();
                            settled = false;
                            break;
                        }
                    }
                }
                return settled;
            }
        }, 8000);
    }

    /** Runs the main looper (where broadcasts are delivered) until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public void close() throws Exception {
        if (softController != null) {
            softController.release();
        }
        settleBluetooth();
        if (box != null) {
            box.close();
        }
    }

    /** The box's NSD service found and resolved at 127.0.0.1:port, as Android hands it to the app's listeners. */
    public static void handOverNsdService(android.net.nsd.NsdManager nsd, String type, String name, int port) throws Exception {
        android.net.nsd.NsdServiceInfo found = new android.net.nsd.NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        shadowOf(nsd).getDiscoveryListeners(type).get(0).onServiceFound(found);
        android.net.nsd.NsdServiceInfo resolved = new android.net.nsd.NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type);
        resolved.setHost(java.net.InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
    }
}
