package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
* Instances of this class represent a collection of table ADMINPREF
* records whose primary keys meet some criteria (usually enforced
* through the <code>loadWhere</code> method).
*
* Access to the collection is serial, so the current item is
* understood.
**/

public class AdminPrefList{
	protected final boolean enabled = true;
	protected Connection connection;
	protected int position;
	protected Vector items;

	

	
	public boolean addRecord(Integer intSAID,String prefName,String prefVal)
								throws SQLException{

		ExADMINPREF k = new ExADMINPREF(connection);

		if(k.insert(intSAID,prefName,prefVal)){
			items.addElement(k);
			return true;
		}

		return false;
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

	
	public ExADMINPREF getCurrent(){
		if(items == null)
			return(null);

		return ( (ExADMINPREF) items.elementAt(position) );
	}

	
	public AdminPrefList(Connection conn){
		connection = conn;
	}

	
	public int loadWhere(String where) throws SQLException{
		Statement s = null;
		ResultSet rs = null;
		String sSQL;

		// Generate the SQL statement
		sSQL = unnamed.StringDecoder.decode("");

		// Append the WHERE clause
		if (where.trim().length() > 0) {
			String whereClause = unnamed.StringDecoder.decode("") + where;
			sSQL += whereClause;
		}

		try {
			// Do the initial setup
			s = connection.createStatement();
			rs = s.executeQuery(sSQL);
			items = new Vector(100, 100);

			while (rs.next()) {
				// Create a new item
				ExADMINPREF n = new ExADMINPREF(connection);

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

	
	public int loadAll() throws SQLException{
		return ( loadWhere("") );
	}

	
	public boolean moveLast(){
		if(items == null)
			return(false);

		position = items.size() - 1;

		return(true);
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
}
