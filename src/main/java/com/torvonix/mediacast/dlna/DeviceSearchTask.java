/*
 * Connects the manager to the TV named in the last DLNA response. It runs on a worker thread. If
 * no address is known, the network never comes up or the host does not answer, it reports status 1
 * and clears busy. Otherwise it registers a receiver for discovery status broadcasts, restarts
 * UPnP discovery with a new control point, and starts a SearchTimeoutTask. The receiver scans the
 * discovered devices for one whose location host equals the primary or secondary address and that
 * offers AVTransport. Results travel back through the manager's shared fields and its notify
 * methods.
 */
package com.torvonix.mediacast.dlna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.torvonix.mediacast.dlna.manager.DlnaSession;

import java.util.Iterator;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.vendor.VendorUtils;

final class DeviceSearchTask
  implements Runnable
{
  /**
   * Copied into the manager only after the address, network and reachability checks have passed.
   */
  final String friendlyName;
  /**
   * Appears only in the pre-search trace string. Matching always uses the manager's own primary
   * and secondary addresses.
   */
  final String ipAddress;
  final DlnaManager manager;

  DeviceSearchTask(DlnaManager paramDlnaManager, String friendlyName, String ipAddress)
  {
    this.manager = paramDlnaManager;
    this.friendlyName = friendlyName;
    this.ipAddress = ipAddress;
  }

  private static boolean hostMatches(String location, String ip)
  {
    return (!TextUtils.isEmpty(ip)) && (location != null) && ip.equals(Uri.parse(location).getHost());
  }

  @Override
  public final void run()
  {
    // With neither address set there is nothing to search for, so this reports status 1 and
    // releases the busy flag the caller set before starting the thread.
    if ((TextUtils.isEmpty(this.manager.primaryIp)) && (TextUtils.isEmpty(this.manager.secondaryIp)))
    {
      this.manager.notifyStatus(1);
      this.manager.busy = false;
      return;
    }
    try
    {
      // Polls every 300 ms until the connectivity receiver marks the network available. An
      // interrupt ends the attempt with status 1.
      while (!this.manager.enabled) {
        Thread.sleep(300L);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      this.manager.notifyStatus(1);
      this.manager.busy = false;
      return;
    }
    // isReachable probes each address with a 15 s timeout, so this step can hold the thread for
    // that long per address.
    if (!this.manager.isReachable())
    {
      this.manager.notifyStatus(1);
      this.manager.busy = false;
      return;
    }
    this.manager.friendlyName = this.friendlyName;
    // Created once per manager and reused by later searches. It reads the addresses from the
    // manager when a broadcast arrives, so the most recent addresses apply.
    if (this.manager.searchReceiver == null) {
      this.manager.searchReceiver = new BroadcastReceiver()
      {
        @Override
        public final void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
        {
          // Broadcasts with any status value are handled; only a missing status extra is ignored.
          if (paramAnonymousIntent.getStringExtra("status") == null) {
            return;
          }
          List localList = DeviceSearchTask.this.manager.session.deviceListManager.getDevices();
          // An empty device list ends this attempt with status 2 and clears busy. Discovery and
          // the timeout thread are not stopped here.
          if (localList.isEmpty())
          {
            DeviceSearchTask.this.manager.busy = false;
            DeviceSearchTask.this.manager.notifyStatus(2);
            return;
          }
          Iterator localIterator = localList.iterator();
          for (;;)
          {
            if (!localIterator.hasNext()) {
              break;
            }
            Device localDevice = (Device)localIterator.next();
            // A device matches when the host of its description URL equals either announced
            // address.
            if (hostMatches(localDevice.getLocation(), DeviceSearchTask.this.manager.primaryIp) || hostMatches(localDevice.getLocation(), DeviceSearchTask.this.manager.secondaryIp))
            {
              DeviceSearchTask.this.manager.avService =
                localDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
              // The device is selected before notifyConnected, so listeners already see it as
              // selected. Discovery then stops and the receiver unregisters itself, so later
              // status broadcasts no longer reach it.
              if (DeviceSearchTask.this.manager.avService != null)
              {
                DeviceSearchTask.this.manager.session.selectDevice(localDevice);
                DeviceSearchTask.this.manager.connected = true;
                DeviceSearchTask.this.manager.busy = false;
                DeviceSearchTask.this.manager.notifyConnected();
                DeviceSearchTask.this.manager.session.stopSearch();
                try
                {
                  // Unregistering throws if the receiver was already removed, for example by
                  // SearchTimeoutTask; that case is logged and the handler returns.
                  DeviceSearchTask.this.manager.context.unregisterReceiver(this);
                  return;
                }
                catch (Exception localException)
                {
                  localException.printStackTrace();
                  return;
                }
              }
              // A matching device without AVTransport reports a disconnected state, and the loop
              // goes on to check the remaining devices.
              DeviceSearchTask.this.manager.connected = false;
              DeviceSearchTask.this.manager.busy = false;
              DeviceSearchTask.this.manager.notifyConnected();
            }
          }
        }
      };
    }
    // Registered on every run, even when the receiver object already existed, because a match or a
    // timeout unregisters it.
    this.manager.context.registerReceiver(this.manager.searchReceiver, new IntentFilter("com.torvonix.dlna.share.search_devices_status"));
    try
    {
      // Waits 3 s before restarting discovery; an interrupt is only logged and the search goes
      // ahead.
      Thread.sleep(3000L);
    }
    catch (InterruptedException localInterruptedException)
    {
      localInterruptedException.printStackTrace();
    }
    new StringBuilder("Befor startsearch :: ").append(this.ipAddress).toString();
    // Restart UPnP discovery on the SSDP multicast group
    DlnaSession localDlnaSession = this.manager.session;
    localDlnaSession.stopSearch();
    VendorUtils.getInstance().setDmrIpAddress("239.255.255.250");
    localDlnaSession.controlPoint = new ControlPoint();
    // The session's listener is attached before start, so announcements that arrive during startup
    // reach the session.
    localDlnaSession.controlPoint.addDeviceChangeListener(localDlnaSession.deviceChangeListener);
    localDlnaSession.controlPoint.start("upnp:rootdevice", 1);

    // Interrupting an existing timeout thread ends its wait early, so it runs its cleanup right
    // away. A fresh 20 s timeout thread is then started for this search.
    DlnaManager localDlnaManager = this.manager;
    if (localDlnaManager.searchThread != null)
    {
      localDlnaManager.searchThread.interrupt();
      localDlnaManager.searchThread = null;
    }
    localDlnaManager.searchThread = new Thread(new SearchTimeoutTask(localDlnaManager));
    localDlnaManager.searchThread.start();
  }
}
