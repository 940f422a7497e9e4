package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unnamed.StringDecoder;

@SuppressWarnings(value = {"unchecked", "deprecation"})
/**
 * db aware class representing Table 'ADMINPREF'
 */
public class DaoADMINPREF extends VOADMINPREF {

	protected String selectSQLString = null;
	protected boolean valid;
	protected Connection dbConn;
	protected boolean readOnly;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;


	/**
	 * returns dirty state
	 * True indicates that the object has unsaved modifications.
	 * @return boolean
	 */
	@Override
	public boolean isDirty(){
		return dirty;
	}

	/**
	 * constructs a 'DELETE FROM' sql string
	 */
	protected String getDeleteString(){
		StringBuffer SB = new StringBuffer(512);
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		return SB.toString();
	}

	/**
	 * constructs sql to insert a record into a table
	 */
	protected String getInsertString(){
		StringBuffer SB = new StringBuffer(512);
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		return SB.toString();
	}

	/**
	 * fills a table record instance with a result from database query
	 */
	public void fillFromResultSet(ResultSet rst) throws SQLException{
		super.PID = new Integer(rst.getInt(StringDecoder.decode("")));
		super.org_PID = super.PID;
		super.SAID = new Integer(rst.getInt(StringDecoder.decode("")));
		super.PNAME = rst.getString(StringDecoder.decode(""));
		super.PVALUE = rst.getString(StringDecoder.decode(""));
	}

	/**
	 * constructs sql query to fetch a record by primary key
	 */
	protected String getSelectString(){
		StringBuffer SB = new StringBuffer(512);
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		return SB.toString();
	}

	/**
	 * constructs sql string to update a record
	 */
	protected String getUpdateString(){
		StringBuffer SB = new StringBuffer(512);
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		SB.append(StringDecoder.decode(""));
		return SB.toString();
	}

	/**
	 * fetch object by primary key
	 * return true if a record is available
	 * false otherwise
	 * @param ppid Integer - 
	 * @return boolean: true if success, false otherwise
	 */
	public boolean fetchByPk(Integer ppid)
		throws SQLException {

		if (readOnly)
			return false;
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		boolean success = false;
		if (dbConn == null)
			return false;

		if (selectSQLString == null)
			selectSQLString = getSelectString();

		try
		{

			pStmt = dbConn.prepareStatement(selectSQLString);

			if (ppid == null)
				pStmt.setNull(1, Types.INTEGER);
			else
				pStmt.setInt(1, ppid.intValue());

			rs = pStmt.executeQuery();

			if (rs.next())
			{
				fillFromResultSet(rs);
				success = true;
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
				if (rs != null)
					rs.close();

				if (pStmt != null)
					pStmt.close();
			}
			catch (SQLException e1)
			{
			}

		}

		valid = true;
		dirty = false;
		return success;
	}

	/**
	 * constructor for class DaoADMINPREF
	 */
	public DaoADMINPREF(){
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * constructor for class DaoADMINPREF
	 */
	public DaoADMINPREF(Connection pdbConn){
		dbConn = pdbConn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * set field values and insert record into table/
	 * No need to invoke insert, post or select methods separately after a call to this method.
	 */
	public boolean insert(Integer SAID, String PNAME, String PVALUE) throws SQLException{
		this.SAID = SAID; this.PNAME = PNAME; this.PVALUE = PVALUE;
		return insert();
	}

	/**
	 * insert the current field values as a new record
	 */
	public boolean insert() throws SQLException{

		if (readOnly)
			return false;

		PreparedStatement pStmt = null;

		if (dbConn == null)
			return false;

		try
		{
			dbConn.setAutoCommit(false);

			if (insertSQLString == null)
				insertSQLString = getInsertString();

			pStmt = dbConn.prepareStatement(insertSQLString);

			if (SAID == null)
				pStmt.setNull(1, Types.INTEGER);
			else
				pStmt.setInt(1, SAID.intValue());

			if (PNAME == null)
				pStmt.setNull(2, Types.VARCHAR);
			else
				pStmt.setString(2, PNAME);

			if (PVALUE == null)
				pStmt.setNull(3, Types.VARCHAR);
			else
				pStmt.setString(3, PVALUE);

			pStmt.executeUpdate();

			pStmt.close();

			valid = true;
			dirty = false;
			// read back the generated primary key
			String pk = StringDecoder
					.decode("");
			Statement stmt = dbConn.createStatement();
			ResultSet rs = stmt.executeQuery(pk);
			if(rs.next())
				super.PID = new Integer(rs.getInt(1));

			rs.close();
			stmt.close();
			super.org_PID = super.PID;
			dbConn.commit();
			dbConn.setAutoCommit(true);
			return true;
		}
		catch (SQLException e)
		{
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw e;
		}
		finally
		{
			try
			{
				if (pStmt != null)
					pStmt.close();
			}
			catch (SQLException e1)
			{
			}
		}
	}

	/**
	 * return true if the record was verified against the underlying table.
	 */
	public boolean isValid(){
		return valid;
	}

	/**
	 * update a single row specified by the object instance with unsaved modifications.
	 * @return boolean: true if success, false otherwise
	 */
	public boolean post() throws SQLException{

		if (readOnly)
			return false;

		PreparedStatement pStmt = null;

		if (dbConn == null)
			return false;

		try
		{

			if (updateSQLString == null)
				updateSQLString = getUpdateString();

			pStmt = dbConn.prepareStatement(updateSQLString);

			if (SAID == null)
				pStmt.setNull(1, Types.INTEGER);
			else
				pStmt.setInt(1, SAID.intValue());

			if (PNAME == null)
				pStmt.setNull(2, Types.VARCHAR);
			else
				pStmt.setString(2, PNAME);

			if (PVALUE == null)
				pStmt.setNull(3, Types.VARCHAR);
			else
				pStmt.setString(3, PVALUE);

			if (PID == null)
				pStmt.setNull(4, Types.INTEGER);
			else
				pStmt.setInt(4, super.org_PID.intValue());


			pStmt.executeUpdate();

			pStmt.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (pStmt != null)
					pStmt.close();
			}
			catch (SQLException e1)
			{
			}
		}

		super.org_PID = super.PID;
		valid = true;
		dirty = false;

		return true;
	}

	/**
	 * delete a record
	 * @return boolean: true if success, false otherwise
	 */
	public boolean delete() throws SQLException{
		if (readOnly)
			return false;

		PreparedStatement pStmt = null;

		if (dbConn == null)
			return false;

		try
		{

			if (deleteSQLString == null)
				deleteSQLString = getDeleteString();

			pStmt = dbConn.prepareStatement(deleteSQLString);

			if (PID == null)
				pStmt.setNull(1, Types.INTEGER);
			else
				pStmt.setInt(1, PID.intValue());

			pStmt.executeUpdate();

			pStmt.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (pStmt != null)
					pStmt.close();
			}
			catch (SQLException e1)
			{
			}
		}

		valid = false;
		return true;
	}
}
