package com.torvonix.mediacast.dlna.model;

import fi.iki.elonen.NanoHTTPD;

/**
 * The embedded HTTP server (NanoHTTPD) under the name the cast code uses.
 */
public abstract class ServerHandle extends NanoHTTPD
{
  public ServerHandle(String host, int port)
  {
    super(host, port);
  }

  /**
   * A reply to one request; Target.Status is the HTTP status.
   */
  public static class Target extends NanoHTTPD.Response
  {
    public Target(Status status, String mimeType, String text)
    {
      super(status, mimeType, text);
    }
  }
}
