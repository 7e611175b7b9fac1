package com.torvonix.messages;

/**
 * Receiver for control-link and stream events; StreamManager holds one in its public
 * controlCallback field.
 */
public abstract interface ControlCallback {
    public abstract void onConnected();
    public abstract void onError(String message);
    public abstract void onParameterChanged(String name, String value);
    public abstract void onDisconnected();
    public abstract void onStatusUpdate(String status, String detail);
    public abstract void onStreamStarted();
    public abstract void onStreamStopped();
}
