/*
 * Copies one admin preference row (key PID plus SAID, PNAME and PVALUE) between the inherited
 * value fields and a database table over JDBC. Each SQL text is built by its get...String method
 * on first use and then cached in a field. The no-argument constructor leaves the object read-only
 * with no connection, so insert, post, delete and fetchByPk all return false until the Connection
 * constructor is used instead. insert takes PID from a follow-up query in the same transaction,
 * and org_PID keeps the key that post uses to find the row.
 */
package com.velronia.sradef.db;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DaoADMINPREF extends VOADMINPREF {
	
	/**
	 * Cached SQL texts; null until first use, after which the getter is not called again for this
	 * instance.
	 */
	protected String selectSQLString, updateSQLString;
	protected String insertSQLString, deleteSQLString;
	/**
	 * readOnly blocks every database method; valid is set after a successful insert, fetch or post
	 * and cleared by delete.
	 */
	protected boolean readOnly, valid;
	protected Connection dbConn;


	/**
	 * Overwrites SAID, PNAME and PVALUE, then runs the same insert as the no-argument form, so PID
	 * is never taken from the caller.
	 */
	public boolean insert(Integer said, String pname, String pvalue) throws SQLException {
		this.SAID=said;
		this.PNAME=pname;
		this.PVALUE=pvalue;
		return insert();
	}
		public boolean insert() throws SQLException {
			if (readOnly) {
				return false;
			}

			PreparedStatement stmt = null;

			if (dbConn == null) {
				return false;
			}
			
			try {

				// Turning off auto-commit keeps the insert and the key read-back in one
				// transaction, so a failure in either rolls back both.
				dbConn.setAutoCommit(false); // start the transaction handling
				if (insertSQLString == null) {
					insertSQLString = getInsertString();
				}
				// Parameters 1 to 3 are SAID, PNAME and PVALUE in that order; a null field is
				// bound as SQL NULL of the matching type.
				stmt = dbConn.prepareStatement(insertSQLString);				if (SAID == null) {
					stmt.setNull(1, Types.INTEGER);

				} else {
					stmt.setInt(1, SAID.intValue());

				}
				if (PNAME == null) {
					stmt.setNull(2, Types.VARCHAR);

				} else {
					stmt.setString(2, PNAME);

				}
				if (PVALUE == null) {
					stmt.setNull(3, Types.VARCHAR);

				} else {
					stmt.setString(3, PVALUE);

				}

				stmt.executeUpdate();
				stmt.close();
				valid = true;
				dirty = false;
				// read back the generated key of the inserted row
				String selectinsterted = StringDecoder.xorDecode("");
				Statement selstmt = dbConn.createStatement();
				ResultSet identrs = selstmt.executeQuery(selectinsterted);
				if( identrs.next()) {
					PID = new java.lang.Integer( identrs.getInt( 1 ));
				}
				identrs.close();
				selstmt.close();
				// Recording org_PID here lets a later post locate the newly inserted row.
				org_PID = PID;
				dbConn.commit();
				dbConn.setAutoCommit(true);
			 
			} catch (SQLException e) {
				// On failure the transaction is undone and auto-commit restored before the
				// exception is rethrown, so the connection is left in its normal mode.
				dbConn.rollback();
				dbConn.setAutoCommit(true);
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e2) {
				}
			}
			return true;
		}


		protected String getInsertString() {
			StringBuffer result = new StringBuffer( 512 );
			result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
			
			return result.toString();
			
		}
		protected String getUpdateString() {
			StringBuffer result = new StringBuffer( 512 );
			result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
			
			return result.toString();
		}
		/**
		 * Default Constructor
		 */
		public DaoADMINPREF () {
			selectSQLString = null;
			insertSQLString = null;
			updateSQLString = null;
			deleteSQLString = null;
			dbConn = null;
			readOnly = true;
			dirty = false;
			valid = false;
		}
		/**
		 * Returns whether the class's attributes have been modified or not. 
		 * @return the dirty flag
		 */
		@Override
		public boolean isDirty() {
			return dirty;
		}
		public boolean isValid() {
			return valid;
		}
		
		/**
		 * Built once by fetchByPk; its single parameter is the key.
		 */
		protected String getSelectString() {
			StringBuffer result = new StringBuffer( 512 );
			result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
			
			return result.toString();
		}
		
		/**
		 * Deletes by the current PID, not org_PID, and runs under whatever commit mode the
		 * connection is in.
		 */
		public boolean delete() throws SQLException {
			if (readOnly) {
				return false;
			}

			PreparedStatement stmt = null;

			if (dbConn == null) {
				return false;
			}

			if (deleteSQLString == null) {
				deleteSQLString = getDeleteString();
			}
			
			try {
				stmt = dbConn.prepareStatement(deleteSQLString);
				
				if (PID == null) {
					stmt.setNull(1, Types.INTEGER);

				} else {
					stmt.setInt(1, PID.intValue());

				}


				stmt.executeUpdate();
				stmt.close();
				// The fields still hold the deleted row's values; only valid is cleared.
				valid = false;
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e2) {
				}
			}
			return true;
		}


		protected String getDeleteString() {
			StringBuffer result = new StringBuffer( 512 );
			result.append(StringDecoder.xorDecode(""));
				result.append(StringDecoder.xorDecode(""));
			
			return result.toString();
		}
		/**
		 * Constructor that sets the database connection
		 * @param conn Connection to be used 
		 */
		public DaoADMINPREF (Connection conn) {
			selectSQLString = null;
			insertSQLString = null;
			updateSQLString = null;
			deleteSQLString = null;
			dbConn = conn;
			readOnly = false;
			dirty = false;
			valid = false;
		}
		/**
		 * This method searches for the record that matches the supplied key and populates
		 * the class's attributes with the retrieved value.
		 * @param pid This is the PK used to get data
		 * @return "true" if and only if a matching record is retrieved; "false" otherwise.
		 * @see #isValid
		 * @throws SQLException
		 */
		public boolean fetchByPk(java.lang.Integer pid) throws SQLException {
			if (readOnly) {
				return false;
			}

			PreparedStatement stmt = null;
			ResultSet rs = null;
			boolean result = false;

			if (dbConn == null) {
				return false;
			}

			if (selectSQLString == null) {
				selectSQLString = getSelectString();
			}
			try {
				stmt = dbConn.prepareStatement(selectSQLString);

				if (pid == null) {
					stmt.setNull(1, Types.INTEGER);

				} else {
					stmt.setInt(1, pid.intValue());

				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					fillFromResultSet(rs);
					result = true;
				}
				// valid is set even when no row matched, so callers must use the returned value to
				// learn whether a row was found.
				valid = true;
				dirty = false;
			} catch (SQLException e) {
				// Any SQL failure leaves the object marked invalid and clean before the exception
				// propagates.
				valid = false;
				dirty = false;
				result = false;
				throw e;
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e2) {
				}
			}
			return result;
		}
		
		/**
		 * Populates the attributes from the current row of the result set.
		 * @param rs Result set positioned on a row
		 * @throws SQLException
		 */
		public void fillFromResultSet(ResultSet rs) throws SQLException {
			// A NULL key column reads back as 0 through getInt, so PID becomes 0 rather than null.
			PID = new  java.lang.Integer( rs.getInt(StringDecoder.xorDecode("")) );
			org_PID = PID ;
			SAID = new  java.lang.Integer( rs.getInt(StringDecoder.xorDecode("")) );
			PNAME = rs.getString(StringDecoder.xorDecode(""));
			PVALUE = rs.getString(StringDecoder.xorDecode(""));
			
			
		}


		/**
		 * Updates by org_PID, so a row loaded with key 7 and then given PID 9 is still written to
		 * row 7; afterwards org_PID becomes 9.
		 */
		public boolean post() throws SQLException {
			if (readOnly) {
				return false;
			}

			PreparedStatement stmt = null;

			if (dbConn == null) {
				return false;
			}
			if (updateSQLString == null) {
				updateSQLString = getUpdateString();
			}
			try {
				stmt = dbConn.prepareStatement(updateSQLString);

				if (SAID == null) {
					stmt.setNull(1, Types.INTEGER);

				} else {
					stmt.setInt(1, SAID.intValue());

				}
				if (PNAME == null) {
					stmt.setNull(2, Types.VARCHAR);

				} else {
					stmt.setString(2, PNAME);

				}
				if (PVALUE == null) {
					stmt.setNull(3, Types.VARCHAR);

				} else {
					stmt.setString(3, PVALUE);

				}

				// Parameter 4 is the key in the update's WHERE clause, after the three value
				// columns.
				if (PID == null) {
					stmt.setNull(4, Types.INTEGER);

				} else {
					stmt.setInt(4, org_PID.intValue());

				}


				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException e2) {
				}
			}
			// Only reached when executeUpdate did not throw; the update row count is not checked.
			org_PID = PID;
			valid = true;
			dirty = false;

		
			return true;
		}
	
	
}
