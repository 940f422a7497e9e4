/*
 * Keeps one process-wide list of change listeners, reached through getInstance; register appends
 * to it.
 */
package com.velronia.commons.util;

import com.velronia.commons.event.ChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the objects that follow changes of the settings.
 */
public final class SettingsRegistry {

	private static final SettingsRegistry INSTANCE = new SettingsRegistry();

	/**
	 * Copy-on-write, so listeners can be added while other threads iterate; a listener registered
	 * twice appears twice.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	private SettingsRegistry() {
	}

	public static SettingsRegistry getInstance() {
		return INSTANCE;
	}

	public void register(ChangeListener listener) {
		listeners.add(listener);
	}
}
