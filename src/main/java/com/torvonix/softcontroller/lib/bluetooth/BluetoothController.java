/*
 * Runs the Bluetooth side of a controller link: it scans for remote devices, can bond with one,
 * opens an RFCOMM socket to it and exchanges length-prefixed packets. It reports each step to the
 * host package through broadcasts limited to that package. A scan goes from startDiscovery through
 * a registered receiver that collects devices and repeats rounds while some still lack a name. A
 * connection starts from connectTo or a finished bond and runs a supervising thread, which starts
 * a connect thread that runs connectToServer. That method installs the shared static socket and
 * starts a receive thread, which fills a bounded queue, and a dispatch thread, which empties it by
 * packet type. The threads coordinate only through shared fields such as ready, cancelled,
 * connectResult and the thread references, and a connection attempt succeeds when a CONNECT packet
 * arrives from the remote device.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.protocol.packet.AdditionalInfoPacket;
import com.torvonix.protocol.packet.AppStatusPacket;
import com.torvonix.packet.BasePacket;
import com.torvonix.packet.IntStringPacket;
import com.torvonix.packet.MixedPacket;
import com.torvonix.protocol.packet.ResetPacket;
import com.torvonix.packet.SixStringPacket;
import com.torvonix.packet.StringPacket;
import com.torvonix.packet.TripleStringPacket;
import com.torvonix.softcontroller.lib.core.BluetoothConstants;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.DeviceInfo.ConnectionState;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;
import com.torvonix.softcontroller.lib.core.SoftController;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Manages the Bluetooth connection to the remote device.
 * Handles device discovery, bonding, the RFCOMM socket connection and packet I/O.
 */
public final class BluetoothController extends DeviceController {

    /**
     * Static, so every controller instance shares one adapter. The constructor and refreshAdapter
     * assign it, and the static isBondedDevice reads it. Methods that call it without a null check
     * need one of those to have run on hardware that has Bluetooth.
     */
    static BluetoothAdapter adapter;

    /** Bond state of the device being paired */
    protected ConnectionState bondState;

    /** true while a shutdown packet still has to be sent when stopping */
    protected boolean initPending;

    /**
     * Discovered devices, keyed by the address exactly as the device reports it. The map is
     * created lazily, filled by the discovery receiver and emptied by startDiscovery,
     * stopDiscovery and clearDiscoveredDevices. The CONNECT packet handler looks up the socket's
     * remote address here to reuse the discovered entry.
     */
    private HashMap<String, DeviceInfo> deviceMap = null;

    /**
     * Set true when a scan ends with its completion broadcast, and set back to false by
     * stopDiscovery.
     */
    private boolean discoveryPending = false;

    /**
     * True only while this controller has asked for a scan. startDiscovery's thread sets it just
     * before calling the adapter; scan completion, stopDiscovery and a failed start clear it. The
     * receiver treats discovery events that arrive while it is false as coming from another
     * caller.
     */
    private boolean scanRequested = false;

    /**
     * Follows the adapter's discovery events as the receiver sees them: set on start and on each
     * found device, cleared on finish.
     */
    private boolean discoveryInProgress = false;

    /** Application info id sent with the app changed broadcast. */
    int appInfoId = -1;

    /** Application layout information sent with the app changed broadcast. */
    String appLayoutInfo = "";

    /** Game key related to current application, set with the additional info packet. */
    String gameKey = "";

    /**
     * Thread started by startDiscovery to prepare and launch a scan. connectTo,
     * startConnectionThread, startDiscovery and stopDiscovery interrupt it, wait at most 100 ms,
     * then drop the reference.
     */
    private Thread discoveryThread;

    /**
     * Thread from startConnectThread that runs one connectToServer attempt. The supervisor,
     * cancelOngoingConnection, stopAll(true), startDiscovery and shutdown interrupt it.
     */
    private Thread connectThread = null;

    /** true while discovery is restarted because devices without a name were found */
    protected boolean scanRetrying = false;

    /**
     * Shared by two retry paths: extra discovery rounds for devices found without a name, and new
     * starts when the adapter refuses to start discovery. Each path allows at most three retries
     * and then resets it to 0. A completed scan and stopDiscovery also reset it.
     */
    private int scanRetryCount = 0;

   /** thread managing the process of packets received */
    private BluetoothController.PacketDispatchThread packetThread;

    /** Receive any status updates of the discovery process */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Discovery has started. If this controller did not ask for a scan, another caller
            // started it, and it is cancelled at once. The scan-started broadcast goes out only
            // for the first round, not for rounds repeated because of unnamed devices, so
            // listeners see one start per scan.
            if( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                discoveryInProgress = true;
                if(!scanRequested) {
                    adapter.cancelDiscovery();
                    return;
                }
                if(!scanRetrying) {
                    Intent scanStartedIntent = new Intent("INTENT_ACTION_SCAN_STARTED");
                    scanStartedIntent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(scanStartedIntent);
                }

            } else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                // Discovery finished without a request from this controller. The host is told that
                // another caller is scanning, and the receiver is removed so it handles no further
                // events.
                discoveryInProgress = false;
                if(!scanRequested){
                    notifyDiscoveryByOtherApp();
                    unregisterDiscoveryReceiver();
                    return;
                }
                // foundAddresses holds devices seen this round without any name; while it is not
                // empty, discovery is started again. Example: unnamed devices remain after every
                // round, so scanRetryCount goes from 0 to 1, 1 to 2 and 2 to 3 over three
                // restarts. On the fourth finish the count is 3, and the scan completes instead.
                // The list is cleared before each restart, so only devices still unnamed in the
                // new round count.
                if(!foundAddresses.isEmpty()){
                    foundAddresses.clear();
                    if(scanRetryCount < 3){
                        scanRetryCount++;
                        scanRetrying = true;
                        adapter.startDiscovery();

                        return;
                    }
                    // Retries are used up: the same completion steps as below run, and the scan
                    // ends even though some devices never got a name.
                    scanRetryCount = 0;
                    scanRetrying = false;
                    Intent scanCompleteIntent = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                    scanCompleteIntent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(scanCompleteIntent);
                    foundAddresses.clear();
                    discoveryPending = true;
                    scanRequested =false;
                    unregisterDiscoveryReceiver();
                    return;
                }
                // Normal completion. The retry state is reset, the host gets one scan-completed
                // broadcast, and the receiver is unregistered, so it handles nothing until the
                // next startDiscovery registers it again.
                scanRetryCount = 0;
                scanRetrying =false;
                Intent scanCompleteIntent = new Intent("INTENT_ACTION_SCAN_COMPLETED");
                scanCompleteIntent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(scanCompleteIntent);
                foundAddresses.clear();
                discoveryPending = true;
                scanRequested =false;
                unregisterDiscoveryReceiver();
            } else if( BluetoothDevice.ACTION_FOUND.equals(action)){
                // Found events that arrive when this controller did not request a scan are dropped
                // without recording the device.
                discoveryInProgress = true;
                if(!scanRequested) {
                    return;
                }
                BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // A missing signal-strength extra reads as Short.MIN_VALUE, which is then widened
                // to long for DeviceInfo.
                long rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                new StringBuilder("Device FOUND -- ").append(name).append(" ").append(device.getAddress())
                        .append(" class major:").append(bluetoothClass.getMajorDeviceClass())
                        .append(" class:").append(bluetoothClass.getDeviceClass());
                new StringBuilder("Device FOUND allowed -- ").append(name).append(" ").append(device.getAddress())
                        .append(" class major:").append(bluetoothClass.getMajorDeviceClass())
                        .append(" class:").append(bluetoothClass.getDeviceClass());
                new StringBuilder().append(name).append(" rssi :").append(rssi);
                // With the vendor class filter on, a device is kept only when its major class
                // equals 1024 and its full class is one of six fixed values. Any other device
                // returns here, before anything is stored or broadcast.
                if (VendorConfig.isBluetoothClassFilterEnabled()) {

                    if (bluetoothClass.getMajorDeviceClass() != 1024) {
                        new StringBuilder("Not adding device as Bluetooth major class does not match : ").append(bluetoothClass.getMajorDeviceClass());
                        return;
                    }
                    new StringBuilder("Bluetooth major class matches : ").append(bluetoothClass.getMajorDeviceClass());

                    int deviceClass = bluetoothClass.getDeviceClass();
                    if (deviceClass != 1024 && deviceClass != 1060 && deviceClass != 1080 && deviceClass != 1084
                            && deviceClass != 1096 && deviceClass != 7936) {
                        new StringBuilder("Not adding device as Bluetooth class does not match : ").append(bluetoothClass.getDeviceClass());
                        return;
                    }
                    new StringBuilder("Bluetooth class matches : ").append(bluetoothClass.getDeviceClass());
                }
                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : Receiver onReceive : connectionId = ").append(connectionId)
                        .append(" Device found: ").append(device.getAddress());
                MessageQueues.clearSend();
                // The preferences file keeps, per address, the last non-empty name under the
                // address plus "_NAME", and a true flag under the bare address. commit writes
                // synchronously on the receiver's thread. An empty name in the event is replaced
                // by the stored one, so a device named in an earlier scan keeps its name.
                SharedPreferences settings = getContext().getSharedPreferences("device_white_list_pref", Context.MODE_APPEND);
                String foundName = name;
                if(TextUtils.isEmpty(name)){
                    foundName = settings.getString(device.getAddress()+"_NAME", "");
                }
                else {
                    settings.edit().putString(device.getAddress()+"_NAME", name).commit();
                }
                settings.edit().putBoolean(device.getAddress(), true).commit();

                DeviceInfo info = new DeviceInfo();
                info.address = device.getAddress();
                // Fallback when neither the event nor the preferences give a name: first the
                // device's getName, then the result of a public getAliasName method if the device
                // class has one. A failed lookup or call is printed and leaves the getName value
                // in place.
                if(TextUtils.isEmpty(foundName)){
                    foundName = device.getName();
                    try {
                        Method m = device.getClass().getMethod("getAliasName");
                        if (m != null) {
                            foundName = (String) m.invoke(device);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Devices still without any name are recorded upper-cased for the retry rounds in
                // the finished branch. A device that reports a name later is taken off the list.
                // The list is created here if the field is null.
                if(TextUtils.isEmpty(foundName)){
                    if(foundAddresses==null){
                        foundAddresses = new ArrayList<String>();
                    }
                    foundAddresses.add(device.getAddress().toUpperCase());
                }
                else {
                    foundAddresses.remove(device.getAddress().toUpperCase());
                }
                info.name = foundName;
                info.rssi = rssi;

                // A repeat find of the same address replaces the earlier entry, so the map holds
                // the latest name and signal strength.
                if(deviceMap == null) {
                    deviceMap = new HashMap<String, DeviceInfo>();
                }
                deviceMap.put(info.address, info);

                Intent deviceBroadcast = new Intent("INTENT_ACTION_DEVICE_FOUND");
                deviceBroadcast.putExtra("INTENT_EXTRA_DEVICE_INFO", info);

                // The device is flagged as last connected when its address matches, ignoring case,
                // the address stored under LAST_CONNECTED_PREF_KEY in the same preferences file.
                String lastConnectedAddress = settings.getString("LAST_CONNECTED_PREF_KEY", null);
                if(lastConnectedAddress != null && lastConnectedAddress.equalsIgnoreCase(info.address) ){
                    deviceBroadcast.putExtra("INTENT_EXTRA_LAST_CONNECTED", true);

                }
                // setPackage limits delivery to receivers in this application's own package; every
                // broadcast in this class does the same.
                deviceBroadcast.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(deviceBroadcast);
            }
        }
    };

    /**
     * Upper-cased addresses of devices found without a name in the current round. Cleared at each
     * scan start, restart and completion, and by stopDiscovery and connectTo.
     */
    private ArrayList<String> foundAddresses = new ArrayList<String>();

    /** Receive any status changes while bonding with a device */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int oldState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond events for any other device are ignored. The address comparison is exact
                // and case-sensitive.
                if (!device.getAddress().equals(DeviceController.deviceAddress)) {
                    return;
                }

                // Only three transitions are acted on. NONE to BONDING gives PAIRING. BONDING to
                // BONDED gives PAIRED and starts a connection with no initial delay, unless the
                // attempt was cancelled, the link is already ready or a supervisor is running.
                // BONDING to NONE means pairing failed: the device identity is dropped and a
                // disconnected broadcast with reason 0 goes out. Any other pair leaves NOT_PAIRED.
                int deviceState = ConnectionState.NOT_PAIRED.code;
                if(state == BluetoothDevice.BOND_BONDING && oldState == BluetoothDevice.BOND_NONE) {
                    deviceState = ConnectionState.PAIRING.code;
                }
                else if(state == BluetoothDevice.BOND_BONDED && oldState == BluetoothDevice.BOND_BONDING) {
                    deviceState = ConnectionState.PAIRED.code;
                    if(!cancelled && !ready && connectionTimeoutThread == null) {
                        new StringBuilder("BTC (").append(System.currentTimeMillis())
                                .append(") : Receiver onReceive : connectionId = ").append(connectionId)
                                .append(" Device paired");
                        MessageQueues.clearSend();
                        startConnectionThread(true);
                        unregisterBondReceiver();
                    }
                }
                else if(state == BluetoothDevice.BOND_NONE && oldState == BluetoothDevice.BOND_BONDING) {
                    unregisterBondReceiver();
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : Receiver onReceive : connectionId = ").append(connectionId)
                            .append(" Device not paired");
                    MessageQueues.clearSend();
                    deviceState = ConnectionState.NOT_PAIRED.code;
                    deviceId = null;
                    lastError = -1;
                    resetCounters();
                    listener = null;
                    Intent broadcast = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                    broadcast.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                    broadcast.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                    broadcast.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                    broadcast.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(broadcast);

                }

                // bondState is set for every bond event of the target device, so an unhandled
                // transition such as BONDED to NONE also records NOT_PAIRED.
                bondState = ConnectionState.fromValue(deviceState);
            }
        }
    };

    /**
     * Set by cancelOngoingConnection and cleared by connectTo and by the CONNECT packet.
     * connectToServer checks it before and after socket connect, after installing the socket and
     * after starting the reader. The supervisor checks it when its wait is interrupted.
     */
    private boolean cancelled = false;

    /**
     * Incremented once at the start of each supervisor run; used here only in diagnostic text.
     */
    int connectionId = 0;

    /** thread supervising the connection attempts. */
    Thread connectionTimeoutThread = null;

    // result of current connection process, -1 - uninitialized, 0 - connection failed, 1 - now connecting, 2 - connected
    protected int connectResult = -1;

    /** true if the connect packet has been sent to the remote device. */
    boolean connectPacketSent = false;

    /** true once a connection attempt ended with the device ready */
    protected boolean connectionEstablished = false;

    /**
     * Bounded hand-off from the receive thread to the dispatch thread. put blocks when 1000
     * packets are waiting, which stalls socket reading until the dispatcher catches up. The queue
     * is cleared before each new link's threads start, so packets from an old link are not
     * dispatched.
     */
    BlockingQueue<BasePacket> packetQueue = new ArrayBlockingQueue<BasePacket>(1000);

    /**
     * Cancels the ongoing connection attempt and reports the device as disconnected.
     */
    @Override
    public final void cancelOngoingConnection() {
        // Records whether this method has already sent its disconnected broadcast, so it sends at
        // most one, whichever branch runs.
        boolean disconnectSent = false;
        try {
            new StringBuilder("BTC (").append(System.currentTimeMillis())
                    .append(") : cancelOngoingConnection : connectionId = ").append(connectionId)
                    .append(" About to cancel ongoing connections.");
            MessageQueues.clearSend();
            // cancelled is set before the supervisor is interrupted, so the supervisor's
            // interrupted sleep takes the user-cancelled exit.
            cancelled = true;
            // If a supervisor is running, it is interrupted and awaited for at most 100 ms. If
            // none is running, the device is forgotten and the disconnected broadcast is sent
            // right here.
            if (connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                connectionTimeoutThread.join(100);
                connectionTimeoutThread = null;
            } else {
                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : Inside cancelOngoingThread : connectionId = ").append(connectionId)
                        .append(" Device not paired");
                MessageQueues.clearSend();
                deviceId = null;
                lastError = -1;
                resetCounters();
                listener = null;
                Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                disconnectSent = true;
            }
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread.join(100);
                connectThread = null;
            }
            // ready, online and handshakeDone return to their idle values before shutdown stops
            // the remaining threads, clears the address and closes the socket.
            ready = false;
            online = true;
            handshakeDone = false;
            shutdown();
        } catch (Exception e) {
            // An exception, such as an interrupt while joining, skips the rest of the try block;
            // the reset and broadcast below still run.
            new StringBuilder("BTC (").append(System.currentTimeMillis())
                    .append(") : cancelOngoingConnection : connectionId = ").append(connectionId)
                    .append(" Exception while cancelling connection : ").append(e.getMessage());
            MessageQueues.clearSend();
        }
        // Runs on every path: the identity is dropped and counters reset, and the broadcast is
        // sent unless the branch above already sent it.
        deviceId = null;
        lastError = -1;
        resetCounters();
        listener = null;
        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
        intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
        intent.setPackage(getContext().getPackageName());
        if (!disconnectSent) {
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Starts connecting to the given device address. For secure connections to a
     * device that is not bonded, a pairing required broadcast is sent instead.
     */
    @Override
    public boolean connectTo(String address) {
        // Returns false only when another caller's discovery is running; otherwise it returns
        // true, even when pairing must happen first. The address is stored before that check, so
        // it stays set after a false return.
        DeviceController.deviceAddress = address;
        cancelled = false;
        connectPacketSent = false;
        if(!scanRequested && adapter.isDiscovering()) {
            notifyDiscoveryByOtherApp();
            return false;
        }

        // checkBluetoothAddress guards getRemoteDevice, which rejects a malformed address with
        // IllegalArgumentException.
        if (BluetoothAdapter.checkBluetoothAddress(DeviceController.deviceAddress)) {
            deviceName = adapter.getRemoteDevice(DeviceController.deviceAddress).getName();
        } else {
            deviceName = null;
        }

        new StringBuilder("BTC (").append(System.currentTimeMillis())
                .append(") : connectToSoftControllerServer : connectionId = ").append(connectionId);
        MessageQueues.clearSend();
        listener = null;
        // The CONNECTING broadcast goes out before any thread is stopped or started, so listeners
        // see it even when the call ends in a pairing request.
        Intent broadcast = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        broadcast.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        broadcast.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.CONNECTING.code);
        broadcast.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(broadcast);
        try {
            // Any earlier supervisor is interrupted and awaited briefly; an exception from the
            // join is ignored.
            if(connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                connectionTimeoutThread.join(100);
                connectionTimeoutThread = null;
            }
        } catch(Exception e){

        }
        if(foundAddresses!=null){
            foundAddresses.clear();
        }
        if(discoveryThread != null) {
            discoveryThread.interrupt();
            try {
                discoveryThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoveryThread = null;
        }
        // The adapter is asked to stop discovering up to five times, one second apart, so this
        // call can block the caller for about five seconds.
        int i = 0;
        while(adapter.isDiscovering() && i < 5) {
            adapter.cancelDiscovery();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }

        // In secure mode, an unbonded device gets only a pairing-required broadcast and no
        // connection thread starts. The connection begins later through initiateBonding and the
        // bond receiver.
        if(VendorConfig.isSecureBluetoothConnection()) {
            if (!isBondedDevice(DeviceController.deviceAddress)) {
                Intent intent = new Intent();
                intent.setAction("INTENT_ACTION_PAIRING_REQUIRED");
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                return true;
            }
        }

        // A normal start makes the supervisor wait three seconds before its first attempt.
        startConnectionThread(false);
        return true;
    }

    /**
     * Stops the connection threads and closes the socket. With {@code shutdown}
     * the device is also forgotten and reported as disconnected.
     */
    @Override
    public void stopAll(boolean shutdown) {
        // Resets the link flags and the send counter, then stops the supervisor so it cannot
        // report or retry during teardown. shutdown then stops the other connection threads,
        // empties the address and closes the socket.
        try {
            ready = false;
            online = true;
            sentCount = 0;
            handshakeDone = false;
            if (this.connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                connectionTimeoutThread.join(100);
                connectionTimeoutThread = null;
            }

            shutdown();

            if(workerThread != null) {
                workerThread.interrupt();
                workerThread.join(100);
                workerThread = null;
            }

            // Only with shutdown true is the connect thread stopped here, the identity cleared and
            // a disconnected broadcast with reason 1 sent.
            if(shutdown) {
                if(connectThread != null) {
                    connectThread.interrupt();
                    connectThread.join(100);
                    connectThread = null;
                }

                DeviceController.deviceAddress = "";
                deviceName = null;
                deviceId = null;
                lastError = -1;
                listener = null;
                resetCounters();
                Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 1);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
            }
            // When initPending is set, a ResetPacket is handed to connectionManager and the thread
            // sleeps one second before the socket is closed. initPending is then cleared, so the
            // packet is sent once.
            if(initPending) {
                ResetPacket application = new ResetPacket();
                connectionManager.sendMessage(application);
                Thread.sleep(1000);
                initPending = false;
            }
            closeSocket();

        } catch (Exception e) {
            // Any exception, including an interrupt during a join or sleep, is printed and skips
            // the remaining steps, closeSocket among them.
            e.printStackTrace();
        }
    }


    /**
     * Synchronized with getSocket and closeSocket on this instance. It closes the old socket
     * first, so the field holds at most one socket at a time.
     */
    private synchronized void setSocket(BluetoothSocket socket) {
        closeSocket();
        BluetoothController.socket = socket;
    }

    /**
     * Used for the temporary socket before it is installed in the field; a close failure is
     * printed and ignored.
     */
    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The socket used to communicate with the device via Bluetooth */
    private static BluetoothSocket socket;

    /**
     * Static counters shared by all instances. sentCount counts written packets and is reset by
     * stopAll; unflushedBytes adds up written bytes until sendMessage flushes after 500.
     */
    private static int sentCount = 0,unflushedBytes = 0;


    /**
     * Supervisor for a connection attempt. Any previous supervisor and discovery thread are
     * stopped first. The new thread waits three seconds unless immediate is set, starts a connect
     * thread, then checks once a second: ready ends the wait, connectResult 0 ends it, and
     * connectResult 2 (socket open) raises the limit from 20 to 60 checks. Example: if the socket
     * opens by the fourth check, waiting continues until ready or the sixtieth check.
     */
    private void startConnectionThread(final boolean immediate) {
        try {
            if(connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                try {
                    connectionTimeoutThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectionTimeoutThread = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(discoveryThread != null) {
            discoveryThread.interrupt();
            try {
                discoveryThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoveryThread = null;
        }

        connectionTimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connectionId++;
                    try {
                        if (!immediate) {
                            // An interrupt during the initial delay ends the thread silently, with
                            // no disconnect broadcast.
                            Thread.sleep(1000 * 3);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    int retryCount = 0;
                    while(true) {
                        new StringBuilder("Reconnecting to soft controller server retrycnt:").append(retryCount).append(" ...");
                        new StringBuilder("BTC (").append(System.currentTimeMillis())
                                .append(") : connectionTimeoutThread : connectionId = ").append(connectionId)
                                .append("About to start connection thread for ").append(deviceAddress);
                        MessageQueues.clearSend();
                        startConnectThread();
                        // wait for 20 secs to connect..
                        int count = 0;
                        int maxTry = 20;
                        while(true) {
                            try {
                                Thread.sleep(1000);
                                count++;
                                if(ready) {
                                    break;
                                }
                                if(connectResult == 2) {
                                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                                            .append(") : connectionTimeoutThread : connectionId = ").append(connectionId)
                                            .append(" BT connection established. Waiting fro 60 secs");
                                    MessageQueues.clearSend();
                                    maxTry = 60;
                                }
                                else if (connectResult == 0) {
                                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                                            .append(") : connectionTimeoutThread : connectionId = ").append(connectionId)
                                            .append(" BT connection not established.");
                                    MessageQueues.clearSend();
                                    break;
                                }
                            } catch(Exception e) {
                                // An interrupt lands here. With cancelled set, it counts as a user
                                // cancel: the field is cleared and the wait ends, and the failure
                                // handling after the loop still runs.
                                if(cancelled) {
                                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                                            .append(") : connectionTimeoutThread : connectionId = ").append(connectionId)
                                            .append(" user cancelled.");
                                    MessageQueues.clearSend();
                                    connectionTimeoutThread = null;
                                    break;
                                }
                                e.printStackTrace();
                                break;
                            }
                            // The wait ends after the counted checks: 20 by default, 60 once the
                            // socket is open.
                            if(count >= maxTry) {
                                break;
                            }
                        }
                        boolean isReady = ready;
                        retryCount++;
                        // Without a ready link, the connect thread is interrupted and the loop
                        // ends; the failure is reported after the loop.
                        if(!isReady) {
                            if(connectThread != null) {
                                connectThread.interrupt();
                                try {
                                    connectThread.join(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                connectThread = null;
                            }
                            break;
                        }
                        if(!cancelled) {
                            if(connectResult == 0) {
                                Thread.sleep(retryCount * 5000);
                            }
                            if (!isReady && retryCount < 3) {
                                continue;
                            }
                        }
                        break;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                // If startConnectionThread has replaced this supervisor in the meantime, this one
                // exits without reporting. Otherwise the field is cleared, and if a new supervisor
                // appears during the two-second pause, this one also leaves quietly.
                if(connectionTimeoutThread != null && connectionTimeoutThread != Thread.currentThread()) {
                    return;
                }
                connectionTimeoutThread = null;
                try {
                    Thread.sleep(2000);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                if(connectionTimeoutThread != null) {
                    return;
                }
                // Still not ready: if the adapter is discovering, the thread just ends. Otherwise
                // a disconnect with reason 0 is broadcast, and initPending is cleared first so
                // stopAll sends no reset packet.
                if(!ready) {
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : connectionTimeoutThread : connectionId = ").append(connectionId)
                            .append(" Connection not established.");
                    MessageQueues.clearSend();
                    if(adapter!=null && adapter.isDiscovering()){
                        return;
                    }
                    deviceId = null;
                    lastError = -1;
                    listener = null;
                    resetCounters();
                    Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                    intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                    intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                    intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                    intent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(intent);
                    initPending = false;
                    stopAll(false);
                    connectionEstablished = false;
                    return;
                }
                // connectionEstablished is read by the receive thread, which uses it to choose
                // disconnect reason 1 rather than 0 when Bluetooth is turned off.
                connectionEstablished = true;
            }
       });
        connectionTimeoutThread.start();
    }

    /**
     * Opens the RFCOMM socket and starts the reader and dispatcher. Returns true when those
     * threads started and no cancel was seen, or when an exception comes after the socket
     * connected. It can block for up to ten seconds of discovery cancelling plus the socket
     * connect itself.
     */
    private boolean connectToServer(String address) {

        boolean socketConnected = false;
        BluetoothSocket tempsocket = null;
        try {
            int i = 0;
            while(adapter.isDiscovering() && i < 10) {
                adapter.cancelDiscovery();
                Thread.sleep(1000);
                i++;
            }
            // The reader and dispatcher from an earlier link are stopped before the new socket
            // exists, so they cannot read from it.
            if(workerThread != null) {
                    workerThread.interrupt();
                    workerThread.join(100);
                    workerThread = null;
            }
            
            if(packetThread != null) {
                    packetThread.interrupt();
                    packetThread.join(100);
                    packetThread = null;
            }

            // The UUID comes from BluetoothConstants.sppUuid. VendorConfig chooses between the
            // secure and insecure RFCOMM calls; the insecure one does not require an authenticated
            // link key.
            final UUID mUUID = UUID.fromString(BluetoothConstants.sppUuid);
            final BluetoothDevice device = adapter.getRemoteDevice(address);
            deviceName = device.getName();
            // Drops any socket left from the previous link before the new one connects.
            closeSocket();
            if (VendorConfig.isSecureBluetoothConnection()) {
                tempsocket = device.createRfcommSocketToServiceRecord(mUUID);
            } else {
                tempsocket = device.createInsecureRfcommSocketToServiceRecord(mUUID);
            }
                try {
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : connectToServer : connectionId = ").append(connectionId)
                            .append(" : Before socket connect");
                    MessageQueues.clearSend();
                    // Cancel is checked before the blocking connect; the temporary socket is
                    // closed and false is returned.
                    if (cancelled) {
                        closeQuietly(tempsocket);
                        return false;
                    }
                    // connect blocks until the link is up or throws. A failure closes the
                    // temporary socket and returns false, which the connect thread turns into
                    // connectResult 0.
                    tempsocket.connect();
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : connectToServer : connectionId = ").append(connectionId)
                            .append(" : after socket connect");
                    MessageQueues.clearSend();

                    socketConnected = true;
                }
                catch(Exception e) {
                    Log.e("BluetoothController", "Exception while connecting, close bt socket", e);
                    e.printStackTrace();
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : connectToServer : connectionId = ").append(connectionId)
                            .append(" : Exception : ").append(e.getMessage());
                    MessageQueues.clearSend();
                    if(tempsocket != null) {
                        try {
                            tempsocket.close();
                        }
                        catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    return false;
                }
                
                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : connectToServer : connectionId = ").append(connectionId)
                        .append(" :: isCancelling = ").append(cancelled);
                MessageQueues.clearSend();
                // A cancel that arrived during connect closes the new socket before it is
                // published.
                if (cancelled) {
                    closeQuietly(tempsocket);
                    return false;
                }
                // setSocket publishes the socket to sendMessage, the reader and the CONNECT
                // handler. A cancel seen after this closes the published socket.
                setSocket(tempsocket);
                if (cancelled) {
                    closeSocket();
                    return false;
                }


                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : startReceiveThread : connectionId = ").append(connectionId);
                MessageQueues.clearSend();
                if(workerThread != null) {
                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : startReceiveThread : connectionId = ").append(connectionId)
                            .append("Interrupting previous datapollThread");
                    MessageQueues.clearSend();
                    workerThread.interrupt();
                    try {
                        workerThread.join(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    workerThread = null;
                }
                try {
                    if(packetThread != null) {
                        packetThread.interrupt();
                        packetThread.join(100);
                        packetThread = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // packetQueue is recreated if null and then emptied, so the new dispatcher sees
                // only this link's packets.
                if(packetQueue == null) {
                    packetQueue = new ArrayBlockingQueue<BasePacket>(1000);
                }
                packetQueue.clear();

                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : startReceiveThread : connectionId = ").append(connectionId)
                        .append("Creating datapollThread");
                MessageQueues.clearSend();
                packetThread = new BluetoothController.PacketDispatchThread();
                packetThread.start();
                workerThread = new Thread(new Runnable() {

                    @Override
                    public  void run() {
                        new StringBuilder("BTC (").append(System.currentTimeMillis())
                                .append(") : startReceiveThread : connectionId = ").append(connectionId)
                                .append("Inside DataPollThread");
                        MessageQueues.clearSend();
                        // The reader again asks the adapter to stop discovering, up to five times
                        // one second apart, before it sends anything.
                        int i = 0;
                        while(adapter.isDiscovering() && i < 5) {
                            adapter.cancelDiscovery();
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e){
                            }
                            i++;
                        }
                        InputStream in;
                        // The connect packet carries the SDK version code and six identity strings
                        // from DeviceConnectionManager. It is sent once per link;
                        // connectPacketSent is cleared on read errors and interrupts, so the next
                        // link sends it again. If sending fails, the reader ends at once and no
                        // frames are read.
                        if (!connectPacketSent) {
                            new StringBuilder("BTC (").append(System.currentTimeMillis())
                                    .append(") : sendConnectPacket : connectionId = ").append(connectionId)
                                    .append("About to send Connect packet");
                            MessageQueues.clearSend();
                            SixStringPacket pkt = new SixStringPacket();
                            pkt.code=DeviceConnectionManager.sdkVersion;
                            pkt.first = DeviceConnectionManager.model;
                            pkt.second= DeviceConnectionManager.product;
                            pkt.third= DeviceConnectionManager.imei;
                            pkt.fourth= DeviceConnectionManager.manufacturer;
                            pkt.fifth= DeviceConnectionManager.brand;
                            pkt.sixth= DeviceConnectionManager.hardware;
                            boolean stat = sendMessage(pkt);
                            if (stat) {
                                connectPacketSent = true;
                                new StringBuilder("BTC (").append(System.currentTimeMillis())
                                        .append(") : sendConnectPacket : connectionId = ").append(connectionId)
                                        .append("Connect packet sent");
                                MessageQueues.clearSend();
                            } else {
                                connectPacketSent = false;
                                new StringBuilder("BTC (").append(System.currentTimeMillis())
                                        .append(") : sendConnectPacket : connectionId = ").append(connectionId)
                                        .append("Connect packet not sent");
                                MessageQueues.clearSend();
                            }

                            if (!connectPacketSent) {
                                return;
                            }
                        }
                        // set once a complete packet has been received
                        boolean connected = false;
                        int bytes;
                        BluetoothSocket socket;
                        while(true)
                        {
                            try {
                                socket=getSocket();
                                if (socket != null)
                                {
                                    in= socket.getInputStream();
                                    // Adds no buffering, so no bytes are held back from in.
                                    DataInputStream frames = new DataInputStream(in);
                                    while(socket != null) {
                                        // available only feeds a log line; the header read below
                                        // runs either way.
                                        bytes = in.available();
                                        if (bytes <= 0) {
                                            new StringBuilder("BTC (").append(System.currentTimeMillis())
                                                    .append(") : startReceiveThread : connectionId = ").append(connectionId)
                                                    .append(" Inputstream is not yet available");
                                            MessageQueues.clearSend();
                                        }
                                        byte[] buffer = new byte[4];
                                        int length=0;
                                        // The read blocks until all 4 header bytes are in. The
                                        // available() check above only records that the stream
                                        // was empty; it does not skip the read. If the box closes
                                        // the stream, readFully throws EOFException: the link is
                                        // lost, as on a read error.
                                        frames.readFully(buffer);

                                        ByteBuffer wrapped = ByteBuffer.allocate(4); // big-endian by default
                                        wrapped.put(buffer);
                                        wrapped.rewind();
                                        // Example: header bytes 00 00 01 2C give length 300, so
                                        // 300 body bytes follow and are parsed as one packet.
                                        length = wrapped.getInt();
                                        wrapped.clear();
                                        // A zero or negative length has no body; the next four
                                        // bytes are read as a new header.
                                        if (length <= 0) {
                                            continue;
                                        }
                                        // A length above 1024 is not parsed. The announced body
                                        // bytes are read into a scratch buffer and dropped, and
                                        // parsing resumes at the next header.
                                        if(length > 1024) {
                                            try {
                                                buffer = new byte[1024];
                                                int remaining = length;
                                                while (remaining > 0) {
                                                    // Example: a length of 3000 is drained in reads of
                                                    // at most 1024 bytes, so 1024, 1024 and 952 when
                                                    // each read fills; a shorter read just loops again.
                                                    int skipped = in.read(buffer, 0, Math.min(remaining, buffer.length));
                                                    if (skipped == -1) {
                                                        throw new IOException("end of stream");
                                                    }
                                                    remaining -= skipped;
                                                }
                                            }
                                            catch (OutOfMemoryError e) {
                                                
                                            }
                                        }
                                        else {
                                            buffer = new byte[length];
                                            // The body is parsed once readFully has filled the
                                            // announced length.
                                            frames.readFully(buffer);
                                            // parse may return null. Such a body is not queued but
                                            // still counts as a received packet for connected.
                                            BasePacket model = BasePacket.parse(buffer);

                                            if (model != null) {
                                                try {
                                                    // put blocks while the queue is full; an interrupt
                                                    // there is printed and the packet is dropped.
                                                    packetQueue.put(model);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // connected becomes true only after a body of at most
                                            // 1024 bytes has been read. It later decides whether a
                                            // lost link is retried.
                                            connected = true;
                                        }
                                    }
                                }

                                // The inner loop ends only by an exception, so this pause is
                                // reached when getSocket returned null. The reader then checks for
                                // a socket every 50 ms.
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                // An InterruptedException from the pause ends the reader without a
                                // disconnect broadcast.
                                connectPacketSent = false;
                                new StringBuilder("BTC (").append(System.currentTimeMillis())
                                        .append(") : startReceiveThread : connectionId = ").append(connectionId)
                                        .append(" datapollthread interrupted");
                                MessageQueues.clearSend();
                                break;
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                connectPacketSent = false;
                                new StringBuilder("BTC (").append(System.currentTimeMillis())
                                        .append(") : startReceiveThread : connectionId = ").append(connectionId)
                                        .append(" IO Exception received ---- > ").append(e.getMessage());
                                MessageQueues.clearSend();
                                // A null field, or a read ended by the stop's interrupt, means the
                                // reader was already stopped from outside, so the IOException comes
                                // from a deliberate close and is not reported.
                                if(workerThread == null || e instanceof java.io.InterruptedIOException)
                                {
                                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                                            .append(") : startReceiveThread : connectionId = ").append(connectionId)
                                            .append(" IOException received & datapollthread is also null, breaking");
                                    MessageQueues.clearSend();
                                    break;
                                }
                                Log.e("BluetoothController","Exception in Bluetooth receive thread, may be bluetooth connection is being closed",e);

                                // the connection timeout thread is still handling the connection
                                if(connectionTimeoutThread != null) {
                                    continue;
                                }
                                // Bluetooth is off: a disconnect is broadcast with reason 1 if a
                                // link had been established, else 0. Then everything is stopped
                                // without the reset packet, and the reader ends.
                                if(!adapter.isEnabled()) {

                                    deviceId = null;
                                    lastError = -1;
                                    listener = null;
                                    resetCounters();
                                    Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                                    intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                                    intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                                    if(connectionEstablished) {
                                        intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 1);
                                    }
                                    else {
                                        intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                                    }
                                    intent.setPackage(getContext().getPackageName());
                                    getContext().sendBroadcast(intent);
                                    initPending = false;
                                    stopAll(false);
                                    break;
                                }
                                // The link was lost with Bluetooth still on. The device name is
                                // refreshed, a disconnect with reason 0 is broadcast and the link
                                // flags return to idle.
                                if(BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                                    final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
                                    deviceName = device.getName();
                                } else {
                                    deviceName = null;
                                }
                                lastError = -1;
                                resetCounters();
                                deviceId = null;
                                listener = null;
                                Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                                intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
                                intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.DISCONNECTED.code);
                                intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                                intent.setPackage(getContext().getPackageName());
                                getContext().sendBroadcast(intent);
                                ready = false;
                                online = true;
                                handshakeDone = false;
                                // Only a link that delivered at least one packet is retried: a new
                                // supervisor starts with its three-second delay, and this reader
                                // clears its own field before ending.
                                if(connected) {
                                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                                            .append(") : Exception in startReceiveThread about to start connectionThread");
                                    MessageQueues.clearSend();
                                    startConnectionThread(false);
                                    workerThread.interrupt();
                                    workerThread = null;
                                }
                                break;
                            } catch (Exception e) {
                                connectPacketSent = false;
                                Log.e("BluetoothController", "General exception occurred in Bluetooth receive thread.", e);
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Cleared on every exit from the loop.
                        workerThread =null;
                    }

                });
                workerThread.setPriority(Thread.MAX_PRIORITY);
                workerThread.start();

                // A cancel seen after the reader started closes the socket, stops the reader and
                // returns false.
                if(cancelled) {
                    closeSocket();
                    if(workerThread != null) {
                        new StringBuilder("BTC (").append(System.currentTimeMillis())
                                .append(") : connectToServer : connectionId = ").append(connectionId)
                                .append("Interrupting datapollThread after cancel received");
                        MessageQueues.clearSend();
                        workerThread.interrupt();
                        try {
                            workerThread.join(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        workerThread = null;
                    }
                    return false;
                }
                return true;
        }
        catch (IOException e) {
            // An exception after the socket connected still returns true, because socketConnected
            // records that the connect succeeded.
            Log.e("BluetoothController", "IOException while connecting", e);
            if(socketConnected == true) {

                return true;
            }
        }
        catch (Exception e) {
            Log.e("BluetoothController", "Exception while connecting", e);
            if(socketConnected == true) {
                return true;
            }
        }
        finally {
            // On every failing path the shared socket is closed; on success it stays open for the
            // reader.
            if(socketConnected == false) {
                closeSocket();
            }
        }

        return false;
    }

    /**
     * Matches against the adapter's bonded set, ignoring case; an address not yet bonded gives
     * false.
     */
    private static boolean isBondedDevice(String address) {
        for(BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
            if(bluetoothDevice.getAddress().equalsIgnoreCase(address)){
                return true;
            }
        }
        return false;
    }


    /** Remove the bond receiver */
    private void unregisterBondReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is swallowed, so repeated calls are harmless.
        try {
            getContext().unregisterReceiver(bondReceiver);
        } catch(Exception e) {

        }
    }

    private void unregisterDiscoveryReceiver() {
        // Failures are swallowed here too. startDiscovery calls this before registering, so the
        // receiver is never registered twice.
        try {
            getContext().unregisterReceiver(discoveryReceiver);
        }
        catch(Exception e){

        }
    }

    /**
     * Spawns a thread that attempts to connect to the current device address
     * and records the result in {@code connectResult}.
     */
    private synchronized void startConnectThread() {
        final boolean immediate =true;
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs only for a non-empty, well-formed address; otherwise the thread ends at
                // once and connectResult keeps its previous value.
                if(DeviceController.deviceAddress != null && !DeviceController.deviceAddress.equals("") && BluetoothAdapter.checkBluetoothAddress(DeviceController.deviceAddress)) {
                    final BluetoothDevice device = adapter.getRemoteDevice(DeviceController.deviceAddress);
                    deviceName = device.getName();
                    // connectionState 1 is set and announced before the attempt. After
                    // connectToServer returns, whatever value connectionState then holds is
                    // announced again.
                    int _connectionstate = 1;
                    connectionState = _connectionstate;
                    notifyConnectionStatus(_connectionstate);
                    boolean connected = false;
                    try {
                        if(!immediate) {
                            initPending = true;
                            stopAll(false);
                        }
                        // After a half-second pause, connectResult becomes 1 during the attempt,
                        // then 2 on success or 0 on failure; the supervisor reads these values.
                        Thread.sleep(500);

                        connectResult = 1;
                        connectionState = 1;
                        connected = connectToServer(DeviceController.deviceAddress);
                        _connectionstate = connectionState;
                        notifyConnectionStatus(_connectionstate);

                        if (!connected) {
                            connectResult = 0;
                            return;
                        }
                        connectResult = 2;
                        return;

                    } catch (InterruptedException e) {
                        // An interrupt during the pause or the attempt closes the shared socket
                        // and leaves connectResult at its last value.
                        closeSocket();
                    } catch (Exception e) {
                        Log.e("BluetoothController", "Exception in Bluetooth connection thread", e);
                    }
                }
            }
        });
        connectThread.start();
    }

    private void notifyDiscoveryByOtherApp(){
        try {
            // Resets this controller's own scan state through stopDiscovery, then tells the host
            // that another caller is discovering; failures are ignored.
            stopDiscovery();
            Intent intent = new Intent();
            intent.setAction("intent_discovery_started_by_other_app");
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }catch(Exception e){

        }


    }

    /**
     * Method to send data over bluetooth.
     *
     * @param data packet to send
     * @return true if the packet was written to the socket
     */
    @Override
    public synchronized boolean sendMessage(BasePacket data) {
        // Synchronized on this instance, so packets from the reader's connect step and from other
        // callers are written whole, never interleaved. Returns false with no socket, for an empty
        // packet or on any exception; returns true only after the write.
        boolean status = false;
        try {
            new StringBuilder("sendData(BasePacketModel) pkt_type=").append(data.type);
            BluetoothSocket socket2 = getSocket();
            if (socket2 == null) {
                return false;
            }
            byte[] packet = data.toBytes();
            new StringBuilder("date length = ").append(packet.length);

            if (packet.length > 0) {
                MessageQueues.clearEvents();
                "\n".getBytes();
                MessageQueues.clearEvents();

                socket2.getOutputStream().write(packet);
                try {
                    // Each write is followed by a 1 ms pause before the counters are updated.
                    Thread.sleep(1);
                } catch(Exception e) {

                }
                sentCount++;
                unflushedBytes += packet.length;
                // Flushes once more than 500 bytes have been written since the last flush.
                // Example: three 200-byte packets bring the count to 200, 400, then 600, which
                // flushes and resets it to 0.
                if(unflushedBytes > 500) {
                    socket2.getOutputStream().flush();
                    unflushedBytes = 0;
                }
                new StringBuilder("data sent over bluetooth. total bytes sent=").append(packet.length);
                status = true;
            }
        } catch (Exception e) {
            new StringBuilder("BTC (").append(System.currentTimeMillis()).append(") : SendData : connectionId = ")
                    .append(connectionId).append(" Send packet failed :pktType ").append(data.type).append(" ex : ")
                    .append(e.getMessage());
            MessageQueues.clearSend();
            e.printStackTrace();

        }
        return status;
    }


    /** Starts Bluetooth discovery of remote devices */
    @Override
    public void startDiscovery() {
        // Stops the supervisor, the connect thread and the previous discovery thread first, so a
        // scan never overlaps a connection attempt by this controller. The scan itself is prepared
        // on a new thread, so the caller does not wait.
        try {
            if(connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                connectionTimeoutThread.join(100);
                connectionTimeoutThread = null;
            }
            if(connectThread != null) {
                connectThread.interrupt();
                connectThread.join(100);
                connectThread = null;
            }
            if(discoveryThread != null) {
                discoveryThread.interrupt();
                discoveryThread.join(100);
                discoveryThread = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        new StringBuilder("BTC (").append(System.currentTimeMillis()).append(") : startDiscovery : connectionId = ")
                .append(connectionId).append(" start discovery called.");
        MessageQueues.clearSend();

        discoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                   int i = 0;
                   // Waits up to five seconds, asking once a second, for any running discovery to
                   // be cancelled.
                   while (adapter.isDiscovering() && i < 5) {
                       adapter.cancelDiscovery();
                       Thread.sleep(1000);
                       i++;
                   }

                   // The receiver is removed before it is registered again, so it never gets each
                   // event twice. The started and finished actions join the filter only when
                   // VendorConfig enables scanning. Without them there are no scan-started or
                   // scan-completed broadcasts, no extra rounds for unnamed devices and no
                   // self-removal of the receiver. The ACL actions match no branch of the
                   // receiver.
                   unregisterDiscoveryReceiver();
                   IntentFilter deviceIf = new IntentFilter();
                   deviceIf.addAction(BluetoothDevice.ACTION_FOUND);
                   deviceIf.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                   deviceIf.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                   if (VendorConfig.isScanEnabled()) {
                       deviceIf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                       deviceIf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                   }
                   getContext().registerReceiver(discoveryReceiver, deviceIf);


                   new StringBuilder("isDiscovering : ").append(adapter.isDiscovering());

                   // Results of the previous scan are dropped. scanRequested is set before
                   // startDiscovery, so the started event is not mistaken for another caller's
                   // scan.
                   if (deviceMap == null) {
                       deviceMap = new HashMap<String, DeviceInfo>();
                   }
                   deviceMap.clear();
                   foundAddresses.clear();
                   scanRetrying = false;
                   scanRequested =true;

                   // If the start fails, the whole start is repeated on a fresh thread, after this
                   // one is interrupted. Like the rounds for unnamed devices, it is repeated at
                   // most three times; then the retry count is reset for the next scan.
                   if (!adapter.startDiscovery()) {
                       new StringBuilder("isDiscovering : ").append(adapter.isDiscovering()).append(" State : ")
                               .append(adapter.getState());
                       new StringBuilder("mBluetoothAdapter.startDiscovery failed ...").append(adapter.isEnabled());
                       // scanRequested is cleared before the retry; the new startDiscovery call
                       // sets it again on its own thread.
                       scanRequested = false;
                       if (scanRetryCount < 3) {
                           scanRetryCount++;
                           BluetoothController.this.startDiscovery();
                       } else {
                           scanRetryCount = 0;
                       }

                   }
               }
               catch(Exception e){
                   e.printStackTrace();
               }

            }
        });
        discoveryThread.start();
    }

    /** Starts bonding with the current device address */
    @Override
    public void initiateBonding() {
            // A null or empty address is set to null and the bond receiver removed, without any
            // bonding.
            if(deviceAddress==null || deviceAddress.length() == 0){
                deviceAddress = null;
                unregisterBondReceiver();
                return;

            }
            try {

                // The receiver is registered before createBond, so no bond event for this attempt
                // is missed.
                IntentFilter bondIf = new IntentFilter();
                bondIf.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                getContext().registerReceiver(bondReceiver, bondIf);

                BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(deviceAddress);
                new StringBuilder("BTC (").append(System.currentTimeMillis())
                        .append(") : initiateBonding : connectionId = ").append(connectionId);
                MessageQueues.clearSend();
                bluetoothDevice.createBond();


            }
            catch(IllegalArgumentException e) {
                // getRemoteDevice rejects a malformed address with IllegalArgumentException; the
                // receiver is then removed.
                unregisterBondReceiver();
            }


    }

    /** Clears the list of discovered devices */
    @Override
    public void clearDiscoveredDevices() {
            // Only the discovered map is emptied; the unnamed-address list and the names stored in
            // preferences stay.
            if(deviceMap == null) {
                deviceMap = new HashMap<String, DeviceInfo>();
            }
            deviceMap.clear();

    }

    /** Stop the scan for matching remote devices */
    @Override
    public void stopDiscovery() {
        // Cancels adapter discovery with a 200 ms pause, then resets all scan state: flags, retry
        // count, both collections, the discovery thread and the receiver registration. It can be
        // called with no scan active, since each step checks for null or swallows failure.
        new StringBuilder("BTC (").append(System.currentTimeMillis()).append(") : stopDiscovery : connectionId = ")
                .append(connectionId).append(" stop discovery called.");
        MessageQueues.clearSend();
        if(adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
        }
        discoveryPending = false;
        scanRequested = false;
        if(discoveryThread != null) {
            discoveryThread.interrupt();
            try {
                discoveryThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoveryThread = null;
        }
            if(deviceMap == null) {
                deviceMap = new HashMap<String, DeviceInfo>();
            }
            deviceMap.clear();
            if (foundAddresses == null)
                foundAddresses = new ArrayList<String>();
                foundAddresses.clear();
                scanRetrying = false;
                scanRetryCount = 0;
                unregisterDiscoveryReceiver();

    }

    /**
     * Stops discovery and all connection threads, forgets the device and closes the socket.
     */
    @Override
    public void shutdown() {
        // Calls the inherited shutdown first, then cancels discovery and sets the link flags to
        // idle. It stops the keep-alive, reader, supervisor and connect threads, each awaited at
        // most 100 ms, empties the address and closes the socket. An exception, such as an
        // interrupt during a join, is logged and skips the rest.
        try {
            super.shutdown();
            if(adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            ready = false;
            online = true;
            handshakeDone = false;
            if(keepAliveThread != null) {
                keepAliveThread.interrupt();
                keepAliveThread.join(100);
                keepAliveThread = null;
            }

            if(workerThread != null) {
                workerThread.interrupt();
                workerThread.join(100);
                workerThread = null;
            }

            if(connectionTimeoutThread != null) {
                connectionTimeoutThread.interrupt();
                connectionTimeoutThread.join(100);
                connectionTimeoutThread = null;
            }
            if(connectThread != null) {
                connectThread.interrupt();
                connectThread.join(100);
                connectThread = null;
            }

            DeviceController.deviceAddress = "";
            deviceName = null;
            closeSocket();
        } catch (Exception e) {
            Log.e("BluetoothController", "Shutdown Exception:", e);
        }
    }

    /**
     * Reads the shared static socket under the same instance lock that setSocket and closeSocket
     * hold.
     */
    public final synchronized BluetoothSocket getSocket() {
        return socket;
    }

    /**
     * The field is cleared in finally, so even a failed close forgets the socket. Closing it makes
     * a read blocked on its input stream fail with IOException, and that is how the reader sees
     * the teardown.
     */
    public final synchronized void closeSocket() {
        new StringBuilder("BTC (").append(System.currentTimeMillis())
                .append(") : closeBluetoothSocket : connectionId = ").append(connectionId);
        MessageQueues.clearSend();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
    }

    /** Fetches the Bluetooth adapter again */
    public final void refreshAdapter() {
        // BluetoothManager exists only from API 18, so older releases use getDefaultAdapter.
        // Either call can yield null on hardware without Bluetooth.
        adapter = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? BluetoothAdapter.getDefaultAdapter() : ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Always throws, so an instance can be built only through the constructor that takes a
     * Context.
     */
    public BluetoothController() throws Exception {
        throw new Exception("Invalid arguments");
    }

    /**
     * Creates an instance of the BluetoothController class using a context that can be passed from activities.
     *
     * @param context Typically the activity
     */
    public BluetoothController(Context context) {
        super(context);
        // Fetches the adapter the same way as refreshAdapter. Because the field is static, this
        // replaces it for every instance.
        adapter = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ? BluetoothAdapter.getDefaultAdapter() : ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        setStatus(1);
    }

    /**
     * Consumes packetQueue on its own thread, so handling a packet never delays socket reads. take
     * blocks until a packet arrives and an interrupt ends the loop; an exception from one packet
     * is logged and the next packet is taken.
     */
    final class PacketDispatchThread extends Thread {


        @Override
        public void run() {

            while (true) {
                BasePacket model;
                try {
                    model = packetQueue.take();
                } catch (InterruptedException e) {
                    break;
                }

                if (model == null) {
                    continue;
                }

                try {
                    handleModel(model);
                } catch (Exception e) {
                    Log.e("BluetoothController", "Exception in parsing packet...", e);
                }
            }
        }

        /**
         * Handles the packet types this class knows by their type byte, then passes every packet,
         * known or not, to the inherited handleMessage. An exception thrown here skips
         * handleMessage for that packet.
         */
        private void handleModel(BasePacket model) throws Exception {
            byte pktType = model.type;
            model.toBytes();

            MessageQueues.clearReceive();
            "\n".getBytes();
            MessageQueues.clearReceive();
            Intent intent;
            Context context;

            switch (pktType) {
                // The flags byte becomes protocolVersion. Only with bit 0 set are capability and
                // buttons taken and the app-changed broadcast sent, carrying the app info fields
                // last set by packets 25 and 29. lastError keeps the first capability seen after
                // each reset to -1. handshakeDone is set whatever the flags.
                case 13: // app status
                    AppStatusPacket ap = (AppStatusPacket) model;
                    protocolVersion = ap.flags;
                    if ((protocolVersion & 1) > 0) {
                        // The inherited fields hold the packet's capability and gamepad button
                        // values.
                        currentAppSupport = ap.capability;
                        currentAppGamepadButtons = ap.gamepadButtons;
                        if (lastError == -1) {
                            new StringBuilder("Capability : ").append(currentAppSupport);
                            lastError = currentAppSupport;
                        }
                        Intent appChangedIntent = new Intent("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED");
                        appChangedIntent.putExtra("current_app_support", currentAppSupport);
                        appChangedIntent.putExtra("current_app_gamepad_buttons", currentAppGamepadButtons);
                        appChangedIntent.putExtra("app_info_id", appInfoId);
                        appChangedIntent.putExtra("app_layout_info", appLayoutInfo);
                        appChangedIntent.putExtra("INTENT_EXTRA_DEVICE_INFO", gameKey);
                        appChangedIntent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(appChangedIntent);
                        new StringBuilder("Application changed. mCurrentAppSupport=").append(currentAppSupport)
                                .append(" mCurrentAppGamepadButtons=").append(currentAppGamepadButtons);
                        jniHandler.resetIsCurrentAppChangedJni();
                    }

                    handshakeDone = true;
                    break;
                // The remote device accepted the link. ready true ends the supervisor's wait.
                // Clearing connectionTimeoutThread lets the reader handle a later link loss itself
                // instead of leaving it to a supervisor. The gamepad flag is cleared here and set
                // again by packet 28. The listener is the discovered entry for the socket's
                // address if there is one, else a new entry from the socket's device. The address
                // field is filled only if empty.
                case 25: //Connect

                    new StringBuilder("BTC (").append(System.currentTimeMillis())
                            .append(") : CONNECT packet received: connectionId = ").append(connectionId);
                    MessageQueues.clearSend();

                    SoftController.setGamepadActive(false);
                    appInfoId = 0;
                    appLayoutInfo = "";
                    ready = true;
                    online = true;
                    DeviceInfo info = new DeviceInfo();
                    String address = socket.getRemoteDevice().getAddress();
                    if (deviceMap != null && deviceMap.containsKey(socket.getRemoteDevice().getAddress())) {
                        listener = deviceMap.get(address);
                    } else {
                        info.name = socket.getRemoteDevice().getName();
                        info.address = socket.getRemoteDevice().getAddress();
                        listener = info;
                    }
                    cancelled = false;
                    connectionTimeoutThread = null;
                    Log.e("BluetoothController", "Address : " + socket.getRemoteDevice().getAddress() + " Name : " + socket.getRemoteDevice().getName());
                    if (TextUtils.isEmpty(DeviceController.deviceAddress)) {
                        DeviceController.deviceAddress = socket.getRemoteDevice().getAddress();
                    }
                    intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                    intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", DeviceController.deviceAddress);
                    intent.putExtra("INTENT_EXTRA_DEVICE_STATE", ConnectionState.CONNECTED.code);
                    intent.setPackage(getContext().getPackageName());
                    getContext().sendBroadcast(intent);
                    new StringBuilder("Connected using bluetooth sockets to device with address ").append(DeviceController.deviceAddress);
                    break;
                // A non-empty layout is loaded as app info; otherwise the game key is loaded with
                // the flag true. The game key becomes deviceId. appInfoId becomes 5 with the
                // layout, or -1 with an empty layout string when there is none, and the next
                // app-status broadcast carries these values.
                case 29: //additional info
                    AdditionalInfoPacket additionalInfoPacket = (AdditionalInfoPacket) model;

                    new StringBuilder("AdditionalInfo : ").append(additionalInfoPacket.layout);

                    if (!TextUtils.isEmpty(additionalInfoPacket.layout)) {
                        loadAppInfo(additionalInfoPacket.layout, false);
                    } else {
                        loadAppInfo(additionalInfoPacket.gameKey, true);
                    }

                    gameKey = additionalInfoPacket.gameKey;
                    new StringBuilder("additional info:  game key= ").append(gameKey);
                    deviceId = gameKey;
                    if (!additionalInfoPacket.layout.isEmpty()) {
                        appInfoId = 5;
                        appLayoutInfo = additionalInfoPacket.layout;
                    } else {
                        appInfoId = -1;
                        appLayoutInfo = "";
                    }
                    break;
                // The three strings go out as friendly name, primary address and secondary
                // address, in the order first, second, third.
                case 32: // DLNA response

                    TripleStringPacket dlnaPacket = (TripleStringPacket) model;
                    intent = new Intent();
                    intent.setAction("INTENT_ACTION_DLNA_RESPONSE");
                    intent.putExtra("ipAddrPrimary", dlnaPacket.second);
                    intent.putExtra("ipAddrSecondary", dlnaPacket.third);
                    intent.putExtra("friendlyName", dlnaPacket.first);
                    intent.setPackage(getContext().getPackageName());
                    context = getContext();
                    context.sendBroadcast(intent);
                    break;

                // The text is forwarded unchanged as configStr.
                case 35: // network info
                    StringPacket configPacket = (StringPacket) model;
                    new StringBuilder("Config Str2 : ").append(configPacket.text);
                    intent = new Intent();
                    intent.setAction("intent_network_info");
                    intent.putExtra("configStr", configPacket.text);
                    intent.setPackage(getContext().getPackageName());
                    context = getContext();
                    context.sendBroadcast(intent);
                    break;
                // A count of 1 marks the device online and any other value offline; the raw count
                // is broadcast as flag.
                case 36:
                    //Device Status Packet

                    IntStringPacket deviceStatusPacket = (IntStringPacket) model;
                    new StringBuilder("Device Flag").append(deviceStatusPacket.count);
                    new StringBuilder("Device Info").append(deviceStatusPacket.text);
                    if(deviceStatusPacket.count == 1){
                        online = true;
                    }
                    else {
                        online = false;
                    }
                    intent = new Intent();
                    intent.setAction("intent_multi_device_change_info");
                    intent.putExtra("flag", deviceStatusPacket.count);
                    intent.setPackage(getContext().getPackageName());
                    context = getContext();
                    context.sendBroadcast(intent);
                    break;
                // Marks the gamepad active, passes the second field as an integer version to
                // DynamicAssetManager, and records the number field as the vendor number. If that
                // number differs from the vendorId meta-data in the manifest, a vendor-mismatch
                // broadcast goes out. A non-numeric version or vendorId throws and skips
                // everything after it, handleMessage included.
                case 28: // STB info
                    MixedPacket mixedPacket = (MixedPacket) model;
                    SoftController.setGamepadActive(true);
                    String vendorIdStr = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                            PackageManager.GET_META_DATA).metaData.get("vendorId").toString().trim();
                    new StringBuilder("Vesion :: ").append(mixedPacket.second);
                    DynamicAssetManager.checkForUpdate(getContext(), Integer.parseInt(mixedPacket.second));
                    new StringBuilder("VendorId").append(mixedPacket.number);
                    setVendorNo(mixedPacket.number);
                    int vendorNo = Integer.parseInt(vendorIdStr);
                    if (vendorNo != mixedPacket.number) {
                        Intent vendorMismatchIntent = new Intent("intent_vendor_mismatch");
                        vendorMismatchIntent.setPackage(getContext().getPackageName());
                        context = getContext();
                        context.sendBroadcast(vendorMismatchIntent);
                        new StringBuilder("action:").append(vendorMismatchIntent.getAction());
                    }
                    new StringBuilder("STB Info :: ").append(mixedPacket.first);
                    boolean versionMatchFound = false;
                    // first is split on "|". A part containing "Version" makes the last part of
                    // the whole string supply the version: split on ".", with major after the "-"
                    // in the first piece, then minor and batch. Example: a last part of "v-4.12.7"
                    // gives counterA 4, counterB 12 and counterC 7; a parse failure is printed. A
                    // part with a comma sets packetCount and pendingOp from its first two numbers,
                    // so "1920,1080" gives 1920 and 1080.
                    for (String data : mixedPacket.first.split("\\|")) {
                        if (data.contains("Version")) {
                            String[] version = mixedPacket.first.split("\\|");
                            String last = version[version.length - 1];
                            try {
                                String arr[] = last.split("\\.");
                                String major = arr[0].split("-")[1];
                                String minor = arr[1];
                                String batch = arr[2];
                                new StringBuilder("major :: ").append(major).append(" Minor : ").append(minor)
                                        .append(" Batch : ").append(batch);
                                counterA = Integer.parseInt(major);
                                counterB = Integer.parseInt(minor);
                                counterC = Integer.parseInt(batch);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            versionMatchFound = true;
                        } else if (data.contains(",")) {
                            String[] checkPix = data.split(",");
                            packetCount = Integer.parseInt(checkPix[0]);
                            pendingOp = Integer.parseInt(checkPix[1]);
                            new StringBuilder("W X H :: ").append(packetCount).append(" X ").append(pendingOp);
                        }
                    }
                    // If no part contains "Version", the counters are reset.
                    if (!versionMatchFound) {
                        resetCounters();
                    }
                    intent = new Intent("intent_stb_info");
                    intent.putExtra("stb_info", mixedPacket.first);
                    intent.setPackage(getContext().getPackageName());
                    context = getContext();
                    context.sendBroadcast(intent);
                    break;

                default:
                    break;
            }

            handleMessage(model);
        }
    }


}
