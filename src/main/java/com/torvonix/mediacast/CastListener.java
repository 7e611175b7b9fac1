/*
 * Callback contract for cast failures (network, start, streaming) and connection state changes.
 */
package com.torvonix.mediacast;

public interface CastListener {

    void onNetworkError();
    void onStartFailed();
    void onStreamingError();
    void onConnectionChanged(boolean connected);
}
