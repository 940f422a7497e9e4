/*
 * Keeps one process-wide pool of JDBC connections that callers borrow and give back. The
 * connections table maps each pooled Connection to TRUE while it is lent out and FALSE while it is
 * idle. connTrace records, for each lent connection, when and from where it was taken.
 * getConnection, returnConnection, the maintenance methods and a background leak thread all read
 * and change these two tables. The pool is built once by the argument form of getInstance;
 * getConnection checks an idle connection with aliveQuery before lending it and grows the pool by
 * increment when none is idle.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ConnectionPool {


  /**
   * Records one borrow or return. Only a GETTING_CONNECTION holder captures the time and the
   * caller's stack, so a RETURNING_CONNECTION holder keeps createTime 0 and a null stackTrace.
   */
  class ConTraceHolder {
    long createTime;
    String stackTrace;
    int status ;
    String parameters;
    final static int GETTING_CONNECTION = 1;
    final static int RETURNING_CONNECTION = 2;
    
    ConTraceHolder (int status){
      this (status, null);
    }
    ConTraceHolder (int status, String parameters){
      this.status = status;
      this.parameters = parameters;
      if (this.status == GETTING_CONNECTION){
        createTime = System.currentTimeMillis();
        // A fresh Throwable is used only to capture the current call stack as text, which the leak
        // thread logs to show where the connection was borrowed.
        Throwable strace = new Throwable();
        strace.fillInStackTrace();
        StringWriter sw = new StringWriter();
        strace.printStackTrace (new PrintWriter (sw));
        stackTrace = sw.toString();
      }
    }
  }

  /**
   * Stays null until the argument form of getInstance first succeeds; the no-argument getInstance
   * and getPool return it as it is.
   */
  public static ConnectionPool singleton = null;
  protected static boolean preloadDriver = true;  // Whether to preload or not must be set before the first call to instance
  
  private static boolean initialized = false;
  public static boolean isInitialized (){
    return initialized;
  }
  
  protected Hashtable<Connection, Boolean> connections;
  protected Hashtable<Connection, ConTraceHolder> connTrace;
  protected int initialConnections;
  protected int increment;
  protected String dbURL;
  protected String user;
  protected String password;

  /**
   * getConnection and returnConnection change inUseCount, while getInUseCount recounts the TRUE
   * entries instead of reading this field.
   */
  protected int inUseCount = 0;
  protected int unPoolConnectionCount = 0;
  /**
   * Value is in milliseconds. The leak thread acts only after twice this value, so the default
   * 1800000 means a connection held for 3600000 ms, one hour, is reported and taken back.
   */
  protected static long LEAK_TIMEOUT = 1800000;  // 30 minutes

  public static ConnectionPool getInstance() {
    return singleton;
  }

  public static ConnectionPool getInstance(String dbURL, String user, 
      String password, String driverClassName, int initialConnections,
      int increment) throws SQLException, ClassNotFoundException {
    return getInstance(dbURL, user, password, driverClassName, 
        initialConnections, increment, null);
  }

  public static ConnectionPool getInstance(String dbURL, String user, 
      String password, String driverClassName, int initialConnections,
      int increment, String aliveQuery
      ) throws SQLException, ClassNotFoundException {
    // Only the first call builds the pool. Later calls return it and ignore all their arguments,
    // including aliveQuery.
    if (singleton == null) {
      singleton = new ConnectionPool(dbURL, user, password, 
          driverClassName, initialConnections,
          increment);
      // A null aliveQuery keeps the default query set in the field initializer.
      if (aliveQuery != null) {
        singleton.aliveQuery = aliveQuery;
      }      
    }
    return singleton;
  }
  
  /**
   * This method overrides the default leak time (default of 30 minutes) with a smaller or a bigger 
   * value. Make it smaller to detect leaks sooner or make it bigger if the operations are 
   * taking a longer time.
   * @param min Number of minutes
   */
  public static void setLeakTimeInMinutes (int min){
    // The long literal makes the product long. For example, 10 minutes gives 600000 ms, so with
    // the doubling in the leak thread a connection is reclaimed after about 20 minutes, checked
    // every two minutes.
    LEAK_TIMEOUT = min * 60000L;
  }



  /**
   * Runs on an idle connection in getConnection, ping and recycle, so it must be a query the
   * target database accepts; a failure makes getConnection and recycle drop that connection and
   * open a new one.
   */
  protected String aliveQuery = "select 'Hello world'";  // Anything will do its our way of keeping the database connection alive
  /**
   * getConnection holds this lock while it walks the table and claims an entry, so two
   * getConnection calls cannot both mark the same idle connection as in use.
   */
  protected String mutex = "MutexObject";

  /**
   * Order matters here: the tables must exist before connections are added, and the leak thread
   * must start only once they are ready. If opening the initial connections throws, no leak thread
   * starts and initialized stays false.
   */
  protected ConnectionPool(String dbURL, String user, String password, 
      String driverClassName, int initialConnections, int increment) 
  throws SQLException, ClassNotFoundException  {
    // preloadDriver is static and read here, so it must be set before the first getInstance call
    // to have any effect.
    if (preloadDriver) {
      // Make the drivers is loaded
      Class.forName(driverClassName);
    }

    this.dbURL = dbURL;
    this.user = user;
    this.password = password;
    this.increment = increment;
    this.initialConnections = initialConnections;

    connections = new Hashtable<Connection, Boolean>(51);
    connTrace = new Hashtable<Connection, ConTraceHolder>(51);

    // Create initial connections
    createInitialConnections();
    
    // Now that our data structure is ready, start the leakcheck thread
    leakCheck();

    // Register that the ConnectionPool class has been 
    // initialized
    initialized = true;
  }

  /**
   * Opens initialConnections connections, applies the configured isolation level to each and adds
   * them as idle. A failing open or isolation change throws out and leaves the connections already
   * added in the table.
   */
  private void createInitialConnections() throws SQLException {
    Connection aNewConn;
    
    for (int i = 0; i < initialConnections; i++) {
      aNewConn = DriverManager.getConnection(dbURL, user, password);
      
      setTranIsolationLevel(aNewConn);
            
      connections.put(aNewConn, Boolean.FALSE);
    }    
  }

  public int getConnCount (){
    return connections.size();
  }

  public Connection getConnection() throws SQLException {
    return getConnection(null);
  }


  /**
   * parameters is caller-supplied text stored with the trace and printed in a leak report to
   * identify the borrower.
   */
  public Connection getConnection(String parameters) throws SQLException {
    Connection con = null;
    Enumeration<Connection> cons = connections.keys();
    
    int totalCons = connections.size();
    LoggingFW.log(10000, this, "Total connection size = " + totalCons);
    
    synchronized (mutex) {
      while (cons.hasMoreElements()) {
        con = cons.nextElement();
        Boolean b = connections.get(con);
        // Identity comparison works because only the Boolean.TRUE and Boolean.FALSE constants are
        // ever stored as values.
        if (b == Boolean.FALSE) {
          Statement stmt = null;
          try {
            stmt = con.createStatement();
            LoggingFW.log(10000, this, "About to execute alive query: " + aliveQuery);
            
            // The alive query runs before lending, so a dropped connection is found here rather
            // than by the caller.
            stmt.executeQuery(aliveQuery);
            LoggingFW.log(10000, this, "Closing statement for alive query.");
            stmt.close();
          } catch (Exception e) {
            if (stmt != null) {
              stmt.close();
            }
            connTrace.remove (con);
            connections.remove (con);
            con = DriverManager.getConnection(dbURL, user, password);
            LoggingFW.log(30000, this, "Reestablishing database connection due to an error. Error: " + e.getMessage());
          }
          // Marking TRUE and recording the trace happen before the return, so the leak thread
          // times this borrow from now.
          connections.put(con, Boolean.TRUE);

          connTrace.put (con, new ConTraceHolder (ConTraceHolder.GETTING_CONNECTION, parameters));          

          inUseCount++;

          return con;
        }
      }
    }

    // Allocate more connections
    Connection aNewConn;
    // Reached only when no idle entry was found. For example, with increment 5 and all 10
    // connections lent, 5 new idle connections are added and the call starts over, which then
    // finds one of them.
    for (int i = 0; i < increment; i++) {
      aNewConn = DriverManager.getConnection(dbURL, user, password);

      setTranIsolationLevel(aNewConn);
      

      connections.put(aNewConn, Boolean.FALSE);
    }
    // The retry uses the no-argument form, so a connection obtained this way has null parameters
    // in its trace and a leak report shows "Not provided".
    return getConnection();
  }

  /**
   * Counts the entries currently marked TRUE by scanning the table, so it reflects the table
   * directly rather than inUseCount.
   */
  public int getInUseCount() {

    // Any connection that is 'true'
    Iterator<Boolean> bools = connections.values().iterator();
    int count = 0;
    while (bools.hasNext()) {
      Boolean b = bools.next();
      if (b) {
        count++;
      }
    }
    return count;
  }
  
  public int getUnpookedConnectionCount (){
    return unPoolConnectionCount;
  }

  /**
   * Opens a connection outside the pool. It is never put in connections or connTrace, so the leak
   * thread does not watch it; returnUnpooledConnection closes it and lowers the counter.
   */
  public Connection getUnpooledConnection() throws SQLException {
    unPoolConnectionCount++;
    return DriverManager.getConnection(dbURL, user, password);
  }


  /**
   * Starts one thread that loops for the life of the process; an interrupt only cuts a two-minute
   * sleep short.
   */
  protected void leakCheck (){
    Runnable task = new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep (120 * 1000); // Every two minute
          } catch (InterruptedException ex) {
          }

          // Go through each connection
          Enumeration <Connection> allCons = connTrace.keys();
          while (allCons.hasMoreElements()){
            Connection dbConn = allCons.nextElement();
            ConTraceHolder oneHolder = connTrace.get (dbConn);
            // Returned connections keep a RETURNING holder in connTrace, so they are skipped
            // rather than removed.
            if (oneHolder.status == ConTraceHolder.RETURNING_CONNECTION){
              continue;
            }
            
            // Both checks use the same limit, so every overdue connection is first logged with its
            // borrower's parameters and stack, and then handed back through returnConnection,
            // which marks it idle.
            if (oneHolder.createTime < System.currentTimeMillis() - (LEAK_TIMEOUT * 2)){
              LoggingFW.log (40000, "LEAK_DETECTOR", "DB Connection leak encountered. Parameters = " + 
                  (oneHolder.parameters == null ? "Not provided" : oneHolder.parameters) +
                  "\n\nStack trace = \n\n" + oneHolder.stackTrace);
            }
            if (oneHolder.createTime < System.currentTimeMillis() - (LEAK_TIMEOUT * 2)){
              LoggingFW.log (30000, "LEAK_DETECTOR", "Forcefully returning a connection back to the pool.");
              returnConnection (dbConn);
            }

          }
        }
      }
    };

    new Thread (task).start();

  }

  /**
   * Unlike recycle, this method only logs failing idle connections and does not replace them.
   * Closed connections, idle or in use, are dropped from both tables.
   */
  public void ping() {
    Connection oneConnection = null;
    Enumeration<Connection> cons = connections.keys();
    
    int totalCons = connections.size();
    LoggingFW.log(10000, this, "Total connection size = " + totalCons);
    if (totalCons == 0){
      return;
    }
    
    synchronized (mutex) {
      while (cons.hasMoreElements()) {
        oneConnection = cons.nextElement();
        
        
        try {
          if (oneConnection.isClosed()){
            connTrace.remove(oneConnection);
            connections.remove(oneConnection);            
            continue;
          }
        } catch (SQLException e2) {
          LoggingFW.log (40000, this, e2.getMessage());
        }
        

        Boolean b = connections.get(oneConnection);
        if (b == Boolean.FALSE) {
          Statement stmt = null;
          try {
            stmt = oneConnection.createStatement();
            LoggingFW.log(10000, this, "About to execute alive query: " + aliveQuery);
            stmt.executeQuery(aliveQuery);
            LoggingFW.log(10000, this, "Closing statement for alive query.");
            stmt.close();
          } catch (SQLException e) {
            if (stmt != null) {
              try {
                stmt.close();
              } catch (SQLException e1) {
              }
            }
            LoggingFW.log(30000, this, "DBPing resulted in an error: " + e.getMessage());
          }
        }
      }
    } 
  }

  /**
   * Closes and removes every idle connection and leaves lent ones in place. Only when nothing
   * remains, that is when no connection was lent, are initialConnections new ones opened. Errors
   * are logged, not thrown.
   */
  public void reconnect() {
    Connection con = null;
    synchronized (connections) {
      Enumeration<Connection> cons = connections.keys();

      while (cons.hasMoreElements()) {
        con = cons.nextElement();
        Boolean b = connections.get(con);
        if (b == Boolean.FALSE) {
          try {
            // A null return means the entry was already gone; this is logged but does not stop the
            // close.
            if (connections.remove(con) == null) {
              LoggingFW.log(30000, this, "Unable to remove connection from hashtable.");
            }
            connTrace.remove (con);
            con.close();
          } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage());
          }
        }
      }

      LoggingFW.log(20000, this, "Connection size after reconnecting: " + connections.size());

      // Its time to recreate all the connections now
      if (connections.size() == 0){
        try {
          LoggingFW.log(20000, this, "Creating initial connections...");

          createInitialConnections();
        } catch (SQLException e) {
          LoggingFW.log(40000, this, e.getMessage());
        }
      }
    }
  }


  /**
   * This method allows the ConnectionPool class to make sure that the connections are alive. The default SQL statement used 
   * to determine the same is <code>select 'Hello world'</code>. 
   * 
   * Call an SQL statement that is applicable for the underlying database. Every idle connection in the pool is 
   * tested with it and a failing connection is replaced with a new one.
   * @throws SQLException
   */
  public void recycle() throws SQLException {
    Connection con = null;
    Enumeration <Connection> cons = connections.keys();
    // Failing idle connections are replaced by fresh idle ones. An error while opening a
    // replacement or closing the failed statement propagates to the caller and ends the pass.
    synchronized (connections) {
      while (cons.hasMoreElements()) {
        con = cons.nextElement();
        Boolean b = connections.get(con);
        if (b == Boolean.FALSE) {
          Statement stmt = null;
          try {
            stmt = con.createStatement();
            stmt.executeQuery(aliveQuery);
            stmt.close();
          } catch (SQLException e) {
            if (stmt != null) {
              stmt.close();
            }

            connTrace.remove (con);
            connections.remove (con);
            con = DriverManager.getConnection(dbURL, user, password);
            connections.put(con, Boolean.FALSE);
            LoggingFW.log(30000, this, "Reestablishing database connection due to an error. Error: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Finds the pooled entry by identity, replaces its trace with a RETURNING holder so the leak
   * thread ignores it, and marks it idle for the next getConnection.
   */
  public void returnConnection (Connection returned){
    Connection con;
    Enumeration <Connection> cons = connections.keys();
    while (cons.hasMoreElements()) {
      con = cons.nextElement();
      if (con == returned) {
        connTrace.put (con, new ConTraceHolder(ConTraceHolder.RETURNING_CONNECTION));
        connections.put(con, Boolean.FALSE);
        break;
      }
    }
    synchronized (connections) {
      inUseCount--;
    }
  }

  /**
   * The counter is lowered before the close, and closing errors are ignored.
   */
  public void returnUnpooledConnection (Connection returned){
    unPoolConnectionCount--;
    try {
      returned.close();
    } catch (SQLException e) {
    }
  }

  /**
   * Takes effect on the next check, since each check reads the field at the time it runs.
   */
  public void setAliveQuery (String sqlString){
    aliveQuery = sqlString;
  }
  
  private void setTranIsolationLevel(Connection aNewConn) throws SQLException {
    // The property is read on every call, so changing it at runtime affects connections opened
    // afterwards and those updated by updateTranIsolationLevelForEveryConnection. Any value other
    // than 0 to 3, including the default USE_DEFAULT, leaves the driver's level unchanged.
    String isolationLevel = System.getProperty("dbtran.isolation.level", "USE_DEFAULT");
    if (isolationLevel.equals("0")){
      aNewConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

    }
    else if (isolationLevel.equals("1")){
      aNewConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
    else if (isolationLevel.equals("2")){
      aNewConn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    }
    else if (isolationLevel.equals("3")){
      aNewConn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    }    
  }
  
  /**
   * Applies the current property value to every pooled connection, idle or lent. The first
   * SQLException ends the loop, so connections after it keep their old level.
   */
  public void updateTranIsolationLevelForEveryConnection (){
    Connection con;
    Enumeration <Connection> cons = connections.keys();
    try{
      while (cons.hasMoreElements()) {
        con = cons.nextElement();
        setTranIsolationLevel(con);
      }
    } catch (SQLException se){
      LoggingFW.log (40000, this, "Unable to set transaction isolation level. " + se.getMessage());
    }
   }

  /** The name part 004's callers use for getInstance () */
  public static ConnectionPool getPool() {
    return getInstance();
  }

  /** The name part 004's callers use for returnConnection */
  public void releaseConnection(Connection returned) {
    returnConnection(returned);
  }
}
