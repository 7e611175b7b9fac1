/*
 * Sends a media URI to a UPnP renderer through its AVTransport service. play looks up the service
 * and its SetAVTransportURI and Play actions, fills SetAVTransportURI with the encoded URI and
 * DIDL metadata built from metaData, and posts it. Play is posted at speed 1 only when that first
 * post succeeds. getLocalIpAddress scans the network interfaces and supplies the value written
 * into InstanceID for both actions. Each failure before or during posting is logged with its own
 * message and yields false.
 */
package com.torvonix.mediacast.dlna.control;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.mediacast.dlna.media.DidlBuilder;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class AvTransportController implements TransportAction
{
  public Context context;
  
  public AvTransportController(Context context)
  {
    this.context = context;
  }

  /**
   * Scans every interface in enumeration order and keeps the last non-loopback address that passes
   * the length check. Returns the empty initial value when nothing matches.
   */
  public static String getLocalIpAddress() {
	    String ip = "";
	    try {
	        Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
	        while (enumNetworkInterfaces.hasMoreElements()) {
	            NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
	            Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
	            while (enumInetAddress.hasMoreElements()) 
	            {
	                InetAddress inetAddress = enumInetAddress.nextElement();
	                // skip loopback; the length check keeps IPv4 addresses only
	                if (inetAddress.isLoopbackAddress()) 
	                { 
	                } else if(inetAddress.getHostAddress().length() < 16){
	                	// Each match overwrites the previous one, so the last address found wins.
	                	ip =  inetAddress.getHostAddress().toString();	
	                }
	            }
	        }
	    } catch (Exception ex) 
	    {
	        // An exception stops the scan, and the address found so far is still returned.
	        Log.e("IP Address", ex.toString());
	    }
	    return ip;
	}
  
	/**
	 * Checks each prerequisite in turn: device, service, SetAVTransportURI, Play, then a non-empty
	 * URI. The first one missing picks the logged message and makes the result false.
	 */
	@Override
	public final boolean play(Device device, String mediaUri, String metaData)
	{
		String error = "";
		if (device == null)
		{
			return false;
		}
		else
		{
			Service service = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
			if (service == null)
				error = "no AVTransport1 actions";
			else
			{
				Action setAVTransportURI = service.getAction("SetAVTransportURI");
				if(setAVTransportURI == null){
					error = "no SetAVTransportURI service";
				}
				else
				{
					Action play = service.getAction("Play");
					if (play == null)
						error = "no Play service";
					else if (TextUtils.isEmpty(mediaUri)){
						error = "path is empty";
					}
					else
					{
						Log.e("shareontv_debug", "path is: " + Uri.encode(mediaUri, "@#&=*+-_.,:!?()/~'%"));
						setAVTransportURI.setArgumentValue("InstanceID", getLocalIpAddress());
						setAVTransportURI.setArgumentValue("CurrentURI", Uri.encode(mediaUri, "@#&=*+-_.,:!?()/~'%"));
						setAVTransportURI.setArgumentValue("CurrentURIMetaData", DidlBuilder.buildDidl(metaData));
						// The renderer must accept the URI before Play is sent, and Play's own
						// post result becomes the return value.
						if (setAVTransportURI.postControlAction()){
						    play.setArgumentValue("InstanceID", getLocalIpAddress());
							play.setArgumentValue("Speed", "1");
							return play.postControlAction();
						}
						else
							error = "action isnt post control";
					}
				}
			}
		}
		// Reached only on a failure path, with error set by the branch that failed.
		Log.e("shareontv_debug", error);
		return false;
	}
}
