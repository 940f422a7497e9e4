package com.velronia.syncrify.client.command;

import unnamed.StringCodec;

/**
 * The client that {@link Launcher} loads by name from the client's jar in the app's home
 * and hands the start arguments on to.
 */
public interface ClientDelegate {

	/** The descriptor file's name in the installation folder */
	String INSTALLED_FILE_NAME = StringCodec.decode("");

	/** The descriptor file's name in the app's home */
	String HOME_FILE_NAME = StringCodec.decode("");

	/** The service's jar, its source, description, name, class-path file and executable (WindowsServiceWrapper) */
	String jarFileName = StringCodec.decode("");
	String jarSourcePath = StringCodec.decode("");
	String serviceDescription = StringCodec.decode("");
	String serviceName = StringCodec.decode("");
	String classPathFile = StringCodec.decode("");
	String serviceExeFileName = StringCodec.decode("");

	/** Starts the client with the arguments given to the launcher */
	void launch(String[] args);

	/** Runs the client's job in the calling thread */
	void run();

	/** Starts the client in the background */
	void start();
}
