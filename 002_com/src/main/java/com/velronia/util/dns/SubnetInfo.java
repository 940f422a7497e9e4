package com.velronia.util.dns;

/**
 * What a subnet calculator (http.SubnetCalculator) tells about a CIDR block. Written from its implementer and callers;
 * its callers in dns.IpAddressUtils name membership and the first and last host "matches", "low" and "high".
 */
public interface SubnetInfo {

	String getAddressString();

	String getNetworkAddressString();

	String getBroadcastAddressString();

	String getFirstHostAddress();

	String getNetmaskString();

	String getCidrNotation();

	boolean isInSubnet(String address);

	int parseAddressToInt(String address);

	String getLastHostAddress();

	int getHostCount();

	String[] getAllHostAddresses();

	default boolean matches(String address) {
		return isInSubnet(address);
	}

	default String getLowAddress() {
		return getFirstHostAddress();
	}

	default String getHighAddress() {
		return getLastHostAddress();
	}
}
