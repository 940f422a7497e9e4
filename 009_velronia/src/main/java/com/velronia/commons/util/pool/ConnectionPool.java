package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import lombok.SneakyThrows;

/**
 * <br><br>Class name: ConnectionPool
 * <br>Base classes/interfaces: NONE
 * <br>Abstract: No
 * <br>Thread safe: Assumed yes
 * <br>Singleton: Yes
 * <br>Immutable: No
 * <br>
 */
public final class ConnectionPool {

	// ================================================================================================================= Variables
	private int activeCount = 0; // The number of active objects in use. Number of objects that are reported as in use.
	private Hashtable available; // Contains keys and values.  A key in this Java Hashtable contains a Connection to a database.
	// The value is Boolean.TRUE while the connection is handed out, Boolean.FALSE while it is free.
	private String user, password, url; // Database user name, password, and URL.
	private int size; // Number of DB connections to add when none is free.
	Hashtable inUse;
	/**
	 * Default is 30 minutes, so leaks are reported after 60.
	 */
	static long leakTimeoutMillis = 1000l * 60 * 30; // A connection held for twice this long is considered as leaked.
	private static ConnectionPool instance = null;
	private static String testQuery = "select 'Hello world'";

	// ================================================================================================================= Public methods
	public static ConnectionPool getInstance() {
		return instance;
	}

	/**
	 * Creates the single instance on first call; later calls return it unchanged.
	 */
	public static ConnectionPool create( String url, String user, String password, String driver, int initsize, int howmany ) throws ClassNotFoundException, SQLException {
		if ( instance == null ) {
			instance = new ConnectionPool( url, user, password, driver, 1, 1 );
		}
		return instance;
	}

	/**
	 * Loads the driver class, opens initsize connections marked free, and starts a leak detector
	 * thread.
	 */
	private ConnectionPool( String url, String user, String password, String driver, int initsize, int howmany ) throws ClassNotFoundException, SQLException {
		Class.forName( driver );
		this.url = url;
		this.user = user;
		this.password = password;
		this.size = howmany;
		available = new Hashtable( 51 );
		inUse = new Hashtable( 51 );
		for ( int i = 0; i < initsize; i++ ) {
			available.put( DriverManager.getConnection( url, user, password ), Boolean.FALSE );
		}
		Thread t = new Thread( new LeakDetector( this ) );
		t.start();
	}

	public final Connection getConnection() throws SQLException {
		return getConnection( null );
	}

	// ================================================================================================================= Private methods
	@SneakyThrows
	private Connection getConnection( String context ) {
		Statement stmt = null;
		Connection conn = null;
		Boolean flag = null;
		Enumeration e = available.keys(); // This will always return a value

		int size = available.size();
		LoggingFW.log( 10000, this, "Total connection size = " + size );
		synchronized ( available ) { // Just in case some other thread could be modifying the data structure.
			while ( e.hasMoreElements() ) {
				conn = (Connection)e.nextElement();
				flag = (Boolean)available.get( conn );
				// Identity comparison works because only the Boolean.TRUE and Boolean.FALSE
				// constants are ever stored.
				if ( flag == Boolean.FALSE ) {
					try { // Check to see if the connection is still established.
						stmt = conn.createStatement();
						stmt.executeQuery( testQuery );
						stmt.close();
					} catch ( SQLException ex ) {
						if ( stmt != null ) {
							stmt.close();
						}
						// A broken connection is dropped from both tables before its replacement
						// is stored.
						inUse.remove( conn );
						available.remove( conn );
						conn = DriverManager.getConnection( url, user, password );// Reestablish the connection
						LoggingFW.log( 30000, this, "Reestablishing database connection due to an error. Error: " + ex.getMessage() );
					}
					available.put( conn, Boolean.TRUE );
					inUse.put( conn, new ConnectionInfo( this, 1, null ) );
					activeCount++;
					return conn;
				}
			}
		}

		// When no connection is free, opens size more connections and retries; with size 1, each
		// exhausted call adds one connection.
		for ( int i = 0; i < this.size; i++ ) {
			conn = DriverManager.getConnection( url, user, password );
			available.put( conn, Boolean.FALSE );
		}
		// The retry finds the entries just added as free.
		return getConnection( null );
	}

	/**
	 * Matches by reference, not equals; the state 2 record makes the leak detector skip this
	 * connection.
	 */
	public final void release( Connection conn ) {
		// Just because this connection is no longer for use, doesn't mean that that we find the correct item in the table.

		Enumeration e = available.keys();
		while ( e.hasMoreElements() ) {
			Connection key = (Connection)e.nextElement();
			if ( key == conn ) {
				inUse.put( key, new ConnectionInfo( this, 2 ) );
				available.put( key, Boolean.FALSE );
				break;
			}
		}

		synchronized ( available ) { // Just in case some other thread could be modifying the data structure.
			activeCount--;
		}
	}

	/**
	 * Runs on every free connection before it is handed out; a query the database rejects causes
	 * each checked connection to be replaced.
	 */
	public static void setTestQuery( String query ) {
		testQuery = query;
	}

	/**
	 * Sets how long a connection may be held (joined from 005's copy, whose database set-up calls it); 30 minutes
	 * unless set.
	 */
	public static void setIdleTimeoutMinutes( int minutes ) {
		leakTimeoutMillis = minutes * 60000L;
	}

	/**
	 * Creates the pool with the given validation query (joined from 005's copy, whose embedded database calls it).
	 */
	public static ConnectionPool createWithTestQuery( String url, String user, String password, String driver, int initsize, int howmany, String query ) throws ClassNotFoundException, SQLException {
		if ( query != null ) {
			setTestQuery( query );
		}
		return create( url, user, password, driver, initsize, howmany );
	}

	/**
	 * Closes the connections no one holds (joined from 004's copy, whose reports manager calls it); when none is
	 * left, the next getConnection opens new ones.
	 */
	public void closeIdleConnections() {
		synchronized ( available ) {
			Enumeration e = available.keys();
			while ( e.hasMoreElements() ) {
				Connection conn = (Connection)e.nextElement();
				if ( available.get( conn ) == Boolean.FALSE ) {
					available.remove( conn );
					inUse.remove( conn );
					try {
						conn.close();
					} catch ( SQLException ex ) {
						LoggingFW.log( 40000, this, ex.getMessage() );
					}
				}
			}
		}
	}

	/**
	 * Runs the test query on each free connection and replaces one the database rejects by a fresh one
	 * (joined from 006's copy, whose ConnectionKeepAlive calls it).
	 */
	public void validateIdleConnections() throws SQLException {
		synchronized ( available ) {
			Enumeration e = new Hashtable( available ).keys();
			while ( e.hasMoreElements() ) {
				Connection conn = (Connection)e.nextElement();
				if ( available.get( conn ) != Boolean.FALSE )
					continue;
				try {
					Statement st = conn.createStatement();
					try {
						st.executeQuery( testQuery );
					} finally {
						st.close();
					}
				} catch ( SQLException ex ) {
					available.remove( conn );
					available.put( DriverManager.getConnection( url, user, password ), Boolean.FALSE );
					LoggingFW.log( 30000, this, ex.getMessage() );
				}
			}
		}
	}

	public int getPoolSize() {
		return available.size();
	}

	/** Connections marked free (Boolean.FALSE). */
	public int countAvailable() {
		int n = 0;
		for ( Object flag : available.values() )
			if ( flag == Boolean.FALSE )
				n++;
		return n;
	}

	public int getCheckoutCount() {
		return activeCount;
	}
}
