/*
 * Maps a record of nineteen fields plus a key between Java fields and one database table over
 * JDBC. loadById runs the select and copies the columns in through loadFromResultSet.
 * saveInTransaction, or setValues after assigning every field, writes the record as a new row and
 * reads its generated key back; insert runs the update statement against the row named by the key,
 * and delete removes that row. Each SQL text is built on first use by a protected build method and
 * then kept in a field. Every database method returns false without touching the database when the
 * entity is offline or has no connection.
 */
package com.velronia.wefmanager.dbimport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import unnamed.StringDecoder;

/**
 * Maps a record to and from a database through a JDBC connection.
 * The select, insert, update and delete statements are built lazily
 * and cached.
 */

public class RecordEntity extends ImportRecord {

	/**
	 * Cached SQL texts, null until the matching build method first runs; later calls reuse the
	 * cached text, so an overriding build method only matters before the first call of its
	 * statement.
	 */
	protected String selectSql      = null;
	protected String insertSql      = null;
	protected String updateSql      = null;
	protected String deleteSql      = null;
	/**
	 * Connection used by every statement here; this class never closes it, but saveInTransaction
	 * switches its auto-commit mode off and back on.
	 */
	protected Connection connection = null;
	/**
	 * Set to false only by the connection constructor; RecordEntity(null) leaves it false, and
	 * database calls then stop at the null-connection check instead, still returning false.
	 */
	protected boolean    offline    = true;
	/**
	 * Set to true by a successful load, update or insert and back to false by delete; isSaved
	 * reports it.
	 */
	protected boolean    saved = false;
	
	/**
	 * Returns true if this entity has been modified since it was last
	 * loaded from the database.
	 */
	public boolean isModified() {
		// The flag is inherited; every successful load and save in this class clears it.
		return modified;
	}
	
	/** Constructor used when no database is available. */
	public RecordEntity() {
		offline = true;
		modified = false;
		saved = false;
	}
	
	/** Constructor used when a database is available for this entity. */
	public RecordEntity(Connection connection) {
		this.connection = connection;
		offline = false;
		modified = false;
		saved = false;
	}
	
	/** Loads fields values from a given result set. */
	public void loadFromResultSet(ResultSet rs) throws SQLException {
		// JDBC getInt returns 0 for an SQL NULL, so a NULL key, owner, zip code or rank column
		// arrives as Integer 0, not null; id becomes the same value as generatedId.
		generatedId = new Integer( rs.getInt(StringDecoder.decode("")) );
		id = generatedId;
		ownerId = new Integer( rs.getInt(StringDecoder.decode("")) );
		createdAt = rs.getTimestamp(StringDecoder.decode(""));
		title = rs.getString(StringDecoder.decode(""));
		note = rs.getString(StringDecoder.decode(""));
		kind = rs.getString(StringDecoder.decode(""));
		status = rs.getString(StringDecoder.decode(""));
		reference = rs.getString(StringDecoder.decode(""));
		location = rs.getString(StringDecoder.decode(""));
		email = rs.getString(StringDecoder.decode(""));
		phone = rs.getString(StringDecoder.decode(""));
		address2 = rs.getString(StringDecoder.decode(""));
		city = rs.getString(StringDecoder.decode(""));
		zipCode = new Integer( rs.getInt(StringDecoder.decode("")) );
		country = rs.getString(StringDecoder.decode(""));
		region = rs.getString(StringDecoder.decode(""));
		label3 = rs.getString(StringDecoder.decode(""));
		comment = rs.getString(StringDecoder.decode(""));
		rank = new Integer( rs.getInt(StringDecoder.decode("")) );
		remarks = rs.getString(StringDecoder.decode(""));
	}
	
	/** Loads the entity whose ID matches the passed argument from the database. */
	public boolean loadById(Integer pkey) throws SQLException {
		// Offline entities never reach the database, so callers must treat false as "nothing done"
		// as well as "not found".
		if (offline) {
			return false;
		}

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean retrieved = false;
		
		if (connection == null) {
			return false;
		}
		// Built once and reused by every later loadById on this object.
		if (selectSql == null) {
			selectSql = buildSelectSql();
		}
		try {
			pstmt = connection.prepareStatement(selectSql);
			// A null key is bound as an SQL NULL of integer type rather than failing on intValue.
			if (pkey == null) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, pkey.intValue() );
			}
			rs = pstmt.executeQuery();

			// Only the first row is copied; any further rows are ignored.
			if (rs.next()) {
				loadFromResultSet(rs);
				retrieved = true;
			}
		} catch (SQLException sqle) {
			// On failure both flags are cleared before the exception is rethrown, so a failed load
			// never looks saved.
			modified = false;
			saved = false;
			throw sqle;
		} finally {
			// Errors while closing are swallowed so they cannot replace the original exception or
			// the result already computed.
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		// Reached after any query that did not throw, whether or not a row matched; the return
		// value alone tells whether one was found.
		saved = true;
		modified = false;
		return retrieved;
	}
	
	/** Updates the record of this entity in the database. */
	public boolean insert() throws SQLException {
		if (offline) {
			return false;
		}

		PreparedStatement pstmt = null;
		
		if (connection == null) {
			return false;
		}
		// Runs the cached update statement, binding the nineteen fields in the same order as
		// saveInTransaction and the key as parameter 20.
		if (updateSql == null) {
			updateSql = buildUpdateSql();
		}
		try {
			pstmt = connection.prepareStatement(updateSql);
			// Each nullable value is bound as a typed SQL NULL; for example a null ownerId becomes
			// setNull(1, INTEGER) instead of a NullPointerException from intValue.
			if (ownerId == null) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, ownerId.intValue() );
			}
			if (createdAt == null) {
				pstmt.setNull( 2, java.sql.Types.TIMESTAMP );
			} else {
				pstmt.setTimestamp( 2, createdAt );
			}
			if (title == null) {
				// Title and kind are bound with the CHAR type, unlike the other text fields, which
				// use VARCHAR.
				pstmt.setNull( 3, java.sql.Types.CHAR );
			} else {
				pstmt.setString( 3, title );
			}
			if (note == null) {
				pstmt.setNull( 4, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 4, note );
			}
			if (kind == null) {
				pstmt.setNull( 5, java.sql.Types.CHAR );
			} else {
				pstmt.setString( 5, kind );
			}
			if (status == null) {
				pstmt.setNull( 6, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 6, status );
			}
			if (reference == null) {
				pstmt.setNull( 7, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 7, reference );
			}
			if (location == null) {
				pstmt.setNull( 8, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 8, location );
			}
			if (email == null) {
				pstmt.setNull( 9, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 9, email );
			}
			if (phone == null) {
				pstmt.setNull( 10, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 10, phone );
			}
			if (address2 == null) {
				pstmt.setNull( 11, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 11, address2 );
			}
			if (city == null) {
				pstmt.setNull( 12, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 12, city );
			}
			if (zipCode == null) {
				pstmt.setNull( 13, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 13, zipCode.intValue() );
			}
			if (country == null) {
				pstmt.setNull( 14, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 14, country );
			}
			if (region == null) {
				pstmt.setNull( 15, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 15, region );
			}
			if (label3 == null) {
				pstmt.setNull( 16, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 16, label3 );
			}
			if (comment == null) {
				pstmt.setNull( 17, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 17, comment );
			}
			if (rank == null) {
				pstmt.setNull( 18, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 18, rank.intValue() );
			}
			if (remarks == null) {
				pstmt.setNull( 19, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 19, remarks );
			}
			// Parameter 20 identifies the row to change; the null test is made on generatedId.
			if (generatedId == null) {
				pstmt.setNull( 20, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 20, id.intValue() );
			}
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		// After the update, id is aligned with generatedId so both name the same row.
		id = generatedId;
		saved = true;
		modified = false;
		return true;
	}

	/** Returns an SQL Update statement to update the entity in a database. */
	protected String buildUpdateSql() {
		StringBuffer buf = new StringBuffer(512); 
		// The three fragments must place their placeholders in the order insert binds them: the
		// nineteen fields as 1 to 19, then the key as 20.
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		return buf.toString();
	}

	/** Deletes the current record from the database */
	public boolean delete() throws SQLException {
		if (offline) {
			return false;
		}

		PreparedStatement pstmt = null;
		
		if (connection == null) {
			return false;
		}
		if (deleteSql == null) {
			deleteSql = buildDeleteSql();
		}
		try {
			pstmt = connection.prepareStatement(deleteSql);
			// The row is chosen by generatedId; a null key binds SQL NULL.
			if (generatedId == null) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, generatedId.intValue() );
			}
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		// Only saved is cleared; the field values and key stay, so saveInTransaction can later
		// write the same object as a new row.
		saved = false;
		return true;
	}
	
	/** Saves the entity in a safe mode through a transaction. */
	public boolean saveInTransaction() throws SQLException {
		if (offline) {
			return false;
		}

		PreparedStatement pstmt = null;
		
		if (connection == null) {
			return false;
		}
		try {
			// Auto-commit is switched off so the insert and the key read-back below form one
			// transaction.
			connection.setAutoCommit(false);
			if (insertSql == null) {
				insertSql = buildInsertSql();
			}
			
			// Binds the same nineteen fields, in the same order and with the same types, as insert
			// but without a key parameter, leaving the key to the database.
			pstmt = connection.prepareStatement(insertSql);
			if (ownerId == null) {
				pstmt.setNull( 1, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 1, ownerId.intValue() );
			}
			if (createdAt == null) {
				pstmt.setNull( 2, java.sql.Types.TIMESTAMP );
			} else {
				pstmt.setTimestamp( 2, createdAt );
			}
			if (title == null) {
				pstmt.setNull( 3, java.sql.Types.CHAR );
			} else {
				pstmt.setString( 3, title );
			}
			if (note == null) {
				pstmt.setNull( 4, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 4, note );
			}
			if (kind == null) {
				pstmt.setNull( 5, java.sql.Types.CHAR );
			} else {
				pstmt.setString( 5, kind );
			}
			if (status == null) {
				pstmt.setNull( 6, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 6, status );
			}
			if (reference == null) {
				pstmt.setNull( 7, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 7, reference );
			}
			if (location == null) {
				pstmt.setNull( 8, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 8, location );
			}
			if (email == null) {
				pstmt.setNull( 9, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 9, email );
			}
			if (phone == null) {
				pstmt.setNull( 10, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 10, phone );
			}
			if (address2 == null) {
				pstmt.setNull( 11, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 11, address2 );
			}
			if (city == null) {
				pstmt.setNull( 12, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 12, city );
			}
			if (zipCode == null) {
				pstmt.setNull( 13, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 13, zipCode.intValue() );
			}
			if (country == null) {
				pstmt.setNull( 14, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 14, country );
			}
			if (region == null) {
				pstmt.setNull( 15, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 15, region );
			}
			if (label3 == null) {
				pstmt.setNull( 16, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 16, label3 );
			}
			if (comment == null) {
				pstmt.setNull( 17, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 17, comment );
			}
			if (rank == null) {
				pstmt.setNull( 18, java.sql.Types.INTEGER );
			} else {
				pstmt.setInt( 18, rank.intValue() );
			}
			if (remarks == null) {
				pstmt.setNull( 19, java.sql.Types.VARCHAR );
			} else {
				pstmt.setString( 19, remarks );
			}
			pstmt.executeUpdate();
			pstmt.close();
			// Flags are set before commit; a later failure in this block still rolls the insert
			// back and rethrows.
			saved = true;
			modified = false;

			// Reads back the ID generated for the inserted record
			String selectSql = StringDecoder.decode(""); 
			// Uses the same connection inside the open transaction, so the query runs before
			// commit; if it returns no row, generatedId keeps its previous value.
			Statement stmt = connection.createStatement();
			ResultSet rset = stmt.executeQuery(selectSql);
			
			if (rset.next()) {
				generatedId = new Integer( rset.getInt(1) );
			}
			rset.close();
			stmt.close();
			id = generatedId;
			
			// Commit makes the row and key durable, then auto-commit is restored for the
			// connection's other users.
			connection.commit();
			connection.setAutoCommit(true);
		} catch (SQLException sqle) {
			// Rollback undoes the insert; auto-commit is turned back on before the exception is
			// rethrown, so the connection is left in its default mode either way.
			connection.rollback();
			connection.setAutoCommit(true);
			throw sqle;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException sqle2) {
			}
		}
		return true;
	}
    
	/** Builds a query that selects the record matching a given ID. */
    protected String buildSelectSql() {
	    StringBuffer buf = new StringBuffer(512); 
	    // The finished query must carry exactly one placeholder, which loadById binds to the
	    // requested key.
	    buf.append( StringDecoder.decode("") );
	    buf.append( StringDecoder.decode("") );
	    buf.append( StringDecoder.decode("") );
	    return buf.toString();		
    }

    /** Returns true if this entity was saved in the database. */
    public boolean isSaved() {
	    // True after a successful load, update or insert, false after a delete or a failed load.
	    return saved;
    }
    
    /** Sets the passed field values in this entity and saves it. */
	public boolean setValues(Integer ownerId, Timestamp createdAt, 
			String title, String note, 
			String kind, String status, 
			String reference, String location, 
			String email, String phone,
			String address2, String city,
			Integer zipCode, String country,
			String region, String label3,
			String comment, Integer rank,
			String remarks) throws SQLException {
		// The fields are assigned before any offline check, so an offline entity keeps the new
		// values even though the call returns false.
		this.ownerId = ownerId;
		this.createdAt = createdAt;
		this.title = title;
		this.note = note;
		this.kind = kind;
		this.status = status;
		this.reference = reference;
		this.location = location;
		this.email = email;
		this.phone = phone;
		this.address2 = address2;
		this.city = city;
		this.zipCode = zipCode;
		this.country = country;
		this.region = region;
		this.label3 = label3;
		this.comment = comment;
		this.rank = rank;
		this.remarks = remarks;
		// Always writes a new row through saveInTransaction; it never runs the update statement.
		return saveInTransaction();
	}
    
	/** Builds a delete statement */
	protected String buildDeleteSql() {
		StringBuffer buf = new StringBuffer(512); 
		// The finished statement must have one placeholder, bound by delete to generatedId.
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		return buf.toString();
	}

	/** Builds an insert statement */
	protected String buildInsertSql() {
		StringBuffer buf = new StringBuffer(512); 
		// The finished statement must have nineteen placeholders, ownerId first and remarks last,
		// matching the binding order in saveInTransaction.
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		buf.append( StringDecoder.decode("") );
		return buf.toString();
	}
}
