package com.velronia.sradef;

import com.velronia.commons.ant.NetworkUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DatabaseServer;
import com.velronia.sradef.servlet.helper.WorkerFactory;
import com.velronia.sradef.template.TemplateCache;
import com.velronia.sradef.util.DatabaseSchema;
import com.velronia.sradef.util.SystemInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Entry point that starts the system.
 */
public class BootLoader {

	private static BootLoader instance = null;
	private WebServer webServer;

	/**
	 * Default constructor. Also initializes the system
	 */
	public BootLoader() {
		// Initialize the system.
		SystemInit.initialize();
	}

	/**
	 * Runs every startup object registered in the static configuration.
	 */
	private static void runStartupObjects() {
		// Startup objects run one after another on the calling thread, in list order. An exception
		// from one stops the rest and aborts main.
		List startUpList = StaticConfig.getInstance().getAllStartupObjects();
		for (int i = 0; i < startUpList.size(); i++) {
			Runnable t = (Runnable) startUpList.get(i);
			t.run();
		}
	}

	public static void main(String[] args) {
		try {
			// server.properties is loaded into the system properties before anything else starts,
			// so later System.getProperty lookups (SSL keystore name, password, ciphers) can see
			// its values. A missing file is skipped without a message.
			File serverFile = new File(StaticConfig.getInstance()
					.getConfigFolder()
					+ "server.properties");

			if (serverFile.exists()) {
				// Open the file for reading
				FileInputStream fis = new FileInputStream(serverFile);
				System.getProperties().load(fis);
				fis.close();
			}
		} catch (FileNotFoundException e) {
			// Read errors are only printed. Startup continues with the existing system properties.
			System.err
					.println("Error: server.properties file could not be opened for reading. "
							+ e.getMessage());
		} catch (IOException e) {
			System.err
					.println("Error occurred while loading values from "
							+ "server.properties file.");
		}

		// The constructor, and so SystemInit.initialize, runs only on the first call to main in
		// this JVM.
		if (BootLoader.instance == null) {
			BootLoader.instance = new BootLoader();
		}

		BootLoader bootloader = BootLoader.instance;

		// Start the database, then run the startup objects.
		LoggingFW.log(20000, "com.velronia.sradef.BootLoader",
				"-------------------- New Instance started --------------.");
		// getInstance is called for its side effect of starting the database. The startup objects
		// and the schema step that follow depend on it.
		DatabaseServer.getInstance();
		LoggingFW.log(20000, "com.velronia.sradef.BootLoader",
				"Database started.");
		WorkerFactory.getInstance();
		BootLoader.runStartupObjects();

		// Start the web server
		bootloader.startWebServer();
		// Create the database tables if necessary
		DatabaseSchema dbSchema = new DatabaseSchema();
		try {
			// A schema failure is logged and startup still continues.
			dbSchema.createTables();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, bootloader,
					"Unable to create necessary tables in the database. "
							+ e.getMessage(), e);
		}

		// Adding Exit hook
		Runnable finishingTask = new CleanupTask(bootloader);

		LoggingFW.log(10000, bootloader, "Adding exit hook");

		// The hook runs CleanupTask when the JVM shuts down, after main has returned.
		final Thread t = new Thread(finishingTask);
		Runtime.getRuntime().addShutdownHook(t);

		LoggingFW.log(10000, bootloader, "Hook successfully added");

		// Ready do system in single or multi-host mode
		if (StaticConfig.getInstance().isHostBased()) {
			LoggingFW.log(20000, bootloader,
					"This is a multi-host system");
			// In multi-host mode the template cache is built here by calling getInstance.
			TemplateCache.getInstance();
			return;
		}

		LoggingFW.log(20000, bootloader,
				"This is a single host system");
		return;
	}

	/**
	 * Starts the web server. It will attempt to initiate the web server about 5
	 * times at 5 sec interval. This will make the system functional even if
	 * another web server is running and holding up the port, which is
	 * typically(?) released by now.
	 * 
	 * @return true if the web server was successfully started.
	 */
	private boolean startWebServer() {
		int i;
		boolean success = false;

		// There are up to 5 attempts, and every failed one, including the last, is followed by a 5
		// s sleep, so giving up takes about 25 s of waiting. An interrupt cuts short only the
		// current wait.
		for (i = 0; i < 5; i++) {
			success = this.tryStartWebServer();
			if (success) {
				return true;
			}

			LoggingFW.log(30000, this,
							"Could not start the web server. Will try again...");
			//
			// Wait awhile, hopefully the other program's session is over
			// by now.
			//
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// Don't care
			}
		}

		LoggingFW.log(40000, this,
				"Could not start the web server. Tried 5 times. "
						+ "Make sure nothing is running on port"
						+ AppConfig.getInstance().getStringValue("httpPort"));

		// main ignores this result, so startup goes on without a web server.
		return false;
	}

	/**
	 * Tries to start the web server. The port numbers and the IP to bind to
	 * are read from the application configuration.
	 * <ul>
	 * <li>Set Catalina home</li>
	 * <li>Start the web server</li>
	 * </ul>
	 * 
	 * @return true if the web server was started, false if starting it failed
	 */
	private boolean tryStartWebServer() {

		// A port of 0 means disabled. For example, 8080 and 8443 log as "8080 and 8443", and both
		// unset log as "None".
		int port1 = AppConfig.getInstance().getIntValue("httpPort", 0);
		int port2 = AppConfig.getInstance().getIntValue("httpPort2", 0);

		String ports = "None";
		if ((port1 > 0) && (port2 > 0)) {
			ports = port1 + " and " + port2;
		} else if (port2 > 0) {
			ports = String.valueOf(port2);
		} else if (port1 > 0) {
			ports = String.valueOf(port1);
		}

		LoggingFW.log(20000, this, "Starting web server on port: "
				+ ports);
		// A fresh WebServer is built on every attempt, so a failed Embedded instance is never
		// reused.
		this.webServer = new WebServer();

		String catalinaHome = StaticConfig.getInstance().getWebRootDir(true);

		LoggingFW.log(10000, this, "Web root directory is: "
				+ catalinaHome);
		this.webServer.setCatalinaHome(catalinaHome);

		try {
			String ip = AppConfig.getInstance().getStringValue("httpIP", "");
			if ((ip != null) && (ip.trim().length() > 0)) {

				// Ignore an invalid IP setting
				if (!NetworkUtils.isValidAddress(ip)) {
					// Clearing the IP makes the connectors listen on all interfaces instead of the
					// configured address.
					ip = "";

					LoggingFW.log(30000, this, "");
				}
			}
			// Here an unset httpPort defaults to 80, while the log above uses 0 and reports it as
			// missing.
			this.webServer.start(ip, AppConfig.getInstance().getIntValue(
					"httpPort", 80), AppConfig.getInstance().getIntValue(
					"httpPort2", 0), AppConfig.getInstance().getIntValue(
					"httpPortSSL", 0));

		} catch (VelroniaException e) {
			// Only a VelroniaException counts as a failure and triggers a retry.
			return false;
		}

		return true;
	}

}
