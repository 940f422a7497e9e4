/*
 * Keeps one shared pool of JDBC connections. initialize builds it once, opening the first
 * connections and starting a LeakDetector thread. getConnection hands out an idle connection after
 * running an alive query on it, and releaseConnection marks it idle again. connectionStatus holds
 * each connection's checked-out flag, and connectionInfo holds the ConnectionRecord that the leak
 * detector scans. When no idle connection is found, the pool opens maxSize more and searches
 * again.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import lombok.SneakyThrows;

public final class ConnectionPool {
	/**
	 * Goes up on each checkout and down on each release call.
	 */
	private int activeCount = 0;
	
    /**
     * Set only by the first initialize call; getInstance returns null before that.
     */
    private static ConnectionPool instance = null;

    /**
     * Maps each connection to its latest ConnectionRecord. LeakDetector reads it from the same
     * package. Connections opened by fillPool get an entry only once first checked out.
     */
    protected Hashtable connectionInfo;

    /**
     * Maps each connection to Boolean.TRUE when checked out and Boolean.FALSE when idle. The
     * search compares with ==, so only these constants may be stored.
     */
    private Hashtable connectionStatus;

    private String url, username, password;

    /**
     * How many connections acquireConnection opens each time it finds none idle.
     */
    private int maxSize;

    private int initialSize;
    
    private static boolean loadDriver = true;

	// Base timeout for leak detection (30 minutes)
	protected static long leakTimeoutMs = 1000 * 60 * 30;

	/**
	 * Run on each idle connection before it is handed out. A non-null argument to the first
	 * initialize call replaces it.
	 */
	private String aliveQuery = "select 'Hello world'";
	
    // mutex object
    private String mutex = "MutexObject";
    

	public static ConnectionPool getInstance() {
		return ConnectionPool.instance;
    }
	
	/**
	 * Only the first call builds the pool; later calls return it unchanged and ignore every
	 * argument.
	 */
	public static ConnectionPool initialize(
		String url, String username, String password, String driver, int initialSize, int maxSize, String aliveQuery) throws ClassNotFoundException,
        SQLException {
		if (ConnectionPool.instance == null) {
			// The pool is built with an initial size and growth step of 1 each.
			ConnectionPool.instance = new ConnectionPool(url, username, password, driver, 1, 1);
			if(aliveQuery != null){
				instance.aliveQuery = aliveQuery;
			}
		}
		return instance;
	}
	
	private ConnectionPool(String url, String username, String password, String driver, int initialSize, int maxSize) throws ClassNotFoundException,
            SQLException {
		super();
		if (ConnectionPool.loadDriver) {
			Class.forName(driver);
		}

		this.url = url;
		this.username = username;
		this.password = password;
		this.maxSize = maxSize;
		this.initialSize = initialSize;

		this.connectionStatus = new Hashtable(51);
		this.connectionInfo = new Hashtable(51);

		// Opens the connections before the leak thread starts, so it never sees a half-built pool.
		this.fillPool();
		
		LeakDetector leakDetector = new LeakDetector( this );
		new Thread( leakDetector ).start();
	}

	/**
	 * Opens initialSize connections, sets each one's isolation level and marks it idle.
	 */
	private void fillPool() throws SQLException {
		for (int i = 0; i < initialSize; i++) {
			Connection temp;
			temp = DriverManager.getConnection(this.url, this.username, this.password);
			ConnectionPool.applyIsolationLevel(temp);
			this.connectionStatus.put(temp, Boolean.FALSE);
		}
	}

	/**
	 * Passes null parameters, so a leak log for this checkout reports them as not provided.
	 */
	public final Connection getConnection() {
		return this.acquireConnection(null);
	}

	/**
	 * Lets SQLExceptions from opening or closing connections escape without a throws clause.
	 */
	@SneakyThrows
	private Connection acquireConnection(String parameters) {
		Connection aConnection;
		Boolean aStatus;
		Enumeration theConnections;
		Statement testStatement;

		// Loops until a connection is returned. Each pass rescans a fresh key snapshot, so
		// connections added by growth are seen.
		while (true) {
			theConnections = this.connectionStatus.keys();
			int currentSize = this.connectionStatus.size();

			LoggingFW.log(10000, this, "Total connection size = " + currentSize);

			synchronized ( mutex ){
				while (theConnections.hasMoreElements()) {
					aConnection = (Connection) theConnections.nextElement();
					aStatus = (Boolean) this.connectionStatus.get(aConnection);
					if (aStatus == Boolean.FALSE) {
						testStatement = null;
						// A failed alive query or statement creation means the connection is
						// unusable.
						try {
							// Make sure that the connection is not closed. 
							testStatement = aConnection.createStatement();
							LoggingFW.log(10000, this, "About to execute alive query: " + aliveQuery);
							testStatement.executeQuery(this.aliveQuery);
							LoggingFW.log(10000, this, "Closing statement for alive query.");
							testStatement.close();
						} catch (Exception ignore) {
							/*
							 * If we encounter a connection in the pool that we can not use because we got an error, the best thing to do
							 * is to create a new connection. We will use whatever parameters where specified when we first created an instance.
							 */
							// Make sure that the statement is closed
							if (testStatement != null) {
								testStatement.close();
							}

							// Drops the broken connection from both maps and opens a replacement,
							// which is then checked out.
							this.connectionInfo.remove(aConnection);
							connectionStatus.remove(aConnection);
							aConnection = DriverManager.getConnection(this.url, this.username, this.password);
							LoggingFW.log(30000, this, "Reestablishing database connection due to an error. Error: " + ignore.getMessage());
						}

						// Marks it checked out with a record holding status 1, the time and the
						// caller's stack trace.
						this.connectionStatus.put(aConnection, Boolean.TRUE);
						this.connectionInfo.put(aConnection, new ConnectionRecord( this, 1, null ));		// 1 = check out
						activeCount++;
									
						return aConnection;
					}
				}
			}

			// There are no available connections. We will increase the pool size by maxSize connections and try again
			for (int i = 0; i < this.maxSize; i++) {
				Connection temp;
				temp = DriverManager.getConnection(this.url, this.username, this.password);
				ConnectionPool.applyIsolationLevel(temp);
				// With maxSize 1, each pass adds one idle connection and the scan repeats.
				this.connectionStatus.put(temp, Boolean.FALSE);
			}
		}
	}

	/**
	 * Finds the connection by identity and records status 2 with no timestamp. An unknown
	 * connection leaves both maps unchanged.
	 */
	public final void releaseConnection(Connection releaseMe) {
		Connection aConnection;
		Enumeration theConnections;

		theConnections = this.connectionStatus.keys();
		while (theConnections.hasMoreElements()) {
			aConnection = (Connection) theConnections.nextElement();
			if (aConnection == releaseMe) {
				this.connectionInfo.put(aConnection, new ConnectionRecord( this, 2 ));		// 2 = check in
				this.connectionStatus.put(aConnection, Boolean.FALSE);
				break;
			}
		}				
		
		// activeCount still drops when the connection was not found.
		synchronized( this.connectionStatus ){
			activeCount--;
		}
	}

	/**
	 * Reads the dbtran.isolation.level property. For example, "2" selects REPEATABLE_READ, while
	 * any value other than "0" to "3", including the default "USE_DEFAULT", keeps the driver's
	 * level.
	 */
	static private void applyIsolationLevel(Connection temp) throws SQLException {

		String isolationLevel = System.getProperty("dbtran.isolation.level", "USE_DEFAULT");

		if (isolationLevel.equals("0")) {
			// Dirty allowed
			temp.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if (isolationLevel.equals("1")) {
			// Committed only
			temp.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if (isolationLevel.equals("2")) {
			// Repeatable reads
			temp.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if (isolationLevel.equals("3")) {
			// Serializable
			temp.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		} else {
			// Using the default
		}
	}
}
