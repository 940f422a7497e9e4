/*
 * Lazily created singleton that prepares the database on first use and shuts it down later. Its
 * private constructor runs initialize, which may wipe and recreate the database folder, publishes
 * the folder path and configured port as system properties, and starts a network server when
 * getDbType() returns 2. It then loads the configured driver and sets up the ConnectionPool.
 * shutdownDatabase stops either that server or, for other types, the database through its shutdown
 * URL, and getInstance returns null whenever RDBMS use is disabled in StaticConfig.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DerbyServerManager {

	private org.apache.derby.drda.NetworkServerControl server;

	private static DerbyServerManager instance = null;

	/**
	 * Starts the server, then pings it up to maxRetries times, sleeping 2 seconds after each
	 * failed ping. For example, with 5 retries it gives up after about 10 seconds of sleeping and
	 * logs the last ping error; it returns true on the first successful ping.
	 */
	private boolean startServer() {
		try {
			// start up network server
			server = new org.apache.derby.drda.NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
		}
		boolean started = false;

		// Ping the server until it answers or the retries run out
		String err = "";
		int maxRetries = Integer.parseInt(System.getProperty(unnamed.G.L(""), unnamed.G.L("")));
		int count = 0;
		while (count < maxRetries) {

			try {
				server.ping();
				LoggingFW.log(10000, this, unnamed.G.L(""));
				return started = true;
			} catch (Exception e) {
				err = e.getMessage();
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				// ignore
			}
			count++;
		}

		if (!started) {
			LoggingFW.log(40000, this, unnamed.G.L("") + err);
		}

		return started;
	}

	public void shutdownDatabase() {
		try {
			// A failing shutdown is logged, not thrown: shutdownServer catches its own exceptions,
			// and an SQLException from the shutdown URL is caught here.
			if (StaticConfig.getInstance().getDbType() == 2) {
				shutdownServer();
			} else {
				DriverManager.getConnection(StaticConfig.getInstance().getDbShutdownUrl());
			}
		} catch (SQLException e) {
			LoggingFW.log(20000, this, e.getMessage());
		}

	}

	private DerbyServerManager() {
		initialize();
	}

	private void initialize() {

		File dbFolder = new File(unnamed.G.L(""));

		// Deleting comes before the existence check, so a wiped folder is recreated empty; mkdir
		// creates only the last level of the path.
		if (StaticConfig.getInstance().isInitializeDbAtStartup()) {
			LoggingFW.log(20000, this, unnamed.G.L(""));
			FileUtil.deleteDirectory(dbFolder);
		}

		if (!dbFolder.exists()) {
			dbFolder.mkdir();
		}

		// Both properties are set before startServer and the pool setup below, so those steps run
		// with them already in place.
		System.setProperty(unnamed.G.L(""), dbFolder.getAbsolutePath());
		System.setProperty(unnamed.G.L(""), "" + StaticConfig.getInstance().getDbPort());

		try {

			if (StaticConfig.getInstance().getDbType() == 2) {
				startServer();
			}

			LoggingFW.log(10000, this, unnamed.G.L("") +
					StaticConfig.getInstance().getDbDriver());
			LoggingFW.log(10000, this, unnamed.G.L("") +
					StaticConfig.getInstance().getFullConnectionUrl());
			LoggingFW.log(10000, this, unnamed.G.L("") +
					StaticConfig.getInstance().getDbUser());
			// A fixed mask is logged in place of the password.
			LoggingFW.log(10000, this, unnamed.G.L("") +
					"********");
			LoggingFW.log(10000, this, unnamed.G.L("") +
					StaticConfig.getInstance().getDbName());
			Class cls = Class.forName(StaticConfig.getInstance().getDbDriver());
			cls.newInstance();

			String bufSize = System.getProperty(unnamed.G.L(""), "");
			// A property value that parseInt cannot read throws here; the catch below logs it and
			// the pool is not created.
			int size = Integer.parseInt(bufSize);

			// Any exception in this block, including a failed driver load, is logged, and
			// initialize returns normally, so getInstance still hands out the instance.
			ConnectionPool.getInstance(StaticConfig.getInstance().getFullConnectionUrl(), StaticConfig.getInstance().getDbUser(), StaticConfig.getInstance().getDbPassword(),
					StaticConfig.getInstance().getDbDriver(), size, 1, unnamed.G.L(""));

		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
		}
	}

	public static DerbyServerManager getInstance() {
		if (!StaticConfig.getInstance().isRdbmsEnabled())
			return null;
		
		// The instance is created only once; later calls reuse it even if the configuration has
		// changed since.
		if (instance == null) {
			instance = new DerbyServerManager();
		}
		return instance;
	}

	private void shutdownServer() {
		try {
			server.shutdown();
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage(), e);
		}
	}
}
