/*
 * Callbacks for screensaver transfer progress: start, network and service state, disk space,
 * session code, sent count and errors.
 */
package com.torvonix.screensaver.callback;

public interface ScreensaverListener {

    void onTransferStarted();

    void onNetworkError();

    void onServiceNotDefault();

    void onServiceDefault();

    void onServiceFound();

    void onNoDiskSpace();

    void onSessionOngoing(int code);

    void onFileSent(int sentCount);

    void onError(Throwable throwable);
}
