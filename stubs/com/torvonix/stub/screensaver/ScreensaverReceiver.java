package com.torvonix.stub.screensaver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

/**
 * Stand-in for the set-top box's screensaver ("daydream") photo service, advertised by the box
 * over NSD as "_x18pdaydream._tcp.". It plays the box's side of the upload on this machine's
 * loopback and stores each photo it receives in a folder. Commands are single bytes:
 * 11 = is the screensaver the default (boolean reply), 3 = is another session running (boolean
 * reply), 6 = file count (int), 7 = next file's size (long), 4 = is there space for it (boolean
 * reply), 9 = the file's digest (double: SHA-1's first 8 bytes read little-endian), 10 = the
 * file's bytes (answered "MATCHED" when their digest equals the one announced), 2 = end.
 */
public final class ScreensaverReceiver {
    private final ServerSocket server;
    private final File folder;
    private volatile boolean closed = false;
    private volatile boolean defaultScreensaver = true;
    private volatile long freeSpace = Long.MAX_VALUE;
    private long pendingSize = 0;
    private double pendingDigest = 0;
    private int announcedCount = 0;
    private int stored = 0;

    public ScreensaverReceiver(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "screensaver-receiver");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether the box answers that its screensaver is set to this service. */
    public void setDefaultScreensaver(boolean value) {
        defaultScreensaver = value;
    }

    public void setFreeSpace(long bytes) {
        freeSpace = bytes;
    }

    public synchronized int getAnnouncedCount() {
        return announcedCount;
    }

    public synchronized int getStoredCount() {
        return stored;
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!closed) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            // The phone may keep an earlier connection open while it opens the next one.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        serve(socket);
                    } catch (IOException e) {
                        // the phone closed the connection or the receiver closed
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "screensaver-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        while (!closed) {
            int command = in.read();
            if (command < 0) {
                return;
            }
            synchronized (this) {
                switch (command) {
                    case 11:
                        out.writeBoolean(defaultScreensaver);
                        break;
                    case 3:
                        out.writeBoolean(false);
                        break;
                    case 6:
                        announcedCount = in.readInt();
                        break;
                    case 7:
                        pendingSize = in.readLong();
                        break;
                    case 4:
                        out.writeBoolean(pendingSize <= freeSpace);
                        break;
                    case 9:
                        pendingDigest = in.readDouble();
                        break;
                    case 10:
                        out.writeUTF(receiveFile(in) ? "MATCHED" : "NOT_MATCHED");
                        break;
                    case 2:
                        return;
                    default:
                        break;
                }
                out.flush();
            }
        }
    }

    private boolean receiveFile(DataInputStream in) throws IOException {
        File file = new File(folder, "photo_" + (stored + 1));
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[4096];
        long left = pendingSize;
        try (OutputStream fileOut = new FileOutputStream(file)) {
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    throw new IOException("upload ended early");
                }
                digest.update(buffer, 0, n);
                fileOut.write(buffer, 0, n);
                left -= n;
            }
        }
        double got = ByteBuffer.wrap(digest.digest()).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        if (Double.doubleToLongBits(got) != Double.doubleToLongBits(pendingDigest)) {
            file.delete();
            return false;
        }
        stored++;
        return true;
    }
}
