package com.velronia.syncrify.service;

import com.velronia.commons.util.logging.LoggingFW;

/**
 * The service the startup object {@code Ignition} starts last. Its one caller says no more of it
 * than that it is started once: it holds that state.
 */
public class ConfigurableService {

	private static ConfigurableService instance = null;

	private boolean started;

	private ConfigurableService() {
	}

	public static synchronized ConfigurableService getInstance() {
		if (instance == null) {
			instance = new ConfigurableService();
		}
		return instance;
	}

	public synchronized void start() {
		if (!started) {
			started = true;
			LoggingFW.log(20000, this, "Service started");
		}
	}
}
