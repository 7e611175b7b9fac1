package com.torvonix.softcontroller.listener;

import android.content.Intent;

import com.torvonix.softcontroller.ui.MediaGroup;

import java.util.HashMap;

/**
 * Connection, app, layout and menu events of the remote screen. The remote fragment builds it and
 * hands it to MainActivity (field controllerListener) and to RemoteLoader.
 */
public interface ControllerListener {
    void onConnected();
    void onConnectionFailed();
    void onDisconnected();
    void onHideKeyboard();
    void onAppSelected(String packageName);
    void onMediaShare(Intent intent);
    void onCastStopped(boolean resetLayout);
    void onRemoveShareMenu();
    void onVoiceQuery(String query);
    void onVoiceCancelled();
    void onSCStateChange();
    void onLayoutLoaded(MediaGroup layout, HashMap<String, String> icons);
    void onStopRepeat();
    void onStopVoice();
    boolean isVoiceOverlayShowing();
    void onAddMenuItem(Intent intent);
}
