package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

/**
 * Database view of business object: SITEADMIN
 *
 */

public class DaoSITEADMIN  extends VOSITEADMIN 
{
	/* Internal Database Connection Object */
	protected Connection dbConn;
	/* Validation Flag */
	protected boolean valid;

	/* Read Only Option */
	protected boolean readOnly;

	/* Shared SQL Strings */
	protected String insertSQLString = null;
	protected String selectSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	/* Empty Constructor -- Read Only */
	public DaoSITEADMIN()
	{
		dbConn = null;
		readOnly = true;
		super.dirty = false;		
		valid = false;
	}
	/* Full Constructor */
	public DaoSITEADMIN(Connection aConn)
	{
		dbConn = aConn;
		readOnly = false;
		super.dirty = false;		
		valid = false;
	}

	// -------------------------------------------------------
	// I N S E R T    S T A T E M E N T
	// -------------------------------------------------------

	/* INSERT SQL String -- override for custom strings */
	protected String getInsertString()
	{
		StringBuffer ans = new StringBuffer(512);
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		return ans.toString();
	}

	/* 
	 * Sets the attributes and inserts the record
	 */
	public boolean insert(String pSITENAME, String pLOGIN, String pPASSWORD, Integer pACCESSLEVEL, java.sql.Timestamp pCREATEDON) throws java.sql.SQLException
	{
		SITENAME = pSITENAME;
		LOGIN = pLOGIN;
		PASSWORD = pPASSWORD;
		ACCESSLEVEL = pACCESSLEVEL;
		CREATEDON = pCREATEDON;
		return insert();
	}

	/* 
	 * setAttributes  -- value object -> prepared statement
	 */
	public boolean insert() throws java.sql.SQLException
	{
		if (readOnly) return false;
		PreparedStatement state=null;
		if (dbConn == null) return false;
		try {
			// set auto commit false
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) insertSQLString = getInsertString();
			state = dbConn.prepareStatement(insertSQLString);
			if (SITENAME == null) {
				state.setNull(1, Types.VARCHAR);
			} else {
				state.setString(1, SITENAME);
			}
			if (LOGIN == null) {
				state.setNull(2, Types.VARCHAR);
			} else {
				state.setString(2, LOGIN);
			}
			if (PASSWORD == null) {
				state.setNull(3, Types.VARCHAR);
			} else {
				state.setString(3, PASSWORD);
			}
			if (ACCESSLEVEL == null) {
				state.setNull(4, Types.INTEGER);
			} else {
				state.setInt(4, ACCESSLEVEL.intValue());
			}
			if (CREATEDON == null) {
				state.setNull(5, Types.TIMESTAMP);
			} else {
				state.setTimestamp(5, CREATEDON);
			}
			state.executeUpdate();
			state.close();
			// data validation
			valid = true;
			dirty = false;
			// fetch back the new record's primary key values
			java.sql.Statement stg;
			String query;
			java.sql.ResultSet rs;
			query = StringDecoder.decode(""); 
			stg = dbConn.createStatement();
			rs = stg.executeQuery(query);
			if (rs.next()) {
				SAID = new Integer(rs.getInt(1));
			}
			rs.close();
			stg.close();
			// rollback key
			org_SAID = SAID; 
			dbConn.commit();
			dbConn.setAutoCommit(true);
		} catch (SQLException e) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		} finally {
			try 
			{
				if (state != null) state.close();
			} catch (SQLException ign) {}
		}
		return true;
	}

	// -------------------------------------------------------
	// P O S T    S T A T E M E N T
	// -------------------------------------------------------

	/* Get update SQL String */
	protected String getUpdateString()
	{
		StringBuffer ans = new StringBuffer(512);
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		return ans.toString();
	}

	/* 
	 * setAttributes  -- value object -> prepared statement
	 */
	public boolean post() throws java.sql.SQLException
	{
		if (readOnly) return false;
		PreparedStatement state=null;
		if (dbConn == null) return false;
		if (updateSQLString == null) updateSQLString = getUpdateString();
		try {
			state = dbConn.prepareStatement(updateSQLString);
			if (SITENAME == null) {
				state.setNull(1, Types.VARCHAR);
			} else {
				state.setString(1, SITENAME);
			}
			if (LOGIN == null) {
				state.setNull(2, Types.VARCHAR);
			} else {
				state.setString(2, LOGIN);
			}
			if (PASSWORD == null) {
				state.setNull(3, Types.VARCHAR);
			} else {
				state.setString(3, PASSWORD);
			}
			if (ACCESSLEVEL == null) {
				state.setNull(4, Types.INTEGER);
			} else {
				state.setInt(4, ACCESSLEVEL.intValue());
			}
			if (CREATEDON == null) {
				state.setNull(5, Types.TIMESTAMP);
			} else {
				state.setTimestamp(5, CREATEDON);
			}
			if (SAID == null) {
				state.setNull(6, Types.INTEGER);
			} else {
				state.setInt(6, org_SAID);
			}
			state.executeUpdate();
			state.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			try 
			{
				if (state != null) state.close();
			} catch (SQLException ign) {}
		}
		org_SAID = SAID; 
		// data validation
		valid = true;
		dirty = false;
		return true;
	}

	// -------------------------------------------------------
	// D E L E T E    S T A T E M E N T
	// -------------------------------------------------------

	/* Get delete SQL String */
	protected String getDeleteString()
	{
		StringBuffer ans = new StringBuffer(512);
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		return ans.toString();
	}

	/* 
	 * setAttributes  -- value object -> prepared statement
	 */
	public boolean delete() throws java.sql.SQLException
	{
		if (readOnly) return false;
		PreparedStatement state=null;
		if (dbConn == null) return false;
		if (deleteSQLString == null) deleteSQLString = getDeleteString();
		try {
			state = dbConn.prepareStatement(deleteSQLString);
			if (SAID == null) {
				state.setNull(1, Types.INTEGER);
			} else {
				state.setInt(1, SAID.intValue());
			}
			state.executeUpdate();
			state.close();
		} catch (SQLException e) {
			throw e;
		} finally {
			try 
			{
				if (state != null) state.close();
			} catch (SQLException ign) {}
		}
		valid = false;
		return true;
	}

	// -------------------------------------------------------
	// S E L E C T    S T A T E M E N T
	// -------------------------------------------------------

	/*  Get the string for fetchbypk statements */
	protected String getSelectString()
	{
		StringBuffer ans = new StringBuffer(512);
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		ans.append(StringDecoder.decode("")); 
		return ans.toString();
	}

	/*  
	 * setAttributes  -- result set -> value object 
	 */
	public void fillFromResultSet(java.sql.ResultSet rs) throws SQLException
	{
		SAID = new Integer(rs.getInt(StringDecoder.decode(""))); 
		org_SAID = SAID; 
		SITENAME = rs.getString(StringDecoder.decode("")); 
		LOGIN = rs.getString(StringDecoder.decode("")); 
		PASSWORD = rs.getString(StringDecoder.decode("")); 
		ACCESSLEVEL = new Integer(rs.getInt(StringDecoder.decode(""))); 
		CREATEDON = rs.getTimestamp(StringDecoder.decode("")); 
	}

	/*
	 * Load from primary key 
	 */
	public boolean fetchByPk(Integer pk) throws SQLException
	{
		if (readOnly) return false;
		PreparedStatement state=null;
		ResultSet rs = null;
		boolean ans = false;
		if (dbConn == null) return false;
		if (selectSQLString == null) selectSQLString = getSelectString();
		try 
		{
			state = dbConn.prepareStatement(selectSQLString);
			if (pk == null) {
				state.setNull(1, Types.INTEGER);
			} else {
				state.setInt(1, pk.intValue());
			}
			rs = state.executeQuery();
			// get the values from the database
			if (rs.next()) 
			{
				fillFromResultSet(rs); // ...use the resultset to fill the object...
				ans = true;
			}
		}
		catch (SQLException e) 
		{
			valid = false;
			dirty = false;
			throw e;
		}
		finally 
		{
			try 
			{
				if (rs != null) rs.close();
				if (state != null) state.close();
			} catch (SQLException ign) {}
		}
		valid = true;
		dirty = false;
		return ans;
	}

	/*
	 * Is this business object dirty?
	 */
	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	/*
	 * is this object valid?
	 */
	public boolean isValid()
	{
		return valid;
	}
}
