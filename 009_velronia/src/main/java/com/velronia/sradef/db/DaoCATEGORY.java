package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Row object for CATEGORY. With a connection it can read and write. Without one it is read-only,
 * and every database method returns false.
 */
public class DaoCATEGORY extends VOCATEGORY {
	protected Connection dbConn;
	protected boolean readOnly;

	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected boolean valid;

	public DaoCATEGORY(Connection connection) {
		super();
		dbConn = connection;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoCATEGORY() {
		super();
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * Find an entry by its primary (or sometimes foreign key)
	 * 
	 * This method will throw SQL exceptions as it
	 * believes handling them should be done in the code
	 * utilizing the CATEGORY value object. The exceptions are re-thrown
	 * immediately to allow immediate capture and handling.
	 * 
	 * @param id Integer, the id of the entry under consideration
	 * 
	 * @return boolean true, if the entry could be found
	 *         boolean false, if entry could not be found
	 * 
	 * @throws SQLException 
	 */
	public final boolean loadById(Integer id) throws SQLException {
		// This utility cannot be used for a read only
		if(readOnly) {
			// A read-only object returns false, just as a missing row does, so callers cannot tell
			// the two apart.
			return false;
		}

		// Make sure the JDBC connection is not null
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean entryFound = false;
		
		if(dbConn==null)
		{
			return false;
		}

		// The SQL is built once per instance and reused on later calls.
		if(selectSQLString == null)
		{
			StringBuffer selSQL = new StringBuffer(512);
			selSQL.append("Select CATID, PARENTID, DESCRIPTION, PARENTTREE");
			selSQL.append(" from CATEGORY");
			selSQL.append(" where  CATID = ? ");
			selectSQLString = selSQL.toString();
		}

		try
		{
			pstmt = dbConn.prepareStatement(selectSQLString);
			// Set up the WHERE clause
			// Column : Datatype : Java Class
			// CATID : int : Integer 

			if(id == null)
			{
				// CATID = NULL matches no row in SQL, so a null id always yields false.
				pstmt.setNull(1,Types.INTEGER);
			}
			else
			{
				pstmt.setInt(1, id.intValue());
			}

			rs = pstmt.executeQuery();
			if(rs.next()) {
				populate(rs);
				entryFound = true;
			}
		}
		catch(SQLException sqlex)
		{
			// An SQL error occurred. Mark the object as invalid
			valid = false;
			dirty = false;

			// Throw the exception
			throw sqlex;
		}
		finally
		{
			// Close failures are ignored so they cannot replace the result or the exception being
			// thrown.
			try
			{
				if (rs!=null) rs.close();
				if (pstmt!=null) pstmt.close();
			}
			catch(SQLException sqle)
			{
			}
		}
		
		// If the execution reaches this point, the operation is probably successful.
		// Set the valid and dirty variables
		valid = true;
		// The object is marked valid even when no row matched.
		dirty = false;
			
		return entryFound;
	}

	public final void populate(ResultSet rs) {
		try	{
			// getInt returns 0 for SQL NULL, so a NULL PARENTID is loaded as 0, not null.
			this.CATID = (Integer) rs.getInt("CATID");
			// org_CATID keeps the key as loaded.
			this.org_CATID = CATID;
			this.PARENTID = (Integer) rs.getInt("PARENTID");
			this.DESCRIPTION = rs.getString("DESCRIPTION");
			this.PARENTTREE = rs.getString("PARENTTREE");
		}
		catch(SQLException sqlex) {
			// Passed on to the caller without being declared
			throw rethrow(sqlex);
		}
	}

	/**
	 * INSERT a new entry to the table based on the current state of the
	 * Value Object. This method should only be called if all the fields
	 * that are NOT NULL have some value in them.
	 * 
	 * This method will throw SQL exceptions as it
	 * believes handling them should be done in the code
	 * utilizing the CATEGORY value object. The transaction is rolled
	 * back and the exceptions are re-thrown
	 * immediately to allow immediate capture and handling.
	 * 
	 * @param none
	 * 
	 * @return boolean true if an entry was created in the DB,
	 *         false for a read only object or a missing connection
	 * 
	 * @throws SQLException 
	 */
	public final boolean insert() throws SQLException {
		// This utility cannot be used for a read only
		if(readOnly) {
			return false;
		}

		// Make sure the JDBC connection is not null
		PreparedStatement pstmt = null;
		
		if(dbConn == null)
		{
			return false;
		}
		
		try
		{
			// Turn off auto commit
			dbConn.setAutoCommit(false);

			if(insertSQLString == null)
			{
				StringBuffer insSQL = new StringBuffer(512);
				insSQL.append("INSERT INTO CATEGORY ");
				insSQL.append(" (PARENTID, DESCRIPTION, PARENTTREE) ");
				insSQL.append(" values(?, ?, ?) ");
				insertSQLString = insSQL.toString();
			}

			pstmt = dbConn.prepareStatement(insertSQLString);
			// Fill the place holders in the INSERT statement
			// Column : Datatype : Java Class
			// PARENTID : int : Integer
			// DESCRIPTION : varchar : String
			// PARENTTREE : varchar : String

			if(PARENTID == null) {
				pstmt.setNull(1,Types.INTEGER);
			} else {
				pstmt.setInt(1, PARENTID.intValue());
			}

			if(DESCRIPTION == null) {
				pstmt.setNull(2,Types.VARCHAR);
			} else {
				pstmt.setString(2, DESCRIPTION);
			}

			if(PARENTTREE == null) {
				pstmt.setNull(3,Types.VARCHAR);
			} else {
				pstmt.setString(3, PARENTTREE);
			}
			pstmt.executeUpdate();
			pstmt.close();

			// If the execution reaches this point, the operation is probably successful.
			// The fields are no longer dirty
			valid = true;
			dirty = false;

			// Query the max of primary key and update its value
			Statement stmt = dbConn.createStatement();
			// The new key is taken as the highest CATID. The insert names CATEGORY without a
			// schema, so both refer to one table only when the connection's default schema is
			// SYSTEM.
			ResultSet rs = stmt.executeQuery("select max(CATID) from SYSTEM.CATEGORY");
			if(rs.next()) {
				this.CATID = (Integer) rs.getInt(1);
			}
			
			// Close the statement
			rs.close();
			stmt.close();
			
			this.org_CATID = CATID;
			
			// Manually commit all changes
			dbConn.commit();
			// Auto-commit is always left on afterwards, whatever it was before the call.
			dbConn.setAutoCommit(true);
		}
		catch(SQLException sqlex)
		{
			// An SQL error occurred. Roll back the transaction
			dbConn.rollback();
			dbConn.setAutoCommit(true);
			throw sqlex;
		}
		finally
		{
			// Close the statement quietly
			try
			{
				if (pstmt!=null)
					pstmt.close();
			}
			catch(SQLException sqle)
			{
			}
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
