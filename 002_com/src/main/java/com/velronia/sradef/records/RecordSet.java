package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Cursor over ParsedRecord rows loaded from the database.
 */
public class RecordSet
{
	protected int index;
	protected Vector items;
	protected final boolean valid = true;
	protected Connection connection;

	/**
	 * Normal constructor
	 * @param connection Database Connection Object
	 */
	public RecordSet( Connection connection )
	{
		super();
		this.connection = connection;
	}//ENDOF constructor

	/**
	 * Adds a new record.
	 */
	public boolean add( String top, String group, String key, String pos ) throws SQLException
	{
		ParsedRecord record = new ParsedRecord( this.connection );

		if ( record.parseFields( top, group, key, pos ) )
		{
			items.addElement( record );
			return true;
		}//ENDIF

		return false;
	}//ENDOF method

	/**
	 * Loads all records.
	 * @throws SQLException
	 * @return int count of records in the table.
	 */
	public int count() throws SQLException
	{
		return load( "" );
	}//ENDOF method

	/**
	 * Load all records from the database.
	 * NOTE: This method also shifts the cursor to the top of the list.
	 * @throws SQLException
	 * @return int count of records in the table.
	 */
	public int load( String whereSQL ) throws SQLException
	{
		Statement stmt	= null;
		ResultSet rs	= null;
		String query	= unnamed.b.g("");

		/**
		 * Construct the query
		 */
		if ( whereSQL.trim().length() > 0 )     query += unnamed.b.g("") + whereSQL;

		try
		{
			stmt = this.connection.createStatement();
			rs = stmt.executeQuery( query );

			items = new Vector<ParsedRecord>( 100, 100 );

			/**
			 * Load the object row by row
			 */
			while ( rs.next() )
			{
				ParsedRecord p = new ParsedRecord( this.connection );
				p.readRow( rs );
				items.addElement( p );
			}
		}//ENDTRY
		catch ( SQLException e )
		{
			throw e;
		}//ENDCATCH
		finally
		{
			try
			{
				if ( stmt != null ) stmt.close();
				if ( rs != null ) rs.close();
			}//ENDTRY
			catch ( SQLException e ) {}
		}//ENDOF finally

		/**
		 * Place index to first record
		 */
		index = 0;

		return items.size();
	}//ENDOF method

	public ParsedRecord current()
	{
		if ( items == null ) return null;
		return (ParsedRecord)items.elementAt( index );
	}//ENDOF method

	public boolean moveToFirst()
	{
		if ( items == null ) return false;
		index = 0;
		return true;
	}//ENDOF method

	public boolean moveToLast()
	{
		if ( items == null ) return false;
		index = items.size() - 1;
		return true;
	}//ENDOF method

	public boolean moveNext()
	{
		if ( items == null ) return false;
		if ( index < ( items.size() - 1 ) )
		{
			index++;
			return true;
		}//ENDIF
		else
		{
			return false;
		}//ENDELSE
	}//ENDOF method

	public boolean movePrevious()
	{
		if ( items == null ) return false;
		if ( index > 0 )
		{
			index--;
			return true;
		}//ENDIF
		else
		{
			return false;
		}//ENDELSE
	}//ENDOF method

	/**
	 * Number of loaded records
	 * @return int record count, or -1 if nothing was loaded
	 */
	public int size()
	{
		if ( items == null ) return -1;
		return items.size();
	}//ENDOF method

}//ENDOF class
