/*
 * Three result states, each carrying a fixed numeric code.
 */
package com.torvonix.screensaver.status;

public enum Status {
    SUCCESS(1),
    FAIL(2),
    ERROR(3);

    int code;

    private Status(int code) {
        this.code = code;
    }
}
