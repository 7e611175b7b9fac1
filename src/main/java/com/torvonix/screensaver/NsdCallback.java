/*
 * The callback ScreensaverManager implements so that service discovery can report a resolved
 * service and status strings such as "FAILED", "LOST" and "STOPPED".
 */
package com.torvonix.screensaver;

import android.net.nsd.NsdServiceInfo;

public interface NsdCallback {
  void onServiceResolved(NsdServiceInfo nsdServiceInfo);

  void onStatusChanged(String status);
}
