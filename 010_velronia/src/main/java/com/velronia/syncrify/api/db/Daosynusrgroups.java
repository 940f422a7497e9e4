package com.velronia.syncrify.api.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * This class maps a POJO to a database table. The mapping is based on table structure and it must be preserved,
 * such as name, data types etc.
 */
public class Daosynusrgroups extends Vosynusrgroups {
	// In read-only mode the DAO performs no database operations
	protected boolean readOnly;
	// Whether the entity is valid (i.e. has been validated against and is not stale)
	protected boolean valid;
	// Database connection. Null when in read-only mode
	protected transient Connection dbConn;
	// Cached SQL for select, insert, update and delete operations
	protected String selectSQLString = null;

	protected String insertSQLString = null;

	protected String updateSQLString = null;

	protected String deleteSQLString = null;
	/** public constructor */
	public Daosynusrgroups() {
		readOnly = true;
		dbConn = null;
		dirty = false;
		valid = false;
	}
	/** public constructor */
	public Daosynusrgroups(Connection conn) {
		readOnly = false;
		dbConn = conn;
		dirty = false;
		valid = false;
	}
	/** 
	 *	@return <b>true</b> if the entity has been validated and the internal column valued are not stale
	 */
	public boolean isValid() {
		return valid;
	}
	/**
	 *	@return <b>true</b>  if the entity values have changed since last save or fetch operation.
	 */
	@Override
	public boolean isDirty() {
		return dirty;
	}
	/**
	 *	Retrieve a record by primary key from the database and put into POJO fields. 
	 *  @param groupid 
	 *	@return		<b>true</b> if record was found for the given key <b>false</b> otherwise.
	 */
	public boolean fetchByPk (Integer groupid) throws SQLException {
		ResultSet dbRow = null;
		PreparedStatement  dbStmnt = null;
		try {
			// can not fetch with read only dao
			if (readOnly) {
				return false;
			}

			// can not fetch with null connection
			if (dbConn == null) {
				return false;
			}
			// prepare prepared-statement string
			if (selectSQLString == null) {
				selectSQLString = getSelectString();
			}
			boolean found = false;
			try {
				dbStmnt = dbConn.prepareStatement(selectSQLString);
				// fill-in where clause
				if (groupid == null) {
					dbStmnt.setNull(1, java.sql.Types.INTEGER);
				} else {
					dbStmnt.setInt(1, groupid.intValue());
				}
				dbRow = dbStmnt.executeQuery();
				// get single row
				if (dbRow.next()) {
					fillFromResultSet(dbRow);
					found = true;
				}			
			} catch (SQLException e) {
				valid = false;
				dirty = false;
				throw e;
			} finally {
				try {
					if (dbRow != null) dbRow.close();
					if (dbStmnt != null) dbStmnt.close();
				} catch (SQLException e) {
				}
			}
			valid = true;
			dirty = false;
			return found;
		} catch (Throwable t){
			throw rethrow(t);
		}
	}
	/**
	 *	Populate the POJO data member fields with column values retrieved from the given result set
	 */
	public void fillFromResultSet(ResultSet dbRow) throws SQLException {
		GROUPID = new Integer(dbRow.getInt(StringDecoder.decode("")));
		org_GROUPID = GROUPID;
		GROUPNAME = dbRow.getString(StringDecoder.decode(""));
		MGREMAIL = dbRow.getString(StringDecoder.decode(""));
		MGRPASSWORD = dbRow.getString(StringDecoder.decode(""));
		REPTIME = dbRow.getString(StringDecoder.decode(""));
	}
	/**
	 *	Insert POJO data members into DB. The member fields must be populated either through a call to setters or 
	 *  <b>fillFromResultSet<b> method.
	 */
	public boolean insert() throws SQLException {
		PreparedStatement  dbStmnt = null;
		try {
			// can not insert with read only dao
			if (readOnly) {
				return false;
			}
			// can not insert with null connection
			if (dbConn == null) {
				return false;
			}
			boolean ret = true;
			try {
				dbConn.setAutoCommit(false);
				if (insertSQLString == null) {
					insertSQLString = getInsertString();
				}
				dbStmnt = dbConn.prepareStatement(insertSQLString);
				// set columns value
				if (GROUPID == null) {
					dbStmnt.setNull(1, java.sql.Types.INTEGER);
				} else {
					dbStmnt.setInt(1, GROUPID.intValue());
				}

				if (GROUPNAME == null) {
					dbStmnt.setNull(2, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(2, GROUPNAME);
				}

				if (MGREMAIL == null) {
					dbStmnt.setNull(3, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(3, MGREMAIL);
				}

				if (MGRPASSWORD == null) {
					dbStmnt.setNull(4, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(4, MGRPASSWORD);
				}

				if (REPTIME == null) {
					dbStmnt.setNull(5, java.sql.Types.NCHAR);
				} else {
					dbStmnt.setString(5, REPTIME);
				}

				// insert row and close the statement
				dbStmnt.executeUpdate();
				dbStmnt.close();
				valid = true;
				dirty = false;
				org_GROUPID = GROUPID;
				dbConn.commit();
				dbConn.setAutoCommit(true);
			} catch (SQLException e) {
				dbConn.rollback();
				dbConn.setAutoCommit(true);
				throw e;
			} finally {
				try {
					if (dbStmnt != null) dbStmnt.close();
				} catch (SQLException e) {
				}
			}
			return ret;
		} catch (Throwable t){
			throw rethrow(t);
		}	
	}
	/**
	 *	Insert POJO data members into DB. Also, the member fields will be populated from the given parameters.
	 *  @param groupid
	 *  @param groupname
	 *  @param mgremail
	 *  @param mgrpassword
	 *  @param reptime
	 */
	public boolean insert(Integer groupid, String groupname, String mgremail, String mgrpassword, String reptime) throws SQLException {
		GROUPID = groupid;
		GROUPNAME = groupname;
		MGREMAIL = mgremail;
		MGRPASSWORD = mgrpassword;
		REPTIME = reptime;
		return insert();
	}
	/**
	 *	Update current row with the POJO values.
	 */
	public boolean post() throws SQLException {
		PreparedStatement  dbStmnt = null;
		try {
			// can not update with read only dao
			if (readOnly) {
				return false;
			}
			// can not update with null connection
			if (dbConn == null) {
				return false;
			}
			// prepare prepared-statement string
			if (updateSQLString == null) {
				updateSQLString = getUpdateString();
			}
			try {
				dbStmnt = dbConn.prepareStatement(updateSQLString);
				// fill-in set clause
				if (GROUPID == null) {
					dbStmnt.setNull(1, java.sql.Types.INTEGER);
				} else {
					dbStmnt.setInt(1, GROUPID.intValue());
				}

				if (GROUPNAME == null) {
					dbStmnt.setNull(2, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(2, GROUPNAME);
				}

				if (MGREMAIL == null) {
					dbStmnt.setNull(3, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(3, MGREMAIL);
				}

				if (MGRPASSWORD == null) {
					dbStmnt.setNull(4, java.sql.Types.NVARCHAR);
				} else {
					dbStmnt.setString(4, MGRPASSWORD);
				}

				if (REPTIME == null) {
					dbStmnt.setNull(5, java.sql.Types.NCHAR);
				} else {
					dbStmnt.setString(5, REPTIME);
				}

				// fill-in where clause
				if (GROUPID == null) {
					dbStmnt.setNull(6, java.sql.Types.INTEGER);
				} else {
					dbStmnt.setInt(6, GROUPID.intValue());
				}

				// update row and close the statement
				dbStmnt.executeUpdate();
				dbStmnt.close();
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (dbStmnt != null) dbStmnt.close();
				} catch (SQLException e) {
				}
			}
			org_GROUPID = GROUPID;
			valid = true;
			dirty = false;
			return true;
		} catch (Throwable t){
			throw rethrow(t);
		}	
	}
	/**
	 *	Delete current row from the database. The member fields must be populated either through a call to setters or 
	 *  <b>fillFromResultSet<b> method.
	 */
	public boolean delete() throws SQLException {
		PreparedStatement  dbStmnt = null;
		try {
			// can not delete with read only dao
			if (readOnly) {
				return false;
			}
			// can not delete with null connection
			if (dbConn == null) {
				return false;
			}
			// prepare prepared-statement string
			if (deleteSQLString == null) {
				deleteSQLString = getDeleteString();
			}
			try {
				dbStmnt = dbConn.prepareStatement(deleteSQLString);
				// fill-in where clause
				if (GROUPID == null) {
					dbStmnt.setNull(1, java.sql.Types.INTEGER);
				} else {
					dbStmnt.setInt(1, GROUPID.intValue());
				}

				// delete current row
				dbStmnt.executeUpdate();
				dbStmnt.close();
				valid = false;
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (dbStmnt != null) dbStmnt.close();
				} catch (SQLException e) {
				}
			}
			return true;
		} catch (Throwable t){
			throw rethrow(t);
		}	
	}
	/**
	 *	Returns the prepared-statement string to be used for finding a record in DB
	 */
	protected String getSelectString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	/**
	 *	Returns the prepared-statement string to be used for inserting a new record into DB
	 */
	protected String getInsertString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	/**
	 *	Returns the prepared-statement string to be used for updating a record in DB
	 */
	protected String getUpdateString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	/**
	 *	Returns the prepared-statement string to be used for deleting a record in DB
	 */
	protected String getDeleteString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}

	// Rethrows any throwable unchanged without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
