/*
 * Records each file access event as a row in the access log table. handleEvent drops events for
 * the readme file name and starts a new thread for every other event. That thread runs
 * writeAccessLog, which takes a pooled connection, inserts one row through ExACCESS_LOG and always
 * gives the connection back. Path and name values are stored both as given and lowercased, passed
 * through normalizeForLog.
 */
package com.velronia.wefmanager.webaccess;

import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.fileaccess.FileAccessListener;
import com.velronia.commons.fileaccess.FileAccessRecord;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.wefmanager.db.ExACCESS_LOG;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AccessLogWriter implements FileAccessListener {

	@Override
	public void handleEvent(FileAccessRecord record) {
		// Events whose file name equals UserWebResource's readme file name are dropped before any
		// thread is started.
		if ( UserWebResource.getReadmeFileName().equals( record.getFileName() ) ) return;

		Runnable writer = new Runnable() {
			@Override
			public void run() {
				try {
					// The current time in milliseconds is appended to the thread name, so writer
					// threads started at different moments carry different names.
					Thread.currentThread().setName(unnamed.I.d("") + System.currentTimeMillis());

					writeAccessLog(record);

				} catch (Throwable t) {
					// Any failure, including SQL errors, is logged at level 40000 and swallowed,
					// so the event source never sees insert errors.
					LoggingFW.log(40000, this, unnamed.I.d("") + t.getMessage());
				}

			}
		};

		// Write the DB entry on a separate thread

		Thread t = new Thread(writer);
		// One unpooled thread per event; handleEvent returns before the row is written, so rows
		// may land in a different order than the events.
		t.start();
	}

	@Override
	public String getName() {
		return unnamed.I.d("");
	}


	private void writeAccessLog(FileAccessRecord record) throws SQLException {

		Connection sqlConn = ConnectionPool.getInstance().getConnection();
		ExACCESS_LOG log = new ExACCESS_LOG(sqlConn);

		try {
			// Folder and file values go in twice, as given and lowercased, each followed by the
			// hashCode of the lowercased path plus name, e.g. "/Docs" and "A.txt" give the hash of
			// "/docsa.txt"; the concatenation happens before normalizing, so a null part becomes
			// the text null.
			log.insert(Integer.valueOf(Integer.parseInt(record.DEFAULT_FLAG) ), new Timestamp(System.currentTimeMillis()),
					record.getSizeOrType(),
					record.getHomeLabel(),
					AbstractFileAccessLogger.operationCode(record.operation),
					record.sessionId,
					record.folderPath,
					record.folderLabel,
					normalizeForLog(record.getFolderPath(), false),
					normalizeForLog(record.getFolderName(), false),
					normalizeForLog(record.getFolderPath(), true),
					normalizeForLog(record.getFolderName(), true),
					Integer.valueOf( normalizeForLog(record.getFolderPath() + "" + record.getFolderName(), true).hashCode() ),
					normalizeForLog(record.getFilePath(), false),
					normalizeForLog(record.getFileName(), false),
					normalizeForLog(record.getFilePath(), true),
					normalizeForLog(record.getFileName(), true),
					Integer.valueOf( normalizeForLog(record.getFilePath() + "" + record.getFileName(), true).hashCode() ),
					record.deviceName
					);
		} finally {
			// Runs whether insert succeeds or throws, returning the connection to the pool.
			ConnectionPool.getInstance().releaseConnection(sqlConn);
		}
	}


	public static String normalizeForLog(String s, boolean lower) {
		// Null becomes an empty string; lowercasing uses the default locale.
		if ( s == null ) return "";

		if ( lower ) return s.toLowerCase();

		return s;
	}
}
