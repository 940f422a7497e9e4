/*
 * Persists one category record, held in the fields inherited from VOCATEGORY, through JDBC. Each
 * database method builds its SQL text from decoded fragments on first use, caches it, binds the
 * inherited fields as positional parameters and then updates the valid and dirty flags. A record
 * built with a Connection can fetch, insert, update and delete. A record built without one is read
 * only, and each of those methods returns false without touching the database.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DaoCATEGORY extends VOCATEGORY {


/**
 * Null only after the no-arg constructor; each database method returns false when it is null.
 */
protected Connection dbConn;

/**
 * Built on first use by the matching get...String method and reused on later calls.
 */
protected String selectSQLString = null;
protected boolean readOnly;
protected boolean valid;
protected String updateSQLString = null;
protected String insertSQLString = null;
protected String deleteSQLString = null;
/**
 * Joins decoded fragments in order; the result must hold one placeholder for the key, which
 * fetchByPk binds as parameter 1.
 */
protected String getSelectString() {
	StringBuffer sqlString = new StringBuffer(512);
	sqlString.append (StringDecoder.decode(""));
	sqlString.append (StringDecoder.decode(""));
	sqlString.append (StringDecoder.decode(""));
    return sqlString.toString();
}

/**
 * Needs four placeholders: parent id, description, parent tree and site name. The key is not
 * bound, because insert reads it back afterwards.
 */
protected String getInsertString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append (StringDecoder.decode(""));
    sqlString.append (StringDecoder.decode(""));
    sqlString.append (StringDecoder.decode(""));
    return sqlString.toString();
}

/**
 * Needs five placeholders: the four column values, then the key of the row to change.
 */
protected String getUpdateString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append (StringDecoder.decode(""));
    sqlString.append (StringDecoder.decode(""));
    sqlString.append (StringDecoder.decode(""));
    return sqlString.toString();
}

protected String getDeleteString() {
    StringBuffer sqlString = new StringBuffer(512);
    sqlString.append (StringDecoder.decode(""));
    sqlString.append (StringDecoder.decode(""));
    return sqlString.toString();
}

@Override
public boolean isDirty() {
	return dirty;
}
public boolean isValid(){
    return valid;
}
/**
 * Returns true only when a row came back, and only the first row is used. valid becomes true
 * whether or not a row was found, so callers must check the return value.
 */
public boolean fetchByPk(Integer pk) throws SQLException {
    if (readOnly) return false;
    PreparedStatement ps = null;
   ResultSet rs = null;
   boolean found=false;

   if(dbConn == null)  return false;
   if(selectSQLString == null) selectSQLString = getSelectString();
   try {
   	ps = dbConn.prepareStatement(selectSQLString);
    if(pk == null) ps.setNull(1,java.sql.Types.INTEGER ); else ps.setInt(1,pk.intValue());
  	rs = ps.executeQuery();
   	if (rs.next()) {
     	fillFromResultSet(rs);
     	found = true;
   	}
  }
  catch (SQLException e) {
     // A failed query marks the record invalid before rethrowing.
     valid = false;
    dirty = false;
	   throw e;
  }
  finally {
	  try {
	     if (rs!=null) rs.close();
	     if (ps!= null) ps.close();
	  }
	  catch(SQLException sql) {
		  //Ignore
	  }
  }
  this.valid = true;
  dirty = false;
  return found;
}

/**
 * JDBC getInt returns 0 for SQL NULL, so a null key or parent id arrives as 0, not null. Copying
 * CATID into org_CATID lets post address this row later.
 */
public void fillFromResultSet(ResultSet rs) throws SQLException {
   CATID = new Integer(rs.getInt(StringDecoder.decode("")));
   org_CATID = CATID;
   PARENTID = new Integer(rs.getInt(StringDecoder.decode("")));
   DESCRIPTION = rs.getString(StringDecoder.decode(""));
   PARENTTREE = rs.getString(StringDecoder.decode(""));
   SITENAME = rs.getString(StringDecoder.decode(""));
}

public boolean insert() throws SQLException {
    if (readOnly) return false;
    PreparedStatement ps = null;
	  if(dbConn == null)  return false;
    try {
       // Auto-commit is off so the insert and the key lookup commit together. On failure the work
       // is rolled back and auto-commit is restored.
       dbConn.setAutoCommit(false);
       if(insertSQLString == null) insertSQLString = getInsertString();
    	ps = dbConn.prepareStatement(insertSQLString);
      if(PARENTID == null) ps.setNull(1,java.sql.Types.INTEGER); else ps.setInt(1, PARENTID.intValue()); 
 	  if(DESCRIPTION == null) ps.setNull(2,java.sql.Types.VARCHAR); else ps.setString(2, DESCRIPTION);
 	  if(PARENTTREE == null) ps.setNull(3,java.sql.Types.VARCHAR); else ps.setString(3, PARENTTREE);
 	  if(SITENAME == null) ps.setNull(4,java.sql.Types.VARCHAR); else ps.setString(4, SITENAME);
      ps.executeUpdate();
      ps.close();
      valid = true;
      dirty = false;
	  // Reads back the key the database assigned; if this query returns no row, CATID keeps its
	  // earlier value.
	  String getIDQuery = StringDecoder.decode("");
  	  Statement statGetID = dbConn.createStatement();
 	  ResultSet rsGetID = statGetID.executeQuery(getIDQuery);
 	  if(rsGetID.next())
           CATID = new Integer(rsGetID.getInt(1));
 	  rsGetID.close();
 	  statGetID.close();
 	  org_CATID = CATID;
      
     dbConn.commit();
     dbConn.setAutoCommit(true);
   }
    catch (SQLException e) {
      dbConn.rollback();
 	     dbConn.setAutoCommit(true);
 	     throw e;
    }
    finally  {
      try {
        if (ps!= null) ps.close();
      }
      catch(SQLException sql) { }
    }
    return true;
  }

  public boolean delete() throws SQLException {
    if (readOnly) return false;
	  PreparedStatement ps = null;
    if(dbConn == null) return false;
	  if(deleteSQLString == null) deleteSQLString = getDeleteString();
    try {
     	ps = dbConn.prepareStatement(deleteSQLString);
    	  if(CATID == null) ps.setNull(1,java.sql.Types.INTEGER); else ps.setInt(1, CATID.intValue()); 
        ps.executeUpdate();
        ps.close();
        // dirty is left as it was, and true is returned even when no row matched.
        valid = false;
    }
    catch (SQLException e)  {
     	   throw e;
    }
    finally {
    	try {
          if (ps!= null) ps.close();
    	}
    	catch(SQLException sql) {}
     }
     return true;
  }


public DaoCATEGORY() {
  dbConn = null;
  readOnly = true;
  dirty = false;
  valid = false;
}

public DaoCATEGORY(Connection conn) {
  dbConn = conn;
  readOnly = false;
  dirty = false;
  valid = false;
}

/**
 * Overwrites the fields before delegating, even on a read-only record, where insert then returns
 * false.
 */
public boolean insert(Integer PARENTID ,String DESCRIPTION ,String PARENTTREE, String SITENAME) throws SQLException {
	this.PARENTID = PARENTID;
	this.DESCRIPTION = DESCRIPTION;
	this.PARENTTREE = PARENTTREE;
	this.SITENAME = SITENAME;
    return insert();
  }

public boolean post() throws SQLException {
    if (readOnly) return false;
    PreparedStatement ps = null;
	  if(dbConn == null) return false;
	  if(updateSQLString == null) updateSQLString = getUpdateString();
    try {
      ps = dbConn.prepareStatement(updateSQLString);
      if(PARENTID == null) ps.setNull(1,java.sql.Types.INTEGER); else ps.setInt(1, PARENTID.intValue()); 
 	  if(DESCRIPTION == null) ps.setNull(2,java.sql.Types.VARCHAR); else ps.setString(2, DESCRIPTION);
 	  if(PARENTTREE == null) ps.setNull(3,java.sql.Types.VARCHAR); else ps.setString(3, PARENTTREE);
 	  if(SITENAME == null) ps.setNull(4,java.sql.Types.VARCHAR); else ps.setString(4, SITENAME);
 	  // The null test is on CATID, but the value bound is org_CATID. The row is therefore found by
 	  // the key it was last loaded or inserted under.
 	  if(CATID == null) ps.setNull(5, java.sql.Types.INTEGER); else ps.setInt(5, org_CATID.intValue());
         ps.executeUpdate();
         ps.close();
        org_CATID = CATID; // synchronize the primary keys again
        valid = true;
		dirty = false;
    }
    catch (SQLException e) {
       throw e;
    }
    finally  {
      try {
        if (ps!= null) ps.close();
      }
      catch(SQLException sql) { }
    }
    return true;
  }

}
