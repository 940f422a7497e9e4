package com.velronia.dns;

import com.velronia.core.util.dns.HostResolver;
import com.velronia.crypto.AppCheckedException;
import com.velronia.util.FileUtils;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

public class IpAddressUtils {

	//////////////////////////////////////////////////////////////////////////
	// Constants
	//////////////////////////////////////////////////////////////////////////
    private static final String EMPTY = "";

    /**
     * Calculates the mask as a long. The returned value has all unused bits turned off and can be tested like this:
     *
     *     long mask = prefixToMask(28);
     *     System.out.println( (mask & 0xFFFFFFFFL)==mask);
     */
    public long prefixToMask(int prefix) {
    	if ( prefix > 32 || prefix <= 0 ) {return 0;}
        long mask = 0xFFFFFFFFL<<(32-prefix);
        return mask & 0xFFFFFFFFL;
    }

    /**
     * Converts four bytes in form of an long into an IP address.
     * @param l a long value.  Bits 25-32 will be converted to integer and used in first octect of to-be returned IP address.  Bits 17-24 will be converted to integer and used in second octect. Bits 9-16 and Bits 0-8 will be used in subsequent octets.
     *
     * @return a String that represents the IP address.
     */
    public static String longToIp(long l) {
        if ( l == 0 ) {return StringDecoder.decodeString("");}

        String hexString = Long.toHexString(l);
        hexString = FileUtils.padLeft(hexString, 8, '0');

        if ( hexString.length() != 8 ) {return StringDecoder.decodeString("");}
        StringBuffer sbuf = new StringBuffer(20);
        sbuf.append( Integer.parseInt(hexString.substring(0,2), 16) )
        	.append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(hexString.substring(2,4), 16) )
        	.append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(hexString.substring(4,6), 16) )
        	.append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(hexString.substring(6,8), 16) );

        return sbuf.toString();
    }

	/**
	 * This method takes a prefix mask (16,24,32) and returns the
	 * number of addresses that including the address provided.
	 * The prefix mask is a number after the / in the address.
	 * In 192.168.1.0/24 mask is 24
	 */
	public long countAddresses ( String addr, int prefixMask ) {
		String first = firstHost(  addr, prefixMask );
		String last  = lastHost ( addr, prefixMask );

		try {
			return ipToLong(last) - ipToLong(first) + 1;
		} catch (AppCheckedException ace) {
			return 0;
		}

	}


    /**
     * Inverses the bits of the mask and turns off all unused bits. The returned long has all unused bits turned off.
     */
    private long invertMask(long n) {
        n = ~n;
        return n & 0xFFFFFFFFL;
    }

    /**
     * Converts a binary string to a full version dotted IP address. (Partial IP address is not supposed to be calculated)
     * @param binaryString a 32 char String representation of an IP address in binary prefixMask. The Strings is not suppose to be in a partial form (which can be 2 chars or 3 chars).
     * @returns a complete IP address, or a fallback value if the original String was null or its length was not 32.
     */
    public String binaryToDotted(String binaryString) {
        if ( binaryString == null || binaryString.length() != 32 ) {return StringDecoder.decodeString("");}
        StringBuffer sbuf = new StringBuffer(20);
        sbuf.append( Integer.parseInt(binaryString.substring(0,8), 2)).append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(binaryString.substring(8,16), 2)).append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(binaryString.substring(16,24), 2)).append( StringDecoder.decodeString("") )
        	.append( Integer.parseInt(binaryString.substring(24,32), 2));
        return sbuf.toString();
    }
    public static boolean matchesPattern(String remoteIp, String pattern) {
    	if ( pattern == null || remoteIp == null){return false;}
    	try {
	    	if ( pattern.endsWith( StringDecoder.decodeString("") ) ) {
				return remoteIp.startsWith( pattern.substring(0, pattern.indexOf('*')));
			} else if ( System.getProperty( StringDecoder.decodeString(""), StringDecoder.decodeString("")).equals( StringDecoder.decodeString("")) ) {
		    	com.velronia.http.CidrMatcher cidrMatcher = new com.velronia.http.CidrMatcher(pattern);
		    	return cidrMatcher.matches(remoteIp);
	    	} else {
	    		if ( pattern.indexOf('/') > 0 ) {
	    			try {
	    				com.velronia.http.SubnetCalculator subnetCalculator = new com.velronia.http.SubnetCalculator(pattern);
	    				subnetCalculator.setInclusiveAddresses(true);
	    				return subnetCalculator.createInfo().matches(remoteIp);
	    			} catch (Exception ex) {
	    				LoggingFW.log(40000, EMPTY, StringDecoder.decodeString("") + pattern + StringDecoder.decodeString("") + ex.getMessage());
	    				return false;
	    			}
	    		} else {
	    			if ( FileUtils.isPattern(pattern) ) {
	    				return FileUtils.patternMatches(remoteIp, pattern);
	    			} else {
	    				return remoteIp.equalsIgnoreCase(pattern);
	    			}
	    		}
	    	}
    	} catch (IllegalArgumentException iae) {
    		return false;
    	}
    }

    /**
     * Calculates the last host address of a network solely based on the prefix mask.
     * For example, if an address of 203.0.113.170/24 was given, the last host address
     * would be 203.0.113.254.
     * @param baseDottedIpAddress a complete dotted notation IP address
     * @param prefixMask a value representation of prefix mask.  For example, if a network address of 203.0.113.0/24 is provided, the prefixMask value would be 24.
     */
    public String lastHost(String baseDottedIpAddress, int prefixMask) {
    	if ( prefixMask == 32 ) {return baseDottedIpAddress;}
        try {
            return longToIp( (ipToLong(baseDottedIpAddress) | invertMask(prefixToMask(prefixMask))) - 1 );
        } catch (AppCheckedException ace) {
            return StringDecoder.decodeString("");
        }
    }


    /**
     * Converts and inverse the bits of the subnet mask making it wildcard address. All origin 1 become 0 in the wildcard bits and vice versa.
     */
    private String toWildcard(String address) {
        try {
            return longToIp(invertMask( ipToLong(address) ));
        } catch (AppCheckedException ace) {
            return EMPTY;
        }
    }

    /**
     * Calculates the broadcast address of a network solely based on the prefix mask.
     * For example, if an address of 203.0.113.170/24 was given, the broadcast address
     * would be 203.0.113.255.
     * @param baseDottedIpAddress a complete dotted notation IP address
     * @param prefixMask a value representation of prefix mask.  For example, if a network address of 203.0.113.0/24 is provided, the prefixMask value would be 24.
     */
    public String broadcastAddress(String baseDottedIpAddress, int prefixMask) {
        try {
            return longToIp(ipToLong(baseDottedIpAddress) | invertMask(prefixToMask(prefixMask)));
        } catch (Exception ace) {
            return StringDecoder.decodeString("");
        }
    }

    public String networkAddress(String ipAddr, int prefixMask) {
        return maskAddress(ipAddr, prefixToDottedMask(prefixMask));
    }

    /**
     * Converts a prefix mask to wildcard notation. For example, if 32 is provided, it returns 0.0.0.0 and
     * if 24 is provided, it returns 0.0.0.255.
     */
    public String prefixToWildcard(int i) {
    	if ( i > 32 || i <= 0){return i + StringDecoder.decodeString("");}
        return toWildcard( prefixToDottedMask(i) );
    }

    /**
     * Do a bitwise AND operation.
     */
    private long bitwiseAnd(long operand1, long operand2) {
        return operand1 & operand2;
    }

    public String normalizeAddress ( String addrString ) {
    	if ( addrString == null ) {return null;}

    	String port = EMPTY;
    	if ( FileUtils.countChar(addrString, ':') == 1 )  {
    		//////////////////////////////////////////////////////////////////////
    		// We know this is IPv4 because IPv6 will have multiple colons
    		//////////////////////////////////////////////////////////////////////
    		int ix = addrString.indexOf(':');
    		port = addrString.substring(ix);
    		addrString = addrString.substring(0, ix);
    	}

    	if ( FileUtils.isIpAddress (addrString, true ) ) {
    		return addrString + port;
    	} else if ( addrString.indexOf(',') > 0 ) {
    		// Pick one entry of the list at random
    		List list = FileUtils.splitList(addrString);
    		return list.get(FileUtils.randomInt(0, list.size() - 1 ) ) + port;
    	} else if ( FileUtils.countChar(addrString, ':') > 1 ) {
    		//////////////////////////////////////////////////////////////////////
    		// This should say IPv6 because it has more than 1 colons.
    		//////////////////////////////////////////////////////////////////////
    		return addrString;
    	}

    	String resolved = HostResolver.getInstance().lookupOrEmpty(null, addrString);
    	if(FileUtils.isValidIp(resolved)) {
    		return resolved + port;
    	} else {
    		return addrString + port;
    	}

    }

    public String toBinary( String ipAddress, String separator ) throws AppCheckedException {
    	if ( ipAddress == null || ipAddress.length() == 0 ) {
    		throw new AppCheckedException( StringDecoder.decodeString("") );
    	}

    	StringTokenizer stringTokenizer = new StringTokenizer ( ipAddress, StringDecoder.decodeString("") );

    	if ( stringTokenizer.countTokens() != 4 ) {
    		throw new AppCheckedException( StringDecoder.decodeString(""));
    	}
        int integerValue;
        String returnValue = EMPTY;
        try {
            for(int i=0;i<4;i++) {
            	String token = stringTokenizer.nextToken();
            	integerValue = Integer.parseInt( token );
            	if ( i == 3 ) { // Don't add the separator
            		returnValue += FileUtils.padLeft( Integer.toBinaryString(integerValue), 8, '0');
            	} else {
            		returnValue += FileUtils.padLeft( Integer.toBinaryString(integerValue), 8, '0') + separator;
            	}
            }
        } catch (Exception ex) {
        	throw new AppCheckedException( StringDecoder.decodeString(""));
        }

        return returnValue;

    }


    public static String resolveAddress(String addrString, boolean returnLower) {

    	if ( addrString == null ) { return null; }

    	if ( addrString.endsWith( StringDecoder.decodeString("") )) {

    		addrString = addrString.substring(0, addrString.length() - 1);

    		Tokenizer tokenizer = new Tokenizer ( addrString, '.', true );
    		StringBuffer returnValue = new StringBuffer();
    		String segment;
    		for ( int i = 0 ; i < 4 ; i++ ) {
    			if ( i > 0 ) { returnValue.append( StringDecoder.decodeString("") ); }
    			segment = tokenizer.tokenAt(i);
    			if ( segment.isEmpty() ) {
    				returnValue.append( ( returnLower ? EMPTY : StringDecoder.decodeString("")  ));
    			} else {
    				returnValue.append(segment);
    			}
    		}
    		return returnValue.toString();
    	} else if ( addrString.indexOf('/') > 0) {
    		// This is a CIDR addrString (192.168.1.30/255.255.255.0) or (192.168.1.30/24)
    		try {
    			com.velronia.http.SubnetCalculator subnetCalculator = new com.velronia.http.SubnetCalculator(addrString);
    			subnetCalculator.setInclusiveAddresses(true);
    			com.velronia.util.dns.SubnetInfo subnetInfo = subnetCalculator.createInfo();

    			if ( returnLower ) {
    				return subnetInfo.getLowAddress();
    			} else {
    				return subnetInfo.getHighAddress();
    			}

    		} catch (Exception ex) {
    			LoggingFW.log(40000, EMPTY, StringDecoder.decodeString("") + addrString + StringDecoder.decodeString("") + ex.getMessage());
    			return StringDecoder.decodeString("");
    		}

    	} else {
    		return addrString;
    	}
    }



    /**
     * Convert prefixMask number to a dotted mask
     * @param prefixMask an integer that represents how many bits in the IP address are held constant
     * @returns a complete dotted mask (255.255.255.0) if prefixMask is within 1 to 32
     */
    public String prefixToDottedMask(int prefixMask) {
    	return longToIp(prefixToMask(prefixMask));
    }


    /**
     * Converts the first three octets of an IP address into a value. The first octet is weighed most
     * (256^3) and the third least (256); the fourth octet is ignored.
     * @return the computed value
     * @throws AppCheckedException if the argument is null, empty or does not consist of four octets
     */
    public static long ipPrefixToLong( String ipPrefixAddress) throws AppCheckedException {
       	if ( ipPrefixAddress == null || ipPrefixAddress.length() == 0 ) {
    		throw new AppCheckedException( StringDecoder.decodeString("") );
    	}
       	ipPrefixAddress = ipPrefixAddress.trim();

    	StringTokenizer stringTokenizer = new StringTokenizer ( ipPrefixAddress, StringDecoder.decodeString("") );

    	if ( stringTokenizer.countTokens() != 4 ) {
    		throw new AppCheckedException( StringDecoder.decodeString(""));
    	}
        long longValue = 0;
        int j = 3;
        for(int i=1;i<= 3;i++) {
        	longValue += (Long.parseLong(stringTokenizer.nextToken())*(Math.pow(256,j--)));
        }


        return longValue;
    }

    public String firstHost ( String baseDottedIpAddress, int prefixMask ) {
    	if ( prefixMask == 32 ) {return baseDottedIpAddress;}
        try {
            return longToIp(bitwiseAnd(ipToLong(baseDottedIpAddress), prefixToMask(prefixMask)) + 1);
        } catch (AppCheckedException ace) {
        	return StringDecoder.decodeString("");
        }
    }

    /**
     * Calculates the network address of a network address based on the
     * subnetting mask.
     * @param ip the ip address to analyze
     * @param maskAddress address in dotted format.  No validation is done.
     * @return a String that represents the Network Address
     */
    private String maskAddress(String ip, String maskAddress) {
        try {
            return longToIp(  bitwiseAnd(ipToLong(ip), ipToLong(maskAddress))  );
        } catch (AppCheckedException ace) {
            return StringDecoder.decodeString("");
        }
    }


    public static String toIpv4Address(String value) {
    	try {
    		InetAddress inetAddress = InetAddress.getByName(value);
    		if ( inetAddress instanceof Inet6Address ) {
    			return null;
    		} else if ( inetAddress instanceof Inet4Address ) {
    			return inetAddress.getHostAddress();
    		} else {
    			return null;
    		}
    	} catch (UnknownHostException uhex) {
    		return null;
    	}

    }

    /**
     * Converts a IP address into a 32 bit value.  The last octet is weighed least and the first octet is weighed most.
     * @return the computed value
     * @throws AppCheckedException if ipAddress is null, empty or something other than IP address
     */
    public static long ipToLong ( String ipAddress ) throws AppCheckedException {
    	if ( ipAddress == null || ipAddress.length() == 0 ) {
    		throw new AppCheckedException( StringDecoder.decodeString("") );
    	} else if ( ipAddress.contains( StringDecoder.decodeString("")) ) {
    		// Abbreviated address: wildcards become 0 and missing octets are appended
    		ipAddress = ipAddress.replace('*', '0');
    		if ( !FileUtils.isValidIp(ipAddress) ) {
    			ipAddress += StringDecoder.decodeString("");
    		}
    		if ( !FileUtils.isValidIp(ipAddress) ) {
    			ipAddress += StringDecoder.decodeString("");
    		}
    		if ( !FileUtils.isValidIp(ipAddress) ) {
    			ipAddress += StringDecoder.decodeString("");
    		}
    		if ( !FileUtils.isValidIp(ipAddress) ) {
        		throw new AppCheckedException( StringDecoder.decodeString(""));
    		}
    	}

    	int ix = ipAddress.indexOf('/');
    	if(ix > 0 ) {
    		ipAddress = ipAddress.substring(0, ix);
    	}

       	ipAddress = ipAddress.trim();

    	StringTokenizer stringTokenizer = new StringTokenizer ( ipAddress, StringDecoder.decodeString("") );

    	if ( stringTokenizer.countTokens() != 4 ) {
    		throw new AppCheckedException( StringDecoder.decodeString(""));
    	}
        long longValue = 0;
        int j = 3;
        for(int i=0;i<= 3;i++) {
        	longValue += (Long.parseLong(stringTokenizer.nextToken())*(Math.pow(256,j--)));
        }


        return longValue;
    }

}
