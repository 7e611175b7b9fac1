/*
 * Callback that receives a playlist shortcut and can be asked to refresh.
 */
package com.torvonix.softcontroller.listener;

import com.torvonix.softcontroller.model.Shortcut;

public interface SourceListener {
    void setPlaylist(Shortcut shortcut);
    void refresh();
}
