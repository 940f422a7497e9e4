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
	private static final boolean cacheEnabled = System.getProperty(StringDecoder.decode(""),
			StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
	private static final String emptyValue = "";
	private static String[] cachedAddresses = null;
	private static final String emptyText = "";
	private static long cacheTimestamp = 0L;

	public static long ipToLong(String ipAddress) {
		CommandLine cmd = new CommandLine(ipAddress, StringDecoder.decode(""));
		return 16777216L * Long.parseLong(cmd.getToken(0)) + 65536L * Long.parseLong(cmd.getToken(1))
				+ 256L * Long.parseLong(cmd.getToken(2)) + Long.parseLong(cmd.getToken(3));
	}

	/**
	 * <p>
	 * Returns the IP addresses of all of the network interfaces.
	 * </p>
	 * <p>
	 * Contrary to what the name of the method may suggest, the actual lookup of
	 * the address is not performed every time this method is called.
	 * </p>
	 * <p>
	 * Instead, when this method is called, it calls the listInterfaceAddresses()
	 * method for the first time and caches the result. When this method is
	 * called another time, caching is enabled by a system property and the cache
	 * has not expired (one (1) hour), cached addresses are returned.
	 * </p>
	 * 
	 * @return IP addresses of this computer
	 */
	public static String[] getLocalAddresses() {
		if (cachedAddresses == null || !cacheEnabled || cacheTimestamp <= System.currentTimeMillis() - 3600000L) {
			cachedAddresses = listInterfaceAddresses(false, false, false, 0);
			cacheTimestamp = System.currentTimeMillis();
		}

		return cachedAddresses;
	}

	/**
	 * Returns the local host name, or an empty string if it cannot be obtained
	 * 
	 * @param printStackTrace
	 *            indicates if an exception should be logged
	 */
	public static String getLocalHostName(boolean printStackTrace) {
		String str = "";

		try {
			str = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			if (printStackTrace) {
				LoggingFW.log(40000, emptyValue, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}

		return str;
	}

	/**
	 * <p>
	 * This method is exactly same as getLocalHostName(false).
	 * </p>
	 */
	public static String getHostName2() {
		return getLocalHostName(false);
	}

	/**
	 * Runs a system command and returns the values that follow the colon on the
	 * matching lines of its output.
	 * 
	 * @return list of values. If the command fails or prints nothing, an empty
	 *         list is returned.
	 */
	private static List<String> readDnsServersAfterColon() {
		ProcessRunner proc = new ProcessRunner();
		StringBuffer output = new StringBuffer();
		int exitCode = proc.runCapture(StringDecoder.decode(""), output, null);

		if (exitCode >= 0 && output.length() != 0) {
			List<String> list = new ArrayList<String>();
			LineNumberReader reader = new LineNumberReader(new StringReader(output.toString()));

			while (true) {
				String line = null;

				try {
					line = reader.readLine();
				} catch (Exception e) {
					LoggingFW.log(40000, emptyValue,
							new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
					continue;
				}

				try {
					int index;

					if (line == null) {
						break;
					}

					if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0
							&& (index = line.indexOf(':')) > 0) {
						line = line.substring(index + 1).trim();
						list.add(line);
					}
				} catch (Exception e) {
					LoggingFW.log(40000, "",
							new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}

			return list;
		} else {
			return new ArrayList(1);
		}
	}

	/**
	 * <p>
	 * This method verifies that the parameter is a local address. It returns 'true'
	 * if it is and 'false' if it is not.
	 * </p>
	 * 
	 * @return true if the address is a local address
	 */
	public static boolean isLocalAddress(String IPAddress) {
		if (IPAddress == null || IPAddress.trim().length() < 1) {
			return false;
		}

		// Drop the scope ID
		int index = IPAddress.indexOf('%');
		if (index > 0) {
			IPAddress = IPAddress.substring(0, index);
		}

		/*
		 * Check if this address is one of the pre-defined local addresses.
		 */
		try {
			InetAddress addr = InetAddress.getByName(IPAddress);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException ex) {
			return false;
		}

		/*
		 * An empty address or one with a known local prefix is a local address
		 */
		if (IPAddress.equals(emptyValue) || IPAddress.startsWith(StringDecoder.decode(""))) {
			return true;
		}

		// ----------------------------------------------------------------------
		// Get the local addresses
		// ----------------------------------------------------------------------
		String addresses[] = getLocalAddresses();
		if (addresses == null) {
			return false;
		}

		for (int i = 0; i < addresses.length; i++) {
			// Direct comparison
			if (addresses[i].equals(IPAddress)) {
				return true;
			}

			// Look for scope IDs
			int indexPerc;
			String s;

			// Scope ID found
			if (addresses[i].indexOf(':') >= 0 && (indexPerc = addresses[i].indexOf('%')) > 0) {
				s = addresses[i].substring(0, indexPerc);

				if (s.equalsIgnoreCase(IPAddress)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first valid address if one exists, otherwise, returns an empty
	 * string.
	 * 
	 * <p>
	 * This address will not be an IPv6 address.
	 * </p>
	 */
	public static String getFirstValidAddress() {
		String addresses[] = listInterfaceAddresses(true, true, true, 1);
		if (addresses == null) {
			return "";
		}

		for (int i = 0; i < addresses.length; i++) {
			if (FileUtil.isValidAddress(addresses[i])) {
				return addresses[i];
			}
		}

		return "";
	}

	/**
	 * Returns a string built from the addresses of this computer.
	 * 
	 * @param fullyQualifiedAddress
	 *            If it is found in the list of addresses, its entry is written
	 *            differently. If it is not found, it is appended at the end.
	 * @param IncludeProtocol
	 *            if 'true', a leading entry is written first, which depends on
	 *            whether <code>fullyQualifiedAddress</code> is empty.
	 */
	public static String formatAddresses(final String fullyQualifiedAddress, final boolean IncludeProtocol) {
		boolean match = false;
		String addrs[] = getLocalAddresses();
		StringBuffer buffer = new StringBuffer(512);

		if (IncludeProtocol) {
			if (fullyQualifiedAddress == null || fullyQualifiedAddress.trim().length() == 0) {
				buffer.append(StringDecoder.decode(""));
				match = true;
			} else {
				buffer.append(StringDecoder.decode(""));
			}
		}

		if (addrs != null) {
			for (int i = 0; i < addrs.length; i++) {
				if (fullyQualifiedAddress != null && addrs[i].equals(fullyQualifiedAddress)) {
					buffer.append(StringDecoder.decode(""))
							.append(addrs[i]).append(StringDecoder.decode("")).append(addrs[i])
							.append(StringDecoder.decode(""));
					match = true;
				} else {
					buffer.append(StringDecoder.decode(""))
							.append(addrs[i]).append(StringDecoder.decode("")).append(addrs[i])
							.append(StringDecoder.decode(""));
				}
			}
		}

		if (!match && fullyQualifiedAddress != null) {
			buffer.append(StringDecoder.decode(""))
					.append(fullyQualifiedAddress).append(StringDecoder.decode(""))
					.append(fullyQualifiedAddress).append(StringDecoder.decode(""));
		}

		return buffer.toString();
	}

	/**
	 * <p>
	 * Finds the hardware address of this computer.
	 * </p>
	 * 
	 * <p>
	 * This finds the hardware address that matches the input parameter.
	 * </p>
	 * 
	 * <p>
	 * If this hardware address is not found, the result of getFirstMacAddress() is
	 * returned.
	 * </p>
	 * 
	 * @param likeMe
	 *            find addresses that match this address, ignoring case.
	 * @return the matching hardware address in upper case, else the result of
	 *         getFirstMacAddress().
	 */
	public static String findHardwareAddress(final String likeMe) {
		byte[] hardwareAddress = null;

		if (likeMe == null || likeMe.trim().length() == 0) {
			return getFirstMacAddress();
		}

		try {
			Enumeration<NetworkInterface> enumer = NetworkInterface.getNetworkInterfaces();
			while (enumer.hasMoreElements()) {
				NetworkInterface ni = enumer.nextElement();
				if ((hardwareAddress = ni.getHardwareAddress()) != null) {
					String s = HashUtil.toHexString(hardwareAddress);

					if (s.equalsIgnoreCase(likeMe)) {
						return s.toUpperCase();
					}
				}
			}
		} catch (SocketException ex) {
			LoggingFW.log(40000, emptyValue, ex.getMessage());
		}

		return getFirstMacAddress();
	}

	/**
	 * <p>
	 * Returns the IP addresses of all of the network interfaces. If
	 * <code>ignoreLoopback</code> is 'true', then the loopback interface is ignored.
	 * If <code>ignoreIfDown</code> is 'true', then addresses of network interfaces
	 * that are currently inactive are ignored. IPv6 address is of the format
	 * 'fe80::6578:2426:4222:b79a%10'. Part of the address after the % is the scope
	 * id.
	 * </p>
	 * 
	 * @param ignoreLoopback
	 *            set to 'true' to ignore loopback addresses
	 * @param ignoreIfDown
	 *            set to 'true' to ignore addresses of inactive network interfaces
	 * @param ignorePointToPoint
	 *            set to 'true' to ignore addresses of network interfaces that are
	 *            configured to be point to point
	 * @param addrType
	 *            set to '1' to get IPv4 addresses, '2' to get IPv6 addresses, any
	 *            other value for both
	 * @return a string array of addresses of this computer, or null if the
	 *         network interfaces cannot be read.
	 */
	public static String[] listInterfaceAddresses(boolean ignoreLoopback, boolean ignoreIfDown, boolean ignorePointToPoint,
			int addrType) {
		Enumeration<NetworkInterface> enumInterfaces = null;
		NetworkInterface theInterface = null;
		Enumeration<InetAddress> enumInetAddrs = null;

		List<String> list = new ArrayList<String>(10);

		try {
			enumInterfaces = NetworkInterface.getNetworkInterfaces();

			InetAddress inetAddr;
			while (enumInterfaces.hasMoreElements()) {
				theInterface = enumInterfaces.nextElement();

				enumInetAddrs = theInterface.getInetAddresses();

				// ------------------------------------------------------------------
				// Skip the interfaces the caller asked to ignore
				// ------------------------------------------------------------------
				if (theInterface.isLoopback() && ignoreLoopback) {
					continue;
				}

				if (!theInterface.isUp() && ignoreIfDown) {
					continue;
				}

				if (theInterface.isPointToPoint() && ignorePointToPoint) {
					continue;
				}

				while (enumInetAddrs.hasMoreElements()) {
					inetAddr = enumInetAddrs.nextElement();

					// IPv4 address
					if (addrType == 1) {
						if (inetAddr instanceof Inet4Address) {
							list.add(inetAddr.getHostAddress());
						}
					}
					// IPv6 address
					else if (addrType == 2) {
						if (inetAddr instanceof Inet6Address) {
							list.add(inetAddr.getHostAddress());
						}
					}
					// ----------------------------------------------------------
					// All addresses were requested
					// ----------------------------------------------------------
					else {
						list.add(inetAddr.getHostAddress());
					}
				}
			}
		} catch (SocketException ex) {
			return null;
		}

		String[] retVal = new String[1];

		return list.toArray(retVal);
	}

	/**
	 * Checks if the address is a private IP address
	 * 
	 * @return true if it is a private address
	 */
	public static boolean isPrivateAddress(String address) {
		if (address == null || address.trim().length() == 0) {
			return false;
		}

		if (address.toLowerCase().startsWith(StringDecoder.decode(""))) {
			return true;
		}

		/*
		 * Check if this address is one of the pre-defined local addresses.
		 */
		try {
			InetAddress addr = InetAddress.getByName(address);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException ex) {
			// No match -- distinct possibility -- not an error
			return false;
		}

		/*
		 * Addresses with either of these prefixes count as private
		 */
		if (address.startsWith(StringDecoder.decode("")) || address.startsWith(StringDecoder.decode(""))) {
			return true;
		}

		// ----------------------------------------------------------------------
		// RANGE CHECK
		// ----------------------------------------------------------------------
		try {
			final long rangeStart = ipToLong(StringDecoder.decode(""));
			final long rangeEnd = ipToLong(StringDecoder.decode(""));

			long value = ipToLong(address);

			if (rangeStart <= value && rangeEnd >= value) {
				return true;
			}
		} catch (Throwable ex) {
			// It may not be an IPv4 address
		}

		return false;
	}

	/**
	 * Returns the loop back address.
	 * 
	 * @return null if an error occurs else InetAddress
	 */
	public static InetAddress getLoopbackAddress() {
		try {
			return InetAddress.getByName("");
		} catch (UnknownHostException ex) {
			LoggingFW.log(40000, emptyValue,
					new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
		}

		return null;
	}

	public static void main(String args[]) {
		getLocalAddresses();
	}

	/**
	 * Returns the hardware address, in upper case, of the first interface that is
	 * up, is not a loopback, point to point or virtual interface, and has a
	 * hardware address.
	 * 
	 * @return an empty string if no such address is found or an error occurs
	 */
	public static String getFirstMacAddress() {
		String address = emptyText;

		Enumeration<NetworkInterface> en;
		byte[] byt = null;

		try {
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface current = en.nextElement();
				if (current.isLoopback()) {
					LoggingFW.log(10000, emptyValue, new StringBuilder(StringDecoder.decode("")).append(current.getName()).append(StringDecoder.decode("")).toString());
					continue;
				}

				
				// Ignore P2P (Point to Point) addresses
				if (current.isPointToPoint()) {
					LoggingFW.log(10000, emptyValue, new StringBuilder(StringDecoder.decode("")).append(current.getName()).append(StringDecoder.decode("")).toString());
					continue;
				}
				// ignore inactive network interfaces 
				if (!current.isUp()) {
					LoggingFW.log(10000, emptyValue, new StringBuilder(StringDecoder.decode("")).append(current.getName()).append(StringDecoder.decode("")).toString());
					continue;
					
				}

				// ignore virtual network interfaces
				if (current.isVirtual()) {
					LoggingFW.log(10000, emptyValue, new StringBuilder(StringDecoder.decode("")).append(current.getName()).append(StringDecoder.decode("")).toString());
					continue;
				}

				if ((byt = current.getHardwareAddress()) != null) {
					address = HashUtil.toHexString(byt).toUpperCase();
					break;
				}
			}
		} catch (SocketException ex) {
			LoggingFW.log(40000, emptyValue, ex.getMessage());
		}

		return address;
	}

	/**
	 * Same as formatAddresses(fullyQualifiedAddress, true).
	 * 
	 * @param fullyQualifiedAddress
	 *            If it is found in the list of addresses, its entry is written
	 *            differently. If it is not found, it is appended at the end.
	 */
	public static String formatAddressList(final String fullyQualifiedAddress) {
		return formatAddresses(fullyQualifiedAddress, true);
	}

	/**
	 * <p>
	 * Returns list of &quot;netmasks&quot;. For each entry in this list, there are
	 * as many network masks as there are IP addresses in the system. For example:
	 * 255.255.255.128 255.255.255.0 255.255.255.0
	 * </p>
	 * <p>
	 * It uses the methods NetworkInterface.getNetworkInterfaces() and
	 * NetworkInterface.getInterfaceAddresses()
	 * </p>
	 * 
	 * @return An empty list in case no interfaces are found
	 */
	public static List<String> getNetmasks() {
		List<String> list = new ArrayList<String>();

		Enumeration<NetworkInterface> nics;

		try {
			nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				Iterator<InterfaceAddress> list2 = nics.nextElement().getInterfaceAddresses().iterator();
				while (list2.hasNext()) {
					InterfaceAddress address = list2.next();
					if (address.getAddress().isLoopbackAddress()) {
						continue;
					}
					
					short prefix = address.getNetworkPrefixLength();

					IpAddressUtils util = new IpAddressUtils();
					String s = util.getNetmaskString(prefix).trim();

					if (!FileUtil.isValidAddress(s) || s.equals(StringDecoder.decode(""))) {
						continue;
					}

					list.add(util.getNetmaskString(prefix));
				}
			}
		} catch (Exception e) {
			LoggingFW.log(40000, emptyValue,
					new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		return list;
	}

	/**
	 * <p>
	 * Returns list of DNS servers obtained from parsing output from certain
	 * commands of the underlying OS.
	 * </p>
	 * 
	 * @return An empty list in case no DNS servers are found.
	 */
	public static List<String> getDnsServers() {
		if (OsDetector.isCategoryZero()) {
			return readDnsServersAfterColon();

		} else if (OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			return readDnsServersSecondToken();

		} else if (OsDetector.isCategoryOne()) {
			return readDnsServersSecondToken();

		} else {
			return new ArrayList(1);
		}
	}

	/**
	 * <p>
	 * Runs a system command and, for each matching line of its output, returns the
	 * second space separated token if it is a valid address.
	 * </p>
	 * 
	 * @return list of values. If the command fails or prints nothing, an empty
	 *         list is returned.
	 */
	private static List<String> readDnsServersSecondToken() {
		ProcessRunner proc = new ProcessRunner();
		StringBuffer output = new StringBuffer();
		int exitCode = proc.captureOutput(new String[] { StringDecoder.decode(""), StringDecoder.decode("") }, output, null);

		if (exitCode >= 0 && output.length() != 0) {
			List<String> list = new ArrayList<String>();
			LineNumberReader reader = new LineNumberReader(new StringReader(output.toString()));

			while (true) {
				String line = null;

				try {
					line = reader.readLine();
				} catch (Exception e) {
					LoggingFW.log(40000, emptyValue,
							new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
					continue;
				}

				try {
					if (line == null) {
						break;
					}

					if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0 || line.indexOf(StringDecoder.decode("")) >= 0) {

						CommandLine cmd = new CommandLine(line, " ");
						if (!FileUtil.isValidAddress(cmd.getToken(1))) {
							continue;
						}

						if (cmd.getToken(1).equals(StringDecoder.decode(""))) {
							continue;
						}

						list.add(cmd.getToken(1));
					}
				} catch (Exception e) {
					LoggingFW.log(40000, "",
							new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
			}

			return list;
		} else {
			return new ArrayList(1);
		}
	}

}
