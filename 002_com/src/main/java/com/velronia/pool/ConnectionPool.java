package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A simple class that manages a connection pool.
 */
public class ConnectionPool {

	/** This is a singleton */
	public static ConnectionPool instance = null;

	/** Pooled connections mapped to whether they are in use */
	protected Hashtable<Connection, Boolean> connections;
	
	/** Checkout records of the pooled connections */
	protected Hashtable<Connection, Checkout> tracked;

	/** If true, will load the driver */
	protected static boolean loadDriver = true;

	/** The JDBC connect string for the data source */
	protected String url;

	/** The database user on whose behalf the connection is being made */
	protected String user;

	/** The database user's password */
	protected String password;

	/** Maximum pool size */
	protected int maxSize;

	/** Initial pool size */
	protected int initialSize;

	/** The number of times we've accessed the pool */
	protected int openCount = 0;

	/** Test query that must be used to communicate with the database */
	protected String testQuery = "";

	/** True once we've initialized the pool */
	private static boolean initialized = false;

	/** Number of connections that we've given away already */
	protected int checkedOut = 0;

	/** Lock used while handing out and testing connections */
	protected String lock = "";

	protected static long maxIdleMillis = 30 * 60 * 1000; // by default, 30 minutes

	/**
	 * Creates a new connection pool
	 *
	 * @param url		The JDBC URL for the database
	 * @param user  	A database user (or null)
	 * @param password	The database user's password (or null)
	 * @param driver	Name of the JDBC driver
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	protected ConnectionPool(String url, String user, String password, String driver, int initialSize, int maxSize) throws SQLException, ClassNotFoundException {
		if (loadDriver) {
			Class.forName(driver);
		}
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.initialSize = initialSize;
		connections = new Hashtable<Connection, Boolean>(51);
		tracked = new Hashtable<Connection, Checkout>(51);

		// Create the pool and then start the reaper
		fillPool();
		startReaper();
		initialized = true;
	}

	public static ConnectionPool initialize(String url, String user, String password, String driver, int initialSize, int maxSize)
		throws SQLException, ClassNotFoundException {
		return initializeWithQuery(url, user, password, driver, initialSize, maxSize, null);
	}

	/**
	 * Applies the isolation level to all the connections in the pool
	 */
	public void closeAllConnections() {
		Connection con;
		Enumeration<Connection> cons = connections.keys();
		try {
			while (cons.hasMoreElements()) {
				con = (Connection) cons.nextElement();
				applyIsolationLevel(con);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.b.g("") + e.getMessage());
		}
	}

	/**
	 * @return the singleton instance
	 */
	public static ConnectionPool getInstance() {
		return instance;
	}

	/**
	 * Closes and removes the connections from the pool that are free (i.e. not in use).
	 * The pool is refilled if it ends up empty.
	 */
	public void removeFreeConnections() {
	    Connection con = null;
		synchronized (connections) {
			Enumeration<Connection> cons = connections.keys();
			while (cons.hasMoreElements()) {
				con = (Connection) cons.nextElement();
				Boolean b = (Boolean) connections.get(con);
				if (b == Boolean.FALSE) {
					try {
						// remove from pool
						if (connections.remove(con) == null) {
							LoggingFW.log(30000, this, unnamed.b.g(""));
						}
						tracked.remove(con);

						// Close the connection
						con.close();
					} catch (SQLException e) {
						LoggingFW.log(40000, this, e.getMessage());
					}
				}
			}

			LoggingFW.log(20000 , this, unnamed.b.g("") + connections.size());

			// Refill the pool
			if (connections.size() == 0) {
				try {
					LoggingFW.log(20000 , this, unnamed.b.g(""));
					fillPool();
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}
			}
		}
	}

	/**
	 * Constructs a connection to the data source
	 *
	 * @return an open connection
	 * @throws SQLException
	 */
	public Connection createConnection() throws SQLException {
	    openCount++;
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Sets a specified test query
	 *
	 * @param testQuery A test query
	 */
	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

	/**
	 * Returns the number of connections that are currently in use
	 *
	 * @return the number of connections that are currently in use
	 */
	public int countAvailable() {
		int i = 0;
		Boolean b;
		for (Iterator<Boolean> iter = connections.values().iterator(); iter.hasNext();) {
			b = iter.next();
			if (b.booleanValue()) i++;
		}
		return i;
	}

	/**
	 * Will test the idle connections i.e. the ones that haven't gone out of the pool.
	 * Closed connections are removed from the pool; failed pings are logged.
	 */
	public void testIdleConnections() {
		Connection con = null;
		Enumeration<Connection> cons = connections.keys();

		int count = connections.size();
		LoggingFW.log(10000, this, unnamed.b.g("") + count);
		if (count == 0) return;

		synchronized(lock) {
			while (cons.hasMoreElements()) {

				con = (Connection) cons.nextElement();

				// If the connection is closed, then drop it
				boolean okay = true;
				try {
					if (con.isClosed()) {
						okay = false;
						tracked.remove(con);
						connections.remove(con);
					}
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}

				if (okay) {
					// If the connection isn't in use, get the connection in
					// the pool and attempt to ping the database server
					Boolean b = (Boolean) connections.get(con);
					if (b == Boolean.FALSE) {
						Statement stmt = null;
						try {
							stmt = con.createStatement();
							LoggingFW.log(10000, this, unnamed.b.g("") + testQuery);
							stmt.executeQuery(testQuery);
							LoggingFW.log(10000, this, unnamed.b.g(""));
							stmt.close();

						} catch (SQLException e) {

							// The connection was bad - it will only be in the list of available connections
							if (stmt != null) {
								try {
									stmt.close();
								} catch (SQLException e2) { }
							}

							LoggingFW.log(30000, this, unnamed.b.g("") + e.getMessage());

						}
					}
				}
			}
		}
	}

	/**
	 * Used if we want to know if we are connected to at least one database
	 *
	 * @return true if the connection pool was initialized
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Creates a new connection pool
	 *
	 * @param url		The JDBC URL for the database
	 * @param user  	A database user (or null)
	 * @param password	The database user's password (or null)
	 * @param driver	Name of the JDBC driver
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool initializeWithQuery(String url, String user, String password, String driver, int initialSize, int maxSize, String testQuery)
		throws SQLException, ClassNotFoundException {
		if (instance == null) {
			instance = new ConnectionPool(url, user, password, driver, initialSize, maxSize);			
			if (testQuery != null) {
				instance.setTestQuery(testQuery);
			}
		}
		return instance;
	}

	/**
	 * Fills the pool with connections
	 * @throws SQLException
	 */
	private void fillPool() throws SQLException {
		for (int i=0; i<initialSize; i++) {
			Connection con = DriverManager.getConnection(url, user, password);
			applyIsolationLevel(con);
			connections.put(con, Boolean.FALSE);
		}
	}

	/**
	 * Applies the transaction isolation level named by a system property
	 *
	 * @throws SQLException
	 */
	private void applyIsolationLevel(Connection con) throws SQLException {
		String isolationLevelStr = System.getProperty(unnamed.b.g(""), unnamed.b.g(""));

		// Some common options:
		if (isolationLevelStr.equals("")) {
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

		} else if (isolationLevelStr.equals("")) {
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		} else if (isolationLevelStr.equals(unnamed.b.g(""))) {
			con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

		} else if (isolationLevelStr.equals(unnamed.b.g(""))) {
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}


	/**
	 * Borrow a database connection from the pool without an identifier
	 *
	 * @return A valid connection
	 * @throws SQLException
	 */
	public Connection borrowConnection() throws SQLException {
		return borrowConnectionFor(null);
	}

	/**
	 * Borrow a database connection from the pool using a specified identifier. The stack trace
	 * of the caller is recorded to identify who borrowed the connection
	 *
	 * @param identifier An identifier (leave blank if don't know who to use)
	 * @return A valid connection
	 * @throws SQLException
	 */
	public Connection borrowConnectionFor(String identifier) throws SQLException {

		Connection con = null;
		Boolean b;
		Enumeration<Connection> cons = connections.keys();
		int count = connections.size();
		LoggingFW.log(10000, this, unnamed.b.g("") + count);

		// Try to pick a connection that is not busy
		synchronized(lock) {
			while (cons.hasMoreElements()) {
				con = (Connection) cons.nextElement();
				b = (Boolean) connections.get(con);
				if (b == Boolean.FALSE) {

					// The connection may be dead - attempt to ping the
					// database server just to make sure
					Statement stmt = null;
					try {
						stmt = con.createStatement();
						LoggingFW.log(10000, this, unnamed.b.g("") + testQuery);
						stmt.executeQuery(testQuery);
						LoggingFW.log(10000, this, unnamed.b.g(""));
						stmt.close();

					} catch (Exception e) {
						// The connection was bad - replace the connection
						if (stmt != null) stmt.close();

						// Drop the dead connection from the pool
						tracked.remove(con);
						connections.remove(con);

						// Second attempt to connect to the database
						con = DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, unnamed.b.g("") + e.getMessage());
					}

					// Put it in the hashtable
					connections.put(con, Boolean.TRUE);
					tracked.put(con, new Checkout(this, Checkout.STATE_IN_USE, identifier));
					checkedOut++;

					return con;
				}
			}
		}

		// If all connections are in use, grow the pool and try again
		for (int i=0; i<maxSize; i++) {
			con = DriverManager.getConnection(url, user, password);
			applyIsolationLevel(con);
			connections.put(con, Boolean.FALSE);
		}

		return borrowConnection();
	}

	/**
	 * Marks a connection as discarded and puts it back in the pool as free.
	 * @param con
	 */
	public void discardConnection(Connection con) {
		Enumeration<Connection> cons = connections.keys();
		Connection thisOne;

		// Attempt to find the connection in our list
		while (cons.hasMoreElements()) {
			thisOne = (Connection) cons.nextElement();
			if (thisOne == con) {
				tracked.put(thisOne, new Checkout(this, Checkout.STATE_DISCARDED));
				connections.put(con, Boolean.FALSE);
				break;
			}
		}

		// It is possible that the connection was not found -
		// that means either it was never a part of our pool
		// - or - it was already given away. Regardless, this
		// method cannot do anything about it.

		synchronized(connections) {
			checkedOut--;
		}
	}

	/**
	 * Starts a reaper house keeping thread that checks the connections
	 * that are used for a long duration.
	 */
	protected void startReaper(){
		Runnable reap = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try { Thread.sleep(2 * 60 * 1000);	} catch (InterruptedException e) { }
					Checkout checkout;
					Enumeration<Connection> cons = tracked.keys();
					while (cons.hasMoreElements()) {
						Connection con = (Connection) cons.nextElement();
						checkout = (Checkout) tracked.get(con);
						if (checkout.state == Checkout.STATE_DISCARDED) {
							// nothing to do - if a connection has been discarded, we aren't responsible anymore
							continue;
						} else {
							// The connection has been out for a while - let the user know who all borrowed it
							if (checkout.acquiredAt < (System.currentTimeMillis() - (maxIdleMillis * 2))) {
								LoggingFW.log(40000, unnamed.b.g(""),
   									unnamed.b.g("") +
 									(checkout.label == null ? unnamed.b.g("") : checkout.label) +
 									unnamed.b.g("") +
 									checkout.stackTrace);
							}
						}

						// if the idle time exceed maximum, discard it
						if (checkout.acquiredAt < (System.currentTimeMillis() - (maxIdleMillis * 2))) {
							LoggingFW.log(30000, unnamed.b.g(""),
								unnamed.b.g(""));
							discardConnection(con);
						}
					}
				}
			}
		};
		Thread thrd = new Thread(reap);
		thrd.start();
	}

	/**
	 * For statistics. This is the number of times we've given away a
	 * connection during the running of this program.
	 * @return the number of times we've accessed the pool
	 */
	public int getOpenCount() {
		return openCount;
	}

	/**
	 * Get the number of connections in the pool
	 *
	 * @return the number of connections currently in the pool
	 */
	public int getPoolSize() {
		return connections.size();
	}

	/**
	 * Set maximum idle wait time in minutes
	 *
	 * @param waitMinutes the number of minutes to wait
	 */
	public static void setMaxIdleMinutes(int waitMinutes) {
		maxIdleMillis = waitMinutes * 60000L;
	}

	/**
	 * Pings connections sitting idle in the pool. Called from the Monitor thread.
	 *
	 * @throws SQLException when closing a failed statement goes wrong
	 */
	public void validateFreeConnections() throws SQLException {
		Connection con = null;
		Enumeration<Connection> cons = connections.keys();
		synchronized (connections) {
			while (cons.hasMoreElements()) {
				con = (Connection) cons.nextElement();
				Boolean b = (Boolean) connections.get(con);
				if (b == Boolean.FALSE) {
					// The connection is free - go ahead and test it
					Statement stmt = null;
					try {
						stmt = con.createStatement();
						stmt.executeQuery(testQuery);
						stmt.close();

					} catch (SQLException e) {
						// The connection was bad - open a new one
						if (stmt != null) stmt.close();
						con = DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, unnamed.b.g("") + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * If we created the connection, we are responsible for closing it.
	 *
	 * @param con A valid connection object
	 */
	public void closeConnection(Connection con) {
		openCount--;
	    try {
	    	con.close();

	    } catch (SQLException ignored) {}
	}
}
