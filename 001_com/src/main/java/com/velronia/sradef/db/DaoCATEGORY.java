package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import unnamed.StringDecoder;

/**
 * This class is a Data Access Object for the CATEGORY table.
 */
public class DaoCATEGORY extends VOCATEGORY {
    // Internal SQL strings...
    protected  String selectSQLString = null;
    protected  String insertSQLString = null;
    protected  String updateSQLString = null;
    protected  String deleteSQLString = null;

    // Database connection for this DAO object...
    protected  Connection dbConn = null;
    // If read only DAO, some operations, like <code>post</code> and
    // <code>delete</code> are not permitted...
    protected boolean readOnly = false;
    // Indicates if the current state of this object is 'valid'...
    protected boolean valid = false;

  /**
   * Gets the dirty state of this DAO.
   * @return  <code>true</code> if this DAO is 'dirty',
   *    <code>false</code> otherwise...
   */
  @Override
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Creates default DAO object with no connection and set to ReadOnly...
   */
  public DaoCATEGORY() {
    super();
    dbConn = null;
    readOnly = true;
    dirty = false;
    valid = false;
  }

  /**
   * Constructor that takes a database connection
   * as parameter.
   * @param  connection      Database connection to use
   */
  public DaoCATEGORY(final Connection connection) {
    super();
    dbConn = connection;
    readOnly = false;
    dirty = false;
    valid = false;
  }

  /**
   * Returns the SQL text for the fetchByPk
   * method of the DA.
   * @return select SQL String
   */
  protected String getSelectString() {
      StringBuffer sbuffer = new StringBuffer(512);

          sbuffer.append(StringDecoder.decode(""));

          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
      return sbuffer.toString();
  }

  /**
   * This function gets a CATEGORY object using the CATID key...
   * @param  pkCATID   Primary key identifying the correct object
   * @return <code>true</code> if a row was found, <code>false</code> otherwise
   */
  public boolean fetchByPk(final Integer pkCATID)
      throws java.sql.SQLException
  {
      // If read only DAO, don't execute the select...
      if (readOnly)
          return false;

      boolean isFetched = false;
      PreparedStatement pSelectQuery = null;
      ResultSet rResultSet = null;

      if (dbConn == null)
          return false;
      // Create a proper query...
      if (selectSQLString == null)
          selectSQLString = getSelectString();

      try {
          pSelectQuery = dbConn.prepareStatement(selectSQLString);

          // Fill in the where clause(s)...
          if (pkCATID == null)
              pSelectQuery.setNull(1, java.sql.Types.INTEGER);
          else
              pSelectQuery.setInt(1, pkCATID.intValue());

          // Fetch one row...
          rResultSet = pSelectQuery.executeQuery();
          if (rResultSet.next()) {
              fillFromResultSet(rResultSet);
              isFetched = true;
          }
      } catch (java.sql.SQLException ex) {
          this.valid = false;
          this.dirty = false;
          throw ex;
      } finally {
          try {
              if (rResultSet != null) {
                  rResultSet.close();
              }
              if (pSelectQuery != null) {
                  pSelectQuery.close();
              }
          } catch (java.sql.SQLException exClose) {
          }
      } //finally

      this.valid = true;
      this.dirty = false;
      return isFetched;
  } // fetchByPk()

  /**
   * Returns the SQL text for the insert
   * method of the DA.
   * @return Insert SQL String
   */
  protected String getInsertString() {
      StringBuffer sbuffer = new StringBuffer(512);
          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
      return sbuffer.toString();
  }

  /**
   * Sets the given field values on this object and inserts them
   * into the database as a new entry.
   * @return <code>true</code> if this object was inserted properly, <code>false</code>
   *         otherwise
   */
  public boolean insert( final Integer iPARENTID, final String sDESCRIPTION,final String sPARENTTREE,final String sSITENAME )
      throws java.sql.SQLException
  {
      PARENTID = iPARENTID;
      DESCRIPTION = sDESCRIPTION;
      PARENTTREE = sPARENTTREE;
      SITENAME = sSITENAME;

      return insert();
  } //insert()

  /**
   * This function converts the field values of this object into Database values
   * and inserts the data into the database to create an entry for
   * this object.
   * @return <code>true</code> if this object was inserted properly, <code>false</code>
   *         otherwise
   */
  public boolean insert()
      throws java.sql.SQLException
  {
      // If read only DAO, don't execute the insert...
      if (this.readOnly)
          return false;

      PreparedStatement pInsertQueryStatement = null;
      if (dbConn == null)
          return false;
      try {
          // Disable autocommit, so the insert and the key lookup are committed together
          dbConn.setAutoCommit(false);

          // Get the text of the insert SQL...
          if (insertSQLString == null)
              insertSQLString = getInsertString();

          // Get a statement object for the actual insert...
          pInsertQueryStatement = dbConn.prepareStatement(insertSQLString);
          // Now, insert all the bind variables into the prepared statement...
          if (PARENTID == null)
              pInsertQueryStatement.setNull(1, java.sql.Types.INTEGER);
          else
              pInsertQueryStatement.setInt(1, PARENTID.intValue());

          if (DESCRIPTION == null)
              pInsertQueryStatement.setNull(2, java.sql.Types.VARCHAR);
          else
              pInsertQueryStatement.setString(2, DESCRIPTION);

          if (PARENTTREE == null)
              pInsertQueryStatement.setNull(3, java.sql.Types.VARCHAR);
          else
              pInsertQueryStatement.setString(3, PARENTTREE);

          if (SITENAME == null)
              pInsertQueryStatement.setNull(4, java.sql.Types.VARCHAR);
          else
              pInsertQueryStatement.setString(4, SITENAME);

          // Issue the insert statement...
          pInsertQueryStatement.executeUpdate();
          pInsertQueryStatement.close();

          dirty = false;
          valid = true;

           // Read back the generated key of the new row
           String sql = StringDecoder.decode("");
           Statement stmt = dbConn.createStatement();
           ResultSet rs = stmt.executeQuery(sql);
           if (rs.next()){
               this.CATID = new Integer(rs.getInt(1));
           }
           rs.close();
           stmt.close();

          org_CATID = CATID;

          dbConn.commit();
          dbConn.setAutoCommit(true);
      } catch (java.sql.SQLException ex) {
          dbConn.rollback();
          dbConn.setAutoCommit(true);
          throw ex;
      } finally {
          try {
              if (pInsertQueryStatement != null)
                  pInsertQueryStatement.close();
          } catch (java.sql.SQLException exClose) {
          } //catch
      } //finally

      return true;
  } //insert()

  /**
   * Returns the SQL text for the post
   * method of the DA.
   * @return Update SQL String
   */
  protected String getUpdateString() {
      StringBuffer sbuffer = new StringBuffer(512);
          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
      return sbuffer.toString();
  }

  /**
   * This function converts the field values of this object into Database values
   * and updates the existing entry in the database for this object.
   * @return <code>true</code> if this object was posted properly, <code>false</code>
   *         otherwise
   */
  public boolean post()
      throws java.sql.SQLException
  {
      // If read only DAO, don't execute the update...
      if (this.readOnly)
          return false;

      PreparedStatement pUpdateQueryStatement = null;
      if (dbConn == null)
          return false;
      // Create a proper query...
      if (updateSQLString == null)
          updateSQLString = getUpdateString();

      try {
          // Get a statement object for the actual update...
          pUpdateQueryStatement = dbConn.prepareStatement(updateSQLString);

          // Fill in the bind variables...
          if (PARENTID == null)
              pUpdateQueryStatement.setNull(1, java.sql.Types.INTEGER);
          else
              pUpdateQueryStatement.setInt(1, PARENTID.intValue());

          if (DESCRIPTION == null)
              pUpdateQueryStatement.setNull(2, java.sql.Types.VARCHAR);
          else
              pUpdateQueryStatement.setString(2, DESCRIPTION);

          if (PARENTTREE == null)
              pUpdateQueryStatement.setNull(3, java.sql.Types.VARCHAR);
          else
              pUpdateQueryStatement.setString(3, PARENTTREE);

          if (SITENAME == null)
              pUpdateQueryStatement.setNull(4, java.sql.Types.VARCHAR);
          else
              pUpdateQueryStatement.setString(4, SITENAME);

          // Where clause section...
          if (CATID == null)
              pUpdateQueryStatement.setNull(5, java.sql.Types.INTEGER);
          else
              pUpdateQueryStatement.setInt(5, org_CATID.intValue());

          // And finally, update the record...
          pUpdateQueryStatement.executeUpdate();
          pUpdateQueryStatement.close();
      } catch (java.sql.SQLException ex) {
          throw ex;
      } finally {
          try {
              if (pUpdateQueryStatement != null)
                  pUpdateQueryStatement.close();
          } catch (java.sql.SQLException exClose) {
          }
      }

      org_CATID = CATID;
      dirty = false;
      valid = true;
      return true;
  } //post()

  /**
   * Returns the SQL text for the delete
   * method of the DA.
   * @return Delete SQL String
   */
  protected String getDeleteString() {
      StringBuffer sbuffer = new StringBuffer(512);
          sbuffer.append(StringDecoder.decode(""));
          sbuffer.append(StringDecoder.decode(""));
      return sbuffer.toString();
  }

  /**
   * This function removes the entri(es) in the table for this object. It
   * determines which record(s) to delete based on the primary key.
   * The primary key fields are defined as variables in this object. Its
   * current values are used to filter on the delete statement.
   * @return <code>true</code> if this object was deleted properly, <code>false</code>
   *         otherwise
   */
  public boolean delete()
      throws java.sql.SQLException
  {
      // If read only DAO, don't execute the delete...
      if (this.readOnly)
          return false;

      PreparedStatement pDeleteQueryStatement = null;
      if (dbConn == null)
          return false;
      // Create a proper query...
      if (deleteSQLString == null)
          deleteSQLString = getDeleteString();

      try {
          // Get a statement object for the actual delete...
          pDeleteQueryStatement = dbConn.prepareStatement(deleteSQLString);

          // Fill in the where clause (key)...
          if (CATID == null)
              pDeleteQueryStatement.setNull(1, java.sql.Types.INTEGER);
          else
              pDeleteQueryStatement.setInt(1, CATID.intValue());

          // And (finally) make the call...
          pDeleteQueryStatement.executeUpdate();
          pDeleteQueryStatement.close();
      } catch (java.sql.SQLException ex) {
          throw ex;
      } finally {
          try {
              if (pDeleteQueryStatement != null)
                  pDeleteQueryStatement.close();
          } catch (java.sql.SQLException exClose) {
          }
      }

      valid = false;
      return true;
  }

  /**
   * This function populates the fields in this object from the result
   * set created at the execution of the select statement.
   * @param  crSet   ResultSet of a CATEGORY statement
   */
  public void fillFromResultSet(ResultSet crSet)
      throws java.sql.SQLException
  {
      // Copy each field into our local variables...
      CATID = new Integer(
          crSet.getInt(StringDecoder.decode("")));
      org_CATID = CATID;
      PARENTID = new Integer(
          crSet.getInt(StringDecoder.decode("")));
      DESCRIPTION = crSet.getString(StringDecoder.decode(""));
      PARENTTREE = crSet.getString(StringDecoder.decode(""));
      SITENAME = crSet.getString(StringDecoder.decode(""));
  }
}
