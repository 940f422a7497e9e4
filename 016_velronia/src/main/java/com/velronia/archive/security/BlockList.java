package com.velronia.archive.security;

import java.util.HashMap;
import java.util.Map;

/** Addresses flagged for bad requests, each with the sum of the weights it was flagged with. */
public class BlockList {
	private static final BlockList INSTANCE = new BlockList();

	private final Map<String, Integer> flagged = new HashMap<String, Integer>();

	public static BlockList getInstance() {
		return INSTANCE;
	}

	public synchronized void add(String address, int weight) {
		flagged.merge(address, weight, Integer::sum);
	}
}
