/*
 * Connects this controller to a host over Wi-Fi: a UDP socket bound to port 32002 receives
 * length-framed packets, while most outgoing input goes through native jniHandler calls addressed
 * by a packed integer IP. connectTo stores deviceAddress and starts a connect thread that calls
 * connectToHost, which starts a polling worker thread and a receive thread, then sends a
 * SixStringPacket and broadcasts CONNECTED. Received frames pass through handleReceived, which
 * keeps only packets from deviceAddress, sets ready on type 25 and hands them to handleMessage. A
 * keep-alive thread watches the native keep-alive count and starts a new connect thread when the
 * count stops changing. stopAll and stopKeepAlive interrupt and join these threads, and
 * deviceAddress, ipAddress, ready, connectionState, socket and the thread fields are read and
 * written across all of them.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvonix.packet.BasePacket;
import com.torvonix.packet.EmptyPacket;
import com.torvonix.protocol.packet.ResetPacket;
import com.torvonix.packet.SixStringPacket;
import com.torvonix.protocol.message.ByteMessage;
import com.torvonix.protocol.message.LowHighMessage;
import com.torvonix.protocol.message.OffsetMessage;
import com.torvonix.protocol.message.OneIntMessage;
import com.torvonix.protocol.message.TwoIntMessage;
import com.torvonix.protocol.message.TwoIntRequest;
import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.protocol.message.Vector3Message;
import com.torvonix.softcontroller.lib.core.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Only the Context constructor can build an instance; it binds the UDP socket and requires the
 * native client socket before the controller is usable.
 */
public final class WifiController extends DeviceController {
    private final String TAG = "WifiController";
    /**
     * Created by connectToHost only while null, and cleared by stopAll and stopKeepAlive, so a
     * later connect attempt starts a fresh one.
     */
    private Thread receiveThread;
    /**
     * connectTo and the keep-alive thread start a connect thread only while this is null; the
     * thread clears it itself when its loop ends.
     */
    private Thread connectThread;
    /**
     * Target address packed by ipToInt, passed to every native send in this class, and set back to
     * 0 by stopAll.
     */
    int ipAddress = 0;
    /**
     * Shared by sendPacket and the receive thread; the receive loop treats a null value as the
     * signal to exit instead of retrying.
     */
    DatagramSocket socket = null;

    /**
     * Runs on the receive thread with the payload that follows the 4-byte length prefix. While
     * deviceAddress is null, every packet is dropped.
     */
    private void handleReceived(InetAddress address, byte[] data) {
        // Parsing happens before the sender checks, so if fromBytes throws, the receive loop's
        // outer handler prints the exception and pauses 2 s before listening again.
        BasePacket packet = BasePacket.fromBytes(data);
        byte command = packet.type;
        if (deviceAddress == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Unconnected to any ip addr. But packet recvd from unconnected address ");
            sb.append(address);
            return;
        }
        // Exact string equality against getHostAddress, so deviceAddress must be a dotted numeric
        // address for any packet to pass; ipToInt needs the same form.
        if (!address.getHostAddress().equals(deviceAddress)) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Packet recvd from unconnected address ");
            sb2.append(address.getHostAddress());
            return;
        }
        // type 25 marks the connection as established
        if (command == 25) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("Connected using wifi/widirect to device with address ");
            sb3.append(deviceAddress);
            sb3.append("int value ");
            sb3.append(ipAddress);
            ready = true;
        }
        // Every accepted packet reaches handleMessage, type 25 included, and ready is already true
        // by the time that handler sees it.
        handleMessage(packet);
    }

    /**
     * Resolves deviceAddress on each call and sends from the bound socket to port 32002; any
     * exception, such as a null socket, is printed and swallowed, so callers get no failure
     * signal.
     */
    private void sendPacket(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Sending pkt to ip addr ");
            sb.append(deviceAddress);
            sb.append(" port");
            sb.append(32002);
            sb.append("pkt len");
            sb.append(data.length);
            InetAddress serverAddr = InetAddress.getByName(deviceAddress);
            DatagramPacket packet = new DatagramPacket(data, data.length, serverAddr, 32002);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void start2() {
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void initialize() {
    }

    /**
     * Command 10 goes to the gesture-motion native call and 6 to set-mode; any other command
     * leaves ret at -1 and returns false. Only a native return of 0 counts as success, but
     * sendMessage ignores this result.
     */
    private boolean sendModeOrGesturePacket(int command, int cmdData) {
        int ret = -1;
        if (command != 10) {
            if (command == 6) {
                ret = jniHandler.wifiSendSetModeRequestJni(ipAddress, cmdData);
            }
        } else {
            ret = jniHandler.wifiSendGestureMotionPacketJni(ipAddress, cmdData);
        }
        return ret == 0;
    }

    /**
     * Ids 1 to 5 map to the gamepad, touchpad-button, touchpad, air-mouse-button and air-mouse
     * native sends; for example, id 3 with (7, 9) calls wifiSendTouchpadPacketJni(ipAddress, 7,
     * 9). Any other id sends nothing and returns false.
     */
    private boolean sendInputPacket(int id, int val1, int val2) {
        int ret = -1;
        if (id != 1) {
            if (id != 2) {
                if (id != 3) {
                    if (id != 4) {
                        if (id == 5) {
                            ret = jniHandler.wifiSendAirMousePacketJni(ipAddress, val1, val2);
                        }
                    } else {
                        ret = jniHandler.wifiSendAirMouseButtonPacketJni(ipAddress, val1, val2);
                    }
                } else {
                    ret = jniHandler.wifiSendTouchpadPacketJni(ipAddress, val1, val2);
                }
            } else {
                ret = jniHandler.wifiSendTouchpadButtonPacketJni(ipAddress, val1, val2);
            }
        } else {
            ret = jniHandler.wifiSendGamepadPacketJni(ipAddress, val1, val2);
        }
        return ret == 0;
    }

    private static int ipToInt(String addrStr) {
        int[] ip = new int[4];
        int n = 0;
        String[] addrArray = addrStr.split("\\.");
        for (int i = 0; i < 4; i++) {
            ip[i] = Integer.parseInt(addrArray[i]);
        }
        for (int i = 0; i <= 3; i++) {
            n += ip[i] << (i * 8);
        }
        return n;
    }

    /**
     * cleanSwitch true skips stopAll on the first pass. After that, stopAll(false) runs before an
     * attempt only if the previous connectToHost returned true, so a failed attempt keeps the
     * threads it started for the next try.
     */
    private synchronized void startConnectThread(final boolean cleanSwitch) {
        this.connectThread = new Thread(new Runnable() {
            public void run() {
                boolean needCleanSwitch = cleanSwitch;
                // The loop ends when deviceAddress is cleared, when an InterruptedException hits
                // one of its sleeps, or when the exit check below passes.
                while (deviceAddress != null) {
                    connectionState = 1;
                    notifyConnectionStatus(connectionState);
                    try {
                        if (!needCleanSwitch) {
                            stopAll(false);
                        }
                        Thread.sleep(500);
                        boolean connectFailed = false;
                        if (!connectToHost(deviceAddress)) {
                            connectFailed = true;
                        }
                        needCleanSwitch = connectFailed;
                        connectionState = 1;
                        notifyConnectionStatus(connectionState);
                        // The 5 s wait gives the host time to reply, so handleReceived on the
                        // receive thread can set ready before the exit check reads it.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e2) {
                        // Other exceptions, such as ipToInt rejecting a malformed deviceAddress,
                        // are only logged. The loop still reaches the exit check and retries after
                        // just the next 500 ms pause, because the 5 s sleep was skipped.
                        Log.e(TAG, "mWifiConnectionThread Exception:", e2);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("jniHandler.wifiGetSoftControllerServerIPAddr()=");
                    sb.append(jniHandler.wifiGetSoftControllerServerIPAddrJni());
                    sb.append(" getIsControllerConnected()=");
                    sb.append(ready);
                    // Both conditions must hold. In this class ready becomes true only in
                    // handleReceived, when a type 25 packet arrives from deviceAddress, and the
                    // server address must also be non-zero in the native layer.
                    if (jniHandler.wifiGetSoftControllerServerIPAddrJni() != 0 && ready) {
                        break;
                    }
                }
                // State 2 is reported however the loop ends: success, interruption or a cleared
                // deviceAddress.
                connectionState = 2;
                notifyConnectionStatus(connectionState);
                // Clearing this lets the keep-alive thread start a fresh connect thread later,
                // unless a newer connect thread has taken its place.
                if (connectThread == Thread.currentThread()) {
                    connectThread = null;
                }
            }
        });
        this.connectThread.start();
    }

    @Override
    public final synchronized boolean sendMessage(BasePacket packet) {
        byte[] b;
        boolean ret = true;
        try {
            // Type 14 goes out as raw bytes, and an empty serialization returns false without
            // sending.
            if (packet.type == 14) {
                b = packet.toBytes();
                StringBuilder sb = new StringBuilder();
                sb.append("data length = ");
                sb.append(b.length);
                if (b.length > 0) {
                    sendPacket(b);
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("data sent over wifi. total bytes sent=");
                    sb2.append(b.length);
                } else {
                    ret = false;
                }
                return ret;
            } else if (packet.type == 6) {
                sendModeOrGesturePacket(6, ((ByteMessage) packet).flag);
                return ret;
            } else if (packet.type == 9) {
                float x = ((Vector3Message) packet).x;
                float y = ((Vector3Message) packet).y;
                float z = ((Vector3Message) packet).z;
                jniHandler.wifiSendAccelPacketJni(ipAddress, x, y, z);
                // The native accelerometer result is not checked, so this branch always reports
                // success.
                return true;
            } else if (packet.type == 5) {
                int x2 = ((TwoIntRequest) packet).start;
                int y2 = ((TwoIntRequest) packet).end;
                sendInputPacket(5, x2, y2);
                return ret;
            } else if (packet.type == 1) {
                sendInputPacket(1, ((TwoIntResponse) packet).major, ((TwoIntResponse) packet).minor);
                return ret;
            } else if (packet.type == 2) {
                int x3 = ((OffsetMessage) packet).offsetX;
                int y3 = ((OffsetMessage) packet).offsetY;
                sendInputPacket(2, x3, y3);
                return ret;
            } else if (packet.type == 3) {
                int x4 = ((LowHighMessage) packet).low;
                int y4 = ((LowHighMessage) packet).high;
                sendInputPacket(3, x4, y4);
                return ret;
            } else if (packet.type == 4) {
                int x5 = ((TwoIntMessage) packet).first;
                int y5 = ((TwoIntMessage) packet).second;
                sendInputPacket(4, x5, y5);
                return ret;
            } else if (packet.type == 10) {
                sendModeOrGesturePacket(10, ((OneIntMessage) packet).value);
                return ret;
            } else if (packet.type == 24) {
                // Connect (24), disconnect (11) and keep-alive (7) each send a native request
                // first; the packet's own bytes go over UDP only when that request returns 0, and
                // the return value reflects only the native call.
                ret = sendControlRequest(24);
                if (ret) {
                    try {
                        b = packet.toBytes();
                        sendPacket(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            } else if (packet.type == 11) {
                ret = sendControlRequest(11);
                if (ret) {
                    try {
                        b = packet.toBytes();
                        sendPacket(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            } else if (packet.type != 7) {
                // Types without a native call (keys, app launch, requests) go out as raw UDP
                // datagrams, like type 14.
                b = packet.toBytes();
                sendPacket(b);
                // An empty serialization reports false even though sendPacket has already been
                // called with it.
                return b.length > 0;
            } else {
                ret = sendControlRequest(7);
                if (ret) {
                    try {
                        b = packet.toBytes();
                        sendPacket(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Not synchronized, unlike sendMessage. 24 maps to the native connect request, 11 to
     * disconnect and 7 to keep-alive, each aimed at ipAddress. Any other value returns false
     * without a native call.
     */
    public final boolean sendControlRequest(int deviceCommand) {
        int ret = -1;
        if (deviceCommand != 24) {
            if (deviceCommand != 11) {
                if (deviceCommand != 7) {
                    return false;
                }
                ret = jniHandler.wifiSendKeepAliveJni(ipAddress);
            } else {
                ret = jniHandler.wifiSendDisconnectRequestJni(ipAddress);
            }
        } else {
            ret = jniHandler.wifiSendConnectRequestJni(ipAddress);
        }
        return ret == 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final void startListening() {
    }

    @Override
    public final void startKeepAlive() {
        // Once a second, sends an EmptyPacket and a native keep-alive, then reads the native count
        // of received keep-alives. Trace: with no replies the count stays 0 from the start, so
        // noKeepAliveRecvdCnt goes 1, 2, 3, 4 and the fourth check, about 4 s in, triggers a
        // reconnect.
        this.keepAliveThread = new Thread(new Runnable() {
            public void run() {
                int currKeepAliveCount = 0;
                int lastKeepAliveCount = 0;
                int noKeepAliveRecvdCnt = 0;
                try {
                    while (true) {
                        EmptyPacket lPkt = new EmptyPacket();
                        sendMessage(lPkt);
                        sendControlRequest(7);
                        Thread.sleep(1000);
                        StringBuilder sb = new StringBuilder();
                        sb.append("Checking Wifi Connection:currKeepAliveCount:");
                        sb.append(currKeepAliveCount);
                        sb.append(" lastKeepAliveCount:");
                        sb.append(lastKeepAliveCount);
                        sb.append(" noKeepAliveRecvdCnt:");
                        sb.append(noKeepAliveRecvdCnt);
                        currKeepAliveCount = jniHandler.wifiGetConnectedKeepAliveCountJni();
                        if (lastKeepAliveCount == currKeepAliveCount) {
                            noKeepAliveRecvdCnt++;
                        } else {
                            noKeepAliveRecvdCnt = 0;
                        }
                        // no keep-alive received for a while: reconnect
                        if (noKeepAliveRecvdCnt > 3) {
                            if (connectThread == null) {
                                // With cleanSwitch false, the new connect thread begins with
                                // stopAll(false), which interrupts and clears this keep-alive
                                // thread along with the worker and receive threads.
                                startConnectThread(false);
                            }
                            // Resetting the counter means another four unchanged checks must pass
                            // before the next reconnect attempt.
                            noKeepAliveRecvdCnt = 0;
                        }
                        lastKeepAliveCount = currKeepAliveCount;
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e2) {
                    Log.e(TAG, "Keep alive thread exception:", e2);
                }
            }
        });
        this.keepAliveThread.start();
    }

    @Override
    public final void stopKeepAlive() {
        // Full shutdown: after the superclass step, it interrupts and joins, for up to 200 ms
        // each, the keep-alive, worker, receive and connect threads, then closes the UDP socket
        // and the native client socket. Unlike stopAll, it sends no reset packet and broadcasts
        // nothing.
        try {
            super.stopKeepAlive();
            if (this.keepAliveThread != null) {
                this.keepAliveThread.interrupt();
                try {
                    this.keepAliveThread.join(200);
                } catch (Exception e) {
                }
                this.keepAliveThread = null;
            }
            if (workerThread != null) {
                workerThread.interrupt();
                try {
                    workerThread.join(200);
                } catch (Exception e2) {
                }
                workerThread = null;
            }
            if (this.receiveThread != null) {
                this.receiveThread.interrupt();
                try {
                    this.receiveThread.join(200);
                } catch (Exception e3) {
                }
                this.receiveThread = null;
            }
            if (this.connectThread != null) {
                this.connectThread.interrupt();
                try {
                    this.connectThread.join(200);
                } catch (Exception e4) {
                }
                this.connectThread = null;
            }
            try {
                // Setting socket to null is what makes a receive thread still running after its
                // 200 ms join return instead of retrying.
                this.socket.close();
                this.socket = null;
            } catch (Exception e5) {
                Log.e(TAG, "Exception in closing WiFi socket", e5);
            }
            jniHandler.wifiCloseSoftControllerClientSocketJni();
        } catch (Exception e6) {
            Log.e(TAG, "Shutdown Exception:", e6);
        }
    }

    /**
     * Starts the worker and receive threads only if they are absent, so repeated attempts reuse
     * them. It then derives ipAddress, reports the connecting state with ready cleared, and
     * returns the sendMessage result for a SixStringPacket.
     */
    private boolean connectToHost(String address) {
        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                public void run() {
                    boolean bHelloSent = false;
                    // Polls the native layer about every 10 ms; nothing else happens until the
                    // native server address is non-zero.
                    while (true) {
                        try {
                            jniHandler.startSoftControllerDataPollJni();
                            Thread.sleep(10);
                            if (jniHandler.wifiGetSoftControllerServerIPAddrJni() != 0) {
                                int curAppChangeInfo[] = new int[] {0, 0};
                                // The native call fills both slots of the array and returns an
                                // int; a positive value triggers the broadcast below, followed by
                                // resetIsCurrentAppChangedJni.
                                int isAppChanged = jniHandler.checkAppSupportChangedJni(curAppChangeInfo);
                                // bHelloSent is local to this thread, so each new worker thread,
                                // for example one created after stopAll, sends the flag-3
                                // ByteMessage once more.
                                if (!bHelloSent) {
                                    ByteMessage pkt = new ByteMessage();
                                    pkt.flag = 3;
                                    sendMessage(pkt);
                                    bHelloSent = true;
                                }
                                // The two values reported by the native layer are kept in
                                // currentAppSupport and currentAppGamepadButtons. They are compared
                                // on every poll, so a change is logged once per change.
                                if (!(curAppChangeInfo[0] == currentAppSupport && curAppChangeInfo[1] == currentAppGamepadButtons)) {
                                    // Current app changed
                                    currentAppSupport = curAppChangeInfo[0];
                                    currentAppGamepadButtons = curAppChangeInfo[1];
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Application changed. mCurrentAppSupport=");
                                    sb.append(currentAppSupport);
                                    sb.append(" mCurrentAppGamepadButtons=");
                                    sb.append(currentAppGamepadButtons);
                                }
                                // The broadcast depends on the native return value, not on the
                                // field comparison above, and it carries the values just stored in
                                // the fields.
                                if (isAppChanged > 0) {
                                    Intent intent = new Intent("com.torvonix.intent.SOFTCONTROLLER_APP_CHANGED");
                                    intent.putExtra("current_app_support", currentAppSupport);
                                    intent.putExtra("current_app_gamepad_buttons", currentAppGamepadButtons);
                                    getContext().sendBroadcast(intent);
                                    jniHandler.resetIsCurrentAppChangedJni();
                                }
                            }
                        } catch (InterruptedException iE) {
                            // An interrupt during the 10 ms sleep ends the worker. An interrupt
                            // that arrives elsewhere sets the thread's flag, which makes the next
                            // sleep throw. Other exceptions are printed and polling continues.
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            workerThread.start();
        }
        if (this.receiveThread == null) {
            this.receiveThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            try {
                                // socket.receive does not respond to Thread.interrupt, so this
                                // sleep is where an interrupt can end the thread; each receive
                                // returns within the constructor's 500 ms timeout.
                                Thread.sleep(1);
                                // Each datagram is read into a new 4096-byte buffer, and a longer
                                // datagram is truncated to that size.
                                byte[] readBuf = new byte[4096];
                                DatagramPacket packet = new DatagramPacket(readBuf, readBuf.length);
                                try {
                                    socket.receive(packet);
                                    if (packet.getLength() > 0) {
                                        ByteBuffer lPktBuf = ByteBuffer.wrap(packet.getData());
                                        // Each frame starts with a 4-byte big-endian length,
                                        // ByteBuffer's default order. For a 20-byte datagram,
                                        // pktLen must be between 1 and 16; a stated 17, or zero,
                                        // or a negative value drops the datagram.
                                        int pktLen = lPktBuf.getInt();
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("packet.getLength():");
                                        sb.append(packet.getLength());
                                        sb.append(" pktLen:");
                                        sb.append(pktLen);
                                        if (pktLen <= 0 || pktLen > packet.getLength() - 4) {
                                            continue;
                                        } else {
                                            byte[] data = new byte[pktLen];
                                            // Reading continues from position 4 and copies exactly
                                            // pktLen payload bytes; any bytes after them are
                                            // ignored.
                                            lPktBuf.get(data);
                                            if (pktLen > 0) {
                                                InetAddress senderAddr = packet.getAddress();
                                                int senderPort = packet.getPort();
                                                handleReceived(senderAddr, data);
                                            }
                                        }
                                    }
                                } catch (IOException se) {
                                    // receive timeouts end up here; keep listening while the socket is open
                                    if (socket != null) {
                                        continue;
                                    }
                                    return;
                                }
                            } catch (InterruptedException e) {
                                return;
                            }
                        } catch (Exception e2) {
                            // Non-IO exceptions, such as a failure while handling a packet, pause
                            // 2 s and retry while socket is set, and end the thread once socket is
                            // null.
                            e2.printStackTrace();
                            if (socket != null) {
                                try {
                                    Thread.sleep(2000);
                                    continue;
                                } catch (InterruptedException e3) {
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
            });
            this.receiveThread.start();
        }
        this.ipAddress = ipToInt(address);
        StringBuilder sb = new StringBuilder();
        sb.append("Connecting to ip address ");
        sb.append(deviceAddress);
        sb.append(" (");
        sb.append(this.ipAddress);
        sb.append(")");
        this.connectionState = 1;
        this.ready = false;
        notifyConnectionStatus(this.connectionState);
        boolean retValue = sendMessage(new SixStringPacket());
        if (retValue) {
            // CONNECTED is broadcast as soon as sendMessage succeeds, while ready stays false
            // until the type 25 reply arrives.
            Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
            intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
            intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.CONNECTED.code);
            getContext().sendBroadcast(intent);
        }
        return retValue;
    }

    @Override
    public final boolean connectTo(String address) {
        deviceAddress = address;
        if (this.connectThread == null) {
            startConnectThread(true);
        }
        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.CONNECTING.code);
        getContext().sendBroadcast(intent);
        return true;
    }

    @Override
    public final void stopAll(boolean disconnect) {
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
            try {
                keepAliveThread.join(200);
            } catch (Exception e) {
                // If the caller is interrupted while joining, its interrupt flag is restored so a
                // later sleep, such as the connect thread's, still sees it.
                Thread.currentThread().interrupt();
            }
            keepAliveThread = null;
        }
        if (workerThread != null) {
            workerThread.interrupt();
            try {
                workerThread.join(200);
            } catch (Exception e2) {
                Thread.currentThread().interrupt();
            }
            workerThread = null;
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                receiveThread.join(200);
            } catch (Exception e3) {
                Thread.currentThread().interrupt();
            }
            receiveThread = null;
        }
        ResetPacket resetPkt = new ResetPacket();
        // Sent before ipAddress is zeroed and ready cleared, so the reset still goes to the
        // current target.
        sendMessage(resetPkt);
        this.ipAddress = 0;
        this.ready = false;
        if (disconnect) {
            jniHandler.wifiCloseSoftControllerClientSocketJni();
            if (this.connectThread != null) {
                this.connectThread.interrupt();
                try {
                    this.connectThread.join(200);
                } catch (Exception e4) {
                }
                this.connectThread = null;
            }
        }
        Intent intent = new Intent("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        intent.putExtra("INTENT_EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
        getContext().sendBroadcast(intent);
    }

    /**
     * Always throws, so the Context constructor is the only way to create an instance.
     */
    public WifiController() throws Exception {
        throw new Exception("Invalid arguments");
    }

    /**
     * Binds the UDP socket, then requires the native client socket. If native creation fails, the
     * UDP socket is closed and construction throws; otherwise setStatus(2) is called.
     */
    public WifiController(Context context) throws Exception {
        super(context);
        try {
            // Listens on port 32002 on all interfaces with broadcast enabled. A bind failure is
            // only printed, which leaves socket null.
            // Reusable, so a box on this same host can hold its own address on port 32002.
            this.socket = new DatagramSocket(null);
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), 32002));
            this.socket.setBroadcast(true);
            // The 500 ms timeout bounds each receive call, so the receive thread regularly returns
            // to its interrupt and socket checks.
            this.socket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
        }
        if (jniHandler.wifiCreateSoftControllerClientSocketJni() < 0) {
            Log.e(TAG, "wifiCreateSoftControllerClientSocket failed ...");
            if (this.socket != null) {
                this.socket.close();
            }
            throw new Exception("Wifi Socket creation failed");
        }
        setStatus(2);
    }
}
