/*
 * Brings a database schema up to date by sending SQL text over connections from the shared
 * ConnectionPool, applying each piece only when a probe shows it is still needed.
 * setUpDynamicPages is the entry point: when StaticConfig enables dynamic pages, it calls eight
 * private steps in a fixed order. Each step builds its statement text in a StringBuffer and hands
 * it to createTableIfAbsent, addColumnIfAbsent or updateIfQueryEmpty. Each helper borrows its own
 * connection, releases it in a finally block and reports failures as VelroniaException.
 * tableExists is a separate public check built the same way.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Has no fields, so every method works only through the pooled connections it borrows, and calls
 * share no state except the database itself.
 */
public class DynamicPagesSchemaSetup {

	/**
	 * Submits one object through createTableIfAbsent, then runs four guarded statements through
	 * updateIfQueryEmpty, logging at level 20000 for each one that actually ran.
	 */
	private void createPageTables() throws VelroniaException {
		// The capacity only presizes the buffer; StringBuffer grows if the joined text is longer.
		StringBuffer sb = new StringBuffer(136);
		// Pieces are joined with CRLF and the last piece has no trailing separator, so the whole
		// text reaches the database as one statement string.
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		// The boolean result is ignored; the DDL runs only when the probe for this name returns no
		// row.
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
		
		// Empties the buffer so the next statement does not carry the previous DDL in front of it.
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));		
		// updateIfQueryEmpty returns true only when its probe threw and the statement then ran, so
		// the log line marks a change that was actually made.
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}		
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}		
	}

	/**
	 * Try to add a table with the given name and using the given DDL, if it's not already in existence
	 * @param name
	 * @param createTableDDL
	 * @return true if the table is added, false otherwise
	 * @throws VelroniaException
	 */
	protected boolean createTableIfAbsent(String name, String createTableDDL) throws VelroniaException {
		// Stays false when the probe returns a row; any SQL failure throws instead of returning
		// false.
		boolean wasAdded = false;
		Connection con;
		try {
			// The connection is obtained before the main try, so the finally block below only ever
			// releases a connection that was actually acquired.
			con = ConnectionPool.getInstance().getConnection();			
		} catch (SQLException e) {
			throw new VelroniaException(StringDecoder.xorDecode(""), e);
		}
		try {
			Statement stmt= con.createStatement();
			
			// Does the table already exists?
			name = new StringBuilder(StringDecoder.xorDecode("")).append(name).append(StringDecoder.xorDecode("")).toString();
			// Only whether a first row comes back matters; no column of that row is read.
			ResultSet rs = stmt.executeQuery(name);
			if (rs.next()) { // if there is a row then the table exists
				rs.close();
			} else {
				rs.close();				
				// Create the table
				stmt.executeUpdate(createTableDDL);
				// Set only after executeUpdate returns, so a failing DDL never yields true and
				// surfaces as VelroniaException.
				wasAdded = true;
			}
			stmt.close();
		} catch (SQLException e) {
			// The driver message is appended to a fixed prefix, and the SQLException is kept as
			// the cause.
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
		} finally {
			// Runs on success and on failure alike, returning the connection to the pool.
			ConnectionPool.getInstance().release(con);
		}	
		return wasAdded;
	}

	/**
	 * Builds a seven-line statement and passes it through createTableIfAbsent, so it runs only
	 * when that probe finds no row; the result is not checked.
	 */
	private void createPageIndexes() throws VelroniaException {
		StringBuffer sb = new StringBuffer(182);
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
	}

	/**
	 * Applies one DDL through createTableIfAbsent and then one through addColumnIfAbsent; the
	 * second runs whatever the first returned.
	 */
	private void createAuditTables() throws VelroniaException {
		StringBuffer ddl = new StringBuffer(197);
		ddl.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		this.createTableIfAbsent(StringDecoder.xorDecode(""), ddl.toString());
		// The first argument is upper-cased into the count query, and the second is executed only
		// when that count is 0.
		addColumnIfAbsent(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
	}
	
	/**
	 * Submits a ten-line statement through createTableIfAbsent, then five guarded statements
	 * through updateIfQueryEmpty, and a last one through addColumnIfAbsent.
	 */
	private void alterPageSchema() throws VelroniaException {
		StringBuffer sb = new StringBuffer(222);

		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
		// Only this call's result is logged; true means its probe found no row and the DDL was
		// executed.
		if (this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString())) {	// new table was created			
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}

		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));		
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
				
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}		
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}		

		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}		

		// This last statement is guarded by addColumnIfAbsent's count check rather than by a probe
		// exception, and its result is not logged.
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		this.addColumnIfAbsent(StringDecoder.xorDecode(""), sb.toString());		
	}

	/**
	 * Runs the given DDL when the count query for the given name returns zero.
	 * @param table
	 * @param columnDefDDL
	 * @return true if the DDL was run, false otherwise
	 * @throws VelroniaException
	 */
	protected boolean addColumnIfAbsent(String table, String columnDefDDL) throws VelroniaException {
		Connection con;
		boolean wasAdded = false;
		try {
			con = ConnectionPool.getInstance().getConnection();			
		} catch (SQLException e) {
			throw new VelroniaException(StringDecoder.xorDecode(""), e);
		}
		
		try {	
			// The table argument is upper-cased before it is joined to the fixed query text.
			String query = new StringBuilder(StringDecoder.xorDecode("")).append(table.toUpperCase()).append("").toString();
			Statement stmt= con.createStatement();
			// Failures of the query or the update inside this inner try are logged at level 40000
			// and not rethrown, so the method then returns false; only a failure of
			// createStatement reaches the outer catch.
			try {
				ResultSet rs = stmt.executeQuery(query);
				rs.next();
				// The first column is read as a count: for example, 0 leads to running the DDL,
				// while 1 or more leaves wasAdded false.
				int count = rs.getInt(1);
				rs.close();
				stmt.close();
				if (count == 0) {
					// A fresh Statement is needed because stmt was closed just above.
					Statement updateStmt = con.createStatement();
					updateStmt.executeUpdate(columnDefDDL);
					updateStmt.close();
					wasAdded = true;
				}
			} catch(SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		} catch (SQLException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().release(con);
		}			
		
		return wasAdded;
	}

	/**
	 * Submits one object through createTableIfAbsent, then runs one guarded statement through
	 * updateIfQueryEmpty and logs if it ran.
	 */
	private void seedDefaultPages() throws VelroniaException {
		StringBuffer sb = new StringBuffer(62);
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
		
		sb.setLength(0);
		sb.append(StringDecoder.xorDecode(""));
		
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), sb.toString())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		}
	}

	/**
	 * Runs the given statement when the probe query built from the query and table fails
	 * @param table
	 * @param query
	 * @param insertDML
	 * @return true if the statement was run, false otherwise
	 * @throws VelroniaException
	 */
	protected boolean updateIfQueryEmpty(String table, String query, String insertDML) throws VelroniaException {
		boolean wasAdded = false;
		Connection con;
		try {
			con = ConnectionPool.getInstance().getConnection();			
		} catch (SQLException e) {
			throw new VelroniaException(StringDecoder.xorDecode(""), e);
		}
		try {
			// The probe is built from fixed text around the query and table arguments, in that
			// order.
			String dml = new StringBuilder(StringDecoder.xorDecode("")).append(query).append(StringDecoder.xorDecode("")).append(table).append(StringDecoder.xorDecode("")).toString();
			Statement stmt= con.createStatement();
			
			// The trigger is an exception, not an empty result: if the probe succeeds, even with
			// zero rows, nothing is run and false is returned.
			try {
				ResultSet rs = stmt.executeQuery(dml);
				rs.close();
			} catch(SQLException e) {
				// Reuses the same Statement after its failed query; if this update also fails, the
				// outer catch wraps it in VelroniaException.
				stmt.executeUpdate(insertDML);
				wasAdded = true;
			}
			stmt.close();
		} catch (SQLException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().release(con);
		}	
		return wasAdded;
	}
	
	/**
	 * Submits a six-line statement through createTableIfAbsent without checking the result.
	 */
	private void createSettingsTable() throws VelroniaException {
		// Settings table
		StringBuffer sb = new StringBuffer(174);
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
			
	}
	
	/**
	 * Submits a nine-line statement through createTableIfAbsent without checking the result.
	 */
	private void createReportTables() throws VelroniaException {
		
		StringBuffer sb = new StringBuffer(263);
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode(""));
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
	}

	/**
	 * Builds one script of four blocks separated by blank lines and submits it as a single
	 * statement string through createTableIfAbsent.
	 */
	private void createTriggers() throws VelroniaException {
		StringBuffer sb = new StringBuffer(599);
		sb.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append(StringDecoder.xorDecode("")).append("\r\n")
		.append("\r\n")
		.append(StringDecoder.xorDecode("")); 
		this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());

		// Run the same script again if the probe statement had to be executed
		if (this.updateIfQueryEmpty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))) {				
			// The buffer was not reset, so this is the identical script text; it still runs only
			// if the probe for the given name returns no row.
			this.createTableIfAbsent(StringDecoder.xorDecode(""), sb.toString());
		}
	}

	/**
	 * Creates and updates the schema used by dynamic pages, when dynamic pages are enabled.
	 * @throws VelroniaException
	 */
	public void setUpDynamicPages() throws VelroniaException {
		// When the flag is off, nothing is touched and the method returns normally.
		if (StaticConfig.getInstance().isDynamicPages()) {
			// No step catches VelroniaException, so a failure in one step skips every later step;
			// running this method again retries them, because every statement goes through a
			// probing helper first.
			this.createPageTables();
			this.alterPageSchema();
			this.seedDefaultPages();
			this.createPageIndexes();
			this.createReportTables();
			this.createSettingsTable();
			this.createAuditTables();
			this.createTriggers();
		}
	}
	
	
	/**
	* Tells whether a given table exists.
	*
	* @param table The name of the table to check.
	* @return True if it exists.
	*/
	public boolean tableExists(String table) throws VelroniaException {
		Connection conn;
		// Starts true and becomes false only when the probe returns no row; an SQL error throws
		// instead, so false always means the query ran and was empty.
		boolean result = true;
	
		try {
			conn = ConnectionPool.getInstance().getConnection();			
		} catch (SQLException e) {
			throw new VelroniaException(StringDecoder.xorDecode(""), e);
		}		
		try {	
			// The table name is placed between fixed text pieces to form the probe, and only the
			// presence of a first row is checked.
			String dml = new StringBuilder(StringDecoder.xorDecode("")).append(table).append(StringDecoder.xorDecode("")).toString();
			Statement stmt= conn.createStatement();
			ResultSet rs = stmt.executeQuery(dml);
			if (!rs.next()) {
				result = false;
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().release(conn);
		}
		
		return result;
	}	
}
