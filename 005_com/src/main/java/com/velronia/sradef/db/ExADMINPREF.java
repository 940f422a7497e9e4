/*
 * Extends the admin preference record with a flag for whether it came from the database, and with
 * methods to detach it (read-only) or attach a connection (writable).
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class ExADMINPREF extends DaoADMINPREF {
	public static final String USE_FORMATTED_EDITOR = "FormattedEditor";
	protected boolean fromDB;

	public void setReadOnly() {
		dbConn = null;
		readOnly = true;
	}		
	public boolean isFromDB() {
		return fromDB;
	}
	public void setFromDB(boolean b) {
		fromDB = b;
	}
	public ExADMINPREF() {
	}
	public ExADMINPREF(Connection c) {
		super(c);
	}
	public void setDbConnection(Connection connection) {
		this.dbConn = connection;
		readOnly = false;
	}	
}
