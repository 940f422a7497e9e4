package com.velronia.commons.util;

import com.velronia.auth.IpAllowList;

/**
 * The client addresses that AccessGuard never records as blocked: the entries (addresses and ranges) of an
 * IpAllowList, loaded with loadEntries.
 */
public class ExemptionList extends IpAllowList {

	private static ExemptionList instance = null;

	public static synchronized ExemptionList getInstance() {
		if (instance == null) {
			instance = new ExemptionList();
		}
		return instance;
	}

	public boolean isExempt(String address) {
		return matchesAny(address);
	}
}
