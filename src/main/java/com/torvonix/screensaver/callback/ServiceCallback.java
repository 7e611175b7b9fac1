/*
 * Callbacks for a service's lifecycle: start, connection, success, and coded errors.
 */
package com.torvonix.screensaver.callback;

public interface ServiceCallback {

    void onError(Throwable throwable, int code);

    void onStarted();

    void onConnected();

    void onSuccess();
}
