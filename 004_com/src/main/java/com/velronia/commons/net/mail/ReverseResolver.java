package com.velronia.commons.net.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Matches an IP address against a list of entries, each an IP address, a subnet in CIDR form (a.b.c.d/n) or a host or
 * domain name, which the address's reverse DNS (PTR) name must equal or end in. The gateway list asks it whether a
 * client stands in the list.
 */
public class ReverseResolver {

	private final String ip;
	private String hostName;
	private boolean resolved;

	public ReverseResolver(String ip) {
		this.ip = ip.trim();
	}

	/** @return the first entry that the address matches, null when none does */
	public String findMatch(Set<String> entries) {
		for (String entry : entries) {
			String e = entry.trim();
			if (e.length() == 0) {
				continue;
			}
			if (e.equals(ip)) {
				return entry;
			}
			if (e.indexOf('/') > 0) {
				try {
					SubnetUtils subnet = new SubnetUtils(e);
					subnet.setInclusiveHostCount(true);
					if (subnet.getInfo().isInRange(ip)) {
						return entry;
					}
				} catch (IllegalArgumentException ex) {
					// not a subnet, nor an address of one
				}
				continue;
			}
			if (Character.isLetter(e.charAt(e.length() - 1))) {
				String name = getHostName();
				String lower = e.toLowerCase();
				if (name != null && (name.equals(lower) || name.endsWith("." + lower))) {
					return entry;
				}
			}
		}
		return null;
	}

	/** The PTR name of the address in small letters, null when it has none; looked up once. */
	private String getHostName() {
		if (!resolved) {
			resolved = true;
			try {
				String name = InetAddress.getByName(ip).getCanonicalHostName();
				hostName = name.equals(ip) ? null : name.toLowerCase();
			} catch (UnknownHostException | SecurityException ex) {
				hostName = null;
			}
		}
		return hostName;
	}
}
