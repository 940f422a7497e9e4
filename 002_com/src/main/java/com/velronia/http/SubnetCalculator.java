/*
 * Computes IPv4 subnet values as 32-bit ints from CIDR text or from an address and a dotted
 * netmask. Both constructors end in parseCidr, which fills the four public fields. createInfo
 * returns a SubnetInfo view that rereads those fields and the inclusive flag on each call, so
 * later changes show through an existing view. The flag decides whether the network and broadcast
 * addresses count as hosts.
 */
package com.velronia.http;

import com.velronia.util.dns.SubnetInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.StringDecoder;

//Encapsulate the calculator functions into an object with instance params.
public class SubnetCalculator {
  private static final Pattern ADDRESS_PATTERN = Pattern.compile("");
  private static final Pattern CIDR_PATTERN = Pattern.compile("");
  private static final int ADDRESS_BITS = 32;
  
  public int netmask = 0;
  public int address = 0;
  public int networkAddress = 0;
  public int broadcastAddress = 0;
  
  private boolean inclusiveAddresses = false;

	private int parseOctets(Matcher matchedAddress) {
		int addr = 0;
		for (int i = 1;i <= 4; ++i) {
			int n = (checkRange(Integer.parseInt(matchedAddress.group(i)), -1, 0xff) & 0xff);
			addr |= n << 8 * (4 - i);
		}
		return addr;
	}

	/**
	 * Accepts values above begin and up to end, so begin -1 admits 0..255 for octets and begin 0
	 * admits prefixes 1..32.
	 */
	private int checkRange(int value, int begin, int end) {
		if (value <= begin || value > end) {
			throw new IllegalArgumentException(StringDecoder.decode(""    ) + value + StringDecoder.decode(""    ) + begin + StringDecoder.decode(""  ) + end + StringDecoder.decode(""    ));
		}
		return value;
	}

	/**
	 * Reverses parseOctets: index 0 receives the top byte, so 0xC0A8010A yields {192, 168, 1, 10}.
	 */
	private int[] toOctets(int address) {
  	int[] result = new int[4];
    for(int i=3; i>=0; i--) {
    	result[i] |= (address >>> 8 * (3 - i)) & 0xff;
    }
    return result;
  }

	private String joinAddress(int[] octets) {
    final StringBuilder str = new StringBuilder();
  	for(int i=0; i<octets.length; i++) {
  		str.append(octets[i]);
  		if(i != (octets.length - 1)) {
  			str.append(StringDecoder.decode(""));
        }
    }
    return str.toString();
  }

	public final String formatCidr(String address, String mask) {
    return address + "" + bitCount(parseAddress(mask));
	}

  /**
   * Constructor that takes a CIDR format string.
   * @param cidrAddress a network address in CIDR format
   */
  public SubnetCalculator(String cidrAddress) {
  	parseCidr(cidrAddress);
  }

  /**
   * Constructor that takes a network address string and a netmask string.
   * @param address a network address
   * @param netmask a netmask address
   */
  public SubnetCalculator(String address, String netmask) {
  	// The pair is turned into CIDR text and parsed again, so the same pattern and range checks
  	// apply as in the one-argument form.
  	parseCidr(formatCidr(address, netmask));
  }

  /**
   * Helper function tha parses an address into an integer value.
   * @param address an ip address as a string
   * @return the address as a bit mask value
   */
	private int parseAddress(String address) {
  	Matcher matched = ADDRESS_PATTERN.matcher(address);
  	if (!matched.matches()) {
  		throw new IllegalArgumentException(StringDecoder.decode("") + address + StringDecoder.decode(""));
  	}
  	return parseOctets(matched);
	}

	public boolean isInclusiveAddresses() {
      return inclusiveAddresses;
	  }

  public void setInclusiveAddresses(boolean inclusive) {
      inclusiveAddresses = inclusive;
  }

  /**
   * Calculate the number of bits set in the integer representation of an
   * address.
   *
   * @param  i the address as an integer
   * @return the number of set bits
   */
  int bitCount(int i) {
  	// Parallel bit count that sums pairs, then nibbles, then bytes in place. The result is at most
  	// 32, which fits the final 0x3f mask, and 0xFFFFFF00 yields 24.
  	i = i - ((i >>> 1) & 0x55555555);
  	i = (i & 0x33333333) + ((i >>>2) & 0x33333333);
  	i = (i + (i >>> 4)) & 0x0f0f0f0f;
  	i = i + (i >>> 8);
  	i = i + (i >>> 16);
  	return i & 0x3f;
  }

  private void parseCidr(final String cidrAddress) {
  	Matcher matched = CIDR_PATTERN.matcher(cidrAddress);
  	if(!matched.matches()) {
  		throw new IllegalArgumentException(StringDecoder.decode("") + cidrAddress + StringDecoder.decode(""));
  	}
  	address = parseOctets(matched);
  	int networkPart = checkRange(Integer.parseInt(matched.group(5)), 0, ADDRESS_BITS);
  	int mask = 0;
	// Sets the top networkPart bits: prefix 24 gives 0xFFFFFF00 and prefix 32 gives all ones.
	for(int i = 0;i < networkPart; ++i)	  {
	  	mask |= (1 << (31 - i));
	  }
  	netmask = mask;
  	networkAddress = address & netmask;
  	broadcastAddress = networkAddress | (~netmask);
  }

	public final SubnetInfo createInfo() {
		return new SubnetInfo() {
			private int getBroadcastAddress() {
				return broadcastAddress;
			}
			private int getLastHost() {
	      // In exclusive mode a /31 or /32 range has no usable hosts, so 0 is returned;
	      // getFirstHost follows the same rule.
	      return SubnetCalculator.this.isInclusiveAddresses() ? 
	         getBroadcastAddress() : getBroadcastAddress() - getNetworkAddress() > 1 ? getBroadcastAddress() - 1 : 0;
			}
			private int getNetmask() {
				return netmask;
			}
			private int getNetworkAddress() {
				return networkAddress;
			}
			private int getAddress() {
				return address;
			}
			private int getFirstHost() {
	      return SubnetCalculator.this.isInclusiveAddresses() ? 
	         getNetworkAddress() : getBroadcastAddress() - getNetworkAddress() > 1 ? getNetworkAddress() + 1 : 0;
			}
			private boolean isInRange(int address) {
	      final int diff = address - getFirstHost();
	      return diff >= 0 && diff <= getLastHost() - getFirstHost();
			}
      public String toString() {
        final StringBuilder strBuild = new StringBuilder();
        strBuild.append(StringDecoder.decode(""    )).append(getCidrNotation()).append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(getNetmaskString()).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
                .append(getNetworkAddressString()).append(StringDecoder.decode("")).append(StringDecoder.decode(""))
                .append(getBroadcastAddressString()).append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(getFirstHostAddress()).append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(getLastHostAddress()).append(StringDecoder.decode(""))
                .append(StringDecoder.decode(""))
                .append(getHostCount()).append(StringDecoder.decode(""));
        return strBuild.toString();
      }
			public String getAddressString() {
				return joinAddress(toOctets(getAddress()));
			}
			public String getNetworkAddressString() {
				return joinAddress(toOctets(getNetworkAddress()));
			}
			public String getBroadcastAddressString() {
				return joinAddress(toOctets(getBroadcastAddress()));
			}
			public String getFirstHostAddress() {
				return joinAddress(toOctets(getFirstHost()));
			}
			public String getNetmaskString() {
				return joinAddress(toOctets(getNetmask()));
			}
			public String getCidrNotation() {
				return formatCidr(joinAddress(toOctets(getAddress())), joinAddress(toOctets(getNetmask())));
			}
			public boolean isInSubnet(final String address) { 
	  		  return isInRange(SubnetCalculator.this.parseAddress(address));
	  	    }
			public int parseAddressToInt(final String address) { 
	  		  return SubnetCalculator.this.parseAddress(address);
	  	    }
			public String getLastHostAddress() {
				return joinAddress(toOctets(getLastHost()));
			}
			/**
			 * @return the number of hosts within the network.
			 */
			public int getHostCount() {
		      // Counts the addresses from network to broadcast, adding 1 when inclusive or
		      // subtracting 1 when not. A /24 gives 256 or 254, while an exclusive /32 gives -1,
		      // which is clamped to 0.
		      int count = getBroadcastAddress() - getNetworkAddress() + (SubnetCalculator.this.isInclusiveAddresses() ? 1 : -1);
		      if(count < 0) {
		         count = 0;
		      }
		      return count;
			}
	        public String[] getAllHostAddresses() {
	  	  final String[] addressList = new String[getHostCount()];
	  	  if(getHostCount() == 0) {
	  		  return addressList;
	  	  }
	  	  
	  	  // Steps from the first host to the last, writing each formatted address at the next
	  	  // index. The early return above is needed for an empty subnet: there first and last are
	  	  // both 0, and the loop would otherwise run once into a zero-length array.
	  	  for(int currentAddress = getFirstHost(), i = 0; currentAddress <= getLastHost(); addressList[i++] = joinAddress(toOctets(currentAddress++)));
	  	  return addressList;
	      }
	};
  }
}
