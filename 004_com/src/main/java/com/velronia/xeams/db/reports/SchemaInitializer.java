/*
 * Creates the schema by running sixteen fixed statements in sequence on the connection inherited
 * from DbStatementBase. Each statement goes through executeStatement, which runs it as an update
 * and wraps any SQLException in a VelroniaException. Because of that wrapping, the first failure
 * stops the sequence. The cursor-style overrides either do nothing or throw
 * UnsupportedOperationException.
 */
package com.velronia.xeams.db.reports;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.jdbc.DbStatementBase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SchemaInitializer extends DbStatementBase {

	public SchemaInitializer(Connection connection) {
		super(connection);
	}
	
	public SchemaInitializer() {
		super();
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean moveNext() throws Exception {
		// Stepping through results is not supported here, and previous() throws the same way.
		throw new UnsupportedOperationException(unnamed.h.k(""));
	}

	@Override
	public boolean previous() throws Exception {
		throw new UnsupportedOperationException(unnamed.h.k(""));
	}

	@Override
	public void close() throws Exception {
	}


	private void executeStatement(String sql) throws VelroniaException {
		try {
			// The Statement is closed only after a successful update. A failure skips straight to
			// wrapping the exception.
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the schema statements in order
	 */
	public void createTables() throws VelroniaException {
		
		// When one statement throws, the remaining ones are not run, and this method does not undo
		// the statements that already ran.
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
		executeStatement(unnamed.h.k(""));
	}

}
