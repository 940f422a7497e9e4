/*
 * Starts a Derby network server and builds the shared connection pool on it. getInstance creates
 * one instance on first use, and its private constructor runs init. init creates the database
 * directory if needed, puts that directory and the port into system properties, starts and pings
 * the server, loads a driver class and creates the pool against serverUrl. Startup failures are
 * logged, not thrown, so an instance is returned even when the server or pool did not come up.
 */
package com.velronia.xeams.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

/**
 * Starts the Derby network server and initializes the connection pool for it.
 * 
 */
public class DerbyServer {
	private NetworkServerControl server;

	/**
	 * Read once at class load from a system property with a fallback; a non-numeric value makes
	 * parseInt throw NumberFormatException during class initialization.
	 */
	private static final int port = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));

	private static final String serverUrl = StringDecoder.decode("") + port + StringDecoder.decode("");

	private static DerbyServer instance = null;
	
	private static final String serverHost = "";

	private static final String defaultValue = "";
	
	private boolean startServer() {

		try {
			server = new NetworkServerControl();
			// If the constructor or start throws, the error is only logged; with server still
			// null, the ping below throws and is caught, so the method returns false.
			server.start(null);
		} catch (Exception e) {
		    LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}

		try {
			// Wait a while for the server to start
			try {
				// Fixed half-second wait before the ping, which throws if the server is not
				// answering yet; an interrupt only shortens the wait.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			server.ping();
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

			return false;
		}
	}
	
	public void testConnection() {
		try {
			DriverManager.getConnection(defaultValue);
		} catch (SQLException e) {
			LoggingFW.log(20000, this, e.getMessage());
		}

	}
	
	public static DerbyServer getInstance() {
		if (instance == null) {
			instance = new DerbyServer();
		}
		return instance;
	}

	private void init() {

		File databaseDir = new File(StringDecoder.decode(""));
		if (databaseDir.exists() == false) {
			databaseDir.mkdir();
		}

		System.setProperty(StringDecoder.decode(""), databaseDir.getAbsolutePath());

		System.setProperty(StringDecoder.decode(""), port + "");

		try {
			// The result of startServer is not checked, so the driver load and pool creation run
			// even when the ping failed.
			startServer();

			Class.forName("").newInstance();

			// Initialize the connection pool
			ConnectionPool.setTestQuery(StringDecoder.decode(""));
			ConnectionPool.create(serverUrl, StringDecoder.decode(""), StringDecoder.decode(""), defaultValue, 3, 1);

		} catch (Exception ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage(), ex);
		}
	}

	private DerbyServer() {

		init();
	}

	public void configureSession(HttpServletRequest req) {
		
		// getSession creates a session if the request has none, so the four attributes are always
		// written.
		req.getSession().setAttribute(StringDecoder.decode(""), "");
		req.getSession().setAttribute(StringDecoder.decode(""), serverUrl);

		req.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		req.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
	}
}
