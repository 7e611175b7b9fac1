/*
 * Maps each remote key to the Android KeyEvent code it stands for. The code is kept in a public
 * field set by the constructor and read wherever a key is sent.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.KeyEvent;

/**
 * Remote-control keys. The code is the Android key code sent to the box (SoftController.sendKey).
 */
public enum LayoutKey {
    /**
     * -99 matches none of the KeyEvent constants below, which are all non-negative, so INVALID
     * cannot be mistaken for a real key.
     */
    INVALID(-99),

    INPUT_REMOTE_DPAD_UP(KeyEvent.KEYCODE_DPAD_UP),
    INPUT_REMOTE_DPAD_DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    INPUT_REMOTE_DPAD_LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    INPUT_REMOTE_DPAD_RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    INPUT_REMOTE_DPAD_CENTER(KeyEvent.KEYCODE_DPAD_CENTER),
    INPUT_REMOTE_BACK(KeyEvent.KEYCODE_BACK),
    INPUT_REMOTE_POWER(KeyEvent.KEYCODE_POWER),
    /**
     * The digit keys map to KEYCODE_0 through KEYCODE_9 in order, so ZERO through NINE follow the
     * same order as their codes.
     */
    INPUT_REMOTE_ZERO(KeyEvent.KEYCODE_0),
    INPUT_REMOTE_ONE(KeyEvent.KEYCODE_1),
    INPUT_REMOTE_TWO(KeyEvent.KEYCODE_2),
    INPUT_REMOTE_THREE(KeyEvent.KEYCODE_3),
    INPUT_REMOTE_FOUR(KeyEvent.KEYCODE_4),
    INPUT_REMOTE_FIVE(KeyEvent.KEYCODE_5),
    INPUT_REMOTE_SIX(KeyEvent.KEYCODE_6),
    INPUT_REMOTE_SEVEN(KeyEvent.KEYCODE_7),
    INPUT_REMOTE_EIGHT(KeyEvent.KEYCODE_8),
    INPUT_REMOTE_NINE(KeyEvent.KEYCODE_9);

    public int code;

    LayoutKey(int key_code) {
        this.code = key_code;
    }
}
