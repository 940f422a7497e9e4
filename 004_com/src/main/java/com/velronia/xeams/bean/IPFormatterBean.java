/*
 * Wraps one address string and exposes the start and end of its range through
 * IpAddress.expandHost, which gets true for the start and false for the end.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.net.IpAddress;

public class IPFormatterBean {

	private String ipAddress;

	public IPFormatterBean(String s) {
		ipAddress = s;
	}

	public String getEndingIP() {
		return IpAddress.expandHost(ipAddress, false);
	}

	public String getStartingIP() {
		return IpAddress.expandHost(ipAddress, true);
	}
}
