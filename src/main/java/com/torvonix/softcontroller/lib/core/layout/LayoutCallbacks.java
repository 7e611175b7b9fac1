/*
 * Groups layout callback interfaces; LayoutController installs a KeyboardClosedListener as the
 * screen layout's exit callback.
 */
package com.torvonix.softcontroller.lib.core.layout;

public final class LayoutCallbacks {

    public interface KeyboardClosedListener {
        void onKeyboardClosed();
    }
}
