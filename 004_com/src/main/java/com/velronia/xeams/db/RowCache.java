/*
 * Loads query results into an in-memory Vector of CachedRecord objects and walks them with a
 * cursor index. loadAll or loadWhere must run first: until then rows is null, getCount returns -1
 * and the move methods return false. Each load replaces the whole list and resets position to 0,
 * and addRow appends to the list only after the database insert succeeds.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class RowCache {

	protected Connection 			  connection;
	protected int position;
	protected final boolean enabled = true;
	
	protected Vector rows;

	
	
	public int getCount(){
		if( rows==null ) return -1;
		else return rows.size();
	}
	public int loadAll() throws SQLException{
		return loadWhere("");
	}
	public int loadWhere( String criteria ) throws SQLException{
		Statement statement 	= null;
		ResultSet resultSet 	= null;
		String query = null;
		
		query = unnamed.StringDecoder.decode("");
		// A blank or whitespace-only criteria leaves the base query unfiltered; any other text is
		// appended exactly as given.
		if( criteria.trim().length() > 0 )
			query+=unnamed.StringDecoder.decode("")+criteria;
		
		try {
			// Get the list of records from the database
			statement = connection.createStatement();
			resultSet = statement.executeQuery( query );
			
			// Starts with room for 100 records and grows by 100 each time it fills.
			rows = new Vector(100, 100);
			while (resultSet.next()) {
				CachedRecord instance = new CachedRecord( connection );
				instance.loadFrom(resultSet);
				rows.addElement(instance);
			}
		
		} catch (SQLException sqlException) {
			// The exception is rethrown, so a failed load never reaches the position reset below.
			throw sqlException;
		} finally {
			try { if(statement!=null) statement.close(); } catch (SQLException s) {}
			try { if(resultSet!=null) resultSet.close(); } catch (SQLException s) {}
		}
		
		position = 0;
		return rows.size();
	}

	public CachedRecord getCurrent() {
		if( rows==null ) return null;
		// Reads the record at the cursor without moving it.
		return ( CachedRecord )rows.elementAt(position);
	}

	
	public boolean addRow(
		String	guid,
		Integer	userId,
		Integer	sourceId,
		String	scope,
		String	spellings,
		Integer	position,
		Timestamp	modifiedAt,
		Integer	modifiedById
		
	) throws SQLException {
		CachedRecord instance = new CachedRecord(connection);
		if( instance.insert(
				guid,
				userId,
				sourceId,
				scope,
				spellings,
				position,
				modifiedAt,
				modifiedById
				)  ){
				// The new record joins the cache only after CachedRecord.insert reports success.
				rows.addElement(instance);
				return true;
				
		}
		
		// If it could not add it in the database, then do not add to local cache
		return false;
		
	}
	
	public boolean movePrevious() {
		if( rows==null ) return false;
		if (position > 0){
			position--;
			return true;
		}
		return false;
	}
	public boolean moveNext() {
		if (rows == null) return false;
		// Stops at the last index: with 3 rows, position goes 0, 1, 2, and the next call returns
		// false.
		if (position < rows.size() - 1) {
			position++;
			return true;
		}
		return false;
	}
	public boolean moveLast(){
		if (rows == null) return false;
		position = rows.size() - 1;
		return true;
	}
	public RowCache( Connection connection ){
		this.connection = connection;
	}
	public boolean moveFirst() {
		if( rows==null ) return false;
		position = 0;
		return true;
	}

}
