/*
 * Reads ExMAPCATEGORY rows into a Vector through load and exposes them through a cursor that the
 * move methods reposition and current returns. Before any load, items is null, making size -1,
 * every move false and current null. addCategory inserts a category with its parent key, title,
 * sort order, URL and description, then appends it, so load must come first.
 */
package com.velronia.sradef.db;

import java.util.Vector;

/**
 * Loads ExMAPCATEGORY rows and walks through them with a cursor.
 */


public class MapCategoryList {
	/**
	 * Null until loaded, then replaced by a new Vector on each load, so categories appended by
	 * addCategory are lost on reload.
	 */
	protected Vector items = null;
	protected java.sql.Connection connection = null;
	/**
	 * load sets it back to 0; on an empty result moveLast makes it -1 and current then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int position = 0;
	protected final boolean ready = true;

	public MapCategoryList( java.sql.Connection connection ) {
		this.connection = connection;
	}

	public int size() {
		if( items == null ) return -1;
		return items.size();
	}

	public boolean movePrevious() {
		if( items == null ) return false;
		if( position > 0 ) {
			position = position - 1;
			return true;
		}
		return false;
	}

	public boolean moveLast() {
		if( items == null ) return false;
		position = items.size() - 1;
		return true;
	}

	public boolean addCategory( String categoryname, Integer categoryparentkey, String categorytitle, Integer categorysortorder, String categoryurl, String categorydescription ) throws java.sql.SQLException {
		ExMAPCATEGORY $ExMAPCATEGORY = new ExMAPCATEGORY( connection );
		// The category is kept in memory only if insert returns true; on false the list and cursor
		// are unchanged.
		if( $ExMAPCATEGORY.insert( categoryname, categoryparentkey, categorytitle, categorysortorder, categoryurl, categorydescription ) ) {
			items.addElement( $ExMAPCATEGORY );
			return true;
		}
		return false;
	}

	public int loadAll() throws java.sql.SQLException {
		return load( "" );
	}

	public int load( String where ) throws java.sql.SQLException {
		java.sql.Statement select = null;
		ExMAPCATEGORY $ExMAPCATEGORY = null;
		java.sql.ResultSet rs = null;

		// modify SQL statement if any restrictions are specified
		String selectStr = unnamed.StringDecoder.xorDecode( "" );
		// For example, load("  ") behaves like loadAll, while any other text is appended to the
		// query untrimmed as raw SQL.
		if( where.trim().length() > 0 ) {
			selectStr += unnamed.StringDecoder.xorDecode( "" ) + where;
		}
		try {
			select = connection.createStatement();
			rs = select.executeQuery( selectStr );
			// Assigned only after executeQuery returns, so a query failure keeps the earlier items
			// and position.
			items = new Vector( 100, 100 );
			while( rs.next() ) {
				$ExMAPCATEGORY = new ExMAPCATEGORY( connection );
				$ExMAPCATEGORY.fillFromResultSet( rs );
				items.addElement( $ExMAPCATEGORY );
			}
		}
		finally {
			// Errors while closing are caught and ignored, so an exception from the query or from
			// fillFromResultSet is what reaches the caller.
			try { if( select != null ) { select.close(); } if( rs != null ) { rs.close(); } } catch ( java.sql.SQLException ex ) { ; }
		}
		position = 0;
		return items.size();
	}

	public ExMAPCATEGORY current() {
		if( items == null ) return null;
		return (ExMAPCATEGORY)items.elementAt( position );
	}

	public boolean moveNext() {
		if( items == null ) return false;
		if( position < items.size() - 1 ) {
			position = position + 1;
			return true;
		}
		return false;
	}

	public boolean moveFirst() {
		if( items == null ) return false;
		position = 0;
		return true;
	}
}
