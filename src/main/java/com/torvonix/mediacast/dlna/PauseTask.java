/*
 * Sends an AVTransport Pause request to the currently selected device when run. It does nothing if
 * there is no device, no AVTransport service or no Pause action.
 */
package com.torvonix.mediacast.dlna;

import com.torvonix.mediacast.dlna.control.AvTransportController;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class PauseTask implements Runnable
{
  final DlnaManager manager;

  public PauseTask(DlnaManager paramDlnaManager) {
    this.manager = paramDlnaManager;
  }

  @Override
  public final void run()
  {
    Device localDevice = this.manager.session.deviceListManager.getSelectedDevice();
    if (localDevice != null)
    {
      Service localService = localDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
      if (localService != null)
      {
        Action localAction = localService.getAction("Pause");
        if (localAction != null)
        {
          localAction.setArgumentValue("InstanceID", AvTransportController.getLocalIpAddress());
          // The request is posted on the running thread and blocks it until the device answers;
          // the reply is not examined.
          localAction.postControlAction();
        }
      }
    }
  }
}
