/*
 * Gives every subclass one shared log created through LogFactory.
 */
package com.torvonix.mediacast.dlna.device;

import org.cybergarage.util.CommonLog;
import org.cybergarage.util.LogFactory;

public abstract class DeviceBase
{
  protected static final CommonLog log = LogFactory.createLog();
}
