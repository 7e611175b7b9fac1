/*
 * Unlike the TV renderer it imitates, this one plays nothing: SetAVTransportURI only downloads the
 * media into fetchedBytes, and the playback position is worked out from the wall clock rather than
 * from a player.
 */
package com.torvonix.stub.renderer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;

import com.torvonix.stub.box.StandInBox;

/**
 * Stand-in for the box's Share on TV renderer: a UPnP MediaRenderer named ShareOnTV, hosted with
 * CyberLink's Device, with the AVTransport actions the app calls. SetAVTransportURI fetches the URI
 * it is given and keeps the bytes; every action is recorded with its input arguments. StartSOT starts
 * the player it names on the box (the box then reports that app in front) and resumes a paused item.
 */
public final class ShareOnTvRenderer implements ActionListener
{
  public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

  /** action name, then its in-arguments and out-arguments */
  private static final String[][] ACTIONS = {
    {"SetAVTransportURI", "InstanceID,CurrentURI,CurrentURIMetaData", ""},
    {"Play", "InstanceID,Speed", ""},
    {"Pause", "InstanceID", ""},
    {"Stop", "InstanceID", ""},
    {"Seek", "InstanceID,Unit,Target", ""},
    {"GetPositionInfo", "InstanceID", "Track,TrackDuration,RelTime,AbsTime"},
    {"GetMediaInfo", "InstanceID", "NrTracks,MediaDuration,CurrentURI"},
    {"GetTransportInfo", "InstanceID", "CurrentTransportState,CurrentTransportStatus,CurrentSpeed"},
    {"StartSOT", "InstanceID,VendorPackage,VendorActivity,VendorStartDelay,VendorStopDelay,ExoplayerStartDelay", ""},
  };

  /** One action as the renderer received it. */
  public static final class Call
  {
    public final String name;
    public final Map<String, String> args = new LinkedHashMap<String, String>();

    Call(String name)
    {
      this.name = name;
    }
  }

  public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
  /** the URIs fetched, in order, and the bytes each gave */
  public final List<String> fetchedUris = Collections.synchronizedList(new ArrayList<String>());
  public final List<byte[]> fetchedBytes = Collections.synchronizedList(new ArrayList<byte[]>());
  /** the box this renderer runs on, if any */
  public StandInBox box;

  private final Device device;
  private String currentUri = "";
  private String state = "NO_MEDIA_PRESENT";
  private int duration;
  private int position;
  private long playingSince;

  public ShareOnTvRenderer(String udn, int httpPort) throws InvalidDescriptionException
  {
    device = new Device();
    device.loadDescription("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
        + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
        + "<friendlyName>ShareOnTV</friendlyName><manufacturer>stand-in</manufacturer>"
        + "<modelName>ShareOnTV renderer</modelName><UDN>" + udn + "</UDN><serviceList><service>"
        + "<serviceType>" + AV_TRANSPORT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
        + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>"
        + "<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList></device></root>");
    device.getService(AV_TRANSPORT).loadSCPD(scpd());
    device.setHTTPPort(httpPort);
    device.setActionListener(this);
  }

  private static String scpd()
  {
    StringBuilder actions = new StringBuilder();
    StringBuilder variables = new StringBuilder();
    for (String[] action : ACTIONS)
    {
      actions.append("<action><name>").append(action[0]).append("</name><argumentList>");
      for (int dir = 1; dir <= 2; dir++)
        for (String arg : action[dir].split(","))
          if (arg.length() > 0)
          {
            actions.append("<argument><name>").append(arg).append("</name><direction>")
              .append(dir == 1 ? "in" : "out").append("</direction><relatedStateVariable>A_ARG_TYPE_")
              .append(arg).append("</relatedStateVariable></argument>");
            if (variables.indexOf("<name>A_ARG_TYPE_" + arg + "<") < 0)
              variables.append("<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_").append(arg)
                .append("</name><dataType>string</dataType></stateVariable>");
          }
      actions.append("</argumentList></action>");
    }
    return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
        + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions
        + "</actionList><serviceStateTable>" + variables + "</serviceStateTable></scpd>";
  }

  public boolean start()
  {
    return device.start();
  }

  public boolean stop()
  {
    return device.stop();
  }

  public String getLocation()
  {
    return device.getLocation();
  }

  /** The names of the actions received so far, in order. */
  public List<String> actionNames()
  {
    List<String> names = new ArrayList<String>();
    synchronized (calls)
    {
      for (Call call : calls)
        names.add(call.name);
    }
    return names;
  }

  @Override
  public synchronized boolean actionControlReceived(Action action)
  {
    String name = action.getName();
    Call call = new Call(name);
    ArgumentList args = action.getArgumentList();
    for (int i = 0; i < args.size(); i++)
    {
      Argument arg = args.getArgument(i);
      if (arg.isInDirection())
        call.args.put(arg.getName(), arg.getValue());
    }
    calls.add(call);
    if (name.equals("SetAVTransportURI"))
    {
      currentUri = action.getArgumentValue("CurrentURI");
      duration = parseTime(find(action.getArgumentValue("CurrentURIMetaData"), "duration=\"([0-9:]+)\""));
      position = 0;
      state = fetch(currentUri) ? "STOPPED" : "ERROR";
      return !state.equals("ERROR");
    }
    if (name.equals("Play"))
    {
      if (state.equals("NO_MEDIA_PRESENT") || state.equals("ERROR"))
        return false;
      state = "PLAYING";
      playingSince = System.currentTimeMillis();
    }
    else if (name.equals("Pause"))
    {
      position = currentPosition();
      state = "PAUSED_PLAYBACK";
    }
    else if (name.equals("Stop"))
    {
      position = 0;
      state = "STOPPED";
    }
    else if (name.equals("StartSOT"))
    {
      if (state.equals("PAUSED_PLAYBACK"))
      {
        state = "PLAYING";
        playingSince = System.currentTimeMillis();
      }
      String player = action.getArgumentValue("VendorPackage");
      if (box != null && player != null && !player.equals(box.currentApp))
        box.switchApp(player, box.capability, box.gamepadButtons);
    }
    else if (name.equals("Seek"))
    {
      position = parseTime(action.getArgumentValue("Target"));
      playingSince = System.currentTimeMillis();
    }
    else if (name.equals("GetTransportInfo"))
    {
      action.setArgumentValue("CurrentTransportState", state);
      action.setArgumentValue("CurrentTransportStatus", state.equals("ERROR") ? "ERROR_OCCURRED" : "OK");
      action.setArgumentValue("CurrentSpeed", "1");
    }
    else if (name.equals("GetPositionInfo"))
    {
      String time = formatTime(currentPosition());
      action.setArgumentValue("Track", "1");
      action.setArgumentValue("TrackDuration", formatTime(duration));
      action.setArgumentValue("RelTime", time);
      action.setArgumentValue("AbsTime", time);
    }
    else if (name.equals("GetMediaInfo"))
    {
      action.setArgumentValue("NrTracks", currentUri.length() > 0 ? "1" : "0");
      action.setArgumentValue("MediaDuration", formatTime(duration));
      action.setArgumentValue("CurrentURI", currentUri);
    }
    return true;
  }

  private int currentPosition()
  {
    if (!state.equals("PLAYING"))
      return position;
    // A real renderer reports where its player has reached, but this stub counts the whole seconds
    // since Play, Seek or StartSOT last set playingSince, capped at the duration taken from the
    // metadata. For example, 70 s after Play from position 0 with a duration of 60, it reports 60.
    int now = position + (int) ((System.currentTimeMillis() - playingSince) / 1000);
    return duration > 0 ? Math.min(now, duration) : now;
  }

  private boolean fetch(String uri)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      if (connection.getResponseCode() != 200)
        return false;
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      in.close();
      fetchedUris.add(uri);
      fetchedBytes.add(out.toByteArray());
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static String find(String text, String regex)
  {
    Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static int parseTime(String time)
  {
    if (time == null)
      return 0;
    int seconds = 0;
    for (String part : time.split(":"))
      seconds = seconds * 60 + Integer.parseInt(part.trim());
    return seconds;
  }

  private static String formatTime(int seconds)
  {
    return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }
}
