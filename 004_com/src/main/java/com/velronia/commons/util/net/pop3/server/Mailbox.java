package com.velronia.commons.util.net.pop3.server;

import java.io.File;
import java.util.List;

public interface Mailbox
{

	public static final int AUTH_FAILED = 0;
	public static final int AUTH_SUCCEEDED = 1;
	public static final int AUTH_RETRY = 2;

	public void releaseFile(File messageFile);

	/**
	 * Return true if the mailbox is locked.
	 */
	public boolean isLocked();

	/**
	 * Authenticates a user with a user name and a password.
	 * 
	 * @return Value indicating the status of the authenticator. Typically, this would return AUTH_FAILED or AUTH_SUCCEEDED. However, in
	 *         some cases partial authentication succeeded. In that case, return AUTH_RETRY.
	 */
	public int authenticate(String userName, String password, String userId, boolean isSecure);

	public int authenticateSecure(String userName, String pwd, String timeS, String userId, boolean rSetDone);

	/**
	 * Returns the list of messages in the mailbox.
	 * 
	 * @param i
	 *          index of a single message to list.. will list all messages if this index is equal to zero or not in range.
	 */
	public List<String> getMessageNames(int i);

	/**
	 * Returns the list of sizes of messages in the mailbox.
	 * 
	 * @param i
	 *          index of a single message to list.. will list all messages if this index is equal to zero or not in range.
	 */
	public List<Integer> getMessageSizes(int i);

	public void logMessage(String message);

	/**
	 * Returns the number of messages and the size of the mailbox.
	 */
	public ConnectionStats getMailboxStats();

	/**
	 * Return a list of IDs of messages.
	 * 
	 * @param excludeDeleted
	 *          set this to true if message marked for deletion should not be returned.
	 * 
	 * @return a list of strings containing IDs of the messages
	 */
	public List<String> listMessageIds(boolean excludeDeleted);

	/**
	 * Mark all messages having the specified IDs for deletion.
	 * 
	 * @param messageIds
	 *          the IDs of the messages
	 */
	public void deleteMessages(List<Integer> messageIds);

	/**
	 * Return a file with the message content for the specified index.
	 */
	public File getMessageFile(int messageIndex);

	public void commitChanges();


}
