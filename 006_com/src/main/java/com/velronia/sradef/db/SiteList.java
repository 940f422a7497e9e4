/*
 * Keeps the ExSITE rows returned by a query in a typed in-memory list with a cursor index.
 * loadSites or reload must run first. Until then the list is null, so the moves return false,
 * current returns null and size returns -1.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringDecoder;

public class SiteList{
	protected Vector<ExSITE> sites;
	protected final boolean scrollable = true;
	protected int index;
	protected Connection connection;
	/**
	 * Loads with no filter, so only the decoded base query runs.
	 */
	public int reload() throws SQLException{
		return this.loadSites("");
	} 
	/**
	 * Needs a prior load, because the new site is appended to the loaded list only when its insert
	 * returns true.
	 */
	public boolean addSite
		(String LOGINDATAURL,
		String LOGOUTDATAURL,
		Timestamp CTIME, 
		String CUSER, 
		Timestamp UPTIME, 
		String UPUSER, 
		String USERNAME, 
		String PASSWORD
	)
		throws SQLException
	{
		ExSITE site = new ExSITE(connection);
		if (!site.insert(
			LOGINDATAURL,
			LOGOUTDATAURL,
			CTIME, 
			CUSER, 
			UPTIME, 
			UPUSER, 
			USERNAME, 
			PASSWORD)
		){
			return false;
		}else{
			sites.addElement(site);
			return true;
		}
	}
	public SiteList(Connection connection){
		this.connection = connection;
	}
	public boolean next(){
		if (sites == null) return false;
		// Stops at the last element. With 2 rows and index 1 this returns false and the index
		// stays 1.
		if (index < sites.size()-1){
			index++;
			return true;
		}else{
			return false;
		}
	}
	public boolean previous(){
		if (sites == null) return false;
		// Stops at the first element and returns false at index 0.
		if (index >0){
			index--;
			return true;
		}else{
			return false;
		}
	}
	public ExSITE current(){
		if (sites == null) return null;
		return (ExSITE)sites.elementAt(index);
	}
	public int size(){
		if (sites== null) return -1;
		return sites.size();
	}
	public boolean first(){
		if (sites== null) return false;
		index = 0;
		return true;
	}
	public boolean last(){
		if (sites== null) return false;
		// On an empty list this sets the index to -1, so a following current call has no element
		// to return.
		index = sites.size()-1;
		return true;
	}
	
	/**
	 * Non-blank where text is appended after a decoded fragment. Each load builds a new list,
	 * resets the cursor to 0 and returns the row count.
	 */
	public int loadSites(String where) throws SQLException{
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
			// Created only after the query succeeds, so a failure keeps the earlier list.
			sites = new Vector<ExSITE>(100, 100);
			while (rs.next()){
				ExSITE ar = new ExSITE(connection);
				ar.fillFromResultSet(rs);
				sites.addElement(ar);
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
		return sites.size();
	}
}
