package com.velronia.core.util.events;

/** Tells whether the server is shutting down; the start's shutdown hook sets it. Written from its caller. */
public class ConfigChangeNotifier {

	private static ConfigChangeNotifier instance = null;

	private volatile boolean shutdown = false;

	public static synchronized ConfigChangeNotifier getInstance() {
		if (instance == null) instance = new ConfigChangeNotifier();
		return instance;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	private final java.util.List<ConfigListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<ConfigListener>();

	public void addListener(ConfigListener listener) {
		listeners.add(listener);
	}
}
