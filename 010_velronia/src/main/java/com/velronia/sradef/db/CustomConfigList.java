/*
 * Holds custom configuration rows as ExCUSTOMCONFIG objects in a Vector and walks them with a
 * single position cursor. loadAll and loadWhere fill the Vector from one query on the stored
 * connection, replacing earlier results and resetting the cursor to the first row. Before any
 * load, records is null, and the accessors answer null, false or -1 instead of touching it.
 * addCustomConfig inserts one row and appends it to the loaded list.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class CustomConfigList
{      
	protected final boolean enabled = true;  
    protected Vector records;
    /**
     * Current cursor index. It is set to 0 by loading and by moveFirst, and moved by one step at a
     * time by moveNext and movePrevious.
     */
    protected int position;
    protected Connection connection; 

    public CustomConfigList(Connection aConnection)
    {
        this.connection = aConnection;
    }

    public ExCUSTOMCONFIG getCurrent()
    {
        if (records == null) return null;       
        return (ExCUSTOMCONFIG)records.elementAt(position);  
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
     * Steps forward only when another record follows. For a 2-record list, position 0 moves to 1
     * and returns true, and position 1 returns false.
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
     * Steps back only above index 0, so repeated calls stop at the first record and return false
     * there.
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
     * A result of -1 means no load has run. A result of 0 means a load ran and found nothing.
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
     * Starts from a decoded base query. The caller's whereClause, preceded by a decoded joining
     * string, is appended untouched, and only when it has non-whitespace characters.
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
            ExCUSTOMCONFIG oCUSTOMCONFIG;
            // Created fresh on every successful query, so repeated loads never mix results.
            // Initial capacity and growth step are both 100.
            records = new Vector(100, 100);
            while (rs.next())                
            {
            	// Each row becomes its own ExCUSTOMCONFIG bound to this list's connection and
            	// filled from the ResultSet's current row.
            	oCUSTOMCONFIG = new ExCUSTOMCONFIG(connection);
                oCUSTOMCONFIG.fillFromResultSet(rs);
                records.addElement(oCUSTOMCONFIG);
            }
        } catch (SQLException e)   
        {
            throw e;
        }	
        finally
        {
        	// Closing problems are ignored so the load's own outcome, either the count or the
        	// rethrown exception, is what the caller sees.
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
     * A prior load is needed because records is used as is. The new object is appended only when
     * insert returns true, and the cursor position stays where it was.
     */
    public boolean addCustomConfig(String name, String key, String val, String notes) throws SQLException
    {
    	 ExCUSTOMCONFIG oCUSTOMCONFIG = new ExCUSTOMCONFIG(connection);
        if (oCUSTOMCONFIG.insert(name, key, val, notes))
        {
            records.addElement(oCUSTOMCONFIG);
            return true;
        } 
        return false;
    }     
}
