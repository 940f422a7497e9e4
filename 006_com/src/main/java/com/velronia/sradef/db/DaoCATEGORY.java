package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoCATEGORY extends VOCATEGORY {
	//Varaibles representing the state of objects at a given time
	//state includes valid & dirty
	protected boolean readOnly;
	protected boolean valid;

	/**Constructor
	 * @param DBConn -- Connection to be used
	 */
	public DaoCATEGORY(Connection DBConn) {
		dbConn = DBConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public boolean insert(Integer pPARENTID, String pDESCRIPTION, String pPARENTTREE, String pSITENAME) throws SQLException {
		PARENTID = pPARENTID;
		DESCRIPTION = pDESCRIPTION;
		PARENTTREE = pPARENTTREE;
		SITENAME = pSITENAME;
		return insert();
	}

	public DaoCATEGORY() {
		// no connection needs to be made
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * This function returns the state of the object or whether the underlying data has been modified
	 * @return weather data has been modified
	 */
	@Override
	public boolean isDirty() {return this.dirty;}

	/**
	 * This function specifies wether the object is still valid or not
	 * @return object is valid or not
	 */
	public boolean isValid() {return this.valid;}

	protected String getInsertString() {
		StringBuffer buf = new StringBuffer(512);
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		return buf.toString();
	}

	public boolean insert() throws SQLException {
		if (readOnly) return false;
		PreparedStatement stmt = null;
		
		 if (dbConn == null) return false;

		 //create insert statement
		try {
			dbConn.setAutoCommit(false);
			if (insertSQLString==null) insertSQLString = getInsertString();
			stmt = dbConn.prepareStatement(insertSQLString);

			if (PARENTID == null) stmt.setNull (1, Types.INTEGER);
			else stmt.setInt (1, PARENTID.intValue());
			if (DESCRIPTION == null) stmt.setNull (2, Types.VARCHAR);
			else stmt.setString (2, DESCRIPTION);
			if (PARENTTREE == null) stmt.setNull (3, Types.VARCHAR);
			else stmt.setString (3, PARENTTREE);
			if (SITENAME == null) stmt.setNull (4, Types.VARCHAR);
			else stmt.setString (4, SITENAME);

			//insert record
			stmt.executeUpdate();
			stmt.close();
			//Since valid, now values of insert are now valid
			valid = true;
			//all values on the object are same as underlying database
			dirty = false;
			
			//read back the generated key
			String identStr = StringDecoder.decode ("");
			Statement identStmt = dbConn.createStatement();
			ResultSet rs = identStmt.executeQuery(identStr);
			if(rs.next()){CATID = new Integer(rs.getInt(1));}
			rs.close();
			identStmt.close();
			org_CATID = CATID;
			
			dbConn.commit();
			dbConn.setAutoCommit(true);
			
		} catch (SQLException err) {
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw err;
		} finally {
			try {if (stmt != null) stmt.close();} catch (SQLException e) {}
		}
		return true;
	 }

	protected String getUpdateString() {
		StringBuffer buf = new StringBuffer(512);
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		return buf.toString();
	}

	public boolean post() throws SQLException {
		if (readOnly) return false;
		PreparedStatement stmt = null;
		if (dbConn == null) return false;
		//retrieve update sql string	
		if (updateSQLString==null) 
			updateSQLString = getUpdateString();
		try {
			stmt = dbConn.prepareStatement(updateSQLString);
			if (PARENTID == null) stmt.setNull (1, Types.INTEGER);
			else stmt.setInt (1, PARENTID.intValue());
			if (DESCRIPTION == null) stmt.setNull (2, Types.VARCHAR);
			else stmt.setString (2, DESCRIPTION);
			if (PARENTTREE == null) stmt.setNull (3, Types.VARCHAR);
			else stmt.setString (3, PARENTTREE);
			if (SITENAME == null) stmt.setNull (4, Types.VARCHAR);
			else stmt.setString (4, SITENAME);
			if (CATID == null) stmt.setNull (5, Types.INTEGER);
			else stmt.setInt (5, org_CATID.intValue());

			//update record
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException err) {throw err;
		} finally {
			try {if (stmt != null) stmt.close();
			} catch (SQLException e) {}
		}
		org_CATID = CATID;
		//since update is done object's values are correct
		valid = true;
		//objects values are now same as underlying database
		dirty = false;
		return true;
	 }

	protected String selectSQLString=null;
	protected String insertSQLString=null;
	protected String updateSQLString=null;
	protected String deleteSQLString=null;
	protected Connection dbConn;

	/**
	 * This function is used to fill data from a select resultset
	 * @param rs -- a resultset positioned on the row to read
	 * @throws SQLException
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		// Get the primary keys first then fill data attributes
		CATID = new Integer(rs.getInt (StringDecoder.decode ("")));
		org_CATID = CATID;
		PARENTID = new Integer(rs.getInt (StringDecoder.decode ("")));
		DESCRIPTION = rs.getString (StringDecoder.decode (""));
		PARENTTREE = rs.getString (StringDecoder.decode (""));
		SITENAME = rs.getString (StringDecoder.decode (""));
	}

	/**
	 * This function returns the select sql string
	 * @return select sql string used to retrieve the object
	 */
	protected String getSelectString() {
		StringBuffer buf = new StringBuffer(512);
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		return buf.toString();
	}

	/**
	 * @param field -- primary key value to use for selection
	 * @return a false value is data is not found
	 * @throws SQLException
	 */
	public boolean fetchByPk(Integer field) throws SQLException {
		if (readOnly) return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isPresent = false;
		if (dbConn == null) return false;
		//Creates select sql string
		if (selectSQLString==null) 
			selectSQLString = getSelectString();
		try {
			//Run select query
			stmt = dbConn.prepareStatement(selectSQLString);
			if (field == null) stmt.setNull (1, Types.INTEGER);
			else stmt.setInt (1, field.intValue());
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				//rowfound true
				
				//fill object with value from result set
				fillFromResultSet(rs);
				isPresent = true;
			}
		} catch (SQLException err) {
			//object is no longer valid because it does not correspond to
			//a database record
			valid = false;
			//object no more has same value as underlying database
			dirty = false;
			throw err;
		} finally {
			try {
				if (rs != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (SQLException e) {}
		}
		valid = true;
		//object is same as underlying database
		dirty = false;
		return isPresent;
	}

	/**
	 * Returns a delete sql string which is used to delete a record in a database
	 * @return delete sql string
	 */
	protected String getDeleteString() {
		StringBuffer buf = new StringBuffer(512);
		buf.append (StringDecoder.decode (""));
		buf.append (StringDecoder.decode (""));
		return buf.toString();
	}

	/**
	 * @return a false value is object could not be deleted
	 * @throws SQLException
	 */
	public boolean delete() throws SQLException {
		PreparedStatement stmt = null;
		if (readOnly) return false;
		if (dbConn == null) return false;
		if (deleteSQLString==null) 
			deleteSQLString = getDeleteString();
		try {
			stmt = dbConn.prepareStatement(deleteSQLString);
			if (CATID == null) stmt.setNull (1, Types.INTEGER);
			else stmt.setInt(1, CATID.intValue());
			stmt.executeUpdate();
			stmt.close();
			//object has become invalid
			valid = false;
		} catch (SQLException err) {throw err;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException e1) {}
		}

		return true;
	}

}
