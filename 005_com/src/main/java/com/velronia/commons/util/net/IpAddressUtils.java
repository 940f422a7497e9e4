package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.AddressMatcher;
import com.velronia.commons.net.AddressRange;
import com.velronia.commons.net.CidrNotation;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Methods to perform conversions and transformations on IP addresses. Examples include applying a netmask to an IP, returning the IP
 * address that represent the start and/or end of an IP subnet range, etc.
 *
 */
public class IpAddressUtils {

	private static final String NO_TEXT = "";

	/**
	 * Returns (as String) the netmask (in dotted format) that corresponds to the supplied CIDR. For exmaple, the netmask for CIDR of 24
	 * is "255.255.255.0"
	 *
	 * @param chosenCIDR
	 *            short & int, CIDR
	 * @return String, netmask in dotted format
	 */
	public String prefixToNetmaskString(final int chosenCIDR) {
		return formatAddress(prefixToNetmask(chosenCIDR));
	}

	/**
	 * Given a host name returns the raw IP address. An optional port in the form HOST:PORT is kept and appended to the result.
	 *
	 * A comma separated list of hosts is also accepted; one of them is picked at random and returned without a lookup.
	 *
	 * An IP address is returned as-is. When the IP cannot be determined, the host name is returned as-is.
	 *
	 * @param addr
	 *            host, IP address or comma separated list of hosts
	 * @return A String, a raw IP address if any, or the addr parameter as-is
	 */
	public String normalizeHost(final String addr) {

		if (addr == null) {
			return null;
		}

		String port = NO_TEXT;

		String tempHost = addr;
		if (CommonUtil.countChar(tempHost, ':') == 1) {
			final int p = tempHost.indexOf(':');
			port = tempHost.substring(p);
			tempHost = tempHost.substring(0, p);
		}

		if (CommonUtil.isValidIp(tempHost, true)) {
			return tempHost + port;
		}

		if (tempHost.indexOf(',') > 0) { // when the server part is a CSV list
			final List<String> list = CommonUtil.splitAndTrim(tempHost, ",");
			return list.get(CommonUtil.randomIntInRange(0, list.size() - 1)) + port;
		}

		// more than one colon: not a HOST:PORT pair
		if (CommonUtil.countChar(tempHost, ':') > 1) {
			return tempHost;
		}

		final DnsLookup dns = DnsLookup.getInstance();
		final String rawAddr = dns.lookupHost(null, tempHost);
		return CommonUtil.isValidIp(rawAddr, false) ? rawAddr + port : tempHost + port;
	}

	/**
	 * Formats long to IP address
	 *
	 * @param addr
	 *            an address formatted as long
	 * @return String, IP address in XX.XX.XX.XX format
	 */
	public static String formatAddress(final long addr) {
		if (addr == 0) {
			return StringDecoder.xorDecode("");
		}

		String out = CommonUtil.padLeft(Long.toHexString(addr), 8, '0');
		if (out.length() != 8) {
			return StringDecoder.xorDecode("");
		}

		final StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(out.substring(0, 2), 16)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(out.substring(2, 4), 16)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(out.substring(4, 6), 16)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(out.substring(6, 8), 16));
		out = sb.toString();
		return out;

	}

	/**
	 * Verifies whether an address matches a pattern. The pattern may be a wild card, a CIDR block, a range or a single address.
	 *
	 * @param addr
	 *            the address to test
	 * @param pattern
	 *            the pattern to match against
	 * @return true if the address matches the pattern
	 */
	public static boolean matchesPattern(final String addr, final String pattern) {
		if (pattern == null || addr == null) {
			return false;
		}

		try {
			if (pattern.endsWith(StringDecoder.xorDecode(""))) { // wild card
				final int pieces = pattern.indexOf('*');
				return addr.startsWith(pattern.substring(0, pieces));
			} else {
				// a system property selects the alternative pattern matcher
				final boolean useNew = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(
						"")).equals(StringDecoder.xorDecode(""));
				if (useNew) {
					final AddressMatcher parser = new AddressMatcher(pattern);
					return parser.matches(addr);
				} else if (pattern.indexOf('/') > 0) {
					// If the pattern is provided in CIDR format
					try {
						final CidrNotation cidr = new CidrNotation(pattern);
						cidr.setInclusive(true);
						final AddressRange range = cidr.getRange();
						return range.contains(addr);
					} catch (final Exception e) {
						LoggingFW.log(40000, NO_TEXT, StringDecoder.xorDecode("")
								+ pattern + StringDecoder.xorDecode("") + e.getMessage());
						return false;
					}
				} else if (CommonUtil.isIpRange(pattern)) {
					// If pattern from-to
					return CommonUtil.matchesRange(addr, pattern);
				} else {
					return addr.equalsIgnoreCase(pattern);
				}
			}
		} catch (final IllegalArgumentException e1) {
			return false;
		}
	}

	/**
	 * Converts subnet mask in CIDR to netmask.
	 *
	 * @param cidr
	 *            short & int, CIDR
	 * @return long, netmask
	 */
	public long prefixToNetmask(final int cidr) {

		if (cidr > 32 || cidr <= 0) {
			return 0L;
		}

		return (0xFFFFFFFFL << (32 - cidr)) & 0xFFFFFFFFL;
	}

	/**
	 * Converts a "dot" address to its binary form, each octet written as 8 binary digits and the octets separated by <code>delim</code>.
	 *
	 * @param addr
	 * @param delim
	 *            separator placed between the octets
	 * @return String
	 * @throws InvalidInputException
	 */
	public String dottedToBinary(final String addr, final String delim) throws InvalidInputException {
		if (addr == null || addr.length() == 0) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		final StringTokenizer st = new StringTokenizer(addr, StringDecoder.xorDecode(""));

		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		String t = NO_TEXT;

		int count = 0;
		try {
			for (;;) {
				final int chunk = Integer.parseInt(st.nextToken());
				if (count == 3) {
					t += CommonUtil.padLeft(Integer.toBinaryString(chunk), 8, '0');
				} else {
					t += CommonUtil.padLeft(Integer.toBinaryString(chunk), 8, '0') + delim;
				}
				count++;
				if (count >= 4) {
					break;
				}
			}
		} catch (final Exception ex) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		return t;

	}

	/**
	 * Returns the number of addresses from the first to the last valid host address of the subnet given by an IP address and a routing
	 * prefix.
	 *
	 * @param ipAddress
	 *            String, Ip address (e.g. 192.168.2.15)
	 * @param routingPrefix
	 *            int, routing prefix
	 * @return long, number of host addresses, or 0 if the address cannot be parsed
	 */
	public long addressCount(final String ipAddress, final int routingPrefix) {
		final String first = firstHostAddress(ipAddress, routingPrefix);
		final String last = lastHostAddress(ipAddress, routingPrefix);

		long value = 0L;
		try {
			value = parseIpAddress(last) - parseIpAddress(first);
		} catch (final InvalidInputException e) {
			return 0L;
		}
		value++;
		return value;
	}

	/**
	 * Returns the bitwise "AND" of netmask and the given address.
	 *
	 * @param address
	 * @param netmask
	 * @return long, the bitwise "AND" of netmask and address
	 */
	private long andBits(final long address, final long netmask) {
		return address & netmask;
	}

	/**
	 * Parses a string based IP v4 address and converts it into its numeric value, for example 192.168.2.5 gives
	 * 192 * 256^3 + 168 * 256^2 + 2 * 256 + 5.
	 *
	 * The following forms are supported:
	 * <ul>
	 * <li>Standard IP format (eg 192.168.2.10)</li>
	 * <li>CIDR range (eg 192.168.2.10/24); the part after the slash is ignored</li>
	 * <li>Wild cards (eg 192.168.2.*); each wild card is read as 0</li>
	 * </ul>
	 *
	 * @param addr
	 *            String, a valid IPv4 address
	 * @return long, a numeric value of the supplied address that has the bit weight
	 * @throws InvalidInputException
	 */
	public static long parseIpAddress(final String addr) throws InvalidInputException {
		if (addr == null || addr.length() == 0) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		String converted = addr;

		// a wild card pattern is turned into a valid address before parsing
		if (addr.contains(StringDecoder.xorDecode(""))) {
			converted = addr.replace('*', '0');
			if (!CommonUtil.isValidIp(converted, false)) {
				converted = converted + StringDecoder.xorDecode("");
			}
			if (!CommonUtil.isValidIp(converted, false)) {
				converted = converted + StringDecoder.xorDecode("");
			}
			if (!CommonUtil.isValidIp(converted, false)) {
				converted = converted + StringDecoder.xorDecode("");
			}
			if (!CommonUtil.isValidIp(converted, false)) {
				throw new InvalidInputException(StringDecoder.xorDecode(""));
			}
		}

		if (converted.indexOf('/') > 0) {
			converted = converted.substring(0, converted.indexOf('/'));
		}
		converted = converted.trim();

		final StringTokenizer st = new StringTokenizer(converted, StringDecoder.xorDecode(""));
		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		int i;
		long result = 0;
		for (i = 3; i >= 0; i--) {
			result += (Long.parseLong(st.nextToken()) * Math.pow(256, i)); // same as ++left << i * 8;
		}

		return result;
	}

	/**
	 * Returns the numeric value of the first three octets of a dotted IPv4 address; the last octet is left out.
	 *
	 * @param addr
	 *            String, an IPv4 address in dotted format
	 * @return long, the value of the address without its last octet
	 * @throws InvalidInputException
	 */
	public static long parseWithoutLastOctet(final String addr) throws InvalidInputException {
		if (addr == null || addr.length() == 0) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		final String converted = addr.trim();

		final StringTokenizer st = new StringTokenizer(converted, StringDecoder.xorDecode(""));
		if (st.countTokens() != 4) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		int i;
		long result = 0;
		for (i = 3; i >= 1; i--) {
			result += (Long.parseLong(st.nextToken()) * Math.pow(256, i));
		}

		return result;
	}

	/**
	 * Converts a string of 32 binary digits to an address in dotted format.
	 *
	 * @param bits
	 *            String, 32 binary digits
	 * @return String, address in dotted format
	 */
	public String binaryToDotted(final String bits) {
		if (bits == null || bits.length() != 32) {
			return StringDecoder.xorDecode("");
		}

		final StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(bits.substring(0, 8), 2)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(bits.substring(8, 16), 2)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(bits.substring(16, 24), 2)).append(StringDecoder.xorDecode("")).append(
				Integer.parseInt(bits.substring(24, 32), 2));
		return sb.toString();
	}

	/**
	 * Returns a dotted decimal notation address for the first valid host address in a subnet.
	 *
	 * @param IPAddress
	 *            String, IP address
	 * @param CIDR
	 *            short & int, CIDR
	 * @return String, first valid host address in the subnet
	 */
	public String firstHostAddress(final String IPAddress, final int CIDR) {

		if (CIDR == 32) {
			return IPAddress;
		}
		long addr = 0L;
		try {
			addr = parseIpAddress(IPAddress); // can be an IP only
			addr = andBits(addr, prefixToNetmask(CIDR)) + 1;
		} catch (final InvalidInputException e) {
			return StringDecoder.xorDecode("");
		}
		return formatAddress(addr);
	}

	/**
	 * Returns a dotted decimal notation address for the last valid host address in a subnet.
	 *
	 * @param ipaddress
	 *            String, IP address
	 * @param CIDR
	 *            short & int, CIDR
	 * @return String, last valid host address in the subnet
	 */
	public String lastHostAddress(final String ipaddress, final int CIDR) {

		if (CIDR == 32) {
			return ipaddress;
		}
		long addr = 0L;
		try {
			addr = parseIpAddress(ipaddress); // can be an IP only

			final long netmask = prefixToNetmask(CIDR);

			addr = (addr | invertBits(netmask)) - 1L;

		} catch (final InvalidInputException e) {
			return StringDecoder.xorDecode("");
		}
		return formatAddress(addr);
	}

	/**
	 * Returns the network address of the subnet to which the passed IP address belongs given the CIDR.
	 *
	 * @param IPAddress
	 *            String, IP address
	 * @param CIDR
	 *            short & int, CIDR
	 * @return String, network address in dotted decimal format
	 */
	public String networkAddress(final String IPAddress, final int CIDR) {
		return andAddresses(IPAddress, prefixToNetmaskString(CIDR));
	}

	/**
	 * Returns "AND" of two addresses in dotted decimal format.
	 *
	 * @param address
	 * @param netmask
	 * @return String, "AND" of two address supplied in dotted decimal format
	 */
	private String andAddresses(final String address, final String netmask) {

		long converted = 0L;
		try {
			converted = parseIpAddress(address); // can be either an IP or a subnet mask
			final long cvtNet = parseIpAddress(netmask);

			converted = andBits(converted, cvtNet);

		} catch (final InvalidInputException e) {
			return StringDecoder.xorDecode("");
		}
		return formatAddress(converted);
	}

	/**
	 * Returns the wildcard mask (the inverted netmask) in dotted format for a prefix.
	 *
	 * @param prefix
	 *            int, CIDR
	 * @return in dotted format
	 */
	public String prefixToWildcard(final int prefix) {
		return prefix <= 32 && prefix > 0 ? wildcardAddress(prefixToNetmaskString(prefix)) : prefix + StringDecoder.xorDecode("");
	}

	/**
	 * Returns a dotted decimal notation broadcast address for a subnet given an IP address and CIDR.
	 *
	 * @param IPAddress
	 *            String, IP address
	 * @param CIDR
	 *            short & int, CIDR
	 * @return String, broadcast IP address in dotted decimal format
	 */

	public String broadcastAddress(final String IPAddress, final int CIDR) {
		try {

			final long addr = parseIpAddress(IPAddress) | invertBits(prefixToNetmask(CIDR));
			return formatAddress(addr);

		} catch (final Exception e) {
			return StringDecoder.xorDecode("");
		}
	}

	/**
	 * Inverts the lower 32 bits of an address.
	 *
	 * @param val
	 *            an address
	 * @return long, the address with all its 32 bits inverted
	 */

	private long invertBits(final long val) {
		return (((val ^ 0xFFFFFFFFFFFFFFFFL)) & 0xffffffffL);
	}

	/**
	 * Inverts an address in dotted form, for example a netmask into a wild card mask.
	 *
	 * @param address
	 *            String, an address in dotted format
	 * @return String, the inverted address in dotted format
	 */
	private String wildcardAddress(final String address) {

		try {
			final long converted = parseIpAddress(address);
			final long inverted = invertBits(converted);
			return formatAddress(inverted);

		} catch (final InvalidInputException e) {
			return NO_TEXT;
		}
	}

	/**
	 * Resolves an IPv4 address. If the address resolves to IPv6, it is ignored.
	 *
	 * @param addr
	 * @return The resolved IP or null if it cannot be done
	 */
	public static String resolveIPv4(String addr) {

		InetAddress a;
		try {
			a = InetAddress.getByName(addr);
			if (a instanceof Inet6Address) {
				return null;
			} else if (a instanceof Inet4Address) {
				return a.getHostAddress();
			}

		} catch (final UnknownHostException e) {
			return null;
		}

		return null;
	}

	/**
	 * Expands an address pattern. A partial address ending in a separator is expanded to four fields; empty fields stay blank when
	 * <code>keepBlank</code> is set. A CIDR block is expanded to the pattern of its range.
	 *
	 * @param addr
	 * @param keepBlank
	 * @return the expanded address, or <code>addr</code> as-is
	 */
	public static String expandAddress(final String addr, final boolean keepBlank) {
		if (addr == null) {
			return null;
		}
		if (addr.endsWith(StringDecoder.xorDecode(""))) {
			final TokenHolder df = new TokenHolder(addr.substring(0, addr.length() - 1), '.', true);

			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 4; i++) {
				if (i > 0) {
					sb.append(StringDecoder.xorDecode(""));
				}
				final String temp = df.getTokenAt(i);
				if (temp.isEmpty()) {
					sb.append(keepBlank ? NO_TEXT : StringDecoder.xorDecode(""));
				} else {
					sb.append(temp);
				}
			}

			return sb.toString();

		} else if (addr.indexOf('/') > 0) {
			try {
				final CidrNotation cidr = new CidrNotation(addr);
				cidr.setInclusive(true);
				final AddressRange range = cidr.getRange();
				if (keepBlank) {
					return range.getPatternWithBlanks();
				} else {
					return range.getPattern();
				}
			} catch (final Exception e) {
				LoggingFW.log(40000, NO_TEXT, StringDecoder.xorDecode("")
						+ addr + StringDecoder.xorDecode("") + e.getMessage());
				return StringDecoder.xorDecode("");
			}
		}
		return addr;
	}

}
