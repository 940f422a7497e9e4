/*
 * Sets up an embedded Derby database once per process and returns the single instance. The first
 * getInstance call with RDBMS enabled runs configure. It prepares a data directory, wiping it
 * first when start-up initialization is on, and sets two system properties from the directory's
 * absolute path and the configured port. It then starts the network server when the database type
 * is 2, loads the driver and builds the connection pool.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

/**
 * This class is used to manage embedded database
 * 
 */

public class EmbeddedDatabase{

	/**
	 * Derby network server. The server is started using start method.
	 */
	private NetworkServerControl server;
	
	private static EmbeddedDatabase instance = null;
	
	private void configure() {
    	File f = new File(StringDecoder.xorDecode(""));
    	// Initialize to revert the DB to initial state
    	if(StaticConfig.getInstance().isInitializeDbAtStartup()) {
    		LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			CommonUtil.deleteRecursively(f);
    	}
		// Recreates the directory after a wipe or on first run; mkdir makes only the last path
		// element, so the parent must already exist.
		if (!f.exists())
			f.mkdir();

		System.setProperty(StringDecoder.xorDecode(""), f.getAbsolutePath());
		System.setProperty(StringDecoder.xorDecode(""), StaticConfig.getInstance().getDbPort() + "");
		try {
    		// The boolean from startServer is ignored, so driver loading and pool creation go
    		// ahead even when every ping failed.
    		if (StaticConfig.getInstance().getDbType() == 2)
    			this.startServer();
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + StaticConfig.getInstance().getDbDriver());
			LoggingFW.log(10000 ,this, StringDecoder.xorDecode("") + StaticConfig.getInstance().getFullConnectionUrl());
			LoggingFW.log(10000 ,this, StringDecoder.xorDecode("") + StaticConfig.getInstance().getDbUser());
			LoggingFW.log(10000 ,this, StringDecoder.xorDecode("") + "********");
			LoggingFW.log(10000 ,this, StringDecoder.xorDecode("") + StaticConfig.getInstance().getDbName());
			Class.forName(StaticConfig.getInstance().getDbDriver()).newInstance();
			// A non-numeric value throws NumberFormatException, which lands in the catch below, so
			// no pool is created.
			int maxConnections = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(""),""));
			ConnectionPool.createWithTestQuery(StaticConfig.getInstance().getFullConnectionUrl(), 
					StaticConfig.getInstance().getDbUser(), 
					StaticConfig.getInstance().getDbPassword(), 
					StaticConfig.getInstance().getDbDriver(),
					maxConnections, 1, StringDecoder.xorDecode(""));
    	} catch (Exception e) {
			// Failures are only logged: the constructor still returns and getInstance caches an
			// instance without a pool.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage(), e);
    	}
	}
	
	private EmbeddedDatabase() {
		this.configure();
	}

	/**
	 * The method stops the database server.
	 */

	private void stopServer() {
		try {
			this.server.shutdown();
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage(), e);
		}
	}

	/**
	 * The method will shutdown the database
	 */
	public void shutdown() {
		try {
			if (StaticConfig.getInstance().getDbType() == 2) {
				// Only the else branch can throw SQLException here, since stopServer catches its
				// own exceptions.
				this.stopServer();
			}
			else {
				DriverManager.getConnection( StaticConfig.getInstance().getDbShutdownUrl());
			}
		} catch (SQLException e) {
			LoggingFW.log(20000, this, e.getMessage());
		}
	}
	
	/**
	 * Starts the Derby network server and waits until it answers a ping.
	 */
	private boolean startServer() {
		boolean resultOK = false;
		try {
			this.server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage(), e);
		}

		int i = 0;
		int retriesCount = Integer.parseInt(
				System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
		String s = "";
		// Pings until one succeeds or retriesCount pings have failed; each failure sleeps 2000 ms,
		// so a count of 5 waits about 10 seconds, and only the last failure message is kept.
		while (!resultOK && i < retriesCount) {
			try {
				// Ping the server to ensure that the server has been started.
				server.ping();
				LoggingFW.log(10000, this,	StringDecoder.xorDecode(""));
				resultOK = true;
			} catch (Exception e) {
				// Ping failed, try again after 2 seconds
				s = e.getMessage();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e2) {
					// Ignore
				}
				i++;
			}
		}
		if (!resultOK)
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + s);

		return resultOK;
	}
	
	public static EmbeddedDatabase getInstance() {
		// Checked before the cache, so null is returned whenever RDBMS is disabled, even after an
		// instance exists.
		if(!StaticConfig.getInstance().isRdbmsEnabled())
			return null;
		if (instance == null)
			instance = new EmbeddedDatabase();
		return instance;
	}
}
