/*
 * Moves one file record between JDBC and the fields inherited from VOFILE_REC: FILE_PATH,
 * FILE_NAME, LMD, SIZE, MD5, STATE and MD5_TIME, with path and name together forming the key.
 * fetchByPk loads a row through fillFromResultSet, insert and post write all seven fields, and
 * delete removes a row by key. Each SQL text is built once per instance and cached in a field. The
 * org_FILE_PATH and org_FILE_NAME fields hold the key as last read or written, and post uses them
 * to find the row after the key fields change. An instance made without a connection is read-only,
 * and fetchByPk, insert, post and delete then return false without touching the database.
 */
package com.velronia.syncrify.filecache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoFILE_REC extends VOFILE_REC {

    /**
     * Stays null after the no-argument constructor, and each database method returns false while
     * it is null.
     */
    protected Connection dbConn = null;
    /**
     * Set to false only by the connection constructor, and checked first by fetchByPk, insert,
     * post and delete.
     */
    protected boolean readOnly = true;
    /**
     * Becomes true after a completed fetch, insert or post, and false when a fetch throws or a
     * delete succeeds.
     */
    protected boolean valid;

    /**
     * Leaves the record read-only with no connection, so it can hold values, for example from
     * fillFromResultSet, but cannot read or write the database.
     */
    public DaoFILE_REC() {
        super();
        dirty = false;
        valid = false;
    }

	/**
	 * Makes a writable record bound to the given connection, which is used here but never closed.
	 */
	public DaoFILE_REC(Connection connection) {
		super();

		dbConn = connection;
		readOnly = false;
		dirty = false;
		valid = false;
	}

    /**
     * Parameters follow the insert placeholder order 1 to 7, and all seven fields are overwritten
     * before insert() runs.
     */
    public boolean insert(String value0, String value1, Long value2, Long value3, String value4, Short value5, Timestamp value6) throws SQLException {
    	FILE_PATH = value0;
    	FILE_NAME = value1;
    	LMD = value2;
    	SIZE = value3;
    	MD5 = value4;
    	STATE = value5;
    	MD5_TIME = value6;
    	return this.insert();
	}

    /**
     * Each cached SQL string stays null until the method that needs it first runs, and is then
     * reused for the life of the instance.
     */
    protected String selectSQLString = null;
    /**
     * fetchByPk binds the path to placeholder 1 and the name to placeholder 2 of this query.
     */
    protected String getSelectString() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));

        return buffer.toString();
    }

    protected String insertSQLString = null;
    /**
     * insert binds seven placeholders, one per field, in field order.
     */
    protected String getInsertString() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));

        return buffer.toString();
    }

    protected String updateSQLString = null;
    /**
     * post binds nine placeholders: the seven new values, then the original path and name.
     */
    protected String getUpdateString() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));

        return buffer.toString();
    }

    protected String deleteSQLString = null;
    /**
     * delete binds the path and the name to these two placeholders.
     */
    protected String getDeleteString() {
        StringBuffer buffer = new StringBuffer(512);

        buffer.append(StringDecoder.xorDecode(""));
        buffer.append(StringDecoder.xorDecode(""));

        return buffer.toString();
    }

    /**
     * Reads columns by name from the row rs already points at, so the caller must have called
     * next(). getLong and getShort return 0 for SQL NULL, so a NULL SIZE becomes 0L rather than
     * null. Copying the key into the org_ fields lets a later post find this row even after the
     * path or name setters run.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {
    	FILE_PATH = rs.getString(StringDecoder.xorDecode(""));
    	org_FILE_PATH = FILE_PATH;
    	FILE_NAME = rs.getString(StringDecoder.xorDecode(""));
    	org_FILE_NAME = FILE_NAME;
    	LMD = new Long(rs.getLong(StringDecoder.xorDecode("")));
    	SIZE = new Long(rs.getLong(StringDecoder.xorDecode("")));
    	MD5 = rs.getString(StringDecoder.xorDecode(""));
    	STATE = new Short(rs.getShort(StringDecoder.xorDecode("")));
    	MD5_TIME = rs.getTimestamp(StringDecoder.xorDecode(""));
	}

    /**
     * Returns true when a row matched and was loaded, and false when the record is read-only, has
     * no connection, or no row matched.
     */
    public boolean fetchByPk(String value0, String value1) throws SQLException
    {
		if (readOnly)
			return false;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        if (dbConn == null)
			return false;

        if (selectSQLString == null)
            selectSQLString = getSelectString();

        try
        {
            stmt = dbConn.prepareStatement(selectSQLString);
            if(value0 == null)
               stmt.setNull(1, Types.VARCHAR);
            else
               stmt.setString(1, value0);
            if(value1 == null)
               stmt.setNull(2, Types.VARCHAR);
            else
               stmt.setString(2, value1);

            rs = stmt.executeQuery();
            // Only the first matching row is read.
            if(rs.next()) {
            	fillFromResultSet(rs);
                result = true;
            }
        }
        catch (SQLException e)
        {
            // The flags are cleared before rethrowing, so isValid reports false after a failed
            // lookup.
            valid = false;
            dirty = false;
            throw e;
        } finally {
			// Close failures are swallowed so they cannot replace the query's own result or
			// exception.
			try{

				if (rs != null)
					rs.close();

				if (stmt != null) {
					stmt.close();
				}
			}catch(SQLException sqle){

			}
        }
		// Reached only without an exception; valid becomes true even when no row matched, so it
		// marks a completed lookup rather than a found row.
		valid = true;
		dirty = false;
        return result;
    }


	/**
	 * Writes the current fields as a new row and returns true whenever executeUpdate does not
	 * throw; the update count is not checked.
	 */
	public boolean insert() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		try {

			if (insertSQLString == null)
				insertSQLString = getInsertString();

			stmt = dbConn.prepareStatement(insertSQLString);

			if(FILE_PATH == null)
				stmt.setNull(1, Types.VARCHAR);
			else
				stmt.setString(1, FILE_PATH);

			if(FILE_NAME == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, FILE_NAME);

			if (LMD == null)
				stmt.setNull(3, Types.BIGINT);
			else
				stmt.setLong(3, LMD.longValue());

			if (SIZE == null)
				stmt.setNull(4, Types.BIGINT);
			else
				stmt.setLong(4, SIZE.longValue());

			if(MD5 == null)
				stmt.setNull(5, Types.CHAR);
			else
				stmt.setString(5, MD5);

			if (STATE == null)
				stmt.setNull(6, Types.SMALLINT);
			else
				stmt.setShort(6, STATE.shortValue());

			if(MD5_TIME == null)
				stmt.setNull(7, Types.TIMESTAMP);
			else
				stmt.setTimestamp(7, MD5_TIME);

			stmt.executeUpdate();

			// The finally block closes the statement again, and closing an already closed JDBC
			// statement has no effect.
			stmt.close();

		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqle) {
			}
		}

		valid = true;
		dirty = false;
		// The inserted key becomes the original key that a later post matches on.
		org_FILE_PATH  = FILE_PATH;
		org_FILE_NAME  = FILE_NAME;
		return true;
	}

	public boolean isValid(){
		return valid;
	}

	@Override
	public boolean isDirty(){
		return dirty;
	}

    /**
     * Updates the row found by the original key with all seven current values, so changing
     * FILE_PATH or FILE_NAME moves the stored row to the new key.
     */
    public boolean post() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		try {
			if (updateSQLString == null)
				updateSQLString = getUpdateString();
			stmt = dbConn.prepareStatement(updateSQLString);
			if(FILE_PATH == null)
				stmt.setNull(1, Types.VARCHAR);
			else
				stmt.setString(1, FILE_PATH);
			if(FILE_NAME == null)
				stmt.setNull(2, Types.VARCHAR);
			else
				stmt.setString(2, FILE_NAME);
			if(LMD == null)
				stmt.setNull(3, Types.BIGINT);
			else
			   stmt.setLong(3, LMD.longValue());
			if(SIZE == null)
				stmt.setNull(4, Types.BIGINT);
			else
			   stmt.setLong(4, SIZE.longValue());
			if(MD5 == null)
				stmt.setNull(5, Types.CHAR);
			else
			   stmt.setString(5, MD5);
			if(STATE == null)
				stmt.setNull(6, Types.SMALLINT);
			else
			   stmt.setShort(6, STATE.shortValue());
			if(MD5_TIME == null)
				stmt.setNull(7, Types.TIMESTAMP);
			else
			   stmt.setTimestamp(7, MD5_TIME);
			if(FILE_PATH == null)
				stmt.setNull(8, Types.VARCHAR);
		   else
			   stmt.setString(8, org_FILE_PATH);
			if(FILE_NAME == null)
				stmt.setNull(9, Types.VARCHAR);
		   else
			   stmt.setString(9, org_FILE_NAME);

			stmt.executeUpdate();

			stmt.close();

		}catch(SQLException sqle){
			throw sqle;
		}finally{
			try{
				if (stmt != null){
					stmt.close();
				}
			}catch(SQLException sqle){

			}
		}
		// Moving the original key to the new one keeps a second post aimed at the row as it is now
		// stored.
		org_FILE_PATH  = FILE_PATH ;
		org_FILE_NAME  = FILE_NAME ;
		valid = true;
		dirty = false;
        return true;
    }

    /**
     * Deletes by the current FILE_PATH and FILE_NAME, not the original key, and returns true even
     * when no row matched.
     */
    public boolean delete() throws SQLException {
		if (readOnly)
			return false;

		PreparedStatement stmt = null;

		if (dbConn == null)
			return false;

		if (deleteSQLString == null)
			deleteSQLString = getDeleteString();

		try
		{
			stmt = dbConn.prepareStatement(deleteSQLString);

			if(FILE_PATH == null)
				stmt.setNull(1, Types.VARCHAR);
			else
			   stmt.setString(1, FILE_PATH);

			if(FILE_NAME == null)
				stmt.setNull(2, Types.VARCHAR);
			else
			   stmt.setString(2, FILE_NAME);

			stmt.executeUpdate();

			stmt.close();

			valid = false;
		}catch(SQLException sqle){
			throw sqle;
		}finally{
			try{
				if (stmt != null){
					stmt.close();
				}
			}catch(SQLException sqle){

			}
		}
		return true;
   }
}
