/*
 * Mirrors one database row, keyed by an IP address plus an integer hip, in fields and moves it
 * through a JDBC connection. load and readRow fill the fields from the database, insert and store
 * create a row, update rewrites one and delete removes one. savedIpAddress and savedHip hold the
 * key the row had when it was last read or written; update binds this key after the current
 * values. Each SQL text is built the first time its operation runs and is then cached. The
 * disabled flag, set only by the no-argument constructor, makes every database method return
 * false; setters mark the object dirty, and successful load, insert and update clear that mark.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class HoneypotIpDao {

  protected Connection unusedConnection;

  /**
   * When null, every database method returns false before preparing anything, even if disabled is
   * false.
   */
  protected Connection connection;

  protected String updateSql;

  /**
   * The four SQL caches stay null until their operation first runs, so each statement text is
   * assembled at most once per instance.
   */
  protected String insertSql = null;

  protected String selectSql = null;

  protected String deleteSql;


  protected String ipAddress;

  /**
   * Saved key, set by readRow, insert and update; update binds it as parameters 5 and 6 while the
   * current values fill 1 to 4.
   */
  protected String savedIpAddress;

  protected Integer hip;

  protected Integer savedHip;

  protected Timestamp lastUpdated;

  protected Integer score;

  /**
   * Set by each of the four setters and cleared after a successful load, insert or update; delete
   * leaves it alone.
   */
  protected boolean dirty;

  protected boolean disabled;

  /**
   * True after a load, insert or update that finished, false after delete or after a load that
   * threw.
   */
  protected boolean synced;


  /**
   *  Constructor for this class.
   * 
   * @param connection 
   */
  public HoneypotIpDao(Connection connection) {
    // Database methods work only through this constructor, because it leaves disabled false.
    this.updateSql = null;
    this.deleteSql = null;
    this.unusedConnection = null;
    this.connection = connection;
    this.disabled = false;
    this.dirty = false;
    this.synced = false;
  }


  public String getIpAddress() {
    return this.ipAddress;
  }


  public void clearDirty() {
    this.dirty = false;
  }


  public Integer getHip() {
    return this.hip;
  }


  private String buildDeleteSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    return buffer.toString();
  }


  private String buildSelectSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    return buffer.toString();
  }


  public boolean isSynced() {
    return this.synced;
  }


  /**
   *  Default Constructor for this class. Without a connection, all database
   *  methods are disabled and return false.
   */
  public HoneypotIpDao() {
    this.updateSql = null;
    this.deleteSql = null;
    this.unusedConnection = null;
    this.connection = null;
    this.disabled = true;
    this.dirty = false;
    this.synced = false;
  }


  /**
   * Deletes the row whose key matches the IP address and hip of this object.
   * Returns false if this object is disabled or has no connection.
   */
  public boolean delete() throws SQLException{
    // This check comes first, so an object made without a connection returns false before any SQL
    // is built.
    if(disabled)
      return false;
    PreparedStatement delete = null;
    if(connection == null)
      return false;
    if(deleteSql == null)
      deleteSql = buildDeleteSql();
    try {
      delete = connection.prepareStatement(deleteSql);
      // Parameter 1 is the address and 2 is hip, in the order the built statement expects; a null
      // value is bound as a typed SQL NULL.
      if( ipAddress == null )
        delete.setNull(1, java.sql.Types.CHAR);
      else
        delete.setString(1, ipAddress);
      if( hip == null )
        delete.setNull(2, java.sql.Types.INTEGER);
      else
        delete.setInt(2, hip.intValue());
      delete.executeUpdate();
      delete.close();
      // The row count from executeUpdate is ignored, so true is returned even when no row matched
      // the key.
      synced = false;
    }
    catch (SQLException se) {
      // Rethrown unchanged; the finally block closes the statement and swallows any close error so
      // this exception is the one the caller sees.
      throw se;
    }
    finally{
      try{
        if(delete != null)
          delete.close();
      } catch(SQLException se2){} 
    }
    return true;
  }


  public Integer getScore() {
    return this.score;
  }


  /**
   * Updates the row identified by the last loaded or stored key with the
   * current values of this object.
   */
  public boolean update() throws SQLException{
    if(disabled)
      return false;
    PreparedStatement update = null;
    if(connection == null)
      return false;
    if(updateSql == null)
      updateSql = buildUpdateSql();
    try {
      update = connection.prepareStatement(updateSql);
      if(ipAddress == null)
        update.setNull(1, java.sql.Types.CHAR);
      else
        update.setString(1, ipAddress);
      if(hip == null)
        update.setNull(2, java.sql.Types.INTEGER);
      else
        update.setInt(2, hip.intValue());
      if(lastUpdated == null)
        update.setNull(3, java.sql.Types.TIMESTAMP);
      else
        update.setTimestamp(3, lastUpdated);
      if(score == null)
        update.setNull(4, java.sql.Types.INTEGER);
      else
        update.setInt(4, score.intValue());
      // The saved key goes last, so a row can be rekeyed: after load of address A with hip 3 and
      // setHip(4), update writes hip 4 into the row still found by A and 3.
      if(savedIpAddress == null)
        update.setNull(5, java.sql.Types.CHAR);
      else
        update.setString(5, savedIpAddress);
      if(savedHip == null)
        update.setNull(6, java.sql.Types.INTEGER);
      else
        update.setInt(6, savedHip.intValue());
      update.executeUpdate();
      update.close();
    }
    catch (SQLException se) {
      throw se;
    }
    finally{
      try{
        if(update != null)
          update.close();
      } catch(SQLException se2){} 
    }
    // The saved key moves to the new values only after the statement succeeded; if it throws, the
    // old key stays and a retry targets the same row.
    savedIpAddress = ipAddress;
    savedHip = hip;
    synced = true;
    dirty = false;
    return true;
  }


  /**
   * Overwrites all four fields without touching dirty, then inserts; when disabled, the fields
   * still change but false is returned.
   */
  public boolean store(String ipAddress, Integer hip, Timestamp lastUpdated, Integer score)
      throws SQLException{
    this.ipAddress = ipAddress;
    this.hip = hip;
    this.lastUpdated = lastUpdated;
    this.score = score;
    return insert();
  }


  private String buildInsertSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    return buffer.toString();
  }


  public boolean isDirty() {
    return this.dirty;
  }


  /**
   * Only marks the object dirty; nothing reaches the database until update or insert is called.
   */
  public void setIpAddress(String value) {
    this.ipAddress = value;
    this.dirty = true;
  }


  public void setScore(Integer value) {
    this.score = value;
    this.dirty = true;
  }


  public void setHip(Integer value) {
    this.hip = value;
    this.dirty = true;
  }


  private String buildUpdateSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    return buffer.toString();
  }


  public void setLastUpdated(Timestamp value) {
    this.lastUpdated = value;
    this.dirty = true;
  }


  public Timestamp getLastUpdated() {
    return this.lastUpdated;
  }


  /**
   * Loads the row with the given IP address and hip into this object.
   * The method returns true or false depending on whether a row was found or not.
   */

  public boolean load(String ipAddress, Integer hip) throws SQLException{
    // The arguments are used only as query parameters; the fields change only when a row is found,
    // through readRow.
    if(disabled)
      return false;
    PreparedStatement select = null;
    ResultSet record = null;
    boolean found = false;
    if(connection == null)
      return false;
    if(selectSql == null)
      selectSql = buildSelectSql();
    try {
      select = connection.prepareStatement(selectSql);
      if(ipAddress == null)
        select.setNull(1, java.sql.Types.CHAR);
      else
        select.setString(1, ipAddress);
      if(hip == null)
        select.setNull(2, java.sql.Types.INTEGER);
      else
        select.setInt(2, hip.intValue());
      record = select.executeQuery();
      if(record.next()){
        found = true;
        readRow(record);
      }
    }
    catch (SQLException se){
      // There is no data because an exception is thrown
      synced = false;
      dirty = false;
      // The flags are reset before rethrowing, so the object is not reported as synced with data
      // that was never read.
      throw se;
    }
    finally{
      try{
        // The result set is closed before the statement that produced it, and close errors are
        // ignored.
        if(record != null)
          record.close();
        if(select != null)
          select.close();
      }
      catch(SQLException se){}
    }
    // Reached whether or not a row was found, so synced can be true while the method returns false
    // and the old field values remain.
    synced = true;
    dirty = false;
    return found;
  }


  /**
   * Inserts a row into the database table using the values of this object.
   * Returns false if this object is disabled or has no connection, true otherwise.
   */
  public boolean insert() throws SQLException{
    if(disabled)
      return false;
    PreparedStatement insert = null;
    if(connection == null)
      return false;
    try {
      if(insertSql == null)
        insertSql = buildInsertSql();
      insert = connection.prepareStatement(insertSql);
      if(ipAddress == null)
        insert.setNull(1, java.sql.Types.CHAR);
      else
        insert.setString(1, ipAddress);
      if(hip == null)
        insert.setNull(2, java.sql.Types.INTEGER);
      else
        insert.setInt(2, hip.intValue());
      if(lastUpdated == null)
        insert.setNull(3, java.sql.Types.TIMESTAMP);
      else
        insert.setTimestamp(3, lastUpdated);
      if(score == null)
        insert.setNull(4, java.sql.Types.INTEGER);
      else
        insert.setInt(4, score.intValue());
      insert.executeUpdate();
      insert.close();
    }catch (SQLException se){
      throw se;
    }
    finally{
      try{
        if(insert != null)
          insert.close();
      }catch(SQLException se2){} 
    }
    // Recording the inserted key here lets a following update find the row just inserted.
    synced = true;
    dirty = false;
    savedIpAddress = ipAddress;
    savedHip = hip;
    return true;
  }


  /**
   *  Reads the current row of the result set into this object and remembers
   *  its key values.
   */
  public void readRow(ResultSet record) throws SQLException{
    // Copying each key value into its saved field right away makes a later update target the row
    // that was read.
    ipAddress = record.getString("");
    savedIpAddress = ipAddress;
    // getInt returns 0 for SQL NULL, so hip and score come out as 0 rather than null after a read.
    hip = new Integer(record.getInt(StringDecoder.decode("")));
    savedHip = hip;
    lastUpdated = record.getTimestamp(StringDecoder.decode(""));
    score = new Integer(record.getInt(""));
  }

}
