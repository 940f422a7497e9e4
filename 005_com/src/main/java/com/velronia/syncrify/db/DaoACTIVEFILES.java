/*
 * Reads and writes a single row keyed by job number, sequence number and file name, keeping the
 * values in fields inherited from the parent class. fetchByPk loads a row through
 * fillFromResultSet and copies the key into the org_ fields. post later uses those saved keys to
 * locate the row it changes, so the key fields can be edited between a fetch and a post. Each
 * statement's SQL text is built on first use and cached. Each database method returns false
 * without touching the database when the object is read-only or has no connection.
 */
package com.velronia.syncrify.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.StringDecoder;

public class DaoACTIVEFILES extends VOACTIVEFILES {
    /**
     * The four SQL strings start null, are filled by the first call that needs them, and are then
     * reused for the object's lifetime.
     */
    protected String selectSQLString = null;
    protected String insertSQLString = null;
    protected String updateSQLString = null;
    protected String deleteSQLString = null;
    protected Connection dbConn = null;
    /**
     * Set only by the constructors: true for the no-argument form, false when a connection is
     * supplied.
     */
    protected boolean readOnly;
    /**
     * Becomes true after a successful fetch, insert or post, and false after a failed fetch or any
     * delete.
     */
    protected boolean valid;

    /**
     * Without a connection the object can still hold values, but fetchByPk, insert, post and
     * delete all return false.
     */
    public DaoACTIVEFILES() {
	dbConn = null;
	readOnly = true;
	dirty = false;
	valid = false;
    }

    public DaoACTIVEFILES(Connection newDbConn) {
	dbConn = newDbConn;
	readOnly = false;
	dirty = false;
	valid = false;
    }

    /**
     * The delete statement takes three parameters in this order: job number, sequence number, file
     * name.
     */
    protected String getDeleteString() {
	StringBuffer newSb = null;
	newSb = new StringBuffer(512);
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	return (newSb.toString());
    }

    /**
     * The insert statement takes four parameters: the three key columns followed by ACTION.
     */
    protected String getInsertString() {
	StringBuffer newSb = null;
	newSb = new StringBuffer(512);
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	return (newSb.toString());
    }

    protected String getSelectString() {
	StringBuffer newSb = null;
	newSb = new StringBuffer(512);
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	return (newSb.toString());
    }

    /**
     * The update statement takes seven parameters: the four new values, then the three original
     * key values that select the row.
     */
    protected String getUpdateString() {
	StringBuffer newSb = null;
	newSb = new StringBuffer(512);
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	newSb.append(StringDecoder.xorDecode(""));
	return (newSb.toString());
    }

    /**
     * Columns are read by name. getInt returns 0 for SQL NULL, so a null INTEGER column arrives as
     * Integer 0 rather than null, while getString returns null for a null text column.
     */
    public void fillFromResultSet(ResultSet rs) throws SQLException {
	this.JOBNUMBER = new Integer(rs.getInt(StringDecoder
		.xorDecode("")));
	// Saving the loaded key in org_ lets a later post find this row even if the key fields are
	// changed in between.
	this.org_JOBNUMBER = this.JOBNUMBER;
	this.SEQNUM = new Integer(rs.getInt(StringDecoder.xorDecode("")));
	this.org_SEQNUM = this.SEQNUM;
	this.FILENAME = rs.getString(StringDecoder.xorDecode(""));
	this.org_FILENAME = this.FILENAME;
	this.ACTION = new Integer(rs.getInt(StringDecoder.xorDecode("")));
    }

    public boolean insert(Integer argJOBNUMBER, Integer argSEQNUM,
	    String argFILENAME, Integer argACTION) throws SQLException {
	JOBNUMBER = argJOBNUMBER;
	SEQNUM = argSEQNUM;
	FILENAME = argFILENAME;
	ACTION = argACTION;
	return (insert());
    }

    /**
     * Returns true only if a row matched. valid is still set true when nothing matched, because
     * the query itself succeeded.
     */
    public boolean fetchByPk(Integer argJOBNUMBER, Integer argSEQNUM,
	    String argFILENAME) throws SQLException {
	PreparedStatement stmt = null;
	ResultSet r = null;
	boolean found = false;

	if (readOnly == true) {
	    return (false);
	}
	if (dbConn == null) {
	    return (false);
	}

	if (selectSQLString == null) {
	    selectSQLString = getSelectString();
	}

	try {

	    stmt = dbConn.prepareStatement(selectSQLString);

	    // A null argument is bound as a typed SQL NULL instead of being unboxed, which would
	    // throw.
	    if (argJOBNUMBER == null) {
		stmt.setNull(1, Types.INTEGER);
	    } else {
		stmt.setInt(1, argJOBNUMBER.intValue());
	    }
	    if (argSEQNUM == null) {
		stmt.setNull(2, Types.INTEGER);
	    } else {
		stmt.setInt(2, argSEQNUM.intValue());
	    }
	    if (argFILENAME == null) {
		stmt.setNull(3, Types.VARCHAR);
	    } else {
		stmt.setString(3, argFILENAME);
	    }

	    r = stmt.executeQuery();

	    // Only the first matching row is loaded, and any further rows are ignored.
	    if (r.next() == true) {
		fillFromResultSet(r);
		found = true;
	    }

	} catch (SQLException e) {
	    // On failure the object is marked invalid and clean before the exception is rethrown, so
	    // partly filled fields are not treated as a loaded row.
	    valid = false;
	    dirty = false;
	    throw (e);
	} finally {
	    // Errors raised while closing are swallowed so they cannot replace the result or an
	    // exception from the try block.
	    try {
		if (r != null) {
		    r.close();
		}
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException f) {}
	}

	valid = true;
	dirty = false;

	return (found);

    }

    @Override
    public boolean isDirty() {
	return (dirty);
    }

    /**
     * Writes the current field values. An SQLException propagates and leaves valid, dirty and the
     * org_ fields unchanged.
     */
    public boolean insert() throws SQLException {

	PreparedStatement stmt = null;

	if (readOnly == true) {
	    return (false);
	}
	if (dbConn == null) {
	    return (false);
	}

	try {

	    if (insertSQLString == null) {
		insertSQLString = getInsertString();
	    }
	    stmt = dbConn.prepareStatement(insertSQLString);
	    if (JOBNUMBER == null) {
		stmt.setNull(1, Types.INTEGER);
	    } else {
		stmt.setInt(1, JOBNUMBER.intValue());
	    }
	    if (SEQNUM == null) {
		stmt.setNull(2, Types.INTEGER);
	    } else {
		stmt.setInt(2, SEQNUM.intValue());
	    }
	    if (FILENAME == null) {
		stmt.setNull(3, Types.VARCHAR);
	    } else {
		stmt.setString(3, FILENAME);
	    }
	    if (ACTION == null) {
		stmt.setNull(4, Types.INTEGER);
	    } else {
		stmt.setInt(4, ACTION.intValue());
	    }
	    stmt.executeUpdate();

	} catch (SQLException e) {
	    throw (e);
	} finally {
	    try {
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException f) {}
	}

	valid = true;
	dirty = false;

	// Recording the key just written makes a following post target this new row.
	org_JOBNUMBER = JOBNUMBER;
	org_SEQNUM = SEQNUM;
	org_FILENAME = FILENAME;

	return (true);
    }

    /**
     * After a successful post the original keys are reset to the current ones, so repeated posts
     * keep targeting the same row.
     */
    public boolean post() throws SQLException {

	PreparedStatement stmt = null;

	if (readOnly == true) {
	    return (false);
	}
	if (dbConn == null) {
	    return (false);
	}

	if (updateSQLString == null) {
	    updateSQLString = getUpdateString();
	}

	try {

	    stmt = dbConn.prepareStatement(updateSQLString);
	    if (JOBNUMBER == null) {
		stmt.setNull(1, Types.INTEGER);
	    } else {
		stmt.setInt(1, JOBNUMBER.intValue());
	    }
	    if (SEQNUM == null) {
		stmt.setNull(2, Types.INTEGER);
	    } else {
		stmt.setInt(2, SEQNUM.intValue());
	    }
	    if (FILENAME == null) {
		stmt.setNull(3, Types.VARCHAR);
	    } else {
		stmt.setString(3, FILENAME);
	    }
	    if (ACTION == null) {
		stmt.setNull(4, Types.INTEGER);
	    } else {
		stmt.setInt(4, ACTION.intValue());
	    }
	    // Parameters 5 to 7 take the key saved at the last fetch, insert or post, and that key
	    // selects the row to change.
	    if (JOBNUMBER == null) {
		stmt.setNull(5, Types.INTEGER);
	    } else {
		stmt.setInt(5, org_JOBNUMBER.intValue());
	    }
	    if (SEQNUM == null) {
		stmt.setNull(6, Types.INTEGER);
	    } else {
		stmt.setInt(6, org_SEQNUM.intValue());
	    }
	    if (FILENAME == null) {
		stmt.setNull(7, Types.VARCHAR);
	    } else {
		stmt.setString(7, org_FILENAME);
	    }
	    stmt.executeUpdate();

	} catch (SQLException e) {
	    throw (e);
	} finally {
	    try {
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException f) {}
	}
	org_JOBNUMBER = JOBNUMBER;
	org_SEQNUM = SEQNUM;
	org_FILENAME = FILENAME;

	valid = true;
	dirty = false;

	return (true);
    }

    /**
     * Deletes by the current key fields, not the org_ ones. Afterwards valid is false, but the
     * field values remain in the object.
     */
    public boolean delete() throws SQLException {

	PreparedStatement stmt = null;

	if (readOnly == true) {
	    return (false);
	}
	if (dbConn == null) {
	    return (false);
	}

	if (deleteSQLString == null) {
	    deleteSQLString = getDeleteString();
	}
	try {

	    stmt = dbConn.prepareStatement(deleteSQLString);

	    if (JOBNUMBER == null) {
		stmt.setNull(1, Types.INTEGER);
	    } else {
		stmt.setInt(1, JOBNUMBER.intValue());
	    }
	    if (SEQNUM == null) {
		stmt.setNull(2, Types.INTEGER);
	    } else {
		stmt.setInt(2, SEQNUM.intValue());
	    }
	    if (FILENAME == null) {
		stmt.setNull(3, Types.VARCHAR);
	    } else {
		stmt.setString(3, FILENAME);
	    }
	    stmt.executeUpdate();

	} catch (SQLException e) {
	    throw (e);
	} finally {
	    try {
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException f) {}
	}
	valid = false;

	return (true);
    }

    public boolean isValid() {
	return (valid);
    }
}
