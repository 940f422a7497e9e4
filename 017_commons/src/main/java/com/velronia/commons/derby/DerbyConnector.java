package com.velronia.commons.derby;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * Single shared entry point to the embedded Derby JDBC driver.
 */
public class DerbyConnector {

  private static DerbyConnector singleton = null;

  /**
   * A registration failure is only logged, not thrown, so later connection attempts may fail
   * instead.
   */
  private DerbyConnector() {
    // Register the driver.
    try {
      DriverManager.registerDriver(new EmbeddedDriver());
    } catch (SQLException e) {
      LoggingFW.log(40000, this, "Unable to register Derby. " + e.getMessage());
    }
  }

  public static DerbyConnector getInstance() {
    if (singleton == null) {
      singleton = new DerbyConnector();
    }
    return singleton;
  }

  /**
   *  Shuts down the embedded Derby engine.
   */
  public void shutdown() {
    try {
      // A URL with no database name shuts down the whole engine, and Derby reports even a
      // successful shutdown by throwing.
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
      // XJ015 is the state Derby reports for a successful shutdown
      if (!"XJ015".equals(e.getSQLState())) {
        LoggingFW.log(40000, this, "Unable to shutdown derby. Error: " + e.getMessage());
      }
    } catch (Throwable e) {
      LoggingFW.log(40000, this, "Unable to shutdown derby DB due to generic error: " + e.getMessage());
    }
  }

  /**
   * Opens an embedded Derby database, creating it if it does not exist.
   * @param dbWithPath name of the database, e.g. c:\temp\derby or /home/var/derby etc.
   * @return
   * @throws VelroniaException
   */
  public Connection createConnection(String dbWithPath) throws VelroniaException {

    // create=true makes Derby create the database when missing, e.g. /home/var/derby becomes
    // jdbc:derby:/home/var/derby;create=true.
    String connectionURL = "jdbc:derby:" + dbWithPath + ";create=true";

    try {
      return DriverManager.getConnection(connectionURL);

    } catch (SQLException e) {
      StringBuffer buffer = new StringBuffer();
      SQLException lastException = e;
      // Derby can chain several SQLExceptions; every message is joined, one per CRLF-terminated
      // line, for both the log and the thrown exception.
      do {
        buffer.append(lastException.getMessage()).append("\r\n");
        lastException = lastException.getNextException();
      } while (lastException != null);
      LoggingFW.log(40000, this, "Unable to get SQL connection to " + dbWithPath + ". Error: " +
          buffer.toString());
      throw new VelroniaException(buffer.toString(), e);
    }
  }

  /**
   * Executes the given DDL/DML statement.
   * @param dbConn
   * @param sqlQuery
   * @throws SQLException
   */
  public void executeDMLQuery(Connection dbConn, String sqlQuery) throws SQLException {

    Statement stmt = dbConn.createStatement();
    // The affected row count returned by executeUpdate is ignored.
    stmt.executeUpdate(sqlQuery);
    stmt.close();
  }

  /**
   * Returns count of the records in a table
   * @param dbConn
   * @return
   * @throws SQLException
   */
  public long getRecordCountInATable(Connection dbConn, String tableName) throws SQLException {

    String sqlQuery = "select count(*) from " + tableName;
    // Stays -1 only if count(*) returns no row.
    long result = -1;
    Statement stmt = dbConn.createStatement();
    ResultSet rs = stmt.executeQuery(sqlQuery);
    if (rs.next()) {
      result = rs.getLong(1);
    }
    return result;
  }

  /**
   * Checks the DB to see if the table exists.
   * @param dbConn
   * @param tableName
   * @return
   */
  public boolean checkIfTableExists(Connection dbConn, String tableName) throws SQLException {
    boolean answer;

    // Matches the exact stored name; Derby stores unquoted identifiers in upper case, so pass
    // "TESTTABLE", not "testTable". Views ('V') also count as existing.
    String sqlQuery = "select tablename from SYS.SYSTABLES where " + "tablename = ? and TABLETYPE in ('T', 'V')";
    PreparedStatement stmt = dbConn.prepareStatement(sqlQuery);
    stmt.setString(1, tableName);
    ResultSet rs = stmt.executeQuery();
    answer = true;
    if (!rs.next()) {
      answer = false;
    }
    rs.close();
    stmt.close();
    return answer;
  }
}
