/*
 * Keeps the one TCP control connection to the streaming device and sends it fixed 5-byte command
 * frames whose first byte is the opcode and the rest zero: 1 from sendStart, 2 from sendStop and 4
 * to query a value. connect opens the socket and its streams, stores the server's reply to opcode
 * 4 in serverVersion, then starts EndOfStreamWatcher, which keeps reading until the peer closes
 * the stream and then calls disconnect. The connected and readerActive fields are shared with that
 * watcher thread, and other classes read them to judge whether the link is still live.
 */
package com.torvonix.messages;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class ControlClient {
    /**
     * Process-wide instance; init builds it once and ignores the callback passed on later calls.
     */
    private static ControlClient instance;
    Socket socket             = null;
    boolean connected         = false;
    private final String      logTag          = "VoiceStream:ControlCmd";
                int         serverVersion   = 0;
                /**
                 * True while EndOfStreamWatcher is in its read loop; NsdDiscovery reads it
                 * together with connected to decide whether a lost service may be ignored.
                 */
                boolean     readerActive    = false;
    private DiscoveryCallback callback      = null;

    InputStream  input  = null;
    OutputStream output = null;

    private ControlClient(DiscoveryCallback onReceive) {
        this.callback = onReceive;
    }

    public static ControlClient init(DiscoveryCallback onReceive) {
        if (instance == null) {
            instance = new ControlClient(onReceive);
        }
        return instance;
    }

    /**
     * Sends opcode 4 and blocks up to five seconds for a 4-byte big-endian int reply; any failure,
     * a timeout included, yields 0.
     */
    private int queryVersion() {
        try {
            byte[] array = new byte[5];
            array[0] = (byte)4;
            if (this.output != null) {
                if (this.connected) {
                    this.output.write(array, 0, 5);
                }
            }
            if (this.socket != null) {
                this.socket.setSoTimeout(5000);
            }
            return new DataInputStream(this.input).readInt();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        finally {
            // Restores an infinite read timeout, so the watcher thread's later reads block until
            // data or end of stream instead of timing out.
            try {
                if (this.socket != null) {
                    this.socket.setSoTimeout(0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean openStreams() {
        Socket socket = this.socket;
        try {
            this.input = socket.getInputStream();
            this.output = socket.getOutputStream();
        }
        catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        this.connected = true;
        return true;
    }

    /**
     * Returns true only when the frame was written; with no open stream or on a write error it
     * returns false.
     */
    public final boolean sendStart() {
        try {
            final byte[] array = new byte[5];
            array[0] = (byte)1;
            if (this.output != null && this.connected) {
                this.output.write(array, 0, 5);

                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false only when the socket cannot be opened; a failed version query still returns
     * true, with serverVersion left at 0.
     */
    public final boolean connect(String host, int port) {
        try {
            "Connecting to STB over TCP: ".concat(String.valueOf(host)).concat(" : ").concat(String.valueOf(port));

            final Socket socket = new Socket(host, port);
            this.socket = socket;
            this.openStreams();

            // The query must run before the watcher starts, or the watcher's reads would consume
            // the 4-byte reply.
            this.serverVersion = this.queryVersion();
            new Thread(new EndOfStreamWatcher(this)).start();

            StatusNotifier.showProgress(17);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean sendStop() {
        try {
            final byte[] array = new byte[5];
            array[0] = (byte)2;
            if (this.output != null && this.connected) {
                this.output.write(array, 0, 5);
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Clears connected first so the watcher loop and the send methods stop using the streams;
     * returns false if any close throws, which includes having no socket yet.
     */
    public final boolean disconnect() {
        this.connected = false;
        try {
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            this.socket.close();

            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Drains incoming bytes in 5-byte reads and discards them, only to notice when the server
     * closes the connection.
     */
    static final class EndOfStreamWatcher implements Runnable {
        final ControlClient owner;

        EndOfStreamWatcher(ControlClient controlClient) {
            this.owner = controlClient;
        }

        @Override
        public final void run() {
            try {
                byte[] array = new byte[5];
                "startWaitForStopThread: waiting: ".concat(String.valueOf(this.owner.connected));
                "Awaiting read to : ".concat(String.valueOf(this.owner.socket.getLocalSocketAddress()));
                while (this.owner.connected) {
                    this.owner.readerActive = true;
                    // read returns -1 only at end of stream; a socket error throws instead and
                    // ends the thread through the catch without calling disconnect.
                    if (this.owner.input.read(array) != -1) {
                        continue;
                    }
                    this.owner.readerActive = false;
                    this.owner.disconnect();
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
