/*
 * Joins an SSDP multicast group on one network interface and receives the group's datagrams on a
 * socket bound to the group's port, while each send goes out on a new socket made for that one
 * message. open must run first, because getLocalAddress, receive, send and close all read the
 * group, socket and interface it sets. getLocalAddress picks the interface address in the group's
 * IP family, and send and receive both use it as their local address. Failures are logged through
 * Debug and reported as false; receive instead returns the packet unfilled.
 */
package org.cybergarage.upnp.ssdp;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.util.Debug;

/**
 * Tests only: stands before CyberLink 1.8's class of this name on the test classpath, with its members.
 * The one difference: send() without an address to bind to binds to the address of the interface the
 * socket joined the group on, so a device's NOTIFY leaves by that interface (CastRig: loopback) instead
 * of the default route's, and nothing goes to another machine.
 */
public class HTTPMUSocket
{
	/**
	 * Group address and port, set by open and null until then, so most getters throw
	 * NullPointerException before open.
	 */
	private InetSocketAddress ssdpMultiGroup = null;
	private MulticastSocket ssdpMultiSock = null;
	/**
	 * Interface the group was joined on, looked up from the bind address; getLocalAddress reads
	 * its addresses.
	 */
	private NetworkInterface ssdpMultiIf = null;

	public HTTPMUSocket()
	{
	}

	public HTTPMUSocket(String addr, int port, String bindAddr)
	{
		open(addr, port, bindAddr);
	}

	protected void finalize()
	{
		close();
	}

	public String getLocalAddress()
	{
		// Returns the interface's first address in the group's family, so an IPv4 group gets the
		// first Inet4Address; with no match the result is an empty string.
		InetAddress mcastAddr = ssdpMultiGroup.getAddress();
		Enumeration addrs = ssdpMultiIf.getInetAddresses();
		while (addrs.hasMoreElements()) {
			InetAddress addr = (InetAddress)addrs.nextElement();
			if (mcastAddr instanceof Inet6Address && addr instanceof Inet6Address)
				return addr.getHostAddress();
			if (mcastAddr instanceof Inet4Address && addr instanceof Inet4Address)
				return addr.getHostAddress();
		}
		return "";
	}

	public int getMulticastPort()
	{
		return ssdpMultiGroup.getPort();
	}

	public int getLocalPort()
	{
		return ssdpMultiSock.getLocalPort();
	}

	public MulticastSocket getSocket()
	{
		return ssdpMultiSock;
	}

	public InetAddress getMulticastInetAddress()
	{
		return ssdpMultiGroup.getAddress();
	}

	public String getMulticastAddress()
	{
		return getMulticastInetAddress().getHostAddress();
	}

	public boolean open(String addr, int port, InetAddress bindAddr)
	{
		try {
			ssdpMultiSock = new MulticastSocket(null);
			// Reuse must be set before bind so other sockets on this machine can share the SSDP
			// port.
			ssdpMultiSock.setReuseAddress(true);
			// Binds the wildcard address on the group's port; group membership is still limited to
			// the one interface below.
			ssdpMultiSock.bind(new InetSocketAddress(port));
			ssdpMultiGroup = new InetSocketAddress(InetAddress.getByName(addr), port);
			// Gives null when no interface has bindAddr; joinGroup then falls back to the socket's
			// default interface.
			ssdpMultiIf = NetworkInterface.getByInetAddress(bindAddr);
			ssdpMultiSock.joinGroup(ssdpMultiGroup, ssdpMultiIf);
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public boolean open(String addr, int port, String bindAddr)
	{
		try {
			// Only name-resolution failures reach this catch; the other open reports its own
			// failures as false.
			return open(addr, port, InetAddress.getByName(bindAddr));
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
	}

	public boolean close()
	{
		if (ssdpMultiSock == null)
			return true;
		try {
			// On an exception the field stays set and close returns false, so a later close tries
			// again.
			ssdpMultiSock.leaveGroup(ssdpMultiGroup, ssdpMultiIf);
			ssdpMultiSock.close();
			ssdpMultiSock = null;
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean send(String msg, String bindAddr, int bindPort)
	{
		try {
			// A null address or a non-positive port discards both, binding to the joined
			// interface's address on an ephemeral port.
			if (bindAddr == null || bindPort <= 0) {
				bindAddr = getLocalAddress();
				bindPort = 0;
			}
			MulticastSocket msock = new MulticastSocket(null);
			msock.bind(new InetSocketAddress(bindAddr, bindPort));
			DatagramPacket dgmPacket = new DatagramPacket(msg.getBytes(), msg.length(), ssdpMultiGroup);
			// The TTL is UPnP's shared setting and limits how many router hops the multicast
			// crosses.
			msock.setTimeToLive(UPnP.getTimeToLive());
			msock.send(dgmPacket);
			msock.close();
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public boolean send(String msg)
	{
		return send(msg, null, -1);
	}

	public boolean post(HTTPRequest req, String bindAddr, int bindPort)
	{
		return send(req.toString(), bindAddr, bindPort);
	}

	public boolean post(HTTPRequest req)
	{
		return send(req.toString(), null, -1);
	}

	public SSDPPacket receive()
	{
		// Datagrams longer than this buffer are truncated by DatagramSocket.receive.
		byte ssdvRecvBuf[] = new byte[SSDP.RECV_MESSAGE_BUFSIZE];
		SSDPPacket recvPacket = new SSDPPacket(ssdvRecvBuf, ssdvRecvBuf.length);
		recvPacket.setLocalAddress(getLocalAddress());
		try {
			// On failure the exception is swallowed and the packet is returned without a
			// timestamp.
			ssdpMultiSock.receive(recvPacket.getDatagramPacket());
			recvPacket.setTimeStamp(System.currentTimeMillis());
		}
		catch (Exception e) {
		}
		return recvPacket;
	}
}
