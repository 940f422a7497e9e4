/*
 * Declares one boolean check that takes a host, a port, both addresses and a HELO domain.
 */
package com.velronia.commons.net.mail;

public interface AddressChecker
{
	public boolean verifyAddress(String host, String port, String fromAddress, String toAddress, String heloDomain);
}
