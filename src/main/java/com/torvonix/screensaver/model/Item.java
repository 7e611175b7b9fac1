/*
 * Holds a grid image's path and selection flag. Equality and hashing use only the path, so two
 * items with the same path but different selection are equal.
 */
package com.torvonix.screensaver.model;

/**
 * Class to hold item related data to be displayed in GridView
 */

public final class Item {

    public String path;
    public boolean selected;

    public Item() {
        selected = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Item)) {
            return false;
        }
        Item item = (Item) obj;
        if (this.path.equals(item.path)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}
