/*
 * Keeps one lazily built, process-wide pool of JDBC connections to the sync database, configured
 * from AppConfig. getSharedInstance first registers the configured driver, then constructs the
 * pool and starts its keep-alive thread. Construction failures are counted and their message is
 * kept in lastError, and after three failures no further attempt is made. shutdown stops the
 * keep-alive loop and drops the instance, so the next getSharedInstance call builds a new pool.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.jdbc.DelegatingDriver;
import com.velronia.syncrify.jdbc.DriverLoader;

import unnamed.StringDecoder;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbConnectionPool extends ConnectionPool {
	/**
	 * Null until getSharedInstance succeeds, and null again after shutdown, so code reading it
	 * directly must expect null.
	 */
	public static DbConnectionPool instance=null;
	private static final String LOG_TAG = "SyncrifyDBPool";
	/**
	 * Read by the keep-alive thread at the top of each loop; if it is set during a sleep, that
	 * thread may still run one more checkConnections before it exits.
	 */
	boolean closed;
	/**
	 * Message of the most recent failed construction; a later success leaves it unchanged.
	 */
	private static String lastError=null;
	boolean keepAliveEnabled=true;
	/**
	 * Counts failed constructions; nothing in this class resets it.
	 */
	private static int failureCount=0;
	
	/**
	 * Assumes a pool exists, because instance is dereferenced before it is cleared.
	 */
	public static void shutdown(){
		instance.closed=true;
		instance=null;
	}
	
	/**
	 * Loads the class named by syncdbDriverClass through DriverLoader, instantiates it and
	 * registers it with DriverManager. Every failure is only logged, so getSharedInstance still
	 * goes on to build the pool.
	 */
	private static void registerJdbcDriver(){
		// Nothing to register when no driver files were loaded
		if ( DriverLoader.getInstance().getFileCount() <= 0 ) return;
		
		// Instantiate the JDBC driver specified in the configuration
		try {
			Class classdesc=DriverLoader.getInstance().loadDriver(AppConfig.getInstance().getStringValue("syncdbDriverClass"));
			Driver driver = (Driver)classdesc.newInstance();							// Instantiate the JDBC driver
			// DriverManager only hands out drivers whose class the caller's class loader can see,
			// so the driver from DriverLoader is registered inside a wrapper rather than directly.
			DriverManager.registerDriver(new DelegatingDriver(driver));
			LoggingFW.log(10000, LOG_TAG,StringDecoder.decode(""));
		} catch (SQLException se) {
			LoggingFW.log(40000, LOG_TAG,StringDecoder.decode("") + se.getMessage(),se);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, LOG_TAG,e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, LOG_TAG,StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, LOG_TAG,StringDecoder.decode("") + e.getMessage());
		}
	}
	/**
	 * Constructor
	 */
	protected DbConnectionPool(String dbURL, String user, String password, String driverClass, int initialConnectionsNum, int maxConnectionsNum) throws SQLException, ClassNotFoundException {
		super(dbURL, user, password, driverClass, initialConnectionsNum, maxConnectionsNum);
		closed=false;
	}
	
	public static String getLastError() {
		return lastError;
	}
	
	/**
	 * Despite its name it opens nothing: it starts a background thread that calls the inherited
	 * checkConnections every 300000 ms (five minutes) while keepAliveEnabled is true, and it stops
	 * once closed is set.
	 */
	private void createInitialConnections(){
		Runnable runner = new Runnable() {
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				while (true){
					// Sleep for 5 minutes before trying to use these connections again.
					if ( closed ) break;
					// An interrupt is swallowed, so it only cuts the current sleep short and the
					// loop carries on.
					try {Thread.sleep(300000L);} catch (InterruptedException e) {}
					// If connection check is disbaled, then enter the sleep again
					if (!keepAliveEnabled ) continue;
					// Check if connections are all still up and running
					checkConnections();
					LoggingFW.log(10000,"",StringDecoder.decode(""));
				}				
			}
		};
		
		Thread  t = new Thread(runner);
		t.start();
	}
	
	public static ConnectionPool getSharedInstance(){
		if ( instance == null ) {				
			try {
				// After three failed constructions this returns null at once, without trying
				// again.
				if ( failureCount >= 3 ) {
					LoggingFW.log(40000, LOG_TAG,StringDecoder.decode(""));
					return null;
				}
				registerJdbcDriver();
				loadDriver=false;
				String url = AppConfig.getInstance().getStringValue("");
				// The ignore.ssl.with.mysql system property defaults to false and is compared
				// case-insensitively; on a match, an extra suffix is appended to the configured
				// URL.
				if ( System.getProperty("ignore.ssl.with.mysql","false").equalsIgnoreCase(StringDecoder.decode(""))) {	
					url += StringDecoder.decode("");
				}
				instance = new DbConnectionPool(
						url,
						AppConfig.getInstance().getStringValue(""),
						AppConfig.getInstance().getStringValue(""),
						AppConfig.getInstance().getStringValue("syncdbDriverClass"),
						3, 1);
				// Only reached when the constructor succeeded, so a failed pool never starts a
				// keep-alive thread.
				instance.createInitialConnections();
			} catch (SQLException e) {
				// The instance stays null, so the next call retries until failureCount reaches
				// three.
				LoggingFW.log(40000, LOG_TAG,StringDecoder.decode("") + e.getMessage());
				lastError=e.getMessage();
				failureCount++;
			} catch (ClassNotFoundException e) {
				LoggingFW.log(40000, LOG_TAG,StringDecoder.decode("") + e.getMessage());
				lastError=e.getMessage();
				failureCount++;
			}
		}
		return instance;
	}
}
