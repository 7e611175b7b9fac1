package com.torvonix.mediacast.dlna.device;

import org.cybergarage.upnp.Device;

/**
 * Tells media renderers (DMR) and media servers (DMS) apart by their UPnP device type.
 */
public final class DeviceFilter
{
  public static boolean isDmr(Device device)
  {
    return device != null && device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer:");
  }

  public static boolean isDms(Device device)
  {
    return device != null && device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer:");
  }
}
