/*
 * Runs a SELECT over a JDBC connection, turns each result row into an ExCFILES bound to the same
 * connection, and keeps the rows in memory so callers can step through them with a movable
 * position. query or queryAll must run before the move and read methods do anything but report
 * failure. Each successful call replaces the loaded rows and resets the position to the first row.
 * insertRow inserts through ExCFILES and appends the new row to the loaded set, so it also needs
 * an earlier query.
 */
package com.velronia.syncrify.cloud;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * An utility/helper class that manages a cursor over ExCFILES rows loaded by a query.
 */
public class CfilesCursor
{
    protected Connection connection;
    protected final boolean enabled = true;
    /**
     * Null until the first successful query; the methods below test it to tell "never loaded"
     * apart from "loaded".
     */
    protected Vector<ExCFILES> rows;

    /**
     * Index into rows; query and moveToFirst set it to 0, so on an empty result getCurrent's
     * elementAt throws instead of returning null.
     */
    protected int position;

    public CfilesCursor(Connection connection ){ this.connection = connection;}
    
    public ExCFILES getCurrent()
    {
        if( rows == null )
            return null;
 
        return rows.elementAt(position);
    }

    public boolean moveToFirst()
    {
        if( rows == null )
            return false;
        
        position = 0;
        return true;
    }

    public boolean moveNext()
    {
        if( rows == null )
            return false;

        // Stops at the last index: with 3 rows, position 2 returns false and stays where it is.
        if( position < rows.size() - 1 )
        {
            position++;
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    public boolean moveToLast()
    {       
        if( rows == null )
            return false;
        
        // For an empty result this sets position to -1.
        position = rows.size()-1;
        return true;
    }

    public boolean movePrevious()
    {       
        if( rows == null )
            return false;
        
        if( position > 0 )
        {
            position--;
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public int query( String query ) throws SQLException
    {
        if( !enabled )
            return -1;
        
        Statement stmt = null;
        ResultSet rs = null;
        String queryLine = unnamed.G.L("");
        // The caller's text is appended only when it is not blank, so queryAll runs the base
        // statement alone.
        if( query.trim().length() > 0 )
        {
            queryLine+=  unnamed.G.L("") + query; 
        }
        try{
            stmt = connection.createStatement();
            rs = stmt.executeQuery(queryLine);
            // If executeQuery throws, the earlier rows and position stay as they were; a failure
            // while reading leaves this partly filled vector in place with position unchanged.
            rows = new Vector<ExCFILES>(100, 100);
            while(rs.next())
            {
                ExCFILES cAc = new ExCFILES(connection);
                cAc.fillFromResultSet(rs);
                rows.addElement(cAc); 
            }
        }
        catch( SQLException sqle )
        {
            throw sqle;
        }
        finally
        {
            try
            {
                if(stmt!=null)  stmt.close();
                if(rs!=null)    rs.close();
            }
            catch( SQLException closeError )
            {
                // errors while closing are ignored
            }
        }
        position = 0;
        return rows.size();
    }

    public int queryAll() throws SQLException
    {
        return query("");    
    }

    public boolean insertRow(String profileId, Integer fileId, String path, Timestamp modified, Long fsize, Long cksum, String op) throws SQLException
    {
        if(!enabled)
            return false;
        ExCFILES cAc = new ExCFILES(connection);
        if(cAc.insert(profileId, fileId, path, modified, fsize, cksum, op) )
        {
            // Needs rows from an earlier query; the new row goes at the end and position does not
            // move.
            rows.addElement(cAc);  
            return true;
        }
        return false;
    }

    public int getRowCount()
    {
        // -1 means no query has run yet, as opposed to 0 for an empty result.
        if( rows == null )
            return -1;
        
        return rows.size();
    }    
}
