package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A generic JDBC connection pool. A background ConnectionReaper reclaims
 * connections that have been checked out for too long.
 * 
 * @see com.velronia.commons.util.pool.ConnectionKeepAlive
 */
public class ConnectionPool {
	protected static boolean loadDriverClass = true;
	protected int activeCount = 0;
	protected int maxSize;
	private static boolean initialized = false;

	/**
	 * Checkout time after which, doubled, the reaper reclaims a connection.
	 * 30 minutes by default
	 */
	protected static long leakThresholdMillis = 30 * 60 * 1000;
	/**
	 * All connections in the pool, mapped to whether they are leased
	 */
	protected Hashtable<Connection, Boolean> connectionStates;

	/**
	 * Query executed on a connection before handing it out
	 */
	protected String validationQuery = "";

	protected Hashtable<Connection, ConnectionInfo> connectionInfo;

	/**
	 * DB User name
	 */
	protected String user;
	/**
	 * DB User password
	 */
	protected String password;
	/**
	 * Initial size of the pool
	 */
	protected int initialSize;
	/**
	 * JDBC URL
	 */
	protected String url;

	protected int openCount = 0;

	public static ConnectionPool instance = null;

	/**
	 * Creates a pool of connections
	 * 
	 * @param url
	 *            URL for the JDBC driver
	 * @param user
	 *            String
	 * @param password
	 *            String
	 * @param driverclass
	 *            String
	 * @param initialSize
	 *            int
	 * @param maxSize
	 *            int
	 * @throws ClassNotFoundException
	 * @throws SQLException
     * @return ConnectionPool
	 */
	public static ConnectionPool create(String url, String user,
			String password, String driverclass, int initialSize, int maxSize)
			throws SQLException, ClassNotFoundException {
		return createWithQuery(url, user, password, driverclass, initialSize,
				maxSize, null);
	}

	protected String lock = "";

	/**
	 * Constructor. Creates the connection pool
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param driverclass
	 * @param initialSize
	 * @param maxSize
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	protected ConnectionPool(String url, String user, String password,
			String driverclass, int initialSize, int maxSize)
			throws SQLException, ClassNotFoundException {
		if (loadDriverClass){
			// Load the database driver class.
			Class.forName(driverclass);
		}

		// Initialize the variables
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.initialSize = initialSize;

		// Create the connection tables
		connectionStates = new Hashtable<Connection, Boolean>(51);
		connectionInfo = new Hashtable<Connection, ConnectionInfo>(51);

		// Execute filling the pool...
		fillPool();

		// Start the connection reaper
		startReaper();

		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public void setValidationQuery(String query) {
		this.validationQuery = query;
	}

	/**
	 * Sets the transaction isolation level named by a system property.
	 * 
	 * @param conn
	 *            Connection
	 * @throws SQLException
	 */
	private void applyIsolationLevel(Connection conn) throws SQLException {
		String l = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (l.equals("")) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		else if (l.equals("")) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		else if (l.equals(StringDecoder.decode(""))) {
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		}
		else if (l.equals(StringDecoder.decode(""))) {
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}

	/**
	 * Returns a connection from the pool.
	 * 
	 * @return Connection a java.sql.Connection db connection
	 */
	public Connection getConnection() throws SQLException {
		return acquireConnection(null);
	}

	/**
	 * Creates the connections and adds them to the hashtable
	 * 
	 * @throws SQLException
	 */
	private void fillPool() throws SQLException {
		// Create the connections
		for (int i = 0; i < initialSize; i++) {
			Connection con = DriverManager.getConnection(url, user, password);

			applyIsolationLevel(con);

			// Add it as idle
			connectionStates.put(con, Boolean.FALSE);
		}
	}

	/**
	 * Closes every idle connection and refills the pool if it ends up empty.
	 */
	public void closeIdleConnections() {
		synchronized (connectionStates) {
			Enumeration<Connection> e = connectionStates.keys();
			while (e.hasMoreElements()) {
				Connection c = e.nextElement();
				if (connectionStates.get(c) == Boolean.FALSE) {
					try {
						if (connectionStates.remove(c) == null) {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
						}
						connectionInfo.remove(c);
						c.close();
					} catch (SQLException ex) {
						LoggingFW.log(40000, this, ex.getMessage());
					}
				}
			}
			LoggingFW.log(20000, this, StringDecoder.decode("") + connectionStates.size());
			if (connectionStates.size() == 0) {
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					fillPool();
				} catch (SQLException ex) {
					LoggingFW.log(40000, this, ex.getMessage());
				}
			}
		}
	}

	/**
	 * Hands out an idle connection and records its owner. If no connection is
	 * idle, the pool is enlarged and the request retried.
	 * 
	 * @param owner
	 *            String
	 * @return Connection
	 * @throws SQLException
	 */
	public Connection acquireConnection(String owner)
        	throws SQLException {
		
		Statement st = null;

		// Locate a single unused Connection and mark it as being used
		Enumeration<Connection> e = connectionStates.keys();
		int size = (int) connectionStates.size();
		LoggingFW.log(10000, this, StringDecoder.decode("") + size);
		
		// Only one caller at a time picks a connection
		synchronized (lock) {
			while (e.hasMoreElements()) {

				Connection c = (Connection) e.nextElement();
	
				// Only consider connections that are not leased
				Boolean lease = (Boolean) connectionStates.get(c);
				if (lease == Boolean.FALSE) {
					try {
						st = c.createStatement();
						LoggingFW.log(10000, this, StringDecoder.decode("") + validationQuery);
						st.executeQuery(validationQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
	
						st.close();
	
					} catch (Exception ex) {
						if (st != null)
							st.close();
	
						// Drop the broken connection
						connectionInfo.remove(c);
						connectionStates.remove(c);
						// Replace it with a new connection and log the situation
						c = DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
					}
	
					// Mark it as leased
					connectionStates.put(c, Boolean.TRUE);
	
					// Record the owner and the checkout time
					connectionInfo.put(c, new ConnectionInfo(this, ConnectionInfo.STATE_CHECKED_OUT, owner));
					openCount++;
	
					return (c);
				}
			}
		}

		// Apparently, we have run out of connections if we reach this point.
		// Increase the pool size and try again
		for (int i = 0; i < maxSize; i++) {
			Connection c = DriverManager.getConnection(url, user, password);
			applyIsolationLevel(c);
			connectionStates.put(c, Boolean.FALSE);
		}

		// Try again with the enlarged pool
		return (getConnection());
	}

    public static ConnectionPool getInstance()
    {
            return ConnectionPool.instance;
    }
	
    /**
	 * Closes the given connection and decrements the active count
	 * 
	 * @param c
	 *            a java.sql.Connection db connection
	 */
    public void releaseConnection(Connection c) {
        activeCount--;
        try {
                c.close();
        } catch (SQLException e) {
        }
    }

	/**
	 * Starts the connection reaper
	 */
	protected void startReaper() {
		ConnectionReaper reaper = new ConnectionReaper(this);
		new Thread(reaper).start();
	}

	/**
	 * Returns the number of used connections
	 * 
	 * @return int number of used connections
	 */
	public int countInUse() {
		int inuse = 0;
		for (Iterator<Boolean> i = connectionStates.values().iterator(); i.hasNext();) {
			Boolean lease = (Boolean) i.next();
			if (lease.booleanValue()) {
				inuse++;
			}
		}
		return (inuse);
	}

	/**
	 * Returns the total number of pooled connections
	 * 
	 * @return int number of pooled connections
	 */
	public int totalConnections() {
		return (connectionStates.size());
	}

	/**
	 * Sets the time in minutes that we will wait before the ConnectionReaper
	 * eats a connection currently checked out for use.
	 * 
	 * @param leakTimeMinutes
	 *            Minutes to wait
	 */
	public static void setLeakTimeoutMinutes(int leakTimeMinutes) {
		leakThresholdMillis = leakTimeMinutes * 60000L;
	}

	/**
	 * Creates a stand alone connection outside the bounds of the pool. Use this
	 * method in special cases, such as blasting large amounts of data into a
	 * database. These connections are not cleaned up by the pool
	 * 
	 * @return Connection with a straight connection to the database
	 */
	public Connection createUnpooledConnection() throws SQLException {
		activeCount++;
		return (DriverManager.getConnection(url, user, password));
	}

	/**
	 * Runs the validation query on every idle connection.
	 * 
	 * @throws SQLException
	 */
	public void validateIdleConnections() throws SQLException {
		Enumeration<Connection> e = connectionStates.keys();
		synchronized (connectionStates) {
			while (e.hasMoreElements()) {
				Connection c = e.nextElement();

				// Ignore if connection is busy
				if ((Boolean) connectionStates.get(c) == Boolean.FALSE) {
					Statement st = null;
					try {
						st = c.createStatement();
						st.executeQuery(validationQuery);
						st.close();
					} catch (SQLException ex) {
						if (st != null)
							st.close();

						// Open a fresh connection to the database
						c = DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
					}
				}
			}
		}
	}

	public void applyIsolationToAll() {
		Enumeration<Connection> e = connectionStates.keys();
		try {
			// Apply the isolation level to every pooled connection
			while (e.hasMoreElements()) {
				Connection c = e.nextElement();
				applyIsolationLevel(c);
			}
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
		}
	}

	/**
	 * Removes closed connections and runs the validation query on every idle
	 * connection.
	 */
	public void validateConnections() {
		Enumeration<Connection> e = connectionStates.keys();

		int size = (int) connectionStates.size();
		LoggingFW.log(10000, this, StringDecoder.decode("") + size);
		if (size == 0)
			return;

		synchronized (lock) {
			while (e.hasMoreElements()) {
				Connection c = e.nextElement();
				try {
					// Drop connections that are already closed
					if (c.isClosed()) {
						connectionInfo.remove(c);
						connectionStates.remove(c);
						continue;
					}
				} catch (SQLException es) {
					LoggingFW.log(40000, this, es.getMessage());
				}

				// If alive, ignore if connection is busy
				Boolean lease = (Boolean) connectionStates.get(c);
				if (lease == Boolean.FALSE) {
					Statement st = null;
					try {
						st = c.createStatement();
						LoggingFW.log(10000, this, StringDecoder.decode("") + validationQuery);
						st.executeQuery(validationQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));

						st.close();
						continue;

					} catch (SQLException ex) {
						if (st != null) {
							try {
								st.close();
							} catch (SQLException s) {
							}
						}
						LoggingFW.log(30000, this, StringDecoder.decode("") + ex.getMessage());
					}
				}
			}
		}

	}

	/**
	 * Marks a connection as discarded and puts it back into the idle set.
	 * Called by the ConnectionReaper for connections checked out too long.
	 * 
	 * @param conn
	 *            Connection
	 */
	public void discardConnection(Connection conn) {
		Enumeration<Connection> e = connectionStates.keys();
		while (e.hasMoreElements()) {
			Connection c = e.nextElement();
			if (c == conn) {
				connectionInfo.put(c, new ConnectionInfo(this, ConnectionInfo.STATE_DISCARDED));
				// Mark it discarded...
				connectionStates.put(c, Boolean.FALSE);
				break;
			}
		}
		synchronized (connectionStates) {
			openCount--;
		}
	}

	/**
	 * Creates the singleton pool, optionally with a validation query.
	 * 
	 * @param url
	 *            String
	 * @param user
	 *            String
	 * @param password
	 *            String
	 * @param driverclass
	 *            String
	 * @param initialSize
	 *            int
	 * @param maxSize
	 *            int
	 * @param validationQuery
	 *            String
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @return ConnectionPool
	 */
	public static ConnectionPool createWithQuery(String url, String user,
			String password, String driverclass, int initialSize,
			int maxSize, String validationQuery) throws SQLException,
			ClassNotFoundException {

		if (instance == null) {
			instance = new ConnectionPool(url, user, password, driverclass,
					initialSize, maxSize);
			if (validationQuery != null){
				instance.setValidationQuery(validationQuery);
				}
		}
		return instance;
	}
}
