/*
 * A process-wide singleton that wraps the GenericScreenLayout singleton. createLayout hands its
 * arguments straight to buildLayout, and setConnected forwards the connection state.
 * setHideOverlayListener stores one listener per layout id and, for the gamepad id only, routes
 * the layout's exit callback to that listener.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.app.Activity;
import android.view.View;

import com.torvonix.softcontroller.lib.core.TouchHandler;

import java.util.HashMap;

/**
 * Builds the screen layouts of the gamepad screen through GenericScreenLayout and keeps the
 * listeners of each layout id.
 */
public final class LayoutController {

    public interface HideOverlayListener {
        void onHideOverlay();
    }

    private static LayoutController instance;
    public GenericScreenLayout screenLayout;
    private final HashMap<Integer, HideOverlayListener> hideOverlayListeners = new HashMap<Integer, HideOverlayListener>();

    private LayoutController(Activity activity) {
        this.screenLayout = GenericScreenLayout.getInstance(activity);
    }

    /**
     * Only the activity of the first call is used to build the layout; activities passed on later
     * calls are ignored.
     */
    public static LayoutController getInstance(Activity activity) {
        if (instance == null) {
            instance = new LayoutController(activity);
        }
        return instance;
    }

    public View createLayout(TouchHandler touchHandler, InputCallback inputCallback, int gamepadType,
                             String gamePadLayoutString, boolean showHint) {
        return screenLayout.buildLayout(touchHandler, inputCallback, gamepadType, gamePadLayoutString, showHint);
    }

    /**
     * The gamepad's overlay is hidden when its soft keyboard is closed.
     */
    public void setHideOverlayListener(int layoutId, final HideOverlayListener listener) {
        // A second call with the same id replaces the earlier map entry; ids other than GAMEPAD
        // are only stored here and are not wired to the layout.
        hideOverlayListeners.put(layoutId, listener);
        if (layoutId == LayoutIds.GAMEPAD) {
            // Each GAMEPAD call replaces exitCallback, so closing the keyboard reaches only the
            // listener of the latest call.
            screenLayout.exitCallback = new LayoutCallbacks.KeyboardClosedListener() {
                @Override
                public void onKeyboardClosed() {
                    listener.onHideOverlay();
                }
            };
        }
    }

    public void setConnected(boolean connected) {
        screenLayout.setConnected(connected);
    }
}
