package com.velronia.wefmanager.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Starts the Derby network server and sets up the connection pool for it.
 * 
 */
public class DerbyServerManager {

	private NetworkServerControl server;

	private static DerbyServerManager instance = null;
	private static final String EMPTY_VALUE = "";

	private static final String derbyURL_Suffix;
	private static final String BLANK_VALUE = "";

	private boolean freshInstall = false;
	private static final int port;

	static {
		port = Integer.parseInt(System.getProperty(unnamed.I.d(""), unnamed.I.d("")));
		derbyURL_Suffix = unnamed.I.d("") + port + unnamed.I.d("");
	}

	/**
	 * Set these names so that any java code can access these values
	 * 
	 * @param httpServletRequest
	 */
	public void setSessionAttributes(HttpServletRequest httpServletRequest) {
		httpServletRequest.getSession().setAttribute(unnamed.I.d(""), "");
		httpServletRequest.getSession().setAttribute(unnamed.I.d(""), derbyURL_Suffix);
		httpServletRequest.getSession().setAttribute(unnamed.I.d(""), unnamed.I.d(""));
		httpServletRequest.getSession().setAttribute(unnamed.I.d(""), unnamed.I.d(""));
	}

	public boolean isFreshInstall() {
		return freshInstall;
	}

	/**
	 * Starts the network server and checks that it answers.
	 * 
	 * @return true if the server responded to a ping
	 */
	private boolean startServer() {
		try {
			server = new NetworkServerControl();

			server.start(null);

		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage(), e);
		}

		try {
			try {
				// Give the server a moment to start
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			// Test that server is really started
			server.ping();

			LoggingFW.log(20000, this, unnamed.I.d(""));
			return true;

		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return false;
		}
	}

	/**
	 * Tries to open a connection and logs any failure
	 */
	public void testConnection() {
		try {
			DriverManager.getConnection("");
		} catch (SQLException e) {
			LoggingFW.log(20000, this, e.getMessage());
		}
	}

	/**
	 * 
	 */
	private void initialize() {

		// Create the database folder if it doesn't exist
		File derbyFolder = new File(unnamed.I.d(""));
		if (!derbyFolder.exists()) {
			freshInstall = true;
			derbyFolder.mkdir();
		}

		System.setProperty(unnamed.I.d(""), derbyFolder.getAbsolutePath());
		System.setProperty(unnamed.I.d(""), port + "");

		// load the driver
		try {
			startServer();

			Class.forName("").newInstance();
			// Create the shared connection pool
			ConnectionPool.setTestQuery(unnamed.I.d(""));
			ConnectionPool.create(derbyURL_Suffix, unnamed.I.d(""), unnamed.I.d(""), "", 3, 1);

		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage(), e);
		}
	}

	/**
	 * @return
	 */
	public static DerbyServerManager getInstance() {
		if (instance == null) {
			instance = new DerbyServerManager();
		}
		return instance;
	}

	private DerbyServerManager() {
		initialize();
	}

	/**
	 * Sets whether the database folder was freshly created.
	 * 
	 * @param f
	 */
	public void setFreshInstall(boolean f) {
		this.freshInstall = f;
	}

}
