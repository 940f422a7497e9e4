package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Cursor over the records of SYNUSERS.
 */
public class SynusersCursor
{
	protected Connection connection;

	protected int position;

	protected final boolean active = true;

	protected Vector<ExSynusers> rows;

	/**
	 * Moves one record back in this result set.
	 * @return
	 */
	public boolean movePrevious( )
	{
		if ( rows == null )
			return false;

		if ( position > 0 )
		{
			position--;
			return true;
		}
		return false;
	}

	/**
	 * Creates a cursor on the given connection.
	 * @param connection
	 */
	public SynusersCursor( Connection connection )
	{
		this.connection = connection;
	}


	/**
	 * Adds a new record to the database.
	 * @param USERNAME 
	 * @param PASSWORD 
	 * @param FIRSTNAME 
	 * @param LASTNAME 
	 * @param EMAIL 
	 * @param DEPARTMENT 
	 * @param QUOTATYPE 
	 * @param MAXFILES 
	 * @param CREATEDDATE 
	 * @param COMMENTS 
	 * @param STATUS 
	 * @param ACCESSLEVEL 
	 * @param QUOTA 
	 * @param TIMEZONE 
	 * @param FLAGS 
	 */
    public boolean addRecord( String USERNAME,
                              String PASSWORD,
                              String FIRSTNAME,
                              String LASTNAME,
                              String EMAIL,
                              String DEPARTMENT,
                              Integer QUOTATYPE,
                              Integer MAXFILES,
                              Timestamp CREATEDDATE,
                              String COMMENTS,
                              String STATUS,
                              Integer ACCESSLEVEL,
                              Long QUOTA,
                              String TIMEZONE,
                              Integer FLAGS ) throws SQLException
    {
    	ExSynusers obj = new ExSynusers( connection );

		if ( obj.insert( USERNAME,
						PASSWORD,
						FIRSTNAME,
						LASTNAME,
						EMAIL,
						DEPARTMENT,
						QUOTATYPE,
						MAXFILES,
						CREATEDDATE,
						COMMENTS,
						STATUS,
						ACCESSLEVEL,
						QUOTA,
						TIMEZONE,
						FLAGS ) )
		{
			rows.addElement( obj );
			return true;
		}
		return false;
    }


	/**
	 * Moves to the first position of this result set.
	 * @return
	 */
	public boolean moveFirst( )
	{
		if ( rows == null )
			return false;

		position = 0;
		return true;
	}



	/**
	 * Loads all the objects for SYNUSER
	 * @return
	 * @throws SQLException
	 */
	public int loadAll( ) throws SQLException
	{
		return query( "" );
	}


	/**
	 * Moves to the next record in this result set
	 * @return
	 */
	public boolean moveNext( )
	{
		if ( rows == null )
			return false;

		if ( position < rows.size( ) - 1 )
		{
			position++;
			return true;
		}
		return false;
	}

	/**
	 * Run a select statement with the where clause. Also, populates the data in this object.
	 * @param whereClause
	 * @return
	 * @throws SQLException
	 */
	public int query( String whereClause ) throws SQLException
	{
		Statement st = null;
		ResultSet rs = null;

		DaoSynusers dao = new DaoSynusers( connection );

		String table = dao.getTableName( );

		String value = dao.doesAlteredFieldExist( ) ? StringDecoder.decode( "" ) : "";
		
		value = StringDecoder.decode( "" ) + value + StringDecoder.decode( "" ) + table ;

		if ( whereClause.trim( ).length( ) > 0 )
			value += StringDecoder.decode( "" ) + whereClause;

		try
		{
			st = connection.createStatement( );
			rs = st.executeQuery( value );

			rows = new Vector<ExSynusers>( 100,100 );

			while( rs.next( ) )
			{
				ExSynusers obj = new ExSynusers( connection );
				obj.fillFromResultSet( rs );
				rows.addElement( obj );
			}
		}
		finally
		{
			try
			{
				if ( st != null )
					st.close( );
			
				if ( rs != null )
					rs.close( );
			}
			catch ( SQLException e )
			{
				// Not worried about it.
			}
		}
		position = 0;
		return rows.size( );
	}

	
	/**
	 * Returns the number of elements in the list of records.
	 * @return -1 if this object is not valid.
	 */
	public int count( )
	{
		if ( rows == null )
			return -1;

		return rows.size( );
	}

	/**
	 * Moves to the last record in this set.
	 * @return
	 */
	public boolean moveLast( )
	{
		if ( rows == null )
			return false;

		position = rows.size( ) - 1;
		return true;
	}


	/**
	 * Returns the current object in the list
	 * @return
	 */
	public ExSynusers getCurrent( )
	{
		if ( rows == null )
			return null;

		return rows.elementAt( position );
	}

}
