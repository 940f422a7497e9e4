package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.NetworkCalculator;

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
import java.util.List;

/**
 * Sometimes it is better to cache the value of the IP address especially in cases where the IP 
 * of the local host is required multiple times in a short interval of time. 
 * This decision can be delegated to the programmer who can set the system property 
 * cache.local.ip.addresses.values to either 'true' or 'false' to enable/disable caching. It is 
 * extracted for the 1st time that details are required and it's subsequent re-use is limited
 * to 1 hour.
 * 
 */
public class HostInfo {
	private static final String LOG_STR = "HostInfo";
	/**
	 * Read once at class load. Caching is on when the property is absent, and any value other than
	 * "true" (in any case) turns it off.
	 */
	private static final boolean usedCachingForLocalIP = System.getProperty("cache.local.ip.addresses.values", "true").equalsIgnoreCase( "true");
	private static final String LOOPBACK_IP = "127.0.0.1";
	/**
	 * Holds the last result of the no-argument getAllLocalIPs; lastCacheTime is its capture time
	 * in epoch ms, and 0 forces a refresh on first use.
	 */
	private static String [] cachedLocalIP = null;
	private static long lastCacheTime = 0;
	
	/**
	 * Learns about the IP addresses on each of the NICs and then returns the 
	 * array of IP addressed. This method just masks/protects the real method. 
	 * It may be called many times during the execution of JVM. It caches the values.
	 * @return
	 */
	public static String [] getAllLocalIPs() {
		// Served from cache only when caching is enabled, a value exists and it was stored under
		// 3600000 ms (1 hour) ago. A null result is never served, so a failed lookup is retried on
		// the next call.
		if ( cachedLocalIP != null && usedCachingForLocalIP && lastCacheTime > System.currentTimeMillis() - 3600000) {
			return cachedLocalIP;
		}
		// The cached list includes every interface and address: IPv4 and IPv6, loopback, down and
		// point-to-point.
		cachedLocalIP = getAllLocalIPs( false, false, false, 0);
		lastCacheTime = System.currentTimeMillis();
		return cachedLocalIP;
	}
	
	/**
	 * The boolean parameters can be used to control final results. The last parameter IP Type
	 * determines if the final result should be IP4 or IP6 values. If the value of ipType is neither
	 * 1 or 2, then all values are returned. If the value is 1 then IP4 values are returned. For
	 * a value of 2 IP6 values are returned 
	 * @param excludeLoopback
	 * @param excludeDisabled
	 * @param excludePointToPoint
	 * @param ipType
	 * @return
	 */
	public static String [] getAllLocalIPs( boolean excludeLoopback, boolean excludeDisabled, boolean excludePointToPoint, int ipType) {
		Enumeration<NetworkInterface> en = null;
		List<String> resultBuf = new ArrayList<String>(10);
		// Type hint for toArray. With no matching address, toArray returns this same array with
		// its one slot set to null, so the result is never of length 0.
		String [] resultType = new String[1];
		try {
			en = NetworkInterface.getNetworkInterfaces();
			while ( en.hasMoreElements()) {
				NetworkInterface oneFace = en.nextElement();
				Enumeration<InetAddress> en2 = oneFace.getInetAddresses();
				// Filters drop the whole interface. Each check applies only when its flag is set.
				if ( oneFace.isLoopback() && excludeLoopback ) {
					continue;
				}
				else if ( !oneFace.isUp() && excludeDisabled) {
					continue;
				}
				else if ( oneFace.isPointToPoint() && excludePointToPoint) {
					continue;
				}
				while ( en2.hasMoreElements()) {
					InetAddress oneAdd = en2.nextElement();
					// ipType 1 keeps only IPv4 and 2 keeps only IPv6; any other value keeps every
					// address.
					if ( ipType == 1 ) {
						// IP 4 only
						if ( oneAdd instanceof Inet4Address ) {
							resultBuf.add( oneAdd.getHostAddress());
						}
					} else if ( ipType == 2 ) {
						// IP6 Only
						if ( oneAdd instanceof Inet6Address ) {
							resultBuf.add( oneAdd.getHostAddress());
						}
					} else {
						// All 
						resultBuf.add( oneAdd.getHostAddress());
					}
				}
			}
		} catch (SocketException ex) {
			// A SocketException from any interface call discards the addresses gathered so far.
			return null;
		}
		return resultBuf.toArray( resultType);
	}
	
	/**
	 * Attempts to identify the default gateway on whatever platform it is being run
	 * @return
	 */
	public static List<String> getDefaultGateway() {
		// Mac shares the netstat parser with Linux and BSD. Unrecognised platforms get an empty
		// list.
		if ( OSInfo.isWindows()) {
			return getDefaultGatewayOnWindows();
		} else if( OSInfo.isLinux() || OSInfo.isBSD() ) {
			return getDefaultGatewayOnLinux();
		} else if ( OSInfo.isMac() ) {
			return getDefaultGatewayOnLinux();
		} else {
			return new ArrayList<String>(1);
		}
	}
	
	private static List<String> getDefaultGatewayOnLinux() {
		ProcessStarter pStarter = new ProcessStarter();
        StringBuffer stdout = new StringBuffer();
        int returnCode = pStarter.quickCommand( new String [] { "netstat", "-rn"}, stdout, null);
        // A negative return code or empty output yields an empty list rather than null.
        if ( returnCode >= 0 && stdout.length() != 0 ) {
        	List<String> answer = new ArrayList<String>();
        	LineNumberReader reader = new LineNumberReader( new StringReader( stdout.toString()));
			while ( true) {
				try {
					String oneLine = reader.readLine();
					if ( oneLine == null ) break;
					if ( oneLine.toLowerCase().indexOf( "default") >= 0 || oneLine.indexOf( "0.0.0.0") >= 0 ) {
						TokenHolder tokens = new TokenHolder( oneLine, " ");
						if ( TGlob.isValidIP( tokens.getTokenAt( 1)) && !tokens.getTokenAt( 1).equals( "0.0.0.0")) {
							answer.add( tokens.getTokenAt( 1));
						}
					}
				} catch (Exception e) {
					// log and continue with the next line
					LoggingFW.log( 40000, LOG_STR, "Unable to extract default gateway on Windows. " + e.getMessage());
				}
			}
	    	return answer;
	    } else {
	    	return new ArrayList<String>(1);
	    }		
	}
	
	private static List<String> getDefaultGatewayOnWindows() {
		ProcessStarter pStarter = new ProcessStarter();
        StringBuffer stdout = new StringBuffer();
        int returnCode = pStarter.quickCommand( "ipconfig", stdout, null);
        if ( returnCode >= 0 && stdout.length() != 0 ) {
        	List<String> answer = new ArrayList<String>();
        	LineNumberReader reader = new LineNumberReader( new StringReader( stdout.toString()));
			while ( true) {
				try {
					String oneLine = reader.readLine();
					if ( oneLine == null ) break;
					// Every "Default Gateway" line contributes the trimmed text after its first
					// colon, without address checks. A line with nothing after the colon adds an
					// empty string.
					if ( oneLine.toLowerCase().indexOf( "default gateway") >= 0 ) {
						int colonPos = oneLine.indexOf( ':');
						if ( colonPos > 0 ) {
							String candidate = oneLine.substring( colonPos + 1).trim();
							answer.add( candidate);
						}
					}
				} catch (Exception e) {
					// log and continue with the next line
					LoggingFW.log( 40000, LOG_STR, "Unable to extract default gateway on Windows. " + e.getMessage());
				}
			}
	    	return answer;
	    } else {
	    	return new ArrayList<String>(1);
	    }		
	}
	
	/**
	 * 
	 * @return the first IP4 address on the first available NIC as long as it is not a point to point or a loopback,
	 * or the loopback IP if none is found
	 */
	public static String getFirstLocalIP() {
		// Excludes loopback, down and point-to-point interfaces.
		String [] allIP = HostInfo.getAllLocalIPs( true, true, true, 1);	// 1 - also filters IP6
		if ( allIP == null ) return LOOPBACK_IP;
		for (int i = 0; i < allIP.length; i++) {
			if (TGlob.isValidIP( allIP[ i] )) {			// checks just IP4
				return allIP[ i ];
			}
		}
		return LOOPBACK_IP;
	}	

	/**
	 * Retrieves the first NICs MAC address. 
	 * In case there are multiple NICs attached to the machine then it is important to call the other
	 * function to get the exact NIC that was used when the license was generated. 
	 * @return the NIC MAC address value without any separators like columns and such
	 */
	public static String getFirstNIC() {
		// Stays empty when enumeration fails or no qualifying interface reports a hardware
		// address.
		String firstNonNull = "";
		try {
			for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces(); nics.hasMoreElements();) {
				NetworkInterface oneNic = nics.nextElement();
				// An interface is skipped for the first matching reason only, and only that reason
				// is logged.
				if ( oneNic.isLoopback()) {
					LoggingFW.log( 10000, LOG_STR, "Skipping " + oneNic.getName() + " - Loopback");
					continue;
				} else if ( oneNic.isPointToPoint()) {
					LoggingFW.log( 10000, LOG_STR, "Skipping " + oneNic.getName() + " - PointToPoint");
					continue;
				} else if ( !oneNic.isUp()) {
					LoggingFW.log( 10000, LOG_STR, "Skipping " + oneNic.getName() + " - Not UP");
					continue;
				} else if ( oneNic.isVirtual()) {
					LoggingFW.log( 10000, LOG_STR, "Skipping " + oneNic.getName() + " - Virtual");
					continue;
				}
				// Interfaces without a hardware address return null and are passed over, so the
				// search goes on to the next one.
				byte[] nicBytes = oneNic.getHardwareAddress();
				if (nicBytes != null ) {
					String hexAddr = DigestUtils.bytesToHexString( nicBytes);
					firstNonNull = hexAddr.toUpperCase();
					break;
				}
			}
		} catch (SocketException se) {
			LoggingFW.log( 40000, LOG_STR, se.getMessage());
		}
		return firstNonNull;
	}
	
	public static String getLocalHostName() {
		return getLocalHostName( false);
	}
	
	/**
	 * Never throws; any failure yields an empty string and is logged only when logError is set.
	 */
	public static String getLocalHostName( boolean logError) {
		try {
			return  InetAddress.getLocalHost().getHostName();
		}
		catch ( Exception e) {
			if ( logError )LoggingFW.log( 40000, LOG_STR, "Unable to get retrieve machine's host name from the OS. "+ e.getMessage());
		}
		return "";
	}
	
	/**
	 * 
	 * @return the loopback address represented as a regular internet address object
	 */
	public static InetAddress getLoopbackAddress() {
		try {
			// A literal IP is parsed without a name lookup, so the catch is not expected to run;
			// null is returned if it does.
			return InetAddress.getByName( LOOPBACK_IP);
		} catch (UnknownHostException e) {
			LoggingFW.log( 40000, LOG_STR, "Wierd - Loopbackup IP " + LOOPBACK_IP + " cannot be resolved. "+ e.getMessage());
		}
		return null;
	}
	
	/**
	 * This method tries to verify that the NIC you were asking for still exists and is available on the 
	 * machine where the application is now running. If you provide a NIC that we cannot find then we would
	 * default to the first NIC on the machine. If you never pass a NIC then we assign the first NIC on 
	 * the machine to you. The exception thrown by the under lying APIs is caught internally and only a
	 * message is dumped into the log file. 
	 * @param existingNIC
	 * @return
	 */
	public static String getPreferredNIC(String existingNIC) {
		if ( existingNIC == null || existingNIC.trim().length() == 0 ) {
			return getFirstNIC();
		}
		try {
			for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces(); nics.hasMoreElements();) {
				NetworkInterface oneNic = nics.nextElement();
				// Unlike getFirstNIC, no loopback, down or virtual filter applies here. Any
				// interface whose hex address matches case-insensitively is returned, upper-cased.
				byte[] nicBytes = oneNic.getHardwareAddress();
				if (nicBytes != null ) {
					String hexAddr = DigestUtils.bytesToHexString( nicBytes);
					if (hexAddr.equalsIgnoreCase( existingNIC)) {
						return hexAddr.toUpperCase();
					}
				}
			}
		} catch (SocketException se) {
			LoggingFW.log( 40000, LOG_STR, se.getMessage());
		}
		// An unknown NIC or failed enumeration falls back to the first NIC, which may be an empty
		// string.
		return getFirstNIC();
	}

	/**
	 * 
	 * @return the subnet masks of all non-loopback interface addresses
	 */
	public static List<String> getSubnetMask() {
		List<String> answer = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			    NetworkInterface networkInterface = en.nextElement();
			    for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
			        if ( address.getAddress().isLoopbackAddress()) {
			        	continue;
			        } else {
			        	short prefixLength =  address.getNetworkPrefixLength();
			        	NetworkCalculator netCalc = new NetworkCalculator();
			        	String subnetMaskIP = netCalc.getNetMask( prefixLength ).trim();
			        	if ( TGlob.isValidIP( subnetMaskIP) && !subnetMaskIP.equals( "0.0.0.0")) {
			        		answer.add( netCalc.getNetMask( prefixLength ));
			        	}
			        }
			    }
			}
		} catch (Exception e) {
			// Any exception ends the scan, but masks already found are still returned.
			LoggingFW.log( 40000, LOG_STR, "Unable to compute subnet mask. "+ e.getMessage());
		} 
		return answer;
	}
	
	/**
	 * 
	 * @param ipAddress dotted IP4 address
	 * @return the numeric value of the IP4 address
	 */
	public static long ip2Long( final String ipAddress ) {
		TokenHolder tokens = new TokenHolder( ipAddress, ".");
		return 
		256L * 256L * 256 * Long.parseLong( tokens.getTokenAt( 0)) + 
		256L * 256L * Long.parseLong( tokens.getTokenAt( 1)) + 
		256L * Long.parseLong( tokens.getTokenAt( 2)) + 
		Long.parseLong( tokens.getTokenAt( 3));
	}
	
	/**
	 * In a local area network, below listed IP address ranges are expected to be utilized. If found, then the answer is true
	 * from this library point of view
	 * <ol>
	 * <li>10.x.x.x</li>
	 * <li>172.16.0.0 - 172.31.255.255</li>
	 * <li>192.168.x.x</li>
	 * </ol>
	 * @param ipInQuestion
	 * @return
	 */
	public static boolean isIPOnLAN( final String ipInQuestion) {
		if ( ipInQuestion == null || ipInQuestion.trim().length() == 0 ) return false;
		// fe80: link-local addresses are accepted before any resolution.
		if ( ipInQuestion.toLowerCase().startsWith( "fe80:")) return true;			// IP6 for same network
		try {
			// A non-literal name may cause a DNS lookup. Names that cannot be resolved return
			// false, while wildcard and loopback addresses count as LAN.
			InetAddress addr = InetAddress.getByName( ipInQuestion);
	        if ( addr.isAnyLocalAddress() || addr.isLoopbackAddress()) return true;  // Check if it's loopback
		} catch (UnknownHostException e) {
			return false;
		}
		if ( ipInQuestion.startsWith( "10.") ) {
			return true;
		} else if ( ipInQuestion.startsWith( "192.168.") ) {
			return true;
		} else {
			try {
				// Numeric range 2886729728 to 2887778303. IPv6 and malformed text fail in ip2Long
				// and give false.
				final long lowerLimit =  HostInfo.ip2Long( "172.16.0.0");
				final long upperLimit =  HostInfo.ip2Long( "172.31.255.255");
				final long candidate =  HostInfo.ip2Long( ipInQuestion);
				if ( lowerLimit <= candidate && upperLimit >= candidate ) return true;
				return false;
			} catch ( Throwable t ) {
				return false;		// not a valid 32 bit IP value 
			}
			
		}
	}

	/**
	 * Verifies if the provided IP is assigned to any of the Network Interfaces
	 * of the local machine.
	 * 
	 * @param ipInQuestion ip addresses that is being verified
	 * 
	 * @return true if provided ip address is assigned to one of the network interfaces 
	 */
	public static boolean isValidLocalIP( final String ipInQuestion) {
		if ( ipInQuestion == null || ipInQuestion.trim().length() < 1 ) return false;
		String ipToCheck = ipInQuestion;
		// Strips an IPv6 scope suffix, for example "fe80::1%eth0" becomes "fe80::1". A % at
		// position 0 is left in place.
		int scopeLocationForIPv6 = ipToCheck.indexOf( '%');
		if ( scopeLocationForIPv6 > 0 ) {
			ipToCheck = ipToCheck.substring( 0, scopeLocationForIPv6);
		}
		try {
			InetAddress addr = InetAddress.getByName( ipToCheck);
	        if ( addr.isAnyLocalAddress() || addr.isLoopbackAddress()) return true;  // Check if it's loopback
		} catch (UnknownHostException e) {
			return false;
		}
		if ( ipToCheck.equals( LOOPBACK_IP) || ipToCheck.startsWith( "0:0:0:0:0:0:0:1")) return true;		// Unknown host handles IP6 loopback
		// Uses the cached list, so with caching on, an address added within the last hour may not
		// be seen.
		String [] allIP = HostInfo.getAllLocalIPs();
		if ( allIP == null ) return false;
		for (int i = 0; i < allIP.length; i++) {
			if (allIP[ i ].equals( ipToCheck)) {
				return true;
			}
			else{
				String oneIP = allIP[ i ];
				// IPv6 entries from the interfaces can carry a %scope. The part before it is
				// compared case-insensitively, while the exact match above is case-sensitive.
				if ( oneIP.indexOf( ':') >= 0 ) {
					// only check if it is IP6
					int hashPos = oneIP.indexOf( '%');
					if (hashPos > 0) {
						String firstHalf = oneIP.substring( 0, hashPos);
						if ( firstHalf.equalsIgnoreCase( ipToCheck)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static void main( String args[]) {
		HostInfo.getAllLocalIPs();
	}

	/**
	 * Creates an option list containing all of the IP addresses on all of the NICs 
	 * on the machine. If there is no match then the selected value itself is added as the selected 
	 * option.
	 * @param selected
	 * @return
	 */
	public static String printOptionList(final String selected) {
		return printOptionList( selected, true);
	}
	/**
	 * Creates an option list containing all of the IP addresses on all of the NICs 
	 * on the machine. If there is no match then the selected value itself is added as the selected 
	 * option.
	 * @param selected
	 * @param includeAllUnassigned is true then 'All Unassigned' string is included at the top of the list
	 * @return
	 */
	public static String printOptionList(final String selected, boolean includeAllUnassigned) {
		String [] allAddr = null;
		allAddr = HostInfo.getAllLocalIPs();
		StringBuffer bindIPString = new StringBuffer( 512);
		boolean selectedFound = false;
		if ( includeAllUnassigned ) {
			// A null or blank selection selects the "All Unassigned" entry with an empty value.
			// Otherwise that entry's value is the literal text "All Unassigned".
			if ( selected == null || selected.trim().length() == 0) {
				bindIPString.append( "<option value=\"" + "" + "\" selected>" + "All Unassigned" + "</option>\r\n");
				selectedFound = true;
			} else {
				bindIPString.append( "<option value=\"" + "All Unassigned" + "\">" + "All Unassigned" + "</option>\r\n");
			}
		}
		if ( allAddr != null) {
			for (int i = 0; i < allAddr.length; i++) {
				if ( selected != null && allAddr[ i ].equals( selected)) {
					bindIPString.append( "<option value=\"" + allAddr[ i ] + "\" selected>" + allAddr[ i ] + "</option>\r\n");
					selectedFound = true;
				} else {
					bindIPString.append( "<option value=\"" + allAddr[ i ] + "\" >" + allAddr[ i ] + "</option>\r\n");
				}
			}
		}
		// A non-null selection not found among local addresses is appended last as selected, so it
		// stays in the list.
		if ( !selectedFound && selected != null) {
			bindIPString.append( "<option value=\"" + selected + "\" selected>" + selected + "</option>\r\n");
		}
		return bindIPString.toString();
	}

}
