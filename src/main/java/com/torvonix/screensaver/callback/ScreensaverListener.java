package com.torvonix.screensaver.callback;

/**
 * Receives screensaver lifecycle events, item selection changes and errors.
 */
public interface ScreensaverListener {

    void onReady();

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onFinish();

    void onSelect(int item_id);

    void onRemove(int item_id);

    void onError(Throwable throwable);
}
