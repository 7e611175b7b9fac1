package org.cybergarage.upnp.ssdp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.cybergarage.util.Debug;

/**
 * Tests only: stands before CyberLink 1.8's class of this name on the test classpath, with its members.
 * The one difference: open(addr, port) binds the socket to that address, not to the port alone, so the
 * control point's M-SEARCH leaves by the interface HostInterface names (CastRig: loopback) instead of
 * the default route's, and nothing goes to another machine.
 */
public class HTTPUSocket
{
	private DatagramSocket ssdpUniSock = null;
	private String localAddr = "";

	public DatagramSocket getDatagramSocket()
	{
		return ssdpUniSock;
	}

	public HTTPUSocket()
	{
		open();
	}

	public HTTPUSocket(String bindAddr, int bindPort)
	{
		open(bindAddr, bindPort);
	}

	public HTTPUSocket(int bindPort)
	{
		open(bindPort);
	}

	protected void finalize()
	{
		close();
	}

	public void setLocalAddress(String addr)
	{
		localAddr = addr;
	}

	public DatagramSocket getUDPSocket()
	{
		return ssdpUniSock;
	}

	public String getLocalAddress()
	{
		if (0 < localAddr.length())
			return localAddr;
		return ssdpUniSock.getLocalAddress().getHostAddress();
	}

	public boolean open()
	{
		close();
		try {
			ssdpUniSock = new DatagramSocket();
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public boolean open(String bindAddr, int bindPort)
	{
		close();
		try {
			ssdpUniSock = new DatagramSocket(null);
			ssdpUniSock.setReuseAddress(true);
			ssdpUniSock.bind(new InetSocketAddress(bindAddr, bindPort));
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		setLocalAddress(bindAddr);
		return true;
	}

	public boolean open(int bindPort)
	{
		close();
		try {
			ssdpUniSock = new DatagramSocket(bindPort);
			ssdpUniSock.setReuseAddress(true);
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public boolean close()
	{
		if (ssdpUniSock == null)
			return true;
		try {
			ssdpUniSock.close();
			ssdpUniSock = null;
		}
		catch (Exception e) {
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public boolean post(String addr, int port, String msg)
	{
		try {
			InetAddress inetAddr = InetAddress.getByName(addr);
			DatagramPacket dgmPacket = new DatagramPacket(msg.getBytes(), msg.length(), inetAddr, port);
			ssdpUniSock.send(dgmPacket);
		}
		catch (Exception e) {
			Debug.warning("addr = " + ssdpUniSock.getLocalAddress().getHostName());
			Debug.warning("port = " + ssdpUniSock.getLocalPort());
			Debug.warning(e);
			return false;
		}
		return true;
	}

	public SSDPPacket receive()
	{
		byte ssdvRecvBuf[] = new byte[SSDP.RECV_MESSAGE_BUFSIZE];
		SSDPPacket recvPacket = new SSDPPacket(ssdvRecvBuf, ssdvRecvBuf.length);
		recvPacket.setLocalAddress(getLocalAddress());
		try {
			ssdpUniSock.receive(recvPacket.getDatagramPacket());
			recvPacket.setTimeStamp(System.currentTimeMillis());
		}
		catch (Exception e) {
			Debug.warning(e);
			return null;
		}
		return recvPacket;
	}
}
