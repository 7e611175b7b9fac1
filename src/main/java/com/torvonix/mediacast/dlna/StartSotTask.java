/*
 * Posts the vendor-specific StartSOT action to the selected device's AVTransport service. Its
 * arguments are filled from app string resources, read through the transport controller's context.
 * Nothing is sent when there is no selected device, no AVTransport service or no StartSOT action.
 */
package com.torvonix.mediacast.dlna;

import com.torvonix.common.AppResources;
import com.torvonix.mediacast.dlna.control.AvTransportController;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class StartSotTask implements Runnable { final DlnaManager manager;

  public StartSotTask(DlnaManager paramDlnaManager) {
    this.manager = paramDlnaManager;
  }

  @Override
  public final void run()
  {
    // The controller and the selected device are read once at the start, so the action goes to
    // whichever device is selected at that moment.
    AvTransportController localAvTransportController = this.manager.transportController;Device localDevice = this.manager.session.deviceListManager.getSelectedDevice();
    if (localDevice != null)
    {
      Service localService = localDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
      if (localService != null)
      {
        Action localAction = localService.getAction("StartSOT");
        if (localAction != null)
        {
          // Each vendor argument comes from a string resource, so the delay values are sent
          // exactly as the stored text.
          localAction.setArgumentValue("InstanceID", AvTransportController.getLocalIpAddress());

          localAction.setArgumentValue("VendorPackage",
            localAvTransportController.context.getString(AppResources.string.VendorPackage));

          localAction.setArgumentValue("VendorActivity",
            localAvTransportController.context.getString(AppResources.string.VendorActivity));

          localAction.setArgumentValue("VendorStartDelay",
            localAvTransportController.context.getString(AppResources.string.VendorStartDelay));

          localAction.setArgumentValue("VendorStopDelay",
            localAvTransportController.context.getString(AppResources.string.VendorStopDelay));

          localAction.setArgumentValue("ExoplayerStartDelay",
            localAvTransportController.context.getString(AppResources.string.ExoplayerStartDelay));
          // Posted on the running thread, which blocks until the device replies; the outcome is
          // not checked.
          localAction.postControlAction();
        }
      }
    }
  }
}
