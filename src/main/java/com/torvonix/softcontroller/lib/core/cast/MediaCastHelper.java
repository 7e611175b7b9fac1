package com.torvonix.softcontroller.lib.core.cast;

import com.torvonix.softcontroller.lib.core.prefs.Tags;

/**
 * Called before the media cast screen is started, at the same spot where the other launchers of
 * that screen call Tags.getTag().
 */
public final class MediaCastHelper {

    public static void prepare() {
        Tags.getTag();
    }
}
