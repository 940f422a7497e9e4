package com.velronia.commons.util.m;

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
 * Generic ConnectionPool. If the pool is deployed as a web application, then the 
 * piece of code must somehow call the ConnectionPool.initialize method. Subsequently, 
 * the pool can be accessed by calling ConnectionPool.getInstance().
 *
 */
public class ConnectionPool {

	/* 
	 * Note: Other objects can obtain ConnectionPool reference only after initialize() is called 
	 */
	public static ConnectionPool instance = null;
	
	protected String lock;
	protected int inUseCount = 0;
	protected int openCount = 0;
	protected int maxConnections;
	protected int minConnections;
	protected String password;
	protected String url;
	protected String user;
	
	/*
	 * When false, the constructor does not load the driver class.
	 */
	protected static boolean loadDriver = true;
	protected Hashtable<Connection,Boolean> connectionStates;
	protected Hashtable<Connection, ConnectionInfo> connectionInfo;
	protected static long idleTimeoutMillis = 30*60*1000;
	protected String testQuery = "";
	
	private static boolean initialized = false;
	
	public void closeAll() {
		Enumeration<Connection> enum_ = connectionStates.keys();
		try {
			while ( enum_.hasMoreElements() ) {
				Connection connection = enum_.nextElement();
				applyIsolation(connection);
			}
		} catch(SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") +e.getMessage());
		}
	}
	public void closeIdle() {

		// Idle leads to a possibility that the connection can go bad. So close old connections
		// so that more reliable new ones can be opened.
		Connection c=null;
		synchronized(connectionStates) {
			for ( Enumeration<Connection> enum_ = connectionStates.keys() ; enum_.hasMoreElements() ; ) {
				c = enum_.nextElement();
				Boolean state = connectionStates.get(c);
				if ( state == Boolean.FALSE ) {
					try {
						Object check = connectionStates.remove(c);
						if ( check == null ) {
							LoggingFW.log(30000, this, StringDecoder.decode(""));
						}
						connectionInfo.remove(c);
						c.close();
					} catch(SQLException aex) {
						LoggingFW.log(40000, this, aex.getMessage());
					}
				}
			}
			LoggingFW.log(20000, this, StringDecoder.decode("") +connectionStates.size());
			if ( connectionStates.size() == 0 ) {
				// the pool is empty, open the initial connections again
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					openInitial();
				} catch(SQLException aex) {
					LoggingFW.log(40000, this, aex.getMessage());
				}
			}
		}
	}
	
	
	public void validateIdle() {
		
		// Drop closed connections and run the test query on the idle ones.
		Enumeration<Connection> enum_ = connectionStates.keys();
		Connection c=null;
		
		int poolSize = connectionStates.size();
		LoggingFW.log(10000, this, StringDecoder.decode("") + poolSize);
		if (poolSize == 0) {
			return;
		}
		
		synchronized(lock) {
			
			for ( ; enum_.hasMoreElements() ; ) {
				
				c = enum_.nextElement();
				
				try {
					if (c.isClosed()) {
						connectionInfo.remove(c);
						connectionStates.remove(c);
						continue;
					}
				} catch(SQLException aex) {
					LoggingFW.log(40000, this, aex.getMessage());
				}
				
				Boolean state = connectionStates.get(c);
				if ( state == Boolean.FALSE ) {
					Statement st = null;
					try {
						st = c.createStatement();
						LoggingFW.log(10000, this, StringDecoder.decode("") + testQuery);
						st.executeQuery(testQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						st.close();
					}catch(SQLException se) {
						try {
							if (st != null) {
								st.close();
							}
						} catch(SQLException aex) {
							/* ok */
						}
						LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
						
					}
				}
			}
		}
	}
	
	public void retire(Connection c) {
		Enumeration<Connection> enum_ = connectionStates.keys();
		while ( enum_.hasMoreElements() ) {
			Connection c2 = enum_.nextElement();
			if (c2 == c) {
				connectionInfo.put(c2, new ConnectionInfo(this, ConnectionInfo.RETIRED));
				connectionStates.put(c2, Boolean.FALSE);
				break;
			}
		}
		synchronized(connectionStates) {
			inUseCount--;
		}
	}
	
	/**
	 * @param sURL string representing the database URL
	 * @param sUser 
	 * @param sPwd
	 * @param sDriver class name of the fully qualified driver class
	 * @param iMin
	 * @param iMax
	 * @param idleCheckTestQuery query to run to force the connection to be 
	 * 			wired so that gateway/firewall do not shut off. It will also allow
	 * 			the pool the ability to check integrity of connections and so on.
	 * @return the pool instance
	 * @throws ClassNotFoundException
	 * @throws SQLException 
	 */
	public static ConnectionPool initializeWithQuery(String sURL, String sUser, String sPwd, String sDriver, int iMin, int iMax, String idleCheckTestQuery) throws SQLException, ClassNotFoundException  {
		if (instance == null ) {
			instance = new ConnectionPool(sURL, sUser, sPwd, sDriver, iMin, iMax);
			if (idleCheckTestQuery != null ) {
				instance.setTestQuery(idleCheckTestQuery);
			}
		}
		return instance;
	}
	
	public static ConnectionPool getInstance() {
		return instance;
	}

	public void setTestQuery(String q) {
		testQuery = q;
	}
	
	protected ConnectionPool(String sURL, String sUser, String sPwd, String sDriver, int iMin, int iMax) throws SQLException, ClassNotFoundException {
		lock = "";
		if ( loadDriver ) {
			Class.forName(sDriver);
		}
		url=sURL; 
		user=sUser;
		password=sPwd;
		
		maxConnections=iMax;
		minConnections=iMin;

		connectionStates = new Hashtable<Connection,Boolean>(51);
		connectionInfo = new Hashtable<Connection, ConnectionInfo>(51);
		
		openInitial();
		startReaper();
		initialized = true;
	}
	
	public static void setIdleTimeoutMinutes(int mins) {
		idleTimeoutMillis = mins * 1000L * 60L;
	}

	public void keepAlive() throws SQLException {

		Enumeration<Connection> enum_ = connectionStates.keys();
		synchronized(connectionStates) {
			while ( enum_.hasMoreElements() ) {
			
				Connection c = enum_.nextElement();
				Boolean state = connectionStates.get(c);
				if ( state == Boolean.FALSE ) {
					Statement st = null;
					try {
						st = c.createStatement();
						st.executeQuery(testQuery);
						st.close();
					} catch(SQLException se) {
						if (st != null ) { 
							st.close();
						}
						DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
					}
				}
			}
		}
	}
	
	public void closeConnection(Connection conn) {
		openCount--;
		try {
			conn.close();
		} catch(SQLException ignore) {
			/* ok */
		}
	}

	/**
	 * Sets the transaction isolation level of the connection from a system property.
	 * @param conn
	 * @throws SQLException
	 */
	private void applyIsolation(Connection conn) throws SQLException {
		String isolation = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		if ( isolation.equals("") ) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if (isolation.equals("") ) {
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if (isolation.equals(StringDecoder.decode("")) ) {
			conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if (isolation.equals(StringDecoder.decode("")) ) {
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}

	public int countInUse() {
		Iterator<Boolean> it = connectionStates.values().iterator();
		int count = 0;
		while ( it.hasNext() ) {
			Boolean v = it.next();
			if ( v ) {
				count++;
			}
		}
		return count;
	}

	public Connection openConnection() throws SQLException {
		openCount++;
		return DriverManager.getConnection(url,user,password);
	}

	
	private void openInitial() throws SQLException {
		for ( int i = 0 ; i<minConnections ; i++ ) {
			Connection c = DriverManager.getConnection(url,user,password);
			applyIsolation(c);
			connectionStates.put(c, Boolean.FALSE);
		}
	}

	public Connection acquire(String clientLabel) throws SQLException {
		
		Connection c = null;

		Enumeration<Connection> enum_ = connectionStates.keys();
		int size = connectionStates.size();
		LoggingFW.log(10000, this, StringDecoder.decode("") + size);
		synchronized(lock) {
			
			while ( enum_.hasMoreElements() ) {
				c = enum_.nextElement();
				Boolean state = connectionStates.get(c);
				if ( state == Boolean.FALSE ) {
					Statement st = null;
					try {
						st = c.createStatement();
						LoggingFW.log(10000, this, StringDecoder.decode("") + testQuery);
						st.executeQuery(testQuery);
						LoggingFW.log(10000, this, StringDecoder.decode(""));
						st.close();
					} catch(Exception se) {
						if (st != null ) { 
							st.close();
						}
						connectionInfo.remove(c);
						connectionStates.remove(c);
						c = DriverManager.getConnection(url, user, password);
						LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
					}
					
					connectionStates.put(c, Boolean.TRUE);
					connectionInfo.put(c, new ConnectionInfo(this, ConnectionInfo.IN_USE, clientLabel));
					inUseCount++;
					return c;
				}
			}
		}
		// At this point, nothing found, open maxConnections more idle connections
		for ( int i = 0 ; i<maxConnections ; i++ ) {
			c = DriverManager.getConnection(url,user,password);
			applyIsolation(c);
			connectionStates.put(c, Boolean.FALSE);
		}
		// recursion, run the code again to find connections
		return getConnection();
	}
	
	public Connection getConnection() throws SQLException {
		return acquire(null);
	}
	
	public static boolean isInitialized() {
		return initialized;
	}

	public int getOpenCount() {
		return openCount;
	}
	
	protected void startReaper() {
		IdleReaper idleReaper = new IdleReaper(this);
		new Thread(idleReaper).start();
	}

	public int getPoolSize() {
		return connectionStates.size();
	}
	
	/**
	 * @param sURL string representing the database URL
	 * @param sUser 
	 * @param sPwd
	 * @param sDriver class name of the fully qualified driver class
	 * @param iMin
	 * @param iMax
	 * @return the pool instance
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool initialize(String sURL, String sUser, String sPwd, String sDriver, int iMin, int iMax) throws SQLException, ClassNotFoundException  {
		return initializeWithQuery(sURL, sUser, sPwd, sDriver, iMin, iMax, null);
	}
	
	
}
