package com.velronia.xeams.commands;

import java.net.InetAddress;

public interface AddressCollector {
	/**
	 * Address must be added to the collection so that we avoid the same address twice. This is required when there are multiple
	 * IP addresses instead of just one.
	 * @param iaddress
	 */
	public void addAddress(InetAddress iaddress);
}
