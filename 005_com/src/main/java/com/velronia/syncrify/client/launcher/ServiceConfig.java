package com.velronia.syncrify.client.launcher;

import unnamed.StringDecoder;

/**
 * The client service that {@link CacheLauncher} loads by name from the jars of its cache folder and
 * hands the start on to. Written from its callers.
 */
public interface ServiceConfig extends Extension {

	/** The service's settings file in the installation folder */
	String CONFIG_FILE = StringDecoder.decode("");

	/** The copy of the settings file in the cache folder */
	String CACHE_FILE = StringDecoder.decode("");

	/** The name under which the service's updates are published */
	String SERVICE_NAME = StringDecoder.decode("");

	/** Starts the service in the background */
	void launch();

	/** Runs the service's job in the calling thread */
	void execute();

	/** Runs the command the start arguments name */
	void handleArgs(String[] args);
}
