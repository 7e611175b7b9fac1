/*
 * Declares the notifications a controller listener receives: connection, progress messages and
 * their end, an unreachable host, titled status updates, start failure and stream stop.
 */
package com.torvonix.messages;

public abstract interface ControlCallback {
    public abstract void onConnected();
    public abstract void onProgress(String message);
    public abstract void onUnreachable(String title, String message);
    public abstract void onProgressDone();
    public abstract void onStatusUpdate(String title, String message);
    public abstract void onStartFailed();
    public abstract void onStreamStopped();
}
