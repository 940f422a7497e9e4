package com.velronia.util.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per client address, the weight of the suspicious events recorded against it (the error valve records a
 * request that failed with an invalid argument). Written from its callers.
 */
public class ThreatMonitor {

	private static ThreatMonitor instance = null;

	private final Map<String, Integer> scores = new HashMap<String, Integer>();

	public static synchronized ThreatMonitor getInstance() {
		if (instance == null) instance = new ThreatMonitor();
		return instance;
	}

	/** Adds the event's weight to the address's score and returns the new score. */
	public synchronized int recordEvent(String address, int weight) {
		Integer old = scores.get(address);
		int score = (old == null ? 0 : old.intValue()) + weight;
		scores.put(address, score);
		return score;
	}

	/** The addresses events were recorded against. */
	public synchronized List<String> getKeys() {
		return new ArrayList<String>(scores.keySet());
	}
}
