/*
 * Maps one category row between a database connection and the fields inherited from VOCATEGORY.
 * Each of insert, post, delete and fetchByPk first gives up on a read-only instance or one without
 * a connection. Otherwise each builds its statement text on first use and caches it, binds the row
 * fields in a fixed order and executes. The fields, the dirty and valid flags and org_CATID are
 * shared state: fetchByPk, insert and post set org_CATID, and post binds it as the key of the row
 * to update.
 */
package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class DaoCATEGORY extends VOCATEGORY {
    
	/**
	 * Statement texts, each built on first use by its matching get...String method and reused for
	 * every later call on this instance.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected Connection dbConn;
	/**
	 * Set only by the constructors: true when no connection was given.
	 */
	protected boolean readOnly;
	/**
	 * True after a successful insert or post or a completed fetch, false after construction or
	 * delete.
	 */
	protected boolean valid;
	
	public boolean insert(Integer _PARENTID_,
	String _DESCRIPTION_, String _PARENTTREE_, String _SITENAME_)
			throws SQLException
	{
		PARENTID = _PARENTID_;
		DESCRIPTION = _DESCRIPTION_;
		PARENTTREE = _PARENTTREE_;
		SITENAME = _SITENAME_;
		return insert();
	}

	public boolean insert() throws SQLException
	{
		// Both guards return false without touching the database, so false can mean read-only or
		// unconnected as well as nothing done.
		if (readOnly) return false;
		if (dbConn == null) return false;
		int position = 1;
		PreparedStatement sqlInsertStatement = null;
		try
		{
			// Manual commit keeps the insert and the key lookup below in one transaction; the
			// catch rolls both back and restores auto-commit before rethrowing.
			dbConn.setAutoCommit(false);
			if (insertSQLString == null){
				insertSQLString = getInsertString();
			}
			sqlInsertStatement = dbConn.prepareStatement(insertSQLString);
			// Parameters are bound as PARENTID, DESCRIPTION, PARENTTREE, SITENAME at positions 1
			// to 4, a null field becoming SQL NULL of the matching type, so the insert text must
			// list its placeholders in this order.
			if (PARENTID == null) {sqlInsertStatement.setNull(position++,java.sql.Types.INTEGER);} else { sqlInsertStatement.setInt(position++,
			PARENTID);}
			if (DESCRIPTION == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			DESCRIPTION);}
			if (PARENTTREE == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			PARENTTREE);}
			if (SITENAME == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			SITENAME);}
			sqlInsertStatement.executeUpdate();
			sqlInsertStatement.close();
			valid = true;
			dirty = false;
			// Reads the new key on the same connection before commit; if the query returns no row,
			// CATID keeps its previous value.
			Statement scopeStatement = dbConn.createStatement();
			ResultSet scopeResults = scopeStatement.executeQuery(StringDecoder.xorDecode(""));
			if (scopeResults.next()) CATID = new Integer(scopeResults.getInt(1));
			scopeResults.close();
			scopeStatement.close();
			org_CATID = CATID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
		}
		catch (SQLException whatever)
		{
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw whatever;
		}
		finally
		{
			try
			{
				// Closing an already closed statement has no effect in JDBC; this close matters
				// only when an exception skipped the one above.
				if (sqlInsertStatement != null)
					sqlInsertStatement.close();
			}
			catch (SQLException ignore2)
			{
			}
		}
		return true;
	}

	public boolean delete() throws SQLException
	{
		if (readOnly) return false;
		if (dbConn == null) return false;
		int position = 1;
		PreparedStatement sqlInsertStatement = null;
		if (deleteSQLString == null){
			deleteSQLString = getDeleteString();
		}
		try
		{
			sqlInsertStatement = dbConn.prepareStatement(deleteSQLString);
			// Returns true once the statement runs, whether or not a row was removed, since the
			// update count is not checked.
			if (CATID == null) {sqlInsertStatement.setNull(position++,java.sql.Types.INTEGER);} else { sqlInsertStatement.setInt(position++,
			CATID);}
			sqlInsertStatement.executeUpdate();
			sqlInsertStatement.close();
			valid = false;
		}
		catch (SQLException whatever)
		{
			throw whatever;
		}
		finally
		{
			try
			{
				if (sqlInsertStatement != null)
					sqlInsertStatement.close();
			}
			catch (SQLException ignore2)
			{
			}
		}
		return true;
	}

	public boolean post() throws SQLException
	{
		if (readOnly) return false;
		if (dbConn == null) return false;
		int position = 1;
		PreparedStatement sqlInsertStatement = null;
		if (updateSQLString == null){
			updateSQLString = getUpdateString();
		}
		try
		{
			sqlInsertStatement = dbConn.prepareStatement(updateSQLString);
			if (PARENTID == null) {sqlInsertStatement.setNull(position++,java.sql.Types.INTEGER);} else { sqlInsertStatement.setInt(position++,
			PARENTID);}
			if (DESCRIPTION == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			DESCRIPTION);}
			if (PARENTTREE == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			PARENTTREE);}
			if (SITENAME == null) {sqlInsertStatement.setNull(position++,java.sql.Types.VARCHAR);} else { sqlInsertStatement.setString(position++,
			SITENAME);}
			// Position 5 carries the key: when CATID is set, the value bound is org_CATID, the key
			// recorded at the last fetch, insert or post, not the current CATID.
			if (CATID == null) {sqlInsertStatement.setNull(position++,java.sql.Types.INTEGER);} else { sqlInsertStatement.setInt(position++,
			org_CATID);}
			sqlInsertStatement.executeUpdate();
			sqlInsertStatement.close();
		}
		catch (SQLException whatever)
		{
			throw whatever;
		}
		finally
		{
			try
			{
				if (sqlInsertStatement != null)
					sqlInsertStatement.close();
			}
			catch (SQLException ignore2)
			{
			}
		}
		// Only a successful update moves org_CATID to the current CATID; an exception leaves it
		// and both flags unchanged.
		org_CATID = CATID;
		valid = true;
		dirty = false;
		return true;
	}

	public boolean fetchByPk(Integer _CATID_) throws SQLException
	{
		if (readOnly) return false;
		if (dbConn == null) return false;
		int position = 1;
		boolean success = false;
		PreparedStatement sqlSelectStatement = null;
		if (selectSQLString == null){
			selectSQLString = getSelectString();
		}
		ResultSet rs = null;
		try
		{
			sqlSelectStatement = dbConn.prepareStatement(selectSQLString);
			if (_CATID_ == null) {sqlSelectStatement.setNull(position++,java.sql.Types.INTEGER);} else { sqlSelectStatement.setInt(position++,
			_CATID_.intValue());}
			rs = sqlSelectStatement.executeQuery();
			// The break stops after the first row, so any further rows are ignored.
			while (rs.next())
			{
				fillFromResultSet(rs);
				success = true;
				break;
			}
		}
		catch (SQLException whatever)
		{
			valid = false;
			dirty = false;
			throw whatever;
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (sqlSelectStatement != null)
					sqlSelectStatement.close();
			}
			catch (SQLException ignore)
			{
			}
		}
		// Reached even when no row matched, so valid becomes true while the method returns false;
		// callers must check the return value.
		valid = true;
		dirty = false;
		return success;
	}

	public DaoCATEGORY(Connection _con_)
	{
		readOnly = false;
		dbConn = _con_;
		dirty = false;
		valid = false;		
	}

	/**
	 * Read-only instance with no connection: every database method returns false, so it can only
	 * hold values, for example through fillFromResultSet.
	 */
	public DaoCATEGORY()
	{
		readOnly = true;
		dbConn = null;
		dirty = false;
		valid = false;
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		// getInt yields 0 for SQL NULL, so a NULL key or parent is stored as Integer 0, never
		// null; the string columns may come back null.
		CATID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
		org_CATID = CATID;
		PARENTID = new Integer(rs.getInt(StringDecoder.xorDecode("")));
		DESCRIPTION = rs.getString(StringDecoder.xorDecode(""));
		PARENTTREE = rs.getString(StringDecoder.xorDecode(""));
		SITENAME = rs.getString(StringDecoder.xorDecode(""));
	}

	protected String getSelectString()
	{
		StringBuffer rc = new StringBuffer(512);
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		return rc.toString();
	}

	/**
	 * Its placeholders must take the four values insert binds, in that order.
	 */
	protected String getInsertString()
	{
		StringBuffer rc = new StringBuffer(512);
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		return rc.toString();
	}

	/**
	 * Needs five placeholders: the four fields, then the key, matching post.
	 */
	protected String getUpdateString()
	{
		StringBuffer rc = new StringBuffer(512);
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		return rc.toString();
	}

	/**
	 * One placeholder, bound to CATID by delete.
	 */
	protected String getDeleteString()
	{
		StringBuffer rc = new StringBuffer(512);
		rc.append(StringDecoder.xorDecode(""));
		rc.append(StringDecoder.xorDecode(""));
		return rc.toString();
	}

	
}
