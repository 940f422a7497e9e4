/*
 * Lazily created singleton that keeps one SessionInfo per session key in a Hashtable.
 */
package com.velronia.sradef.servlet.helper;

import java.util.Hashtable;
import java.util.Iterator;

public class SessionRegistry {

	private static SessionRegistry instance = null;

	private Hashtable<String, SessionInfo> sessions;

	/**
	 * Returns a live view of the stored records.
	 */
	public Iterator<SessionInfo> iterateSessions() {
		return sessions.values().iterator();
	}

	public static SessionRegistry getInstance() {
		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;
	}

	/**
	 * Creates and stores a record on the first lookup of a key. Hashtable rejects null keys, so a
	 * null sessionKey throws NullPointerException.
	 */
	public SessionInfo getOrCreateSession(String sessionKey) {
		SessionInfo si = sessions.get(sessionKey);
		if (si == null) {
			si = new SessionInfo(sessionKey);
			sessions.put(sessionKey, si);
		}
		return si;
	}

	private SessionRegistry() {
		sessions = new Hashtable<String, SessionInfo>();
	}
}
