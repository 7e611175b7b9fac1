package com.torvonix.stub.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the set-top box's voice service (advertised by the box over NSD as
 * "_18pvoice._tcp."). It plays the box's side of the voice stream on this machine's loopback:
 * a TCP control port that takes 5-byte commands ([code, 0, 0, 0, 0]; 4 = query, answered with
 * the UDP port as a 4-byte big-endian int; 5 = ready; 1 = start; 2 = stop) and a UDP port that
 * counts the PCM bytes it receives.
 */
public final class VoiceService {
    private final ServerSocket control;
    private final DatagramSocket audio;
    private final List<Integer> commands = new ArrayList<>();
    private volatile boolean streaming = false;
    private volatile long pcmBytes = 0;
    private volatile long packets = 0;
    private volatile boolean closed = false;

    public VoiceService() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        control = new ServerSocket(0, 1, loopback);
        audio = new DatagramSocket(0, loopback);
        thread(this::acceptLoop, "voice-control");
        thread(this::receiveLoop, "voice-audio");
    }

    public int getControlPort() {
        return control.getLocalPort();
    }

    public int getAudioPort() {
        return audio.getLocalPort();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** PCM bytes received so far. */
    public long getPcmBytes() {
        return pcmBytes;
    }

    public long getPackets() {
        return packets;
    }

    public synchronized List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }

    public void close() {
        closed = true;
        try {
            control.close();
        } catch (IOException ignored) {
        }
        audio.close();
    }

    private void acceptLoop() {
        while (!closed) {
            try (Socket socket = control.accept()) {
                serve(socket);
            } catch (IOException e) {
                // the client went away or the service closed
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] frame = new byte[5];
        while (!closed) {
            in.readFully(frame);
            int code = frame[0];
            synchronized (this) {
                commands.add(code);
            }
            switch (code) {
                case 4:
                    out.writeInt(audio.getLocalPort());
                    out.flush();
                    break;
                case 1:
                    streaming = true;
                    break;
                case 2:
                    streaming = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                audio.receive(packet);
            } catch (IOException e) {
                return;
            }
            pcmBytes += packet.getLength();
            packets++;
        }
    }

    private static void thread(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }
}
