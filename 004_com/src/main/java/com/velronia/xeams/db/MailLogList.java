/*
 * Keeps an in-memory Vector of ExMAILLOG records, filled by loadWhere or loadAll or extended by
 * addEntry, and walks it with a cursor held in position. Until a load runs, entries is null:
 * getCount returns -1, the move methods return false and getCurrent returns null.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class MailLogList
{
    protected Connection connection;
    protected Vector entries;
    protected final boolean active = true;
    protected int position;
	
    public MailLogList(Connection connection)
    {
        this.connection = connection;
    }
    
    public int getCount()
    {
        if (this.entries == null)
            return -1;
        else return this.entries.size();
    }

    /**
     * Keeps the new ExMAILLOG only when its insert reports success; entries must already exist
     * from a load, since this method does not create the Vector.
     */
    public boolean addEntry(Integer id, Timestamp ts, String subj, Integer ptr,
            String remote, Integer li, Integer fId, String marker, String rule, Integer size)

    throws SQLException
    {
        ExMAILLOG mail = new ExMAILLOG(this.connection);

        if (mail.insert(id, ts, subj, ptr, remote, li, fId, marker, rule, size))
        {
            this.entries.addElement(mail);
            return true;
        }
        else return false;
    }
    
    /**
     * 
     * @param whereClause clause appended to the query when not blank
     */
    public int loadWhere(String whereClause) throws SQLException
    {
        Statement statement = null;
        ResultSet resultSet = null;

        String query;
        query = StringDecoder.decode("");

        // whereClause must not be null; blank text leaves the query unfiltered, which is how
        // loadAll reads every row.
        if (whereClause.trim().length() > 0)
            query += StringDecoder.decode("") + whereClause;

        try
        {
            statement = this.connection.createStatement();
            resultSet = statement.executeQuery(query);

            // entries is replaced only once the query has run, so a query that fails to execute
            // leaves the previous list and cursor in place.
            this.entries = new Vector(100, 100);
            while (resultSet.next())
            {
                ExMAILLOG thisRecord = new ExMAILLOG(this.connection);
                thisRecord.fillFromResultSet(resultSet);
                this.entries.addElement(thisRecord);
            }
        }
        catch (SQLException sqlEx)
        {
            throw sqlEx;
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();

                if (resultSet != null)
                    resultSet.close();
            }
            catch (SQLException sqlEx2)
            {
            }
        }
        
        // Each load puts the cursor on the first record; on an empty result there is none, and
        // getCurrent would then throw from Vector.elementAt.
        this.position = 0;
        return this.entries.size();

    }

    public int loadAll() throws SQLException
    {
        return loadWhere("");
    }
    
	public boolean moveNext()
	{
		if (this.entries == null) return false;
		
		// Stops on the last index: with 3 entries position goes 0, 1, 2, and the next call returns
		// false without moving.
		if(this.position < this.entries.size()-1)
		{
			this.position++;
			return true;
		}
		return false;
	}
	
	public boolean movePrevious()
	{
		if (this.entries == null) return false;
		
		if(this.position > 0)
		{
			this.position--;
			return true;
		}
		return false;
	}

	public ExMAILLOG getCurrent()
	{
		if (this.entries == null) return null;
		
		return (ExMAILLOG)this.entries.elementAt(this.position);
	}

	public boolean moveFirst()
	{
		if (this.entries == null) return false;
		
		this.position = 0;
		return true;
	}
	
	public boolean moveLast()
	{
		if (this.entries == null) return false;
		
		this.position = this.entries.size() - 1;
		return true;
	}
	
	
    
}
