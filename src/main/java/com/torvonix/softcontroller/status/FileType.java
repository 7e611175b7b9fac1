/*
 * Names three file kinds, each carrying a fixed integer code in code.
 */
package com.torvonix.softcontroller.status;

public enum FileType {

    REMOTE_LAYOUT_FILE_TYPE(3),
    REMOTE_ASSETS_FILE_TYPE(4),
    FAVOURITES_FILE_TYPE(6);
    public int code;

    FileType(int i) {
        this.code = i;
    }
}
