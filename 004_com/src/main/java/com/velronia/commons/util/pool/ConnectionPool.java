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
 * This class provides a JDBC pooling class. A background thread releases connections that have been
 * held for too long.
 */
public class ConnectionPool {
	protected int activeCount = 0;
	protected Hashtable<Connection, ConnectionInfo> connectionInfo;
	protected Hashtable<Connection, Boolean> connections;
	protected int leaseCount = 0;
	protected String lock = "";

	private static boolean initialized = false;
	protected int initialSize;
	protected static boolean loadDriver = true;

	protected String password;
	protected String url;
	protected String user;
	protected String validationQuery = "";
	protected int maxSize;
	public static ConnectionPool instance = null;

	protected static long timeoutMillis = 30 * 60000;

	public static ConnectionPool getInstance(String url, String user, String password, String driver, int init, int max, String validationQuery) throws SQLException, ClassNotFoundException {
		if (instance == null) {
			instance = new ConnectionPool(url, user, password, driver, init, max);
			if (validationQuery != null) {
				instance.setValidationQuery(validationQuery);
			}
		}
		return instance;
	}

	public static ConnectionPool getInstance(String url, String user, String password, String driver, int init, int max) throws SQLException, ClassNotFoundException {
		return getInstance(url, user, password, driver, init, max, null);
	}

	public int getLeaseCount() {
		return leaseCount;
	}

	/**
	 * Set the validation query
	 */
	public void setValidationQuery(String query) {
		validationQuery = query;
	}

	/**
	 * Return the number of connections in the connection pool.
	 */
	public int getConnectionCount() {
		return connections.size();
	}

	/**
	 * Drops closed connections from the pool and runs the validation query on every idle one.
	 */
	public void checkConnections() {
		Enumeration<Connection> enum_ = connections.keys();
		int size = connections.size();

		LoggingFW.log(10000, this, StringDecoder.decode("") + size);

		if (size == 0) {
			return;
		}

		synchronized (lock) {

			while (enum_.hasMoreElements()) {
				Connection connection = (Connection) enum_.nextElement();

				try {
					if (connection.isClosed()) {
						connectionInfo.remove(connection);
						connections.remove(connection);
						continue;
					}
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}

				Boolean status = connections.get(connection);

				if (status == Boolean.FALSE) {
					// Connection is available, check it
					Statement stmt = null;

					try {
						stmt = connection.createStatement();
						LoggingFW.log(10000, this, StringDecoder.decode("") + validationQuery);
						stmt.executeQuery(validationQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						stmt.close();
					} catch (SQLException e) {
						if (stmt != null) {
							try {
								stmt.close();
							} catch (SQLException e1) {
							}
						}
						LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Runs the validation query on every idle connection. Called periodically by the keep alive timer.
	 * 
	 * @throws SQLException
	 */
	public void refreshConnections() throws SQLException {

		Connection connection = null;

		Enumeration<Connection> enum_ = connections.keys();

		synchronized (connections) {

			while (enum_.hasMoreElements()) {
				connection = (Connection) enum_.nextElement();

				Boolean status = connections.get(connection);

				if (status == Boolean.FALSE) {
					// Connection is available, check it
					Statement stmt = null;

					try {

						stmt = connection.createStatement();

						stmt.executeQuery(validationQuery);

						// Close the statement and recycle it
						stmt.close();

					} catch (SQLException e) {

						// Did we get an execution error because the
						// connection is stale?
						if (stmt != null) {
							stmt.close();
						}

						DriverManager.getConnection(url, user, password);

						LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
					}
				}
			}
		}
	}

	private void applyIsolation(Connection connection) throws SQLException {
		// Check for db isolation level
		String isolation = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if (isolation.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if (isolation.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if (isolation.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if (isolation.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}

	private void fillPool() throws SQLException {
		Connection connection;
		for (int i = 0; i < this.initialSize; i++) {
			connection = DriverManager.getConnection(url, user, password);
			applyIsolation(connection);
			connections.put(connection, Boolean.FALSE);
		}
	}

	public Connection acquireConnection(String name) throws SQLException {
		Connection connection = null;

		Boolean status = null;
		Enumeration enum_ = connections.keys();

		LoggingFW.log(10000, this, StringDecoder.decode("") + connections.size());

		synchronized (lock) {

			while (enum_.hasMoreElements()) {
				connection = (Connection) enum_.nextElement();

				status = (Boolean)connections.get(connection);

				if (status == Boolean.FALSE) {

					// Connection is available, check it
					Statement stmt = null;

					try {
						stmt = connection.createStatement();
						
						LoggingFW.log(10000, this, StringDecoder.decode("") + validationQuery);
						stmt.executeQuery(validationQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						
						// Close the statement and recycle it
						stmt.close();

					} catch (Exception e) {

						// Did we get an execution error because the connection is
						// stale?
						if (stmt != null) {
							stmt.close();
						}

						connectionInfo.remove(connection);
						connections.remove(connection);
						connection = DriverManager.getConnection(url, user, password);

						LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
					}

					// Ok, what ever happened above, we are ready to go
					connections.put(connection, Boolean.TRUE);
					connectionInfo.put(connection, new ConnectionInfo(this, ConnectionInfo.ACQUIRED, name));
					activeCount++;

					return (connection);
				}
			}
		}

		// There wasn't an available connection, so add new ones and try again
		for (int i = 0; i < maxSize; i++) {

			connection = DriverManager.getConnection(url, user, password);

			applyIsolation(connection);
			connections.put(connection, Boolean.FALSE);
		}

		return (getConnection());
	}

	
	public void applyIsolationToAll() {
		Enumeration<Connection> enum_ = connections.keys();
		try {
			while (enum_.hasMoreElements()) {
				Connection connection = (Connection) enum_.nextElement();
				applyIsolation(connection);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	/**
	 * Sets the timeout in minutes.
	 */
	public static void setTimeoutMinutes(int minutes) {
		ConnectionPool.timeoutMillis = 1l * minutes * 60000;
	}

	public Connection getConnection() throws SQLException {
		return (acquireConnection(null));
	}

	protected void startIdleReaper() {
		// Start the thread
		Runnable runnable = new Runnable() {

			public void run() {

				// Wait some time between checks
				while (true) {
					try {
						Thread.sleep(1000 * 60 * 2);
					} catch (InterruptedException e) {
					}

					for (Enumeration e = connectionInfo.keys(); e.hasMoreElements();) {
						Connection connection = (Connection) e.nextElement();
						ConnectionInfo ci = (ConnectionInfo) connectionInfo.get(connection);

						// Released connections are not checked
						if (ci.kind == ConnectionInfo.RELEASED) {
							continue;
						}
						if (ci.timestamp < System.currentTimeMillis() - timeoutMillis * 2l) {
							LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("") + (ci.label == null ? StringDecoder.decode("") : ci.label) + StringDecoder.decode("") + ci.stackTrace);
						}
						if (ci.timestamp < System.currentTimeMillis() - timeoutMillis * 2l) {							
							LoggingFW.log(30000, StringDecoder.decode(""), StringDecoder.decode(""));
							releaseConnection(connection);
						}
					}
				}
			}
		};

		// Now spawn a thread
		Thread thread = new Thread(runnable);
		thread.start();
	}


	/**
	 * Open a new connection. Does not use the connection pool.
	 */
	public Connection openConnection() throws SQLException {
		leaseCount++;
		return (DriverManager.getConnection(url, user, password));
	}

	public void closeConnection(Connection connection) {
		leaseCount--;
		try {
			connection.close();
		} catch (SQLException e) {
		}
	}

	protected ConnectionPool(String url, String user, String password, String driverClassName, int init, int max) throws SQLException, ClassNotFoundException {

		if (loadDriver) {
			Class.forName(driverClassName);
		}
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = max;
		this.initialSize = init;
		connections = new Hashtable<Connection, Boolean>(51);
		connectionInfo = new Hashtable<Connection, ConnectionInfo>(51);
		fillPool();
		startIdleReaper();
		initialized = true;
	}

	
	public static ConnectionPool getPool() {
		return instance;
	}

	/**
	 * releaseConnection Usage recommended: finally { pool.releaseConnection(connection); }
	 * 
	 * Calling releaseConnection more than once for the same connection *object* may result in undesirable
	 * behavior, so don't tuck this inside an if or itll mess up the activeCount.
	 */
	public void releaseConnection(Connection connection) {
		Enumeration<Connection> enum_ = connections.keys();
		while (enum_.hasMoreElements()) {

			Connection c = (Connection) enum_.nextElement();
			if (c == connection) {
				connectionInfo.put(connection, new ConnectionInfo(this, ConnectionInfo.RELEASED));
				connections.put(connection, Boolean.FALSE);
				break;
			}
		}
		synchronized (this.connections) {
			activeCount--;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}

	
	/**
	 * Closes all unused connections in the pool, and recreates the pool if it ends up empty
	 */
	public void closeIdleConnections() {

		Connection c = null;

		synchronized (connections) {

			Enumeration<Connection> enum_ = connections.keys();

			while (enum_.hasMoreElements()) {

				c = (Connection) enum_.nextElement();
				Boolean status = connections.get(c);
				if (status == Boolean.FALSE) {
					// Connection is idle, close it
					try {

						if (connections.remove(c) == null) {
							LoggingFW.log(40000, this, StringDecoder.decode(""));
						}
						connectionInfo.remove(c);
						c.close();

					} catch (SQLException e) {
						LoggingFW.log(40000, this, e.getMessage());
					}
				}
			}

			LoggingFW.log(20000, this, StringDecoder.decode("") + this.connections.size());

			// Now recreate the pool
			if (this.connections.size() == 0) {
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					fillPool();
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}
			}
		}
	}


	/**
	 * Give an idea of the true number of concurrent threads holding DB connections.
	 * 
	 * @return the number of connections currently in use
	 */
	public int countActiveConnections() {
		int cnt = 0;
		for (Iterator<Boolean> it = connections.values().iterator(); it.hasNext();) {
			if (((Boolean) it.next()).booleanValue()) {
				cnt++;
			}
		}
		return (cnt);
	}

	
}
