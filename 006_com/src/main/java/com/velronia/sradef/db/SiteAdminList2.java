/*
 * Holds the ExSITEADMIN rows returned by one query in a Vector, with position as the cursor shared
 * by getCurrent and the move methods. A load through loadWhere or loadAll has to come first; it
 * rebuilds items and puts position back at 0, and before it count gives -1 and the navigation
 * methods return false.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class SiteAdminList2{

	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;
	protected Vector items;

	
	public ExSITEADMIN getCurrent(){
		if(items == null)
			return(null);

		return ( (ExSITEADMIN) items.elementAt(position) );
	}

	
	public boolean moveNext(){
		if(items == null)
			return(false);

		if(position < (items.size() - 1)){
			position++;
			return(true);
		}
		else
			return(false);
	}

	
	/**
	 * On an empty list this sets position to -1 yet still returns true, so a following getCurrent
	 * would throw; with 4 rows it lands on index 3.
	 */
	public boolean moveLast(){
		if(items == null)
			return(false);

		position = items.size() - 1;

		return(true);
	}

	
	public SiteAdminList2(Connection conn){
		connection = conn;
	}

	
	public int loadAll() throws SQLException{
		return ( loadWhere("") );
	}

	
	public boolean moveFirst(){
		if(items == null)
			return(false);

		position = 0;

		return(true);
	}

	
	public int count(){

		if(items == null)
			return(-1);
		else
			return( items.size() );
	}

	
	/**
	 * Hands the insert to a new ExSITEADMIN on the shared connection and keeps it in the list only
	 * when the insert reports success; items must already exist from a load.
	 */
	public boolean addRecord(String siteName,String login,String password,Integer accessLevel,Timestamp createdon)
								throws SQLException{

		ExSITEADMIN k = new ExSITEADMIN(connection);
		if( k.insert(siteName,login,password,accessLevel,createdon) ){
			items.addElement(k);
			return true;
		}
		return false;
	}

	
	public int loadWhere(String where) throws SQLException{
		Statement s = null;
		ResultSet rs = null;
		String sSQL;

		// Generate the SQL statement
		sSQL = unnamed.StringDecoder.decode("");

		// Append the WHERE clause
		if (where.trim().length() > 0) {
			sSQL += unnamed.StringDecoder.decode("") + where;
		}

		try {
			// Do the initial setup
			s = connection.createStatement();
			// If the query itself throws, items keeps its earlier contents and position is not
			// reset; the finally block closes the statement and ignores any errors from closing.
			rs = s.executeQuery(sSQL);
			items = new Vector(100, 100);

			while(rs.next()){
				// Create a new item
				ExSITEADMIN n = new ExSITEADMIN(connection);
				// Fill it from the ResultSet
				n.fillFromResultSet(rs);
				// Add it to the list
				items.addElement(n);
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				// Clean up
				if (s != null) {s.close();}
				if (rs != null) {rs.close();}
			}
			catch (SQLException e2) {
				// Some error occurred while closing
			}
		}

		//  Point to the first record in the RecordSet.
		position = 0;

		return(items.size());
	}

	
	public boolean movePrevious(){
		if(items == null)
			return(false);

		if(position > 0){
			position--;
			return(true);
		}
		else
			return(false);
	}
}
