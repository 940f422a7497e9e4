/*
 * Moves a mailbox record into a given folder and then runs six SQL updates keyed on the same two
 * ids. purgeMessage loads the record through ConnectedRecord, stamps it with the folder id and the
 * current time, and hands off to purgeRows on the same connection only when update() returns true.
 * purgeMessage logs SQL errors and turns them into false, while purgeRows throws them to its
 * caller.
 */
package com.velronia.xeams.db.reports;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.db.ConnectedRecord;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class MailboxPurger {

	public MailboxPurger() {
	}

	/**
	 * Loads the record, updates it and, when the update succeeds, purges the related rows
	 */
	public boolean purgeMessage(Connection connection, int mailboxId,
			int deletedFolderId) {
		ConnectedRecord cr = new ConnectedRecord(connection);

		boolean needToCompress = false;
		try {
			// A load that finds nothing is logged at level 30000 and returns false, so no update
			// or purge runs.
			if (!cr.load(new Integer(mailboxId))) {
				LoggingFW
						.log(
								30000,
								this,
								unnamed.h.k("")
										+ mailboxId);
				return false;
			}
			cr.setFolderId(new Integer(deletedFolderId));
			// The modified and processed times come from two separate clock reads, so they can
			// differ by a millisecond or so.
			cr.setModifiedTime(new Timestamp(System.currentTimeMillis()));
			cr.setProcessedTime(new Timestamp(System.currentTimeMillis()));
			// If update() returns false, no row statements run and the method falls through to
			// return false.
			needToCompress = cr.update();

			if (needToCompress) {
				return purgeRows(connection, mailboxId, deletedFolderId);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return false;
	}

	/**
	 * Runs the update statements for the given ids
	 */
	public boolean purgeRows(Connection connection, int mailboxId,
			int deletedFolderId) throws SQLException {
		// Each of the six statements joins text with deletedFolderId and then mailboxId. One
		// Statement object runs them in order and is closed after the last one.
		String query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;

		Statement statement = connection.createStatement();
		statement.executeUpdate(query);

		query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;
		statement.executeUpdate(query);

		query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;
		statement.executeUpdate(query);

		query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;
		statement.executeUpdate(query);

		query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;
		statement.executeUpdate(query);

		query = unnamed.h.k("")
				+ deletedFolderId
				+ unnamed.h.k("")
				+ mailboxId;
		statement.executeUpdate(query);
		statement.close();

		return true;
	}
}
