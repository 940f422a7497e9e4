/*
 * Starts an embedded Derby network server on a port read from a system property, sets system
 * properties for the database folder and port, and initializes the shared connection pool. All of
 * this happens once, when the lazily created singleton is first requested. needsInit records
 * whether the folder had to be created, which LogImporter uses to decide whether to import.
 * setSessionAttributes copies the user and URL values into an HTTP session.
 */
package com.velronia.wefmanager.dbimport;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.SD;

/**
 * Controls the Derby server
 * 
 */
public class ServerManager {

	private NetworkServerControl server;

	private static final String url;

	/**
	 * Set to true when the database folder had to be created.
	 */
	private boolean needsInit = false;

	private final static String emptyUser = "";

	private final static String emptyPassword = "";

	private static final int port;

	private static ServerManager instance = null;
	static {
		// The port is read from a system property with a default, once at class load; a
		// non-numeric value throws during static initialization.
		port = Integer.parseInt(System.getProperty(SD.decode(""), SD.decode("")));
		// The URL is built as a prefix, then the port, then a suffix.
		url = new StringBuilder(SD.decode("")).append(port).append(SD.decode("")).toString();
	}

	public void setSessionAttributes(HttpServletRequest request) {
		request.getSession().setAttribute(SD.decode(""), emptyUser);
		request.getSession().setAttribute(SD.decode(""), url);
		request.getSession().setAttribute(SD.decode(""), SD.decode(""));
		request.getSession().setAttribute(SD.decode(""), SD.decode(""));
	}

	public void setNeedsInit(final boolean needsInit) {
		this.needsInit = needsInit;
	}

	private void initDatabase() {

		File dbHome = new File(SD.decode(""));
		if (!dbHome.exists()) {
			needsInit = true;
			dbHome.mkdir();
		}

		// These properties are set before startServer so the server sees them when it starts.
		System.setProperty(SD.decode(""), dbHome.getAbsolutePath());
		System.setProperty(SD.decode(""), "" + ServerManager.port);

		// Failures in starting the server, loading the driver or setting up the pool are logged,
		// and construction still completes.
		try {
			startServer();

			// Initialize the JDBC driver before connecting.
			Class.forName("").newInstance();
			// Initialize the connection pool
			ConnectionPool.initializeWithQuery(url, SD.decode(""), SD.decode(""), "", 3, 1,
					SD.decode(""));

		} catch (Exception e) {
			LoggingFW.log(40000, this, SD.decode("") + e.getMessage(), e);
		}
	}

	public void testConnection() {
		try {
			DriverManager.getConnection("");
		} catch (SQLException e) {
			LoggingFW.log(20000, this, e.getMessage()
			);
		}
	}

	/**
	 * private constructor. Call getInstance.
	 * 
	 */
	private ServerManager() {
		initDatabase();
	}

	/**
	 * Starts the server
	 * 
	 * @return
	 */
	private boolean startServer() {
		try {
			// If start throws, the error is logged and the ping below still runs.
			server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(40000, this, SD.decode("") + e.getMessage(), e);
		}

		try {
			try {
				// The half-second wait gives the server time to start listening before ping checks
				// it; an interruption only cuts the wait short.
				Thread.sleep(500);
			} catch (InterruptedException ie) {
			}
			// ping throws if the server does not answer, and the method then returns false.
			server.ping();
			LoggingFW.log(20000, this, SD.decode("")
			);
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, SD.decode("") + e.getMessage()
			);
			return false;
		}
	}

	public boolean isNeedsInit() {
		return needsInit;
	}

	/**
	 * The instance is created on the first call; later calls return the same one.
	 */
	public static ServerManager getInstance() {
		if (instance == null) {
			instance = new ServerManager();
		}
		return instance;
	}
}
