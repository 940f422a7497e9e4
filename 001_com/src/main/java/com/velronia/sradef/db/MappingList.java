package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class MappingList {
  
  protected final boolean enabled = true;
  
  /**
   Database connection
   */
  protected Connection connection;
  
  /**
   Will contain rows of type ExMAPPING
   */
  protected Vector rows;
  
  
  /**
   Cursor position into the rows vector.
   */
  protected int position;
  
  /**
   
   Initializes this class. Actual loading will be done only when
   loadAll() or loadWhere() methods are called.
   
   @param connection Connection
   */
  public MappingList(Connection connection) {
    this.connection = connection;
  }
  
  /**
   
   Returns number items in the list.
   
   @return The total items in the list or -1 if nothing has been loaded.
   */
  public int getSize() {
    return (rows==null) ? -1 : rows.size();
  }
  
  /**
   
   Use to retrieve data from the current row
   
   @return ExMAPPING object pointing to current row in rows
   */
  public ExMAPPING getCurrent() {
    if ( rows == null )
      return null;
    else
      return (ExMAPPING) rows.elementAt( position );
  }
  
  /**
   
   Moves to the next row
   
   @return false if there are no more rows to fetch forwards
   */
  public boolean moveToNext() {
    if ( rows == null )
      return false;
    else
      if ( position < rows.size()-1 ) {
      position++;
      return true;
    } else {
      return false;
    }
  }
  
  /**
   
   Moves to the previous row
   
   @return false if there are no more rows to fetch backwards
   */
  public boolean moveToPrevious() {
    if ( rows == null )
      return false;
    else
      if ( position > 0 ) {
      position--;
      return true;
    } else {
      return false;
    }
  }
  
  /**
   
   Moves the cursor to the first position
   
   @return false if there are no rows to fetch.
   */
  public boolean moveToFirst() {
    if ( rows == null )
      return false;
    else {
      position=0;
      return true;
    }
  }
  
  /**
   
   Moves the cursor to the end of the vector
   
   @return false if there are no rows to fetch.
   */
  public boolean moveToLast() {
    if ( rows == null )
      return false;
    else {
      position=rows.size() - 1;
      return true;
    }
  }
  
  /**
   
   Loads all rows from the database into rows. It will overwrite the current rows Vector, if any.
   
   @return Number of rows loaded
   @throws SQLException
   */
  public int loadAll()
  throws SQLException {
    return loadWhere("");
  }
  
  /**
   
   Loads the matching rows from the database into rows. It will overwrite the current rows Vector, if any.
   
   @param whereClause Condition appended to the query; ignored when blank.
   @return Number of rows loaded
   @throws SQLException
   */
  public int loadWhere(String whereClause)
  throws SQLException {
    
    Statement stmt = null;
    ResultSet rs = null;
    
    String query = (unnamed.StringDecoder.decode(""));
    
    if( whereClause.trim().length() > 0){
      query += unnamed.StringDecoder.decode("")+whereClause;
    }
    
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery(query);
      rows = new Vector(100,100);
      while ( rs.next() ) {
        ExMAPPING row = new ExMAPPING(connection);
        row.fillFromResultSet(rs);
        rows.addElement( row );
      }
    } finally {
      try {
        if ( stmt != null )
          stmt.close();
        if ( rs != null )
          rs.close();
      } catch ( SQLException sqle ) {
        ;
      }
    }
    position = 0;
    return rows.size();
  }
  
  /**
   
   Insert a new row in the database and appends it to rows
   
   @return true if the row was inserted
   @throws SQLException
   */
  public boolean addMapping(   String name,
                                String filepath,
                                String containerType,
                                  String containerValue,
                                Integer vcstype,
                                String partRegionId,
                                String partRegionName,
                                Timestamp customMtime,
                                Timestamp customAtime,
                                Integer partRegionUnitCount,
                                String oSpecificCmd
                                  )
  throws SQLException {
    ExMAPPING row = new ExMAPPING(connection);
    boolean success = row.insert(name,filepath,containerType,containerValue,vcstype,partRegionId,partRegionName,customMtime,customAtime,partRegionUnitCount,oSpecificCmd);
    if ( success ) {
      rows.addElement( row );
      return true;
    } else {
      return false;
    }
  }
  
}
