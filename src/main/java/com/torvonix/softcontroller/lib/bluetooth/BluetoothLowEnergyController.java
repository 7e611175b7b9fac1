/*
 * Drives a Bluetooth Low Energy link to a controller device: it scans for devices, connects over
 * GATT, writes outgoing packets and turns incoming notifications into packets. Scanning reports
 * devices by broadcast intents and stops itself after 10 seconds. connectTo opens the GATT link,
 * and the GATT callback then discovers the service, binds its characteristics, starts one writer
 * thread per write characteristic and sends a device-description packet. sendMessage routes
 * packets by type into three bounded queues that the writers drain under one shared semaphore, so
 * only one characteristic write is in flight at a time. Notifications pass through a queue to a
 * dispatcher thread, which marks the link ready on packet type 25 and hands each parsed packet to
 * handleMessage; stopAll tears the link down, and unexpected drops schedule a reconnect after 5
 * seconds.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.torvonix.protocol.packet.AppStatusPacket;
import com.torvonix.packet.BasePacket;
import com.torvonix.protocol.packet.ResetPacket;
import com.torvonix.packet.SixStringPacket;
import com.torvonix.softcontroller.lib.core.DeviceInfo;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The GATT callbacks, writer threads, dispatcher and timer threads each run on their own thread,
 * and all of them read and write the fields below; only sendMessage and scheduleReconnect are
 * synchronized.
 */
public final class BluetoothLowEnergyController extends DeviceController {
    /**
     * Set true as soon as the link reports connected, before discovery finishes, and cleared after
     * an unexpected disconnect; sendMessage refuses every packet while it is false.
     */
    protected boolean servicesReady;
    BluetoothAdapter adapter;
    BluetoothLeScanner leScanner;
    private BlockingQueue<byte[]> spareQueue;
    /**
     * Holds raw notification values longer than 4 bytes, at most 10 of them; when it is full,
     * onCharacteristicChanged blocks until the dispatcher takes one.
     */
    private BlockingQueue<byte[]> notifyQueue;
    /**
     * One permit shared by all three writers: writeAndWait takes it and onCharacteristicWrite
     * gives it back, so a write on any characteristic waits until the previous write is
     * acknowledged.
     */
    private final Semaphore writeLock = new Semaphore(1);
    /**
     * Filled from the matching service during discovery; a characteristic the service lacks keeps
     * whatever the field held before, and stopAll does not clear these fields.
     */
    protected BluetoothGattCharacteristic primaryWriteCharacteristic;
    protected BluetoothGattCharacteristic secondaryWriteCharacteristic;
    protected BluetoothGattCharacteristic tertiaryWriteCharacteristic;
    protected BluetoothGattCharacteristic quaternaryCharacteristic;
    /**
     * onCharacteristicChanged matches notifications by UUID rather than through these two fields,
     * and it queues notifications from both characteristics alike.
     */
    protected BluetoothGattCharacteristic primaryNotifyCharacteristic;
    protected BluetoothGattCharacteristic secondaryNotifyCharacteristic;
    /**
     * Outgoing packet bytes, up to 100 per queue, one queue per write characteristic; sendMessage
     * picks the queue by packet type and blocks while the chosen one is full.
     */
    ArrayBlockingQueue<byte[]> primaryQueue;
    ArrayBlockingQueue<byte[]> tertiaryQueue;
    ArrayBlockingQueue<byte[]> secondaryQueue;
    /**
     * Created and started in onServicesDiscovered; stopAll interrupts, joins and clears each of
     * them.
     */
    protected CharacteristicWriter primaryWriter;
    protected CharacteristicWriter secondaryWriter;
    protected CharacteristicWriter tertiaryWriter;
    /**
     * The pending delayed reconnect, if any; scheduleReconnect replaces it and stopAll(true)
     * cancels it.
     */
    private Thread reconnectThread;
    /**
     * True after stopAll(true) until the next connectTo; while it is set, neither a disconnect
     * callback nor a pending reconnect starts a new connection.
     */
    private boolean disconnectRequested;
    private boolean deviceFound;
    private int retryCount2;
    /**
     * Created on the first start2 and cleared on later calls; both scan callbacks add to the list
     * and store the device under its address in the map.
     */
    protected ArrayList<DeviceInfo> foundDevices;
    protected HashMap<String, BluetoothDevice> devicesByAddress;
    /**
     * Timer threads that end the current scan after 10 seconds, one for the API 21+ scanner and
     * one for the older adapter scan.
     */
    Thread scanTimeoutThread;
    Thread legacyScanTimeoutThread;
    /**
     * Keeps only devices whose advertisement has manufacturer data for id 65280 and whose first
     * four bytes equal VendorConfig.getVendorId().
     */
    final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public final void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            int vendorId = 0;
            byte[] vendorData = result.getScanRecord().getManufacturerSpecificData(65280);
            // vendorId stays 0 when that data is missing or shorter than 4 bytes. Example: bytes
            // 00 00 00 07 followed by name bytes give vendorId 7, read big-endian as ByteBuffer
            // does by default, and the remaining bytes become the name.
            if (vendorData != null && vendorData.length >= 4) {
                ByteBuffer buffer = ByteBuffer.wrap(vendorData);
                vendorId = buffer.getInt();
                byte[] deviceNameData = new byte[buffer.remaining()];
                buffer.get(deviceNameData);
                String deviceName = new String(deviceNameData);
                new StringBuilder("device scan data deviceName  :: ").append(deviceName);
            }
            // A match is stored by address, replacing any earlier device object for it, and a
            // DEVICE_FOUND broadcast limited to this app's package goes out on every matching
            // result, including repeats already in foundDevices.
            if (vendorId == VendorConfig.getVendorId()) {
                BluetoothDevice device = result.getDevice();
                devicesByAddress.put(device.getAddress(), device);
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.address = device.getAddress();
                deviceInfo.name = device.getName();
                // contains relies on DeviceInfo.equals to tell whether this device is already
                // listed.
                if (!foundDevices.contains(deviceInfo)) {
                    foundDevices.add(deviceInfo);
                }
                Intent intent = new Intent("INTENT_ACTION_DEVICE_FOUND");
                intent.putExtra("INTENT_EXTRA_DEVICE_INFO", deviceInfo);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                deviceFound = true;
            }
        }
    };
    /**
     * Used on API 19 and 20; unlike leScanCallback it applies no vendor check, so each reported
     * device is stored and broadcast.
     */
    final BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            new String(scanRecord);
            new StringBuilder("device found :: ").append(device.getName());
            devicesByAddress.put(device.getAddress(), device);
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.address = device.getAddress();
            deviceInfo.name = device.getName();
            if (!foundDevices.contains(deviceInfo)) {
                foundDevices.add(deviceInfo);
            }
            deviceFound = true;
            Intent intent = new Intent("INTENT_ACTION_DEVICE_FOUND");
            intent.putExtra("INTENT_EXTRA_DEVICE_INFO", deviceInfo);
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
    };
    /**
     * Started in the constructor, stopped only by stopAll(true) and recreated by connectTo when it
     * is null.
     */
    private PacketDispatcher dispatcher;
    /**
     * The open link; discovery and writeAndWait use this field rather than the gatt object passed
     * to the callbacks.
     */
    private BluetoothGatt gatt;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Reset on each successful connect so the first matching service of that connection is
        // bound; it also stops a second matching service in the same discovery from being bound
        // again.
        boolean servicesFound = false;

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery changes nothing: no characteristics are bound and no reconnect is
            // scheduled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> bluetoothLeServices = gatt.getServices();
                for (BluetoothGattService service : bluetoothLeServices) {
                    if (!servicesFound && service.getUuid().toString().equalsIgnoreCase("00004566-0000-1000-8000-00805F9B34FB")) {
                        servicesFound = true;
                        // Each characteristic is matched by UUID, ignoring case; the two notify
                        // characteristics get local notifications enabled through the shared gatt
                        // field.
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase("0acea95f-1dc6-42cb-b1d9-2180f751c7f6")) {
                                primaryWriteCharacteristic = characteristic;
                            } else if (characteristic.getUuid().toString().equalsIgnoreCase("0ba13bf6-febf-40b3-9d1c-51d16c8d91c7")) {
                                secondaryWriteCharacteristic = characteristic;
                            } else if (characteristic.getUuid().toString().equalsIgnoreCase("5225f5c6-6d1b-4532-9cbd-229a6364204c")) {
                                tertiaryWriteCharacteristic = characteristic;
                            } else if (characteristic.getUuid().toString().equalsIgnoreCase("b2a7c72a-004d-48bd-bb91-c5dffc321732")) {
                                quaternaryCharacteristic = characteristic;
                            } else if (characteristic.getUuid().toString().equalsIgnoreCase("e71a11be-ccda-4a8c-9740-a355c60aad11")) {
                                primaryNotifyCharacteristic = characteristic;
                                BluetoothLowEnergyController.this.gatt.setCharacteristicNotification(primaryNotifyCharacteristic, true);
                            } else if (characteristic.getUuid().toString().equalsIgnoreCase("8bc04aee-4144-484a-9402-c8b2657a5fb7")) {
                                secondaryNotifyCharacteristic = characteristic;
                                BluetoothLowEnergyController.this.gatt.setCharacteristicNotification(secondaryNotifyCharacteristic, true);
                            }
                        }
                        // The writers start even if some characteristics were missing, each bound
                        // to whatever its field holds at this point.
                        primaryWriter = new CharacteristicWriter(primaryQueue, primaryWriteCharacteristic);
                        primaryWriter.start();
                        secondaryWriter = new CharacteristicWriter(secondaryQueue, secondaryWriteCharacteristic);
                        secondaryWriter.start();
                        tertiaryWriter = new CharacteristicWriter(tertiaryQueue, tertiaryWriteCharacteristic);
                        tertiaryWriter.start();
                        // The first packet of a session carries seven values from
                        // DeviceConnectionManager: sdkVersion as the code, then model, product,
                        // imei, manufacturer, brand and hardware.
                        SixStringPacket packet = new SixStringPacket();
                        packet.code = DeviceConnectionManager.sdkVersion;
                        packet.first = DeviceConnectionManager.model;
                        packet.second = DeviceConnectionManager.product;
                        packet.third = DeviceConnectionManager.imei;
                        packet.fourth = DeviceConnectionManager.manufacturer;
                        packet.fifth = DeviceConnectionManager.brand;
                        packet.sixth = DeviceConnectionManager.hardware;
                        // sendMessage returns false when servicesReady is false or queuing fails;
                        // on success a new 10-second connect timer replaces any earlier one.
                        if (sendMessage(packet)) {
                            if (connectTimeoutThread != null) {
                                connectTimeoutThread.interrupt();
                                connectTimeoutThread = null;
                            }
                            // Gives up if the device does not confirm the connection within 10 seconds
                            connectTimeoutThread = new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    // The dispatcher sets ready on packet type 25 and interrupts
                                    // this thread, so the sleep throws and the ready check is
                                    // skipped.
                                    try {
                                        Thread.sleep(10000);
                                        // On timeout, listeners get DISCONNECTED with reason 0,
                                        // then stopAll(false) tears down without blocking
                                        // reconnects and sends its own DISCONNECTED broadcast.
                                        if (!ready) {
                                            Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                                            intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                                            intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                                            intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                                            intent.setPackage(getContext().getPackageName());
                                            getContext().sendBroadcast(intent);
                                            stopAll(false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            connectTimeoutThread.start();
                        } else {
                            // When the description packet cannot be queued, only a DISCONNECTED
                            // broadcast is sent; the link and the writers stay open.
                            Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                            intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                            intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                            intent.setPackage(getContext().getPackageName());
                            getContext().sendBroadcast(intent);
                        }
                    }
                }
                new StringBuilder("bluetoothLeServiceFound:").append(servicesFound).append(" gatt.getServices().size():").append(gatt.getServices().size());
                // No matching service was found: tear down and retry after 5 seconds. The address
                // is captured before stopAll and passed to scheduleReconnect.
                if (!servicesFound) {
                    String deviceAddr = deviceAddress;
                    stopAll(false);
                    scheduleReconnect(deviceAddr);
                }
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Gives the shared permit back whatever the status, so a failed write still lets the
            // next write go.
            writeLock.release();
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // UUID.toString yields lowercase hex, which these lowercase literals depend on, since
            // equals is case-sensitive. Values of 4 bytes or fewer are dropped because the
            // dispatcher strips a 4-byte header.
            if (characteristic.getUuid().toString().equals("8bc04aee-4144-484a-9402-c8b2657a5fb7")) {
                try {
                    byte[] value = characteristic.getValue();
                    if (value.length > 4) {
                        // put blocks this callback thread while notifyQueue already holds 10
                        // values.
                        notifyQueue.put(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (characteristic.getUuid().toString().equals("e71a11be-ccda-4a8c-9740-a355c60aad11")) {
                try {
                    byte[] value = characteristic.getValue();
                    if (value.length > 4) {
                        notifyQueue.put(value);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect starts discovery. The callback's gatt object is stored
            // only if the field is still null.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                if (BluetoothLowEnergyController.this.gatt == null) {
                    BluetoothLowEnergyController.this.gatt = gatt;
                }
                servicesFound = false;
                BluetoothLowEnergyController.this.gatt.discoverServices();
                // Set before discovery completes, so sendMessage may queue packets early; they
                // wait in the queues until the writers start.
                servicesReady = true;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED && !disconnectRequested) {
                String deviceAddr = deviceAddress;
                stopAll(false);
                if (deviceAddr != null) {
                    scheduleReconnect(deviceAddr);
                }
                // Cleared after stopAll, so the ResetPacket that stopAll sends still passes the
                // servicesReady check.
                servicesReady = false;
            }
        }
    };
    private boolean active;
    /**
     * The 10-second timer armed after the description packet is queued; packet type 25 cancels it.
     */
    private Thread connectTimeoutThread;
    private final String logTag;

    /**
     * Sets the initial state, gets the adapter from BluetoothManager and starts the dispatcher.
     * The scanner may be null at this point, and getScanner asks for it again later.
     */
    public BluetoothLowEnergyController(Context context) {
        super(context);
        logTag = "BluetoothLowEnergyController";
        active = false;
        adapter = null;
        leScanner = null;
        spareQueue = new ArrayBlockingQueue<>(10);
        notifyQueue = new ArrayBlockingQueue<>(10);
        primaryQueue = new ArrayBlockingQueue<>(100);
        tertiaryQueue = new ArrayBlockingQueue<>(100);
        secondaryQueue = new ArrayBlockingQueue<>(100);
        disconnectRequested = false;
        deviceFound = false;
        retryCount2 = 0;
        scanTimeoutThread = null;
        legacyScanTimeoutThread = null;
        connectTimeoutThread = null;
        setStatus(3);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        dispatcher = new PacketDispatcher();
        // Started here, so notifications are parsed from the first connection on.
        dispatcher.start();
        leScanner = adapter.getBluetoothLeScanner();
    }

    /**
     * Sets the same fields as the Context constructor and then always throws, so this constructor
     * never yields an instance.
     */
    public BluetoothLowEnergyController() throws Exception {
        this.logTag = "BluetoothLowEnergyController";
        this.active = false;
        this.adapter = null;
        this.leScanner = null;
        this.spareQueue = new ArrayBlockingQueue<>(10);
        this.notifyQueue = new ArrayBlockingQueue<>(10);
        this.primaryQueue = new ArrayBlockingQueue<>(100);
        this.tertiaryQueue = new ArrayBlockingQueue<>(100);
        this.secondaryQueue = new ArrayBlockingQueue<>(100);
        this.disconnectRequested = false;
        this.deviceFound = false;
        this.retryCount2 = 0;
        this.scanTimeoutThread = null;
        this.legacyScanTimeoutThread = null;
        this.connectTimeoutThread = null;
        throw new Exception("Invalid arguments");
    }

    /**
     * Calls the BluetoothGatt method named refresh through reflection and returns its result. Any
     * exception, including the method being absent, is logged and gives false.
     */
    private static boolean refreshGattCache(BluetoothGatt gatt) {
        try {
            Method gattLocalRefresh = gatt.getClass().getMethod("refresh");
            if (gattLocalRefresh != null) {
                return (Boolean) gattLocalRefresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e("BluetoothLowEnergyController", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Each call starts a new delayed reconnect and cancels one still pending from an earlier call.
     */
    private synchronized void scheduleReconnect(final String address) {
        // Runs on its own thread: waits 5 seconds, then connects unless a disconnect was requested
        // in the meantime.
        Runnable reconnectRunnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    // An interrupt cancels the pending reconnect.
                    Thread.sleep(5000);
                } catch (Exception e) {
                    return;
                }
                // disconnectRequested is checked after the delay, so a stopAll(true) during the
                // wait also prevents the connect.
                if (!disconnectRequested) {
                    connectTo(address);
                }
            }
        };
        // The interrupt makes the earlier thread's sleep throw, so that thread returns without
        // connecting.
        if (reconnectThread != null) {
            reconnectThread.interrupt();
        }
        reconnectThread = new Thread(reconnectRunnable);
        reconnectThread.start();
    }

    /**
     * Returns the cached scanner or asks the adapter for one, trying once more after a 1-second
     * pause if the first attempt gives null; the result can still be null.
     */
    private BluetoothLeScanner getScanner() {
        if (leScanner == null) {
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                try {
                    Thread.sleep(1000);
                    leScanner = adapter.getBluetoothLeScanner();
                } catch (Exception e) {
                }
            }
        }
        return leScanner;
    }

    /**
     * Blocks until no other write is in flight, then writes. For a started write the permit comes
     * back in onCharacteristicWrite; when writeCharacteristic returns false, it is released here,
     * so that packet is lost but later writes are not stalled.
     */
    private void writeAndWait(BluetoothGattCharacteristic characteristic, byte[] value) throws InterruptedException {
        this.writeLock.acquire();
        characteristic.setValue(value);
        if (!this.gatt.writeCharacteristic(characteristic)) {
            this.writeLock.release();
        }
    }

    @Override
    public final synchronized boolean sendMessage(BasePacket packet) {
        boolean success = false;
        try {
            if (!this.servicesReady) {
                return false;
            }
            // Example: a type 3 packet with ready true goes to tertiaryQueue and out on the
            // tertiary characteristic; with ready false it is skipped and the call still returns
            // true. Types not listed are queued on primaryQueue even before ready.
            switch (packet.type) {
                case 1:
                case 2:
                case 7:
                    if (this.ready) {
                        this.primaryQueue.put(packet.toBytes());
                    }
                    break;
                case 3:
                    if (this.ready) {
                        this.tertiaryQueue.put(packet.toBytes());
                    }
                    break;
                case 5:
                case 9:
                    if (this.ready) {
                        this.secondaryQueue.put(packet.toBytes());
                    }
                    break;
                default:
                    // Other packet types are queued even before the connection is confirmed
                    this.primaryQueue.put(packet.toBytes());
                    break;
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public final void start2() {
        if (this.foundDevices == null) {
            this.foundDevices = new ArrayList<>();
            this.devicesByAddress = new HashMap<>();
        } else {
            this.foundDevices.clear();
            this.devicesByAddress.clear();
        }
        this.deviceFound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<ScanFilter> scanFilters = new ArrayList<>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            final ParcelUuid pUuid = new ParcelUuid(UUID.fromString("00004566-0000-1000-8000-00805F9B34FB"));
            builder.setServiceUuid(pUuid);
            scanFilters.add(builder.build());
            this.leScanner = getScanner();
            // startScan receives only the callback, so every result reaches leScanCallback, which
            // does the vendor filtering.
            this.leScanner.startScan(this.leScanCallback);
            // The earlier timer is interrupted, so it neither stops the new scan nor sends
            // SCAN_COMPLETED.
            if (this.scanTimeoutThread != null) {
                this.scanTimeoutThread.interrupt();
            }
            this.scanTimeoutThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Thread.sleep(10000);
                        if (BluetoothLowEnergyController.this.leScanner != null) {
                            BluetoothLowEnergyController.this.leScanner.stopScan(BluetoothLowEnergyController.this.leScanCallback);
                        }
                        // Clearing the field tells release that no timer is pending, so release
                        // sends no second SCAN_COMPLETED.
                        BluetoothLowEnergyController.this.scanTimeoutThread = null;
                        Intent intent = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                        intent.setPackage(BluetoothLowEnergyController.this.getContext().getPackageName());
                        BluetoothLowEnergyController.this.getContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.scanTimeoutThread.start();
            // SCAN_STARTED goes out right after the timer starts; SCAN_COMPLETED comes later, from
            // the timer or from release.
            Intent i = new Intent("INTENT_ACTION_SCAN_STARTED");
            i.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(i);
            return;
        }
        // API 19 and 20 use the adapter scan with the same 10-second timer scheme.
        if (Build.VERSION.SDK_INT >= 19) {
            this.adapter.startLeScan(this.legacyScanCallback);
            if (this.legacyScanTimeoutThread != null) {
                this.legacyScanTimeoutThread.interrupt();
            }
            this.legacyScanTimeoutThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Thread.sleep(10000);
                        if (BluetoothLowEnergyController.this.adapter != null) {
                            BluetoothLowEnergyController.this.adapter.stopLeScan(BluetoothLowEnergyController.this.legacyScanCallback);
                        }
                        BluetoothLowEnergyController.this.legacyScanTimeoutThread = null;
                        Intent intent = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                        intent.setPackage(BluetoothLowEnergyController.this.getContext().getPackageName());
                        BluetoothLowEnergyController.this.getContext().sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.legacyScanTimeoutThread.start();
            Intent i = new Intent("INTENT_ACTION_SCAN_STARTED");
            i.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(i);
        }
    }

    /**
     * stop, initialize and startListening do nothing for this transport.
     */
    @Override
    public final void stop() {
    }

    @Override
    public final void initialize() {
    }

    @Override
    public final void startListening() {
    }

    @Override
    public final void release() {
        if (this.adapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (this.scanTimeoutThread != null) {
                    this.scanTimeoutThread.interrupt();
                    this.scanTimeoutThread = null;
                    Intent i = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                    i.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(i);
                }
                this.leScanner = getScanner();
                if (this.leScanner != null) {
                    this.leScanner.stopScan(this.leScanCallback);
                }
            } else if (Build.VERSION.SDK_INT >= 19) {
                if (this.legacyScanTimeoutThread != null) {
                    this.legacyScanTimeoutThread.interrupt();
                    this.legacyScanTimeoutThread = null;
                    Intent i = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                    i.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(i);
                }
                if (this.adapter != null) {
                    this.adapter.stopLeScan(this.legacyScanCallback);
                }
            } else {
                // Below API 19 only adapter discovery is cancelled.
                this.adapter.cancelDiscovery();
            }
        }
    }

    @Override
    public final void stopKeepAlive() {
        super.stopKeepAlive();
        release();
        stopAll(true);
        this.ready = false;
    }

    /**
     * Replaces the adapter; API 17 and lower use the default adapter, later levels use
     * BluetoothManager.
     */
    public final void initAdapter() {
        if (Build.VERSION.SDK_INT <= 17) {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            this.adapter = ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
    }

    @Override
    public final void stopAll(boolean disconnect) {
        try {
            sendMessage(new ResetPacket());
            if (disconnect) {
                this.disconnectRequested = true;
                if (this.reconnectThread != null) {
                    this.reconnectThread.interrupt();
                    this.reconnectThread = null;
                }
            }
            this.ready = false;
            if (this.gatt != null) {
                // The cache refresh runs while the gatt object is still open, before disconnect
                // and close.
                refreshGattCache(this.gatt);
                this.gatt.disconnect();
                this.gatt.close();
                this.gatt = null;
            }
            // Writers still waiting for the callback of a write on the closed link are let go.
            this.writeLock.release(3);
            // Each writer is interrupted and then joined with no time limit, so no writer thread
            // outlives the link.
            if (this.primaryWriter != null) {
                this.primaryWriter.interrupt();
                this.primaryWriter.join();
                this.primaryWriter = null;
            }
            if (this.secondaryWriter != null) {
                this.secondaryWriter.interrupt();
                this.secondaryWriter.join();
                this.secondaryWriter = null;
            }
            if (this.tertiaryWriter != null) {
                this.tertiaryWriter.interrupt();
                this.tertiaryWriter.join();
                this.tertiaryWriter = null;
            }
            // Whatever permits the extra three and any late acknowledgements left behind, the
            // semaphore ends with exactly one for the next connection.
            this.writeLock.drainPermits();
            this.writeLock.release();
            // The dispatcher is stopped only on an intended disconnect. connectTo starts a new
            // one for the next connection.
            if (disconnect && this.dispatcher != null) {
                this.dispatcher.interrupt();
                this.dispatcher.join(100);
                this.dispatcher = null;
            }
            // The keep-alive thread is stopped on every teardown; the join waits at most 100 ms.
            if (this.keepAliveThread != null) {
                this.keepAliveThread.interrupt();
                this.keepAliveThread.join(100);
                this.keepAliveThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    @Override
    public final boolean connectTo(String deviceAddr) {
        release();
        // An address that is not a valid Bluetooth address makes getRemoteDevice throw
        // IllegalArgumentException, which the null check does not cover.
        BluetoothDevice bleDevice = this.adapter.getRemoteDevice(deviceAddr);
        if (bleDevice == null) {
            Log.w("BluetoothLowEnergyController", "Device not found.  Unable to connect.");
            return false;
        }
        this.connectionState = 1;
        notifyConnectionStatus(this.connectionState);
        deviceAddress = deviceAddr;
        // Cleared here so that a later unexpected drop schedules reconnects again.
        this.disconnectRequested = false;
        // Restores the dispatcher that stopAll(true) stopped.
        if (this.dispatcher == null) {
            this.dispatcher = new PacketDispatcher();
            this.dispatcher.start();
        }
        // Any earlier link is disconnected and closed before the new one is opened.
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            this.gatt = null;
        }
        // From API 23 the connection is forced onto the LE transport. autoConnect is false in
        // both branches.
        if (Build.VERSION.SDK_INT >= 23) {
            this.gatt = bleDevice.connectGatt(getContext(), false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            this.gatt = bleDevice.connectGatt(getContext(), false, this.gattCallback);
        }
        refreshGattCache(this.gatt);
        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.CONNECTING.code);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
        return true;
    }

    /**
     * The only consumer of notifyQueue: it strips the header, parses, handles two types itself and
     * passes every parsed packet to handleMessage. Parse and handler exceptions are logged and the
     * loop continues; only an InterruptedException from take ends it.
     */
    final class PacketDispatcher extends Thread {
        PacketDispatcher() {
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    byte[] data = BluetoothLowEnergyController.this.notifyQueue.take();
                    // The first four bytes of a notification are a header
                    byte[] payload = Arrays.copyOfRange(data, 4, data.length);
                    try {
                        // Example: a 10-byte notification leaves 6 bytes for BasePacket.parse; a
                        // null result is skipped.
                        BasePacket packet = BasePacket.parse(payload);
                        if (packet != null) {
                            switch (packet.type) {
                                case 13:
                                    AppStatusPacket acp = (AppStatusPacket) packet;
                                    // The app change is applied only when flags is positive.
                                    // Either way the packet still reaches handleMessage.
                                    if (acp.flags > 0) {
                                        // Stores the new app's capability and gamepad buttons,
                                        // broadcasts them to this app's package and resets the JNI
                                        // change flag.
                                        BluetoothLowEnergyController.this.currentAppSupport = acp.capability;
                                        BluetoothLowEnergyController.this.currentAppGamepadButtons = acp.gamepadButtons;
                                        Intent appChangedIntent = new Intent("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED");
                                        appChangedIntent.putExtra("current_app_support", BluetoothLowEnergyController.this.currentAppSupport);
                                        appChangedIntent.putExtra("current_app_gamepad_buttons", BluetoothLowEnergyController.this.currentAppGamepadButtons);
                                        appChangedIntent.setPackage(BluetoothLowEnergyController.this.getContext().getPackageName());
                                        BluetoothLowEnergyController.this.getContext().sendBroadcast(appChangedIntent);
                                        new StringBuilder("Application changed. mCurrentAppSupport=").append(BluetoothLowEnergyController.this.currentAppSupport).append(" mCurrentAppGamepadButtons=").append(BluetoothLowEnergyController.this.currentAppGamepadButtons);
                                        BluetoothLowEnergyController.this.jniHandler.resetIsCurrentAppChangedJni();
                                        break;
                                    }
                                    break;
                                case 25:
                                    new StringBuilder("Connected using bluetooth sockets to device with address ").append(BluetoothLowEnergyController.deviceAddress);
                                    // Type 25 confirms the connection: CONNECTED is broadcast,
                                    // ready admits the gated packet types in sendMessage, and the
                                    // 10-second connect timer is cancelled.
                                    Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                                    intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", BluetoothLowEnergyController.deviceAddress);
                                    intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.CONNECTED.code);
                                    intent.setPackage(BluetoothLowEnergyController.this.getContext().getPackageName());
                                    BluetoothLowEnergyController.this.getContext().sendBroadcast(intent);
                                    BluetoothLowEnergyController.this.ready = true;
                                    if (BluetoothLowEnergyController.this.connectTimeoutThread != null) {
                                        BluetoothLowEnergyController.this.connectTimeoutThread.interrupt();
                                        BluetoothLowEnergyController.this.connectTimeoutThread = null;
                                        break;
                                    }
                                    break;
                            }
                            BluetoothLowEnergyController.this.handleMessage(packet);
                        }
                    } catch (Exception e) {
                        Log.e("BluetoothLowEnergyController", "Exception in parsing packet...", e);
                    }
                } catch (InterruptedException e2) {
                    return;
                }
            }
        }
    }

    /**
     * One writer per write characteristic: it drains its queue and writes each packet through
     * writeAndWait, splitting packets longer than 20 bytes. Any exception, including an interrupt
     * while waiting on the queue or the semaphore, ends the thread.
     */
    final class CharacteristicWriter extends Thread {
        private byte[] pendingPacket;
        ArrayBlockingQueue<byte[]> queue;
        BluetoothGattCharacteristic characteristic;

        public CharacteristicWriter(ArrayBlockingQueue<byte[]> queue, BluetoothGattCharacteristic characteristic) {
            this.queue = queue;
            this.characteristic = characteristic;
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    this.pendingPacket = this.queue.take();
                    // Empty packets, and packets for a characteristic the service lacked, are
                    // taken off the queue and dropped.
                    if (this.pendingPacket.length > 0 && this.characteristic != null) {
                        // Packets of up to 20 bytes go out in a single write.
                        if (this.pendingPacket.length <= 20) {
                            writeAndWait(this.characteristic, this.pendingPacket);
                        } else {
                            // Longer packets are announced by a header carrying the chunk count, then sent in 20-byte chunks
                            byte[] pkt = new byte[4];
                            // Ceiling of length / 20. Example: 45 bytes give 2 + 1 = 3 chunks and
                            // the header 0, 0, -2, 3; 40 bytes give exactly 2. The count is cast
                            // to a byte, so only its low 8 bits are sent and counts above 127 read
                            // as negative.
                            int numChunks = (this.pendingPacket.length / 20) + (this.pendingPacket.length % 20 != 0 ? 1 : 0);
                            pkt[0] = 0;
                            pkt[1] = 0;
                            pkt[2] = -2;
                            pkt[3] = (byte) numChunks;
                            writeAndWait(this.characteristic, pkt);
                            try {
                                // An interrupt during these 10 ms pauses is swallowed, so the
                                // writer carries on with the next chunk.
                                Thread.sleep(10);
                            } catch (Exception e) {
                            }
                            int j = 0;
                            int dataLength = this.pendingPacket.length;
                            while (j < numChunks) {
                                // dataLength counts the bytes not yet sent: while more than 20
                                // remain a full chunk is cut, otherwise the rest up to the end.
                                // Trace for 45 bytes: 0 to 20 leaves 25, 20 to 40 leaves 5, 40 to
                                // 45 leaves 0.
                                byte[] chunk = Arrays.copyOfRange(this.pendingPacket, j * 20, dataLength > 20 ? (j + 1) * 20 : this.pendingPacket.length);
                                dataLength -= chunk.length;
                                writeAndWait(this.characteristic, chunk);
                                try {
                                    Thread.sleep(10);
                                } catch (Exception e2) {
                                }
                                j++;
                            }
                        }
                    }
                } catch (Exception e3) {
                    return;
                }
            }
        }
    }
}
