/*
 * Screen anchor positions, each carrying a string code. Only the four corners have their own
 * codes, "01" to "04"; all the others share "-1".
 */
package com.torvonix.softcontroller.ui;

public enum Anchor {
    NONE("-1"), TOP_LEFT("01"), TOP_RIGHT("02"), BOTTOM_LEFT("03"), BOTTOM_RIGHT("04"),
    LEFT("-1"), TOP("-1"), RIGHT("-1"), BOTTOM("-1"), CENTER("-1"), SEEKBAR("-1");

    public String code;

    Anchor(String s) {
        this.code = s;
    }
}
