/*
 * Callback through which a receiver is told to start or stop, and is given the button groups to
 * show and a single playlist shortcut.
 */
package com.torvonix.softcontroller.callback;

import com.torvonix.softcontroller.model.ButtonGroup;
import com.torvonix.softcontroller.model.Shortcut;

import java.util.List;

public interface ItemsCallback {
    void stop();
    void start();
    void setEntries(List<ButtonGroup> buttonGroupList);
    void setPlaylist(Shortcut playlist);
}
