/*
 * Keeps the ExCATEGORY rows returned by a query in memory and moves a cursor index over them.
 * loadCategories or reload must run first. Before that the list is null, so the moves return
 * false, current returns null and size returns -1.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

public class CategoryList {
	protected Vector categories;
	protected final boolean scrollable = true;
	protected int index;
	protected Connection connection;
	public int reload() throws SQLException{
		return this.loadCategories("");
	} 
	/**
	 * Needs a prior load, because a successful insert is appended to the loaded list. A failed
	 * insert leaves the list unchanged.
	 */
	public boolean addCategory
		(Integer PID, 
		String PNAME, 
		String PVALUE, 
		String CANDU
	)
		throws SQLException
	{
		ExCATEGORY category = new ExCATEGORY(connection);
		if (!category.insert(
			PID, 
			PNAME, 
			PVALUE, 
			CANDU)
		){
			return false;
		}else{
			categories.addElement(category);
			return true;
		}
	}
	public CategoryList(Connection connection){
		this.connection = connection;
	}
	public boolean moveToNext(){
		if (categories == null) return false;
		// Stops at the last element. With 3 rows and index 2 this returns false and the index
		// stays 2.
		if (index < categories.size()-1){
			index++;
			return true;
		}else{
			return false;
		}
	}
	public boolean movePrevious(){
		if (categories== null) return false;
		if (index >0){
			index--;
			return true;
		}else{
			return false;
		}
	}
	public ExCATEGORY current(){
		if (categories== null) return null;
		return (ExCATEGORY)categories.elementAt(index);
	}
	public int size(){
		if (categories== null) return -1;
		return categories.size();
	}
	public boolean first(){
		if (categories== null) return false;
		index = 0;
		return true;
	}
	public boolean last(){
		if (categories== null) return false;
		// On an empty list this sets the index to -1.
		index = categories.size()-1;
		return true;
	}
	
	/**
	 * Non-blank where text is appended after a decoded fragment. Each load replaces the list,
	 * resets the cursor to 0 and returns the row count.
	 */
	public int loadCategories(String where) throws SQLException{
		String sql;
		Statement stmt = null;
		ResultSet rs = null;
		sql = StringDecoder.decode("");
		if (where.trim().length() > 0){
			sql += StringDecoder.decode("")  + where;
		}
		try{
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			// The list is created only after the query runs, so a failing query leaves the
			// previous list in place.
			categories = new Vector(100, 100);
			while (rs.next()){
				ExCATEGORY ar = new ExCATEGORY(connection);
				ar.fillFromResultSet(rs);
				categories.addElement(ar);
			} 
		}catch(SQLException e){
			throw e;
		}finally{
			try{ 
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
			}catch(SQLException s){}
		}
		index = 0;
		return categories.size();
	}
}
