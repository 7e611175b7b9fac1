/*
 * Callbacks through which MediaCastController and its workers report display, failure, position
 * and duration, in seconds.
 */
package com.torvonix.mediacast.controller;

public interface PlaybackListener {
    void onDisplayUpdate(DisplayState displayState);

    void onPlayFailed();

    void onPositionChanged(int position);

    void onDurationChanged(int duration);
}
