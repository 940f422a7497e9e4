/*
 * Keeps mapping rows as ExMAPPING objects in a Vector with a movable cursor over them. loadAll and
 * loadWhere run one query on the stored connection, replace the Vector with one object per row and
 * put the cursor on the first row. Before the first load, records is null and the accessors return
 * null, false or -1. addMapping inserts a new mapping with its scheduling fields and, on success,
 * appends it.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class MappingList
{      
	protected final boolean enabled = true;  
    protected Vector records;
    /**
     * Index of the record getCurrent returns. It is set to 0 by loading and moveFirst, and to
     * size-1 by moveLast.
     */
    protected int position;
    protected Connection connection; 

    public MappingList(Connection aConnection)
    {
        this.connection = aConnection;
    }

    public ExMAPPING getCurrent()
    {
        if (records == null) return null;       
        return (ExMAPPING)records.elementAt(position);  
    }

    public boolean moveFirst()
    {
        if (records == null) return false;
        position = 0;
        return true;
    }

    public boolean moveLast()
    {
        if (records == null) return false;
        position = records.size()-1;
        return true;
    }

    /**
     * Moves forward while the index is below size-1. With 1 record, the first call already returns
     * false because 0 is not below 0.
     */
    public boolean moveNext()
    {
        if (records == null) return false;        
        if (position < records.size()-1)
        {
            position++;
            return true;        
        }
        return false;
    }

    /**
     * Moves back while the index is above 0, returning false at the first record.
     */
    public boolean movePrevious()
    {
        if (records == null) return false;
        if (position > 0)
        {
            position--;
            return true;        
        }
        return false;
    }

    /**
     * Reports -1 before any load, so callers can tell it apart from a query that returned 0 rows.
     */
    public int getCount()
    {
        if (records == null) return -1;
        return records.size();
    }

    public int loadAll() throws SQLException
    {
        return loadWhere("");
    }

    /**
     * Builds the statement from a decoded base string. The caller's whereClause, after a decoded
     * joining string, is appended verbatim, and only when trimming leaves something.
     */
    public int loadWhere(String whereClause) throws SQLException
    {
        Statement stmt = null;
        ResultSet rs = null;
        StringBuffer sql = new StringBuffer(StringDecoder.decode(""));
        if (whereClause.trim().length() > 0)
            sql.append(StringDecoder.decode("")).append(whereClause);        
        try                        
        {
            stmt = connection.createStatement();    
            rs = stmt.executeQuery(sql.toString());             
            ExMAPPING oMAPPING;
            // A fresh Vector with capacity 100 and growth step 100 replaces the old one once the
            // query has executed.
            records = new Vector(100, 100);
            while (rs.next())                
            {
            	// One ExMAPPING per row, each bound to this list's connection and filled from the
            	// row the ResultSet is on.
            	oMAPPING = new ExMAPPING(connection);
                oMAPPING.fillFromResultSet(rs);
                records.addElement(oMAPPING);
            }
        } catch (SQLException e)   
        {
            // The failure reaches the caller, and position is neither reset nor is the count
            // returned. The finally block still runs.
            throw e;
        }	
        finally
        {
        	// Exceptions from closing are swallowed so the load's outcome is what the caller sees.
        	try
        	{
	            if  (stmt != null)
	              stmt.close(); 
	            if (rs != null)
	            	rs.close();
        	}catch(SQLException ex){}
        }
        position = 0;        
        return records.size();        
    }

    /**
     * Relies on records from an earlier load. Only a true result from insert appends the object
     * and returns true, and the cursor position is left unchanged either way.
     */
    public boolean addMapping(String name, String src_url, String dest_type, String dest_url, Integer felid, String notes, String created_by, Timestamp starting, Timestamp ending, Integer active, String if_conds) throws SQLException
    {
    	 ExMAPPING oMAPPING = new ExMAPPING(connection);
        if (oMAPPING.insert(name, src_url, dest_type, dest_url, felid, notes, created_by, starting, ending, active, if_conds))
        {
            records.addElement(oMAPPING);
            return true;
        } 
        return false;
    }     
}
