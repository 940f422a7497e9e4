/*
 * Loads the rows a query returns into a Vector of ExACTIVEFILES objects, then lets callers walk
 * them with a position index. load must run before the cursor methods see any data. Until then
 * files is null, so each move method returns false, getCurrent returns null and getCount returns
 * -1. addFile inserts a row through a fresh ExACTIVEFILES and appends it to the loaded vector, so
 * it also relies on an earlier load.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Cursor over rows loaded as ExACTIVEFILES instances.
 */
public class ActiveFilesList 
{
 protected Connection connection;
 /**
  * Index into files of the row getCurrent returns; load resets it to 0.
  */
 protected int        position;
 protected final boolean active = true;
 protected Vector     <ExACTIVEFILES>files;

/**
 * Creates a list that uses the given connection. Nothing is loaded
 * until load is called.
 */
 public ActiveFilesList(Connection conn) 
 {
   connection = conn;
 } 

  public int load()throws SQLException
  {
      // Passes an empty condition, which the trim check in load(String) treats as no condition, so
      // only the base query runs.
      return load("");
  }

  public int load(String condition)throws SQLException
  {
     ResultSet rs = null ;
     Statement stmt = null ;

     String strSelect = StringDecoder.decode("");
     // The condition must not be null; text is appended only when it has non-blank characters.
     if ( condition.trim().length()>0 )
     {
       strSelect = strSelect + StringDecoder.decode("") + condition;
     }

     try 
     {
       stmt = connection.createStatement();
       rs = stmt.executeQuery(strSelect);
       // A new vector replaces any earlier one, so each load drops the rows of the previous call;
       // capacity starts at 100 and grows by 100.
       files = new Vector<ExACTIVEFILES>(100,100);
       ExACTIVEFILES lwd = null;
       while(rs.next())
       {
         // Each row gets its own object bound to the same connection and filled from the result
         // set's current row.
         lwd = new ExACTIVEFILES(connection);
         lwd.fillFromResultSet(rs);
        files.addElement(lwd);
      }
     }
     catch(SQLException se) 
     {
       throw se;
     }
     finally 
     {
       try 
       {
         if (stmt != null) stmt.close();
         if (rs   != null) rs.close();
       } 
       catch (SQLException se2) 
       {
       }
     }
    position =0;
    return files.size();
  }  

  
public boolean addFile(Integer seqNum, Integer jobNumber, String fileName, Integer action) throws SQLException
  {
   ExACTIVEFILES lab = new ExACTIVEFILES(this.connection);
   if (lab.insert(seqNum,jobNumber,fileName,action))
   {
    // The object is appended only after insert returns true, so the list gains only rows whose
    // insert reported success.
    files.addElement(lab);
    return true;
   } 
   else
   {
    return false;
   }
  }

  public ExACTIVEFILES getCurrent()
  {
    if ( files==null) return null;
    return (ExACTIVEFILES)files.elementAt(position);
  }

  public boolean moveFirst()
  {
    if ( files==null) return false;
    position = 0;
    return true;
  }

  public boolean moveLast()
  {
    if ( files==null) return false;
    position =  files.size()-1;
    return true;
  }

  public boolean movePrevious()
  {
    if ( files==null) return false;
    if ( position>0 )
    {
      position -= 1;
      return true;
    }
    return false;
  }

  public boolean moveNext()
  {
    if ( files==null) return false;
    // Stops at the last index: with 3 rows, a call at position 2 returns false and leaves position
    // at 2.
    if ( position<files.size()-1)
    {
      position += 1;
      return true;
    }
    return false;
  }

  public int getCount()
  {
    if ( files==null) return -1;
    return files.size();
  }
}
