/*
 * Device list manager whose add and remove hooks go out as app-wide broadcasts through
 * DmsBroadcaster, forwarding the flag that says whether the current device was removed.
 */
package com.torvonix.mediacast.dlna.device;

import android.content.Context;

public final class BroadcastDeviceManager extends DeviceListManager
{
  public BroadcastDeviceManager(Context context)
  {
    super(context);
  }

  @Override
  public final void notifyDeviceRemoved(Context context, boolean currentRemoved)
  {
    DmsBroadcaster.notifyDeviceRemoved(context, currentRemoved);
  }

  @Override
  public final void notifyDeviceAdded(Context context)
  {
    DmsBroadcaster.notifyDeviceAdded(context);
  }
}
