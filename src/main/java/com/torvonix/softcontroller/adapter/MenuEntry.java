/*
 * Holds one sidebar menu entry; two entries are equal whenever their names match, whatever their
 * other fields.
 */
package com.torvonix.softcontroller.adapter;

import android.graphics.Bitmap;

public final class MenuEntry {
    public String name;
    public Bitmap icon;
    public boolean disabled = false;
    public LaunchInfo launch;

    @Override
    public boolean equals(Object obj) {
        MenuEntry me = (MenuEntry) obj;
        return name.equals(me.name);
    }
}
