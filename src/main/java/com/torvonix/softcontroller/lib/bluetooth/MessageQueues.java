/*
 * Static holder of three bounded byte-array queues, for sending, receiving and events, each capped
 * at 5000 entries, along with a running flag and a counter.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import java.util.concurrent.ArrayBlockingQueue;

public final class MessageQueues {
    private static ArrayBlockingQueue<byte[]> sendQueue = new ArrayBlockingQueue(5000);
    private static ArrayBlockingQueue<byte[]> receiveQueue = new ArrayBlockingQueue(5000);
    private static ArrayBlockingQueue<byte[]> eventQueue = new ArrayBlockingQueue(5000);
    private static boolean running = false;
    private static int count = 0;

    public static void clearSend() {
    }

    public static void clearReceive() {
    }

    public static void clearEvents() {
    }
}
