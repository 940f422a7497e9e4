package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.dns.IpAddressUtils;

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
 * Utility class for network operations
 */
public class NetworkUtils {

	private static final boolean cacheEnabled = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
			.equalsIgnoreCase(StringDecoder.decode(""));

	private static long cacheTimestamp = 0;

	private static final String emptyValue = "";

	private static final String blankLabel = "";

	/** Values are initialized when the first call to it is made */
	private static String[] cachedAddresses = null;

	/**
	 * Builds the address list with the default entry included
	 * 
	 * @param auth String value of previous selection
	 * @return the formatted address list
	 */
	
	public static String formatAddress(String auth) {
		return formatAddresses(auth, true);
	}

	public static List<String> getNetmasks() {
		List<String> netMasks = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				
				NetworkInterface intf = en.nextElement();
				for (Iterator<?> i = intf.getInterfaceAddresses().iterator(); i.hasNext();) {
					InterfaceAddress addr = (InterfaceAddress) i.next();
					if (addr.getAddress().isLoopbackAddress()){
						continue;
					}
					
					short prefix = addr.getNetworkPrefixLength();
					 
	        IpAddressUtils adq = new IpAddressUtils();
	        
	        String k = adq.prefixToDottedMask(prefix).trim();
	        if(FileUtils.hasValue(k) && !k.equals((StringDecoder.decode("")))){
	        	netMasks.add(adq.prefixToDottedMask(prefix));
	        }
				}

			}

		} catch (Exception e) {
			LoggingFW.log(40000, blankLabel, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return netMasks;
	}
	/**
	 * Returns true if the address given is among local interfaces or it 
	 * represents any local or loopback address.
	 * @param address Valid IP address, can be IPv4 or IPv6
	 * @return boolean true if the address is local
	 */
	public static boolean isLocalAddress(String address) {
    if (address == null || address.trim().length() < 1) return false;
    
    // Strip the interface part of a scoped address
    int index = address.indexOf('%');
    if ( index > 0) {
      address = address.substring(0, index);
    }
    
    // If any local address is selected, let it be
    try {
      InetAddress a = InetAddress.getByName(address);
      if (a.isAnyLocalAddress() || a.isLoopbackAddress()) {
        return true;
      }
    } catch(UnknownHostException e) {
      return false;
    }
    
  	if (address.equals(blankLabel) || address.startsWith(StringDecoder.decode(""))) return true;
		String []addresses = getCachedAddresses();
		if (addresses == null) return false;
		for (int i=0; i<addresses.length; i++) {
			if (addresses[i].equals(address)) return true;
      index = addresses[i].indexOf(':') ;
      if ( index >= 0 ) {      
        // It is an IPv6 address, check if it has an interface, 
        index = addresses[i].indexOf('%');
		    if ( index > 0) {
		      // its an ipv6 address, and it has a scoped address
		      String stripped = addresses[i].substring(0, index);
		      if (stripped.equalsIgnoreCase(address)) return true;      
		    }
      		  
      }
		}
		return false;
	}

	/**
	 * Builds an entry for each local address and marks the selected one
	 * @param selectedValue String value of previous selection
	 * @param includeDefault Set to true if you want the default entry added first
	 * @return String with an entry for every address
	 */
	public static String formatAddresses(String selectedValue, boolean includeDefault) {
		String primaryAddress = null;
		String addresses[] = getCachedAddresses();
		StringBuffer buff = new StringBuffer(512);
		boolean selectionMade = false;
		if (includeDefault) { 
			if ( selectedValue==null || selectedValue.trim().length()==0) {
				buff.append(StringDecoder.decode(""));
				selectionMade = true;
			}else{
				buff.append(StringDecoder.decode(""));
			}
		}
		if (addresses != null) {
			for (int i=0; i<addresses.length; i++) {
				if (selectedValue!=null && addresses[i].equals(selectedValue)) {
					buff.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode(""));
					selectionMade = true;
				}else{
					buff.append(StringDecoder.decode("")).append(addresses[i]).append(StringDecoder.decode("")).append(addresses[i])
							.append(StringDecoder.decode(""));
				}
			}
		}
		if (!selectionMade && selectedValue != null) {
			buff.append(StringDecoder.decode("")).append(selectedValue).append(StringDecoder.decode(""))
					.append(selectedValue).append(StringDecoder.decode(""));
		}
		return buff.toString();
	}
	/**
	 * Returns the first IPv4 address of an interface which is up, is not a
	 * loopback and is not point to point.
	 * @return the address if available, blank string otherwise
	 */
	public static String getPrimaryAddress() { 
		String [] a = NetworkUtils.listAddresses(true,true, true, 1); // No loopback, no down interfaces, no P2P, 1 = IPv4
		if (a == null) return emptyValue;
		for (int i=0; i<a.length; i++) {
			if (FileUtils.hasValue(a[i])) return a[i];
		}
		return emptyValue;
	}
	/**
	 * Returns a list of all possible local host IP address.
	 * 
	 * @param excludeLoopback true if you want to skip loopback interfaces
	 * @param excludeDown     true if you want to skip interfaces which are down
	 * @param excludeP2P      true if you want to skip Point to Point interfaces
	 * @param addressType 1 = IPv4, 2 = IPv6, 0 = all
	 * @return Array of local host IP address as String, null on failure
	 */
	public static String [] listAddresses(boolean excludeLoopback, boolean excludeDown, boolean excludeP2P, int addressType) {
		String []sAddress = new String[1];
		Enumeration<NetworkInterface> interfaces;
		List<String> list = new ArrayList<String>(10);
		try {
			// Look for all interfaces as they offer bindings to all the IPv6 and IPv4 addresses configured
			// on them.
			interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				Enumeration<InetAddress> e = ni.getInetAddresses();
				if (ni.isLoopback() && excludeLoopback) continue;
				if (!ni.isUp() && excludeDown) continue;
				if (ni.isPointToPoint() && excludeP2P) continue;
				while (e.hasMoreElements()) {
  				InetAddress ia = e.nextElement();
          if (addressType == 1) {
            if (ia instanceof Inet4Address) {
            	String hostAddress = ia.getHostAddress();
              list.add(hostAddress);
            }
          }else if ( addressType == 2) {
            if (ia instanceof Inet6Address) list.add(ia.getHostAddress());
          }else{
            list.add(ia.getHostAddress());
          }
				} // end while loop for all the addresses
			} // end while loop for all the interfaces
			sAddress = list.toArray(sAddress);
		} catch (SocketException e) {
			return null;
		}
		return sAddress;
	}

	public static void main(String args[]) {
		getCachedAddresses();
	}
	
	/**
	 * Returns all the local IP addresses. When caching is enabled a copy
	 * younger than one hour is reused.
	 * 
	 * @return Array of all the local IP address
	 */
	public static String [] getCachedAddresses() {
		if (cachedAddresses != null 
				&& NetworkUtils.cacheEnabled
				&& cacheTimestamp > System.currentTimeMillis()-1000*60*60) {
			return cachedAddresses; 
		}
		cachedAddresses = listAddresses(false,false,false, 0);
		cacheTimestamp = System.currentTimeMillis();
		return cachedAddresses;
	}
	/**
	 * Returns the host name of the local machine 
	 * @return local host name 
	 */
	public static String getLocalHostName() {
		return resolveHostName(false);
	}
	/**
	 * Returns the simple host name for this machine or Blank
	 * @param logException set this to true if you want to log the exception
	 * @return Host name for this machine or blank string
	 */

	public static String resolveHostName(boolean logException) {
		String hostName = null;
		try{
			InetAddress ianet = InetAddress.getLocalHost();	 
			hostName = ianet.getHostName();		 
		} catch (Exception e) {
			if (logException) {
				LoggingFW.log(40000,blankLabel, StringDecoder.decode("")+e.getMessage());
			}
			return blankLabel;
		}
		return hostName;
	}
	/**
	 * Returns true if the address is a local, loopback or private address
	 * @param address CAN be IPv4 or IPv6 address or host name, for host name a DNS lookup is initiated
	 * @return true if the address is local, loopback or within the private range
	 */
  public static boolean isPrivateAddress(String address) {
  	
    if (address == null || address.trim().length() == 0) return false;
    if (address.toLowerCase().startsWith(StringDecoder.decode(""))){
      return true;
    }
    try {
      InetAddress a1 = InetAddress.getByName(address);
      if (a1.isAnyLocalAddress() || a1.isLoopbackAddress())  return true;    
    }catch(UnknownHostException e) {
      return false;
    }
    if (address.startsWith(StringDecoder.decode("")) || address.startsWith(StringDecoder.decode("")))  return true;
    boolean isPrivate = false;
    try {
      long minIpValue = ipToLong(StringDecoder.decode("")),
           maxIpValue = ipToLong(StringDecoder.decode("")),
           ipValue = ipToLong(address);
      if (minIpValue <= ipValue  && maxIpValue >= ipValue ) return true;
    }catch(Throwable e) {
    
    }
    return isPrivate;
  }

	/**
	 * Returns the MAC address for this machine
	 * @return MAC address with all the bytes are concatenated and the value is converted to upper case, expect blank string on failure to find the MAC address
	 */
	public static String getMacAddress () {
		String macAddress = "";	 
		byte[] macAddressBytes = null;
		try {
			NetworkInterface networkInterface = null;
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				networkInterface = interfaces.nextElement();
				if (networkInterface.isLoopback()) { 
					LoggingFW.log(10000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(networkInterface.getName())
							.append(StringDecoder.decode("")).toString());
					continue;
				}
				if (networkInterface.isPointToPoint()) {
					LoggingFW.log(10000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(networkInterface.getName())
							.append(StringDecoder.decode("")).toString());
					continue;
				}
				if (!networkInterface.isUp()) {
					LoggingFW.log(10000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(networkInterface.getName())
							.append(StringDecoder.decode("")).toString());
					continue;
				}
				if (networkInterface.isVirtual()) {
					LoggingFW.log(10000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(networkInterface.getName())
							.append(StringDecoder.decode("")).toString());
					continue;
				}
				macAddressBytes = networkInterface.getHardwareAddress();
				if (macAddressBytes != null) {
					macAddress = FileDigest.toHex(macAddressBytes).toUpperCase();
					break;
				}
			}
		} catch (SocketException e) {
			LoggingFW.log(40000,blankLabel, e.getMessage());
		}
		return macAddress;
	}
	
	public static long ipToLong(String ipAddress) {
    Tokenizer st = new Tokenizer(ipAddress, StringDecoder.decode(""));
    long result = 0 ;
    long a = Long.parseLong(st.getToken(0));
    long b = Long.parseLong(st.getToken(1));
    long c = Long.parseLong(st.getToken(2));
    long d = Long.parseLong(st.getToken(3));
    result = a*16777216 + b*65536 + c*256 + d ;
    return result;
	}
	private static List<String> parseIpAddresses(){
		ProcessRunner pr = new ProcessRunner();
		StringBuffer output = new StringBuffer();
		int exitCode = -1 ;
		exitCode = pr.executeCapture(StringDecoder.decode(""), output, null);
		if ( exitCode < 0  || output.length() == 0) {
			return new ArrayList<String>(1);
		}
		List<String> ipAddresses = new ArrayList<String>();
		LineNumberReader lr = new LineNumberReader(new StringReader(output.toString()));
		String line = null ;
		Exception exception = null ;
		while(true) {
			try {
				line = lr.readLine();
				if ( line== null ){
					break;
				}
			} catch (Exception e) {
				exception  = e ;
				LoggingFW.log(40000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(exception.getMessage()).toString());
				continue;
			}
			int colonIndex = line.indexOf(':');
			// Take the text after the first colon of a matching line
			if ( line.toLowerCase().indexOf(StringDecoder.decode("")) >=0
					&& colonIndex > 0  ) {
				
				ipAddresses.add(line.substring(colonIndex+1).trim());
			}			
		}
		return ipAddresses ;
	}
	private static List<String> parseTokenAddresses(){
		ProcessRunner pr = new ProcessRunner();
		StringBuffer output = new StringBuffer();
		int exitCode = -1 ;
		exitCode = pr.executeCapture(new String[]{StringDecoder.decode(""),StringDecoder.decode("")}, output, null);
		if ( exitCode < 0  || output.length() == 0) {
			return new ArrayList<String>(1);
		}
		List<String> ipAddresses = new ArrayList<String>();
		LineNumberReader lr = new LineNumberReader(new StringReader(output.toString()));
		String line = null ;
		Exception exception = null ;
		while(true) {
			try {
				line = lr.readLine();
				if ( line== null ){
					break;
				}
			} catch (Exception e) {
				exception  = e ;
				LoggingFW.log(40000,blankLabel, new StringBuilder(StringDecoder.decode("")).append(exception.getMessage()).toString());
				continue;
			}
			// Take the second token of a matching line
			if ( line.toLowerCase().indexOf(StringDecoder.decode("")) >=0 
			|| line.indexOf(StringDecoder.decode(""))  >=0){
				Tokenizer st = new Tokenizer(line, StringDecoder.decode(""));
				if ( FileUtils.hasValue(st.getToken(1))
						&& ! st.getToken(1).equals(StringDecoder.decode("")) ) {
					ipAddresses.add(st.getToken(1));
				}
			}
		}
		return ipAddresses ;
	}

	/**
	 * Returns the address resolved from an empty host name.
   * 
	 * @return The InetAddress instance created using empty string, null on failure
	 */
	public static InetAddress getLocalInetAddress() {
		String localhostString = "";
		InetAddress localhost;
		try {
			localhost = InetAddress.getByName(localhostString);
			return localhost;
		} catch (UnknownHostException exception) {
			LoggingFW.log(40000,blankLabel, StringDecoder.decode("")+exception.getMessage());
			return null;
		}
	}

	public static List<String> getIpAddressesByOs() {
		if (Platform.isLinux()) return parseIpAddresses();
		else if (Platform.isWindows())  return parseTokenAddresses() ;
    else if (Platform.isMac())  return parseTokenAddresses() ;
		return new ArrayList<String>(1);
	}
	/**
	 * Finds the matching MAC address in all the available MAC addresses
	 * @param macAddress Value which we want to search
	 * @return MAC address found in the list, otherwise or if nothing is provided returns own MAC address
	 */
	public static String findMacAddress(String macAddress) {
		if (macAddress == null || macAddress.trim().length()==0) return getMacAddress();
		String s = null;
		try {
			NetworkInterface networkInterface = null;
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				networkInterface = interfaces.nextElement();
				byte []a = networkInterface.getHardwareAddress();
				if (a == null) continue;
				s = FileDigest.toHex(a);
				if (s.equalsIgnoreCase(macAddress)){
					return s.toUpperCase();
				}
			}
		} catch (SocketException e) {
			LoggingFW.log(40000, blankLabel, e.getMessage());
		}
		return getMacAddress();
	}
}
