/*
 * Receives captured PCM chunks from its MicrophoneManager. While remoteStreamActive is set, it
 * sends each chunk as one UDP datagram to the endpoint's address and port; otherwise it drops the
 * chunks.
 */
package com.torvonix.messages;

import com.torvonix.messages.audio.capture.AudioDataListener;
import com.torvonix.messages.audio.capture.MicrophoneManager;

import java.net.DatagramPacket;

public final class PcmSender implements AudioDataListener {
    RtpEndpoint rtpSocket = null;
    MicrophoneManager microphone = null;
    /**
     * Set by StreamManager once the control connection and UDP endpoint are ready; ConnectTask
     * waits for it.
     */
    boolean connected = false;
    boolean remoteStreamActive = false;

    public PcmSender() {
        this.microphone = new MicrophoneManager(this);
    }

    @Override
    public void onAudioData(byte[] audioData, int audioLength) {
        "inputPCMData: size: ".concat(String.valueOf(audioLength));
        " remoteStreamActive: ".concat(String.valueOf(this.remoteStreamActive));
        "rtpSocket : ".concat(String.valueOf(this.rtpSocket));
        // rtpSocket must be set before this flag turns true; a failed send is printed and that
        // chunk is lost.
        if (this.remoteStreamActive) {
            final RtpEndpoint rtpSocket = this.rtpSocket;
            final DatagramPacket datagramPacket = new DatagramPacket(audioData, audioLength, rtpSocket.address, rtpSocket.port);
            try {
                "Sending byte data to socket: ".concat(String.valueOf(audioLength));
                " : ".concat(String.valueOf(datagramPacket.getSocketAddress()));

                rtpSocket.socket.send(datagramPacket);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
