/*
 * ServerHandle.Target with a name and a string property map, built with three null parent
 * arguments.
 */
package com.torvonix.mediacast.dlna.model;

import java.util.Map;

public final class MediaEntry extends ServerHandle.Target
{
  String name;
  Map<String, String> properties;

  protected MediaEntry()
  {
    super(null, null, null);
  }
}
