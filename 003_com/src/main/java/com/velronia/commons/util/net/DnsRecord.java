package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all the DNS records associated with a particular domain name
 *
 */
public final class DnsRecord {
	private String domain;
	private String address;
	private String txt;
	private List<String> mailServers;

	/**
	 * @param domain	domain name this record belongs to
	 */
	public DnsRecord(String domain) {
		this.domain = domain;
		this.address = null;
		// The list starts empty, so getMailServers returns null until a server is added.
		mailServers = new ArrayList<String>(10);
	}

	public final void addMailServer(String mailServer) {
		mailServers.add(mailServer);
	}

	/**
	 * @return Address
	 */
	public final String getAddress() {
		return address;
	}

	/**
	 * @return mail servers. Will return <code>null</code> if the list is empty
	 */
	public final List<String> getMailServers() {
		if (mailServers.size() == 0) {
			return null;
		} else {
			// Returns the live list, not a copy.
			return mailServers;
		}
	}

	/**
	 * @return TXT records as text
	 */
	public final String getTxt() {
		return txt;
	}

	public final void setAddress(String string) {
		address = string;
	}

	public final void setTxt(String string) {
		txt = string;
	}

	/**
	 * This routine returns the domain associated with this instance
	 */
	public final String toString() {
		// Only the domain name is returned; the address, TXT value and mail servers are left out.
		return domain;
	}
}
