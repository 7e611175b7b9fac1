package com.torvonix.stub.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.torvonix.packet.BarePacket;
import com.torvonix.packet.BasePacket;
import com.torvonix.packet.EmptyPacket;
import com.torvonix.packet.IntStringPacket;
import com.torvonix.packet.MixedPacket;
import com.torvonix.packet.StringPacket;
import com.torvonix.packet.TripleStringPacket;
import com.torvonix.protocol.packet.AdditionalInfoPacket;
import com.torvonix.protocol.packet.AppStatusPacket;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the set-top box (a device, which is not rebuilt here). It speaks the app's framed
 * protocol, [int32 big-endian length][type byte][body], over Bluetooth (RFCOMM or GATT) or UDP,
 * and records every packet the app sends.
 *
 * API:
 *   new StandInBox(name, address)          address: the box's Bluetooth address, or the local IP it
 *                                          listens on for Wi-Fi (e.g. a loopback address)
 *   serveStreams(fromApp, toApp)           Bluetooth: the two ends of the app's RFCOMM socket
 *   listenUdp()                            Wi-Fi: UDP port 32002 on the box's address
 *   gattService(notifier)                  Bluetooth LE: the box's GATT service; what the app writes to
 *                                          it reaches the box, replies go out as notifications
 *                                          through the notifier (the app's GATT callback)
 *   announce(context)                      what the radio reports while the app scans: discovery
 *                                          started, this box found (set-top-box class), finished
 *   sendAppChanged(capability, buttons)    type 13: another app is in front on the box
 *   switchApp(app, capability, buttons)    type 29 with the app's name, then type 13
 *   networkAddress                         the box's LAN address in its network info (35); loopback
 *   setSilent(true)                        stops answering (the link goes quiet)
 *   received() / waitFor(type, millis)     the packets the app sent, each as [type][body]
 *   close()
 *
 * Answers: 24 (connect) -> 25, then 28 box info and version, 36 primary device, 29 current app,
 * 13 app status; 7 (ping) -> 18; 31 flag 1 -> 32 (cast info), flag 2 -> 35 (network info);
 * 34 (Wi-Fi credentials) -> 35; 37 (status request) -> 36.
 */
public final class StandInBox {
    public static final int PORT = 32002;

    public final String name;
    public final String address;
    public int vendorId = 1;
    public String softwareVersion = "2.1.0";
    public String screenSize = "1920,1080";
    /** Version of the gamepad asset bundle the box offers; -1 is none. */
    public int assetVersion = -1;
    public String currentApp = "com.torvonix.box.home";
    public int capability = 0;
    /** Bits 20-23: layout label (3 = remote), bits 28-31: input mode. */
    public int gamepadButtons = 3 << 20;
    public boolean primary = true;
    public String network = "StandInNet";
    /** The box's address on that network, where its voice and screensaver services listen (this machine). */
    public String networkAddress = InetAddress.getLoopbackAddress().getHostAddress();
    /** The address of the box's Share on TV renderer, sent in the cast info (32) over Bluetooth. */
    public String castAddress = "";

    private final List<byte[]> received = new ArrayList<byte[]>();
    private final List<Object> peers = new ArrayList<Object>();
    private volatile boolean silent = false;
    private volatile boolean closed = false;
    private OutputStream toApp;
    /**
     * Writes to the app's stream, on one thread that lives as long as the box: a pipe reports the
     * link lost once the thread that wrote to it last has ended, and the box's callers (a test, the
     * renderer's request threads) may end at any time.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "StandInBox-write");
            thread.setDaemon(true);
            return thread;
        }
    });
    private DatagramSocket udp;

    public StandInBox(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Reads frames from the app's stream on a thread of its own and answers on toApp. */
    public void serveStreams(final InputStream fromApp, final OutputStream toApp) {
        this.toApp = toApp;
        synchronized (peers) {
            peers.add(toApp);
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                DataInputStream in = new DataInputStream(fromApp);
                while (!closed) {
                    try {
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        handle(payload, toApp);
                    } catch (IOException e) {
                        // A pipe whose writing thread ended reports it; a later write revives it.
                        if (!sleep(10)) {
                            return;
                        }
                    }
                }
            }
        }, "StandInBox-bt");
        reader.setDaemon(true);
        reader.start();
    }

    public void listenUdp() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!closed) {
                    try {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        udp.receive(dp);
                        ByteBuffer bb = ByteBuffer.wrap(dp.getData(), 0, dp.getLength());
                        int length = bb.getInt();
                        if (length <= 0 || length > bb.remaining()) {
                            continue;
                        }
                        byte[] payload = new byte[length];
                        bb.get(payload);
                        SocketAddress from = dp.getSocketAddress();
                        synchronized (peers) {
                            if (!peers.contains(from)) {
                                peers.add(from);
                            }
                        }
                        handle(payload, from);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "StandInBox-udp");
        reader.setDaemon(true);
        reader.start();
    }

    /** Hands a notification of the box's GATT service to the app. */
    public interface Notifier {
        void notify(BluetoothGattCharacteristic characteristic);
    }

    /** The box's side of one GATT link: where its notifications go. */
    private static final class GattPeer {
        final BluetoothGattCharacteristic notifyCharacteristic;
        final Notifier notifier;

        GattPeer(BluetoothGattCharacteristic notifyCharacteristic, Notifier notifier) {
            this.notifyCharacteristic = notifyCharacteristic;
            this.notifier = notifier;
        }
    }

    /**
     * The GATT service the app looks for. Its write characteristics take whole frames, or a
     * 00 00 FE n header followed by n 20-byte chunks; replies are notified as whole frames.
     */
    public BluetoothGattService gattService(Notifier notifier) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00004566-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("e71a11be-ccda-4a8c-9740-a355c60aad11"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final GattPeer peer = new GattPeer(notify, notifier);
        synchronized (peers) {
            peers.add(peer);
        }
        for (String uuid : new String[]{"0acea95f-1dc6-42cb-b1d9-2180f751c7f6", "0ba13bf6-febf-40b3-9d1c-51d16c8d91c7",
                "5225f5c6-6d1b-4532-9cbd-229a6364204c"}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                private ByteBuffer frame;
                private int chunksLeft;

                @Override
                public boolean setValue(byte[] value) {
                    boolean set = super.setValue(value);
                    if (chunksLeft == 0 && value.length == 4 && value[0] == 0 && value[1] == 0 && value[2] == (byte) 0xFE) {
                        chunksLeft = value[3] & 0xFF;
                        frame = ByteBuffer.allocate(chunksLeft * 20);
                    } else if (chunksLeft > 0) {
                        frame.put(value);
                        if (--chunksLeft == 0) {
                            received(Arrays.copyOf(frame.array(), frame.position()), peer);
                        }
                    } else {
                        received(value, peer);
                    }
                    return set;
                }
            });
        }
        service.addCharacteristic(notify);
        return service;
    }

    /** A whole frame, [length][type][body], written by the app. */
    private void received(byte[] frame, Object peer) {
        if (frame.length > 4) {
            handle(Arrays.copyOfRange(frame, 4, frame.length), peer);
        }
    }

    /** Sends the broadcasts a Bluetooth radio sends while it discovers this box. */
    public void announce(Context context) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0x0424);
        parcel.setDataPosition(0);
        BluetoothClass btClass = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name);
        found.putExtra(BluetoothDevice.EXTRA_CLASS, btClass);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
        context.sendBroadcast(found);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    public void sendAppChanged(int capability, int gamepadButtons) {
        this.capability = capability;
        this.gamepadButtons = gamepadButtons;
        AppStatusPacket status = new AppStatusPacket();
        status.flags = 1;
        status.capability = capability;
        status.gamepadButtons = gamepadButtons;
        List<Object> all;
        synchronized (peers) {
            all = new ArrayList<Object>(peers);
        }
        for (Object peer : all) {
            send(peer, status);
        }
    }

    /** Another app comes to the front: its name (type 29), then its status (type 13), as on connect. */
    public void switchApp(String app, int capability, int gamepadButtons) {
        currentApp = app;
        AdditionalInfoPacket info = new AdditionalInfoPacket();
        info.layout = "";
        info.gameKey = app;
        List<Object> all;
        synchronized (peers) {
            all = new ArrayList<Object>(peers);
        }
        for (Object peer : all) {
            send(peer, info);
        }
        sendAppChanged(capability, gamepadButtons);
    }

    /** Every packet the app sent so far, each as [type][body]. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<byte[]>(received);
        }
    }

    /** Waits for a packet of this type; returns it as [type][body], or null. */
    public byte[] waitFor(int type, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            for (byte[] payload : received()) {
                if (payload[0] == (byte) type) {
                    return payload;
                }
            }
        } while (sleep(10) && System.currentTimeMillis() < end);
        return null;
    }

    /** True once the app sent exactly these bytes ([length][type][body], as toBytes gives them). */
    public boolean waitForBytes(byte[] framed, long millis) {
        byte[] payload = Arrays.copyOfRange(framed, 4, framed.length);
        long end = System.currentTimeMillis() + millis;
        do {
            for (byte[] got : received()) {
                if (Arrays.equals(got, payload)) {
                    return true;
                }
            }
        } while (sleep(10) && System.currentTimeMillis() < end);
        return false;
    }

    public void close() {
        closed = true;
        writer.shutdown();
        if (udp != null) {
            udp.close();
        }
    }

    private void handle(byte[] payload, Object peer) {
        if (payload.length == 0) {
            return;
        }
        synchronized (received) {
            received.add(payload);
        }
        if (silent) {
            return;
        }
        ByteBuffer body = ByteBuffer.wrap(payload, 1, payload.length - 1);
        switch (payload[0]) {
            case 24:
                send(peer, new BarePacket());
                MixedPacket info = new MixedPacket();
                info.number = vendorId;
                info.second = Integer.toString(assetVersion);
                info.first = name + "|" + screenSize + "|Version-" + softwareVersion;
                send(peer, info);
                send(peer, deviceStatus());
                AdditionalInfoPacket app = new AdditionalInfoPacket();
                app.layout = "";
                app.gameKey = currentApp;
                send(peer, app);
                AppStatusPacket status = new AppStatusPacket();
                status.flags = 1;
                status.capability = capability;
                status.gamepadButtons = gamepadButtons;
                send(peer, status);
                break;
            case 7:
                send(peer, new EmptyPacket((byte) 18));
                break;
            case 31:
                // FlagPacket body: int, then the flag byte.
                byte flag = body.remaining() >= 5 ? body.get(body.position() + 4) : 0;
                if (flag == 1) {
                    TripleStringPacket cast = new TripleStringPacket();
                    cast.first = name;
                    cast.second = peer instanceof SocketAddress ? address : castAddress;
                    cast.third = "";
                    send(peer, cast);
                } else if (flag == 2) {
                    send(peer, networkInfo());
                }
                break;
            case 34:
                try {
                    int length = body.getInt();
                    network = new JSONObject(new String(payload, 5, length, "UTF-8")).getString("SSID");
                } catch (Exception e) {
                    // Credentials that do not parse leave the network as it was.
                }
                send(peer, networkInfo());
                break;
            case 37:
                send(peer, deviceStatus());
                break;
            default:
                break;
        }
    }

    private IntStringPacket deviceStatus() {
        IntStringPacket status = new IntStringPacket();
        status.count = primary ? 1 : 0;
        status.text = name;
        return status;
    }

    private StringPacket networkInfo() {
        StringPacket info = new StringPacket();
        // A box on no network reports an empty configuration.
        info.text = network.isEmpty() ? "" : network + "/" + networkAddress;
        return info;
    }

    private void send(Object peer, BasePacket packet) {
        final byte[] framed = packet.toBytes();
        try {
            if (peer instanceof SocketAddress) {
                udp.send(new DatagramPacket(framed, framed.length, (SocketAddress) peer));
            } else if (peer instanceof GattPeer) {
                // The frame's length serves as the notification's 4-byte header.
                GattPeer gatt = (GattPeer) peer;
                synchronized (gatt) {
                    gatt.notifyCharacteristic.setValue(framed);
                    gatt.notifier.notify(gatt.notifyCharacteristic);
                }
            } else {
                writer.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws IOException {
                        toApp.write(framed);
                        toApp.flush();
                        return null;
                    }
                }).get();
            }
        } catch (Exception e) {
            // The app side is gone; what it sent stays recorded.
        }
    }

    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
