package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * List of snapshot records.
 * @see DbRecord
 */
public class SnapshotList
extends RecordList
{
	public SnapshotList( Connection connection )
	{
		super( connection );
	}//ENDOF constructor

	/**
	 * Loads the snapshots selected by whereSQL from the database.
	 * NOTE: This method also shifts the cursor to the top of the list.
	 * @throws SQLException
	 * @return int count of records loaded.
	 */
	public int loadAll( String whereSQL ) throws SQLException
	{
		Statement stmt	= null;
		ResultSet rs	= null;
		String query	= unnamed.b.g("") + whereSQL + "";

		try
		{
			stmt = connection.createStatement();
			rs = stmt.executeQuery( query );

			records = new Vector<Snapshot>( 100, 100 );

			/**
			 * Load the object row by row
			 */
			while ( rs.next() )
			{
				Snapshot p = new Snapshot( connection );
				p.loadFrom( rs );
				records.addElement( p );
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

		this.position = 0;

		return records.size();
	}//ENDOF method

}//ENDOF class
