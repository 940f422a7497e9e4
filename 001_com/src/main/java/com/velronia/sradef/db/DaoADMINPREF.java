package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DaoADMINPREF extends VOADMINPREF {

	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String deleteSQLString = null;
	protected String updateSQLString = null;
	protected Connection dbConn = null;
	protected boolean readOnly;
	protected boolean valid;
	/**
	 *	Creates a writable DAO bound to a connection
	 *
	 * @param conn - Database connection
	 */
	public DaoADMINPREF(Connection conn) {
		super();
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 *	Creates a read-only DAO without a connection
	 *
	 */
	public DaoADMINPREF() {
		super();
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * returns true is object is valid
	 *
	 * @return boolean
	 */
	public boolean isValid() {
		return valid;
	}

	// ========================================================
	/**
	 * Creates the SQL Insert String
	 *
	 * @return  The SQL INSERT String
	 */
	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		return sb.toString();
	}

	// ========================================================
	/**
	 * Creates the SQL Select String
	 *
	 * @return  The SQL SELECT String
	 */
	protected String getSelectString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		return sb.toString();
	}

	// ========================================================
	/**
	 * Creates the SQL Update String (for sql update by PK)
	 *
	 * @return  The SQL UPDATE String
	 */
	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		return sb.toString();
	}

	// ========================================================
	/**
	 * Creates the SQL Delete String
	 *
	 * @return  The SQL DELETE String
	 */
	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(unnamed.I.C(""));
		sb.append(unnamed.I.C(""));
		return sb.toString();
	}

	// ========================================================
	/**
	 * Deletes the object from the database by PK
	 *
	 * @return  True if the delete SQL was successful
	 */
	public boolean delete() throws SQLException {
		PreparedStatement ps = null;
		boolean result = true;
		if (readOnly) return false;
		if (dbConn == null) return false;
		if (deleteSQLString == null) deleteSQLString = getDeleteString();
		try {
				ps = dbConn.prepareStatement(deleteSQLString);
				if (PID == null) ps.setNull(1, java.sql.Types.INTEGER);
				else ps.setInt(1, PID.intValue());
				ps.executeUpdate();
				ps.close();
				valid = false;
				result = true;
		} catch (SQLException e) {
			throw e;
		}
		finally {
			try { if (ps != null) ps.close(); } catch (SQLException ex) { }
		}

		return result;
	}

	// ========================================================
	/**
	 * Inserts the object into the database
	 *
	 * @return  True if the insert SQL was successful
	 */
	public boolean insert(Integer said, String pname, String pvalue) throws SQLException  {
		boolean result = false;
		
		SAID = said;
		PNAME = pname;
		PVALUE = pvalue;
		result = insert();

		return result;
	}
	
	// ========================================================
	/**
	 * Inserts the object into the database
	 *
	 * @return  True if the insert SQL was successful
	 */
	public boolean insert() throws SQLException  {
		PreparedStatement ps = null;
		boolean result = true;
		if (readOnly) return false;
		if (dbConn == null) return false;
		try {
			dbConn.setAutoCommit(false);
			if (insertSQLString == null) insertSQLString = getInsertString();
			ps = dbConn.prepareStatement(insertSQLString);

            if (SAID == null) ps.setNull(1, java.sql.Types.INTEGER);
            else ps.setInt(1, SAID.intValue());
            if (PNAME == null) ps.setNull(2, java.sql.Types.VARCHAR);
            else ps.setString(2, PNAME);
            if (PVALUE == null) ps.setNull(3, java.sql.Types.VARCHAR);
            else ps.setString(3, PVALUE);
			ps.executeUpdate();
			ps.close();
			valid = true;
			dirty = false;
			String sqlIdentity = unnamed.I.C("");
			Statement stIdentity = dbConn.createStatement();
			ResultSet rs = stIdentity.executeQuery(sqlIdentity);
			if (rs.next()) PID = new Integer(rs.getInt(1));
			rs.close();
			stIdentity.close();

   			org_PID = PID;

			dbConn.commit();
			dbConn.setAutoCommit(true);
		}		
		catch (SQLException se) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw se;
		}
		finally {
			try { if (ps != null) ps.close(); } catch (SQLException ex) { }
		}

		return result;
	}

	// ========================================================
	/**
	 * Finds a record by PK, returns true if found
	 *
	 * @return  True if a record with the specified ID was found
	 */
	public boolean fetchByPk(Integer pid) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		if (readOnly) return false;
		if (dbConn == null) return false;
		if (selectSQLString == null) selectSQLString = getSelectString();
		try {
			  ps = dbConn.prepareStatement(selectSQLString);

	            if (pid == null) ps.setNull(1, java.sql.Types.INTEGER);
	            else ps.setInt(1, pid.intValue());

			  rs = ps.executeQuery();
			  if (rs.next())
			  {
				fillFromResultSet(rs);
				result = true;
			  }
		} catch (SQLException e) {
			valid = false;
			dirty = false;
			throw e;
		}
		finally {
			try { 
				if (rs != null) rs.close();
				if (ps != null) ps.close();
			} catch (SQLException ex) { }
		}
		valid = true;
		dirty = false;
		return result;
	}

	// ========================================================
	/**
	 * Updates the record in the database (update by primary key)
	 *
	 * @return  True if the update SQL was successful
	 */
	public boolean post() throws SQLException  {
		PreparedStatement ps = null;
		boolean result = true;
		if (readOnly) return false;
		if (dbConn == null) return false;
		if (updateSQLString == null) updateSQLString = getUpdateString();
		try {
			  ps = dbConn.prepareStatement(updateSQLString);

	            if (SAID == null) ps.setNull(1, java.sql.Types.INTEGER);
	            else ps.setInt(1, SAID.intValue());
	            if (PNAME == null) ps.setNull(2, java.sql.Types.VARCHAR);
	            else ps.setString(2, PNAME);
	            if (PVALUE == null) ps.setNull(3, java.sql.Types.VARCHAR);
	            else ps.setString(3, PVALUE);
	            if (PID == null) ps.setNull(4, java.sql.Types.INTEGER);
	            else ps.setInt(4, org_PID.intValue());

			  ps.executeUpdate();
			  ps.close();
		} catch (SQLException e) {
			throw e;
		}
		finally {
			try { if (ps != null) ps.close(); } catch (SQLException ex) { }
		}
		org_PID = PID;
		valid = true;
		dirty = false;
		return result;
	}

	// ========================================================
	/**
	 * Fill the object values using a DB resultset
	 *
	 *
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		PID = new Integer(rs.getInt(unnamed.I.C("")));
		org_PID = PID;
		SAID = new Integer(rs.getInt(unnamed.I.C("")));
		PNAME = rs.getString(unnamed.I.C(""));
		PVALUE = rs.getString(unnamed.I.C(""));
	}

	// ========================================================
	/**
	 * Returns true if the object was changed
	 *
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}
	// ========================================================

}
