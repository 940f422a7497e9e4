/*
 * Loads map-category rows as ExMAPCATEGORY objects into a Vector and gives cursor-style access to
 * them. A load through loadAll or loadWhere must come first, because records is null until then
 * and every accessor short-circuits on that. Each load runs one query on the stored connection,
 * rebuilds the Vector and resets the cursor to 0. addMapCategory inserts a new row and appends its
 * object to the current list.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class MapCategoryList
{      
	protected final boolean enabled = true;  
    protected Vector records;
    /**
     * Cursor index into records, shared by getCurrent and the move methods and reset to 0 on each
     * load.
     */
    protected int position;
    protected Connection connection; 

    public MapCategoryList(Connection aConnection)
    {
        this.connection = aConnection;
    }

    public ExMAPCATEGORY getCurrent()
    {
        if (records == null) return null;       
        return (ExMAPCATEGORY)records.elementAt(position);  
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
     * Advances only if the current index is below size-1. With 4 records, calls at positions 0 to
     * 2 succeed and a call at position 3 returns false.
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
     * Moves back one step, never below index 0. A call at the first record returns false.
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
     * A count of -1 signals that no load has run, which is distinct from an empty load's 0.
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
     * The SQL is a decoded base string. When whereClause is not blank after trim, a decoded
     * joining string and whereClause are added, with whereClause passed through unchanged.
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
            ExMAPCATEGORY oMAPCATEGORY;
            // Replaced on every load whose query succeeds, dropping earlier records even if no
            // rows come back. It starts at capacity 100 and grows by 100.
            records = new Vector(100, 100);
            while (rs.next())                
            {
            	// Each row is mapped into a separate ExMAPCATEGORY that shares this list's
            	// connection.
            	oMAPCATEGORY = new ExMAPCATEGORY(connection);
                oMAPCATEGORY.fillFromResultSet(rs);
                records.addElement(oMAPCATEGORY);
            }
        } catch (SQLException e)   
        {
            // Failures propagate to the caller, skipping the position reset and the count. The
            // finally block still runs.
            throw e;
        }	
        finally
        {
        	// Close errors are discarded so they cannot mask the load result or the rethrown
        	// exception.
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
     * Requires an earlier load, since records is used directly. On a successful insert the object
     * is added at the end and the cursor does not move. On failure false is returned and the list
     * is unchanged.
     */
    public boolean addMapCategory(String name, Integer id, String descriptio, Integer sort_order, String created_by, String updated_by) throws SQLException
    {
    	 ExMAPCATEGORY oMAPCATEGORY = new ExMAPCATEGORY(connection);
        if (oMAPCATEGORY.insert(name, id, descriptio, sort_order, created_by, updated_by))
        {
            records.addElement(oMAPCATEGORY);
            return true;
        } 
        return false;
    }     
}
