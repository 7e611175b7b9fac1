/*
 * Holds a lazily created single instance. Its setter passes the given device IPv4 address to the
 * static SSDP.setIPv4Address and does not assign dmrIpAddress.
 */
package org.cybergarage.vendor;

import org.cybergarage.vendor.SSDP;

public final class VendorUtils {
    private static final String CLASS_NAME = "VendorUtils";
    private static VendorUtils mInstance = null;
    public String dmrIpAddress;

    private VendorUtils() {
    }

    public static VendorUtils getInstance() {
        if (mInstance == null) {
            mInstance = new VendorUtils();
        }
        return mInstance;
    }

    public final void setDmrIpAddress(String deviceIp) {
        SSDP.setIPv4Address(deviceIp);
    }
}
