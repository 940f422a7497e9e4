/*
 * Runs a SELECT, either as plain SQL or as a prepared statement with positional parameters, and
 * keeps the statement, result set and metadata in fields. nextRow then returns rows one at a time
 * as lists of column strings. runQuery must come before nextRow or close, and each runQuery call
 * replaces all three fields.
 */
package com.velronia.commons.util.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GenericSelectQuery {

   private static final String LOG_STR = "GenericSelectQuery";

   protected Connection dbConn;

   protected ResultSetMetaData metadata;

   protected ResultSet rs;

   protected Statement stmt;

   public GenericSelectQuery(Connection dbc) {
      dbConn = dbc;
   }

   public void close() throws SQLException {
      // Closes the result set before the statement that produced it.
      rs.close();
      stmt.close();
   }

   public List<String> nextRow() throws SQLException {
      // Returning null once the cursor passes the last row is how callers detect the end.
      if (!rs.next())
         return null;

      // we have some data, convert the result data to List<String> and return
      List<String> rowData = new ArrayList<String>();
      int cols = metadata.getColumnCount();
      for (int i = 1; i <= cols; i++) {
         // A SQL NULL cell becomes a null entry, so each list has exactly one entry per column.
         String cellData = rs.getString(i);
         rowData.add(cellData);
      }

      return rowData;

   }

   /**
    * Run the SQL on the database to get the ResultSet
    * 
    * @param selectSql
    * @throws SQLException
    */
   public void runQuery(String selectSql) throws SQLException {
      stmt = dbConn.createStatement();
      rs = stmt.executeQuery(selectSql);
      metadata = rs.getMetaData();

   }

   public void runQuery(String selectSql, List<Object> parameters) throws SQLException {
      stmt = dbConn.prepareStatement(selectSql);
      ParameterMetaData pMeta = ((PreparedStatement) stmt).getParameterMetaData();

      int totalParams = pMeta.getParameterCount();
      // A count mismatch is only logged; the loop below still binds every supplied parameter.
      if (totalParams != parameters.size()) {
         LoggingFW.log(30000, this, "Number of input parameters differ from the number of parameters expected in query: " + selectSql);
      }

      // JDBC parameter indexes start at 1 while the list starts at 0, hence get(i - 1).
      for (int i = 1; i <= parameters.size(); i++) {
         Object param = parameters.get(i - 1);
         String pTypeName = pMeta.getParameterTypeName(i);

         // Timestamps are bound through setTimestamp; any other value goes through setObject,
         // which leaves the SQL type mapping to the driver.
         if (param instanceof Timestamp) {
            ((PreparedStatement) stmt).setTimestamp(i, (Timestamp) param);
         } else {
            ((PreparedStatement) stmt).setObject(i, param);
         }
         
         LoggingFW.log(10000, LOG_STR, pTypeName);
      }
      rs = ((PreparedStatement) stmt).executeQuery();
      metadata = rs.getMetaData();

   }

}
