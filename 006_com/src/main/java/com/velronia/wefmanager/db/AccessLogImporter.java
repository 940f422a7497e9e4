/*
 * Creates the access-log table and its initial entries, and on a fresh install loads existing log
 * files into it. upgradeSchema first gets the DerbyServerManager singleton so the server and
 * connection pool exist, then runs createLogTable. Only when that singleton reports a fresh
 * install does it start a background thread running createConfigTable. That method borrows one
 * pooled connection, hands each prefix-matching file in the daily log base directory to
 * importFile, and releases the connection in finally.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.text.RowReader;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.util.DatabaseSchemaUpgrader;
import com.velronia.wefmanager.webaccess.AccessLogWriter;
import com.velronia.wefmanager.webaccess.DailyAccessLogFolder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Creates the log table with its initial entries and imports the access log files into it.
 * 
 */
public class AccessLogImporter extends DatabaseSchemaUpgrader {

	public AccessLogImporter() {
	}

	/**
	 * Runs createConfigTable on its own thread, so upgradeSchema returns without waiting and
	 * failures there are only logged.
	 */
	private void migrateTablesAndIndexes() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				createConfigTable();
			}
		};

		new Thread(r).start(); // Import in the background
	}

	/**
	 * Imports the log files
	 */
	protected void createConfigTable() {

		Connection con = null;

		try {
			// Without a connection nothing can be imported, so the method returns before the try
			// whose finally would release one.
			con = ConnectionPool.getInstance().getConnection();

		} catch (SQLException e) {

			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return;
		}

		try {

			DailyAccessLogFolder dalf = new DailyAccessLogFolder();
			File logDir = dalf.getBaseDir();

			if (logDir != null) {
				{
					// Log files whose names start with the prefix
					PrefixFilter filter = new PrefixFilter();
					filter.setPrefix(unnamed.I.d(""));
					// All files share one connection; a Throwable escaping importFile ends the
					// loop and leaves later files unread.
					for (File file : logDir.listFiles(filter)) {
						importFile(file, con);
					}

					return;
				}
			}

		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.I.d("") + t.getMessage(), t);
		} finally {
			ConnectionPool.getInstance().releaseConnection(con);

		}
	}

	/**
	 * Creates the tables and, on a fresh install, imports the existing log files
	 */
	@Override
	public void upgradeSchema() {

		try {
			// Makes sure the database server is running
			DerbyServerManager.getInstance();
			// Create the table and its initial rows
			createLogTable();
			// freshInstall is set only when the database folder did not exist, so a start with the
			// folder present skips the import.
			if (DerbyServerManager.getInstance().isFreshInstall()) {
				// If it's a fresh install, import the existing log files
				migrateTablesAndIndexes();

			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this,
					unnamed.I.d("") + t.getClass().getName() + unnamed.I.d("") + t.getMessage());
			return;
		}

	}

	/**
	 * @param file
	 * @param con
	 */
	private void importFile(File file, Connection con) {

		// cnt is the 1-based row number used in log lines and counts skipped and failed rows too:
		// after three rows it is 4 and the summary reports 3.
		int cnt = 1;
		RowReader rr = null;

		try {
			rr = new RowReader(new FileReader(file), AbstractFileAccessLogger.ESCAPE_CHAR);
			String data[];
			while ((data = rr.readRow()) != null) {
				// Indices 0 to 12 are read below, so shorter rows are skipped; extra columns are
				// ignored.
				if (data.length < 13) {
					LoggingFW.log(40000, this, unnamed.I.d("") + cnt + unnamed.I.d("") + file);
					// Too few columns to insert; skip the row
					cnt++;
					continue;
				}

				ExACCESS_LOG vo = new ExACCESS_LOG(con);
				try {

					// Column 0 becomes an int and column 1 epoch milliseconds; columns 8 and 9 go
					// in as read, lower-cased, and as the hashCode of their normalized
					// concatenation, and columns 10 and 11 the same way.
					vo.insert(Integer.parseInt(data[0]), new Timestamp(Long.parseLong(data[1])), data[2], data[3], data[4], data[5],

							data[6], data[7], data[8], data[9],

							data[8].toLowerCase(), data[9].toLowerCase(),

							AccessLogWriter.normalizeForLog(data[8] + "" + data[9], true).hashCode(),

							data[10], data[11],

							data[10].toLowerCase(), data[11].toLowerCase(),

							AccessLogWriter.normalizeForLog(data[10] + "" + data[11], true).hashCode(),

							data[12]);

				} catch (NumberFormatException nfe) {
					LoggingFW.log(30000, this, unnamed.I.d("") + cnt + unnamed.I.d(""));

				} catch (SQLException se) {
					LoggingFW.log(30000, this, unnamed.I.d("") + cnt + unnamed.I.d("") + se.getMessage());

				}

				cnt++;
			}

			LoggingFW.log(20000, this, unnamed.I.d("") + (cnt - 1) + unnamed.I.d("") + file.getName());
			rr.close();

		} catch (IOException ie) {
			// An I/O error ends only this file; rows already inserted stay.
			LoggingFW.log(40000, this, unnamed.I.d("") + file + unnamed.I.d("") + ie.getMessage());
			return;

		}

	}

	/**
	 * Create the log table and any updates if needed.
	 * 
	 * @throws VelroniaException
	 */
	void createLogTable() throws VelroniaException {
		// Joins 23 CRLF-terminated parts into the text passed to insertIfMissing; 556 is just the
		// starting capacity.
		StringBuffer sb = new StringBuffer(556);

		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");
		sb.append(unnamed.I.d("")).append("\r\n");

		insertIfMissing(unnamed.I.d(""), sb.toString());

		// An exception from any of these calls propagates to upgradeSchema, which logs it.
		updateIfCountZero(unnamed.I.d(""), unnamed.I.d(""));
		updateIfCountZero(unnamed.I.d(""), unnamed.I.d(""));
		updateIfCountZero(unnamed.I.d(""), unnamed.I.d(""));

	}
}
