/*
 * Maps one mail-log row of ten columns onto the fields inherited from VOMAILLOG and moves it to
 * and from a JDBC connection through prepared statements. fetchByPk loads a row by key through
 * fillFromResultSet, insert and post bind all ten fields in the same order, and delete removes the
 * row keyed by the current LCID. Each SQL text is built once per instance on first use and then
 * kept in a field. The valid and dirty flags and org_LCID record whether the fields match a stored
 * row and which key that row had when it was read or written.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoMAILLOG extends VOMAILLOG {

	/**
	 * Supplied by the caller and never opened, committed or closed here, so its lifetime and
	 * transactions belong to the caller.
	 */
	protected Connection dbConn = null;
	/**
	 * True only for the no-argument constructor; every database method checks it first and returns
	 * false.
	 */
	protected boolean readOnly;
	/**
	 * Set true after a completed fetch (even one that found no row), insert or post, and false
	 * after a failed fetch or a delete.
	 */
	protected boolean valid = false;

	/**
	 * Each is null until its method first needs it, then holds the text returned by the matching
	 * protected builder for the life of the instance.
	 */
	protected String insertSQLString = null;
	protected String selectSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;

	public boolean isValid() {
		return valid;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	// Read-only instance without a connection; all database operations return false
	public DaoMAILLOG () {
		super ();
		readOnly = true;
		dirty = false;
		valid = false;
	}

	/**
	 * A null connection is allowed; the database methods then return false instead of throwing.
	 */
	public DaoMAILLOG (Connection c)
	{
		super ();
		dbConn = c;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * The caller must already have moved the cursor onto a row. Integer columns go through getInt,
	 * so an SQL NULL arrives as 0, not null. org_LCID is set to the loaded key so a later post
	 * targets this row.
	 */
	public void fillFromResultSet(ResultSet rs) throws SQLException {
		this.LCID = new Integer (rs.getInt (StringDecoder.decode ( "" )));
		this.org_LCID = this.LCID;
		this.DATEADDED = rs.getTimestamp (StringDecoder.decode ( "" ));
		this.SUBJECT = rs.getString ( "" ) ;
		this.SCORE = new Integer (rs.getInt (StringDecoder.decode ( "" )));
		this.SENDERIP = rs.getString (StringDecoder.decode ( "" ));
		this.DATASIZE = new Integer (rs.getInt (StringDecoder.decode ( "" )));
		this.PROFILEID = new Integer (rs.getInt (StringDecoder.decode ( "" )));
		this.MSGTYPE = rs.getString (StringDecoder.decode ( "" ));
		this.LOCALFILENAME = rs.getString (StringDecoder.decode ( "" ));
		this.PROCESSINGTIME = new Integer (rs.getInt (StringDecoder.decode ( "" )));
	}

	/* Loads the row with the given primary key */
	public boolean fetchByPk (Integer p_LCID) throws SQLException {
		if (readOnly) {
			return false;
		}
		boolean ret = false;
		ResultSet rs = null;
		if (dbConn == null) return false;

		PreparedStatement stmt = null;

		if (selectSQLString == null) selectSQLString = getSelectString ();

		try {
			stmt = dbConn.prepareStatement (selectSQLString);

			// A null key binds SQL NULL, which matches no row under ordinary equality, so the call
			// returns false.
			if (p_LCID == null)
				stmt.setNull(1, java.sql.Types.INTEGER);
			else
				stmt.setInt(1,p_LCID.intValue());

			rs = stmt.executeQuery ();
			// Only the first row is read; when none matches, the fields keep their earlier values.
			if (rs.next ()) {
				fillFromResultSet (rs);
				ret = true;
			}
		}
		catch (SQLException ex) {
			// The exception is rethrown after the flags are cleared, and the finally block still
			// closes both resources.
			valid = false;
			dirty = false;
			throw ex;
		}
		finally {
			try {
				if (rs != null) rs.close ();
				if (stmt != null) stmt.close ();
			}
			catch (SQLException ex2) {
			}
		}
		// Reached on success whether or not a row was found; only the return value tells the two
		// apart.
		valid = true;
		dirty = false;
		return ret;
	}

	public boolean insert (Integer p_LCID, Timestamp p_DATEADDED, String p_SUBJECT, Integer p_SCORE, String p_SENDERIP,
			Integer p_DATASIZE, Integer p_PROFILEID, String p_MSGTYPE, String p_LOCALFILENAME, Integer p_PROCESSINGTIME)
			throws SQLException {
		this.LCID = p_LCID;
		this.DATEADDED = p_DATEADDED;
		this.SUBJECT = p_SUBJECT;
		this.SCORE = p_SCORE;
		this.SENDERIP = p_SENDERIP;
		this.DATASIZE = p_DATASIZE;
		this.PROFILEID = p_PROFILEID;
		this.MSGTYPE = p_MSGTYPE;
		this.LOCALFILENAME = p_LOCALFILENAME;
		this.PROCESSINGTIME = p_PROCESSINGTIME;
		return insert ();
	}

	/**
	 * Parameters 1 to 10 must follow the column order of the text from getInsertString.
	 */
	public boolean insert () throws SQLException {
		if (readOnly) {
			return false;
		}
		PreparedStatement stmt = null;
		if (dbConn == null) return false;


		try {
			if (insertSQLString == null) insertSQLString = getInsertString ();
			stmt = dbConn.prepareStatement (insertSQLString);

			if (this.LCID == null)
				stmt.setNull(1, java.sql.Types.INTEGER);
			else
				stmt.setInt (1, this.LCID.intValue());

			if (this.DATEADDED == null)
				stmt.setNull(2, java.sql.Types.TIMESTAMP);
			else
				stmt.setTimestamp (2, this.DATEADDED);

			if (this.SUBJECT == null)
				stmt.setNull(3, java.sql.Types.VARCHAR);
			else
				stmt.setString (3, this.SUBJECT);

			if (this.SCORE == null)
				stmt.setNull(4, java.sql.Types.INTEGER);
			else
				stmt.setInt (4, this.SCORE.intValue());

			if (this.SENDERIP == null)
				stmt.setNull(5, java.sql.Types.VARCHAR);
			else
				stmt.setString (5, this.SENDERIP);

			if (this.DATASIZE == null)
				stmt.setNull(6, java.sql.Types.INTEGER);
			else
				stmt.setInt (6, this.DATASIZE.intValue());

			if (this.PROFILEID == null)
				stmt.setNull(7, java.sql.Types.INTEGER);
			else
				stmt.setInt (7, this.PROFILEID.intValue());

			// MSGTYPE is bound as CHAR when null, while the other strings use VARCHAR.
			if (this.MSGTYPE == null)
				stmt.setNull(8, java.sql.Types.CHAR);
			else
				stmt.setString (8, this.MSGTYPE);

			if (this.LOCALFILENAME == null)
				stmt.setNull(9, java.sql.Types.VARCHAR);
			else
				stmt.setString (9, this.LOCALFILENAME);

			if (this.PROCESSINGTIME == null)
				stmt.setNull(10, java.sql.Types.INTEGER);
			else
				stmt.setInt (10, this.PROCESSINGTIME.intValue());

			stmt.executeUpdate ();
			// The finally block closes the statement again, which JDBC treats as a no-op on a
			// closed statement.
			stmt.close ();
		}
		catch (SQLException ex) {
			throw ex;
		}
		finally {
			try {
				if(stmt != null) stmt.close ();
			}
			catch (SQLException ex2) {
			}
		}

		valid = true;
		dirty = false;
		// From here post matches the newly written key.
		org_LCID = LCID;
		return true;
	}

	/**
	 * Joins three decoded pieces; insert caches the result in insertSQLString.
	 */
	protected String getInsertString () {
		StringBuffer sbLocal = new StringBuffer (512);
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		return sbLocal.toString ();
	}

	/**
	 * Its single parameter is the key that fetchByPk binds.
	 */
	protected String getSelectString () {
		StringBuffer sbLocal = new StringBuffer (512);
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		return sbLocal.toString ();
	}

	/**
	 * Its single parameter is the key that delete binds.
	 */
	protected String getDeleteString () {
		StringBuffer sbLocal = new StringBuffer (512);
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		return sbLocal.toString ();
	}

	/**
	 * Expects eleven parameters: the ten column values, then the key to match.
	 */
	protected String getUpdateString () {
		StringBuffer sbLocal = new StringBuffer (512);
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		sbLocal.append (StringDecoder.decode ( "" ));
		return sbLocal.toString ();
	}

	/**
	 * Writes every field, not only changed ones, into the row that was last loaded or written.
	 */
	public boolean post () throws SQLException {

		if (readOnly) {
			return false;
		}
		PreparedStatement stmt = null;
		if (dbConn == null) {
			return false;
		}

		try {
			if (updateSQLString == null) updateSQLString = getUpdateString ();
			stmt = dbConn.prepareStatement (updateSQLString);

			if (this.LCID == null)
				stmt.setNull(1, java.sql.Types.INTEGER);
			else
				stmt.setInt (1, this.LCID.intValue());

			if (this.DATEADDED == null)
				stmt.setNull(2, java.sql.Types.TIMESTAMP);
			else
				stmt.setTimestamp (2, this.DATEADDED);

			if (this.SUBJECT == null)
				stmt.setNull(3, java.sql.Types.VARCHAR);
			else
				stmt.setString (3, this.SUBJECT);

			if (this.SCORE == null)
				stmt.setNull(4, java.sql.Types.INTEGER);
			else
				stmt.setInt (4, this.SCORE.intValue());

			if (this.SENDERIP == null)
				stmt.setNull(5, java.sql.Types.VARCHAR);
			else
				stmt.setString (5, this.SENDERIP);

			if (this.DATASIZE == null)
				stmt.setNull(6, java.sql.Types.INTEGER);
			else
				stmt.setInt (6, this.DATASIZE.intValue());

			if (this.PROFILEID == null)
				stmt.setNull(7, java.sql.Types.INTEGER);
			else
				stmt.setInt (7, this.PROFILEID.intValue());

			if (this.MSGTYPE == null)
				stmt.setNull(8, java.sql.Types.CHAR);
			else
				stmt.setString (8, this.MSGTYPE);

			if (this.LOCALFILENAME == null)
				stmt.setNull(9, java.sql.Types.VARCHAR);
			else
				stmt.setString (9, this.LOCALFILENAME);

			if (this.PROCESSINGTIME == null)
				stmt.setNull(10, java.sql.Types.INTEGER);
			else
				stmt.setInt (10, this.PROCESSINGTIME.intValue());

			// the WHERE clause matches on the key as it was when loaded
			if (this.LCID == null)
				stmt.setNull(11, java.sql.Types.INTEGER);
			else
				stmt.setInt (11, this.org_LCID.intValue());

			// The update count is ignored, so true is returned whenever no exception occurs, even
			// if no row matched.
			stmt.executeUpdate ();
			stmt.close ();
		}
		catch (SQLException ex) {
			throw ex;
		}
		finally {
			try {
				if(stmt != null) stmt.close ();
			}
			catch (SQLException ex2) {
			}
		}

		valid = true;
		dirty = false;
		// Example: load LCID 5, set LCID to 7, post binds 7 among the values and 5 as the key;
		// org_LCID then becomes 7, so a second post matches the same row.
		org_LCID = LCID;
		return true;
	}

	/**
	 * Matches on the current LCID, not org_LCID: a row loaded as 5 whose LCID was changed to 7
	 * deletes key 7.
	 */
	public boolean delete () throws SQLException {

		if (readOnly) {
			return false;
		}
		PreparedStatement stmt = null;
		if (dbConn == null) {
			return false;
		}

		try {
			if (deleteSQLString == null) deleteSQLString = getDeleteString ();
			stmt = dbConn.prepareStatement (deleteSQLString);

			if (this.LCID == null)
				stmt.setNull(1, java.sql.Types.INTEGER);
			else
				stmt.setInt (1, this.LCID.intValue());

			stmt.executeUpdate ();
			stmt.close ();
		}
		catch (SQLException ex) {
			throw ex;
		}
		finally {
			try {
				if(stmt != null) stmt.close ();
			}
			catch (SQLException ex2) {
			}
		}

		// The fields and dirty flag keep their values, so a later insert can write the same data
		// back.
		valid = false;
		return true;
	}
}
