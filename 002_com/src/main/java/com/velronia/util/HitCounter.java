/*
 * Counts hits per key and hit type in a shared in-memory table, optionally reporting each count to
 * a Journal sink. Clients reach the single instance through getInstance and call recordOrRemove,
 * which either increments a counter, creating it on first use, or removes it; exempt keys are
 * reported with a zero count and never tracked. A count is compared with the sink's level to
 * decide whether tryIncrement may go on incrementing it. Each getInstance call may purge counters
 * left idle longer than an age limit in minutes.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class HitCounter {

	public static final byte TYPE_THREE = 3;

	public static final byte TYPE_FIVE = 5;

	public static final byte TYPE_ONE = 1;

	public static final byte TYPE_TWO = 2;

	public static final byte TYPE_FOUR = 4;

	/**
	 * Per-key state whose created and lastUsed start equal; lastUsed is refreshed on each
	 * increment and drives expiry in purgeExpired.
	 */
	private static class Counter {
		int count;
		long created = System.currentTimeMillis();
		long lastUsed = created;

		Counter() {
			count = 0;
		}

		public String toString() {
			return new StringBuilder(String.valueOf(created)).append(StringDecoder.decode("")).append(lastUsed).append(StringDecoder.decode("")).append(count).toString();
		}
	}

	private Journal sink;

	/**
	 * Keys are the caller key with the type appended by key(), so one caller key has a separate
	 * counter for each type.
	 */
	private Hashtable<String, Counter> counters = new Hashtable<String, Counter>();

	/**
	 * Starts at zero, so the first getInstance call always runs a purge.
	 */
	long lastCleanup = 0L;

	private static HitCounter instance = null;

	public String describeType(byte ruleType) {
		switch (ruleType) {

		case TYPE_ONE:
			return StringDecoder.decode("");

		case TYPE_TWO:
			return StringDecoder.decode("");

		case TYPE_THREE:
			return StringDecoder.decode("");

		case TYPE_FOUR:
			return StringDecoder.decode("");

		case TYPE_FIVE:
			return "";

		default:
			return "";
		}
	}

	/**
	 * Removes counters that have not been used within the configured age, in
	 * minutes.
	 */
	private void purgeExpired() {
		Enumeration en = counters.keys();
		List toBePurged = new ArrayList();

		// The age limit is in minutes, taken from the sink's size when a sink is set and otherwise
		// from the system property; with 30, counters idle more than 1,800,000 ms are removed.
		int ageLimit = (sink == null) ? Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))) : sink.getSize();

		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			Counter ct = (Counter) counters.get(key);
			if (ct.lastUsed < System.currentTimeMillis() - 60000L * ageLimit)
				toBePurged.add(key);
		}

		for (Iterator en2 = toBePurged.iterator(); en2.hasNext();) {
			String key = (String) en2.next();
			counters.remove(key);
		}
	}

	public void clear() {
		counters.clear();
	}

	private void purgeIfDue() {
		// Runs at most once per 600,000 ms (ten minutes); the timestamp is set before purging, so
		// a failing purge is only logged and waits for the next interval.
		if (lastCleanup + (1000L * 10 * 60) < System.currentTimeMillis()) {
			lastCleanup = System.currentTimeMillis();
			try {
				purgeExpired();
			} catch (Throwable e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
	}

	private HitCounter() {
	}

	public String dump() {
		StringBuffer buf = new StringBuffer();
		Enumeration e = counters.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			buf.append(k).append(StringDecoder.decode("")).append(counters.get(k).toString()).append("\r\n");
		}
		return buf.toString();
	}

	/**
	 * Returns 0 for an unknown key; otherwise removes the counter and returns its last count.
	 */
	private int removeAndGetCount(String key, byte type) {
		key = key(key, type);
		Counter ct;
		ct = (Counter) counters.get(key);
		if (ct == null) {
			return 0;
		} else {
			counters.remove(key);
			return ct.count;
		}
	}

	public static HitCounter getInstance() {
		if (instance == null)
			instance = new HitCounter();
		instance.purgeIfDue();
		return instance;
	}

	/**
	 * Only an existing counter whose count has reached the sink level is incremented; with level
	 * 5, a count of 5 becomes 6 and returns true, while a count of 4 stays and returns false.
	 */
	public boolean tryIncrement(String key, String direction, String msgId, byte type) {
		if (sink == null) {
			return false;
		}
		String counterKey = key(key, type);
		Counter ct = (Counter) counters.get(counterKey);
		if (ct == null)
			return false;
		boolean increment = isLimitExceeded(ct.count);
		if (increment) {
			++ct.count;
			ct.lastUsed = System.currentTimeMillis();
			sink.recordCount(key, direction, msgId, ct.count, type);
		}
		return increment;
	}

	public void setSink(Journal sink) {
		this.sink = sink;
	}

	/**
	 * Creates the counter on first use, so successive calls for one key and type return 1, 2, 3
	 * and so on.
	 */
	private int tryIncrementOrCount(String key, String direction, String msgId, byte type) {
		if (ExemptionList.getInstance().isExempt(key)) {
			if (sink != null)
				sink.store(key, direction, msgId, 0, type);
			return 0;
		}

		String counterKey = key(key, type);
		Counter ct;
		ct = (Counter) counters.get(counterKey);
		if (ct == null) {
			ct = new Counter();
			counters.put(counterKey, ct);
		}
		ct.lastUsed = System.currentTimeMillis();
		++ct.count;
		if (sink != null)
			sink.store(key, direction, msgId, ct.count, type);
		return ct.count;
	}

	public Journal getSink() {
		return sink;
	}

	/**
	 * Returns the text before the last '-', the whole key when there is none, and an empty string
	 * for null.
	 */
	String stripSuffix(String key) {
		if (key == null)
			return "";
		int pos = key.lastIndexOf('-');
		if (pos == -1)
			return key;
		return key.substring(0, pos);
	}

	String describeSuffix(String key) {
		if (key == null)
			return "";
		int pos = key.lastIndexOf('-');
		if (pos == -1)
			return describeType((byte) -1);
		return describeType((byte) FileUtils.parseIntOrDefault(key.substring(pos + 1), -1));
	}

	private boolean isLimitExceeded(int observedCount) {
		return (observedCount >= sink.getLevel());
	}

	public int countExceeded() {
		if (sink == null)
			return 0;
		int count = 0;
		int limit = sink.getLevel();
		for (Iterator i = counters.values().iterator(); i.hasNext();) {
			// Counts strictly above the level, unlike isLimitExceeded, so a counter exactly at the
			// level is not counted here.
			if (((Counter) i.next()).count > limit)
				++count;
		}
		return count;
	}

	/**
	 * This is the method that gets called by clients
	 * 
	 * @param key
	 * @param source
	 * @param direction
	 * @param type
	 *            one of TYPE_ONE or TYPE_THREE or TYPE_FIVE
	 * @param purgeRecord
	 *            true will cause removal of the item from cache
	 * @return number of observed hits on that key after the increment, or the
	 *         count of the removed item (0 if it was not found) when purge was
	 *         requested
	 */
	public int recordOrRemove(String key, String source, String direction, byte type, boolean purgeRecord) {
		if (purgeRecord) {
			return removeAndGetCount(key, type);
		} else {
			return tryIncrementOrCount(key, source, direction, type);
		}
	}

	/**
	 * Takes the stored composite key, since key() is not applied here; the last snapshot column
	 * supplies it.
	 */
	public void remove(String key) {
		if (key == null)
			return;
		counters.remove(key);
	}

	private String key(String key, byte type) {
		return new StringBuilder(String.valueOf(key)).append("").append(type).toString();
	}

	public List<String[]> snapshot() {
		List<String[]> results = new ArrayList<>();
		Enumeration e = counters.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			Counter value = (Counter) counters.get(key);
			// Columns are the key before the last '-', the suffix description, the formatted
			// created and last-used times, the count, the limit flag and the raw stored key.
			String[] result = { stripSuffix(key), describeSuffix(key), FileUtils.formatTime(value.created), FileUtils.formatTime(value.lastUsed), new StringBuilder().append(value.count).toString(), new StringBuilder().append(isLimitExceeded(value.count)).toString(), key };
			results.add(result);
		}
		return results;
	}
}
