/*
 * Reads and writes one row keyed by ABSPATH, using prepared statements on a JDBC connection whose
 * text is built lazily. fetchByPk and fillFromResultSet copy columns into the inherited fields and
 * remember the loaded key in org_ABSPATH. post updates the row found by that remembered key,
 * insert adds a row from the current fields, and delete removes the row matching the current
 * ABSPATH. Successful writes clear dirty and maintain valid. Without a connection, or when built
 * read-only, post, insert, delete and fetchByPk each return false without touching the database.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class DaoDELRET extends com.velronia.syncrify.db.VODELRET
{
	/**
	 * Statement texts are built on first use and reused for the life of the object.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected Connection dbConn = null;
	protected boolean readOnly = true;
	protected boolean valid;

	/**
	 * Without a connection the object is read-only, so its database methods all return false.
	 */
	public DaoDELRET()
	{
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	public DaoDELRET(Connection conn)
	{
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public boolean post() throws java.sql.SQLException
	{
		// if read only, just get out quite. that is not an exception
		if( readOnly )
			return false;

		if( dbConn == null )
			return false;
			
		// Parameters 1 to 4 carry the new values and parameter 5 the key captured at load time, so
		// the row can still be found after ABSPATH was edited; org_ABSPATH moves to the new key
		// only once executeUpdate returns.
		if (updateSQLString == null)
			updateSQLString = getUpdateString();
			PreparedStatement p=null;

			try
			{
				p = dbConn.prepareStatement( updateSQLString );
				if (ABSPATH == null)
					p.setNull(1, java.sql.Types.VARCHAR);
				else
					p.setString(1, ABSPATH);
				if (INSERTIONDATE == null)
					p.setNull(2, java.sql.Types.TIMESTAMP);
				else
					p.setTimestamp(2, INSERTIONDATE);
				if (NUMDAYSTORETAIN == null)
					p.setNull(3, java.sql.Types.INTEGER);
				else
					p.setInt(3, NUMDAYSTORETAIN.intValue());
				if (LASTMODIFIED == null)
					p.setNull(4, java.sql.Types.TIMESTAMP);
				else
					p.setTimestamp(4, LASTMODIFIED);
				if (ABSPATH == null)
					p.setNull(5, java.sql.Types.VARCHAR);
				else
					p.setString(5, org_ABSPATH);
				p.executeUpdate();

			}
			finally
			{
				// Close failures are ignored so that an error from the statement itself, if any,
				// is the one that propagates.
				try
				{
					if( p != null) p.close(); p = null;
				}
				catch( SQLException e )
				{
				}
			}

		org_ABSPATH = ABSPATH;
		valid = true;
		dirty = false;

		return true;
	}

	public boolean insert() throws java.sql.SQLException
	{
		// if read only, just get out quite. that is not an exception
		if( readOnly )
			return false;

		if( dbConn == null )
			return false;
			
		if (insertSQLString == null)
			insertSQLString = getInsertString();
			PreparedStatement p=null;

			try
			{
				p = dbConn.prepareStatement( insertSQLString );
				if (ABSPATH == null)
					p.setNull(1, java.sql.Types.VARCHAR);
				else
					p.setString(1, ABSPATH);
				if (INSERTIONDATE == null)
					p.setNull(2, java.sql.Types.TIMESTAMP);
				else
					p.setTimestamp(2, INSERTIONDATE);
				if (NUMDAYSTORETAIN == null)
					p.setNull(3, java.sql.Types.INTEGER);
				else
					p.setInt(3, NUMDAYSTORETAIN.intValue());
				if (LASTMODIFIED == null)
					p.setNull(4, java.sql.Types.TIMESTAMP);
				else
					p.setTimestamp(4, LASTMODIFIED);
				p.executeUpdate();

			}
			finally
			{
				try
				{
					if( p != null) p.close(); p = null;
				}
				catch( SQLException e )
				{
				}
			}

		// After a successful insert the current key becomes the original key, so a following post
		// targets this new row.
		valid = true;
		dirty = false;
		org_ABSPATH = ABSPATH;

		return true;
	}

	public boolean insert(String pABSPATH, java.sql.Timestamp pINSERTIONDATE, Integer pNUMDAYSTORETAIN, java.sql.Timestamp pLASTMODIFIED) throws java.sql.SQLException
	{
		ABSPATH = pABSPATH; 
		INSERTIONDATE = pINSERTIONDATE; 
		NUMDAYSTORETAIN = pNUMDAYSTORETAIN; 
		LASTMODIFIED = pLASTMODIFIED; 
		return insert();
	}

	public boolean delete() throws java.sql.SQLException
	{
		// if read only, just get out quite. that is not an exception
		if( readOnly )
			return false;

		if( dbConn == null )
			return false;
			
		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();
			PreparedStatement p=null;

			try
			{
				// Binds the current ABSPATH, not org_ABSPATH, and afterwards clears valid but
				// leaves dirty as it was.
				p = dbConn.prepareStatement( deleteSQLString );
				if (ABSPATH == null)
					p.setNull(1, java.sql.Types.VARCHAR);
				else
					p.setString(1, ABSPATH);
				p.executeUpdate();

			}
			finally
			{
				try
				{
					if( p != null) p.close(); p = null;
				}
				catch( SQLException e )
				{
				}
			}

		valid = false;

		return true;
	}

	public boolean isValid()
	{
			return valid;
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	public boolean fetchByPk( String  pABSPATH ) throws java.sql.SQLException
	{
		// if read only, just get out quite. that is not an exception
		if( readOnly )
			return false;

		if( dbConn == null )
			return false;

		if (selectSQLString == null)
			selectSQLString = getSelectString();

		PreparedStatement p=null;
		ResultSet rs=null;
		boolean result = false;

		try
		{
			p = dbConn.prepareStatement( selectSQLString );
			if (pABSPATH == null)
				p.setNull(1, java.sql.Types.VARCHAR);
			else
				p.setString(1, pABSPATH);

			rs = p.executeQuery();

			if( rs.next())
			{
				fillFromResultSet(rs);
				result = true;	
			}
		}
		catch (SQLException sqlE)
		{
			// On a database error the state flags are cleared before the exception is rethrown.
			valid = false;
			dirty = false;
			throw sqlE;
		}
		finally
		{
			try
			{
				if( rs != null) rs.close(); rs = null; 
				if( p != null) p.close(); p = null;
			}
			catch( SQLException e )
			{
			}
		}

		// valid is set even when no row matched; only the return value tells whether one was
		// found.
		valid = true;
		dirty = false;

	return( result );
	}

	public void fillFromResultSet( java.sql.ResultSet rs ) throws java.sql.SQLException
	{
			super.ABSPATH = rs.getString(StringDecoder.decode(""));
			// The loaded key is captured so that post can locate this row later.
			org_ABSPATH = ABSPATH;
			super.INSERTIONDATE = rs.getTimestamp(StringDecoder.decode(""));
			// getInt yields 0 for SQL NULL, so a null column becomes 0 here rather than a null
			// Integer.
			super.NUMDAYSTORETAIN = new Integer(rs.getInt(StringDecoder.decode("")));
			super.LASTMODIFIED = rs.getTimestamp(StringDecoder.decode(""));
	}

	protected String getUpdateString()
	{
		// Joins three decoded fragments; post caches the result in updateSQLString.
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getInsertString()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getDeleteString()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	protected String getSelectString()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
}
