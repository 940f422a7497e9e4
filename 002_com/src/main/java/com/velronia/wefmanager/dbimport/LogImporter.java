/*
 * At schema creation, builds a multi-line SQL statement that is applied only through
 * updateIfEmpty, then adds three columns through addColumnIfAbsent. If the ServerManager singleton
 * reports that its database folder was newly created, a background thread borrows one pooled
 * connection, lists matching files in the home directory and reads each as CSV. Each line with at
 * least 13 fields becomes one DefaultRecordEntity. Errors are logged and not rethrown, so a bad
 * line skips only that line and a bad file skips only that file.
 */
package com.velronia.wefmanager.dbimport;

import com.velronia.sradef.backup.SchemaInstaller;
import com.velronia.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.csv.CsvReader;
import com.velronia.filelog.AbstractFileEventLogger;
import com.velronia.wefmanager.webdav.ActivityLogger;
import com.velronia.wefmanager.webdav.UserHomeResource;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.SD;

/**
 * Imports the logs file into the database
 * 
 */
public class LogImporter extends SchemaInstaller {

	/**
	 * Creates the schema objects used by the imported records.
	 * 
	 * @throws ErrorCodeException
	 */
	void createViews() throws ErrorCodeException {
		// The lines are joined with CRLF and passed as one string to updateIfEmpty; 556 is only
		// the starting buffer capacity.
		StringBuffer sql = new StringBuffer(556);
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		sql.append(SD.decode("")).append("\r\n");
		updateIfEmpty(SD.decode(""), sql.toString());

		// These calls run on each createSchema call, whether or not needsInit is set.
		addColumnIfAbsent(SD.decode(""),
				SD.decode(""));
		addColumnIfAbsent(SD.decode(""),
				SD.decode(""));
		addColumnIfAbsent(SD.decode(""),
				SD.decode(""));
	}

	/**
	 * Launch the thread that will do the import.
	 */
	private void startImportThread() {
		// The import runs on its own thread so createSchema returns without waiting for files to
		// load.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				createSequences();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Imports one file
	 * 
	 * @param file
	 * @param connection
	 */
	private void importFile(File file, Connection connection) {
		try {
			// The separator is the constant defined by the file event logger class, so fields
			// split the way that logger joins them.
			CsvReader reader = new CsvReader(new FileReader(file), AbstractFileEventLogger.SEPARATOR);
			String fields[];
			// count is the 1-based line number used in log messages. It advances for skipped,
			// failed and imported lines alike, so after the loop count - 1 is the number of lines
			// read.
			int count = 1;
			while (true) {
				if ((fields = reader.readNext()) == null) {
					break;
				}

				// Indexes 0 to 12 are read below, so a line needs at least 13 fields; any extra
				// fields are ignored.
				if (fields.length < 13) {
					LoggingFW.log(40000, this, SD.decode("") + count + SD.decode("") + file
					);
					// Lines with too few fields are reported and skipped
					count++;
					continue;
				}
				DefaultRecordEntity r = new DefaultRecordEntity(connection);
				try {
					// Field 0 is parsed as an int and field 1 as epoch milliseconds for the
					// Timestamp. Fields 8 and 9, and then 10 and 11, are each passed raw,
					// lowercased, and as the hashCode of their normalized concatenation.
					r.setValues(
							Integer.parseInt(fields[0]),
							new Timestamp(Long.parseLong(fields[1])),
							fields[2],
							fields[3],
							fields[4],
							fields[5],
							fields[6],
							fields[7],
							fields[8],
							fields[9],
							fields[8].toLowerCase(),
							fields[9].toLowerCase(),
							// hash code
							ActivityLogger.normalize(fields[8] + "" + fields[9], true).hashCode(),
							fields[10],
							fields[11],
							fields[10].toLowerCase(),
							fields[11].toLowerCase(),
							// Hash code
							ActivityLogger.normalize(fields[10] + "" + fields[11], true).hashCode(),
							fields[12]

					);
				} catch (NumberFormatException e) {
					// A non-numeric field 0 or 1 skips just this line, and the loop goes on with
					// the next one.
					LoggingFW.log(30000, this,
							SD.decode("") + count + SD.decode("")
					);
				} catch (SQLException e) {
					// A SQLException from setValues is logged with its message, and only this line
					// is skipped.
					LoggingFW.log(30000, this,
							SD.decode("") + count + SD.decode("") + e.getMessage());
				}
				count++;
			}
			LoggingFW.log(20000, this, SD.decode("") + (count - 1) + SD.decode("") + file.getName()
			);
			reader.close();
		} catch (IOException e) {
			// An IOException from opening or reading ends this file's import, and the caller moves
			// on to the next file.
			LoggingFW.log(40000, this, SD.decode("") + file + SD.decode("") + e.getMessage()
			);
		}

	}

	/**
	 * Imports every matching file from the home directory.
	 */
	protected void createSequences() {

		// Get a connection
		Connection connection;
		try {
			// If no connection can be borrowed, nothing is imported.
			connection = ConnectionPool.getInstance().borrowConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, SD.decode("") + e.getMessage()
			);
			return;
		}

		try {

			// A null home directory ends the import quietly, and the finally block still releases
			// the connection.
			File dir = new UserHomeResource().getHomeDir();
			if (dir == null) {
				return;
			}

			FileNameFilter filter = new FileNameFilter();
			filter.addIncludePattern(SD.decode(""));

			File[] files = dir.listFiles(filter);
			// All files share the one connection and are imported one after another.
			for (File file : files) {
				importFile(file, connection);
			}
		} catch (Throwable t) {

			// Catching Throwable logs any failure here, Errors included, and the remaining files
			// are not imported.
			LoggingFW.log(40000, this, SD.decode("") + t.getMessage(), t);

		} finally {
			// Return the connection to the pool
			ConnectionPool.getInstance().discardConnection(connection);
		}
	}

	@Override
	public void createSchema() {
		try {
			// The first getInstance call builds the singleton, which creates the database folder,
			// starts the server and sets up the pool before createViews runs.
			ServerManager.getInstance();
			createViews();
			// needsInit is true only when this process created the database folder, so files are
			// imported only into a new database.
			if (ServerManager.getInstance().isNeedsInit()) {
				startImportThread();
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, SD.decode("") + t.getClass().getName() + SD.decode("")
					+ t.getMessage()
			);
		}
	}
}
