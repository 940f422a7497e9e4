/*
 * Keeps one process-wide set of host names, stored and compared in lower case so that lookups
 * ignore case.
 */
package com.velronia.sradef.session2;

import java.util.HashSet;
import java.util.Set;

public class ExemptHostRegistry {
	
	private static ExemptHostRegistry instance = null;

	private Set<String> hosts = new HashSet<>();
	
	/**
	 * Returns false for null. Otherwise the host is lower-cased first, so "HOST" matches an added
	 * "host".
	 */
	public boolean containsHost( String host) {
		if ( host == null) {
			return false;
		}
		return hosts.contains( host.toLowerCase());
	}
	
	public static ExemptHostRegistry getInstance() {
		if ( instance == null) {
			instance = new ExemptHostRegistry();
		}
		return instance;
	}
	/**
	 * Null is ignored, and duplicates collapse in the set.
	 */
	public void addHost(String host) {
		if ( host == null) {
			return;
		}
		this.hosts.add(host.toLowerCase());
	}
	
}
