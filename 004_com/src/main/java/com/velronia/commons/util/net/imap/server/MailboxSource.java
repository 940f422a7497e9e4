package com.velronia.commons.util.net.imap.server;

/**
 * A session that holds a folder open: the registry of sessions tells it of changes to a user's folder
 * and drops it once it has been idle too long.
 */
public interface MailboxSource {

	/** Told of a change to the user's folder: the number of the message added, if above 0. */
	void store(String user, String folder, int added, int removed);

	/** The session's id. */
	String getText();

	/** A line describing the session. */
	String getKind();

	/** The time the session was last used. */
	long getTimestamp();
}
