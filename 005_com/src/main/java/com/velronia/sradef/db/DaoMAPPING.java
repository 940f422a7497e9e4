/*
 * Keeps one table row in step with a database through a JDBC Connection, holding the row's columns
 * in fields inherited from the superclass. Each of fetchByPk, insert, post and delete first
 * returns false when the object was built read-only or has no connection. Each then builds its SQL
 * once through the matching get...String method and caches it in a field for later calls. Column
 * values travel as eleven bound parameters in one fixed order shared by insert and post, and
 * fillFromResultSet reads the same fields back from a result row.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * The fields written here (ID, org_ID, dirty and the column values) are not declared in this
 * class, so they come from VOMAPPING.
 */
public class DaoMAPPING extends com.velronia.sradef.db.VOMAPPING {

  /**
   * Cached SQL text, null until the first call that needs it; a subclass or caller that sets one
   * beforehand replaces the generated statement.
   */
  protected String           selectSQLString = null, insertSQLString=null, updateSQLString=null,
                             deleteSQLString=null;
  /**
   * The connection is supplied by the caller and is never closed here, but insert does switch its
   * auto-commit mode.
   */
  protected Connection       dbConn=null;
  /**
   * readOnly is true only when the object was built without a connection; valid is set by the
   * database methods below.
   */
  protected boolean          readOnly, valid;

  /**
   * Without a connection every database method returns false at once, so this form only carries
   * values.
   */
  public DaoMAPPING() {
    readOnly = true;
    dirty = false;
    valid = false;
  }

  /**
   * Writes are enabled, but valid stays false until a fetch, insert or post succeeds.
   */
  public DaoMAPPING( Connection dbConn) {
    this.dbConn = dbConn;
    readOnly = false;
    dirty = false;
    valid = false;
  }

  @Override
  public boolean isDirty() {
    return(dirty);
  }

  public boolean isValid() {
    return(valid);
  }

  /**
   * Binds id as the only parameter, SQL NULL when id is null, and returns whether a row was found.
   * valid becomes true whether or not a row matched, so a false return with valid set means the
   * lookup ran and the fields were left unchanged.
   */
  public boolean fetchByPk(Integer id)
    throws SQLException{
    if (readOnly)
      return(false);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean found = false;
    if (dbConn == null)
      return(false);
    if (selectSQLString == null)
      selectSQLString = getSelectString();

    try {
      stmt = dbConn.prepareStatement(selectSQLString);
      if( id == null )
        stmt.setNull( 1, java.sql.Types.INTEGER);
      else
        stmt.setInt( 1, id.intValue());
      rs = stmt.executeQuery();
      // Only the first row is read; any further rows are ignored.
      if( rs.next()) {
        fillFromResultSet( rs);
        found = true;
      }
    }
    catch(SQLException e){
      // A failed query clears both flags before rethrowing, so the fields are not treated as
      // loaded.
      valid = false;
      dirty = false;
      throw( e);
    }
    finally {
      // Errors while closing are swallowed so they cannot replace the result or the exception
      // already propagating.
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException e2){}
    }
    valid = true;
    dirty = false;
    return(found);
  }

  /**
   * Copies one row into the fields by column label and sets org_ID to the loaded ID, which post
   * later uses to match the row.
   */
  public void fillFromResultSet(ResultSet rs)
    throws SQLException {
    ID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
    org_ID = ID;
    CONTENTFILE = rs.getString(StringDecoder.xorDecode(""));
    SUBJECT = rs.getString(StringDecoder.xorDecode(""));
    DESCRIPTION = rs.getString(StringDecoder.xorDecode(""));
    KEYWORD = rs.getString(StringDecoder.xorDecode(""));
    // getInt returns 0 for a SQL NULL, so CATID, PARENTID and ID arrive as 0, never as null.
    CATID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
    SHORTNAME = rs.getString(StringDecoder.xorDecode(""));
    SITENAME = rs.getString(StringDecoder.xorDecode(""));
    CREATEDON = rs.getTimestamp(StringDecoder.xorDecode(""));
    LASTMODIFIED = rs.getTimestamp(StringDecoder.xorDecode(""));
    PARENTID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
    ACCESSKEY = rs.getString(StringDecoder.xorDecode(""));
  }

  /**
   * The resulting statement must take the key as its single parameter, because fetchByPk binds
   * only index 1.
   */
  protected String getSelectString() {
    StringBuffer buf = new StringBuffer( 512);
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    return(buf.toString());
  }

  /**
   * Writes the fields as a new row, then reads the generated key into ID and org_ID. Both steps
   * run in one transaction opened by turning auto-commit off.
   */
  public boolean insert()
    throws SQLException{
    if (readOnly)
      return(false);
    PreparedStatement stmt = null;
    if (dbConn == null)
      return(false);

    try {
      dbConn.setAutoCommit(false);

      if (insertSQLString == null)
        insertSQLString = getInsertString();

      // Parameters 1 to 11 follow a fixed column order that getInsertString must match; null
      // fields are sent as typed SQL NULLs.
      stmt = dbConn.prepareStatement(insertSQLString);
      if( CONTENTFILE == null )
        stmt.setNull( 1, java.sql.Types.VARCHAR);
      else
        stmt.setString( 1, CONTENTFILE);

      if( SUBJECT == null )
        stmt.setNull( 2, java.sql.Types.VARCHAR);
      else
        stmt.setString( 2, SUBJECT);

      if( DESCRIPTION == null )
        stmt.setNull( 3, java.sql.Types.VARCHAR);
      else
        stmt.setString( 3, DESCRIPTION);

      if( KEYWORD == null )
        stmt.setNull( 4, java.sql.Types.VARCHAR);
      else
        stmt.setString( 4, KEYWORD);

      if( CATID == null )
        stmt.setNull( 5, java.sql.Types.INTEGER);
      else
        stmt.setInt( 5, CATID.intValue());

      if( SHORTNAME == null )
        stmt.setNull( 6, java.sql.Types.VARCHAR);
      else
        stmt.setString( 6, SHORTNAME);

      if( SITENAME == null )
        stmt.setNull( 7, java.sql.Types.VARCHAR);
      else
        stmt.setString( 7, SITENAME);

      if( CREATEDON == null )
        stmt.setNull( 8, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp( 8, CREATEDON);

      if( LASTMODIFIED == null )
        stmt.setNull( 9, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp( 9, LASTMODIFIED);

      if( PARENTID == null )
        stmt.setNull( 10, java.sql.Types.INTEGER);
      else
        stmt.setInt( 10, PARENTID.intValue());

      if( ACCESSKEY == null )
        stmt.setNull( 11, java.sql.Types.VARCHAR);
      else
        stmt.setString( 11, ACCESSKEY);

      stmt.executeUpdate();
      stmt.close();

      valid = true;
      dirty = false;
      // fetch the key generated for the new row
      String nextIDString = StringDecoder.xorDecode("");
      // The key query runs on the same connection before commit, so it is part of the same
      // transaction as the insert.
      Statement stmt2 = dbConn.createStatement();
      ResultSet rs = stmt2.executeQuery( nextIDString);
      // If the key query returns no row, ID keeps whatever value it had before.
      if( rs.next()) {
        ID = new Integer( rs.getInt(1));
      }
      rs.close();
      stmt2.close();
      org_ID = ID;

      dbConn.commit();
      dbConn.setAutoCommit(true);
    }
    catch(SQLException e){
      // Rolling back undoes the insert, and auto-commit is restored before the exception
      // propagates, leaving the connection in its default mode.
      dbConn.rollback();
      dbConn.setAutoCommit(true);
      throw( e);
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException e2){}
    }
    return(true);
  }

  /**
   * Assigns all eleven column values and delegates to insert(); the fields stay assigned even when
   * insert returns false or throws.
   */
  public boolean insert( String valCONTENTFILE, String valSUBJECT, String valDESCRIPTION, String valKEYWORD, Integer valCATID, String valSHORTNAME, String valSITENAME, Timestamp valCREATEDON, Timestamp valLASTMODIFIED, Integer valPARENTID, String valACCESSKEY)
    throws SQLException{
    CONTENTFILE = valCONTENTFILE;
    SUBJECT = valSUBJECT;
    DESCRIPTION = valDESCRIPTION;
    KEYWORD = valKEYWORD;
    CATID = valCATID;
    SHORTNAME = valSHORTNAME;
    SITENAME = valSITENAME;
    CREATEDON = valCREATEDON;
    LASTMODIFIED = valLASTMODIFIED;
    PARENTID = valPARENTID;
    ACCESSKEY = valACCESSKEY;
    return(insert());
  }

  /**
   * Must yield a statement with eleven placeholders in the order insert binds them, from
   * CONTENTFILE to ACCESSKEY, with no key placeholder.
   */
  protected String getInsertString() {
    StringBuffer buf = new StringBuffer( 512);
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    return(buf.toString());
  }

  /**
   * Overwrites the stored row with the current fields, matching it through parameter 12. It
   * returns true whether or not any row matched, because the update count is not checked.
   */
  public boolean post()
    throws SQLException{
    if (readOnly)
      return(false);
    PreparedStatement stmt = null;
    if (dbConn == null)
      return(false);
    if (updateSQLString == null)
      updateSQLString = getUpdateString();

    try {
      stmt = dbConn.prepareStatement(updateSQLString);
      if( CONTENTFILE == null )
        stmt.setNull( 1, java.sql.Types.VARCHAR);
      else
        stmt.setString( 1, CONTENTFILE);

      if( SUBJECT == null )
        stmt.setNull( 2, java.sql.Types.VARCHAR);
      else
        stmt.setString( 2, SUBJECT);

      if( DESCRIPTION == null )
        stmt.setNull( 3, java.sql.Types.VARCHAR);
      else
        stmt.setString( 3, DESCRIPTION);

      if( KEYWORD == null )
        stmt.setNull( 4, java.sql.Types.VARCHAR);
      else
        stmt.setString( 4, KEYWORD);

      if( CATID == null )
        stmt.setNull( 5, java.sql.Types.INTEGER);
      else
        stmt.setInt( 5, CATID.intValue());

      if( SHORTNAME == null )
        stmt.setNull( 6, java.sql.Types.VARCHAR);
      else
        stmt.setString( 6, SHORTNAME);

      if( SITENAME == null )
        stmt.setNull( 7, java.sql.Types.VARCHAR);
      else
        stmt.setString( 7, SITENAME);

      if( CREATEDON == null )
        stmt.setNull( 8, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp( 8, CREATEDON);

      if( LASTMODIFIED == null )
        stmt.setNull( 9, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp( 9, LASTMODIFIED);

      if( PARENTID == null )
        stmt.setNull( 10, java.sql.Types.INTEGER);
      else
        stmt.setInt( 10, PARENTID.intValue());

      if( ACCESSKEY == null )
        stmt.setNull( 11, java.sql.Types.VARCHAR);
      else
        stmt.setString( 11, ACCESSKEY);

      // the row is matched by the key it was loaded with
      if( ID == null )
        stmt.setNull( 12, java.sql.Types.INTEGER);
      else
        stmt.setInt( 12, org_ID.intValue());

      stmt.executeUpdate();
      stmt.close();
    }
    catch(SQLException e){
      throw( e);
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException e2){}
    }
    // From here on org_ID holds ID's value, so the next post matches on it.
    org_ID = ID;
    valid = true;
    dirty = false;
    return(true);
  }

  /**
   * Must take the same eleven parameters as the insert statement, followed by the key as the
   * twelfth.
   */
  protected String getUpdateString() {
    StringBuffer buf = new StringBuffer( 512);
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    return(buf.toString());
  }

  /**
   * Deletes by the current ID rather than org_ID; the field values stay in memory afterwards.
   */
  public boolean delete()
    throws SQLException{
    if (readOnly)
      return(false);
    PreparedStatement stmt = null;
    if (dbConn == null)
      return(false);
    if (deleteSQLString == null)
      deleteSQLString = getDeleteString();

    try {
      stmt = dbConn.prepareStatement(deleteSQLString);
      if( ID == null )
        stmt.setNull( 1, java.sql.Types.INTEGER);
      else
        stmt.setInt( 1, ID.intValue());

      stmt.executeUpdate();
      stmt.close();
    }
    catch(SQLException e){
      throw( e);
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException e2){}
    }
    // Only valid is cleared, so dirty keeps its previous value.
    valid = false;
    return(true);
  }

  /**
   * Assembled from two fragments, this statement takes the key as its only parameter, bound by
   * delete at index 1.
   */
  protected String getDeleteString() {
    StringBuffer buf = new StringBuffer( 512);
    buf.append(StringDecoder.xorDecode(""));
    buf.append(StringDecoder.xorDecode(""));
    return(buf.toString());
  }

}
