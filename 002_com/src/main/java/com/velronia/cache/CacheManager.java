package com.velronia.cache;

import com.velronia.sradef.settings.CacheState;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The records kept per key (user name), in memory: looked up, removed, and flushed of the finished ones. */
public class CacheManager {
	private static final CacheManager instance = new CacheManager();

	private final Map<String, CacheRecord> records = new ConcurrentHashMap<String, CacheRecord>();

	public static CacheManager getInstance() {
		return instance;
	}

	/** The record of the key, or null when none is kept. */
	public CacheRecord getRecord(String key) {
		return key == null ? null : records.get(key);
	}

	public void putRecord(String key, CacheRecord record) {
		records.put(key, record);
	}

	public void remove(String key) {
		if (key != null) {
			records.remove(key);
		}
	}

	/** Drops the records that are done and whose lock has passed. */
	public void flush() {
		long now = System.currentTimeMillis();
		for (Iterator<CacheRecord> it = records.values().iterator(); it.hasNext();) {
			CacheRecord r = it.next();
			if (r.getState() == CacheState.DONE && r.getExpiryTime() < now) {
				it.remove();
			}
		}
	}
}
