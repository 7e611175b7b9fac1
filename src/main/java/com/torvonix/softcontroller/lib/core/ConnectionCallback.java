/*
 * Declares a listener with one callback for connecting and one for disconnecting.
 */
package com.torvonix.softcontroller.lib.core;

public interface ConnectionCallback {
    public void onConnect();
    public void onDisconnect();
}
