package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.IpAddressMatcher;
import org.apache.commons.net.util.SubnetUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

public class NetworkCalculator {

	private static final String LOG_STR = "NetworkCalculator";

	/**
	 * Let's say starting == true<br>
	 * 192.168.1.* --> 192.168.1.0<br>
	 * 192.168.* --> 192.168.0.0<br>
	 * 192.*    --> 192.0.0.0<br>
	 * *        --> 0.0.0.0<br>
	 * <br>
	 * If starting == false<br>
	 * 192.168.1.* --> 192.168.1.255<br>
	 * 192.168.* --> 192.168.255.255<br>
	 * 192.* --> 192.255.255.255<br>
	 * *     --> 255.255.255.255<br>
	 * <br>
	 * A CIDR range returns its lowest or highest address; any other input is returned unchanged.
	 * @param starting
	 * @return
	 */
	public static String getStartingEndingIPFromRange(String ip, boolean starting){
		if(ip == null){
			return null;
		}
		// Only the trailing '*' is cut. Every empty or absent octet is filled with 0 or 255, so
		// "192.168.*" still yields four octets.
		if(ip.endsWith("*")){

			TokenHolder th = new TokenHolder(ip.substring(0, ip.length()-1), '.', true); // trim off the '*'
			StringBuffer sb = new StringBuffer();
			for(int x=0; x < 4; x++){
				if(x > 0){
					sb.append(".");
				}
				String token = th.getTokenAt(x);
				if(token.isEmpty()){
					sb.append(starting ? "0" : "255");
				} else {
					sb.append(token);
				}
			}			
			return sb.toString();
		} else if(ip.indexOf('/') > 0) {
		
			try {
				SubnetUtils su = new SubnetUtils(ip);
				su.setInclusiveHostCount(true);
				SubnetUtils.SubnetInfo sbIP = su.getInfo();
				if(starting){
					return sbIP.getLowAddress();
				} else {
					return sbIP.getHighAddress();
				}
			} catch(Exception e){
				LoggingFW.log(40000, LOG_STR, "CIDR format is invalid: " + ip + ". Error: " + e.getMessage());
				// A bad CIDR gives the text "error", not null.
				return "error";
			}
			
		} else {
			return ip;
		}
	}

	/**
	 * Converts the input IP address from String to Long. Example DotNotation="192.168.1.55" becomes long=3232235831
	 * @param origDotNotation
	 * @return
	 * @throws InvalidInputException 
	 */
	public static long ip2long(String origDotNotation) throws InvalidInputException {
		if(origDotNotation == null || origDotNotation.length()==0){
			throw new InvalidInputException("Input is not a valid IP address");
		}
		String dotNotation = origDotNotation;
		if(dotNotation.contains("*")){
			dotNotation = dotNotation.replace('*', '0');
			if(!TGlob.isValidIP(dotNotation)){
				dotNotation = dotNotation + ".0";	
			}
			
			if(!TGlob.isValidIP(dotNotation)){
				dotNotation = dotNotation + ".0";
			}
			
			if(!TGlob.isValidIP(dotNotation)){
				dotNotation = dotNotation + ".0";
			}

			if(!TGlob.isValidIP(dotNotation)){
				throw new InvalidInputException("Input is not a valid IP address");
			}
		}

		if(dotNotation.indexOf('/')>0){
			int pos = dotNotation.indexOf('/');
			dotNotation = dotNotation.substring(0, pos);
		}

		dotNotation = dotNotation.trim();
		StringTokenizer st = new StringTokenizer(dotNotation, ".");
		if(st.countTokens() != 4){
			throw new InvalidInputException("Input is not a valid IP address");
		}
		long answer=0;
		for (int x=3;x>=0;x--){
			String token = st.nextToken();
			double dAnswer = answer + Long.parseLong(token)*Math.pow(256, x);
			answer = (long)dAnswer;
		}
		return answer;
	}

	/**
	 * Converts the IP address to a long while ignoring the last octet, so all addresses
	 * in the same Class C subnet map to the same value.
	 * 
	 * @param dotNotation
	 * @return
	 * @throws InvalidInputException
	 */
	public static long ip2longClassC(String dotNotation) throws InvalidInputException {
		if(dotNotation == null || dotNotation.length()==0){
			throw new InvalidInputException("Input is not a valid IP address");
		}

		dotNotation = dotNotation.trim();
		StringTokenizer st = new StringTokenizer(dotNotation, ".");
		if(st.countTokens() != 4){
			throw new InvalidInputException("Input is not a valid IP address");
		}
		long answer=0;
		for (int x=3;x>=1;x--){ // there are 4 octates and last on will be ignored on purpose
			String token = st.nextToken();
			double dAnswer = answer + Long.parseLong(token)*Math.pow(256, x);
			answer = (long)dAnswer;
		}
		return answer;
	}

	/**
	 * Returns the IPv4 address for an IPv4-mapped IPv6 input. Returns null if the input is a real
	 * IPv6 address or cannot be resolved.
	 * @param ipv6
	 * @return
	 */
	public static String ipv6Toipv4(final String ipv6) {
		try {
			// getByName returns an Inet4Address for an IPv4-mapped literal such as
			// "::ffff:c0a8:101" and for a plain IPv4 literal. A host name is resolved through DNS.
			InetAddress genericCandidate = Inet6Address.getByName(ipv6);
			if(genericCandidate instanceof Inet6Address){
				return null;
			} else if(genericCandidate instanceof Inet4Address){
				String answer = genericCandidate.getHostAddress();
				return answer;
			} else {
				return null;
			}

		} catch (UnknownHostException e) {
			return null;
		}

	}

	/**
	 * Returns true if desiredAddress falls within the given range, false otherwise.
	 * <br>
	 * It is expected that desiredAddress is a single IP address such as "192.168.1.22".<br>
	 * stringWithWildCard can  have the following setup:<br>
	 * 192.168.1.22<br>
	 * <br>
	 * OR a network address that includes/packs many machines in a subnet with supplied subnet mask in long format. 
	 * For example, "192.168.1.0/24" indicates the network of the machine with IP 192.168.1.22 and can fork other local
	 * machines in 192.168.1.* range. 
	 * <br>
	 * OR the range of IPs defined using wildcard, e.g. 192.168.1.*
	 * @param stringWithWildCard
	 * @return
	 */
	public static boolean isAddressInRange(String desiredAddress, String stringWithWildCard) {
		if(stringWithWildCard == null || desiredAddress == null){
			return false;
		}
		try {
			// This is a plain text prefix match, so "10.1*" also matches 10.100.0.1.
			if(stringWithWildCard.endsWith("*")) {
				int pos = stringWithWildCard.indexOf('*');
				String left = stringWithWildCard.substring(0, pos);
				return desiredAddress.startsWith(left);
			} else if(System.getProperty("use.ipaddress.matcher.for.range", "true").equals("true")) {
				IpAddressMatcher ipAddressMatcher = new IpAddressMatcher(stringWithWildCard);
				return ipAddressMatcher.matches(desiredAddress);
			} else if(stringWithWildCard.indexOf('/') <= 0) {
				// When no CIDR suffix and no wildcard is provided, a simple comparison shall be performed. e.g. "32.168.1.20"
				if(TGlob.isValidIPv6(stringWithWildCard)) {
					return TGlob.areTwoIPv6AddressesSame(desiredAddress, stringWithWildCard);
				}
				return desiredAddress.equalsIgnoreCase(stringWithWildCard);
			} else {
				try {
					SubnetUtils su = new SubnetUtils(stringWithWildCard);
					su.setInclusiveHostCount(true);   // This call is to inform the object to NOT EXCLUDE the First and Last addresses.
					SubnetUtils.SubnetInfo sbIP = su.getInfo();
					return sbIP.isInRange(desiredAddress);
				} catch(Exception e){
					LoggingFW.log(40000, LOG_STR, "CIDR format is invalid: " + stringWithWildCard + ". Error: " + e.getMessage());
					return false;
				}
			}
		} catch (IllegalArgumentException e) {
			// It is possible to hit a uncommon situation where the address is neither an IPv4 nor IPv6
			return false;
		}

	}

	public static String long2ip(long longIP){
		if(longIP == 0){
			return "0.0.0.0";
		}
		// A value whose hex form is not 8 digits, negative ones included, gives 0.0.0.0. For
		// example, 3232235831 is c0a80137, which reads as 192.168.1.55.
		String hex = TGlob.padStringR(Long.toHexString(longIP), 8, '0');
		if(hex.length()!=8){
			return "0.0.0.0";
		}
		StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(hex.substring(0,2), 16)).append(".");
		sb.append(Integer.parseInt(hex.substring(2,4), 16)).append(".");
		sb.append(Integer.parseInt(hex.substring(4,6), 16)).append(".");
		sb.append(Integer.parseInt(hex.substring(6,8), 16));

		return sb.toString();
	}

	/**
	 * Converts a 32 character binary string to a dot notation IP address.
	 * @param binaryString
	 * @return
	 */
	public String binaryToIP(String binaryString){
		if(binaryString == null || binaryString.length()!=32){
			return "0.0.0.0";
		}

		StringBuffer sb = new StringBuffer(20);
		sb.append(Integer.parseInt(binaryString.substring(0,8), 2)).append(".");
		sb.append(Integer.parseInt(binaryString.substring(8,16), 2)).append(".");
		sb.append(Integer.parseInt(binaryString.substring(16,24), 2)).append(".");
		sb.append(Integer.parseInt(binaryString.substring(24,32), 2));

		return sb.toString();
	}

	private long getANDedIP(long ip1, long ip2){
		return ip1 & ip2;
	}

	private String getANDedIP(String ip1, String ip2){
		try {
			long l1 = ip2long(ip1);
			long l2 = ip2long(ip2);
			return long2ip(getANDedIP(l1, l2));
		} catch (InvalidInputException ex) {
			return "0.0.0.0";
		}
	}

	public String getBroadCastAddress(String ip_dotDec, int cidr){
		try {
			long ip = ip2long(ip_dotDec);
			long subnet = getNetMaskAsLong(cidr);
			subnet = getInverseIP(subnet);
			long answer =  ip | subnet;
			return long2ip(answer);
		} catch(Exception ex){
			return "0.0.0.0";
		}
	}

	public String getFirstHost(String IP, int cidr){
		if(cidr==32){
			return IP;
		}

		try {
			long ip = ip2long(IP);
			long subnet = getNetMaskAsLong(cidr);
			long answer =  getANDedIP(ip, subnet);
			return long2ip(answer+1);
		} catch (InvalidInputException ex) {
			return "0.0.0.0";
		}
	}

	private long getInverseIP(long ip) {
		ip = ip ^ 0xFFFFFFFFFFFFFFFFL; // JAVA is always in signed byte format. This flips the bit and can make it into a negative value. 
		// So it needs to be "unsigned" back to normal by turning of all the most significant bits      
		ip &= 0xFFFFFFFFL;
		return ip;
	}

	private String getInverseIP(String ip_dot_Decimal){
		try {
			long ip = ip2long(ip_dot_Decimal);
			return long2ip(getInverseIP(ip));
		} catch (InvalidInputException ex) {
			// Unlike the other helpers, this one returns an empty string on an invalid address.
			return "";
		}
	}

	public String getLastHost(String IP, int cidr){
		if(cidr==32){
			return IP;
		}

		try {
			long ip = ip2long(IP);
			long subnet = getNetMaskAsLong(cidr);
			subnet = getInverseIP(subnet);
			long answer =  ip | subnet;
			return long2ip(answer-1);
		} catch (InvalidInputException ex) {
			return "0.0.0.0";
		}
	}

	/**
	 * Returns a string which is the subnet mask. For example. For CIDR number 24, it shall return 255.255.255.0 
	 * @param cidrNumber
	 * @return
	 */
	public String getNetMask(int cidrNumber){
		return long2ip(getNetMaskAsLong(cidrNumber));
	}

	/**
	 * For /24, 0xFFFFFFFF << 8 = 0xFFFFFFFF00, masked to 0xFFFFFF00, which is 255.255.255.0. A
	 * cidr outside 1..32 returns 0.
	 */
	public long getNetMaskAsLong(int cidr){
		if(cidr>32 || cidr<=0){
			return 0;
		} else {
			long dif = 32 - cidr;
			long answer = 0xFFFFFFFFL;
			answer = answer << dif;
			answer = answer & 0xFFFFFFFFL; // mask out the upper 32 bits left over from the shift above. 
			return answer;
		}
	}

	/**
	 * Return the network address of the IP address provided.
	 * For example getNetworkAddress("192.168.1.30", 24) returns "192.168.1.0"
	 * @param ip
	 * @param cidr
	 * @return
	 */
	public String getNetworkAddress(String ip, int cidr){
		return getANDedIP(ip,  getNetMask(cidr)); 
	}

	/**
	 * Returns a single IP address, keeping any port suffix. If the input is a CSV list, a random entry is
	 * picked. A host name is resolved through DNS; if that fails, the input is returned unchanged.
	 * @param ip
	 * @return
	 */
	public String getSingleIP(String ip) {
		if(ip == null){
			return null;
		}
		// The port is split off only when there is exactly one colon, so IPv6 text is never split.
		// A kept port includes its leading ':'.
		String port = "";
		if(TGlob.getCharCount(ip, ':') == 1) {
			int portPos = ip.indexOf(':');
			port = ip.substring(portPos);
			ip = ip.substring(0, portPos);
		} 

		if(TGlob.isValidIP(ip, true)){
			return ip + port;
		} else if(ip.indexOf(',') > 0){
			// The entry is picked at random, so repeated calls can differ.
			List<String> ipies = TGlob.csvToList(ip);
			return ipies.get(TGlob.getARandomInt(0, ipies.size()-1)) + port;
		} else if(TGlob.getCharCount(ip, ':') > 1){
			// Means its an IPv6
			return ip;
		} else {
			// On lookup failure the name itself is returned with its port, so the result may not
			// be an IP.
			String ipFromLookup = DNSLookup.getInstance().lookupA(null, ip);
			if(TGlob.isValidIP(ipFromLookup)){
				return ipFromLookup + port;
			} else {
				return ip + port;
			}
		}

	}

	/**
	 * Returns the number of hosts from the first host to the last host of the subnet, which excludes
	 * the network address and the broadcast address.
	 * 
	 * @param ip
	 * @param cidr
	 * @return
	 */
	public long getTotalHostCount(String ip, int cidr){
		String firstIP = getFirstHost(ip, cidr);
		String lastIP = getLastHost(ip, cidr);
		try {
			return ip2long(lastIP) - ip2long(firstIP) + 1;
		} catch (InvalidInputException e) {
			return 0;
		}
	}

	public String getWildcard(int cidr){
		if(cidr > 32 || cidr<=0){
			// An out-of-range cidr returns this message instead of an address.
			return cidr + " is an invalid Netmask";
		}
		String netmask = getNetMask(cidr);
		return getInverseIP(netmask);
	}

	/**
	 * Outputs a binary string of the IP address presented in dot notation, 8 bits per octet.<br>
	 * innerPadding is the string that is placed between the octets, e.g. "." separates each octet with a dot.
	 * @param ipAddress Note that IPv6 is not supported
	 * @param innerPadding
	 * @return
	 * @throws InvalidInputException
	 */
	public String ip2BinaryString(String ipAddress, String innerPadding) throws InvalidInputException {
		if(ipAddress == null || ipAddress.length()==0){
			throw new InvalidInputException("Input is not a valid IP address");
		}

		StringTokenizer st = new StringTokenizer(ipAddress, ".");
		if(st.countTokens() != 4){
			throw new InvalidInputException("Input is not a valid IP address");
		}
		String answer="";

		try {
			for (int x=0;x<4;x++){ 
				int octate = Integer.parseInt(st.nextToken());

				if(x==3){
					answer = answer + TGlob.padStringR(Integer.toBinaryString(octate), 8, '0');			
				} else {
					answer = answer + TGlob.padStringR(Integer.toBinaryString(octate), 8, '0') + innerPadding; 			
				}


			}
		} catch(Exception e){
			throw new InvalidInputException("Input is not a valid IP address");
		}

		return answer;
	}
}
