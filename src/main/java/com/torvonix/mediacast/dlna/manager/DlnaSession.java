/*
 * Process-wide cast state: one UPnP control point, the file server, the device list and the
 * playback controller, made once and then shared. Its device listener keeps only media renderers
 * whose friendly name contains "ShareOnTV" and announces each one with a status broadcast.
 * Removals go to the standby list for media servers and to the device list for renderers.
 * stopSearch and releaseDmsSource tear things down and can be called again safely.
 */
package com.torvonix.mediacast.dlna.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.torvonix.mediacast.dlna.control.AvTransportController;
import com.torvonix.mediacast.dlna.control.TransportAction;
import com.torvonix.mediacast.dlna.device.BroadcastDeviceManager;
import com.torvonix.mediacast.dlna.device.DeviceFilter;
import com.torvonix.mediacast.dlna.device.DeviceListManager;
import com.torvonix.mediacast.dlna.model.FileServer;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public final class DlnaSession
{
  private static DlnaSession instance;
  public ControlPoint controlPoint;
  public FileServer fileServer;
  Context context;
  public DeviceListManager deviceListManager;
  public TransportAction playbackController;

  public DeviceChangeListener deviceChangeListener = new DeviceChangeListener()
  {
    @Override
    public final void deviceAdded(Device device)
    {
	    // only renderers named ShareOnTV are taken into the list
	    if(DeviceFilter.isDmr(device)) {
			// Any other renderer is only noted in a StringBuilder, so it is never added or
			// announced.
			if(device!=null && device.getFriendlyName().contains("ShareOnTV") ){
				DlnaSession.this.deviceListManager.addDevice(device);
				Intent intent = new Intent("com.torvonix.dlna.share.search_devices_status");
				intent.putExtra("status", "device found");
				DlnaSession.this.context.sendBroadcast(intent);
				new StringBuilder()
		        .append("Found & Added ShareOnTV Dmr: ")
		        .append(device.getFriendlyName());
			} else if(device != null) new StringBuilder().append("Ignoring DMR :: ").append(device.getFriendlyName());
	    }
    }

    @Override
    public final void deviceRemoved(Device device)
    {
      // Devices that are neither servers nor renderers are ignored.
      if (DeviceFilter.isDms(device))
        DlnaSession.this.deviceListManager.removeStandbyDevice(device);
      else if (DeviceFilter.isDmr(device))
        DlnaSession.this.deviceListManager.removeDevice(device);
    }
  };

  private DlnaSession(Context context)
  {
    this.context = context;
    this.deviceListManager = new BroadcastDeviceManager(context);
    this.playbackController = new AvTransportController(context);
  }

  /**
   * Synchronized so racing callers get one instance. The first caller's context is kept, and later
   * contexts are ignored.
   */
  public static synchronized DlnaSession getInstance(Context context)
  {
    if (instance == null)
      instance = new DlnaSession(context);
    return instance;
  }

  public final void stopSearch()
  {
    if (this.controlPoint != null)
    {
      // The listener is detached before stopping, so this control point stops changing the device
      // list.
      this.controlPoint.removeDeviceChangeListener(this.deviceChangeListener);
      this.controlPoint.stop();
      this.controlPoint = null;
    }
  }

  public final void selectDevice(Device device)
  {
    this.deviceListManager.setCurrentDevice(device);
  }

  public final void releaseDmsSource()
  {
    if (this.fileServer != null)
      this.fileServer.stop();
    this.fileServer = null;
  }

  public final String getHostAddress() {
	  WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	  return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
  }
}
