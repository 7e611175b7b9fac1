/*
 * Callback for playback events: play, pause, stop, a seek position, and a progress percentage
 * tagged with an arbitrary key.
 */
package com.torvonix.softcontroller.callback;

public interface PlaybackCallback {
    void onPlay();

    void onPause();

    void onProgress(Object key, int percent);

    void onStop();

    void onSeek(int position);
}
