/*
 * Reads, inserts, updates and deletes one category-mapping row through a JDBC connection, using
 * the record fields inherited from VOMAPCATEGORY. fetchByPk fills the fields from the matching
 * row. insert writes the six non-key fields, then reads back the new key inside one transaction.
 * post rewrites the row located by the key last loaded or stored, and delete removes the row by
 * the current key. Each statement's SQL text is built on first use and cached per instance. The
 * valid and dirty flags record the outcome of the last database call.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DaoMAPCATEGORY extends VOMAPCATEGORY {

  /**
   * Set true only by the no-argument constructor; while true, fetchByPk, insert, post and delete
   * return false at once without touching the database.
   */
  protected boolean readOnly;
  /**
   * Becomes true after a completed fetchByPk (even one that finds no row), insert or post; becomes
   * false after delete or a failed fetch.
   */
  protected boolean valid;
  /**
   * Each of these four caches its statement text, filled by the matching get...String method the
   * first time it is needed.
   */
  protected String selectSQLString = null;
  protected String insertSQLString = null;
  protected String updateSQLString = null;
  protected String deleteSQLString = null;
  protected Connection dbConn;

  public DaoMAPCATEGORY(Connection dbConn) {
    this.dbConn = dbConn;
    readOnly = false;
    dirty = false;
    valid = false;
  }

  /**
   * Without a connection the instance is marked read-only, so every database method short-circuits
   * to false.
   */
  public DaoMAPCATEGORY() {
    this.dbConn = null;
    readOnly = true;
    dirty = false;
    valid = false;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Returns true only when a row matched; a null ID is bound as SQL NULL.
   */
  public boolean fetchByPk(Integer ID)  throws SQLException {
    boolean foundRecord = false;   

    if(readOnly) {
      return false;
    } 
    if (this.dbConn == null) {
      return false;
    }
    PreparedStatement pstmt = null;
    ResultSet recSet = null;
    if (this.selectSQLString == null) {
      this.selectSQLString = getSelectString();
    }
    try {
      pstmt = this.dbConn.prepareStatement(this.selectSQLString);

      if(ID==null) {
	pstmt.setNull(1, java.sql.Types.INTEGER);
      } else {
	pstmt.setInt(1, ID.intValue());
      }
      recSet = pstmt.executeQuery();
      // Only the first returned row is copied into the fields; any further rows are ignored.
      if (recSet.next()) {
	this.fillFromResultSet(recSet);
	foundRecord = true;
      } //matches if (recSet.next())
    } //matches try 
    catch(SQLException e) {
      // On failure both flags are cleared and the exception is rethrown after the finally block
      // has closed the statement and result set.
      valid = false;
      dirty = false;
      throw e;
    }
    finally {
      // Errors while closing are swallowed so they cannot replace the method's result or its
      // original exception.
      try {
	if (recSet != null) {
	  recSet.close();
	}
	if (pstmt != null ) {
	  pstmt.close();
	}
      } //matches try
      catch(SQLException e) {
      }
    } //matches finally
    valid = true;
    dirty = false;
    return foundRecord;
  } //matches public boolean fetchByPk(Integer ID)

  public void fillFromResultSet(ResultSet recSet) throws SQLException {
// getInt yields 0 for a SQL NULL, so the integer fields read here are never null, only 0.
ID = new Integer(recSet.getInt(unnamed.I.C("")));
// org_ID keeps the loaded key so post can still find this row if ID is changed later.
org_ID = ID;

SUBJECT = recSet.getString(unnamed.I.C(""));

CATID = new Integer(recSet.getInt(unnamed.I.C("")));

SHORTNAME = recSet.getString(unnamed.I.C(""));

PARENTID = new Integer(recSet.getInt(unnamed.I.C("")));

CATDESC = recSet.getString(unnamed.I.C(""));

CATTREE = recSet.getString(unnamed.I.C(""));

  }
  protected String getSelectString()  {
    StringBuffer stmtText = new StringBuffer(512);
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));

    return stmtText.toString();
  }
  /**
   * Copies the six values into the fields and delegates to insert(); ID is not an argument because
   * it is read back from the database.
   */
  public boolean insert(String SUBJECT,Integer CATID,String SHORTNAME,Integer PARENTID,String CATDESC,String CATTREE) throws SQLException {

    this.SUBJECT=SUBJECT;

    this.CATID=CATID;

    this.SHORTNAME=SHORTNAME;

    this.PARENTID=PARENTID;

    this.CATDESC=CATDESC;

    this.CATTREE=CATTREE;

    return insert();
  }
  public boolean insert() throws SQLException {
	    if(readOnly) {
	      return false;
	    }
    if (this.dbConn == null) {
      return false;
    }

    PreparedStatement pstmt = null;
    try {
      // Auto-commit is turned off so the insert and the key read-back commit or roll back
      // together.
      this.dbConn.setAutoCommit(false);

      if (this.insertSQLString == null) {
	this.insertSQLString = getInsertString();
      }
      pstmt = this.dbConn.prepareStatement(this.insertSQLString);

// Parameters 1 to 6 follow the order SUBJECT, CATID, SHORTNAME, PARENTID, CATDESC, CATTREE; each
// null is bound as SQL NULL of the matching type.
if(SUBJECT==null) {
	pstmt.setNull(1,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(1,SUBJECT);
}

if(CATID==null) {
	pstmt.setNull(2,java.sql.Types.INTEGER);
    }
    else {
	pstmt.setInt(2,CATID  .intValue());
}

if(SHORTNAME==null) {
	pstmt.setNull(3,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(3,SHORTNAME);
}

if(PARENTID==null) {
	pstmt.setNull(4,java.sql.Types.INTEGER);
    }
    else {
	pstmt.setInt(4,PARENTID  .intValue());
}

if(CATDESC==null) {
	pstmt.setNull(5,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(5,CATDESC);
}

if(CATTREE==null) {
	pstmt.setNull(6,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(6,CATTREE);
}
      pstmt.executeUpdate();
      pstmt.close();
      this.valid = true;
      dirty = false;

// read back the key of the inserted row
String sql = unnamed.I.C("");
Statement stmt = null;
ResultSet rs;
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery(sql);
			// If the read-back query returns no row, ID keeps whatever value it had before.
			if (rs.next()) {
				this.ID = new Integer(rs.getInt(1));
			}
			rs.close();
			stmt.close();

  // Syncing org_ID lets a later post target the newly inserted row.
  org_ID = ID;
this.dbConn.commit();
      this.dbConn.setAutoCommit(true);
      
    } //matches try 
    catch(SQLException e) {
      dbConn.rollback();
// Auto-commit is restored on both the success and the failure path, so the connection is left as
// it was found.
dbConn.setAutoCommit(true);
      throw e;
    }
    finally {
      try {
	if (pstmt != null) {
	  pstmt.close();
	}
      } //matches try
      catch(SQLException e1) {
      }
    } //matches finally
    return true;
  } //matches public boolean insert()

  protected String getInsertString()  {
    StringBuffer stmtText = new StringBuffer(512);
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));

    return stmtText.toString();
  }

  /**
   * Binds the same six values as insert, then the key as parameter 7.
   */
  public boolean post() throws SQLException {
	    if(readOnly) {
	      return false;
	    }
    if (this.dbConn == null) {
      return false;
    }

    PreparedStatement pstmt = null;
    try {

      if (this.updateSQLString == null) {
	this.updateSQLString = getUpdateString();
      }
      pstmt = this.dbConn.prepareStatement(this.updateSQLString);

if(SUBJECT==null) {
	pstmt.setNull(1,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(1,SUBJECT);
}

if(CATID==null) {
	pstmt.setNull(2,java.sql.Types.INTEGER);
    }
    else {
	pstmt.setInt(2,CATID  .intValue());
}

if(SHORTNAME==null) {
	pstmt.setNull(3,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(3,SHORTNAME);
}

if(PARENTID==null) {
	pstmt.setNull(4,java.sql.Types.INTEGER);
    }
    else {
	pstmt.setInt(4,PARENTID  .intValue());
}

if(CATDESC==null) {
	pstmt.setNull(5,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(5,CATDESC);
}

if(CATTREE==null) {
	pstmt.setNull(6,java.sql.Types.VARCHAR);
    }
    else {
	pstmt.setString(6,CATTREE);
}

if(ID==null) {
	pstmt.setNull(7,java.sql.Types.INTEGER);
    }
    else {
	// When ID is set, org_ID is bound, so the row is found by its old key: if ID 5 was loaded and
	// ID is then changed to 8, the update matches key 5, and org_ID becomes 8 afterwards.
	pstmt.setInt(7,org_ID.intValue());
}
      // The affected-row count is not examined, so true is returned even when no row matched.
      pstmt.executeUpdate();
      pstmt.close();
  org_ID = ID;
this.valid = true;
      dirty = false;
    } //matches try 
    catch(SQLException e) {
      throw e;
    }
    finally {
      try {
	if (pstmt != null) {
	  pstmt.close();
	}
      } //matches try
      catch(SQLException e1) {
      }
    } //matches finally
    return true;
  } //matches public boolean post()

  protected String getUpdateString()  {
    StringBuffer stmtText = new StringBuffer(512);
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));

    return stmtText.toString();
  }

  /**
   * Deletes by the current ID rather than org_ID, clears valid, and leaves the field values in
   * place.
   */
  public boolean delete() throws SQLException {
	    if(readOnly) {
	      return false;
	    }
    if (this.dbConn == null) {
      return false;
    }

    PreparedStatement pstmt = null;
    try {

      if (this.deleteSQLString == null) {
	this.deleteSQLString = getDeleteString();
      }
      pstmt = this.dbConn.prepareStatement(this.deleteSQLString);
if(ID==null) {
	pstmt.setNull(1, java.sql.Types.INTEGER);
    }
    else {
	pstmt.setInt(1,ID  .intValue());
}
      pstmt.executeUpdate();
      pstmt.close();
      this.valid = false;
    } //matches try 
    catch(SQLException e) {
      throw e;
    }
    finally {
      try {
	if (pstmt != null) {
	  pstmt.close();
	}
      } //matches try
      catch(SQLException e1) {
      }
    } //matches finally
    return true;
  } //matches public boolean delete()

  /**
   * Unlike the other three statements, the delete text is built from two appended pieces.
   */
  protected String getDeleteString()  {
    StringBuffer stmtText = new StringBuffer(512);
stmtText.append(unnamed.I.C(""));
stmtText.append(unnamed.I.C(""));

    return stmtText.toString();
  }
}
