package com.torvonix.mediacast.dlna.device;

/**
 * One DIDL-Lite item: its UPnP class, title and resource.
 */
public final class DidlItem
{
  public String upnpClass;
  public String title;
  public Res res = new Res();

  public void setSource(String source)
  {
    this.res.uri = source;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public static final class Res
  {
    public String uri;
  }
}
