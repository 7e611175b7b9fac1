package com.torvonix.softcontroller.lib.core.layout;

/**
 * Ids of the layouts a LayoutController can build.
 */
public final class LayoutIds {
    public static final int GAMEPAD = 1;
}
