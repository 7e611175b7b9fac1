/*
 * Seven layout states, from LAYOUT_ADAPTER_DISABLED to LAYOUT_NO_STB, with no attached data.
 */
package com.torvonix.softcontroller.status;

public enum LayoutStatus {

    LAYOUT_ADAPTER_DISABLED,
    LAYOUT_SCANNING,
    LAYOUT_CONNECTING,
    LAYOUT_CONNECTED,
    LAYOUT_DISCONNECTED,
    LAYOUT_INACTIVE,
    LAYOUT_NO_STB
}
