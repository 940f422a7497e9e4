package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtil;
import unnamed.StringDecoder;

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
 * Networking related convenience functions
 *
 */
public class NetworkUtil {

	private static final String emptyString = "";

	private static final boolean cacheEnabled;
	private static String[] cachedAddresses = null;
	private static final String emptyHost = "";
	private static long cacheTimestamp = 0;

	/**
	 * Same as buildAddressReport() with the heading enabled.
	 *
	 * @param hostname String name of the host for which information is requested
	 * @return String represents the network information
	 */
	public static String getAddressReport(String hostname){
		return buildAddressReport(hostname, true);
	}
	/**
	 * @param ip the ip address
	 * @return true if the address belongs to this machine
	 */
	public static boolean isLocalHost(String ip){
		if (ip == null || ip.trim().length() < 1)
			return false;

		//--------------------------------------------------------------------------------
		// If IP address is "0:0:0:0:0:0:0:1%0" we convert to just "0:0:0:0:0:0:0:1"
		//--------------------------------------------------------------------------------
		int index;
		if ((index = ip.indexOf('%')) > 0)
			ip = ip.substring(0, index);

		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isAnyLocalAddress() || address.isLoopbackAddress())
				return true;
		} catch (UnknownHostException e) {
			return false;
		}

		// Jetty's local socket address is returned as "" when server is listening on a wildcard address
		if (ip.equals(emptyString) || ip.startsWith(StringDecoder.decode("")))
			return true;

		String[] ips;
		if ((ips = getCachedAddresses()) == null) // possible that we get a network error
			return false;

		for (int i = 0; i < ips.length; i++){
			// if IP address exactly matches then we are done
			if (ips[i].equals(ip))
				return true;

			// Interface reports IPv6 address with a scope indicator like
			// " fe80:0:0:0:d4dd:7b1c:60bf:3880%11"
			// which the client can't possibly be reporting - if stripped for scope it should match
			String address;
			if ((address = ips[i]).indexOf(':') >= 0){
				if ((index = address.indexOf('%')) > 0){
					String strippedAddress = address.substring(0, index);
					if (strippedAddress.equalsIgnoreCase(ip))   // don't want to modify passed in value
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * @return default loopback address or null in case of error
	 */
	public static InetAddress getLocalhostAddress(){
		try {
			return InetAddress.getByName(emptyHost);
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, emptyString, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return null;
	}
	/**
	 * @return MAC address as a series of contiguous hexadecimal digits or empty
	 * 			string in case of an error
	 */
	public static String getMacAddress(){
		String result = emptyString;
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			NetworkInterface iface = null;

			while (e.hasMoreElements()) {
				iface = e.nextElement();

                if(iface.isLoopback()){
                    LoggingFW.log(10000, emptyString, new StringBuilder(StringDecoder.decode("")).append(iface.getName()).append(StringDecoder.decode("")).toString());
                    continue;
                }
                // When we connect using PPP (point to point protocol)
                if(iface.isPointToPoint()){
                    LoggingFW.log(10000, emptyString, new StringBuilder(StringDecoder.decode("")).append(iface.getName()).append(StringDecoder.decode("")).toString());
                    continue;
                }

                if(!iface.isUp()){
                    LoggingFW.log(10000, emptyString, new StringBuilder(StringDecoder.decode("")).append(iface.getName()).append(StringDecoder.decode("")).toString());
                    continue;
                }

                if(iface.isVirtual()){
                    LoggingFW.log(10000, emptyString, new StringBuilder(StringDecoder.decode("")).append(iface.getName()).append(StringDecoder.decode("")).toString());
                    continue;
                }

                byte[] bMac;
                if ((bMac = iface.getHardwareAddress()) != null){
                	result = com.velronia.commons.util.Digests.toHex(bMac).toUpperCase();
                	break;
                }
			}
		} catch (SocketException ex) {
			LoggingFW.log(40000, emptyString, ex.getMessage());
		}

		return result;
	}

	/*
	 * Runs a system command and collects the addresses found in its output
	 */
	private static List<String> parseIpFromCommand(){
		MultiCommandRunner cmdRunner = new MultiCommandRunner();
		StringBuffer sbOut = new StringBuffer();
		if (cmdRunner.execute(new String[] {StringDecoder.decode(""), StringDecoder.decode("")}, sbOut, null) < 0 || sbOut.length() == 0)
			return new ArrayList<String>(1);

		List<String> list = new ArrayList<String>();
		LineNumberReader lnr = new LineNumberReader(new StringReader(sbOut.toString()));
		for (;;){
			try {

				String line;
				if ((line = lnr.readLine()) == null)
					break;

				if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0 || line.indexOf(StringDecoder.decode("")) >= 0){
					// the second token of a matching line holds the address
					TokenHolder ap = new TokenHolder(line, StringDecoder.decode(""));
					if (!FileUtil.isValidAddress(ap.getToken(1)) || ap.getToken(1).equals(StringDecoder.decode("")))
						continue;

					list.add(ap.getToken(1));
				}

			} catch (Exception e) {
				LoggingFW.log(40000, emptyString, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}

		return list;
	}
	/**
	 * @return the network masks of all non-loopback interface addresses
	 *
	 */
	public static List<String> getInterfaceAddresses2(){
		List<String> addresses = new ArrayList<String>();

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()){

				NetworkInterface networkInterface = interfaces.nextElement();
				List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();

		         for (InterfaceAddress ia: list){
		        	 // Skip over loopback addresses
		        	 if (ia.getAddress().isLoopbackAddress())
		        		 continue;

		        	short prefix = ia.getNetworkPrefixLength();
		        	IpAddressUtil ipau = new IpAddressUtil();
		        	String mask = ipau.prefixToMask(prefix).trim();
		        	if (FileUtil.isValidAddress(mask) && !mask.equals(StringDecoder.decode("")))
		        		addresses.add(ipau.prefixToMask(prefix));
		         }
			}

		} catch (Exception e) {
			LoggingFW.log(40000, emptyString, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}

		return addresses;
	}
	/**
	 * @return host name of this machine; errors are not logged
	 */
	public static String getHostName2(){
		return lookupHostName(false);
	}

	/**
	 * Builds a report of the cached addresses of this machine and marks the one
	 * matching the given address.
	 *
	 * @param addressRef address to look for
	 * @param addressBasedReport true to start the report with a heading
	 * @return the report
	 */
	public static String buildAddressReport(String addressRef, boolean addressBasedReport){
		boolean found = false;;
		String[] addrArray = getCachedAddresses();
		StringBuffer sb = new StringBuffer(512);

		if (addressBasedReport){
			if (addressRef == null || addressRef.trim().length() == 0){
				sb.append(StringDecoder.decode(""));
				found = true;
			}else{
				sb.append(StringDecoder.decode(""));
			}
		}

		if (addrArray != null){

			for (int i = 0; i < addrArray.length; i++){

				if (addressRef != null && addrArray[i].equals(addressRef)){
					sb.append(StringDecoder.decode("")).append(addrArray[i]).append(StringDecoder.decode(""))
							.append(addrArray[i]).append(StringDecoder.decode(""));
					found = true;
				}else{
					sb.append(StringDecoder.decode("")).append(addrArray[i]).append(StringDecoder.decode(""))
							.append(addrArray[i]).append(StringDecoder.decode(""));
				}
			}
		}

		if (!found && addressRef != null)
			sb.append(StringDecoder.decode("")).append(addressRef).append(StringDecoder.decode("")).append(addressRef)
					.append(StringDecoder.decode(""));


		return sb.toString();
	}

	/**
	 * @return addresses reported by the operating system's network command
	 */
	public static List<String> getIpAddresses(){
		if (OSInfo.isMac())
			return parseCommandOutput();
		else if (OSInfo.isWindows())
			return parseIpFromCommand();
		else if (OSInfo.isLegacyWindows())
			return parseIpFromCommand();

		return new ArrayList<String>(1);
	}
	/**
	 * Runs a system command and collects the value after the first ':' of each matching line
	 *
	 * @return addresses found in the command output
	 */
	private static List<String> parseCommandOutput(){
		MultiCommandRunner cmdRunner = new MultiCommandRunner();
		StringBuffer sbOut = new StringBuffer();
		if (cmdRunner.execute(StringDecoder.decode(""), sbOut, null) < 0 || sbOut.length() == 0)
			return new ArrayList<String>(1);

		List<String> list = new ArrayList<String>();
		LineNumberReader lnr = new LineNumberReader(new StringReader(sbOut.toString()));
		for (;;){

			try {
				String line;
				if ((line = lnr.readLine()) == null)
					break;

				int index;
				if (line.toLowerCase().indexOf(StringDecoder.decode("")) >= 0){
					if ((index = line.indexOf(':')) > 0){
						String address = line.substring(index+1).trim();
						list.add(address);
					}
				}

			} catch (Exception e) {
				LoggingFW.log(40000, emptyString, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}

		return list;
	}
	/**
	 * Searches through available network interfaces on the machine and checks to see if one
	 * of them has the specified MAC address. If a match  is found the current MAC address
	 * is returned otherwise the next available MAC address is returned.
	 *
	 * @param macAddress the MAC address to match (null value returns the next available MAC address)
	 * @return String representation of the current (or default) MAC address
	 */
	public static String findMacAddress(String macAddress){
		if (macAddress == null || macAddress.trim().length() == 0)
			return NetworkUtil.getMacAddress();

		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();

			while (e.hasMoreElements()) {
				NetworkInterface iface = e.nextElement();
                byte[] bMac;
                if ((bMac = iface.getHardwareAddress()) == null)
                	continue;

                String mac;
                if ((mac = Digests.toHex(bMac)).equalsIgnoreCase(macAddress))
                	return mac.toUpperCase();
			}
		} catch (SocketException ex) {
			LoggingFW.log(40000, emptyString, ex.getMessage());
		}

		return NetworkUtil.getMacAddress(); // All hope is lost!
	}
	/**
	 * @return addresses of all interfaces, reused for an hour when caching is enabled
	 */
	public static String[] getCachedAddresses(){
		if (cachedAddresses == null
				|| cacheEnabled == false
				||  cacheTimestamp <= System.currentTimeMillis() - (60 * 60 * 1000)){
			cachedAddresses = listAddresses(false, false, false, 0);
			cacheTimestamp = System.currentTimeMillis();
		}
		return cachedAddresses;
	}
	/**
	 * Gets the hostname of the current machine.
	 * Returns an empty string if no host name could be identified.
	 */
	public static String lookupHostName(boolean errorsExpected) {
		String hostName = emptyString;
		try {
			hostName = InetAddress.getLocalHost().getHostName();

		} catch (Exception e) {
			if (errorsExpected)
				LoggingFW.log(40000, emptyString, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return hostName;
	}

	/**
	 * @param ip address
	 * @return true if ip address belongs to a private subnet, false otherwise
	 */
	public static boolean isPrivateAddress(String ipAddress){
		// Null or space is not a valid address according to rules of Java Socket
		if (ipAddress == null || ipAddress.trim().length() == 0)
			return false;

        if (ipAddress.toLowerCase().startsWith(StringDecoder.decode("")))
        	return true;

        try {
			InetAddress address = InetAddress.getByName(ipAddress);
			if (address.isAnyLocalAddress() || address.isLoopbackAddress())
				return true;

		} catch (UnknownHostException e1) {
			return false;
		}

        if (ipAddress.startsWith(StringDecoder.decode("")) || ipAddress.startsWith(StringDecoder.decode("")))
        	return true;

		long l1 = 1L;
		long l2 = 1L;
		long l3 = 1L;

        // check whether the address lies within a numeric range
        try {
			l1 = ipToLong(StringDecoder.decode(""));
			l2 = ipToLong(StringDecoder.decode(""));
			l3 = ipToLong(ipAddress);
		} catch (Throwable e) {
			// Returning false in case of Exception
			return false;
		}

        if(l1 <= l3 && l2 >= l3)
            return true;

		return false;
	}

	/**
	 * @param addressType 1 for IPv4 only, 2 for IPv6 only, any other value for all addresses
	 * @return Lists all the addresses on this machine, or null in case of a network error
	 */
	public static String[] listAddresses(boolean skipLoopback, boolean skipDownAdapters, boolean skipDeviceBacked, int addressType) {
		List<String> list = new ArrayList<String>(10);
		String[] addresses = new String[1];

		try {
			Enumeration<NetworkInterface> eniface = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface iface; eniface.hasMoreElements();){
				iface = eniface.nextElement();
				Enumeration<InetAddress> addrInteraces = iface.getInetAddresses();

                if(iface.isLoopback() && skipLoopback)
                    continue;

                if(!iface.isUp() && skipDownAdapters)
                    continue;

                // When we connect using PPP (point to point protocol)
                if(iface.isPointToPoint() && skipDeviceBacked)
                    continue;


                for (InetAddress inetAddress; addrInteraces.hasMoreElements();){
                	inetAddress = addrInteraces.nextElement();

                	if (addressType == 1){
                		if (inetAddress instanceof Inet4Address)
                			list.add(inetAddress.getHostAddress());
                	}else if (addressType == 2){
                		if (inetAddress instanceof Inet6Address)
                			list.add(inetAddress.getHostAddress());
                	}else{
                		list.add(inetAddress.getHostAddress());
                	}
                }
			}
		} catch (SocketException ex) {
			return null;
		}
		return list.toArray(addresses);
	}

    public static void main(String args[]){
		getCachedAddresses();
    }

    /**
     * @param testIp IP address in dotted notation
     * @return long representation equivalent to 192.168.1.46: 3232236078
     */
    public static long ipToLong(String testIp){
        TokenHolder ag = new TokenHolder(testIp, StringDecoder.decode(""));
        long l = Long.parseLong(ag.getToken(0)) * 0x1000000 + Long.parseLong(ag.getToken(1))
                * 0x10000 + Long.parseLong(ag.getToken(2)) * 0x100
                + Long.parseLong(ag.getToken(3));
        return l;
    }

	static {
		cacheEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
	}
	/**
	 * @return first valid IPv4 address of an active interface, or an empty string if none is
	 * 			found or if there is an error
	 */
	public static String getFirstValidAddress(){
		String[] ips;
		if ((ips = listAddresses(true, true, true, 1)) == null) // possibility of a network error
			return emptyString;

		for (int i = 0; i < ips.length; i++){
			if (FileUtil.isValidAddress(ips[i]))
				return ips[i];
		}
		return emptyString;
	}
}
