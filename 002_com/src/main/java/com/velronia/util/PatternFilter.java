package com.velronia.util;

import com.velronia.dns.IpAddressUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Address patterns (an address, a wildcard or a CIDR block, as IpAddressUtils.matchesPattern reads them) whose hits
 * BlockList does not count. Written from its caller; nothing in the sources adds a pattern.
 */
public class PatternFilter {

	private static PatternFilter instance = null;

	private final List<String> patterns = new ArrayList<String>();

	public static synchronized PatternFilter getInstance() {
		if (instance == null) instance = new PatternFilter();
		return instance;
	}

	/** The patterns, sorted when asked. */
	public synchronized List<String> getEntries(boolean sorted) {
		List<String> entries = new ArrayList<String>(patterns);
		if (sorted) java.util.Collections.sort(entries);
		return entries;
	}

	public synchronized boolean matchesAnyPattern(String host) {
		for (String pattern : patterns) {
			if (IpAddressUtils.matchesPattern(host, pattern)) return true;
		}
		return false;
	}
}
