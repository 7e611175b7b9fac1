/*
 * Callback fired with the chosen MenuEntry when a device is picked.
 */
package com.torvonix.softcontroller.listener;

import com.torvonix.softcontroller.adapter.MenuEntry;

public interface DeviceListener {
    void onDeviceSelected(MenuEntry menuEntry);
}
