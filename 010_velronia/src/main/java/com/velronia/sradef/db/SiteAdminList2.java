/*
 * Loads site-admin rows as ExSITEADMIN objects into a Vector and moves a single cursor over them.
 * Nothing is available until loadAll or loadWhere runs, since records starts null and every
 * accessor checks for that first. Each load queries through the stored connection, rebuilds the
 * Vector and resets the cursor to 0. addSiteAdmin inserts a new row and appends it to the loaded
 * list.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SiteAdminList2
{      
	protected final boolean enabled = true;  
    protected Vector records;
    /**
     * Cursor index shared by getCurrent and the move methods. It returns to 0 on each load.
     */
    protected int position;
    protected Connection connection; 

    public SiteAdminList2(Connection aConnection)
    {
        this.connection = aConnection;
    }

    public ExSITEADMIN getCurrent()
    {
        if (records == null) return null;       
        return (ExSITEADMIN)records.elementAt(position);  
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
     * Advances one record only if another follows. For 3 records, positions 0 and 1 advance and
     * return true, and position 2 returns false without moving.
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
     * Moves back one record unless already at index 0, where it returns false.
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
     * -1 marks a list that has not been loaded. An empty load returns 0.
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
     * The query text is a decoded base string. When whereClause is non-blank after trim, a decoded
     * joining string and the raw whereClause are appended.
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
            ExSITEADMIN oSITEADMIN;
            // Every successful query replaces the Vector, so results from earlier loads are
            // dropped. Capacity starts at 100 and grows in steps of 100.
            records = new Vector(100, 100);
            while (rs.next())                
            {
            	// Each row gets its own ExSITEADMIN, which shares the list's connection and is
            	// filled from the current ResultSet row.
            	oSITEADMIN = new ExSITEADMIN(connection);
                oSITEADMIN.fillFromResultSet(rs);
                records.addElement(oSITEADMIN);
            }
        } catch (SQLException e)   
        {
            // The exception is rethrown to the caller, which skips the position reset and the
            // count. The finally block still runs.
            throw e;
        }	
        finally
        {
        	// Errors from close are ignored so they cannot override the load's result or its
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
     * An earlier load is required, as records is used directly. The object is appended only when
     * insert returns true, and the cursor stays where it is.
     */
    public boolean addSiteAdmin(String name, String url, String email, Integer level, Timestamp last_confirmed) throws SQLException
    {
    	 ExSITEADMIN oSITEADMIN = new ExSITEADMIN(connection);
        if (oSITEADMIN.insert(name, url, email, level, last_confirmed))
        {
            records.addElement(oSITEADMIN);
            return true;
        } 
        return false;
    }     
}
