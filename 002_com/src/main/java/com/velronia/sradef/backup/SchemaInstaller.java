/*
 * Creates missing database objects when the server is configured as local-only, by building SQL
 * text from decoded fragments and passing it to one of three guarded helpers. updateIfEmpty runs a
 * statement only when a probe query returns no rows, ensureTable creates a table only when a probe
 * query throws, and addColumnIfAbsent runs a statement only when a count query returns zero. Each
 * helper, and the public hasRows check, borrows its own pooled connection and hands it back
 * through discardConnection in a finally block. Any SQLException that a helper does not handle
 * itself reaches the caller as an ErrorCodeException, which stops the remaining schema steps.
 */
package com.velronia.sradef.backup;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.settings.ServerConfig;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import unnamed.StringDecoder;

/**
 * Creates the database tables, sequences and views that are missing.
 */
public class SchemaInstaller {

	
	/**
	 * Does nothing unless isLocalOnly is true; otherwise runs the steps in a fixed order, with
	 * views last after every table and sequence step has finished, and the first
	 * ErrorCodeException skips all later steps.
	 */
	public void createSchema() throws ErrorCodeException  {
		
		if (ServerConfig.getInstance().isLocalOnly()) {
			createCoreTables();
			createUserTables();
			createAuditTables();
			createConfigTables();
			createSequences();
			createLogTables();
			createReportTables();
		
			createViews();
			
		}		
	}
	

	/**
	 * Joins the fragments into one statement and runs it only if the probe on the decoded table
	 * name finds no rows; the boolean result is ignored, so nothing is logged here.
	 */
	private void createConfigTables() throws ErrorCodeException {
		// The capacity of 182 is only an initial sizing hint; the buffer grows if the decoded text
		// is longer.
		StringBuffer sb = new StringBuffer(182);
		// Each fragment except the last is followed by CRLF, so the final text puts each fragment
		// on its own line.
		sb.append(StringDecoder.decode("")).append("\r\n"); 																		//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 						//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 				//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 				//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 										//$NON-NLS-1$
		// The last fragment has no trailing line break.
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
	}


	/**
	 * 
	 * Creates a table if it does not exist, otherwise, does not do anything.
	 * 
	 * @param tablename
	 * @param user
	 * @param create_table_sql
	 * @return true if the table was created
	 * 
	 */
	protected boolean ensureTable(String tablename, String user, String create_table_sql) throws ErrorCodeException {
		// Tests whether a table exists by running a probe query and treating any SQLException from
		// it as absence.
		Statement stmt;
		Connection connection;
		boolean created = false;
		try {
			// Borrowing happens before the main try, so the finally block only ever returns a
			// connection that was actually obtained; a borrow failure is rethrown with its cause
			// attached.
			connection = ConnectionPool.getInstance().borrowConnection();
		} catch (SQLException sqle) {
			throw new ErrorCodeException(StringDecoder.decode(""), sqle); //$NON-NLS-1$
		}
		
		try {
			// The parameter is reused to hold the probe query: user and table name are placed
			// between three decoded fragments.
			tablename = StringDecoder.decode("") + user + StringDecoder.decode("") + tablename + StringDecoder.decode(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			stmt = connection.createStatement();
			try {
				// The result set is closed at once; only whether the query throws matters, not
				// what it returns.
				ResultSet rs = stmt.executeQuery(tablename);
				rs.close();
			} catch (SQLException e){
				// The query failed, so the table is missing
				stmt.executeUpdate(create_table_sql);
				// Set only after the create statement succeeds; if executeUpdate throws, the outer
				// catch wraps the error and the method does not return.
				created = true;
			}

			stmt.close();
		} catch (SQLException sqle) {
			// The SQL message is appended to the decoded prefix, and the original exception is
			// kept as the cause.
			throw new ErrorCodeException(StringDecoder.decode("") + sqle.getMessage(), sqle); //$NON-NLS-1$
		} finally {
			// Runs on success and on failure, so the connection is handed back even when an
			// ErrorCodeException is thrown.
			ConnectionPool.getInstance().discardConnection(connection);
		}
		return created;
	}

	
	
	/**
	 * 
	 * Runs the given statement when the count query for the column returns zero.
	 * 
	 * @param column
	 * @param sql
	 * @return true if the statement was run
	 * 
	 */
	protected boolean addColumnIfAbsent(String column, String sql) throws ErrorCodeException {
		Statement stmt;
		Connection connection;
		try {
			connection = ConnectionPool.getInstance().borrowConnection();
		} catch (SQLException sqle) {
			throw new ErrorCodeException(StringDecoder.decode(""), sqle); //$NON-NLS-1$
		}

		try {
			// The column name is upper-cased before being appended to the decoded prefix, so "col"
			// and "Col" both produce a query ending in "COL".
			column = StringDecoder.decode("") + column.toUpperCase( ) + ""; 	 //$NON-NLS-1$ //$NON-NLS-2$
			stmt = connection.createStatement();
			try {
				// Reads the count from the first column of the first row without checking what
				// next returned; any SQLException in this inner block is logged at level 40000 and
				// the method returns false instead of throwing.
				ResultSet rs = stmt.executeQuery(column);
				rs.next();
				int count = rs.getInt(1);
				rs.close();
				stmt.close();
				// A new statement is created because the counting one was closed above. Example: a
				// count of 0 runs sql and returns true; a count of 3 skips it and returns false.
				if (count == 0) {
					stmt = connection.createStatement();
					stmt.executeUpdate(sql);
					stmt.close();
					return true;
				}
			} catch (SQLException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

		} catch (SQLException sqle) {
			// Only a failure of createStatement on the line before the inner try reaches this
			// catch, since the inner catch takes every SQLException inside it.
			throw new ErrorCodeException(StringDecoder.decode("") + sqle.getMessage(), sqle); //$NON-NLS-1$
		} finally {
			ConnectionPool.getInstance().discardConnection(connection);
		}
		return false;
	}


	
	
	
	/**
	 * Runs one guarded multi-line statement, then five ensureTable checks that each build a
	 * single-fragment statement, then one column check.
	 */
	private void createUserTables() throws ErrorCodeException {
		StringBuffer sb = new StringBuffer(222);
		sb.append(StringDecoder.decode("")).append("\r\n"); 						//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 							//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 					//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 						//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 						//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 					//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      														//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
		// Logs at level 20000 only when updateIfEmpty reports that it ran the statement.
		if (this.updateIfEmpty(StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}
		
		// Emptying the buffer keeps earlier fragments out of the next statement; each later block
		// depends on this reset.
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		// The second argument is the user part of the probe query; the message is logged only when
		// the table was newly created.
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}

		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		// The result of the column check is ignored, so no log entry is written whether or not the
		// statement ran.
		this.addColumnIfAbsent(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
	}

	
	/**
	 * Create core tables
	 */
	private void createCoreTables() throws ErrorCodeException {
		// Runs one guarded multi-line statement and then four table-existence checks, logging each
		// table that was created.
		StringBuffer sb = new StringBuffer(136);
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 															//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 															//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 												//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 												//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); // $NON-NLS-1$
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}

		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}

		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));                 //$NON-NLS-1$
		}

		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));		               //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Create tables for holding report query information
	 */
	private void createReportTables() throws ErrorCodeException {
		// Runs one guarded multi-line statement, then a column check whose statement is itself
		// decoded text rather than buffer contents.
		StringBuffer sb = new StringBuffer(197);
		sb.append(StringDecoder.decode("")).append("\r\n"); 														//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 							//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$

		// Both arguments are decoded directly; the result is ignored.
		this.addColumnIfAbsent(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	

	/**
	 * Create audit trail tables
	 * @throws ErrorCodeException 
	 */
	private void  createAuditTables() throws ErrorCodeException {
		// Runs one guarded multi-line statement and then a single table-existence check that logs
		// on creation.
		StringBuffer sb = new StringBuffer(62);
		sb.append(StringDecoder.decode("")).append("\r\n"); 												//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 										//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 														//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 														//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 															//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
		
		sb.setLength(0);
		sb.append(StringDecoder.decode("")); //$NON-NLS-1$
		if (this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), sb.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(20000, this, StringDecoder.decode(""));		               //$NON-NLS-1$
		}
	}

	
	/**
	 * Creates sequences required by the app 
	 */
	private void createSequences() throws ErrorCodeException {
		// Builds the longest fragment list of the table steps (nine fragments, eight line breaks)
		// and runs it only when its probe finds no rows.
		StringBuffer sb = new StringBuffer(263);
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 										//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 							//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 												//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 															//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 													//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 																//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
	}


	/**
	 * Returns whether the query built around tableName yields at least one row; only the first row
	 * is read.
	 */
	public boolean hasRows(String tableName) throws ErrorCodeException {
		Statement stmt;
		Connection connection;
		try {
			connection = ConnectionPool.getInstance().borrowConnection();
		} catch (SQLException sqle) {
			throw new ErrorCodeException(StringDecoder.decode(""), sqle); //$NON-NLS-1$
		}

		try {
			// The table name is placed between two decoded fragments to form the query.
			String query = StringDecoder.decode("") + tableName + StringDecoder.decode(""); 	 //$NON-NLS-1$ //$NON-NLS-2$
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			boolean hasrows = true;
			// Starts as true and turns false only when next finds no first row, so an empty result
			// returns false.
			if (!rs.next()) hasrows = false;
			rs.close();
			stmt.close();
			// The return happens inside the try, but the finally block still hands the connection
			// back before the value reaches the caller.
			return hasrows;

		} catch (SQLException sqle) {
			// A failed query is reported as an ErrorCodeException, not as false.
			throw new ErrorCodeException(StringDecoder.decode("") + sqle.getMessage(), sqle); //$NON-NLS-1$
		} finally {
			ConnectionPool.getInstance().discardConnection(connection);
		}
	}	
	
	
	

	/**
	 * Creates tables for logging.
	 */
	private void createLogTables() throws ErrorCodeException {
		// Joins six fragments into one statement and runs it only when the probe query finds no
		// rows.
		StringBuffer sb = new StringBuffer(174);
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 											//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 												//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 																//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 																//$NON-NLS-1$
		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); // $NON-NLS-1$
	}
	
	
	

	
	
	/**
	 * Runs the given statement when the query on the table returns no rows.
	 * 
	 * @return true if the statement was run
	 * @throws ErrorCodeException
	 */
	protected boolean updateIfEmpty(String tablename, String sql) throws ErrorCodeException {
		
		// Shared by every create step: the probe decides whether the supplied SQL runs at all, so
		// the same call can be repeated without running the statement a second time while the
		// probe still finds rows.
		Statement stmt;
		Connection connection;
		boolean updated = false;
		try {
			connection = ConnectionPool.getInstance().borrowConnection();
		} catch (SQLException sqle) {
			throw new ErrorCodeException(StringDecoder.decode(""), sqle); //$NON-NLS-1$
		}
		
		try {
			// The table name is placed between two decoded fragments to form the probe query.
			tablename = StringDecoder.decode("") + tablename + StringDecoder.decode(""); 	 //$NON-NLS-1$ //$NON-NLS-2$
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(tablename);
			// Example: a probe with no rows closes the result set, runs sql on the same statement
			// and returns true; a probe with any row only closes it and returns false.
			if (!rs.next()) {  // No rows found
				rs.close();
				stmt.executeUpdate(sql);
				updated = true;

			} else {	
				rs.close();
			}
			stmt.close();
		} catch (SQLException sqle) {
			// Errors from either the probe or the update are wrapped here with the SQL message
			// appended.
			throw new ErrorCodeException(StringDecoder.decode("") + sqle.getMessage(), sqle); //$NON-NLS-1$
		} finally {
			ConnectionPool.getInstance().discardConnection(connection);
		}
		return updated;
	}

	
	
	
	
	/**
	 * Creates the views. The view statements run again when the table check
	 * creates a new table.
	 * 
	 * @throws ErrorCodeException
	 */
	private void createViews() throws ErrorCodeException {
		// Builds the view text in three groups, each ended by an extra blank line, followed by a
		// closing fragment.
		StringBuffer sb = new StringBuffer(599);
		sb.append(StringDecoder.decode("")).append("\r\n"); 				//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n");									//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n");							//$NON-NLS-1$
		// The extra CRLF leaves an empty line between groups of fragments.
		sb.append("\r\n");																													//$NON-NLS-1$

		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n");							//$NON-NLS-1$
		sb.append("\r\n");																													//$NON-NLS-1$

		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n"); 								//$NON-NLS-1$
		sb.append(StringDecoder.decode("")).append("\r\n");							//$NON-NLS-1$
		sb.append("\r\n");																													//$NON-NLS-1$

		sb.append(StringDecoder.decode(""));			      																			//$NON-NLS-1$
		this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
	
		// All three arguments are decoded directly; the result records whether this call had to
		// create the table.
		boolean createdNew = this.ensureTable(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (createdNew) {
			// Reuses the unchanged buffer, so the same view text is tried again, and it still runs
			// only if its probe finds no rows.
			this.updateIfEmpty(StringDecoder.decode(""), sb.toString()); //$NON-NLS-1$
		}
	}

}
