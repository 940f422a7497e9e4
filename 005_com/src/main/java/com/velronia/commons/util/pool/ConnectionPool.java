/*
 * Keeps one process-wide JDBC pool, created by create or createWithTestQuery and read back through
 * getInstance. The connections table maps each pooled connection to Boolean.FALSE when free and
 * Boolean.TRUE when checked out, while connectionInfo holds a ConnectionInfo per checkout or
 * release for the reaper thread. acquire scans for a free entry, probes it with testQuery, swaps
 * in a fresh connection if the probe fails, and marks it taken; releaseConnection marks it free
 * again. The constructor fills the table to initialSize and starts ReaperTask. openConnection and
 * returnConnection bypass the tables and are tracked only by checkoutCount.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
* A JDBC connection pool.
*/
public class ConnectionPool {
	
	
	/**
	 * acquire and verifyConnections synchronize on lock, while releaseIdle,
	 * validateFreeConnections and releaseConnection synchronize on the connections table.
	 */
	protected String 		url, lock = "", testQuery = "";
	protected String 		user, password;
	/**
	 * maxSize is the number of connections added at once when acquire finds none free; activeCount
	 * rises in acquire and falls in releaseConnection; checkoutCount counts openConnection calls
	 * minus returnConnection calls.
	 */
	protected int 			maxSize, activeCount = 0, checkoutCount = 0;
	/**
	 * Static, so one timeout serves every pool and ReaperTask; the static initializer sets 30
	 * minutes.
	 */
	static protected long 	idleTimeoutMillis;
	
	public static ConnectionPool create( String url, String user, String password, String driverName, int initialSize, int maxSize ) throws SQLException, ClassNotFoundException {
		// Passing null as the test query leaves the pool's testQuery field at its initial value.
		return ConnectionPool.createWithTestQuery(url, user, password, driverName, initialSize, maxSize, null);		
	}
	/**
	 * If not specified, this value is defaulted to 30 minutes 
	 * @param minutes The idle time out value in minutes.
	 */
    public static void setIdleTimeoutMinutes( int minutes ) {
    	// The long literal keeps the product in long arithmetic; for example 45 minutes gives
    	// 2,700,000 ms.
    	idleTimeoutMillis = (minutes*60000L);
    }	
	
	/**
	 * Closes and drops every free connection together with its info while holding the connections
	 * monitor, then refills to initialSize if nothing remains.
	 */
	public void releaseIdle( ) {
		
		Enumeration enumConnection = null;
		synchronized( connections ) {
			enumConnection = connections.keys();
			while( enumConnection.hasMoreElements() ){
				Connection conn = (Connection) enumConnection.nextElement();
				Boolean b = (Boolean) connections.get(conn);
				// Identity comparison works because the table only ever stores the Boolean.TRUE
				// and Boolean.FALSE constants.
				if (b == Boolean.FALSE){
					try {
						// A null result means the entry disappeared after the keys were
						// enumerated; this is logged, and the info removal and close still go
						// ahead.
						if( null == connections.remove( conn ) )
							LoggingFW.log( 30000, this, StringDecoder.xorDecode("") );
						connectionInfo.remove( conn );
						conn.close();
						
					} catch( SQLException e ){
						LoggingFW.log( 40000, this, e.getMessage() );
					}
				}
			}
			
			LoggingFW.log( 20000, this, StringDecoder.xorDecode("") + connections.size() );  
			// With initialSize 5 and all five connections free, all are closed, the size drops to
			// 0, and five new ones are opened; a single checked-out connection keeps the size
			// above 0 and prevents the refill.
			if( connections.size() == 0 ){
				
				try {
					LoggingFW.log( 20000, this, StringDecoder.xorDecode("") );
					fillToInitialSize( );
					
				} catch ( SQLException e ){
					LoggingFW.log( 40000, this, e.getMessage() );
				}
			}
		}

	}
	
	/**
	 * Walks every key and passes it to applyIsolation, stopping at the first SQLException, which
	 * is logged.
	 */
	public void closeAll() {
		Connection nextConn = null;
		Enumeration enumConnection = connections.keys();
		try {
			while( enumConnection.hasMoreElements() ) {
				nextConn = (Connection) enumConnection.nextElement();
				applyIsolation( nextConn );
			}
		}catch( SQLException e ) {
			LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + e.getMessage() );
		}
	}

		
	public static ConnectionPool getInstance() {		
		// Null until createWithTestQuery has succeeded once.
		return instance;
	}
	
	
	/**
	 * Probes each free connection with testQuery under the connections monitor; KeepAliveTimer
	 * calls this periodically.
	 */
	public void validateFreeConnections() throws SQLException {
		Boolean b;
		Statement statement = null;
		Enumeration enumConnection = connections.keys();
		Connection conn = null;		
		synchronized( connections ) {			 
			 while( enumConnection.hasMoreElements() ){
				 conn = (Connection) enumConnection.nextElement();
				 b = (Boolean) connections.get(conn);
				 if( b == Boolean.FALSE ) {
					 statement = null;
					 try	{	
						 statement = conn.createStatement();						
						 statement.executeQuery(testQuery);						 
						 statement.close();
					 }
					 catch( SQLException e ) {
						 // An SQLException thrown while closing the statement here leaves the
						 // method through its throws clause.
						 if( null != statement )
							 statement.close();
						 conn = DriverManager.getConnection(url, user, password );
						 LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + e.getMessage() );  
					 }
				 }
			 }
		 }		 
	}
	/**
	 * Starts the background thread that releases connections held for too long.
	 */
	protected void startReaper() {
		ReaperTask reaper = new ReaperTask( this );
		// The new thread inherits the caller's daemon status and runs ReaperTask's endless loop.
		new Thread( reaper ).start();
	}
	
	/**
	 * Acquire a connection from the connection pool 
	 * @param owner The "name" of the code that uses this connection. The name is used for logging purposes only.
	 * @return The Connection
	 * @throws SQLException
	 */
	public Connection acquire(  String owner ) throws SQLException {
		
		Connection conn = null;
		Boolean b;
		Enumeration enumConnection = connections.keys();
		int size = connections.size();
		
		LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + size ); 
		Statement statement = null;
	 
		// Under lock, the first free connection found is probed; if the probe fails, the
		// connection is removed from both tables and replaced by a new DriverManager connection,
		// which is then handed out in its place.
		synchronized( lock ) {
			
			 while( enumConnection.hasMoreElements() )	{	
				 conn = (Connection) enumConnection.nextElement();
				 
				 b = (Boolean) connections.get(conn);
				 if( b == Boolean.FALSE ) {
					 
					 try	{
						 		
						 statement = conn.createStatement();	
						 
						 LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + testQuery );  
						 
						 statement.executeQuery(testQuery);
						 LoggingFW.log( 10000, this, StringDecoder.xorDecode("") );						 
						 statement.close();
						 
					}
					catch( Exception e ) {
						if( null != statement )
							statement.close();
						connectionInfo.remove(conn );
						connections.remove(conn);
						conn = DriverManager.getConnection(url, user, password );
						LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + e.getMessage() );  
					}
					
					// The ConnectionInfo gives the reaper a checkout time and a stack trace for
					// this owner.
					connections.put( conn, Boolean.TRUE );
					connectionInfo.put( conn, new ConnectionInfo( this, ConnectionInfo.TYPE_ACTIVE, owner ));
					activeCount++;
					return (conn);
				 }
			 }	
		}
			 
		// No free connection: open maxSize new ones and try again
		for( int i = 0; i < maxSize; i++ ) {
			// Each new connection gets its isolation level and is stored as free; with maxSize 10
			// and every connection busy, the pool grows by 10 and getConnection hands one out with
			// a null owner.
			conn = DriverManager.getConnection(url, user, password );
			applyIsolation(conn );
			connections.put( conn, Boolean.FALSE );
		}
		return getConnection( );	
	}
	
	public int getCheckoutCount() {
		return checkoutCount;
	}
	/**
	 * @return a newly instantiated connection to the DBMS.
	 * @throws SQLException
	 */
	public Connection openConnection() throws SQLException {
		// Connections opened here never enter the tables, so the reaper and the verify methods
		// never see them; pair each call with returnConnection.
		checkoutCount++;
		return( DriverManager.getConnection(url, user, password ));
	}

	
	public static boolean isInitialized() {
		return( initialized );
	}   
	/**
	* This method is used to create a connectionPool
	* @param url Connection URL
	* @param user User name
	* @param password Password
	* @param driverName Class name of the JDBC driver
	* @param initialSize Starting size of the connection connectionPool
	* @param maxSize Number of connections added when no free connection is left
	* @param testQuery The SQL query that is used to verify the connectivity of the connections
	*/
	public static ConnectionPool createWithTestQuery( String url, String user, String password, String driverName, int initialSize, int maxSize, String testQuery ) 
	throws SQLException, ClassNotFoundException {
		
		// Only the first successful call builds the pool; later calls return it and ignore all
		// their arguments, including testQuery.
		if( instance == null ) {
			
			instance = new ConnectionPool( url, user, password, driverName, initialSize, maxSize );
			if( testQuery != null )
				instance.setTestQuery(testQuery);
		}
		return instance;
	}
	
	public int getPoolSize() {
		return connections.size();
			
	}
	public void releaseConnection( Connection conn ) {   
						
		// Matching is by reference; the released record replaces the active one, so the reaper
		// skips this connection from then on. activeCount is decremented even when no entry
		// matches.
		Enumeration enumConnection = connections.keys();
		while( enumConnection.hasMoreElements() ) {
			Connection nextConn = (Connection) enumConnection.nextElement();
			if( nextConn == conn ) {
				connectionInfo.put( conn, new ConnectionInfo( this, ConnectionInfo.TYPE_RELEASED ) );
				connections.put( conn, Boolean.FALSE );
				break;
			}
		}
		synchronized( connections ) {
			activeCount--;
		}
	}
	
	public void returnConnection( Connection conn ) {   
		// Decremented before closing; a failure to close is ignored.
		checkoutCount--;
		try {
			conn.close( );
		} catch( SQLException e ) {
			
		}
	}
	
	/**
	 * Order matters: the tables must exist before fillToInitialSize fills them. If filling throws,
	 * the reaper is not started, initialized stays false and instance stays null.
	 */
	protected ConnectionPool( String url, String user, String password, String driverName, int initialSize, int maxSize ) 
	throws SQLException, ClassNotFoundException {
		
		if( loadDriver )
			Class.forName(driverName); // Load the Driver 
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.initialSize = initialSize;
		
		connections = new Hashtable<>( 51 );
		connectionInfo = new Hashtable<>( 51 );
		
		fillToInitialSize( );
		startReaper();
		
		initialized = true;
	}	
	
	private void fillToInitialSize( ) throws SQLException {
		// An initialSize of 0 or less opens no connections.
		for( int i = 0; i < initialSize; i++ ) {
			Connection conn = DriverManager.getConnection(
												url, user, password );
			applyIsolation(conn );
			connections.put( conn, Boolean.FALSE );
		}
	}	
	/**
	 * Set the "transaction isolation" attribute for the new connection. 
	 * The value is retrieved from the system property. 
	 * @param conn A valid connection
	 * @throws SQLException
	 */
	private void applyIsolation( Connection conn ) throws SQLException {
				
		// Reads a system property with a default and maps four matching values to the four JDBC
		// isolation levels; any other value keeps the driver's default.
		String value = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		if( value.equals("") )
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);			
		else if( value.equals("") )
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		else if( value.equals(StringDecoder.xorDecode("")) )
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		else if( value.equals(StringDecoder.xorDecode("")) )
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	}
	public Connection getConnection() throws SQLException {
		// A null owner is logged by the reaper in place of a name.
		return acquire( null );		
	}
	
	public void setTestQuery(String testQuery ) {
		this.testQuery = testQuery;
	}


	/**
	 * Counts entries whose value is TRUE, that is, connections currently checked out.
	 */
	public int countAvailable() {
		int n = 0;
		Boolean b;
		for( Iterator it = connections.values().iterator(); it.hasNext(); ) {
			b =  (Boolean) it.next();
			if ( b.booleanValue() )		// null value is not possible
				n++;
		}
		return n;
	}

	/**
	 * Verify all the connections in the connection pool.
	 */
	public void verifyConnections() {  
     
		Boolean b;
		Connection conn = null;
		Enumeration enumConnection = connections.keys();
		
		int size = connections.size();
		LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + size ); 
		// An empty pool is logged and skipped.
		if( size == 0)
			return;
		Statement statement = null;
	 
		synchronized( lock ) {
			while( enumConnection.hasMoreElements() )	{
				conn = (Connection) enumConnection.nextElement();
				try {
					// Closed connections are dropped from both tables. If isClosed itself fails,
					// the failure is logged and the connection still goes on to the probe.
					if( conn.isClosed() ) {
						connectionInfo.remove(conn );		// Remove information about this connection
						connections.remove(conn);			// Remove connection handle (reference)
						continue;
					}
				}catch( SQLException e ) {
					LoggingFW.log( 40000, this, e.getMessage() );
				}
				
				b = (Boolean) connections.get(conn);

				if( b == Boolean.FALSE ) {
					statement = null;
					try	{
						statement = conn.createStatement();
						
						LoggingFW.log( 10000, this, StringDecoder.xorDecode("") + testQuery );  
						
						statement.executeQuery(testQuery);
						
						LoggingFW.log( 10000, this, StringDecoder.xorDecode("") );
						
						statement.close();
					}
					catch( SQLException e ) {
						// The nested try keeps a close failure inside this method, which declares
						// no checked exceptions; a connection that fails its probe is logged and
						// stays in the pool.
						if( null != statement )
							try {
								statement.close();
							} catch (SQLException e1) {
								// nothing to do
							}
						LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + e.getMessage() );
					}
				}
			}
		 }
	}
	
	/**
	 * loadDriver is never reassigned in this class, so the constructor always loads the driver
	 * class.
	 */
	private static boolean 								loadDriver = true, initialized = false;
	public static ConnectionPool 						instance = null;
	/**
	 * Values are only the Boolean.TRUE and Boolean.FALSE constants, which the == tests throughout
	 * rely on.
	 */
	protected Hashtable<Connection, Boolean> 			connections;
	protected Hashtable<Connection, ConnectionInfo> 	connectionInfo;
	protected int	 									initialSize ;

	static {
		// 30 minutes is 1,800,000 ms.
		idleTimeoutMillis = ( 30 * 60 * 1000 );	
	}
	
}
