package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.IpAddressMatcher;
import com.velronia.commons.net.SubnetInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

/**
 * This class - well, it is not really a class but more like a library - has
 * many methods related to IP addresses.
 */
public class IpAddress {

	private static final String	EMPTY	= "";	//$NON-NLS-1$

	/**
	 * Convert IP address in the form xxx.xxx.xxx.xxx (dotted decimal) to a long
	 * value. The IP address may or may not end with the prefix.
	 * 
	 * @param sIpAddr
	 * @return long
	 * @throws InvalidInputException
	 *             when the input is not a IP Address in the dotted decimal
	 *             format
	 */
	public static long ipToLong(String sIpAddr) throws InvalidInputException {

		if (sIpAddr == null || sIpAddr.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		if (sIpAddr.contains(StringDecoder.decode(""))) {

			sIpAddr = sIpAddr.replace('*', '0');

			if (!TGlob.isValidIP(sIpAddr)) {
				sIpAddr += StringDecoder.decode("");		//$NON-NLS-1$
			}
			if (!TGlob.isValidIP(sIpAddr)) {
				sIpAddr += StringDecoder.decode("");		//$NON-NLS-1$
			}
			if (!TGlob.isValidIP(sIpAddr)) {
				sIpAddr += StringDecoder.decode("");		//$NON-NLS-1$
			}

			if (!TGlob.isValidIP(sIpAddr)) {
				throw new InvalidInputException(StringDecoder.decode(""));
			}
		}

		if (sIpAddr.indexOf('/') > 0) {
			sIpAddr = sIpAddr.substring(0, sIpAddr.indexOf('/'));
		}
		sIpAddr = sIpAddr.trim();

		final StringTokenizer st = new StringTokenizer(sIpAddr, IpAddress.EMPTY);
		int i;
		long ipAddrLong = 0;

		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		for (i = 3; i >= 0; i--) {
			final String s = st.nextToken();

			final double da = Long.parseLong(s) * Math.pow(256.0, i);
			ipAddrLong += da;
		}

		return ipAddrLong;
	}

	/**
	 * Expands a host name with wildcard in it and returns the network address
	 * 
	 * @param host
	 *            the host name
	 * @param clear
	 *            if rule should be translated to full wildcard
	 * @return the netmask
	 */
	public static String expandHost(final String host, final boolean clear) {
		if (host == null) {
			return null;
		}

		// First check for wildcard '*' at the rear
		if (host.endsWith(StringDecoder.decode(""))) {		//$NON-NLS-1$
			final TokenHolder dl = new TokenHolder(host.substring(0, host.length() - 1), '.', true);
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; i++) {
				if (i > 0) {
					sb.append(IpAddress.EMPTY);
				}
				final String s = dl.get(i);

				// If empty -- plain empty or space
				if (s.isEmpty()) {
					if (clear) {
						sb.append(IpAddress.EMPTY);
					} else {
						sb.append(StringDecoder.decode("")); //$NON-NLS-1$
					}
				} else { // else not empty
					sb.append(s);
				}

			}
			return sb.toString();
		}

		// Handle the prefix
		if (host.indexOf('/') > 0) {
			try {
				final SubnetInfo inf = new SubnetInfo(host);
				inf.setInclusive(true);
				final SubnetInfo.Range info = inf.getInfo();
				if (clear) {
					return info.toClearedString();
				}

				return info.toExpandedString();

			} catch (final Exception e) {
				LoggingFW.log(40000, IpAddress.EMPTY, StringDecoder.decode("") + host + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return IpAddress.EMPTY;
			}
		}

		return host;
	}

	/**
	 * Inverts the value and keeps only its lower 32 bits
	 * 
	 * @param p
	 * @return the inverted 32 bit value
	 */
	private long invert(final long p) {
		long val = p;
		val = ~val;
		val &= 0xFFFFFFFFL;
		return val;
	}

	public String hostMask(final int prefix) {
		return IpAddress.longToIp(netmaskFromPrefix(prefix));
	}

	private long and(final long i1, final long i2) {
		return i1 & i2;
	}

	/**
	 * If host or hostRule is null, returns false.<br>
	 * (1) hostRule has wildcard (*) at the rear: Only checks if the
	 * wildcard-less portion matches the start of the host name.<br>
	 * (2) If a system property selects it, IpAddressMatcher does the
	 * compare.<br>
	 * (3) hostRule has no prefix: IPv6 rules are compared as IPv6 addresses,
	 * all others are compared ignoring case.<br>
	 * (4) hostRule has prefix (192.120.23.12/ 32 for e.g.): Uses
	 * SubnetInfo resolve() method<br>
	 * 
	 * @param host
	 * @param hostRule
	 * @return
	 */
	public static boolean matchesHost(final String host, final String hostRule) {
		if (hostRule == null || host == null) {
			return false;
		}

		try {
			// First check for wildcard '*' at the rear
			if (hostRule.endsWith(StringDecoder.decode(""))) {
				final String h2 = hostRule.substring(0, hostRule.indexOf('*'));
				return host.startsWith(h2);
			}

			// Java Based IP Address Comparisons
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				final IpAddressMatcher am = new IpAddressMatcher(hostRule);
				return am.matches(host);
			}
			// Hand Grown IP Address Comparisons

			if (hostRule.indexOf('/') <= 0) { // Without '/' we don't handle
												// prefixes
				if (TGlob.isValidIPv6(hostRule)) {
					return TGlob.areTwoIPv6AddressesSame(host, hostRule);
				}

				// All other forms
				return host.equalsIgnoreCase(hostRule);

			} // Now we know rule has format of: 192.120.23.12/32

			try {
				final SubnetInfo inf = new SubnetInfo(hostRule);
				inf.setInclusive(true);
				final SubnetInfo.Range info = inf.getInfo();
				return info.resolve(host);
			} catch (final Exception e) {
				LoggingFW.log(40000, IpAddress.EMPTY, StringDecoder.decode("") + hostRule + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return false;
			}

		} catch (final IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Given an IP address in dotted decimal form and a network prefix,
	 * returns the address just below the broadcast address of its subnet
	 * 
	 * @param ip
	 * @param prefix
	 * @return
	 */
	public String previousAddress(final String ip, final int prefix) {
		if (prefix == 32) {
			return ip;
		}

		try {
			final long netmask = netmaskFromPrefix(prefix);

			final long all = invert(netmask);
			final long nwLong = IpAddress.ipToLong(ip);

			final long nextNet = nwLong | all;
			final long nextNa = nextNet - 1;

			return IpAddress.longToIp(nextNa);
		} catch (final InvalidInputException e) {
			return StringDecoder.decode("");
		}

	}

	private String andAddresses(final String a1, final String a2) {
		try {
			final long a1Long = IpAddress.ipToLong(a1);
			final long a2Long = IpAddress.ipToLong(a2);
			final long l = this.and(a1Long, a2Long);
			return IpAddress.longToIp(l);
		} catch (final InvalidInputException e) {
			return StringDecoder.decode("");//$NON-NLS-1$
		}
	}

	/**
	 * Resolves a host to its IPv4 address.
	 * 
	 * @param host
	 * @return IPv4 address, or null for IPv6 or unknown hosts. Example:
	 *         toIPv4Address("localhost") -> "127.0.0.1"
	 */
	public static String toIPv4Address(final String host) {
		try {
			final InetAddress addr = InetAddress.getByName(host);
			if (addr instanceof Inet6Address) {
				return null;
			}
			if (addr instanceof Inet4Address) {
				return addr.getHostAddress();
			}
			return null;
		} catch (final UnknownHostException e) {
			return null;
		}
	}

	private String complementAddress(final String addr) {
		try {
			long l = IpAddress.ipToLong(addr);
			l = invert(l);
			final String s = IpAddress.longToIp(l);
			return s;
		} catch (final InvalidInputException e) {
			return IpAddress.EMPTY;
		}
	}

	/**
	 * Given an IP address in dotted decimal form and a network prefix,
	 * returns the address just above the network address of its subnet
	 * 
	 * @param ip
	 * @param prefix
	 * @return
	 */
	public String nextAddress(final String ip, final int prefix) {
		if (prefix == 32) {
			return ip;
		}

		try {
			final long nwLong = IpAddress.ipToLong(ip);
			final long netmask = netmaskFromPrefix(prefix);

			final long nwByMask = and(nwLong, netmask);
			final long nextNa = nwByMask + 1;

			return IpAddress.longToIp(nextNa);
		} catch (final InvalidInputException e) {
			return StringDecoder.decode("");
		}

	}

	/**
	 * Given a start IP address in dotted dotted decimal form and a network
	 * prefix, returns the broadcast address for that subnet.
	 * 
	 * @param ip
	 * @param prefix
	 * @return
	 */
	public String broadcastAddress(final String ip, final int prefix) {
		try {
			final long netmask = netmaskFromPrefix(prefix);
			final long all = invert(netmask);
			final long nwLong = IpAddress.ipToLong(ip);
			final long ba = nwLong | all;
			return IpAddress.longToIp(ba);
		} catch (final Exception e) {
			return StringDecoder.decode("");
		}

	}

	/**
	 * Returns the network address given a subnet mask and the IP address. This
	 * is done by clearing all the host bits.
	 * 
	 * @param ip
	 * @param prefix
	 * @return
	 */
	public String networkAddress(final String ip, final int prefix) {
		final String hostMask = hostMask(prefix);
		final String nwAddr = andAddresses(ip, hostMask);
		return nwAddr;
	}

	/**
	 * counts the number of IP addresses in a network given a network address
	 * and netmask prefix
	 * 
	 * @param sNwAddr
	 * @param nNetmaskPrefix
	 * @return count. returns zero if the network address is invalid.
	 */
	public long countAddresses(final String sNwAddr, final int nNetmaskPrefix) {

		final String first = nextAddress(sNwAddr, nNetmaskPrefix);
		final String last = previousAddress(sNwAddr, nNetmaskPrefix);

		try {
			final long id1 = IpAddress.ipToLong(last);
			final long id2 = IpAddress.ipToLong(first);
			return id1 - id2 + 1;
		} catch (final InvalidInputException e) {
			return 0;
		}
	}

	public String binaryToDotted(final String binary) {
		if (binary == null || binary.length() != 32) {
			return StringDecoder.decode("");
		}

		final StringBuffer dotted = new StringBuffer(20);
		dotted.append(Integer.parseInt(binary.substring(0, 8), 2)).append(IpAddress.EMPTY).append(Integer.parseInt(binary.substring(8, 16), 2))
				.append(IpAddress.EMPTY).append(Integer.parseInt(binary.substring(16, 24), 2)).append(IpAddress.EMPTY)
				.append(Integer.parseInt(binary.substring(24, 32), 2));

		return dotted.toString();
	}

	/**
	 * Creates a 32 bit netmask with the top prefix bits on and the rest off.
	 * 
	 * @param prefix
	 *            the prefix that must be between 1 and 32
	 * @return the netmask, or 0 for an invalid prefix
	 */
	public long netmaskFromPrefix(final int prefix) {
		long netmask = 0;
		if (prefix > 32 || prefix <= 0) {
			return 0;
		}

		netmask = 0xFFFFFFFFL;
		netmask <<= 32 - prefix;

		netmask &= 0xFFFFFFFFL;

		return netmask;
	}

	/**
	 * Converts dotted decimal format to binary format.
	 * 
	 * @param dotted
	 * @param delimiter
	 * @return
	 */
	public String dottedToBinary(final String dotted, final String delimiter) throws InvalidInputException {
		if (dotted == null || dotted.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		final StringTokenizer st = new StringTokenizer(dotted, IpAddress.EMPTY);
		int i;
		String binary = IpAddress.EMPTY;

		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		try {
			for (i = 0; i < 4; i++) {
				final String s = st.nextToken();
				final int value = Integer.parseInt(s);

				if (i == 3) {
					binary += TGlob.padStringR(Integer.toBinaryString(value), 8, '0');
				} else {
					binary += TGlob.padStringR(Integer.toBinaryString(value), 8, '0') + delimiter;
				}
			}
		} catch (final Exception c) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		return binary;
	}

	/**
	 * Converts a network prefix to the dotted subnet mask.
	 * 
	 * @param prefix
	 * @return
	 */
	public String prefixToMaskString(final int prefix) {
		if (prefix > 32 || prefix <= 0) {
			return prefix + StringDecoder.decode("");		//$NON-NLS-1$
		}

		final String hostMask = this.hostMask(prefix);
		final String netMask = complementAddress(hostMask);
		return netMask;
	}

	/**
	 * Splits off a port (such as :30), resolves the host to an IP address and
	 * appends the port again. For example, for host.example:30 the ":30" part
	 * is kept aside while the host is resolved; here 30 indicates a port
	 * 
	 * @param smtpHostPort
	 * @return
	 */
	public String normalizeAddress(final String smtpHostPort) {
		if (smtpHostPort == null) {
			return null;
		}
		String host = smtpHostPort;
		String port = IpAddress.EMPTY;
		if (TGlob.getCharCount(smtpHostPort, ':') == 1) {
			final int idx = smtpHostPort.indexOf(':');
			port = smtpHostPort.substring(idx);
			host = smtpHostPort.substring(0, idx);
		}

		if (TGlob.isValidIP(host, true)) {
			return host + port;
		}

		if (host.indexOf(',') > 0) {
			final List<String> list = TGlob.csvToList(host);
			final int r = TGlob.getARandomInt(0, list.size() - 1);
			final String selected = list.get(r);
			return selected + port;
		}

		if (TGlob.getCharCount(host, ':') > 1) {
			// IPV6 address
			return host;
		}

		final String ip = DnsResolver.getInstance().lookupName(null, host);
		if (!TGlob.isValidIP(ip)) {
			return host + port;
		}
		return ip + port;

	}

	/**
	 * Converts a long value to the following form: xxx.xxx.xxx.xxx. Grabs the
	 * lower 4 bytes. Returns a fallback value if the long cannot be converted
	 * into an IP address
	 *
	 */
	public static String longToIp(final long l) {
		if (l == 0) {
			return StringDecoder.decode("");
		}

		String hex = Long.toHexString(l);
		hex = TGlob.padStringR(hex, 8, '0');
		if (hex.length() != 8) {
			return StringDecoder.decode("");
		}
		final StringBuffer dotted = new StringBuffer(20);
		dotted.append(Integer.parseInt(hex.substring(0, 2), 16)).append(IpAddress.EMPTY).append(Integer.parseInt(hex.substring(2, 4), 16))
				.append(IpAddress.EMPTY).append(Integer.parseInt(hex.substring(4, 6), 16)).append(IpAddress.EMPTY)
				.append(Integer.parseInt(hex.substring(6, 8), 16));
		return dotted.toString();
	}

	/**
	 * Remove the last octet of an IP address. For example: 192.120.34.21
	 * becomes 192.120.34.x
	 * 
	 * @param sIpAddr
	 * @return long
	 * @throws InvalidInputException
	 *             when the input is not a IP Address in the dotted decimal
	 *             format
	 */
	public static long ipPrefixToLong(String sIpAddr) throws InvalidInputException {

		if (sIpAddr == null || sIpAddr.length() == 0) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		sIpAddr = sIpAddr.trim();

		final StringTokenizer st = new StringTokenizer(sIpAddr, IpAddress.EMPTY);
		int i;
		long ipAddrLong = 0;

		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.decode(""));		//$NON-NLS-1$
		}

		for (i = 3; i >= 1; i--) {
			final String s = st.nextToken();
			final double da = Long.parseLong(s) * Math.pow(256.0, i);
			ipAddrLong += da;
		}

		return ipAddrLong;
	}
}
