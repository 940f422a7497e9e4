/*
 * Reads message entries through a connection kept for the object's lifetime. findMessagesByDate
 * turns date strings into timestamps and a status code into a filter, then delegates to
 * findMessages. findMessages builds the query and turns each row with a non-blank file name into a
 * MessageFileHolder. loadHeaders fills the from and to fields of one holder by its serial number
 * and marks it inflated, and countByStatus returns three counts for a mailbox. Most SQL errors are
 * logged, but in findMessages an SQL error ends the scan and returns the rows gathered so far.
 */
package com.velronia.xeams.db.reports;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class MessageFileQuery {

	private Connection connection;

	public MessageFileQuery(Connection connection) {
		this.connection = connection;
	}

	public List<MessageFileHolder> findMessagesByDate(int status, String thatHasToBeAfter, String thatLeft) {
		String statusClause = "";

		// Only the status values 1, 2 and 0 assign a clause. Any other value keeps statusClause as
		// initialised.
		if (status == 1)
			statusClause = unnamed.h.k("");
		else if (status == 2)
			statusClause = "";
		else if (status == 0)
			statusClause = "";

		try {
			// If dateStrToDate rejects either string, it throws InvalidInputException, which is
			// logged and makes the method return null rather than a list.
			Timestamp afterThis = new Timestamp(TGlob.dateStrToDate(thatHasToBeAfter).getTime());
			Timestamp leftThis = null;
			// With no end date, the current time becomes the upper bound of the range.
			if (thatLeft == null) {
				leftThis = new Timestamp(System.currentTimeMillis());
			} else {
				leftThis = new Timestamp(TGlob.dateStrToDate(thatLeft).getTime());
			}
			return findMessages(statusClause, afterThis, leftThis);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}

	public List<MessageFileHolder> findMessages(String filter, Timestamp thatHasToBeAfter, Timestamp thatLeft) {

		List<MessageFileHolder> messages = new ArrayList<MessageFileHolder>();

		StringBuffer sql = new StringBuffer(152);
		sql.append(unnamed.h.k("")).append("\r\n");
		// The timestamps are inserted through Timestamp.toString, which gives the yyyy-mm-dd
		// hh:mm:ss.fffffffff form.
		sql.append(unnamed.h.k("") + thatHasToBeAfter +
				unnamed.h.k("") + thatLeft +
				unnamed.h.k("")).append("\r\n");
		if (filter != null && filter.length() > 0)
			sql.append(unnamed.h.k("") + filter + "");


		Statement stmt;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				String fileName = rs.getString(unnamed.h.k(""));
				String actionCode = rs.getString(unnamed.h.k(""));
				String subject = rs.getString("");
				Timestamp ts = rs.getTimestamp(unnamed.h.k(""));
				try {
					// Rows with a null or blank file name are skipped. If parseActionCode rejects
					// a row's action code, only that row is dropped, after logging.
					if (fileName != null && (fileName.trim()).length() != 0) {
						MessageFileHolder m = new MessageFileHolder(fileName, RulesEngine.parseActionCode(actionCode), false);
						// A null timestamp or subject leaves the holder's own value for that field
						// unchanged.
						if (ts != null)
							m.setFileTimestamp(ts.getTime());
						if (subject != null)
							m.setSubject(subject);
						messages.add(m);						
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
			rs.close();
			stmt.close();

		} catch (SQLException e) {
		}
		// After an SQL error this still returns a list, holding whatever rows were added before
		// the failure, possibly none.
		return messages;
	}

	public void loadHeaders(MessageFileHolder holder) {
		String query = unnamed.h.k("") + holder.getSerialNumber();

		Statement stmt;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			String from = null;
			String to = null;
			// Rows with a null header id are skipped. For the first matched id, each later match
			// overwrites from, so the last one wins. Every match of the second id is appended to
			// to, joined by a separator.
			while (rs.next()) {
				String headerId = rs.getString(unnamed.h.k(""));
				String value = rs.getString(unnamed.h.k(""));
				if (headerId == null)
					continue;
				if (headerId.equalsIgnoreCase(unnamed.h.k("")))
					from = value;
				else if (headerId.equalsIgnoreCase(unnamed.h.k(""))) {
					if (to == null)
						to = value;
					else
						to += unnamed.h.k("") + value;
				}
			}
			rs.close();
			stmt.close();
			if (from != null)
				holder.setFrom(from);
			if (to != null)
				holder.setTo(to);
			// setInflated runs only when the whole query succeeds. On an SQL error the holder
			// keeps its fields and is not marked.
			holder.setInflated();

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Counts entries by status
	 * 
	 * @return the counts for the three matched status values
	 */
	public int[] countByStatus(int mailboxId, int status) {
		// All three counts start at zero and stay zero for any status the query does not return. A
		// null or unmatched status is ignored, and a later matching row overwrites an earlier
		// count.
		int rc[] = new int[3];
		StringBuffer sql = new StringBuffer(168);
		sql.append(unnamed.h.k("")).append("\r\n");
		sql.append(unnamed.h.k("")).append("\r\n");
		sql.append(unnamed.h.k("") + mailboxId + unnamed.h.k("")).append("\r\n");
		// mailboxId and status are written directly into the SQL text.
		sql.append(unnamed.h.k("")).append(status).append("\r\n");
		sql.append(unnamed.h.k(""));

		rc[0] = 0;
		rc[1] = 0;
		rc[2] = 0;

		Statement stmt;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(sql.toString());
			while (rs.next()) {
				String messageStatus = rs.getString(1);
				int count = rs.getInt(2);
				if (messageStatus != null && messageStatus.equalsIgnoreCase(unnamed.h.k("")))
					rc[0] = count;
				else if (messageStatus != null && messageStatus.equalsIgnoreCase(""))
					rc[1] = count;
				else if (messageStatus != null && messageStatus.equalsIgnoreCase(""))
					rc[2] = count;
			}
			rs.close();
			stmt.close();

		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return rc;
	}
}
