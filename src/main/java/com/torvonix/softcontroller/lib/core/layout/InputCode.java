/*
 * Enumerates gamepad d-pad directions, stick axes, buttons and touchpad inputs, each carrying an
 * integer code; TouchpadListener passes a touchpad button's code to SoftController.sendAxis.
 */
package com.torvonix.softcontroller.lib.core.layout;

/**
 * Enum of keycode or axis id.
 */
public enum InputCode {
    /**
     * Sentinel whose code matches no other constant.
     */
    INVALID(-99),

    INPUT_GAMEPAD_DPAD_LEFT(1),
    INPUT_GAMEPAD_DPAD_RIGHT(2),
    INPUT_GAMEPAD_DPAD_UP(3),
    INPUT_GAMEPAD_DPAD_DOWN(4),
    INPUT_GAMEPAD_THUMBL_X(5),
    INPUT_GAMEPAD_THUMBL_Y(6),
    INPUT_GAMEPAD_THUMBL_XY(7),
    INPUT_GAMEPAD_THUMBR_X(8),
    INPUT_GAMEPAD_THUMBR_Y(9),
    INPUT_GAMEPAD_THUMBR_XY(10),
    INPUT_GAMEPAD_BUTTON_A(11),
    INPUT_GAMEPAD_BUTTON_B(12),
    INPUT_GAMEPAD_BUTTON_X(13),
    INPUT_GAMEPAD_BUTTON_Y(14),
    INPUT_GAMEPAD_BUTTON_LB(15),
    INPUT_GAMEPAD_BUTTON_RB(16),
    INPUT_GAMEPAD_BUTTON_LT(17),
    INPUT_GAMEPAD_BUTTON_RT(18),
    INPUT_GAMEPAD_BUTTON_BACK(19),
    INPUT_GAMEPAD_BUTTON_START(20),
    INPUT_GAMEPAD_BUTTON_MODE(21),

    INPUT_TOUCHPAD_BUTTON_LEFT(51),
    INPUT_TOUCHPAD_BUTTON_RIGHT(52),
    /**
     * Its code of -1 is not sent; TouchpadListener forwards only the x and y values of a move to
     * sendPointer.
     */
    INPUT_TOUCHPAD_MOVE(-1);

    /**
     * Public and non-final, so any caller can reassign it.
     */
    public int code;

    InputCode(int input_code) {
        this.code = input_code;
    }
}
