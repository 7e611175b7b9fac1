/*
 * Keeps one lazily created, process-wide counter that starts at 1; callers read and increment it
 * through its public field.
 */
package com.torvonix.softcontroller.messagingservice.client;

public final class ConnectionCounter {

    private static ConnectionCounter instance;

    public int count = 1;

    public static ConnectionCounter getInstance() {
        if (instance == null) {
            instance = new ConnectionCounter();
        }
        return instance;
    }

}
