/*
 * Records each file access as a database row, skipping accesses to the dummy readme file.
 * onFileAccess hands the access info to a new thread, which names itself with a timestamp and
 * calls writeAccessLog. That method borrows a pooled connection, inserts one row through the table
 * class and returns the connection in a finally block. Source and target are each stored as given,
 * lower-cased, and as the hash of the lower-cased directory plus name. Failures are logged inside
 * the thread and never reach the caller.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.fileaccess.FileAccessInfo;
import com.velronia.commons.fileaccess.FileAccessListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.wefmanager.db.ExACCESS_LOG;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class AccessLogListener implements FileAccessListener {

	@Override
	public String getUserName() {
		return StringDecoder.decode("");
	}

	/**
	 * Returns an empty string for null, otherwise the name, lower-cased
	 * when requested.
	 */
	public static String normalizeCase(String name, boolean lowerCase){
		// A null name maps to an empty string, so the insert receives a value instead of null for
		// every path column.
		if (name == null)
			return "";
		if (lowerCase)
			return name.toLowerCase();
		return name;

	}

	private void writeAccessLog(final FileAccessInfo info) throws SQLException {
		Connection con = ConnectionPool.getInstance().getConnection();
		ExACCESS_LOG tmd = new ExACCESS_LOG(con);
		try {
			// logVersion is parsed here, so a non-numeric value throws NumberFormatException,
			// which the thread's catch of Throwable logs.
			tmd.insert(
					Integer.parseInt(info.logVersion), 
					new Timestamp(System.currentTimeMillis()), 
					info.getItemType(), 
					info.getUserName(),
					AbstractFileAccessLogger.eventCode(info.event),
					info.remoteUser,
					info.remoteAddress,
					info.protocol,
					normalizeCase(info.getSourceDirectory(), false),
					normalizeCase(info.getSourceName(), false),
					normalizeCase(info.getSourceDirectory(), true),
					normalizeCase(info.getSourceName(), true),
					normalizeCase(info.getSourceDirectory()+ "" + info.getSourceName(), true).hashCode(),
					normalizeCase(info.getTargetDirectory(), false),
					normalizeCase(info.getTargetName(), false),
					normalizeCase(info.getTargetDirectory(), true),
					normalizeCase(info.getTargetName(), true),
					normalizeCase(info.getTargetDirectory() + "" + info.getTargetName(), true).hashCode(),
					info.sessionId);
		} finally {
			ConnectionPool.getInstance().release(con);
		}

	}

	@Override
	public void onFileAccess(final FileAccessInfo info) {

		// Accesses to the dummy readme file are not logged
		if (UserWebResource.getDummyReadmeFilename().equals(info.getTargetName()))
			return;
		Runnable runnable = new  Runnable() {
			public void run() {
				try {
					Thread.currentThread().setName(StringDecoder.decode("") + System.currentTimeMillis()); 
					writeAccessLog(info);
				} catch (Throwable t) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
				}
			}
		};
		// Each access starts its own thread, so the request does not wait for the insert, and rows
		// may be written out of order.
		new Thread(runnable).start();

	}

}
