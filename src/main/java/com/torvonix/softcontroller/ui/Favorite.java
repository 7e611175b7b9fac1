/*
 * Plain data holder for one favourite item: text, two bitmaps and two Settings2 records, all
 * public and unvalidated.
 */
package com.torvonix.softcontroller.ui;

import android.graphics.Bitmap;

import com.torvonix.softcontroller.model.Settings2;

public final class Favorite {
    public String title;
    public String artist;
    public Bitmap thumbnail;
    public Bitmap backdrop;
    public Settings2 info;
    public Settings2 extraInfo;
}
