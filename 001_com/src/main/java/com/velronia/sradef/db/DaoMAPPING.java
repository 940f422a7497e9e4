/*
 * Maps one table row to the inherited fields and back over JDBC: fetchByPk runs the select and
 * copies a row in through fillFromResultSet, insert and post bind the eleven data fields in one
 * shared placeholder order, and delete removes the row by ID. Each SQL string is built from
 * decoded fragments on first use and cached in a field, so later calls reuse it. An instance made
 * without a connection is read-only, and every database method returns false on it without
 * reaching the database. The valid and dirty flags, with org_ID, track whether the fields match a
 * stored row and which key that row had.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoMAPPING extends VOMAPPING {
  /**
   * Used by every database method; it is null only in a read-only instance, and each method checks
   * for that before use.
   */
  protected Connection dbConn;
  /**
   * Cached update and delete text, built on first use by post and delete; setting one back to null
   * forces a rebuild.
   */
  protected String updateSQLString;
  protected String deleteSQLString;
  /**
   * True only for the no-argument constructor; it makes insert, post, delete and fetchByPk return
   * false at once.
   */
  protected boolean readOnly;
  /**
   * Set by a successful insert, post or completed fetch, and cleared by delete or a failed fetch.
   */
  protected boolean valid;
  /**
   * Cached insert and select text, filled by getInsertString and getSelectString the first time
   * insert or fetchByPk needs them.
   */
  protected String insertSQLString = null;
  protected String selectSQLString = null;
  /**
   * post binds eleven data values to parameters 1 to 11 and the original key to parameter 12, so
   * these fragments together must keep that placeholder order.
   */
  protected String getUpdateString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }
  /**
   * delete binds only the key, at parameter 1.
   */
  protected String getDeleteString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }
  /**
   * fetchByPk binds the key at parameter 1, and the result columns must carry the labels that
   * fillFromResultSet reads.
   */
  protected String getSelectString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }
  /**
   * The placeholders must follow the same eleven-column order that post uses for its first eleven
   * parameters.
   */
  protected String getInsertString() {
    StringBuffer sb = new StringBuffer(512);
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    sb.append(StringDecoder.decode(""));
    return sb.toString();
  }
  /**
   * Nothing is loaded yet, so valid stays false until a fetch, insert or post succeeds.
   */
  public DaoMAPPING(Connection dbc) {
    updateSQLString = null;
    deleteSQLString = null;
    dbConn = dbc;
    readOnly = false;
    dirty = false;
    valid = false;
  }
  /**
   * With no connection and readOnly set, only the inherited fields are usable.
   */
  public DaoMAPPING() {
    updateSQLString = null;
    deleteSQLString = null;
    dbConn = null;
    readOnly = true;
    dirty = false;
    valid = false;
  }
  /**
   * Runs the insert and the key query in one transaction: autocommit is turned off, both
   * statements run, then the work is committed and autocommit restored; on any SQLException the
   * work is rolled back, autocommit turned back on and the exception rethrown, so a failed insert
   * leaves no row.
   */
  public boolean insert() throws SQLException {
    if (readOnly)
      return false;
    PreparedStatement stmt = null;
    if (dbConn == null)
      return false;
    try {
      dbConn.setAutoCommit(false);
      if (insertSQLString == null)
        insertSQLString = getInsertString();
      stmt = dbConn.prepareStatement(insertSQLString);
      // Null fields are bound as SQL NULL of their column type; CATID and PARENTID need this
      // because intValue would fail on null.
      if (CONTENTFILE == null)
        stmt.setNull(1, java.sql.Types.VARCHAR);
      else
        stmt.setString(1, CONTENTFILE);
      if (SUBJECT == null)
        stmt.setNull(2, java.sql.Types.VARCHAR);
      else
        stmt.setString(2, SUBJECT);
      if (DESCRIPTION == null)
        stmt.setNull(3, java.sql.Types.VARCHAR);
      else
        stmt.setString(3, DESCRIPTION);
      if (KEYWORD == null)
        stmt.setNull(4, java.sql.Types.VARCHAR);
      else
        stmt.setString(4, KEYWORD);
      if (CATID == null)
        stmt.setNull(5, java.sql.Types.INTEGER);
      else
        stmt.setInt(5, CATID.intValue());
      if (SHORTNAME == null)
        stmt.setNull(6, java.sql.Types.VARCHAR);
      else
        stmt.setString(6, SHORTNAME);
      if (SITENAME == null)
        stmt.setNull(7, java.sql.Types.VARCHAR);
      else
        stmt.setString(7, SITENAME);
      if (CREATEDON == null)
        stmt.setNull(8, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp(8, CREATEDON);
      if (LASTMODIFIED == null)
        stmt.setNull(9, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp(9, LASTMODIFIED);
      if (PARENTID == null)
        stmt.setNull(10, java.sql.Types.INTEGER);
      else
        stmt.setInt(10, PARENTID.intValue());
      if (ACCESSKEY == null)
        stmt.setNull(11, java.sql.Types.VARCHAR);
      else
        stmt.setString(11, ACCESSKEY);
      stmt.executeUpdate();
      stmt.close();
      valid = true;
      dirty = false;
      // read back the ID assigned to the new row
      String q = StringDecoder.decode("");
      Statement stmt1 = dbConn.createStatement();
      ResultSet rs1 = stmt1.executeQuery(q);
      // Only the first column of the first row is read; if the query returns no row, ID keeps its
      // previous value.
      if (rs1.next()) {
        ID = new Integer(rs1.getInt(1));
      }
      rs1.close();
      stmt1.close();
      // org_ID follows the new key so that a later post matches this row.
      org_ID = ID;
      dbConn.commit();
      dbConn.setAutoCommit(true);
      return true;
    }
    catch (SQLException e) {
      dbConn.rollback();
      dbConn.setAutoCommit(true);
      throw e;
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {}
    }
  }
  /**
   * Updates the stored row without an explicit transaction, so it runs under the connection's
   * current autocommit mode; the affected-row count is not checked, so true is returned even when
   * no row matched.
   */
  public boolean post() throws SQLException {
    if (readOnly)
      return false;
    PreparedStatement stmt = null;
    if (dbConn == null)
      return false;
    try {
      if (updateSQLString == null)
        updateSQLString = getUpdateString();
      stmt = dbConn.prepareStatement(updateSQLString);
      if (CONTENTFILE == null)
        stmt.setNull(1, java.sql.Types.VARCHAR);
      else
        stmt.setString(1, CONTENTFILE);
      if (SUBJECT == null)
        stmt.setNull(2, java.sql.Types.VARCHAR);
      else
        stmt.setString(2, SUBJECT);
      if (DESCRIPTION == null)
        stmt.setNull(3, java.sql.Types.VARCHAR);
      else
        stmt.setString(3, DESCRIPTION);
      if (KEYWORD == null)
        stmt.setNull(4, java.sql.Types.VARCHAR);
      else
        stmt.setString(4, KEYWORD);
      if (CATID == null)
        stmt.setNull(5, java.sql.Types.INTEGER);
      else
        stmt.setInt(5, CATID.intValue());
      if (SHORTNAME == null)
        stmt.setNull(6, java.sql.Types.VARCHAR);
      else
        stmt.setString(6, SHORTNAME);
      if (SITENAME == null)
        stmt.setNull(7, java.sql.Types.VARCHAR);
      else
        stmt.setString(7, SITENAME);
      if (CREATEDON == null)
        stmt.setNull(8, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp(8, CREATEDON);
      if (LASTMODIFIED == null)
        stmt.setNull(9, java.sql.Types.TIMESTAMP);
      else
        stmt.setTimestamp(9, LASTMODIFIED);
      if (PARENTID == null)
        stmt.setNull(10, java.sql.Types.INTEGER);
      else
        stmt.setInt(10, PARENTID.intValue());
      if (ACCESSKEY == null)
        stmt.setNull(11, java.sql.Types.VARCHAR);
      else
        stmt.setString(11, ACCESSKEY);
      // the row is matched by its original ID
      if (ID == null)
        stmt.setNull(12, java.sql.Types.INTEGER);
      else
        stmt.setInt(12, org_ID.intValue());
      stmt.executeUpdate();
      stmt.close();
      // After success org_ID takes the current ID, so a changed key is matched by its new value on
      // the next post.
      org_ID = ID;
      valid = true;
      dirty = false;
      return true;
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {}
    }
  }
  /**
   * Deletes by the current ID rather than org_ID; valid is cleared but dirty and the fields are
   * kept, so the same values can be inserted again.
   */
  public boolean delete() throws SQLException {
    if (readOnly)
      return false;
    PreparedStatement stmt = null;
    if (dbConn == null)
      return false;
    try {
      if (deleteSQLString == null)
        deleteSQLString = getDeleteString();
      stmt = dbConn.prepareStatement(deleteSQLString);
      if (ID == null)
        stmt.setNull(1, java.sql.Types.INTEGER);
      else
        stmt.setInt(1, ID.intValue());
      stmt.executeUpdate();
      stmt.close();
      valid = false;
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {}
    }
    // Reached only when no exception escaped; as in post, the affected-row count is ignored.
    return true;
  }
  /**
   * Returns true only when the query yields a row, and copies just the first; a null Id is bound
   * as SQL NULL.
   */
  public boolean fetchByPk(Integer Id) throws SQLException {
    if (readOnly)
      return false;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean ret = false;
    if (dbConn == null)
      return false;
    try {
      if (selectSQLString == null)
        selectSQLString = getSelectString();
      stmt = dbConn.prepareStatement(selectSQLString);
      if (Id == null)
        stmt.setNull(1, java.sql.Types.INTEGER);
      else
        stmt.setInt(1, Id.intValue());
      rs = stmt.executeQuery();
      if (rs.next()) {
        fillFromResultSet(rs);
        ret = true;
      }
    }
    catch (SQLException e) {
      // The flags are cleared before rethrowing, so isValid reports false after a failed fetch.
      valid = false;
      dirty = false;
      throw e;
    }
    finally {
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      } catch (SQLException e2) {}
    }
    valid = true;
    dirty = false;
    return ret;
  }
  /**
   * The caller must have rs positioned on a row; each column is read by label, and org_ID is reset
   * so a following post matches this row. getInt returns 0 for SQL NULL, so a NULL parent comes
   * back as Integer 0, never null.
   */
  public void fillFromResultSet(ResultSet rs) throws SQLException {
    ID = new Integer(rs.getInt(StringDecoder.decode("")));
    org_ID = ID;
    CONTENTFILE = rs.getString(StringDecoder.decode(""));
    SUBJECT = rs.getString(StringDecoder.decode(""));
    DESCRIPTION = rs.getString(StringDecoder.decode(""));
    KEYWORD = rs.getString(StringDecoder.decode(""));
    CATID = new Integer(rs.getInt(StringDecoder.decode("")));
    SHORTNAME = rs.getString(StringDecoder.decode(""));
    SITENAME = rs.getString(StringDecoder.decode(""));
    CREATEDON = rs.getTimestamp(StringDecoder.decode(""));
    LASTMODIFIED = rs.getTimestamp(StringDecoder.decode(""));
    PARENTID = new Integer(rs.getInt(StringDecoder.decode("")));
    ACCESSKEY = rs.getString(StringDecoder.decode(""));
  }
  /**
   * All eleven data fields are overwritten even when insert then returns false; ID is not an
   * argument because insert reads it back.
   */
  public boolean insert(String contentFile, String subject, String description, String keyword, Integer catId, String shortName, String siteName, Timestamp createdOn, Timestamp lastModified, Integer parentId, String accessKey) throws SQLException {
    CONTENTFILE = contentFile;
    SUBJECT = subject;
    DESCRIPTION = description;
    KEYWORD = keyword;
    CATID = catId;
    SHORTNAME = shortName;
    SITENAME = siteName;
    CREATEDON = createdOn;
    LASTMODIFIED = lastModified;
    PARENTID = parentId;
    ACCESSKEY = accessKey;
    return insert();
  }
  /**
   * Reports the inherited dirty flag, which insert, post and fetchByPk clear and delete leaves as
   * it is.
   */
  @Override
  public boolean isDirty() {
    return dirty;
  }
  public boolean isValid() {
    return valid;
  }
}
