/*
 * Loads site rows into a typed Vector of ExSITE objects and walks them with one cursor. records
 * stays null until loadAll or loadWhere runs, and until then the accessors return null, false or
 * -1. Each load runs one query on the stored connection, replaces the Vector and sets the cursor
 * to the first row. addSite inserts a new site with its audit fields and tag values, then appends
 * it on success.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SiteList
{      
	protected final boolean enabled = true;  
    protected Vector<ExSITE> records;
    /**
     * Index of the current ExSITE. Loading and moveFirst set it to 0, and moveLast sets it to
     * size-1.
     */
    protected int position;
    protected Connection connection; 

    public SiteList(Connection aConnection)
    {
        this.connection = aConnection;
    }

    public ExSITE getCurrent()
    {
        if (records == null) return null;       
        return records.elementAt(position);  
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
     * Moves forward only when the index is below size-1. With 5 sites, calls at positions 0 to 3
     * advance and a call at position 4 returns false.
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
     * Moves back one site unless already at index 0.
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
     * -1 before the first load, and otherwise the number of sites held, which can be 0.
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
     * string, is added unchanged only when it is not blank after trimming.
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
            ExSITE oSITE;
            // Replaced by a new typed Vector once the query has run, even when no rows match. It
            // starts at 100 entries and grows by 100.
            records = new Vector<ExSITE>(100, 100);
            while (rs.next())                
            {
            	// Each row becomes a separate ExSITE bound to this list's connection and filled
            	// from the ResultSet's current row.
            	oSITE = new ExSITE(connection);
                oSITE.fillFromResultSet(rs);
                records.addElement(oSITE);
            }
        } catch (SQLException e)   
        {
            // On failure the exception goes to the caller and position is not reset. The finally
            // block still runs.
            throw e;
        }	
        finally
        {
        	// Close failures are swallowed so the caller sees the load's real outcome.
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
     * Needs records from a prior load. A successful insert appends the new ExSITE at the end
     * without moving the cursor. A failed insert returns false and leaves the list unchanged.
     */
    public boolean addSite(String name, String url, Timestamp last_updated, String updated_by, Timestamp created, String created_by, String site_tag, String site_func) throws SQLException
    {
    	 ExSITE oSITE = new ExSITE(connection);
        if (oSITE.insert(name, url, last_updated, updated_by, created, created_by, site_tag, site_func))
        {
            records.addElement(oSITE);
            return true;
        } 
        return false;
    }     
}
