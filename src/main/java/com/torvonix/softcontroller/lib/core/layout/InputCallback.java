/*
 * Single-method callback receiving an InputCode, an integer value and a pressed flag.
 */
package com.torvonix.softcontroller.lib.core.layout;

/**
 * Listen input events
 */
public interface InputCallback {
    void onInput(InputCode code, int value, boolean down);
}
