package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtils;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class NetworkUtils {

	private static final boolean cacheEnabled =
	        System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));

    private static final String blank = "";
	

	/**
	 * Returns the MAC address of the first network interface that is up and is neither loopback,
	 * point to point nor virtual.
	 * 
	 * @return MAC address or empty string
	 */
	public static String getMacAddress() {
		String value = blank;
		try {
			NetworkInterface network;
			for (Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces(); networks.hasMoreElements();) {
				network = networks.nextElement();
				if (network.isLoopback()) {
					LoggingFW.log(10000, blank, new StringBuilder(StringDecoder.decode("")).append(network.getName())
					        .append(StringDecoder.decode("")).toString());
					continue;
				}
				if (network.isPointToPoint()) {
					LoggingFW.log(10000, blank, new StringBuilder(StringDecoder.decode("")).append(network.getName())
					        .append(StringDecoder.decode("")).toString());
					continue;
				}

				if (!network.isUp()) {
					LoggingFW.log(10000, blank, new StringBuilder(StringDecoder.decode("")).append(network.getName())
					        .append(StringDecoder.decode("")).toString());
					continue;
				}
				if (network.isVirtual()) {
					LoggingFW.log(10000, blank, new StringBuilder(StringDecoder.decode("")).append(network.getName())
					        .append(StringDecoder.decode("")).toString());
					continue;
				}
				byte[] bb;
				if ((bb = network.getHardwareAddress()) != null) {
					value = HashUtil.toHex(bb).toUpperCase();
					return value;
				}
			}
		}
		catch (SocketException e) {
			LoggingFW.log(40000, blank, e.getMessage());
		}
		return value;
	}

	private static List<String> readCommandAddresses() {
		List<String> response = null;

		CommandRunner cr = new CommandRunner();
		StringBuffer value = new StringBuffer();
		int code = cr.execute(new String[] {StringDecoder.decode(""), StringDecoder.decode("") }, value, null);
		if (code >= 0 && value.length() != 0) {
			response = new ArrayList<String>();

			LineNumberReader rdContent = new LineNumberReader(new StringReader(value.toString()));
			String str1;
			while (true) {
				// A failing line is logged and skipped
				try {
					if ((str1 = rdContent.readLine()) == null) {
						break;
					}

					if ((str1.toLowerCase().indexOf(StringDecoder.decode("")) >= 0
					        || str1.indexOf(StringDecoder.decode("")) >= 0)) {
						Tokenizer st = new Tokenizer(str1, StringDecoder.decode(""));
						if (FileUtils.isNotEmpty(st.getToken(1)) && !st.getToken(1).equals(StringDecoder.decode(""))) {
							response.add(st.getToken(1));
						}
					}
				}
				catch (Exception e) {
					LoggingFW.log(40000, blank, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}
		}
		else {
			response = new ArrayList<String>(1);
		}
		return response;
	}

	public static void main(String[] args) {
		getCachedAddresses();

	}

	/**
	 * Checks if a given hostname is a local host.
	 * 
	 * @param hostname
	 *            Hostname to be validated.
	 * @return True if it is a local host; otherwise False
	 */
	public static boolean isLocalAddress(String hostname) {
		if (hostname == null || hostname.trim().length() < 1) return false;

		// Removing the scope ID. Example - fe80::1886:64ac:f2a3:962e%aa
		int index;
		if ((index = hostname.indexOf('%')) > 0) {
			hostname = hostname.substring(0, index);
		}

		// Get InetAddr
		InetAddress addr;
		try {
			if ((addr = InetAddress.getByName(hostname)).isAnyLocalAddress() || addr.isLoopbackAddress()) return true;
		}
		catch (UnknownHostException e) {
			// hostname may be invalid.
			return false;
		}

		if (hostname.equals(blank) || hostname.startsWith(StringDecoder.decode(""))) return true;

		// Try to find it among the local addresses
		//
		int i;
		String valid[] = getCachedAddresses();
		if (valid == null) return false;

		for (i = 0; i < valid.length; i++) {
			if (valid[i].equals(hostname)) return true;
			// ipv6 address checking
			// ---------------------
			// fe80::1886:64ac:f2a3:962e%aa
			// fe80::1886:64ac:f2a3:962e%bb
			String address6 = valid[i];
			if (address6.indexOf(':') >= 0) {
				if ((index = address6.indexOf('%')) > 0) {
					String checkme = address6.substring(0, index);
					if (checkme.equalsIgnoreCase(hostname)) return true;
				}
			}
		}
		return false;
	}

	private static List<String> readCommandValues() {
		List<String> listof = null;

		CommandRunner cr = new CommandRunner();
		StringBuffer value = new StringBuffer();
		int code = cr.execute(StringDecoder.decode(""), value, null);
		if (code >= 0 && value.length() != 0) {
			listof = new ArrayList<String>();
			LineNumberReader rdContent = new LineNumberReader(new StringReader(value.toString()));
			String str;
			while (true) {
				// A failing line is logged and skipped
				try {
					if ((str = rdContent.readLine()) == null) {
						break;
					}

					if (str.toLowerCase().indexOf(StringDecoder.decode("")) < 0) {
						continue;
					}
					int whereAt = str.indexOf(':');
					if (whereAt <= 0) {
						continue;
					}
					listof.add(str.substring(whereAt + 1).trim());
				}
				catch (Exception e) {
					LoggingFW.log(40000, blank, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}
		}
		else {
			listof = new ArrayList<String>(1);
		}
		return listof;
	}

	public static List<String> getServerAddresses() {
		List<String> response = null;
		if (PlatformDetector.isOsFamilyA()) {
			response = readCommandValues();
		}
		else if (PlatformDetector.isOsFamilyC() || PlatformDetector.isOsFamilyD()) {
			response = readCommandAddresses();
		}
		else if (PlatformDetector.isOsFamilyB()) {
			response = readCommandAddresses();
		}
		else {
			response = new ArrayList<String>(1);
		}
		return response;
	}

	/**
	 * Gets the name of the local machine. If it fails, it returns a blank string without logging the
	 * error. Uses DNS.
	 */
	public static String getHostName2() {
		return getLocalHostName(false);
	}

	public static String formatAddressInfo(String ipAddress, boolean formatoutput) {
		boolean found = false;
		int index;
		String[] addressArray = null;
		addressArray = getCachedAddresses();

		StringBuffer buff = new StringBuffer(512);

		if (formatoutput) {
			if (ipAddress == null || ipAddress.trim().length() == 0) {
				buff.append(StringDecoder.decode(""));
				found = true;
			}
			else {
				buff.append(StringDecoder.decode(""));
			}
		}

		if (addressArray != null) {
			for (index = 0; index < addressArray.length; index++) {
				if (ipAddress != null && addressArray[index].equals(ipAddress)) {
					buff.append(StringDecoder.decode("")).append(addressArray[index]).append(StringDecoder.decode(""))
					        .append(addressArray[index]).append(StringDecoder.decode(""));
					found = true;
				}
				else {
					buff.append(StringDecoder.decode("")).append(addressArray[index]).append(StringDecoder.decode(""))
					        .append(addressArray[index]).append(StringDecoder.decode(""));
				}
			}
		}

		if (found == false) {
			if (ipAddress != null) {
				buff.append(StringDecoder.decode("")).append(ipAddress).append(StringDecoder.decode("")).append(ipAddress)
				        .append(StringDecoder.decode(""));
			}
		}
		return buff.toString();
	}

	/**
	 * Returns the first valid address from the list of network interfaces.
	 * 
	 * @return First address or blank string.
	 */
	public static String getFirstValidAddress() {
		int loop;
		String[] addressList = listAddresses(true, true, true, 1);
		if (addressList == null) {
			return blank;
		}
		for (loop = 0; loop < addressList.length; loop++) {
			if (FileUtils.isNotEmpty(addressList[loop])) return addressList[loop]; // First
			                                                               // valid
			                                                               // address
		}
		return blank;
	}

	/**
	 * Returns the ip addresses.
	 * 
	 * @param removeLoopback
	 *            - when set to true the loopback addresses such as 127.0.0.1 will be ignored.
	 * @param interfaceDown
	 *            - when set to true the addresses within the 'down' interface will be ignored.
	 * @param removeP2P
	 *            - point to point interface addresses will be removed.
	 * @param type
	 *            - ipv4 = 1 ipv6 = 2 both = 0 Please note - method is designed to handle ipv4 and ipv6 addresses
	 *            only.
	 * @return List of addresses.
	 **/
	public static String[] listAddresses(boolean removeLoopback, boolean interfaceDown, boolean removeP2P, int type) {
		String[] addr;
		List<String> listofAddress = null;
		Enumeration<NetworkInterface> nic;
		java.net.NetworkInterface adapter;
		Enumeration<InetAddress> ad = null;
		java.net.InetAddress ipAddress;

		addr = null;
		listofAddress = new ArrayList<String>(10);
		try {
			for (nic = NetworkInterface.getNetworkInterfaces(); nic.hasMoreElements();) {
				adapter = (NetworkInterface) nic.nextElement();
				ad = adapter.getInetAddresses();
				if (adapter.isLoopback()) {
					if (removeLoopback) continue;
				}
				if (adapter.isUp() == false) {
					if (interfaceDown) continue;
				}
				if (adapter.isPointToPoint()) {
					if (removeP2P) continue;
				}
				while (ad.hasMoreElements()) {
					ipAddress = (InetAddress) ad.nextElement();
					if (type == 1) {
						if (ipAddress instanceof Inet4Address) {
							listofAddress.add(ipAddress.getHostAddress());
						}
					}
					else if (type == 2) {
						if (ipAddress instanceof Inet6Address) {
							listofAddress.add(ipAddress.getHostAddress());
						}
					}
					else { // NOT 1 and NOT 2
						listofAddress.add(ipAddress.getHostAddress());
					}
				}
				adapter = null;
				ad = null;
			}
		}
		catch (java.net.SocketException se) {
			addr = null;
			return addr;
		}

		addr = new String[1];
		return (String[]) listofAddress.toArray(addr);
	}

	/**
	 * Returns the address of a blank host name, i.e. the loopback address.
	 * */
	public static InetAddress getLoopbackAddress() {
		InetAddress ina = null;
		try {
			ina = InetAddress.getByName(blank);
		}
		catch (UnknownHostException e) {
			LoggingFW.log(40000, blank, new StringBuilder(StringDecoder.decode("")).append(e.getMessage())
			        .toString());
			ina = null;
		}
		return ina;
	}

	/**
	 * Checks if a given hostname is a private address?
	 * 
	 * @param hostname
	 *            Hostname to be validated.
	 * @return True if it is a private address; otherwise False
	 */
	public static boolean isPrivateAddress(String hostname) {
		if (hostname == null || hostname.trim().length() == 0) return false;

		if (hostname.toLowerCase().startsWith(StringDecoder.decode(""))) return true;

		InetAddress addr;
		try {
			if ((addr = InetAddress.getByName(hostname)).isAnyLocalAddress() || addr.isLoopbackAddress())
				return true;
		}
		catch (UnknownHostException e) {
			// hostname may be invalid.
			return false;
		}

		if (hostname.startsWith(StringDecoder.decode(""))) return true;
		if (hostname.startsWith(StringDecoder.decode(""))) return true;

		try {
			// Get IP Address
			long start = ipToLong(StringDecoder.decode(""));
			long end = ipToLong(StringDecoder.decode(""));
			long target = ipToLong(hostname);
			if (start <= target && end >= target) {
				return true;
			}
		}
		catch (Throwable e) {
			// Probably not a valid IP Address, IPV6 only?
		}
		return false;
	}

	public static String[] getCachedAddresses() {
		if (cachedAddresses != null && cacheEnabled && cacheTimestamp > System.currentTimeMillis() - 1 * 60 * 60
		        * 1000) { // 1 hour
			return cachedAddresses;
		}
		cachedAddresses = listAddresses(false, false, false, 0);
		cacheTimestamp = System.currentTimeMillis();
		return cachedAddresses;
	}

	public static String findMacAddress(String ipAddress) {
		if (ipAddress == null || ipAddress.trim().length() == 0) return getMacAddress();

		try {
			Enumeration<NetworkInterface> ni;
			NetworkInterface na;
			byte[] bb;
			String mac;
			for (ni = NetworkInterface.getNetworkInterfaces(); ni.hasMoreElements();) {
				na = ni.nextElement();
				if ((bb = na.getHardwareAddress()) == null) continue;
				if (!(mac = HashUtil.toHex(bb)).equalsIgnoreCase(ipAddress)) continue;
				mac = mac.toUpperCase();
				return mac;
			}
		}
		catch (SocketException e) {
			LoggingFW.log(40000, blank, e.getMessage());
		}
		return getMacAddress();
	}

	/**
	 * Returns the local host name, or a blank string if it cannot be determined.
	 */
	public static String getLocalHostName(boolean log) {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			if (log) {
				LoggingFW.log(40000, blank, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
		return blank;
	}

	public static String formatAddressHtml(String ipaddress) {
		return formatAddressInfo(ipaddress, true);
	}

	/**
	 * Returns subnet masks.
	 * 
	 * @return List of subnet mask .
	 **/
	public static List<String> getSubnetMasks() {
		List<String> subnets = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();

				for (Iterator<InterfaceAddress> it = ni.getInterfaceAddresses().iterator(); it.hasNext();) {
					InterfaceAddress ia = it.next();
					if (ia.getAddress().isLoopbackAddress()) {
						continue;
					}
					short p = ia.getNetworkPrefixLength();

					IpAddressUtils ipu = new IpAddressUtils();
					String prefix;
					if (FileUtils.isNotEmpty((prefix = ipu.maskFromPrefix(p).trim())) && !prefix.equals(StringDecoder.decode(""))) {
						subnets.add(ipu.maskFromPrefix(p));
					}
				}
			}
		}
		catch (Exception e) {
			LoggingFW.log(40000, blank, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return subnets;
	}

	/**
	 * Converts a string (i.e. IP address) to long.
	 * 
	 * @param s
	 * @return long
	 **/
	public static long ipToLong(String s) {
		Tokenizer st = new Tokenizer(s, StringDecoder.decode(""));
		return Long.parseLong(st.getToken(0)) * 256 * 256 * 256 + Long.parseLong(st.getToken(1)) * 256 * 256
		        + Long.parseLong(st.getToken(2)) * 256 + Long.parseLong(st.getToken(3));
	}

	private static String[] cachedAddresses = null;

	private static final String empty = "";

	private static long cacheTimestamp = 0;

}
