/*
 * Mutable record of a count, a label and a long timeout, zeroed or null on construction.
 */
package com.velronia.wefmanager.mailfilter;

class CacheEntry {
	int			count;
	String		label;
	long		timeoutMillis;

	CacheEntry() {
		count = 0;
		label = null;
		timeoutMillis = 0;
	}
}
