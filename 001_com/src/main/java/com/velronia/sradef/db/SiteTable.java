/*
 * Loads site rows into memory as ExSITE objects and moves a cursor over them. loadWhere, or
 * loadAll with a blank filter, queries through the shared connection, rebuilds sites and puts
 * position back at 0. The move methods and getCurrent work on that list. Before any load, sites is
 * null: the moves return false, getCurrent returns null and getSize returns -1. addSite writes a
 * new row and then appends it, so a list must already be loaded.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SiteTable {
	protected Connection connection;
	
	protected final boolean enabled = true;
	protected Vector <ExSITE> sites;
	/**
	 * Cursor into sites; moveToLast on an empty list sets it to -1.
	 */
	protected int position;
	
	
	public int loadAll() throws SQLException {
		return loadWhere("");
	}
	

	/**
	 * All eight values, both password strings included, go unchanged to ExSITE.insert. The site is
	 * appended only when that call returns true.
	 */
	public boolean addSite(String siteName, String siteCategory, Timestamp createdOn, final String dbName,
			Timestamp expirationDate, String login, String password, String reEnterPassword) throws SQLException {
		ExSITE site = new ExSITE(connection);
		if (site.insert(siteName, siteCategory, createdOn, dbName, expirationDate,
				login, password, reEnterPassword)) {
			sites.addElement(site);
			return true;
		}
		return false;
		
	}

	public ExSITE getCurrent() {
		if (sites == null) return null;
		// Requires a non-empty list: elementAt throws when position is outside the list.
		return sites.elementAt(position);
	} /* getCurrent */
	
	
	public boolean moveToLast() {
		if (sites == null) return false;
		position = sites.size() - 1;
		return true;
	} /* moveToLast */
	
	
	public int loadWhere(String sqlWhere) throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;

		String sql = StringDecoder.decode(""); //$NON-NLS-1$
		// The decoded joining string and the filter are appended only when the filter has
		// non-blank text after trimming.
		if (sqlWhere.trim().length() > 0) 			
			sql += StringDecoder.decode("") + sqlWhere;	 //$NON-NLS-1$
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
			// Rebuilt only after the query runs. A query error keeps the old list; an error while
			// filling leaves a partial list with the cursor unchanged.
			sites = new Vector <ExSITE> (100, 100);
			ExSITE site = null;
			while (resultSet.next()) {
				site = new ExSITE(connection);
				site.fillFromResultSet(resultSet);
				sites.addElement(site);
			}
		} 
		catch (SQLException ex) {
			throw ex;
		}
		finally {
			// Close errors are dropped so the query's own result or exception reaches the caller.
			try {
				if (statement != null) statement.close();
				if (resultSet != null) resultSet.close();
			}
			catch (SQLException ex) {}
		}
		position = 0;
		return sites.size();
	} /* loadWhere */
	
	
	public boolean moveToPrevious() {
		if (sites == null) return false;
		if (position > 0) {
			position--;
			return true;
		}
		else
			return false;
	} /* moveToPrevious */
	
	
	public SiteTable(Connection conn) {
		connection = conn;
	} /* SiteTable(Connection) */
	
	
	
	public boolean moveToNext() {
		if (sites == null) return false;	
		if (position < sites.size() - 1) {
			position++;
			return true;
		}
		else
			return false;
	} /* moveToNext */
	
	
	public int getSize() {
		// The value -1 marks "never loaded", distinct from a load that returned 0 rows.
		if (sites == null ) return -1;
		return sites.size();
	} /* getSize */

	
	public boolean moveToFirst() {
		if (sites == null) return false;
		position = 0;
		return true;
	} /* moveToFirst */
	
	
}
