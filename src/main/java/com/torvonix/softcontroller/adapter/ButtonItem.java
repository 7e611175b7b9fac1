/*
 * Holds one keypad cell's text or icon, plus flags read by ButtonAdapter.
 */
package com.torvonix.softcontroller.adapter;

import android.graphics.drawable.Drawable;

public final class ButtonItem {
    public String label;
    public Drawable icon;
    public boolean numbered = false;
    public boolean selected = false;

}
