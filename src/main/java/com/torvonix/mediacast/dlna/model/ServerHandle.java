package com.torvonix.mediacast.dlna.model;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import fi.iki.elonen.NanoHTTPD;

/**
 * The embedded HTTP server (NanoHTTPD) under the names the cast code reads: after start,
 * serverSocket and listenThread are the server's listening socket and accept thread.
 */
public abstract class ServerHandle extends NanoHTTPD
{
  public ServerSocket serverSocket;
  public Thread listenThread;

  public ServerHandle(String host, int port)
  {
    super(host, port);
  }

  @Override
  public void start() throws IOException
  {
    super.start();
    this.serverSocket = (ServerSocket) serverField("myServerSocket");
    this.listenThread = (Thread) serverField("myThread");
  }

  private Object serverField(String name)
  {
    try
    {
      Field field = NanoHTTPD.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(this);
    }
    catch (ReflectiveOperationException e)
    {
      return null;
    }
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
