package com.velronia.sradef.backup;

import com.velronia.embedded.WebAppEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The web applications registered beside the main one; the server start adds them to the list it hands to Tomcat.
 * Written from its caller (ServerLauncher); nothing in the sources registers one, so the list stays as it is.
 */
public class RunnableRegistry {

	private static RunnableRegistry instance = null;

	private final List<WebAppEntry> entries = new ArrayList<WebAppEntry>();

	public static synchronized RunnableRegistry getInstance() {
		if (instance == null) instance = new RunnableRegistry();
		return instance;
	}

	/** Adds the registered entries to the list. */
	public synchronized void addEntries(List<WebAppEntry> list) {
		list.addAll(entries);
	}
}
