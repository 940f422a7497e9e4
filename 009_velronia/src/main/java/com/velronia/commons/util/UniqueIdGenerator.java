package com.velronia.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out ids that are unique within this run, one counter per key.
 */
public final class UniqueIdGenerator {

	private static final UniqueIdGenerator instance = new UniqueIdGenerator();

	private final Map<String, Long> counters = new HashMap<>();

	private final long start = System.currentTimeMillis();

	private UniqueIdGenerator() {
	}

	public static UniqueIdGenerator getInstance() {
		return instance;
	}

	/** The start time of this run and the next number of the key, e.g. "1700000000000-1". */
	public synchronized String getNextId(String key) {
		long next = counters.getOrDefault(key, 0L) + 1;
		counters.put(key, next);
		return start + "-" + next;
	}
}
