/*
 * Sends app-wide broadcasts announcing that a device was added or removed. The removal intent
 * carries a boolean extra saying whether the removed device was the current one.
 */
package com.torvonix.mediacast.dlna.device;

import android.content.Context;
import android.content.Intent;

public final class DmsBroadcaster extends DeviceBase
{
  public static void notifyDeviceAdded(Context context)
  {
    context.sendBroadcast(new Intent("com.awesome.dlnamanager.add_dms_device"));
  }

  public static void notifyDeviceRemoved(Context context, boolean currentRemoved)
  {
    Intent intent = new Intent("com.awesome.dlnamanager.remove_dms_device");
    intent.putExtra("com.awesome.dlnamanager.remove_dms_extra_flag", currentRemoved);
    context.sendBroadcast(intent);
  }
}
