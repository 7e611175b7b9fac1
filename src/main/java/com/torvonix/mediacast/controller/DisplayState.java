/*
 * Carries what the UI shows for one media item: a thumbnail, an icon, a name and a path, or an
 * error message in their place. MediaCastController.updateDisplay fills it and passes it to
 * PlaybackListener.
 */
package com.torvonix.mediacast.controller;

import android.graphics.Bitmap;

public final class DisplayState {
    public String filePath;
    public String mediaType;
    public String fileName;
    public String errorMessage;
    public Bitmap thumbnail;
    public Bitmap icon;
    int flag;

    public DisplayState() {
    }

    public DisplayState(Bitmap thumbnail, String fileName, Bitmap icon, String errorMessage, String filePath) {
        this.thumbnail = thumbnail;
        this.fileName = fileName;
        this.flag = 0;
        this.icon = icon;
        this.errorMessage = errorMessage;
        this.filePath = filePath;
    }
}
