package com.velronia.sradef.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session listeners that {@link DefaultSessionListener} passes its events on to.
 */
public final class ListenerRegistry {

	private static final ListenerRegistry instance = new ListenerRegistry();
	private final List listeners = new CopyOnWriteArrayList();

	private ListenerRegistry() {
	}

	public static ListenerRegistry getInstance() {
		return instance;
	}

	public List getListeners() {
		return listeners;
	}
}
