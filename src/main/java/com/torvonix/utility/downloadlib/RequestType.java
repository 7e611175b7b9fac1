/*
 * Request categories, each carrying an integer code; NOT_DEFINED (-1) is the default in
 * RequestWrapper.
 */
package com.torvonix.utility.downloadlib;

public enum RequestType {
    NOT_DEFINED(-1),
    FILE_DOWNLOAD(1),
    GET_REQUEST(2);
    
    int type;

    private RequestType(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }
}
