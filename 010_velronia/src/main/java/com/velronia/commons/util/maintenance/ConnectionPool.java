package com.velronia.commons.util.maintenance;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * ConnectionPool:  
 * 
 * - ability to specify a label when borrowing a connection ... keep track where 
 * 		connections have been borrowed in context of that label
 * 
 * - connections borrowed for too long are taken back by a reaper thread
 * 
 * - ability to debug missing connection to locate where connections were borrowed
 */
public class ConnectionPool {

	
	/**
	 * Number of connections to start with. These connections are created when 
	 * the pool is initialized.
	 */
	protected int initialSize;

	/**
	 * During initialization, we need to load the JDBC driver ... this will make 
	 * DriverManager.getConnection() calls to work
	 */
	protected static boolean loadDriver = true;

	
	/**
	 * Hashtable to hold database connection objects. If a connection is available, 
	 * then the associated "flag" is set to false. Otherwise, the associated "flag" 
	 * is set to true.
	 */
	protected Hashtable<Connection, Boolean> connections;
	
	/**
	 * Number of connections added to the pool when no free connection is found.
	 */
	protected int maxConnections;

	/**
	 * Password of the database user.
	 */
	protected String password;

	protected String lock = "";

	/**
	 * Shared instance of the pool
	 */
	public static ConnectionPool instance = null;

	/**
	 * Number of milliseconds after which connection is considered to 
	 * be idle. 
	 */
	protected static long maxIdleMillis = 1800000; // 30 minute

	/**
	 * Query used to test whether a connection is healthy
	 */
	protected String testQuery = "";
	
	/**
	 * URL of the database
	 */
	protected String url;

	/**
	 * Number of connections opened through openConnection and not yet closed
	 */
	protected int checkedOutCount = 0;
	
	
	/**
	 * State of each connection that has been borrowed or returned
	 */
	protected Hashtable<Connection, ConnectionState> connectionStates;

	/**
	 * User name of the database user.
	 */
	protected String user;
	
	/**
	 * True once a pool has been created
	 */
	private static boolean initialized = false;

	
	
	/**
	 * Method returns an instance of the connection pool or creates an 
	 * instance if it hasn't been created already. This will use the
	 * testQuery specified by the user.
	 * <p>
	 * @param url URL of the database
	 * @param user User name of the database user
	 * @param password Password for the user
	 * @param driverClass JDBC driver class
	 * @param initialSize Number of connections to created during the pool initialization
	 * @param maxConnections Number of connections added when the pool runs out of free ones
	 * @param testQuery Query used to test the connections
	 * @return the pool instance
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool getInstance(String url, String user, String password, String driverClass, int initialSize, int maxConnections, String testQuery) throws SQLException, ClassNotFoundException {
		if (instance == null) {
			instance = new ConnectionPool(url, user, password, driverClass, initialSize, maxConnections);
			if (testQuery != null) instance.setTestQuery(testQuery);
		}
		return instance;
	}

	
	/**
	 * Closes a connection obtained through openConnection.
	 * @param connection Connection to close
	 */
	public void closeConnection(Connection connection) {
		this.checkedOutCount --;
		
		try {
			connection.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Method to set the test query that will be used for detecting/fixing 
	 * broken or closed database connections.
	 * @param testQuery
	 */
	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}


	
	/**
	 * Method applies the transaction isolation setting to all connections in the 
	 * pool. Stops at the first failure.
	 */
	public void closeAllConnections() {
		Connection connection;
		Enumeration cons = connections.keys();
		
		try {
			while(cons.hasMoreElements()) {
				connection = (Connection)cons.nextElement();
				applyTransactionIsolation(connection);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
	}

	/**
	 * Method creates the initial set of connections once the pool is initialized
	 */
	private void createInitialConnections() throws SQLException{
		Connection con;
		
		int i = 0;
		while (i < this.initialSize) {
			con = DriverManager.getConnection(url, this.user, this.password);
			applyTransactionIsolation(con);
			connections.put(con, Boolean.FALSE);
			i++;
		}
	}


	/**
	 * Method sets number of the minutes after which a connection is considered 
	 * idle.
	 * @param minutes
	 */
	public static void setIdleTimeoutMinutes(int minutes) {
		maxIdleMillis = minutes * 60000L;
	}

	/**
	 * Method checks each connection for its open status and free status.
	 * Closed connections are removed from the pool. Free connections are 
	 * pinged using the test query.
	 */
	public void checkConnections() {
		Connection con = null;
		Boolean flag;
		Enumeration cons = connections.keys();
		Statement stmt = null;

		int connCount = connections.size();
		LoggingFW.log(10000, this, unnamed.G.L("") + connCount);
		if (connCount == 0) return;
		
		synchronized(lock) {

			while (cons.hasMoreElements()) {
				con = (Connection) cons.nextElement();

				
				boolean isClosed = false;
				try {
					isClosed = con.isClosed();
				} catch (SQLException e) {
					LoggingFW.log(40000, this, e.getMessage());
				}
				
				if (isClosed) {
					// Since the "con" is already closed, we will remove it from 
					// the connection table.
					connectionStates.remove(con);
					connections.remove(con);

					continue;
				}


				// Skip this connection if it is allocated
				flag = (Boolean)connections.get(con);
				if (flag != Boolean.FALSE) continue;
				
				
				stmt = null;
				try {
					stmt = con.createStatement();
					LoggingFW.log(10000, this, unnamed.G.L("") + testQuery);
					stmt.executeQuery(testQuery);
					LoggingFW.log(10000, this, unnamed.G.L(""));
					stmt.close();
				} catch (SQLException e) {
					if (stmt != null) {
						try {stmt.close();} catch (SQLException e1){};
					}

					LoggingFW.log(30000, this, unnamed.G.L("") + e.getMessage());
				}
			}
		}
	}


	/**
	 * Method returns an instance of the connection pool or creates 
	 * an instance if it hasn't been created already. This will NOT 
	 * specify any test query.
	 * <p>
	 * @param url URL of the database
	 * @param user User name of the database user
	 * @param password Password for the user
	 * @param driverClass JDBC driver class
	 * @param initialSize Number of connections to created during the pool initialization
	 * @param maxConnections Number of connections added when the pool runs out of free ones
	 * @return the pool instance
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool getInstance(String url, String user, String password, String driverClass, int initialSize, int maxConnections) throws SQLException, ClassNotFoundException {
		return getInstance(url, user, password, driverClass, initialSize, maxConnections, null);
	}


	/**
	 * Method opens a new JDBC connection outside the pool
	 * @return a new connection
	 * @throws SQLException
	 */
	public Connection openConnection() throws SQLException {
		this.checkedOutCount++;
		return DriverManager.getConnection(url, this.user, this.password);
	}

	/**
	 * Method returns an available database connection.  If one is not available, 
	 * the pool is grown.
	 * 
	 * @return Database connection
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return borrowConnection(null);
	}
	
	/**
	 * @return true once a pool has been created
	 */
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Creates the connection pool.
	 * Initializes the data structures and  creates the initial 
	 * set of connections.
	 * 
	 * <p>
	 * @param url URL of the database
	 * @param user User name of the database user
	 * @param password Password for the user
	 * @param driverClass JDBC driver class
	 * @param initialSize Number of connections to created during the pool initialization
	 * @param maxConnections Number of connections added when the pool runs out of free ones
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	protected ConnectionPool(String url, String user, String password, String driverClass, 
			int initialSize, int maxConnections) throws SQLException, ClassNotFoundException {

		if (loadDriver) {
			Class.forName(driverClass);
		}
		
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConnections = maxConnections;
		this.initialSize = initialSize;
		this.connections = new Hashtable<>(51);
		connectionStates = new Hashtable<>(51);
		
		createInitialConnections();

		
		startReaper();
		
		initialized = true;
	}

	/**
	 * Method starts a thread that periodically takes back connections 
	 * that have been borrowed for too long.
	 */
	protected void startReaper() {
		IdleConnectionReaper reaper = new IdleConnectionReaper(this);
		(new Thread(reaper)).start();		
	}

	/**
	 * This explicity method can be called any time from any where to 
	 * test the free connections.  If a free connection fails the test 
	 * query, a new connection is opened.
	 * @throws SQLException
	 */
	public void pingFreeConnections() throws SQLException {
		Enumeration cons = connections.keys();
		Connection con = null;
		Statement stmt = null;
		
		synchronized(connections) {
			while(cons.hasMoreElements()) {
				con = (Connection)cons.nextElement();
				if ((Boolean)connections.get(con) == Boolean.FALSE) {
					stmt = null;
					try {
						stmt = con.createStatement();
						stmt.executeQuery(testQuery);
						stmt.close();
					} catch (SQLException e) {
						if (stmt != null) stmt.close();
						con = DriverManager.getConnection(url, this.user, this.password);
						LoggingFW.log(30000, this, unnamed.G.L("") + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns current number of connections opened through openConnection
	 * @return
	 */
	public int getCheckedOutCount() {
		return this.checkedOutCount;
	}

	/**
	 * Returns pool size
	 * @return
	 */
	public int getPoolSize() {
		return this.connections.size();
	}


	/**
	 * Apply settings of the transaction isolation level
	 */
	private void applyTransactionIsolation(Connection connection) throws SQLException {
		String transactionLevel = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
		
		if (transactionLevel.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if (transactionLevel.equals("")) {
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if (transactionLevel.equals(unnamed.G.L(""))) {
			connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if (transactionLevel.equals(unnamed.G.L(""))) {
			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}


	/**
	 * Method returns the shared instance of the connection pool. If no
	 * instance is found, then this null.
	 *
	 * @return shared instance or null
	 */
	public static ConnectionPool getSharedInstance() {
		return instance;
	}


	/**
	 * @return number of connections in the pool that are marked as in use
	 */
	public int countInUse() {
		Iterator i = this.connections.values().iterator();
		int inUse=0;
		while (i.hasNext()) {
			if ( ((Boolean)i.next()).booleanValue() == true) inUse++;
		}
		return inUse;
	}

	/**
	 * This is where a database connection is returned back to this connection pool 
	 * for reuse.
	 * 
	 * @param connection Connection to be returned back to the pool.
	 */
	public void returnConnection(Connection connection) {
		Connection connectionFromTable;

		Enumeration e = this.connections.keys();

		while(e.hasMoreElements()) {
			connectionFromTable = (Connection)e.nextElement();
			if (connectionFromTable == connection) {
				this.connectionStates.put(connectionFromTable, new ConnectionState(this, ConnectionState.STATE_RETURNED));
				connections.put(connectionFromTable, Boolean.FALSE);
				break;
			}
		}
		synchronized(this.connections) {
			this.borrowedCount --;
		}
	}
	
	/**
	 * Number of connections borrowed from the pool and not yet returned
	 */
	protected int borrowedCount = 0;

	/**
	 * Returns a database connection.
	 * 
	 * @param label User supplied label for the connection being borrowed
	 * 
	 * @return Database connection
	 * @throws SQLException
	 */
	public Connection borrowConnection(String label) throws SQLException {
		Connection connection = null; // instance of each connection in the table

		Boolean isUnused; // false if it is available

		Enumeration cons = this.connections.keys();
		Statement stmt = null;

		int connCount = this.connections.size();
		LoggingFW.log(10000, this, unnamed.G.L("") + connCount);
		

		synchronized (this.lock) {
			while (cons.hasMoreElements()) {
				connection = (Connection)cons.nextElement();

				// Skip connections that are in use
				isUnused = (Boolean) this.connections
						.get(connection);
				if (isUnused != Boolean.FALSE) {
					continue;
				}

				// The connection in consideration is "free" ... test the
				// connection ...
				
				try {
					stmt = connection.createStatement();

					LoggingFW.log(10000, this, unnamed.G.L("") + testQuery);
					stmt.executeQuery(testQuery);
					LoggingFW.log(10000, this, unnamed.G.L(""));
					stmt.close();
				} catch (Exception e) {
					if (stmt != null) stmt.close();

					// This is an unused connection, however it threw an error when it 
					// was tested ... drop it and take a new one in its place
					this.connectionStates.remove(connection);
					connections.remove(connection);

					connection = DriverManager.getConnection(url, // New connection to take the slot
							this.user, this.password);
					
					LoggingFW.log(30000, this, unnamed.G.L("") + e.getMessage());
				}

				// Mark this connection as allocated
				this.connections.put(connection, Boolean.TRUE);
				
				this.connectionStates.put(connection, new ConnectionState(this, ConnectionState.STATE_BORROWED, label));
				this.borrowedCount++;
				
				return connection;
			}
		}
			
		// No free connection was found ... grow the pool and try again
		int j = 0;
		while (j < maxConnections) {
			connection = DriverManager.getConnection(url, this.user, this.password);
			applyTransactionIsolation(connection);
			this.connections.put(connection, Boolean.FALSE);
			j++;
		}
		
		return getConnection();
	}

	/**
	 * Method closes all of the free connections in the pool and removes them.
	 * If no connection is left afterwards, the initial set of connections is 
	 * created again.
	 */
	public void closeFreeConnections() {
		Connection connection = null;
		
		
		Hashtable t = this.connections;
		synchronized(t) {
			Enumeration e = this.connections.keys();
			while(e.hasMoreElements()) {
				connection = (Connection)e.nextElement();
				Boolean isUnused = (Boolean) t.get(connection);
				if (isUnused == Boolean.FALSE) {
					
					try {
						if (this.connections.remove(connection) == null) {
							LoggingFW.log(30000, this, unnamed.G.L(""));
						}
						
						this.connectionStates.remove(connection);
						
						connection.close();
					} catch (SQLException ee) {
						LoggingFW.log(40000, this, ee.getMessage());
					}
				}
				
			}
			LoggingFW.log(20000, this, unnamed.G.L("") + this.connections.size());
			if (this.connections.size()  == 0) {
				try {
					LoggingFW.log(20000, this, unnamed.G.L(""));
					createInitialConnections();
				} catch (SQLException ee) {
					LoggingFW.log(40000, this, ee.getMessage());
				}
				
			}
		}
		
	}
}
