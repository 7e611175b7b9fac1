/*
 * Tracks discovered devices and the selected one, plus a separate standby list with a fallback
 * device. The add and remove methods lock the manager, change the lists, then call the subclass
 * hooks notifyDeviceAdded or notifyDeviceRemoved. Devices are matched by UDN, ignoring case. Each
 * removal tells the hook whether the selected or fallback device was the one dropped, after that
 * reference has been cleared.
 */
package com.torvonix.mediacast.dlna.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.util.CommonLog;
import org.cybergarage.util.LogFactory;

public abstract class DeviceListManager
{
  public static final CommonLog log = LogFactory.createLog();
  protected Context context;
  protected Device currentDevice;
  protected List<Device> standbyDevices;
  protected Device fallbackDevice;
  protected List<Device> devices;

  public DeviceListManager(Context context)
  {
    this.standbyDevices = new ArrayList<Device>();
    this.devices = new ArrayList<Device>();
    this.context = context;
  }

  /**
   * Returns the internal list itself, so callers see and can alter the manager's state.
   */
  public final synchronized List<Device> getDevices()
  {
    return this.devices;
  }

  public abstract void notifyDeviceRemoved(Context context, boolean currentRemoved);

  public abstract void notifyDeviceAdded(Context context);

  public final void setCurrentDevice(Device currentDevice)
  {
    this.currentDevice = currentDevice;
  }

  public final Device getSelectedDevice()
  {
    return this.currentDevice;
  }

  /**
   * There is no duplicate check: adding the same device twice stores it twice, and each call fires
   * the added hook.
   */
  public final synchronized void addDevice(Device device)
  {
    this.devices.add(device);
    notifyDeviceAdded(this.context);
  }

  /**
   * Removes only the first entry whose UDN matches and returns at once, so the shifted indexes
   * after remove never matter. When nothing matches, no notification is sent.
   */
  public final synchronized void removeStandbyDevice(Device device)
  {
    int count = this.standbyDevices.size();
    for (int i = 0; i < count; i++)
    {
      if (device.getUDN().equalsIgnoreCase(this.standbyDevices.get(i).getUDN()))
      {
        Device removedDevice = this.standbyDevices.remove(i);
        // The fallback is cleared before notifying, so listeners already see the updated state
        // when told it was removed.
        boolean flagDeletingFallbackDevice = (this.fallbackDevice != null) && this.fallbackDevice.getUDN().equalsIgnoreCase(removedDevice.getUDN());
        if (flagDeletingFallbackDevice)
          this.fallbackDevice = null;
        notifyDeviceRemoved(this.context, flagDeletingFallbackDevice);
        return;
      }
    }
  }

  public final synchronized void removeDevice(Device device)
  {
    int devicesCount = this.devices.size();
    for (int i = 0; i < devicesCount; i++)
    {
      // Same first-match rule as the standby list. Devices that are not in the list produce no
      // notification.
      if (!device.getUDN().equalsIgnoreCase(this.devices.get(i).getUDN()))
        continue;
      Device deviceToDelete = this.devices.remove(i);
      boolean flagDeletingCurrentDevice = false;
      if (currentDevice != null)
        flagDeletingCurrentDevice = currentDevice.getUDN().equalsIgnoreCase(deviceToDelete.getUDN());
      if (flagDeletingCurrentDevice) {
      	currentDevice = null;
      }
      notifyDeviceRemoved(context, flagDeletingCurrentDevice);
      return;
    }
  }
}
