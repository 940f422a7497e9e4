/*
 * Keeps one lazily created shared list of HttpSessionListener objects that callers add and remove.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionListener;

public class SessionListenerRegistry {
	
	private static SessionListenerRegistry instance = null;
	
	private List<HttpSessionListener> listeners = new ArrayList<HttpSessionListener>();
	
	/**
	 * Returns the live list itself, so changes made through the returned list change the registry.
	 */
	public List<HttpSessionListener> getListeners() {
		return listeners;
	}

	public static SessionListenerRegistry getInstance() {
		if (instance == null) {
			instance = new SessionListenerRegistry();
		}
		return instance;
	}
	
	public void addListener(final HttpSessionListener listener) {
		listeners.add(listener);
	}
	
	private SessionListenerRegistry() {
	}
	
	public void removeListener(final HttpSessionListener listener) {
		// Removes only the first equal listener, so a listener added twice must be removed twice.
		listeners.remove(listener);
	}

}
