/*
 * Shared base for the transport controllers: subclasses supply connectTo, stopAll and sendMessage,
 * and the base turns incoming packets into app broadcasts and runs the keep-alive. handleMessage
 * dispatches on the packet type byte, casting to the matching packet class and broadcasting game
 * lists, progress and status. Type 25 starts the keep-alive and sets the connection state. The
 * keep-alive thread sends pings through the connection manager's queue and counts replies that
 * come back through handleMessage, disconnecting when too many are missing. Vendor numbers are
 * cached on the instance and persisted in shared preferences, and loadAppInfo fills appInfo from
 * either a raw or a JSON description.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvonix.appinfo.AppInfo;
import com.torvonix.packet.BasePacket;
import com.torvonix.packet.EmptyPacket;
import com.torvonix.protocol.packet.GameProgressPacket;
import com.torvonix.protocol.packet.GameStatusPacket;
import com.torvonix.packet.IntArrayPacket;
import com.torvonix.protocol.packet.StatusPacket;
import com.torvonix.packet.TripleListPacket;
import com.torvonix.protocol.message.ByteMessage;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.JniHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base for transport-specific controllers. Context, connection state, the current app's values
 * and the keep-alive thread are static, so every instance shares them.
 */
public abstract class DeviceController {
    private static Context context = null;
    protected static JniHandler jniHandler = new JniHandler();
    protected static Thread keepAliveThread = null;
    protected static Thread workerThread = null;
    /**
     * Set to 2 when a type 25 packet arrives, and that value is broadcast via
     * notifyConnectionStatus.
     */
    protected static int connectionState;
    protected static int currentAppSupport = 0;
    private static int status;
    protected static int currentAppGamepadButtons = 0;
    protected static String deviceName;
    protected static String deviceAddress = "";
    private final String logTag = "BaseController";
    public int packetCount;
    public AppInfo appInfo;
    boolean online = true;
    /**
     * -1 means unset; resetCounters restores it, and getControllerCounter in the manager reports
     * these values.
     */
    int counterA = -1;
    int counterB = -1;
    int counterC = -1;
    String deviceId = null;
    public int pendingOp;
    /**
     * The keep-alive thread raises sendCount once per ping and handleMessage raises receiveCount
     * once per type 18 reply; their difference is the number of unanswered pings, and both go back
     * to 0 when the keep-alive times out.
     */
    private volatile long sendCount = 0;
    private volatile long receiveCount = 0;
    public int lastError = -1;
    public int vendorNo = -1;
    public int protocolVersion = -1;
    public DeviceInfo listener = null;
    protected DeviceConnectionManager connectionManager;
    /**
     * The keep-alive pings only while both flags are true; ready is also what the manager's
     * isReady reports, so clearing it stops packet queueing.
     */
    volatile boolean ready = false;
    volatile boolean handshakeDone = false;

    public DeviceController() {
    }

    /**
     * Stores the context in the shared static field, so the most recently constructed controller
     * decides the context all instances use, then looks up the manager singleton.
     */
    public DeviceController(Context ctx) {
        context = ctx;
        this.connectionManager = DeviceConnectionManager.getInstance(context);
    }

    public void initialize() {
    }

    public void startListening() {
    }

    public abstract boolean connectTo(String address);

    /**
     * Starts the scan for boxes: classic Bluetooth implements it as startDiscovery, BLE and Wi-Fi
     * as start2.
     */
    public void startConnection() {
        startDiscovery();
    }

    public void startDiscovery() {
        start2();
    }

    public void start2() {
    }

    /** Ends the scan. */
    public void stop() {
        stopDiscovery();
    }

    public void stopDiscovery() {
    }

    public void cancelOngoingConnection() {
        stopAll(true);
    }

    public void initiateBonding() {
    }

    public void clearDiscoveredDevices() {
    }

    public void shutdown() {
    }

    /**
     * The connection manager calls this from disconnect, passing whether the user asked for it;
     * the keep-alive timeout passes false.
     */
    public abstract void stopAll(boolean disconnect);

    public void release() {
    }

    /**
     * The manager's receive thread calls this for each packet it takes from the queue.
     */
    public abstract boolean sendMessage(BasePacket basePacket);

    /**
     * Returns the shared static context, which stays null until a controller has been built with
     * the Context constructor.
     */
    protected final synchronized Context getContext() {
        return context;
    }

    /**
     * The broadcast is limited to this app's package and carries the status as a string; any
     * failure, such as a missing context, is logged and ignored.
     */
    public final void notifyConnectionStatus(int status) {
        try {
            Intent intent = new Intent("com.torvonix.intent.INTENT_SOFTCONTROLLER_STATE_CHANGE");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("connection_status", Integer.toString(status));
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(this.logTag, "Exception in notifyEvent", e);
        }
    }

    public final synchronized void setStatus(int s) {
        status = s;
    }

    /**
     * Dispatches on the type byte and casts to the packet class that type implies, so a packet
     * whose class doesn't match its type throws ClassCastException to the caller. Types not listed
     * are ignored.
     */
    protected final void handleMessage(BasePacket packet) {
        switch (packet.type) {
            case (byte) 12:
                StatusPacket statusPacket = (StatusPacket) packet;
                new StringBuilder("Status :: ").append(statusPacket.status);
                // Only statuses below -1 trigger the not-ready broadcast; -1 and above are
                // ignored.
                if (statusPacket.status < -1) {
                    getContext().sendBroadcast(new Intent("intent_stb_not_ready"));
                    return;
                }
                return;
            case (byte) 18:
                // Keep-alive reply
                receiveCount++;
                return;
            case (byte) 19:
                // Only the first value of each triple is kept, in packet order, as a game id.
                ArrayList<TripleListPacket.Triple> triples = ((TripleListPacket) packet).triples;
                ArrayList<Integer> gameIdList = new ArrayList();
                for (TripleListPacket.Triple triple : triples) {
                    gameIdList.add(triple.first);
                }
                new StringBuilder("Send intent with installed game id list. Total GameIDs found=").append(gameIdList.size());
                Intent intent = new Intent("com.torvonix.intent.INTENT_GAME_INSTALLED_TO_BOX");
                intent.putIntegerArrayListExtra("game_id", gameIdList);
                getContext().sendBroadcast(intent);
                return;
            case (byte) 20:
            case (byte) 21:
            case (byte) 22:
                Iterator<Map.Entry<Integer, Integer>> it;
                Map.Entry<Integer, Integer> entry;
                Intent progressIntent;
                // Types 20 to 22 share this second switch on the same byte, so its default case
                // can't be reached from the outer cases.
                switch (packet.type) {
                    case (byte) 20:
                        // One progress broadcast is sent per map entry, key as game id and value
                        // as percentage, so an empty map sends none.
                        HashMap<Integer, Integer> progress = ((GameProgressPacket) packet).progress;
                        it = progress.entrySet().iterator();
                        while (it.hasNext()) {
                            entry = it.next();
                            progressIntent = new Intent("com.torvonix.intent.INTENT_GAME_PROGRESS_UPDATED");
                            progressIntent.putExtra("game_id", entry.getKey());
                            progressIntent.putExtra("progress_percent", entry.getValue());
                            getContext().sendBroadcast(progressIntent);
                        }
                        new StringBuilder("gameInstallationProgressData.size=").append(progress.size());
                        return;
                    case (byte) 21:
                        GameStatusPacket gameStatusPacket = (GameStatusPacket) packet;
                        Iterator<Map.Entry<Integer, Integer>> statusIterator = gameStatusPacket.statuses.entrySet().iterator();
                        while (statusIterator.hasNext()) {
                            Map.Entry<Integer, Integer> element = statusIterator.next();
                            Intent gameStatusIntent = new Intent("com.torvonix.intent.INTENT_GAME_STATUS_UPDATED");
                            gameStatusIntent.putExtra("game_id", element.getKey());
                            gameStatusIntent.putExtra("update_status", element.getValue());
                            getContext().sendBroadcast(gameStatusIntent);
                        }
                        return;
                    case (byte) 22:
                        // The whole list goes out in a single broadcast.
                        ArrayList<Integer> uninstalledGameIdList = ((IntArrayPacket) packet).values;
                        new StringBuilder("Send intent with uninstalled game id list. Total GameIDs found=").append(uninstalledGameIdList.size());
                        intent = new Intent("com.torvonix.intent.INTENT_GAME_UNINSTALLED_FROM_BOX");
                        intent.putIntegerArrayListExtra("game_id", uninstalledGameIdList);
                        getContext().sendBroadcast(intent);
                        return;
                    default:
                        return;
                }
            case (byte) 25:
                new StringBuilder("Connected using bluetooth sockets to device with address ").append(deviceAddress);
                // startKeepAlive does nothing if a keep-alive thread already exists. The reply
                // below is queued through the manager, which drops it unless its controller is
                // ready.
                startKeepAlive();
                ByteMessage msg = new ByteMessage();
                msg.flag = (byte) 3;
                this.connectionManager.sendMessage(msg);
                connectionState = 2;
                notifyConnectionStatus(connectionState);
                return;
            default:
                return;
        }
    }

    /**
     * apply() writes the preference asynchronously; on failure the error is logged and the field
     * keeps the new value.
     */
    public final void setVendorNo(int _vendorNo) {
        this.vendorNo = _vendorNo;
        try {
            SharedPreferences.Editor prefEditor = getContext().getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit();
            prefEditor.putInt("vendor_no", _vendorNo);
            prefEditor.apply();
        } catch (Exception e) {
            Log.e(this.logTag, "", e);
        }
    }

    /**
     * At most one keep-alive thread exists, since the static field is checked before creating one.
     * The single empty packet is reused for every ping.
     */
    public void startKeepAlive() {
        if (keepAliveThread == null) {
            final BasePacket ping = new EmptyPacket();
            // Pings every 200 ms while connected; drops the connection once more than 20 pings go unanswered
            keepAliveThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        while (true) {
                            // While not ready or before the handshake, the loop only sleeps, so
                            // neither counter moves.
                            if (ready && handshakeDone) {
                                new StringBuilder("SendCount : ").append(sendCount).append(" ReceiveCount : ").append(receiveCount);
                                // For example, after 21 pings with no reply, 21 - 0 > 20 and the
                                // connection is dropped, about 4.2 seconds of 200 ms ticks after
                                // pinging began.
                                if (sendCount - receiveCount > 20) {
                                    try {
                                        // Clearing ready first stops further pings and makes the
                                        // manager report not ready before the broadcast goes out.
                                        ready = false;
                                        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
                                        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                                        intent.putExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", 0);
                                        getContext().sendBroadcast(intent);
                                        if (connectionManager != null) {
                                            connectionManager.state = DeviceInfo.ConnectionState.DISCONNECTED;
                                            // Passing false tells the controller's stopAll the
                                            // disconnect wasn't user-initiated.
                                            connectionManager.disconnect(false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Counters restart at 0 so the next session's unanswered count
                                    // starts clean; the thread then exits.
                                    sendCount = 0;
                                    receiveCount = 0;
                                    break;
                                } else {
                                    sendCount++;
                                    // Queued through the manager, which drops the ping if ready
                                    // was cleared meanwhile.
                                    connectionManager.sendMessage(ping);
                                }
                            }
                            Thread.sleep(200);
                        }
                    } catch (InterruptedException e3) {
                    } catch (Exception e2) {
                        Log.e("BaseController", "Exception in keep alive thread, exiting thread function", e2);
                    }
                    // Cleared on every exit path, unless a newer thread has taken its place, so
                    // that startKeepAlive can create a fresh thread.
                    if (keepAliveThread == Thread.currentThread()) {
                        keepAliveThread = null;
                    }
                }
            });
            keepAliveThread.start();
        }
    }

    /**
     * Interrupting breaks the thread's sleep and ends it; the field is cleared whether or not it
     * finished within 100 ms, so startKeepAlive can create a new one.
     */
    public void stopKeepAlive() {
        try {
            if (keepAliveThread != null) {
                keepAliveThread.interrupt();
                keepAliveThread.join(100);
                keepAliveThread = null;
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Shutdown Exception:", e);
        }
    }

    public final void resetCounters() {
        this.counterA = -1;
        this.counterB = -1;
        this.counterC = -1;
    }

    /**
     * Only a positive cached value is returned directly; 0 or -1 makes it reread shared
     * preferences, where a missing entry yields -1. For example, vendorNo 0 with a stored 7
     * returns 7 and caches it.
     */
    public final int getVendorNo() {
        try {
            if (this.vendorNo > 0) {
                new StringBuilder("1. SNo : ").append(this.vendorNo);
                return this.vendorNo;
            }
            this.vendorNo = getContext().getSharedPreferences("shared_pref", Context.MODE_PRIVATE).getInt("vendor_no", -1);
            new StringBuilder("2. SNo : ").append(this.vendorNo);
            return this.vendorNo;
        } catch (Exception e) {
            Log.e(this.logTag, "", e);
            return this.vendorNo;
        }
    }

    /**
     * When oldInfo is true, name and icon URL are cleared and the whole string goes to
     * AppInfo.parse; otherwise it must be JSON whose "vendor" and "version" values fill appName
     * and iconUrl and whose "desc" is parsed. appInfo is created on first use.
     */
    public final void loadAppInfo(String data, boolean oldInfo) {
        new StringBuilder("App Info :: ").append(this.appInfo);
        try {
            if (this.appInfo == null) {
                this.appInfo = new AppInfo();
            }
            if (oldInfo) {
                this.appInfo.appName = null;
                this.appInfo.iconUrl = null;
                this.appInfo.parse(data, oldInfo);
                return;
            }
            JSONObject jdata = new JSONObject(data);
            this.appInfo.appName = jdata.getString("vendor");
            this.appInfo.iconUrl = jdata.getString("version");
            // getString throws on a missing key and the catch only logs, so fields set before the
            // failing key keep their new values.
            this.appInfo.parse(jdata.getString("desc"), oldInfo);
        } catch (Exception e) {
            Log.e(this.logTag, "", e);
        }
    }
}
