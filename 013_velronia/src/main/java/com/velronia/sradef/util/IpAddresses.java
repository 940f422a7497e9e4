/*
 * Static helpers that read the addresses of all network interfaces through NetworkInterface. They
 * use them to pick a usable local address, or to decide whether a given address belongs to this
 * machine. The public fields are not read or written by these methods.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IpAddresses
{
	public String hostName;
	public long lastUpdated;
	public String localAddress;

	public static String getLocalAddress()
	{
		String[] addresses = IpAddresses.listInterfaceAddresses();
		if (addresses == null)
		{
			return "127.0.0.1";
		}

		// Notice that regardless of how many valid IP address exists, this method returns 127.0.0.1 if nothing
		// else was found.
		for (int i = 0; i < addresses.length; i++)
		{
			if (addresses[i].equals("127.0.0.1"))
			{
				continue;
			}
			// The first non-loopback address accepted by TimeFormatter.isUsableAddress wins, so
			// the order in which NetworkInterface lists interfaces decides the result when several
			// qualify.
			if (TimeFormatter.isUsableAddress(addresses[i]))
			{
				return addresses[i];
			}
		}

		return "127.0.0.1";
	}

	public static String[] listInterfaceAddresses()
	{
		List list = new ArrayList(10);

		Enumeration element1 = null;
		try
		{
			element1 = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException ex)
		{
			// A SocketException yields null rather than an array; both callers treat null as
			// having no addresses.
			return null;
		}
		while (element1.hasMoreElements())
		{
			NetworkInterface netCard = (NetworkInterface) element1.nextElement();
			Enumeration element2 = netCard.getInetAddresses();
			while (element2.hasMoreElements())
			{
				InetAddress inetAddress = (InetAddress) element2.nextElement();
				String hostAddress = inetAddress.getHostAddress();
				// getHostAddress gives IPv6 addresses in full form and may append a scope, e.g.
				// fe80:0:0:0:0:0:0:1%eth0, so later comparisons must match that text exactly.
				list.add(hostAddress);
			}
		}

		return (String[]) list.toArray(new String[1]);
	}

	public static boolean isLocalAddress(String ipAddress)
	{
		if (ipAddress == null || ipAddress.trim().length() == 0)
		{
			return false;
		}
		// The prefix match on the IPv6 loopback also accepts a scoped form such as
		// 0:0:0:0:0:0:0:1%lo, the form getHostAddress produces.
		if (ipAddress.equals("127.0.0.1") || ipAddress.startsWith("0:0:0:0:0:0:0:1"))
		{
			return true;
		}

		String[] addresses = IpAddresses.listInterfaceAddresses();
		if (addresses == null)
		{
			return false;
		}

		for (int i = 0; i < addresses.length; i++)
		{
			if (addresses[i].equals(ipAddress))
			{
				return true;
			}
		}

		return false;
	}
}
