/*
 * Maps one row of name, recordId, timestamp and version to a database table through a Connection.
 * insert, save, findByKey and delete bind values to SQL that is built on first use and cached in
 * the matching field. Each returns false without touching the database when the object is disabled
 * or has no connection. Setters set dirty; writes and findByKey clear it. persisted is set by
 * writes and findByKey and cleared by delete. originalName and originalRecordId copy the key after
 * insert, save and loadFromResultSet.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class Record {
    /**
     * Cached SQL text; each stays null until its method first builds it.
     */
    protected String insertSql;
    protected String selectSql = null;
    protected String deleteSql;
    protected String saveSql;
    protected Connection spareConnection;
    protected Connection connection;
    /**
     * True only through the no-arg constructor, which also leaves connection null.
     */
    protected boolean disabled;
    protected boolean dirty;
    protected boolean persisted;
    protected String name;
    protected Integer recordId;
    protected java.sql.Timestamp timestamp;
    protected Integer version;
    protected String originalName;
    protected Integer originalRecordId;

    
    public boolean insert() throws SQLException {
      if( disabled ){
        return false;
      }
      PreparedStatement statement = null;
      if( connection == null ){
        return false;
      }
      if( insertSql == null ){
        insertSql = buildInsertSql();
      }
      try{
        statement = connection.prepareStatement(insertSql);
        // Parameters 1 to 6 are name, recordId, timestamp, version, originalName and
        // originalRecordId, in the order of the markers in the insert text; nulls are bound with a
        // typed setNull.
        if( name == null ){
          statement.setNull(1, Types.CHAR);
        }
        else{
          statement.setString(1,name);
        }
        if( recordId == null ){
          statement.setNull(2, Types.INTEGER);
        }
        else{
          statement.setInt(2,recordId);
        }
        if( timestamp == null ){
          statement.setNull(3, Types.TIMESTAMP);
        }
        else{
          statement.setTimestamp(3,timestamp);
        }
        if( version == null ){
          statement.setNull(4, Types.INTEGER);
        }
        else{
          statement.setInt(4,version);
        }
        if( originalName == null ){
          statement.setNull(5, Types.CHAR);
        }
        else{
          statement.setString(5,originalName);
        }
        if( originalRecordId == null ){
          statement.setNull(6, Types.INTEGER);
        }
        else{
          statement.setInt(6,originalRecordId);
        }
        statement.executeUpdate();
        // Closed here and again in finally; closing an already closed JDBC Statement has no
        // effect.
        statement.close();
      }
      catch(SQLException s){
        throw(s);
      }
      finally {
        try{
          if( statement != null )
            statement.close();
        }
        catch(SQLException s){};
      }
      // The original fields now mirror the key just written.
      originalName = name;
      originalRecordId = recordId;
      persisted = true;
      dirty = false;
      return true;
    }

    public void setRecordId(Integer newRecordId) {
        recordId = newRecordId;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean create(String newName, Integer newRecordId, java.sql.Timestamp newTimestamp, Integer newVersion) throws SQLException {
        name = newName;
        recordId = newRecordId;
        timestamp = newTimestamp;
        version = newVersion;
        // Goes through save, not insert, and returns its result.
        return save();
    }

    public boolean save() throws SQLException {

      if( disabled ){
        return false;
      }
      PreparedStatement statement = null;
      if( connection == null ){
          return false;
      }
      try{
        if( saveSql == null ){
          saveSql = buildSaveSql();
        }
        // Only the four current values are bound; unlike insert, originalName and originalRecordId
        // are not passed.
        statement = connection.prepareStatement(saveSql);
        if( name == null ){
          statement.setNull(1, Types.CHAR);
        }
        else{
          statement.setString(1,name);
        }
        if( recordId == null ){
          statement.setNull(2, Types.INTEGER);
        }
        else{
          statement.setInt(2,recordId);
        }
        if( timestamp == null ){
          statement.setNull(3, Types.TIMESTAMP);
        }
        else{
          statement.setTimestamp(3,timestamp);
        }
        if( version == null ){
          statement.setNull(4, Types.INTEGER);
        }
        else{
          statement.setInt(4,version);
        }
        // The update count is ignored, so true is returned even when no row changed.
        statement.executeUpdate();
        statement.close();
      }
      catch(SQLException s){
        throw(s);
      }
      finally {
        try{
          if( statement != null )
            statement.close();
        }
        catch(SQLException s){};
      }
      persisted = true;
      dirty = false;
      originalName = name;
      originalRecordId = recordId;
      return true;
    }

    private String buildSelectSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
      return buffer.toString();
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Leaves dirty and persisted alone. getInt returns 0 for SQL NULL, so recordId and version
     * become 0 rather than null, while name and timestamp may be null.
     */
    public void loadFromResultSet(ResultSet resultSet) throws SQLException {
        name = resultSet.getString("");
        originalName = name;
        recordId = new Integer(resultSet.getInt(StringDecoder.decode("")));
        originalRecordId = recordId;
        timestamp = resultSet.getTimestamp(StringDecoder.decode(""));
        version = new Integer(resultSet.getInt(""));
    }

    public void setName(String newName) {

        name = newName;
        dirty = true;
    }

    public String getName() {

        return name;
    }

    public Record() {
        insertSql = null;
        saveSql = null;
        deleteSql = null;
        spareConnection = null;
        connection = null;
        disabled = true;
        dirty = false;
        persisted = false;
    }

    public boolean isPersisted() {

        return persisted;
    }

    private String buildSaveSql() {

      StringBuffer buffer = new StringBuffer(512);
      buffer.append(StringDecoder.decode(""));
      buffer.append(StringDecoder.decode(""));
      buffer.append(StringDecoder.decode(""));
      return buffer.toString();
    }

    public boolean findByKey(String keyName, Integer keyId) throws SQLException {
    
      if( disabled ){
        return false;
      }
      PreparedStatement statement = null;
      ResultSet resultSet = null;
      boolean result = false;
      if( connection == null ){
          return false;
      }
      try{
        if( selectSql == null ){
          selectSql = buildSelectSql();
        }
        statement = connection.prepareStatement(selectSql);
        // The key comes from the arguments, not from the object's own fields.
        if( keyName == null ){
          statement.setNull(1, Types.CHAR);
        }
        else{
          statement.setString(1,keyName);
        }
        if( keyId == null ){
          statement.setNull(2, Types.INTEGER);
        }
        else{
          statement.setInt(2,keyId);
        }
        resultSet = statement.executeQuery();
        // Only the first matching row is loaded.
        if( resultSet.next() ){
          loadFromResultSet(resultSet);
          result = true;
        }
      }
      catch(SQLException s){
        // A failed query clears both flags before the exception propagates.
        persisted = false;
        dirty = false;
        throw(s);
      }
      finally {
        try{
          if( resultSet != null )
            resultSet.close();
          if( statement != null )
            statement.close();
        }
        catch(SQLException s){};
      }
      // Reached whether or not a row matched, so persisted is true even when result is false.
      persisted = true;
      dirty = false;
      return result;
  }

  public void setVersion(Integer newVersion) {
      version = newVersion;
      dirty = true;
  }

  private String buildDeleteSql() {
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    return buffer.toString();
  }

  public Integer getRecordId() {
      return recordId;
  }

  public java.sql.Timestamp getTimestamp() {

      return timestamp;
  }

  /**
   * Enabled constructor; every database method returns false while conn is null.
   */
  public Record(Connection conn) {
      insertSql = null;
      saveSql = null;
      deleteSql = null;
      spareConnection = null;
      connection = conn;
      disabled = false;
      dirty = false;
      persisted = false;
  }

  public void setTimestamp(java.sql.Timestamp newTimestamp) {
      timestamp = newTimestamp;
      dirty = true;
  }

  
  /**
   * Resets dirty without writing anything.
   */
  public void clearDirty(){
    dirty = false;
  }
  
    public boolean delete() throws SQLException {
      if( disabled ){
        return false;
      }
      PreparedStatement statement = null;
      if( connection == null ){
        return false;
      }
      if( deleteSql == null ){
        deleteSql = buildDeleteSql();
      }
      try{
        statement = connection.prepareStatement(deleteSql);
        // Deletes by the current name and recordId, not by the original fields.
        if( name == null ){
          statement.setNull(1, Types.CHAR);
        }
        else{
          statement.setString(1,name);
        }
        if( recordId == null ){
          statement.setNull(2, Types.INTEGER);
        }
        else{
          statement.setInt(2,recordId);
        }
        statement.executeUpdate();
        statement.close();
      }
      catch(SQLException s){
        throw(s);
      }
      finally {
        try{
          if( statement != null )
            statement.close();
        }
        catch(SQLException s){};
      }
      // Only persisted is cleared; dirty keeps its value.
      persisted = false;
      return true;
    }

    private String buildInsertSql() {
    // 512 is only the starting capacity of the buffer.
    StringBuffer buffer = new StringBuffer(512);
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
    buffer.append(StringDecoder.decode(""));
      return buffer.toString();
    }
}
