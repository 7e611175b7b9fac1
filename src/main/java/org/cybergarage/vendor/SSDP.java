package org.cybergarage.vendor;

/**
 * CyberLink's SSDP with the IPv4 multicast group address the vendor code sets (ADDRESS unless set).
 */
public class SSDP extends org.cybergarage.upnp.ssdp.SSDP {
    private static String ipv4Address = ADDRESS;

    public static final void setIPv4Address(String address) {
        ipv4Address = address;
    }

}
