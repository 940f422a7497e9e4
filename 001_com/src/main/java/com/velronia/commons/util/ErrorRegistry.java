package com.velronia.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the work (e.g. a regular expression being matched) that runs at the moment, so that a
 * hanging or failing one can be named. Callers register before the work and remove after it.
 */
public class ErrorRegistry {

	private static final ErrorRegistry INSTANCE = new ErrorRegistry();

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
	private final AtomicLong seq = new AtomicLong();

	public static ErrorRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @param description what runs
	 * @param isError true when the entry records a fault rather than running work
	 * @return the key to remove the entry with
	 */
	public String register(String description, boolean isError) {
		String key = Long.toString(seq.incrementAndGet());
		entries.put(key, new Entry(description, isError, Thread.currentThread().getName()));
		return key;
	}

	public void remove(String key) {
		if (key != null) {
			entries.remove(key);
		}
	}

	private static class Entry {
		final String description;
		final boolean isError;
		final String thread;
		final long since = System.currentTimeMillis();

		Entry(String description, boolean isError, String thread) {
			this.description = description;
			this.isError = isError;
			this.thread = thread;
		}
	}
}
