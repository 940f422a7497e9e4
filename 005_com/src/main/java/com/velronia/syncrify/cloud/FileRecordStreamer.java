/*
 * Extends the file-record cursor with a way to run a query and write its result rows straight to a
 * CSV writer, without loading them into the cursor. It also exposes the cursor's loaded rows as a
 * List.
 */
package com.velronia.syncrify.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.velronia.commons.csv.CsvFileWriter;

import unnamed.StringDecoder;

public class FileRecordStreamer extends FileRecordCursor {

	public FileRecordStreamer(Connection connection) {
		super(connection);
	}

	/**
	 * Returns the inherited Vector itself, so changes made through the list change the cursor. It
	 * is null until loadRows or loadAll has run.
	 */
	public List<ExCFILES> getRows() {	
		return rows;
	}
	
	public void streamRows(String condition, CsvFileWriter writer) throws SQLException, IOException {
		Statement statement = null;
		ResultSet rs = null;
		String sql = StringDecoder.xorDecode("");
		// A blank or whitespace-only condition queries without the suffix. Null is not allowed,
		// because trim is called on it.
		if( condition.trim().length() > 0 ) sql += StringDecoder.xorDecode("") + condition;
		try {
			statement = connection.createStatement();
			rs = statement.executeQuery(sql);
			writer.writeResultSet(rs, false);
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
				/* ignored */
			}
		}
	}


}
