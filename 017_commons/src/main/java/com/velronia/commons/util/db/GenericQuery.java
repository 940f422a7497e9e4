package com.velronia.commons.util.db;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Implements a table that selects a single record from a database table
 * 
 */
public abstract class GenericQuery {

   /**
    * Must be non-null before executeQuery or totalRows are called; the no-argument constructor
    * leaves it null.
    */
   protected Connection dbConn;

   protected boolean readOnly;

   protected boolean dirty;

   protected boolean valid;

   // This must be overridden by the class extending GenericQuery
   protected static String insertSQLString = null;

   // This must be overridden by the class extending GenericQuery
   protected static String updateSQLString = null;

   // This must be overridden by the class extending GenericQuery
   protected static String deleteSQLString = null;

   protected int v_id, org_v_id;

   protected String descrip;

   protected int yescount;

   protected int nocount;

   /**
    * Derived class must call this f for updatable cursor
    */
   public GenericQuery(Connection dbc) {
      // Supplying a connection puts the object in updatable mode (readOnly false); valid stays
      // false until a subclass loads data.
      dbConn = dbc;
      readOnly = false;
      dirty = false;
      valid = false;

   }

   /**
    * Default constructor sets up the object in the Read-Only mode
    */

   public GenericQuery() {
      dbConn = null;
      readOnly = true;
      dirty = false;
      valid = false;

   }

   /**
    * Adds a record in the database
    * 
    * @return True if record was added
    * @throws Exception
    */
   public abstract boolean insert() throws Exception;

   /**
    * Updates the object in the database if the datastructure changed
    * 
    * @return True if record was updated
    * @throws Exception
    */
   public abstract boolean post() throws Exception;

   /**
    * delete the current record & a any records in the child table linked with
    * it
    * 
    * @throws Exception
    */
   public abstract void delete() throws Exception;

   /**
    * Prints out the current record
    */
   public abstract void print();

   /**
    * Used to Manipulaite the database rows
    * 
    * @param query
    *           The SQL to be executed on the Database
    * @throws VelroniaException
    *            a wrapper for the SQLException
    */
   public int executeQuery(String query) throws VelroniaException {
      // A null query returns 0 without touching the connection, the same result as a statement
      // that changed no rows.
      if (query == null) {
         return 0;
      }

      Statement stmt = null;
      int updatedRowCount = 0;

      try {
         stmt = dbConn.createStatement();
         updatedRowCount = stmt.executeUpdate(query);
      } catch (SQLException se) {
         // The SQLException is kept as the cause so the driver's error details survive the
         // wrapping.
         throw (new VelroniaException(se.getMessage(), se));
      } finally {
         // The statement is closed in finally on both success and failure; a failure while closing
         // is swallowed so it cannot replace the real result or exception.
         try {
            if (stmt != null) {
               stmt.close();
            }
         } catch (SQLException e) {
            // Ignore
         }
      }

      return updatedRowCount;
   }

   /**
    * Determines if a table is newly created and should be inserted as a new
    * row, rather than being updated
    * 
    * @return true if row is newly created
    */

   public boolean isDirty() {
      return dirty;
   }

   /**
    * Returns true if all information stored in object was successfully loaded.
    * Status is used to prevent the caller from sending invalid values to the
    * database
    * 
    * @return true if data is successfully loaded
    */
   public boolean isValid() {
      return valid;
   }

   public int totalRows(String tableName, String where) throws VelroniaException {
      int count = 0;
      Statement stmt = null;

      // Both arguments are placed into the SQL text as given. An empty where leaves a dangling
      // clause, so callers must always pass a condition, for example "1=1".
      String query = "SELECT COUNT(*) from " + tableName + " where " + where;

      try {
         stmt = dbConn.createStatement();
         // The ResultSet is not closed on its own; under JDBC, closing the statement below also
         // closes it.
         ResultSet results = stmt.executeQuery(query);
         // If no row comes back, count stays 0.
         if (results.next()) {
            count = results.getInt(1);
         }

      } catch (SQLException ex) {
         throw (new VelroniaException(ex.getMessage(), ex));
      } finally {
         try {
            if (stmt != null) {
               stmt.close();
            }
         } catch (SQLException e) {
            // Ignore
         }
      }
      return count;
   }

}
