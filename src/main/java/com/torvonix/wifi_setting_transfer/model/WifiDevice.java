/*
 * Mutable data for one list entry: a header carries a title, a device carries a name and
 * addresses, and the flags header, selected, locked and hidden default to false. equals treats the
 * other object as a device or a header according to its header flag. It compares deviceName for
 * devices and title for headers, and both strings must be non-empty to match, so two entries with
 * empty names are never equal.
 */
package com.torvonix.wifi_setting_transfer.model;

import android.text.TextUtils;

public final class WifiDevice implements Comparable {
    public String title;
    public String deviceName;
    public String ipAddress;
    public String macAddress;
    public String extra;
    public boolean header = false;
    public boolean selected = false;
    public boolean locked = false;
    public boolean hidden = false;

    /**
     * Unlocked devices order before locked ones. Devices with the same locked flag compare as 0.
     */
    @Override
    public final int compareTo(Object obj) {
        if (locked == ((WifiDevice) obj).locked) {
            return 0;
        }
        return locked ? 1 : -1;
    }

    @Override
    public final boolean equals(Object other) {
        WifiDevice device = (WifiDevice) other;
        if (!device.header) {
            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(device.deviceName) && deviceName.equals(device.deviceName)) {
                return true;
            }
        } else {
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(device.title) && title.equals(device.title)) {
                return true;
            }
        }
        return false;
    }

}
