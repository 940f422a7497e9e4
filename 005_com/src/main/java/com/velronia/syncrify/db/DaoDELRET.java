/*
 * Reads, inserts, updates and deletes one DELRET row held in the inherited VODELRET fields, using
 * prepared statements. Each statement's SQL is built once per instance and cached in one of four
 * string fields. Only an instance built with a connection reaches the database: the no-argument
 * constructor sets readOnly, and fetchByPk, delete, post and insert then return false. fetchByPk,
 * fillFromResultSet, insert and post set org_ABSPATH to the current key, and post binds that copy
 * as its fifth parameter when ABSPATH is non-null. valid becomes true after a completed fetch,
 * insert or post, and false after a delete or a failed fetch.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Data access object for the DELRET table.
 */
public class DaoDELRET extends VODELRET
{
 /**
  * Shared by every statement; a null value makes the database methods return false.
  */
 protected Connection dbConn ;
 protected boolean readOnly;
 /**
  * Each SQL string is built on first use by its get...String method and reused for later calls on
  * this instance.
  */
 protected String selectSQLString = null ;
 protected String insertSQLString = null ;
 protected String updateSQLString = null ;
 protected String deleteSQLString = null ;
 protected boolean valid;


/**
 * This constructor is used to create a read only instance of the
 * VODELRET object.
 */
 public DaoDELRET()
 {
   dbConn   = null;
   readOnly = true;
   dirty    = false;
   valid    = false;
 }

/**
 * This constructor is used to create a read/write instance of the
 * VODELRET class.
 * @param conn Connection
 */
 public DaoDELRET( Connection conn )
 {
   dbConn   = conn;
   readOnly = false;
   dirty    = false;
   valid    = false;
 }

 public boolean isValid()
 {
   return valid;
 }

 @Override
 public boolean isDirty()
 {
   return dirty;
 }
	
/**
 * This method fills this instance from the row whose key field ABSPATH
 * matches and returns true if a row was found.
 */
 public boolean fetchByPk(String pk_ABSPATH)throws SQLException
 {
    if (readOnly) 
    {
      return false;
    }
  
	  PreparedStatement preparedStmt = null;
	  ResultSet         rs           = null;
	  boolean           ret          = false;
	  if (dbConn == null) return false;
    if (selectSQLString == null) selectSQLString = getSelectString();

	  try 
	  {
	     preparedStmt = dbConn.prepareStatement(selectSQLString);
       // A null key is bound as SQL NULL of type VARCHAR rather than passed to setString.
       if (pk_ABSPATH == null) 
       {
	       preparedStmt.setNull(1, java.sql.Types.VARCHAR);
       } 
       else 
       {
	       preparedStmt.setString(1, pk_ABSPATH);
       }
	
	     rs = preparedStmt.executeQuery();
       // Only the first row is read; with no match the fields keep their earlier values and ret
       // stays false.
       if (rs.next())
	     {
	       fillFromResultSet(rs);
	       ret = true;
	     }
	  } 
	  catch (SQLException se) 
	  {
	    // On a database error the object is marked invalid and clean before the exception reaches
	    // the caller.
	    valid = false;
	    dirty = false;
      throw se;
	  } 
	  finally 
	  {
	    try 
	    {
	      // Close errors are swallowed so they cannot replace the result or the exception already
	      // in flight.
	      if (rs                != null) rs.close();
	      if (preparedStmt      != null) preparedStmt.close();
	    } 
	    catch (SQLException se2)
	    {
	    }
	  }
    // Reached after any completed query, so valid becomes true even when no row matched; the
    // return value tells whether the fields were filled.
    valid = true;
    dirty = false;

    return ret;
  } 

/**
 * Builds the statement used by fetchByPk.
 */
 protected String getSelectString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
		 return sqlString.toString();
	} 

/**
 * This method deletes a specific instance of DaoDELRET
 * from the database and returns true if successful.
 */
  public boolean delete()throws SQLException
  {
    if (readOnly) return false;
    PreparedStatement preparedStmt = null;

    if (dbConn == null) return false;
    if (deleteSQLString == null) deleteSQLString = getDeleteString();

    try
    {
      preparedStmt = dbConn.prepareStatement(deleteSQLString);
      // The row is matched on the current ABSPATH, not org_ABSPATH, so a key changed with
      // setABSPATH targets the new value.
      if (ABSPATH == null)
      {
        preparedStmt.setNull(1, java.sql.Types.VARCHAR);
      } 
      else
      {
        preparedStmt.setString(1, ABSPATH); 
      }
      preparedStmt.executeUpdate();
      preparedStmt.close();
      // The fields still hold the deleted row's values, but valid is now false.
      valid = false;
    } 
    catch (SQLException se) { throw se ;}
    finally
    {
       try
       {
        if (preparedStmt!=null) preparedStmt.close();
       }
        catch(SQLException se2) {}
    }
    // true only means no SQLException occurred; the affected-row count from executeUpdate is not
    // checked.
    return true;
  }

  protected String getDeleteString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	 return sqlString.toString();
  }

/**
 * This method updates this instance in the database
 * and returns true if successful.
 */
  public boolean post()throws SQLException
  {
    if (readOnly) return false;
    PreparedStatement preparedStmt = null ;
    if (dbConn == null) return false;
    if (updateSQLString == null) updateSQLString = getUpdateString();
    try {
      preparedStmt = dbConn.prepareStatement(updateSQLString);
      // Parameters 1 to 4 carry the new field values in the order ABSPATH, INSERTIONDATE,
      // NUMDAYSTORETAIN, LASTMODIFIED; parameter 5 matches the stored row.
      if (ABSPATH == null) 
      {
        preparedStmt.setNull(1, java.sql.Types.VARCHAR);
      } 
      else
      {
        preparedStmt.setString(1, ABSPATH); 
      }
      if (INSERTIONDATE == null) 
      {
        preparedStmt.setNull(2, java.sql.Types.TIMESTAMP);
      } 
      else
      {
        preparedStmt.setTimestamp(2, INSERTIONDATE); 
      }
      if (NUMDAYSTORETAIN == null) 
      {
        preparedStmt.setNull(3, java.sql.Types.INTEGER);
      } 
      else
      {
        preparedStmt.setInt(3, NUMDAYSTORETAIN .intValue());
      }
      if (LASTMODIFIED == null) 
      {
        preparedStmt.setNull(4, java.sql.Types.TIMESTAMP);
      } 
      else
      {
        preparedStmt.setTimestamp(4, LASTMODIFIED); 
      }
      if (ABSPATH == null) 
      {
        preparedStmt.setNull(5, java.sql.Types.VARCHAR);
      } 
      else
      {
        preparedStmt.setString(5, org_ABSPATH); 
      }

      preparedStmt.executeUpdate();
      preparedStmt.close();
    } 
    catch (SQLException se) { throw se ;}
    finally
    {
       try
       {
        if (preparedStmt!=null) preparedStmt.close();
       }
        catch(SQLException se2) {}
    }
    // The saved key becomes the one later updates match on. For example: load "a", call
    // setABSPATH("b"), then post binds "b" as 1 and "a" as 5, and afterwards org_ABSPATH is "b".
    org_ABSPATH = ABSPATH;
    valid = true;
    dirty = false;
    return true;
  }

  protected String getUpdateString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	 return sqlString.toString();
  }


/**
 * This method sets the given values and inserts this instance into
 * the database, returning true if successful.
 */
 public boolean insert(String param_ABSPATH,java.sql.Timestamp param_INSERTDATE,Integer param_NUMDAYS,java.sql.Timestamp param_LASTMODIFIED)throws SQLException
 {
 	// The fields are assigned directly, so dirty is not raised; a successful insert clears it
 	// anyway.
 	this.ABSPATH = param_ABSPATH;
 	this.INSERTIONDATE = param_INSERTDATE;
 	this.NUMDAYSTORETAIN = param_NUMDAYS;
 	this.LASTMODIFIED = param_LASTMODIFIED;
 	return insert();
 }
 
 public boolean insert()throws SQLException
  {
    if (readOnly) return false;
    PreparedStatement preparedStmt = null;

    if (dbConn == null) return false;

    try
    {
      // Building the string sits inside the try, which has no catch, so an SQLException reaches
      // the caller after the finally closes the statement.
      if (insertSQLString == null) insertSQLString = getInsertString();
      preparedStmt = dbConn.prepareStatement(insertSQLString);
      if (ABSPATH == null) 
      {
        preparedStmt.setNull(1, java.sql.Types.VARCHAR);
      } 
      else
      {
        preparedStmt.setString(1, ABSPATH); 
      }
      if (INSERTIONDATE == null) 
      {
        preparedStmt.setNull(2, java.sql.Types.TIMESTAMP);
      } 
      else
      {
        preparedStmt.setTimestamp(2, INSERTIONDATE); 
      }
      if (NUMDAYSTORETAIN == null) 
      {
        preparedStmt.setNull(3, java.sql.Types.INTEGER);
      } 
      else
      {
        preparedStmt.setInt(3, NUMDAYSTORETAIN .intValue());
      }
      if (LASTMODIFIED == null) 
      {
        preparedStmt.setNull(4, java.sql.Types.TIMESTAMP);
      } 
      else
      {
        preparedStmt.setTimestamp(4, LASTMODIFIED); 
      }

      preparedStmt.executeUpdate();
      preparedStmt.close();
      valid = true;
      dirty = false;
    } 
    finally
    {
       try
       {
        if (preparedStmt!=null) preparedStmt.close();
       }
        catch(SQLException se2) {}
    }
    // The inserted key becomes the original key that a later post matches on.
    org_ABSPATH = ABSPATH;
    return true;
  }

  protected String getInsertString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	   sqlString.append(StringDecoder.decode(""));
	 return sqlString.toString();
  }

/**
 * This method fills the current object instance attributes using the 
 * active row in the supplied ResultSet.
 */
  public void fillFromResultSet(ResultSet rst) throws SQLException
  {   
     // Each column is read by decoded label from the row the cursor is on, so the caller must
     // already have called next.
     ABSPATH =  rst.getString(StringDecoder.decode(""));
     // Loading a row resets the original key, so a later post matches this row.
     org_ABSPATH = ABSPATH;
     INSERTIONDATE =  rst.getTimestamp(StringDecoder.decode(""));
     // getInt returns 0 for SQL NULL, so a null column becomes Integer 0 here, not null.
     NUMDAYSTORETAIN = new Integer( rst.getInt(StringDecoder.decode("")));
     LASTMODIFIED =  rst.getTimestamp(StringDecoder.decode(""));
  }

}
