/*
 * Holds the UDP socket, bound to an ephemeral local port, plus the destination port and address
 * that StreamManager assigns before audio is sent.
 */
package com.torvonix.messages;

import java.net.DatagramSocket;
import java.net.InetAddress;

public final class RtpEndpoint {

    int port                = 5555;
    DatagramSocket socket   = null;
    InetAddress address     = null;

    public RtpEndpoint() {
        try {
            this.socket = new DatagramSocket();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
