/*
 * Holds one media entry's name, path, date and UI flags; ordering puts newer dateAdded first, and
 * equality compares path alone.
 */
package com.torvonix.mediacast.media;

import android.graphics.Bitmap;

public final class MediaItem implements Comparable {
    public String name;
    public String path;
    public long dateAdded;
    public boolean selected = false;
    public boolean isDirectory;
    public boolean playing = false;
    public Bitmap thumbnail = null;

    @Override
    public int compareTo(Object another) {
        MediaItem mi = (MediaItem) another;
        // Descending order: for example, dateAdded 200 against 100 returns -1, so the item at 200
        // sorts first.
        if (dateAdded > mi.dateAdded)
            return -1;
        if (dateAdded < mi.dateAdded)
            return 1;
        return 0;
    }

    @Override
    public boolean equals(Object another) {
        MediaItem mi = (MediaItem) another;
        if (path.equals(mi.path))
            return true;
        return false;
    }
}
