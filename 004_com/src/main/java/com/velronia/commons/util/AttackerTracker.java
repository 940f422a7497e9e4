package com.velronia.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the attacks each client address makes on the mail servers (e.g. SMTP sessions it had to be
 * turned away from with a 4xx reply) within the last hour, and blocks an address once it has made
 * too many.
 */
public class AttackerTracker {

	public enum AttackerType { atSmtp420 }

	private static final long WINDOW = 60 * 60 * 1000L;
	private static final int BLOCK_AT = 25;

	private static AttackerTracker instance;

	private final Map<String, long[]> attacks = new HashMap<>();

	public static synchronized AttackerTracker getInstance() {
		if (instance == null) {
			instance = new AttackerTracker();
		}
		return instance;
	}

	/** Counts an attack from the address; returns how many it has made within the hour. */
	public synchronized int recordAttack(String ip, AttackerType type) {
		long now = System.currentTimeMillis();
		long[] entry = attacks.get(ip);
		if (entry == null || now - entry[1] > WINDOW) {
			entry = new long[] { 0, now };
			attacks.put(ip, entry);
		}
		entry[0]++;
		return (int) entry[0];
	}

	public synchronized boolean isTracked(String ip) {
		long[] entry = attacks.get(ip);
		return entry != null && System.currentTimeMillis() - entry[1] <= WINDOW;
	}

	public synchronized boolean isBlocked(String ip) {
		long[] entry = attacks.get(ip);
		return entry != null && System.currentTimeMillis() - entry[1] <= WINDOW && entry[0] >= BLOCK_AT;
	}
}
