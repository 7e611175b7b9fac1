package com.torvonix.messages;

/**
 * Reader thread for the control socket. Incoming bytes are read and discarded; only end of stream
 * matters, and it disconnects the client. An exception, including one from disconnect closing the
 * stream, ends the thread without clearing readerActive.
 */
final class ControlClient$1 implements Runnable {
    final ControlClient owner;

    ControlClient$1(ControlClient controlClient) {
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
