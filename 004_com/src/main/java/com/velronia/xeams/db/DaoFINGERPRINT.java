/*
 * Persists one fingerprint record through JDBC. An instance built with a Connection can insert,
 * post (update), delete or fetch by a four-part key, while the no-argument form is read-only and
 * each of those calls returns false. Each operation builds its SQL text once from StringDecoder
 * fragments, caches it in a field, binds the inherited value fields in a fixed positional order
 * and closes its statement in a finally block. The org_ copies of the four key fields track the
 * values last read or written, and valid and dirty are updated after successful calls.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class DaoFINGERPRINT extends VOFINGERPRINT {

	/**
	 * Writes the current fields with the cached update statement. Positions 1–10 take the ten
	 * current values and 11–14 take the org_ key copies, so the statement receives both the new
	 * key and the last synchronised one. Returns false without running any SQL when the instance
	 * is read-only or has no connection. An SQLException propagates and leaves valid, dirty and
	 * the org_ copies unchanged.
	 */
	public boolean post() throws SQLException {
		boolean isPosted = false;
		if ( readOnly ) {
			return isPosted;
		}
		PreparedStatement pstmt = null;
		if ( dbConn == null ) {
			return isPosted;
		}
		if ( updateSQLString == null ) {
			updateSQLString = getUpdateString();
		}
		try 
		{
			pstmt = dbConn.prepareStatement(updateSQLString);
			if ( SUBJECT == null ) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, SUBJECT.intValue() );
			}
			if ( ATTACHMENTS == null ) {
				pstmt.setNull( 2, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 2, ATTACHMENTS.intValue() );
			}
			if ( HTML == null ) {
				pstmt.setNull( 3, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 3, HTML.intValue() );
			}
			if ( BODY == null ) {
				pstmt.setNull( 4, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 4, BODY.intValue() );
			}
			if ( DATEADDED == null ) {
				pstmt.setNull( 5, java.sql.Types.TIMESTAMP );
			}
			else {
				pstmt.setTimestamp( 5, DATEADDED );
			}
			if ( LASTMODIFIED == null ) {
				pstmt.setNull( 6, java.sql.Types.TIMESTAMP );
			}
			else {
				pstmt.setTimestamp( 6, LASTMODIFIED );
			}
			if ( OCCURCOUNT == null ) {
				pstmt.setNull( 7, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 7, OCCURCOUNT.intValue() );
			}
			if ( MAXSCORE == null ) {
				pstmt.setNull( 8, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 8, MAXSCORE.intValue() );
			}
			if ( MINSCORE == null ) {
				pstmt.setNull( 9, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 9, MINSCORE.intValue() );
			}
			if ( AVGSCORE == null ) {
				pstmt.setNull( 10, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 10, AVGSCORE.intValue() );
			}
			if ( org_SUBJECT == null ) {
				pstmt.setNull( 11, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 11, org_SUBJECT.intValue() );
			}
			if ( org_ATTACHMENTS == null ) {
				pstmt.setNull( 12, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 12, org_ATTACHMENTS.intValue() );
			}
			if ( org_HTML == null ) {
				pstmt.setNull( 13, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 13, org_HTML.intValue() );
			}
			if ( org_BODY == null ) {
				pstmt.setNull( 14, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 14, org_BODY.intValue() );
			}
			pstmt.executeUpdate();
			pstmt.close();
			isPosted = true;
			valid = true;
			dirty = false;
		} catch ( SQLException se2 ) {
			throw se2;
		} finally {
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException se ) {}
		}
		// Reached only after a successful update, so the key copies now match what was just
		// written, and a later post binds these as its previous key.
		org_SUBJECT = SUBJECT;
		org_ATTACHMENTS = ATTACHMENTS;
		org_HTML = HTML;
		org_BODY = BODY;
		return isPosted;
	}

	protected String deleteSQLString;

	/**
	 * Set by the constructors: true for the no-argument form, which makes insert, post, delete and
	 * fetchByPk return false immediately.
	 */
	protected boolean readOnly;

	/**
	 * True after a successful insert or post, or after a fetch whose query completes. False after
	 * construction, after a delete, or after a fetch that throws.
	 */
	protected boolean valid;

	/**
	 * Built by fetchByPk on first use and reused afterwards; the insert, update and delete strings
	 * follow the same pattern.
	 */
	protected String selectSQLString = null;

	public DaoFINGERPRINT() {
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
	protected String updateSQLString;

	protected Connection dbConn;

	protected String insertSQLString;

	/**
	 * Joins three decoded fragments into the update SQL, whose placeholders must match the
	 * fourteen parameters post binds.
	 */
	protected String getUpdateString() {
		StringBuffer writer = new StringBuffer( 512 );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		return writer.toString();
	}

	/**
	 * Its placeholders must match the four key values fetchByPk binds.
	 */
	protected String getSelectString() {
		StringBuffer writer = new StringBuffer( 512 );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		return writer.toString();
	}

	/**
	 * Copies the current row into the fields and refreshes the four org_ key copies, so the caller
	 * must already have advanced the cursor. JDBC getInt yields 0 for SQL NULL, so the integer
	 * fields read here are never null, while the timestamps stay null for NULL columns.
	 */
	public void fillFromResultSet( ResultSet rs ) throws SQLException {
		SUBJECT = new Integer( rs.getInt("") );
		org_SUBJECT = SUBJECT;
		ATTACHMENTS = new Integer( rs.getInt(StringDecoder.decode("")) );
		org_ATTACHMENTS = ATTACHMENTS;
		HTML = new Integer( rs.getInt(StringDecoder.decode("")) );
		org_HTML = HTML;
		BODY = new Integer( rs.getInt("") );
		org_BODY = BODY;
		DATEADDED = rs.getTimestamp(StringDecoder.decode(""));
		LASTMODIFIED = rs.getTimestamp(StringDecoder.decode(""));
		OCCURCOUNT = new Integer( rs.getInt(StringDecoder.decode("")) );
		MAXSCORE = new Integer( rs.getInt(StringDecoder.decode("")) );
		MINSCORE = new Integer( rs.getInt(StringDecoder.decode("")) );
		AVGSCORE = new Integer( rs.getInt(StringDecoder.decode("")) );
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Binds the four current key fields, not the org_ copies, to the delete statement. After it
	 * runs, valid becomes false, while dirty and the field values are left as they were. Returns
	 * true once the statement executes, whatever number of rows it affected.
	 */
	public boolean delete() throws SQLException {
		boolean isPosted = false;
		if ( readOnly ) {
			return isPosted;
		}
		PreparedStatement pstmt = null;
		if ( dbConn == null ) {
			return isPosted;
		}
		if ( deleteSQLString == null ) {
			deleteSQLString = getDeleteString();
		}
		try 
		{
			pstmt = dbConn.prepareStatement(deleteSQLString);
			if ( SUBJECT == null ) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, SUBJECT.intValue() );
			}
			if ( ATTACHMENTS == null ) {
				pstmt.setNull( 2, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 2, ATTACHMENTS.intValue() );
			}
			if ( HTML == null ) {
				pstmt.setNull( 3, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 3, HTML.intValue() );
			}
			if ( BODY == null ) {
				pstmt.setNull( 4, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 4, BODY.intValue() );
			}
			pstmt.executeUpdate();
			pstmt.close();
			isPosted = true;
			valid = false;
		} catch ( SQLException se2 ) {
			throw se2;
		} finally {
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException se ) {}
		}
		return isPosted;
	}

	/**
	 * Joins two decoded fragments, whose placeholders must match the four key values delete binds.
	 */
	protected String getDeleteString() {
		StringBuffer writer = new StringBuffer( 512 );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		return writer.toString();
	}

	/**
	 * The parameters shadow the fields, hence the this. prefix. All ten fields are overwritten
	 * before delegating, even when insert then returns false for a read-only instance.
	 */
	public boolean insert( Integer SUBJECT, Integer ATTACHMENTS, Integer HTML, Integer BODY, Timestamp DATEADDED, Timestamp LASTMODIFIED, Integer OCCURCOUNT, Integer MAXSCORE, Integer MINSCORE, Integer AVGSCORE ) throws SQLException {
		this.SUBJECT = SUBJECT;
		this.ATTACHMENTS = ATTACHMENTS;
		this.HTML = HTML;
		this.BODY = BODY;
		this.DATEADDED = DATEADDED;
		this.LASTMODIFIED = LASTMODIFIED;
		this.OCCURCOUNT = OCCURCOUNT;
		this.MAXSCORE = MAXSCORE;
		this.MINSCORE = MINSCORE;
		this.AVGSCORE = AVGSCORE;
		return insert();
	}

	/**
	 * Its placeholders must match the ten values insert binds, in the same order as positions 1–10
	 * of the update.
	 */
	protected String getInsertString() {
		StringBuffer writer = new StringBuffer( 512 );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		writer.append( StringDecoder.decode("") );
		return writer.toString();
	}

	/**
	 * Binds the ten current fields in order, sending each null with its SQL type. The org_ copies
	 * are taken inside the try, so an exception from the insert leaves them at their earlier
	 * values.
	 */
	public boolean insert() throws SQLException {
		boolean isPosted = false;
		if ( readOnly ) {
			return isPosted;
		}
		PreparedStatement pstmt = null;
		if ( dbConn == null ) {
			return isPosted;
		}
		try 
		{
			if ( insertSQLString == null ) {
				insertSQLString = getInsertString();
			}
			pstmt = dbConn.prepareStatement(insertSQLString);
			if ( SUBJECT == null ) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, SUBJECT.intValue() );
			}
			if ( ATTACHMENTS == null ) {
				pstmt.setNull( 2, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 2, ATTACHMENTS.intValue() );
			}
			if ( HTML == null ) {
				pstmt.setNull( 3, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 3, HTML.intValue() );
			}
			if ( BODY == null ) {
				pstmt.setNull( 4, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 4, BODY.intValue() );
			}
			if ( DATEADDED == null ) {
				pstmt.setNull( 5, java.sql.Types.TIMESTAMP );
			}
			else {
				pstmt.setTimestamp( 5, DATEADDED );
			}
			if ( LASTMODIFIED == null ) {
				pstmt.setNull( 6, java.sql.Types.TIMESTAMP );
			}
			else {
				pstmt.setTimestamp( 6, LASTMODIFIED );
			}
			if ( OCCURCOUNT == null ) {
				pstmt.setNull( 7, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 7, OCCURCOUNT.intValue() );
			}
			if ( MAXSCORE == null ) {
				pstmt.setNull( 8, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 8, MAXSCORE.intValue() );
			}
			if ( MINSCORE == null ) {
				pstmt.setNull( 9, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 9, MINSCORE.intValue() );
			}
			if ( AVGSCORE == null ) {
				pstmt.setNull( 10, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 10, AVGSCORE.intValue() );
			}
			pstmt.executeUpdate();
			pstmt.close();
			isPosted = true;
			valid = true;
			dirty = false;
			org_SUBJECT = SUBJECT;
			org_ATTACHMENTS = ATTACHMENTS;
			org_HTML = HTML;
			org_BODY = BODY;
		} catch ( SQLException se2 ) {
			throw se2;
		} finally {
			if ( pstmt != null )
				try { pstmt.close(); } catch ( SQLException se ) {}
		}
		return isPosted;
	}

	/**
	 * Writable form. A null conn still makes every operation return false, because each one checks
	 * dbConn before preparing a statement.
	 */
	public DaoFINGERPRINT(Connection conn) {
		insertSQLString = null;
		updateSQLString = null;
		deleteSQLString = null;
		dbConn = conn;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Looks up a row by the four key arguments, which are independent of the current fields, and
	 * reads only the first row of the result. Returns false if no row matched, yet once the query
	 * runs valid is still set to true and dirty to false. On an SQLException both become false
	 * before it is rethrown.
	 */
	public boolean fetchByPk( Integer SUBJECT, Integer ATTACHMENTS, Integer HTML, Integer BODY ) throws SQLException {
		boolean isPosted = false;
		if ( readOnly ) {
			return isPosted;
		}
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		if ( dbConn == null ) {
			return isPosted;
		}
		if ( selectSQLString == null ) {
			selectSQLString = getSelectString();
		}
		try 
		{
			pstmt = dbConn.prepareStatement(selectSQLString);
			if ( SUBJECT == null ) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, SUBJECT.intValue() );
			}
			if ( ATTACHMENTS == null ) {
				pstmt.setNull( 2, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 2, ATTACHMENTS.intValue() );
			}
			if ( HTML == null ) {
				pstmt.setNull( 3, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 3, HTML.intValue() );
			}
			if ( BODY == null ) {
				pstmt.setNull( 4, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 4, BODY.intValue() );
			}
			rs = pstmt.executeQuery();
			// With a matching row, the fields and org_ copies take its values; with none, the
			// fields keep their previous contents.
			if ( rs.next() ) {
				fillFromResultSet( rs );
				isPosted = true;
			}
		} catch ( SQLException se2 ) {
			valid = false;
			dirty = false;
			throw se2;
		} finally {
			try {
				if ( rs != null ) 
					rs.close();
				if ( pstmt != null )
					pstmt.close();
			} catch ( SQLException se ) {
			}
		}
		valid = true;
		dirty = false;
		return isPosted;
	}
}
