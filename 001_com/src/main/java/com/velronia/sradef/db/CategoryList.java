package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class CategoryList {
  
  protected final boolean enabled = true;
  
  /**
   Database connection
   */
  protected Connection connection;
  
  /**
   Will contain rows of type ExCATEGORY
   */
  protected Vector rows;
  
  
  /**
   Cursor position into the rows vector.
   */
  protected int position;
  
  /**
   
   Initializes this class. Actual loading will be done only when
   loadAll() or loadQuery() methods are called.
   
   @param dbConnection Connection
   */
  public CategoryList(Connection dbConnection) {
    this.connection = dbConnection;
  }
  
  /**
   
   Positions the cursor to the first entry in rows.
   
   @return false if the vector is null.
   */
  public boolean first() {
    if ( rows == null )
      return false;
    else {
      position=0;
      return true;
    }
  }
  
  /**
   
   Moves the cursor to the last entry in rows
   
   @return false if the vector is null.
   */
  public boolean last() {
    if ( rows == null )
      return false;
    else {
      position=rows.size()-1;
      return true;
    }
  }
  
  /**
   
   Returns the current row
   
   @return The row at the cursor position, or null if nothing has been loaded
   */
  public ExCATEGORY getCurrent() {
    return (rows==null) ? null : (ExCATEGORY) rows.elementAt(position);
  }
  
  /**
   
   Returns the total number (size) of elements in rows
   
   @return Number of rows, or -1 if nothing has been loaded
   */
  public int getRowCount() {
    return (rows==null) ? -1 : rows.size();
  }
  
  /**
   
   Moves the cursor to the previous entry in rows
   
   @return false if there are no more rows to fetch
   */
  public boolean previous() {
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
   
   Move the cursor to the next row in rows
   
   @return false if there are no more rows to fetch
   */
  public boolean next() {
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
   
   Loads the matching rows from the database into rows. It will overwrite the current rows Vector, if any.
   
   @param whereClause Condition appended to the query; ignored when blank.
   @return Number of rows loaded
   @throws SQLException
   */
  public int loadQuery(String whereClause)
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
        ExCATEGORY row = new ExCATEGORY(connection);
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
   
   Loads all rows from the database into rows. It will overwrite the current rows Vector, if any.
   
   @return Number of rows loaded
   @throws SQLException
   */
  public int loadAll()
  throws SQLException {
    return loadQuery("");
  }
  
  /**
   
   Insert a new row in the database and appends it to rows
   
   @param parCaid ID of parent category
   @param catName Category name
   @return true if the row was inserted
   @throws SQLException
   */
  public boolean addCategory(   Integer parCaid,
                                String catName,
                                  String catTitle,
                                  String catDescription
                               )
  throws SQLException {
    ExCATEGORY row = new ExCATEGORY(connection);
    boolean success = row.insert(parCaid,catName,catTitle,catDescription);
    if ( success ) {
      rows.addElement( row );
      return true;
    } else {
      return false;
    }
  }
  
}
