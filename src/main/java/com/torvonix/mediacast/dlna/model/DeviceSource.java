/*
 * Reports whether a device source is available and exposes its ServerHandle.Target info.
 */
package com.torvonix.mediacast.dlna.model;

public abstract interface DeviceSource
{
  public abstract boolean isAvailable();

  public abstract ServerHandle.Target getInfo();
}
