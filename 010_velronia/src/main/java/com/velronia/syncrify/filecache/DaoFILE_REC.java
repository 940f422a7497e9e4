package com.velronia.syncrify.filecache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Data access object for a FILE_REC row, keyed by FILE_PATH and FILE_NAME.
 */
public class DaoFILE_REC extends VOFILE_REC
{
	protected boolean readOnly;
	
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String selectSQLString = null;
	protected String deleteSQLString = null;
	
	protected Connection dbConn = null;

	protected boolean valid;
	// -------------------------------------------------------------
	//	insert
	// -------------------------------------------------------------
	/**
	 * Inserts a new row of data using supplied parameters
	 * 
	 * @param  fILE_PATH java.lang.String
	 * @param  fILE_NAME java.lang.String
	 * @param  lMD java.lang.Long
	 * @param  sIZE java.lang.Long
	 * @param  mD5 java.lang.String
	 * @param  sTATE java.lang.Short
	 * @param  mD5_TIME java.sql.Timestamp
	 * @exception SQLException
	 * @return boolean  <code>true</code> if successful; <code>false</code> otherwise
	 */
	public boolean insert(
		String fILE_PATH,
		String fILE_NAME,
		Long lMD,
		Long sIZE,
		String mD5,
		Short sTATE,
		Timestamp mD5_TIME)
		throws SQLException
	{
		this.FILE_PATH = fILE_PATH;
		this.FILE_NAME = fILE_NAME;
		this.LMD = lMD;
		this.SIZE = sIZE;
		this.MD5 = mD5;
		this.STATE = sTATE;
		this.MD5_TIME = mD5_TIME;
			
		return insert();
	}
	// -------------------------------------------------------------
	//	update
	// -------------------------------------------------------------
	/**
	 * Updates based on values of this object. The original primary key values 
	 * of this object are used to locate the row.
	 * 
	 * @exception SQLException
	 * @return boolean  <code>true</code> if successful; <code>false</code> otherwise
	 */
	public boolean post() throws SQLException
	{
		if( readOnly )
			return false;
			
		PreparedStatement s = null;

		if( dbConn == null )
			return false;

		try
		{
			if( updateSQLString == null )
				updateSQLString = getUpdateString();
			s = dbConn.prepareStatement(updateSQLString);
			if( FILE_PATH == null )
				s.setNull(1, Types.VARCHAR);  
			else
				s.setString(1, FILE_PATH);
			if( FILE_NAME == null )
				s.setNull(2, Types.VARCHAR);  
			else
				s.setString(2, FILE_NAME);
			if( LMD == null )
				s.setNull(3, Types.BIGINT);  
			else
				s.setLong(3, LMD.longValue());
			if( SIZE == null )
				s.setNull(4, Types.BIGINT);  
			else
				s.setLong(4, SIZE.longValue());
			if( MD5 == null )
				s.setNull(5, Types.CHAR);  
			else
				s.setString(5, MD5);
			if( STATE == null )
				s.setNull(6, Types.SMALLINT);  
			else
				s.setShort(6, STATE.shortValue());
			if( MD5_TIME == null )
				s.setNull(7, Types.TIMESTAMP);  
			else
				s.setTimestamp(7, MD5_TIME);
			// The following parameters are used in the where statement
			if( FILE_PATH == null )
				s.setNull(8, Types.VARCHAR);  
			else
				s.setString(8, org_FILE_PATH);
			if( FILE_NAME == null )
				s.setNull(9, Types.VARCHAR);  
			else
				s.setString(9, org_FILE_NAME);
			s.executeUpdate();
			s.close();
		}
		catch( SQLException e )
		{
			throw e;
		}
		finally
		{
			try
			{
				if( s != null )
					s.close();
			}
			catch( SQLException e ){}
		}
		// Keep track of record status
		org_FILE_PATH = FILE_PATH;
		org_FILE_NAME = FILE_NAME;
		valid = true; 
		dirty = false;
		return true;
	}
	// -------------------------------------------------------------
	//	isDirty
	// -------------------------------------------------------------
	@Override
	public boolean isDirty()
	{
		return dirty;
	}
	// -------------------------------------------------------------
	//	insert
	// -------------------------------------------------------------
	/**
	 * Perform an insert on this object and returns <code>true</code> if 
	 * successful; <code>false</code> otherwise.
	 * 
	 * This method returns <code>false</code> if: 
	 * <ul>
	 * <li> This object is read only
	 * <li> Database connection is <code>null</code>
	 * </ul>
	 * 
	 * @return Returns <code>true</code> if successful and <code>false</code> otherwise
	 * @throws SQLException If insert statement fails
	 */
	public boolean insert() throws SQLException
	{
		if( readOnly )
			return false;

		PreparedStatement s = null;

		if( dbConn == null )
			return false;

		try
		{
			if( insertSQLString == null )
				insertSQLString = getInsertString();
			s = dbConn.prepareStatement(insertSQLString);
			if( FILE_PATH == null )
				s.setNull(1, Types.VARCHAR);  
			else
				s.setString(1, FILE_PATH);
			if( FILE_NAME == null )
				s.setNull(2, Types.VARCHAR);  
			else
				s.setString(2, FILE_NAME);
			if( LMD == null )
				s.setNull(3, Types.BIGINT);  
			else
				s.setLong(3, LMD.longValue());
			if( SIZE == null )
				s.setNull(4, Types.BIGINT);  
			else
				s.setLong(4, SIZE.longValue());
			if( MD5 == null )
				s.setNull(5, Types.CHAR);  
			else
				s.setString(5, MD5);
			if( STATE == null )
				s.setNull(6, Types.SMALLINT);  
			else
				s.setShort(6, STATE.shortValue());
			if( MD5_TIME == null )
				s.setNull(7, Types.TIMESTAMP);  
			else
				s.setTimestamp(7, MD5_TIME);
			s.executeUpdate();
			s.close();
		}
		catch( SQLException e )
		{
			throw e;
		}
		finally
		{
			try
			{
				if( s != null )
					s.close();
			}
			catch( SQLException e ){}
		}
		// Keep track of record status
		valid = true; 
		dirty = false;
		org_FILE_PATH = FILE_PATH;
		org_FILE_NAME = FILE_NAME;
		return true;
	}
	// -------------------------------------------------------------
	//	delete
	// -------------------------------------------------------------
	/**
	 * Deletes a row from the table using the primary key (FILE_PATH, FILE_NAME)
	 * 
	 * @exception SQLException
	 * @return boolean  <code>true</code> if successful; <code>false</code> otherwise
	 */
	public boolean delete() throws SQLException
	{
		// For read only objects, return false
		if( readOnly )
			return false;
		PreparedStatement s = null;

		if( dbConn == null )
			return false;

		try
		{
			if( deleteSQLString == null )
				deleteSQLString = getDeleteString();

			s = dbConn.prepareStatement(deleteSQLString);
			if( FILE_PATH == null )
				s.setNull(1, Types.VARCHAR);
			else
				s.setString(1, FILE_PATH);
			if( FILE_NAME == null )
				s.setNull(2, Types.VARCHAR);
			else
				s.setString(2, FILE_NAME);
			s.executeUpdate();
			s.close();
			valid = false; 
		}
		catch( SQLException e )
		{
			throw e;
		}
		finally
		{
			try
			{
				if( s != null )
					s.close();
			}
			catch( SQLException e ){}
		}
		return true;
	}
	// -------------------------------------------------------------
	//	fetchByPk
	// -------------------------------------------------------------
	/**
	 * Fetches record by primary key; returns true if successful; false otherwise.
	 * 
	 * @param  aFILE_PATH java.lang.String
	 * @param  aFILE_NAME java.lang.String
	 * @exception SQLException
	 * @return boolean  <code>true</code> if successful; <code>false</code> otherwise
	 */
	public boolean fetchByPk(String aFILE_PATH, String aFILE_NAME) throws SQLException
	{
		if( readOnly )
			return false;
		PreparedStatement s = null;
		ResultSet rs = null;
		boolean retval = false;

		if( dbConn == null )
			return false;

		if( selectSQLString == null )
			selectSQLString = getSelectString();

		try
		{
			s = dbConn.prepareStatement(selectSQLString);
			if( aFILE_PATH == null )
				s.setNull(1, Types.VARCHAR);  
			else
				s.setString(1, aFILE_PATH);
			if( aFILE_NAME == null )
				s.setNull(2, Types.VARCHAR);  
			else
				s.setString(2, aFILE_NAME);
			rs = s.executeQuery();
			if( rs.next() )
			{
				fillFromResultSet(rs);
				retval = true;
			}
		}
		catch( SQLException e )
		{
			valid = false; 
			dirty = false;
			throw e;
		}
		finally
		{
			try
			{
				if( rs != null )
					rs.close();
				if( s != null )
					s.close();
			}
			catch( SQLException e ){}
		}
		valid = true;
		dirty = false;
		return retval;
	}
	// -------------------------------------------------------------
	//	fillFromResultSet
	// -------------------------------------------------------------
	/**
	 * Populates members of this object from the current row of the given <code>ResultSet</code>
	 * 
	 * @exception SQLException
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException
	{
		FILE_PATH = rs.getString(StringDecoder.decode(""));
		org_FILE_PATH = FILE_PATH; 
		FILE_NAME = rs.getString(StringDecoder.decode(""));
		org_FILE_NAME = FILE_NAME; 
		LMD = new Long(rs.getLong(StringDecoder.decode("")));
		SIZE = new Long(rs.getLong(StringDecoder.decode("")));
		MD5 = rs.getString(StringDecoder.decode(""));
		STATE = new Short(rs.getShort(StringDecoder.decode("")));
		MD5_TIME = rs.getTimestamp(StringDecoder.decode(""));
	}
	// -------------------------------------------------------------
	//	isValid
	// -------------------------------------------------------------
	public boolean isValid()
	{
		return valid;
	}
	// -------------------------------------------------------------
	//	getUpdateString
	// -------------------------------------------------------------
	/**
	 * Returns SQL string to update values for this class
	 * 
	 * return A string 
	 */
	protected String getUpdateString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString(); 
	}
	// -------------------------------------------------------------
	//	getInsertString
	// -------------------------------------------------------------
	/**
	 * Returns SQL string to create row in the database for this object
	 */
	protected String getInsertString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString(); 
	}
	// -------------------------------------------------------------
	//	getSelectString
	// -------------------------------------------------------------
	/**
	 * Returns SQL string to fetch a record by its primary key
	 */
	protected String getSelectString()
	{
		StringBuffer sb = new StringBuffer(512);

		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));

		return sb.toString();
	}
	// -------------------------------------------------------------
	//	getDeleteString
	// -------------------------------------------------------------
	/**
	 * Creates SQL string based on the primary keys to delete the row from the database.
	 * 
	 * @return String  the formatted SQL string
	 */
	protected String getDeleteString()
	{
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	// -------------------------------------------------------------
	//	DaoFILE_REC
	// -------------------------------------------------------------
	/**
	 * Creates a writable instance bound to the given connection
	 * 
	 * @param  cn  database connection
	 */
	public DaoFILE_REC(Connection cn)
	{
		dbConn = cn;
		readOnly = false;
		dirty = false;
		valid = false; 
	}
	// -------------------------------------------------------------
	//	DaoFILE_REC (read-only constructor, no connection)
	// -------------------------------------------------------------
	public DaoFILE_REC()
	{
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false; 
	}

}
