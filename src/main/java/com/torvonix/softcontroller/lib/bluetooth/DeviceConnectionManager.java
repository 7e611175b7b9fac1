/*
 * Keeps one process-wide manager that picks a transport controller, feeds it outgoing packets and
 * tracks adapter and device state. connect() reloads the vendor properties, restarts the receive
 * thread and installs a Wi-Fi, BLE or classic Bluetooth controller. sendMessage() queues packets
 * only while that controller reports ready, and the receive thread drains the queue into whichever
 * controller is current. A broadcast receiver registered in the constructor reacts to Bluetooth
 * adapter on/off changes and to device connection state broadcasts. stopController() and
 * disconnect() tear the controller down in a fixed order.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.torvonix.packet.BasePacket;
import com.torvonix.packet.IntPacket;
import com.torvonix.softcontroller.lib.core.DeviceInfo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class DeviceConnectionManager {
    /**
     * Single shared instance, created lazily by getInstance and dropped by clearInstance.
     */
    private static DeviceConnectionManager instance;
    protected static DeviceInfo deviceState;
    static boolean initialized = false;
    public static String imei;
    /**
     * These Build values are copied once, when the class is initialized.
     */
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static String model = Build.MODEL;
    public static String product = Build.PRODUCT;
    public static String manufacturer = Build.MANUFACTURER;
    public static String brand = Build.BRAND;
    public static String hardware = Build.HARDWARE;
    private final String logTag = "DeviceConnMgr";
    public DeviceController controller = null;
    public Context context = null;
    public boolean controllerActive = false;
    /**
     * Bounded at 1000 packets; sendMessage fills it and ReceiveThread drains it into the
     * controller.
     */
    public BlockingQueue<BasePacket> messageQueue = new ArrayBlockingQueue(1000);
    /**
     * Null on a device with no Bluetooth adapter, which connect and isBluetoothEnabled check
     * before use.
     */
    public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public String name;
    public String connectedAddress;
    private ReceiveThread receiveThread;
    /**
     * Written both by stateReceiver and by the keep-alive thread in DeviceController when pings go
     * unanswered.
     */
    public DeviceInfo.ConnectionState state = DeviceInfo.ConnectionState.DISCONNECTED;
    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            int state;
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // A missing extra yields Integer.MIN_VALUE, which falls through to the default
                // case and is ignored.
                state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                switch (state) {
                    // 10 is BluetoothAdapter.STATE_OFF, so listeners are told the manager is not
                    // ready.
                    case 10:
                        context.sendBroadcast(new Intent("INTENT_ACTION_DCM_NOT_READY"));
                        return;
                    // 12 is BluetoothAdapter.STATE_ON: a BLE controller re-initializes its adapter
                    // and a classic one refreshes it before the ready broadcast; with any other
                    // controller, or none, only the broadcast is sent. Intermediate states such as
                    // turning on or off hit the default case.
                    case 12:
                        if (controller instanceof BluetoothLowEnergyController) {
                            ((BluetoothLowEnergyController) controller).initAdapter();
                        } else if (controller instanceof BluetoothController) {
                            ((BluetoothController) controller).refreshAdapter();
                        }
                        context.sendBroadcast(new Intent("INTENT_ACTION_DCM_READY"));
                        return;
                    default:
                        return;
                }
            } else if (intent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                // Without the extra, the state falls back to DISCONNECTED's code before being
                // mapped through fromValue.
                state = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                DeviceConnectionManager.this.state = DeviceInfo.ConnectionState.fromValue(state);
            }
        }
    };
    public Thread workerThread = null;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass, until clearInstance resets it.
     */
    public static DeviceConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConnectionManager(context);
        }
        return instance;
    }

    private DeviceConnectionManager(Context ctx) {
        this.context = ctx;
        this.controllerActive = false;
        imei = "NO_IMEI";
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        stateFilter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        // Registered with a broadcast permission, so the receiver only gets broadcasts, adapter or
        // device-state, from senders holding that permission.
        this.context.registerReceiver(this.stateReceiver, stateFilter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Maps 0, 1 and 2 to the controller's three counters; any other n, or no controller, yields 0,
     * while a controller with reset counters reports -1.
     */
    public final int getControllerCounter(int n) {
        if (this.controller != null) {
            switch (n) {
                case 0:
                    return this.controller.counterA;
                case 1:
                    return this.controller.counterB;
                case 2:
                    return this.controller.counterC;
            }
        }
        return 0;
    }

    public final void sendMessage(BasePacket message) {
        // Packets are dropped silently while no controller exists or it hasn't set ready.
        if (isReady()) {
            try {
                // With 1000 slots, once 901 or more packets are waiting fewer than 100 remain, so
                // offer is used and a packet arriving when the queue is full is discarded instead
                // of blocking the caller; below that, put has room and returns at once.
                if (this.messageQueue.remainingCapacity() < 100) {
                    this.messageQueue.offer(message);
                } else {
                    this.messageQueue.put(message);
                }
            } catch (InterruptedException e) {
                // An interrupted put only prints the trace, and the packet is not queued.
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the queue before stopping the controller so pending packets are discarded rather than
     * handed to a controller that is shutting down; the flag is passed on to stopAll.
     */
    public final void disconnect(boolean userInitiated) {
        if (this.messageQueue != null) {
            this.messageQueue.clear();
        }
        if (this.controller != null) {
            this.controller.stopAll(userInitiated);
        }
    }

    /**
     * Returns true once a transport path is chosen, and false when neither Wi-Fi support nor a
     * Bluetooth adapter is available or an exception is thrown.
     */
    public final boolean connect() {
        try {
            boolean useBleController = false;
            // Any earlier controller is fully stopped first, which also ends the old receive
            // thread.
            if (controllerActive || controller != null) {
                stopController();
            }
            // Reloaded on every connect, so edits to the vendor properties take effect on the next
            // call; a failed load keeps the previous values.
            VendorConfig.load(this.context);
            // stopController only ends the thread when a controller was active, so a leftover
            // thread is interrupted here as well before a new one replaces it.
            if (this.receiveThread != null) {
                this.receiveThread.interrupt();
            }
            this.receiveThread = new ReceiveThread();
            this.receiveThread.setPriority(Thread.MAX_PRIORITY);
            this.receiveThread.start();
            // Wi-Fi support in the vendor properties takes precedence over Bluetooth, and the
            // Wi-Fi controller is created only when Wi-Fi is currently enabled.
            if (VendorConfig.isWifiSupported()) {
                WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                if (wm.isWifiEnabled()) {
                    controller = new WifiController(this.context);
                    controllerActive = true;
                }
                return true;
            } else if (this.bluetoothAdapter != null) {
                if (VendorConfig.isBleSupported()) {
                    // With BLE enabled in the properties, API level 19 or later gets the BLE
                    // controller; older devices, and vendors without BLE, get the classic
                    // Bluetooth controller.
                    if (Build.VERSION.SDK_INT >= 19) {
                        this.controller = new BluetoothLowEnergyController(this.context);
                        this.controllerActive = true;
                        useBleController = true;
                    } else {
                        this.controllerActive = false;
                    }
                    if (useBleController) {
                        return true;
                    }
                    return useBluetoothController();
                }
                return useBluetoothController();
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean useBluetoothController() {
        this.controller = new BluetoothController(this.context);
        this.controllerActive = true;
        return true;
    }

    /**
     * Does nothing unless a controller exists and is marked active. Teardown order: end the
     * receive thread, then clear the queue and stop the controller, then stop its keep-alive
     * before dropping the reference.
     */
    public final void stopController() {
        if (this.controller != null && this.controllerActive) {
            try {
                if (this.receiveThread != null) {
                    this.receiveThread.interrupt();
                    // Waits at most 100 ms for the thread to exit; the reference is cleared even
                    // if it is still running.
                    this.receiveThread.join(100);
                    this.receiveThread = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            disconnect(true);
            if (this.controller != null) {
                this.controller.stopKeepAlive();
            }
            this.controller = null;
            this.controllerActive = false;
        }
    }

    /**
     * Reflects the controller's own volatile ready flag, which the keep-alive thread clears on
     * timeout.
     */
    public final boolean isReady() {
        return this.controller != null ? this.controller.ready : false;
    }

    public final boolean isBluetoothEnabled() {
        return this.bluetoothAdapter == null ? false : this.bluetoothAdapter.isEnabled();
    }

    /**
     * Goes through sendMessage, so the request is dropped while not ready.
     */
    public final void sendStatusRequest() {
        sendMessage(new IntPacket());
    }

    public final boolean isConnected() {
        return this.controller != null ? this.controller.online : true;
    }

    public final String getDeviceId() {
        return this.controller != null ? this.controller.deviceId : null;
    }

    static {
        // Runs when the class is first initialized; if the native library can't be loaded,
        // initialization fails and no manager can be created.
        System.loadLibrary("18p-soft-controller-jni");
    }

    // Hands queued packets to the active controller until interrupted
    final class ReceiveThread extends Thread {
        private ReceiveThread() {
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    // Blocks until a packet is queued; an interrupt during this wait is what ends
                    // the thread.
                    BasePacket message = (BasePacket) DeviceConnectionManager.this.messageQueue.take();
                    try {
                        // The controller field is read for each packet, so packets go to whichever
                        // controller is current, and one taken while none is set is dropped.
                        // Controller failures are logged and the loop keeps running.
                        if (controller != null) {
                            controller.sendMessage(message);
                        }
                    } catch (Exception e2) {
                        Log.e("DeviceConnMgr", e2.toString(), e2);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
