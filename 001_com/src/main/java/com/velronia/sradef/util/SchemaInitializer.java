/*
 * Creates database tables and views when the static configuration enables dynamic pages, with each
 * group of objects built by a private method and all of them driven by createDynamicPagesSchema in
 * a fixed order. Each builder assembles SQL in one reusable StringBuffer, joining lines with CRLF,
 * and passes it to a guarded runner. The runner executes the update only when its check calls for
 * it: a probe query returns no row, a count query returns zero, or a test query throws. Every
 * runner takes its own pooled connection, retires it in a finally block, and returns true only
 * when its update ran, which callers use to decide whether to log. hasRows runs the same no-row
 * probe without any update.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.m.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the database schema when dynamic pages are enabled. 
 */
public class SchemaInitializer{

	/**
	 * Runs its guarded statements in sequence, and a VelroniaException from any runner ends the
	 * method, so the later statements are skipped.
	 */
	private void createCoreTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(222);
			query2.append(unnamed.I.C(""))		.append("\r\n");	
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			query2.append(unnamed.I.C(""))		.append("\r\n");
			// The last line gets no CRLF, so the statement text ends without a trailing line
			// break.
			query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
		
		// Logs only when the runner reports that its update ran; a false return means the probe
		// found a row and nothing was changed.
		if (runUpdateIfNoRows(unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
		
		
		// Clearing the buffer before each new statement is required, otherwise the earlier SQL
		// would be sent in front of the new text.
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		// The update runs only if the test query throws an SQLException, so when the test query
		// succeeds this returns false and nothing is logged.
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}

		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}

		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}

		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}

		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}

		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		// The result is not checked; if the count query fails, the runner logs the error itself
		// and this call returns normally.
		runUpdateIfCountZero(unnamed.I.C(""), query2.toString());
	}
	
	/**
	 * Counts the rows of the given table and runs the update if there are none.  
	 * @throws VelroniaException         In case of a serious error, a non-SQL exception  
	 */
	protected boolean runUpdateIfCountZero(String tableName, String updateSql) throws VelroniaException{
		String query;
		Connection con = null;
		ResultSet res;
		Statement stmt;
		boolean tableCreated = false;
		
		// A pool failure is wrapped at once, before the try whose finally retires the connection,
		// so no retire is attempted for a connection never obtained.
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(unnamed.I.C(""), e);
		}
		
		try {
			// The table name is upper-cased before it is appended to the count query.
			query = new StringBuilder(unnamed.I.C("")).append(tableName.toUpperCase()).append("").toString();
			
			stmt = con.createStatement();
			// SQLExceptions from the count or from the update are logged and swallowed here,
			// leaving tableCreated false; only a failure creating the first statement reaches the
			// outer catch and becomes a VelroniaException.
			try {
				res = stmt.executeQuery(query);	// Obtain the count
				// The result of next() is ignored; on an empty result getInt throws an
				// SQLException, which the inner catch logs, so the method returns false.
				res.next();	
				int count = res.getInt(1);
				res.close();
				stmt.close();
				
				// Example: a count of 0 runs updateSql and returns true; a count of 3 leaves the
				// table untouched and returns false.
				if (count==0){
					stmt = con.createStatement();
					stmt.executeUpdate(updateSql);
					stmt.close();
					tableCreated = true;
				}
			} catch (SQLException e){
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			
		} catch (SQLException e){
			throw new VelroniaException(new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
		} finally {
			// Runs on every path after the connection was obtained, so it goes back to the pool
			// even when a VelroniaException is thrown.
			ConnectionPool.getInstance().retire(con);
		}
		
		return tableCreated;
	}
	
	/**
	 * Runs a test query built from the given parts, and if it fails, runs the update query 
	 * @throws VelroniaException			In case of a serious error, a non-SQL exception 
	 */
	protected boolean runUpdateOnQueryFailure(String errMsg, String toSearchForInErrMsg, String updateSql) throws VelroniaException{
		String query;
		Connection con = null;
		ResultSet res;
		Statement stmt;
		boolean tableCreated = false;
		
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(unnamed.I.C(""), e);
		}
		
		try {
			// The test query places toSearchForInErrMsg and then errMsg between fixed pieces of
			// text, in that order.
			query = new StringBuilder(unnamed.I.C("")).append(toSearchForInErrMsg).append(unnamed.I.C("")).append(errMsg).append(unnamed.I.C("")).toString();
			
			stmt = con.createStatement();
			// A failing test query is the trigger: its SQLException is caught and the update runs
			// on the same statement. If the update itself fails, that SQLException reaches the
			// outer catch and is wrapped in a VelroniaException.
			try {
				res = stmt.executeQuery(query);
				// Success means there is nothing to do; the result set is closed unread and the
				// method returns false.
				res.close();
			} catch (SQLException e){
				stmt.executeUpdate(updateSql);
				tableCreated = true;
			}
			
			stmt.close();
			
		} catch (SQLException e){
			throw new VelroniaException(new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().retire(con);
		}
		
		return tableCreated;
	}

	
	/**
	 * Builds one multi-line statement and runs it only if the no-row probe finds nothing.
	 */
	private void createAuditTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(182);
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""))					.append("\r\n");
		query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
	}

	
	/**
	 * One statement is guarded by the no-row probe; the next is guarded by a failing test query
	 * and logged when it runs.
	 */
	private void createReportTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(62);
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());

		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
	}
	
	
	/**
	 * After the no-row guarded statement, a second fixed statement runs only when its count query
	 * reports zero rows.
	 */
	private void createConfigTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(197);
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""))						.append("\r\n");
		query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
		
		runUpdateIfCountZero(unnamed.I.C(""), unnamed.I.C(""));
		
	}
	
	
	/**
	 * Runs first in the schema order: one no-row guarded statement, then four statements that each
	 * run only when their test query fails.
	 */
	private void createUserTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(136);
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());

		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
		
		query2.setLength(0);
		query2.append(unnamed.I.C(""));
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), query2.toString())){
			LoggingFW.log(20000, this, unnamed.I.C(""));
		}
	}
	
	
	/**
	 * Queries the given table and, if no row comes back, runs the update query 
	 * @param tableName						Table to be queried 
	 * @throws VelroniaException			In case of a serious error, a non-SQL exception 
	 */
	protected boolean runUpdateIfNoRows(String tableName, String updateSql) throws VelroniaException{
		String query;
		Connection con = null;
		ResultSet res;
		Statement stmt;
		boolean tableCreated = false;
		
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(unnamed.I.C(""), e);
		}
		
		try {
			// The probe wraps tableName between fixed pieces of text; only whether a first row
			// exists matters, not its content.
			query = new StringBuilder(unnamed.I.C("")).append(tableName).append(unnamed.I.C("")).toString();
			
			stmt = con.createStatement();
			res = stmt.executeQuery(query);	
			// No row means the update runs and true is returned; any row at all, even one, skips
			// it and returns false.
			if (!res.next()){
				res.close();
				stmt.executeUpdate(updateSql);
				tableCreated = true;
			} else {
				res.close();
			}
			
			stmt.close();
			
		} catch (SQLException e){
			// Unlike runUpdateIfCountZero, any SQLException here, including one raised by the
			// update, becomes a VelroniaException with the driver message appended.
			throw new VelroniaException(new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().retire(con);
		}
		
		return tableCreated;
	}

	
	private void createViews() throws VelroniaException{
		// Builds one statement with blank lines between its groups and runs it through the no-row
		// guard.
		StringBuffer query2 = new StringBuffer(599);
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append(unnamed.I.C(""))				.append("\r\n");
		query2.append("\r\n");
		query2.append(unnamed.I.C(""));
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
		
		// If the test query fails and its update runs, the same text still held in query2 goes
		// through the no-row guard a second time; if the test query succeeds, nothing more
		// happens.
		if (runUpdateOnQueryFailure(unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C(""))){
			runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
		}
	}
	
	/**
	 * Checks if the given table has at least 1 row. 
	 */
	public boolean hasRows(String tableName) throws VelroniaException{
		String query;
		Connection con = null;
		ResultSet res;
		Statement stmt;
		// Starts true and becomes false only when the probe returns no row; a failing query throws
		// instead, so false always means the query ran and found nothing.
		boolean hasRows = true;
		
		try {
			con = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			throw new VelroniaException(unnamed.I.C(""), e);
		}
		
		try {
			query = new StringBuilder(unnamed.I.C("")).append(tableName).append(unnamed.I.C("")).toString();
			
			stmt = con.createStatement();
			res = stmt.executeQuery(query);	
			if (!res.next()){
				hasRows = false;
			}
			res.close();
			
			stmt.close();
			
		} catch (SQLException e){
			throw new VelroniaException(new StringBuilder(unnamed.I.C("")).append(e.getMessage()).toString(), e);
		} finally {
			ConnectionPool.getInstance().retire(con);
		}
		
		return hasRows;
	}
	

	/**
	 * Create tables when using dynamic pages 
	 */
	public void createDynamicPagesSchema() throws VelroniaException{
		// With the flag off nothing is created or checked. With it on the steps run in this order,
		// and a VelroniaException from any step stops the remaining ones.
		if (StaticConfig.getInstance().isDynamicPages()){
			createUserTables();
			createCoreTables();
			createReportTables();
			createAuditTables();
			createSessionTables();
			createLogTables();
			createConfigTables();
			createViews();
		}
	}
	
	/**
	 * The nine lines form one statement that runs only when the no-row probe finds nothing.
	 */
	private void createSessionTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(263);
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""))	.append("\r\n");
		query2.append(unnamed.I.C(""));
		
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
	}
	
	
	/**
	 * The six lines form one statement that runs only when the no-row probe finds nothing; the
	 * result is not logged.
	 */
	private void createLogTables() throws VelroniaException{
		StringBuffer query2 = new StringBuffer(174);
		query2.append(unnamed.I.C(""))								.append("\r\n");
		query2.append(unnamed.I.C(""))								.append("\r\n");
		query2.append(unnamed.I.C(""))								.append("\r\n");
		query2.append(unnamed.I.C(""))								.append("\r\n");
		query2.append(unnamed.I.C(""))								.append("\r\n");
		query2.append(unnamed.I.C(""));
		
		runUpdateIfNoRows(unnamed.I.C(""), query2.toString());
	
	}

}
