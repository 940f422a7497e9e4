package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddress;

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

/**
 * Set of generic network utilities.
 */
public class NetworkUtils {
	private static final String placeholder = "";

	private static String[] cachedAddresses = null;
	private static long lastRefreshTime = 0;

	private static final String blank = "";

	private static final boolean cacheEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
			.equalsIgnoreCase(StringDecoder.decode(""));

	/**
	 * main(...) -- Refreshes the cached list of local addresses
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		getCachedAddresses();
	}

	/**
	 * getMacAddress(...) -- Returns the MAC address of the host. In case of
	 * failure, return blank string
	 */
	public static String getMacAddress() {
		String macAddress = "";
		Enumeration<NetworkInterface> enumeration;
		NetworkInterface networkInterface;
		try {
			enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				networkInterface = enumeration.nextElement();
				if (networkInterface.isLoopback()) {
					LoggingFW.log(10000, blank,
							StringDecoder.decode("") + networkInterface.getName() + StringDecoder.decode(""));
					continue;
				}
				if (networkInterface.isPointToPoint()) {
					LoggingFW.log(10000, blank,
							StringDecoder.decode("") + networkInterface.getName() + StringDecoder.decode(""));
					continue;
				}
				if (!networkInterface.isUp()) {
					LoggingFW.log(10000, blank,
							StringDecoder.decode("") + networkInterface.getName() + StringDecoder.decode(""));
					continue;
				}
				if (networkInterface.isVirtual()) {
					LoggingFW.log(10000, blank,
							StringDecoder.decode("") + networkInterface.getName() + StringDecoder.decode(""));
					continue;
				}

				byte[] mac = networkInterface.getHardwareAddress();
				if (mac != null) {
					macAddress = Hashes.toHex(mac).toUpperCase();
					return macAddress;
				}
			}
		} catch (SocketException e) {
			LoggingFW.log(40000, blank, e.getMessage());
		}
		return macAddress;
	}

	/**
	 * ipToLong(...)s -- Converts an IP address into on long number
	 */
	public static long ipToLong(String ip) {
		final int base = 256;
		TokenHolder list = new TokenHolder(ip, blank);
		return base * base * base * Long.parseLong(list.getToken(0)) + base * base * Long.parseLong(list.getToken(1))
				+ base * Long.parseLong(list.getToken(2)) + Long.parseLong(list.getToken(3));
	}

	/**
	 * isLocalAddress(...) -- Returns true if the specified IP addres is a local
	 * address of the host at hand.
	 */
	public static boolean isLocalAddress(String remoteAddress) {
		if (remoteAddress == null || remoteAddress.trim().length() < 1) {
			return false;
		}
		InetAddress ia;

		// If an IPv6 address is of form, fe80:0:0:0:3:e2ff:feb0:5f6c%8 remove the
		// post-fix
		int k;
		if ((k = remoteAddress.indexOf('%')) > 0) {
			remoteAddress = remoteAddress.substring(0, k);
		}

		try {
			ia = InetAddress.getByName(remoteAddress);
			if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}
		if (remoteAddress.equals(blank) || remoteAddress.startsWith(StringDecoder.decode("")))
			return true;

		String[] adresses = getCachedAddresses();
		if (adresses == null) {
			return false;
		}

		for (int i = 0; i < adresses.length; i++) {
			if (adresses[i].equals(remoteAddress))
				return true;

			// E.g. fe80:0:0:0:3:e2ff:feb0:5f6c%8
			if ((adresses[i].indexOf(':') >= 0) && ((k = adresses[i].indexOf('%')) > 0)) {
				String localIPv6;
				if ((localIPv6 = adresses[i].substring(0, k)).equalsIgnoreCase(remoteAddress)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * getLocalIp(...) -- Returns the first valid IP of the host. If more than one,
	 * this method will always returns the first one, Should verify a more reliable
	 * method to get to the right IP address. At least this would suffice when a
	 * single network interface is enabled.
	 */
	public static String getLocalIp() {
		String[] ips = listInterfaceAddresses(true, true, true, 1);
		if (ips == null) {
			return "";
		}

		for (int i = 0; i < ips.length; i++) {
			if (TGlob.isValidIP(ips[i])) {
				return ips[i];
			}
		}
		return "";
	}

	/**
	 * readInterfaceAddresses(..) --Returns a list of all interface addresses as
	 * reported by an external command.
	 */
	private static List<String> readInterfaceAddresses() {
		ProcessRunner processRunner = new ProcessRunner();
		StringBuffer consoleOut = new StringBuffer();
		String commands[] = new String[] { StringDecoder.decode(""), StringDecoder.decode("") };
		int rc = processRunner.runCapture(commands, consoleOut, null);
		if (rc < 0) {
			return new ArrayList<String>(1);
		}
		if (consoleOut.length() == 0) {
			return new ArrayList<String>(1);
		}

		List<String> addresses = new ArrayList<String>();
		LineNumberReader lr = new LineNumberReader(new StringReader(consoleOut.toString()));
		String line;
		while (true) {
			try {
				if ((line = lr.readLine()) == null) {
					break;
				}

				if ((line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0)
						|| (line.indexOf(StringDecoder.decode("")) >= 0)) {
					TokenHolder items = new TokenHolder(line, " ");
					if (TGlob.isValidIP(items.getToken(1))) {
						if (!items.getToken(1).equals(StringDecoder.decode("")))
							addresses.add(items.getToken(1));
					}
				}
			} catch (Exception ee) {
				// A line that fails is logged and skipped
				LoggingFW.log(40000, "", StringDecoder.decode("") + ee.getMessage());
			}
		}
		return addresses;
	}

	/**
	 * isInPrivateRange(...) -- Returns true if the specified IP address is in
	 * private ranges (LAN)
	 */
	public static boolean isInPrivateRange(String remoteAddress) {
		if (remoteAddress == null || remoteAddress.trim().length() == 0)
			return false;

		if (remoteAddress.toLowerCase().startsWith(StringDecoder.decode("")))
			return true;

		InetAddress ia;
		try {
			ia = InetAddress.getByName(remoteAddress);
			if (ia.isAnyLocalAddress() || ia.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}

		if (remoteAddress.startsWith(StringDecoder.decode("")) || remoteAddress.startsWith(StringDecoder.decode("")))
			return true;

		try {
			long t1 = ipToLong(StringDecoder.decode(""));
			long t2 = ipToLong(StringDecoder.decode(""));
			long t3 = ipToLong(remoteAddress);
			if ((t1 <= t3) && (t2 >= t3))
				return true;
		} catch (Throwable t) {
			// Do nothing
		}
		return false;
	}

	/**
	 * readHostAddressValues(..) -- Returns a list of all interface addresses as
	 * reported by an external command.
	 */
	private static List<String> readHostAddressValues() {
		ProcessRunner processRunner = new ProcessRunner();
		StringBuffer consoleOut = new StringBuffer();
		String command = StringDecoder.decode("");
		int rc = processRunner.runCapture(command, consoleOut, null);
		if (rc < 0) {
			return new ArrayList<String>(1);
		}
		if (consoleOut.length() == 0) {
			return new ArrayList<String>(1);
		}

		List<String> addresses = new ArrayList<String>();
		LineNumberReader lr = new LineNumberReader(new StringReader(consoleOut.toString()));
		String line;
		while (true) {
			try {
				if ((line = lr.readLine()) == null) {
					break;
				}

				int k;
				if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
					if ((k = line.indexOf(':')) > 0) {
						addresses.add(line.substring(k + 1).trim());
					}
				}
			} catch (Exception ee) {
				// A line that fails is logged and skipped
				LoggingFW.log(40000, blank, StringDecoder.decode("") + ee.getMessage());
			}
		}
		return addresses;
	}
	
	/**
	 * listInterfaceAddresses(...) -- Returns addresses for all available
	 * network interfaces on the host. It is quite possible that a single
	 * network interface may have more than one address -- e.g. IPv6 address
	 * etc. forceIPVersion 1 keeps only IPv4 addresses, 2 only IPv6 addresses,
	 * any other value keeps all of them.
	 */
	public static String[] listInterfaceAddresses(boolean ignoreLoopback, boolean ignoreDown, boolean ignorePointToPoint,
			int forceIPVersion) {
		Enumeration<NetworkInterface> enumIfaces;
		NetworkInterface iface;
		InetAddress inetAddress;
		List<String> listAdresses = new ArrayList<String>(10);
		String[] interfaceAddresses = new String[1];
		try {
			enumIfaces = NetworkInterface.getNetworkInterfaces();
			while (enumIfaces.hasMoreElements()) {
				Enumeration<InetAddress> enumInetAddrs;
				iface = enumIfaces.nextElement();
				enumInetAddrs = iface.getInetAddresses();

				if (iface.isLoopback() && ignoreLoopback) {
					continue;
				}
				if (!iface.isUp() && ignoreDown) {
					continue;
				}
				if (iface.isPointToPoint() && ignorePointToPoint) {
					continue;
				}

				while (enumInetAddrs.hasMoreElements()) {
					inetAddress = enumInetAddrs.nextElement();
					if (forceIPVersion == 1) {
						if (inetAddress instanceof Inet4Address) {
							listAdresses.add(inetAddress.getHostAddress());
						}
					} else if (forceIPVersion == 2) {
						if (inetAddress instanceof Inet6Address) {
							listAdresses.add(inetAddress.getHostAddress());
						}
					} else {
						listAdresses.add(inetAddress.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			return null;
		}

		return (String[]) listAdresses.toArray(interfaceAddresses);

	}

	/**
	 * formatAddressEntries(..) -- Creates a formatted list of the cached IP
	 * addresses. An entry equal to the specified address is formatted separately.
	 */
	public static String formatAddressEntries(String selectedIP, boolean detectOnly) {
		boolean matchOccured = false;
		int i;

		String addresses[] = NetworkUtils.getCachedAddresses();
		StringBuffer codeBuffer = new StringBuffer(512);
		if (detectOnly) {
			if ((selectedIP == null) || selectedIP.trim().length() == 0) {
				codeBuffer.append(StringDecoder.decode(""));
				matchOccured = true;
			} else {
				codeBuffer.append(StringDecoder.decode(""));
			}
		}

		if (addresses != null) {
			for (i = 0; i < addresses.length; i++) {
				if ((selectedIP != null) && addresses[i].equals(selectedIP)) {
					codeBuffer.append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode(""));
					matchOccured = true;
				} else {
					codeBuffer.append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode(""));
				}
			}
		}
		if (!matchOccured && (selectedIP != null)) {
			codeBuffer.append(StringDecoder.decode("")).append(selectedIP)
					.append(StringDecoder.decode("")).append(selectedIP)
					.append(StringDecoder.decode(""));
		}

		return codeBuffer.toString();
	}

	/**
	 * getHostName2(...) -- Gets the host name of the local host.
	 * 
	 * @param logIfException - If true, the exception is logged
	 */
	public static String getHostName2(boolean logIfException) {
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			return localHost.getHostName();
		} catch (Exception e) {
			if (logIfException) {
				LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
			}
		}
		return "";
	}

	/**
	 * getHostName3(...) -- Gets the host name for a given host. No logging is
	 * performed for the case when host names cannot be retrieved.
	 */
	public static String getHostName3() {
		return getHostName2(false);
	}

	/**
	 * getCachedAddresses() -- Returns the list of use' local addresses. When caching
	 * is enabled, updates to network configuration are reflected only once the
	 * cached list is older than one hour. Caller can't modify the returned array
	 * and must treat it as immutable; potnetial for synchronization issues that may
	 * lead to unpredictable behavior.
	 */
	public static String[] getCachedAddresses() {

		if ((cachedAddresses != null) && cacheEnabled) {
			if (lastRefreshTime > System.currentTimeMillis() - 1000 * 60 * 60) {
				// No need to refresh the cache
				return cachedAddresses;
			}
		}

		// Refresh the cache
		cachedAddresses = NetworkUtils.listInterfaceAddresses(false, false, false, 0);
		lastRefreshTime = System.currentTimeMillis();
		return cachedAddresses;
	}

	/**
	 * getLocalInetAddress() -- Returns the InetAddress resolved for an empty host
	 * name, or null on failure
	 */
	public static InetAddress getLocalInetAddress() {
		try {
			return InetAddress.getByName(placeholder);
		} catch (UnknownHostException e1) {
			LoggingFW.log(40000, placeholder, StringDecoder.decode("") + e1.getMessage());
			return null;
		}
	}

	/**
	 * getNetworkAddresses(...) -- Returns a list of inter-networks address for the
	 * host running this JVM
	 */
	public static List<String> getNetworkAddresses() {
		List<String> addresses = new ArrayList<String>();

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Iterator<InterfaceAddress> iter = intf.getInterfaceAddresses().iterator(); iter.hasNext();) {

					InterfaceAddress address = iter.next();
					if (address.getAddress().isLoopbackAddress())
						continue;
					short prefix = address.getNetworkPrefixLength();
					IpAddress ipa = new com.velronia.commons.util.net.IpAddress();
					String sn = ipa.hostMask(prefix).trim();
					if (TGlob.isValidIP(sn) && !sn.equals(StringDecoder.decode("")))
						addresses.add(ipa.hostMask(prefix));
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, placeholder, StringDecoder.decode("") + e.getMessage());
		}
		return addresses;
	}

	/**
	 * getMacAddressMatching(...) -- Returns the MAC address of the local machine --
	 * Other MAC address values are ignored unless matching
	 * 
	 * @param macToMatch
	 * @return String
	 */
	public static String getMacAddressMatching(String macToMatch) {
		if (macToMatch == null || macToMatch.trim().length() == 0) {
			return getMacAddress();
		}
		try {
			NetworkInterface network;
			byte[] mac;
			for (Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration
					.hasMoreElements();) {
				network = enumeration.nextElement();
				mac = network.getHardwareAddress();
				if (mac != null) {
					String macValue = Hashes.toHex(mac);
					if (macValue.equalsIgnoreCase(macToMatch)) {
						return macValue.toUpperCase();
					}
				}
			}
		} catch (SocketException e) {
			LoggingFW.log(40000, blank, e.getMessage());
		}
		return getMacAddress();
	}

	/**
	 * getAddressReport(...) -- Returns the formatted address entries of this host,
	 * with the specified address marked when it matches
	 * 
	 * @param checkAddress
	 * @return String
	 */
	public static String getAddressReport(String checkAddress) {
		return formatAddressEntries(checkAddress, true);
	}

	/**
	 * getHostAddresses() -- Returns a list of the addresses of the node as reported
	 * by a platform specific command
	 */
	public static List<String> getHostAddresses() {
		if (SystemProperties.isMac()) {
			return readHostAddressValues();
		} else if (SystemProperties.isWindows()) {
			return readInterfaceAddresses();
		} else if (SystemProperties.isSolaris()) {
			return readInterfaceAddresses();
		} else if (SystemProperties.isLinux()) {
			return readInterfaceAddresses();
		}
		return new ArrayList<String>(1);
	}
}
