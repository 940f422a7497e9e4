/*
 * Brings the user table up to the expected set of columns. patchDB calls six private create
 * methods that share one pattern. Each skips the work when fieldExists already reports its column;
 * otherwise it runs a statement built around getTableName() on dbConn, re-checks the column and
 * logs the outcome. Every re-check is stored in the inherited alteredFieldExists flag, and patchDB
 * returns false at once while that flag is set, so after a confirmed creation later calls on the
 * same object change nothing.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class ExSynusers extends DaoSynusers {

	/**
	 * Returns true when the statement ran without an SQLException, and false when the column was
	 * already present or the statement failed; the other create methods follow the same steps.
	 */
	private boolean createSelectionFilterField() {
		// Checking first makes the method safe to repeat: a present column means no statement and
		// a false result, so patchDB does not count it as work.
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			// The re-check only decides which message is logged, but it also writes the shared
			// flag that patchDB tests on its next call.
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			// True even if the re-check found no column, because the statement itself succeeded.
			return true;
		} catch ( SQLException e ) {
			// The exception is logged and swallowed, so patchDB goes on with the remaining
			// columns.
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}
	
	/**
	 * Same steps as createSelectionFilterField, with its own column name and statement.
	 */
	private boolean createReportRecipientField() {
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			return true;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}
	/*
	 * Applies specific alteration to the database
	 */
	private boolean createDiskUsageField() {
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			
			return true;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}

	
	/**
	 * Same check, statement, re-check and logging sequence as the other create methods.
	 */
	private boolean createBandwidthFilterField() {
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			return true;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}
	
	/**
	 * Runs first in patchDB, and its result sets the starting value of executed.
	 */
	private boolean createIsActiveField() {
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			return true;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}


	/**
	 * Takes care of calling the required functions that makes the necessary changes to the DB.
	 * @return True if one or more than one operations were performed, false if nothing was performed. 
	 */
	public boolean patchDB() {
		
		// The field creation methods set alteredFieldExists to true once a field was created
		if( alteredFieldExists ) {
			// The flag was set by an earlier run whose re-check found its column, so this object
			// has already patched the table.
			return false;
		}
		
		boolean executed = false;
		
		// A plain assignment is enough because executed is still false here; every later step can
		// only raise it to true.
		executed = createIsActiveField();
		
		if ( createSelectionFilterField() ) executed = true;
		if ( createBandwidthFilterField() ) executed = true;
		if (createDiskUsageField() ) executed = true;
		if ( createReportRecipientField() ) executed = true;
		
		// Make sure this table exists. If it does exists, the following operation will be ignored. 
		new Exsynusrgroups( dbConn ).createTableIfNecessary();
		// Runs after createTableIfNecessary so the group table is in place before the group column
		// goes in; the int that call returns does not affect executed.
		if ( createGroupIdField() ) executed = true;
		
		// True when at least one create method ran its statement successfully.
		return executed;
	}

	/**
	 * Same sequence as the other create methods, for the group column.
	 */
	private boolean createGroupIdField() {
		if( fieldExists(StringDecoder.decode("")) ) {
			return false;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		String sql = new StringBuilder(StringDecoder.decode(""))
			.append( getTableName() )
			.append(StringDecoder.decode("")).toString();
		try {
			Statement st = dbConn.createStatement();
			st.executeUpdate(sql);
			st.close();
			
			alteredFieldExists = fieldExists(StringDecoder.decode(""));
			if( alteredFieldExists ) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(getTableName()).append(StringDecoder.decode("")).toString() );
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") );
			}
			return true;
		} catch ( SQLException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
		}
		return false;
	}
	
	
	public ExSynusers() {	super();	}

	/**
	 * Passes the connection to the DAO base; patchDB and every create method run their statements
	 * on it.
	 */
	public ExSynusers( Connection conn ) { super(conn); } 
	
}
