package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Singleton class to manage database server.
 * 
 */
public final class DatabaseManager {

	private static DatabaseManager instance = null;

	/**
	 * Derby network server
	 */
	private NetworkServerControl server;

	/**
	 * Creates database manager instance.
	 */
	private DatabaseManager() {
		// initialize system home property. As a convention, all database
		// files are created in the db directory found under current directory
		File db = new File("db");
		if (!db.exists())
			db.mkdir();
		System.setProperty("derby.system.home", db.getAbsolutePath());
		System.setProperty("derby.drda.portNumber", ""
				+ StaticConfig.getInstance().getDbPort());

		try {
			if (StaticConfig.getInstance().getDbType() == 2) {
				startServer();
			}

			LoggingFW.log(20000, this,
					"DB Driver = " + StaticConfig.getInstance().getDbDriver());
			LoggingFW.log(20000, this,
					"DB URL = " + StaticConfig.getInstance().getFullConnectionUrl());
			LoggingFW.log(20000, this,
					"DB User = " + StaticConfig.getInstance().getDbUser());
			LoggingFW.log(20000, this,
					"DB Password = ********");
			LoggingFW.log(20000, this, "DB Name = "
					+ StaticConfig.getInstance().getDbName());

			Class.forName(StaticConfig.getInstance().getDbDriver())
					.newInstance();

			// create a validation sql to be used for automatic validation of
			// connections
			String validationQuery = "select 'hello' from SYSIBM.SYSDUMMY1";
			ConnectionPool.setTestQuery(validationQuery);

			ConnectionPool.create(StaticConfig.getInstance().getFullConnectionUrl(),
					StaticConfig.getInstance().getDbUser(),
					StaticConfig.getInstance().getDbPassword(),
					StaticConfig.getInstance().getDbDriver(), 1, 1);

		} catch (Exception e) {
			LoggingFW.log(40000, this,
					"Unable to connect to Database. " + e.getMessage(),
					e);
		}
	}

	/**
	 * Returns the database manager instance
	 * 
	 * @return DatabaseManager
	 */
	public static DatabaseManager getInstance() {
		if (!StaticConfig.getInstance().isRdbmsEnabled()) {
			return null;
		}

		if (instance == null)
			instance = new DatabaseManager();

		return instance;
	}

	/**
	 * Starts derby network server
	 * 
	 * @return true if the server is operational false otherwise
	 */
	private boolean startServer() {
		try {
			server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(40000, this,
					"Unable to start database. " + e.getMessage(),
					e);
		}

		try {
			server.ping();
			LoggingFW.log(20000, this, "Database server successfully started.");
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		return true;
	}

}
