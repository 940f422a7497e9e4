package com.velronia.commons.util.d;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DB Connection Pool to keep JDBC connections handy at all times.
 * 
 * <p>
 * The <code>initialize(..)</code> method should be called first; until then
 * <code>getInstance()</code> returns null.
 * 
 */
public final class ConnectionPool {

	/**
	 * One pool per process; null until initialize has run without an exception.
	 */
	private static ConnectionPool instance = null;

	private String url;
	private String user;
	private String password;

	private Hashtable statusMap;
	protected Hashtable records;

	private int initialSize;
	private int growSize;

	private String testQuery = "select 'Hello world'";
	private int activeCount = 0;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; the leak detector acts at twice this value.
	 */
	protected static long leakTimeout = 30 * 60 * 1000;  // In milliseconds

	/**
	 * Returns the current instance of the connection pool
	 * @return ConnectionPool
	 */
	public static ConnectionPool getInstance() {
		return instance;
	}

	/**
	 * Initializes the pool and returns the same. The pool always starts with one
	 * connection and grows by one; initialSize and growBySize are not used.
	 * 
	 * @param dbUrl
	 *            String
	 * @param dbUser
	 *            String
	 * @param dbPassword
	 *            String
	 * @param driverName
	 *            String
	 * @param initialSize
	 *            int
	 * @param growBySize
	 *            int
	 * @param testQuery
	 *            String
	 * @return ConnectionPool
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static ConnectionPool initialize( String dbUrl, String dbUser, String dbPassword, String driverName,
			int initialSize, int growBySize, String testQuery) throws ClassNotFoundException, SQLException {

		if ( instance == null) {
			// Only the first call builds the pool. Later calls return the existing instance and
			// ignore all their arguments, including testQuery.
			instance = new ConnectionPool( dbUrl, dbUser, dbPassword, driverName, 1, 1);
			if ( testQuery != null) {
				instance.testQuery = testQuery;
			}
		}
		return instance;

	}

	/**
	 * C'tor
	 * 
	 * @param dbUrl
	 *            String
	 * @param dbUser
	 *            String
	 * @param dbPassword
	 *            String
	 * @param driverName
	 *            String
	 * @param initialSize
	 *            int
	 * @param growBySize
	 *            int
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private ConnectionPool( String dbUrl, String dbUser, String dbPassword, String driverName, int initialSize,
			int growBySize) throws ClassNotFoundException, SQLException {

		super();
		// Loads the driver class so DriverManager can find it before fillPool opens connections.
		Class.forName( driverName);
		this.url = dbUrl;
		this.user = dbUser;
		this.password = dbPassword;
		this.growSize = growBySize;
		this.initialSize = initialSize;

		// statusMap maps each connection to TRUE while on loan and FALSE while free; records maps
		// it to its latest ConnectionRecord.
		this.statusMap = new Hashtable( 51);
		this.records = new Hashtable( 51);

		fillPool();

		LeakDetector ld = new LeakDetector( this);
		// The detector thread starts only after fillPool succeeds, so a failed connect throws
		// before any thread exists.
		new Thread( ld).start(); // Start the manager

	}

	/**
	 * Opens the initial connections of the pool
	 * 
	 * @throws SQLException
	 */
	private void fillPool() throws SQLException {

		for ( int i = 0; i < this.initialSize; i++) {
			this.statusMap.put( DriverManager.getConnection( this.url, this.user, this.password),
					Boolean.FALSE);
		}
	}

	/**
	 * Get a DB Connection
	 * 
	 * @return Connection
	 * @throws java.sql.SQLException
	 */
	public final Connection getConnection() throws SQLException {
		return acquireConnection( ( String) null);
	}

	/**
	 * Acquire a connection from the pool
	 * 
	 * @param parms
	 *            String
	 * @throws java.sql.SQLException
	 * @return Connection
	 */
	private Connection acquireConnection( String parms) throws SQLException {

		// Repeats until a free connection passes the test query; the pool has no upper bound.
		while ( true) {

			Connection temp = null;
			Boolean tempBoolean;
			Enumeration e = statusMap.keys();
			int size = statusMap.size();

			LoggingFW.log( 10000, this, "Total connection size = " + size);

			boolean currentlyAvailable = false;

			try {

				synchronized ( statusMap) {

					while ( e.hasMoreElements()) {

						temp = ( Connection) e.nextElement();
						// Compared by identity: only the Boolean.FALSE constant counts as free,
						// and the pool stores nothing but the TRUE and FALSE constants.
						if ( ( tempBoolean = ( Boolean) statusMap.get( temp)) != Boolean.FALSE) continue;

						currentlyAvailable = true;
						break;
					}

					if ( currentlyAvailable) {

						Statement keepAlive = null;

						// Just before sending the connection out, do a
						// test
						// to ensure that the connection is alive and
						// well
						keepAlive = temp.createStatement();

						LoggingFW.log( 10000, this, "About to execute alive query: " + testQuery);
						// A connection is marked on loan only after this query succeeds.
						keepAlive.executeQuery( testQuery);

						// Close the statement
						LoggingFW.log( 10000, this, "Closing statement for alive query.");
						keepAlive.close();

						statusMap.put( temp, Boolean.TRUE);
						records.put( temp, new ConnectionRecord( this, 1, parms)); // 1 = acquired
						activeCount++;
						return temp;

					}

				}
			} catch ( Throwable t) {
				// Any failure here, including an SQLException from the test query, reaches the
				// caller as IllegalMonitorStateException with no cause attached.
				throw new IllegalMonitorStateException();
			}

			// No free connection, so grow the pool
			for( int i = 0; i < growSize; i++) {
				statusMap.put( DriverManager.getConnection( url, user, password), Boolean.FALSE);
			}
		}

	}

	/**
	 * Release a connection back to the pool
	 * 
	 * @param conn
	 *            Connection
	 */
	public final void releaseConnection( Connection conn) {

		Connection temp;
		ConnectionRecord cRec;
		Enumeration i = this.statusMap.keys();
		while( i.hasMoreElements()) {
			temp = (Connection) i.nextElement();
			// Matched by reference; a connection the pool does not hold changes no status.
			if ( temp == conn) {
				cRec = new ConnectionRecord( this, 2);
				records.put( temp, cRec);
				this.statusMap.put( temp, Boolean.FALSE);
				break;
			}
		}

		synchronized ( statusMap) {
			activeCount--;
		}
	}
}
