package com.velronia.sradef.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Row object for MAPPING. With a connection it can read and write. Without one it is read-only,
 * and every database method returns false.
 */
public class DaoMAPPING extends VOMAPPING {
	protected Connection dbConn;
	protected boolean readOnly;

	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected boolean valid;

	public DaoMAPPING(Connection connection) {
		super();
		dbConn = connection;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public DaoMAPPING() {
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
	 * utilizing the MAPPING value object. The exceptions are re-thrown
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

		if(selectSQLString == null)
		{
			StringBuffer selSQL = new StringBuffer(512);
			// populate reads these columns by name, so the two lists must stay in step.
			selSQL.append("Select ID, CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME");
			selSQL.append(" from MAPPING");
			selSQL.append(" where  ID = ? ");
			selectSQLString = selSQL.toString();
		}

		try
		{
			pstmt = dbConn.prepareStatement(selectSQLString);
			// Set up the WHERE clause
			// Column : Datatype : Java Class
			// ID : int : Integer 

			if(id == null)
			{
				// ID = NULL matches no row, so a null id always yields false.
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
			this.ID = (Integer) rs.getInt("ID");
			this.org_ID = ID;
			this.CONTENTFILE = rs.getString("CONTENTFILE");
			this.SUBJECT = rs.getString("SUBJECT");
			this.DESCRIPTION = rs.getString("DESCRIPTION");
			this.KEYWORD = rs.getString("KEYWORD");
			// getInt returns 0 for SQL NULL, so a NULL CATID is loaded as 0.
			this.CATID = (Integer) rs.getInt("CATID");
			this.SHORTNAME = rs.getString("SHORTNAME");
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
	 * utilizing the MAPPING value object. The transaction is rolled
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
				insSQL.append("INSERT INTO MAPPING ");
				insSQL.append(" (CONTENTFILE, SUBJECT, DESCRIPTION, KEYWORD, CATID, SHORTNAME) ");
				insSQL.append(" values(?, ?, ?, ?, ?, ?) ");
				insertSQLString = insSQL.toString();
			}

			pstmt = dbConn.prepareStatement(insertSQLString);
			// Fill the place holders in the INSERT statement
			// Column : Datatype : Java Class
			// CONTENTFILE : varchar : String
			// SUBJECT : varchar : String
			// DESCRIPTION : varchar : String
			// KEYWORD : varchar : String
			// CATID : int : Integer
			// SHORTNAME : varchar : String

			if(CONTENTFILE == null) {
				pstmt.setNull(1,Types.VARCHAR);
			} else {
				pstmt.setString(1, CONTENTFILE);
			}

			if(SUBJECT == null) {
				pstmt.setNull(2,Types.VARCHAR);
			} else {
				pstmt.setString(2, SUBJECT);
			}

			if(DESCRIPTION == null) {
				pstmt.setNull(3,Types.VARCHAR);
			} else {
				pstmt.setString(3, DESCRIPTION);
			}

			if(KEYWORD == null) {
				pstmt.setNull(4,Types.VARCHAR);
			} else {
				pstmt.setString(4, KEYWORD);
			}

			if(CATID == null) {
				pstmt.setNull(5,Types.INTEGER);
			} else {
				pstmt.setInt(5, CATID.intValue());
			}

			if(SHORTNAME == null) {
				pstmt.setNull(6,Types.VARCHAR);
			} else {
				pstmt.setString(6, SHORTNAME);
			}
			pstmt.executeUpdate();
			pstmt.close();

			// If the execution reaches this point, the operation is probably successful.
			// The fields are no longer dirty
			valid = true;
			dirty = false;

			// Query the max of primary key and update its value
			Statement stmt = dbConn.createStatement();
			// The new key is taken as the highest ID. The insert names MAPPING without a schema,
			// so both refer to one table only when the default schema is SYSTEM.
			ResultSet rs = stmt.executeQuery("select max(ID) from SYSTEM.MAPPING");
			if(rs.next()) {
				this.ID = (Integer) rs.getInt(1);
			}
			
			// Close the statement
			rs.close();
			stmt.close();
			
			this.org_ID = ID;
			
			// Manually commit all changes
			dbConn.commit();
			// Auto-commit is always left on afterwards.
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

	/**
	 * UPDATE an entry to reflect the current state of the
	 * Value Object. The row to updated is identified by
	 * the primary key attribute of the Value object.
	 * 
	 * This method will throw SQL exceptions as it
	 * believes handling them should be done in the code
	 * utilizing the MAPPING value object. The exceptions are re-thrown
	 * immediately to allow immediate capture and handling.
	 * 
	 * @param none
	 * 
	 * @return boolean true if the update was successful.
	 *         boolean false, otherwise.
	 * 
	 */
	public final boolean update() {
		// There is no transaction handling here: the UPDATE runs in whatever auto-commit mode the
		// connection is in.
		try {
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

			// The SQL is built once per instance and reused.
			if(updateSQLString == null)
			{
				StringBuffer updSQL = new StringBuffer(512);
				updSQL.append("UPDATE MAPPING ");
				updSQL.append(" set CONTENTFILE = ? , SUBJECT = ? , DESCRIPTION = ? , KEYWORD = ? , CATID = ? , SHORTNAME = ?  ");
				updSQL.append(" where  ID = ?  ");
				updateSQLString = updSQL.toString();
			}

			try
			{
				pstmt = dbConn.prepareStatement(updateSQLString);
				// Fill the place holders in the UPDATE statement
				// Column : Datatype : Java Class
				// CONTENTFILE : varchar : String
				// SUBJECT : varchar : String
				// DESCRIPTION : varchar : String
				// KEYWORD : varchar : String
				// CATID : int : Integer
				// SHORTNAME : varchar : String

				if(CONTENTFILE == null) {
					pstmt.setNull(1,Types.VARCHAR);
				} else {
					pstmt.setString(1, CONTENTFILE);
				}

				if(SUBJECT == null) {
					pstmt.setNull(2,Types.VARCHAR);
				} else {
					pstmt.setString(2, SUBJECT);
				}

				if(DESCRIPTION == null) {
					pstmt.setNull(3,Types.VARCHAR);
				} else {
					pstmt.setString(3, DESCRIPTION);
				}

				if(KEYWORD == null) {
					pstmt.setNull(4,Types.VARCHAR);
				} else {
					pstmt.setString(4, KEYWORD);
				}

				if(CATID == null) {
					pstmt.setNull(5,Types.INTEGER);
				} else {
					pstmt.setInt(5, CATID.intValue());
				}

				if(SHORTNAME == null) {
					pstmt.setNull(6,Types.VARCHAR);
				} else {
					pstmt.setString(6, SHORTNAME);
				}

				// Put the Primary Key constraint
				if(ID == null)
				{
					pstmt.setNull(7,Types.INTEGER);
				}
				else
				{
					pstmt.setInt(7, org_ID.intValue());
				}

				// The affected-row count is not checked, so true is returned even when no row had
				// that key.
				pstmt.executeUpdate();
				pstmt.close();
			}
			catch(SQLException sqlex)
			{
				throw sqlex;
			}
			finally
			{
				// Close the statement quietly
				try
				{
					// Closing an already closed statement has no effect in JDBC, so this is
					// harmless after the close above.
					if (pstmt!=null) pstmt.close();
				}
				catch(SQLException sqle)
				{
				}
			}

			// Allow new primary key updates
			org_ID = ID;
			
			// If the execution reaches this point, the operation is probably successful.
			// Set the valid and dirty variables
			valid = true;
			dirty = false;

			return true;
		}
		catch(SQLException sqlex)
		{
			// Passed on to the caller without being declared
			throw rethrow(sqlex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
