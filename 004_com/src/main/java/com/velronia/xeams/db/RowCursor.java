/*
 * Loads AuditedRecord rows into a Vector and moves over them with an integer position. loadEntries
 * builds its query from a base text plus an optional caller condition. It creates one
 * AuditedRecord per row over the shared Connection and resets position to 0. The move methods only
 * change position, and current returns the record at it. Before the first load, entries is null,
 * so moves return false, getCount returns -1 and current returns null.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class RowCursor{
  protected int position;
  protected final boolean active = true; 
  protected Vector entries;
  protected Connection connection;
  
  public boolean addEntry(String firstText, Integer firstNumber, Integer secondNumber, String secondText, Integer thirdNumber, Timestamp time, Integer fourthNumber) throws SQLException{
    
    // The record is appended only if create reports success; entries must already be loaded, or
    // the append throws NullPointerException.
    AuditedRecord entry = new AuditedRecord(connection);
    if( entry.create(firstText, firstNumber, secondNumber, secondText, thirdNumber, time, fourthNumber) ) {
      entries.addElement( entry );
      return true;
    }
    else {
      return false;
    }
  }
  public AuditedRecord current(){
    if( entries == null ){
      return null;
    }
    return (AuditedRecord) entries.elementAt(position);
  }

  public int getCount() {
    if( entries == null ){
      return -1;
    }
    return entries.size();
  }
  
  public boolean moveNext() {
    
    if( entries == null ){
      return false;
    }
    // Stops at the last index; for an empty list size()-1 is -1, so position does not move.
    if( position < entries.size()-1){
      position++;
      return true;
    }
    else{
      return false;
    }
  }

  public boolean movePrevious() {
    if( entries == null ){
      return false;
    }
    if( position > 0){
      position--;
      return true;
    }
    else{
      return false;
    }
  }

  public int loadAll() throws SQLException{
    return loadEntries("");
  }

  /**
   * 
   * @param condition Condition appended to the base query; ignored when blank
   * @return Number of records loaded
   */
  public int loadEntries(String condition) throws SQLException{
    
    Statement statement = null;
    ResultSet resultSet = null;
    String sql = StringDecoder.decode("");
    
    // A null condition throws NullPointerException here; a blank one leaves the base query
    // unchanged.
    if( condition.trim().length() > 0 ){

      sql = sql + StringDecoder.decode("") + condition;
    }
 
    try{
    
      statement = connection.createStatement();
      resultSet = statement.executeQuery( sql );
      // Starts with capacity 100 and grows by 100; it is created only after the query succeeds, so
      // a failure keeps the old entries.
      entries = new Vector(100,100);
      while( resultSet.next() ){

        AuditedRecord entry = new AuditedRecord(connection);
        entry.loadFromResultSet(resultSet);
        entries.addElement( entry );
      }
    } catch(SQLException s){
      throw(s);
    }
    finally {
      try{
        if( statement != null )
          statement.close();
        if( resultSet != null )
          resultSet.close();
      }
      catch(SQLException s){};
    }
    // Reset even for zero rows, in which case current throws ArrayIndexOutOfBoundsException.
    position = 0;
    return entries.size();
  }

  public RowCursor(Connection conn){
    connection = conn;
  }

  public boolean moveToFirst(){
    if( entries == null ){
      return false;
    }
    position = 0; 
    return true;
  }

  public boolean moveToLast(){
    if( entries == null ){
      return false;
    }
    // On an empty list this makes position -1.
    position = entries.size()-1;
    return true;
  }
  
}
