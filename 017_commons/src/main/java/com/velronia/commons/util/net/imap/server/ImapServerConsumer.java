package com.velronia.commons.util.net.imap.server;

import java.io.File;
import java.util.List;

/**
 * Handles the requests of one IMAP client on behalf of the ImapServer. An
 * instance is built by the ImapServerHandlerFactory for every accepted client.
 */

public interface ImapServerConsumer {

	/**
	 * Takes the message as text. The overload below takes a file holding the message instead.
	 */
	public void appendData(String message, String pathName, List<String> flag);

	public void appendData(String message, File fileName, List<String> flag);

	/**
	 * This method attempts to create a new folder with the given pathName.
	 * 
	 * @param pathName
	 *            relative path for the folder to be created, whose ROOT is
	 *            assumed to be available with the consumer.
	 */
	public String createNewFolder(String pathName);

	/**
	 * Release the resournces and get ready to be shut down.
	 * 
	 */
	public void decommission();

	/**
	 * Deletes the given folder.
	 * 
	 * @param folderName
	 *            relative path for the folder to be deleted, whose ROOT is
	 *            available with the consumer.
	 */
	public String deleteFolder(String folderName);

	/**
	 * Report an error, e.g. a failure starting the server
	 * 
	 */
	public void displayError(String errorMessage);

	/**
	 * Returns all avaiable folders names with the mail server. Ideally
	 * implementors of this method, should use mask (i.e. pattern) to filer the
	 * list but I have seen clients relying on the implementers to send a fully
	 * populated list and filter themselves. Therefore, make sure to populate an
	 * accurate list.
	 * 
	 * This method can return null if there are no folders available.
	 */
	public List<ImapFolderHolder> getAvailableFolderList(String reference, String mask);

	/**
	 * This method is called to get the details about the given folder. It is up
	 * to the implementer of this method to decide what to return.
	 * @param folder Folder name whose status is requested
	 * @param itemToGet 
	 * 			 'MESSAGES' indicates how many messages are in this folder
	 * 			 'UIDNEXT' indicates what the UID will be for next incoming mail
	 * 			 'UIDVALIDITY' indicates what will be the validity for the UID
	 * 			 'UNSEEN'  indicates how many messages have not been seen yet 
	 */
	public long getFolderStatus(String folder, String itemToGet);

	/**
	 * Returns the subscribed folders. Implementors can filter based on
	 * reference or mask or both.
	 */
	public List<ImapFolderHolder> getSubscribedFolderList(String reference, String mask);

	/**
	 * Returns the flags supported by this consumer.
	 */
	public String[] getSupportedFlags();

	/**
	 * This callback tells the original caller that client is attempting to
	 * authenticate
	 * 
	 * @return An error message is returned if authentication is not
	 *         satisfactory
	 */
	public String handleAuthentication();

	public void handleCHECK();

	public void handleCLOSE();

	/**
	 * This method will copy list of items from the current folder to the
	 * destination folder.
	 * @param destination Destination folder where the message after being copied would be filed
	 * @param startIndex : starting index of the messages to be copied
	 * @param endIndex : ending index of the messages to be copied. Use Integer.MAX_VALUE to represent *
	 * @param useUid : true -> use UID, false -> use index
	 * 
	 */
	public int handleCOPY(String destination, long startIndex, long endIndex, boolean useUid);

	/**
	 * Unlike the other message ranges, which use long, the result here is a list of Integer.
	 */
	public List<Integer> handleEXPUNGE();

	/**
	 * The range follows the same index convention as handleCOPY, with Integer.MAX_VALUE standing
	 * for an open upper bound.
	 */
	public List<ImapMessageHolder> handleFETCH(long startIndex, long endingIndex, boolean useUid);

	public IdleResults handleIDLE();

	/**
	 * searchVector holds the criteria already parsed from the request. returnUid asks for UIDs
	 * instead of sequence numbers in the result.
	 */
	public long[] handleSEARCH(String charset, ImapSearchHolder searchVector, boolean returnUid);

	public long handleSELECT(String folderName);

	/**
	 * This method changes the flags for the messages contained with in the
	 * given range. Depending on whether the request was to do a
	 * 
	 * <ul>
	 * <li> STORE - which means replace all flags with the ones being passed to
	 * this method or</li>
	 * 
	 * <li>+STORE - which means add the flags that are being passed to this
	 * method or </li>
	 * 
	 * <li>-STORE - which means delete the flag that are being passed to this
	 * method</li>
	 * </ul>
	 * 
	 * 
	 * the implementor of this method should take appropriate action
	 * 
	 * @param startIndex
	 *            Starting index of the message to be changed
	 * @param endIndex
	 *            Ending message index of the message to be changed
	 */
	public List<ImapMessageHolder> handleSTORE(long startIndex, long endIndex, boolean addFlag, List<String> flags, boolean silent, boolean useUid);

	/**
	 * Checks to see if the mail server would permit to append mail to the give
	 * folder.
	 */
	public boolean isAppendSupportedForTheGivenFolder(String folderName);

	/**
	 * Each instance is built per client by the factory, so per-session state such as the selected
	 * folder or the login can live in the implementing object.
	 */
	public boolean isSTARTTLSEnabled();

	/**
	 * This callback tells the original caller that client is attempting to
	 * authenticate
	 * 
	 * @return true only if client was successfully authenticate
	 */
	public boolean login(String clientID, String password, String domain, boolean useEncryption);

	public void logout();

	public String renameFolder(String oldName, String newName);

	/**
	 * The string returned should be similar to the one below:
	 * 
	 * CAPABILITY IMAP4 IMAP4rev1 ACL QUOTA LITERAL+ NAMESPACE UIDPLUS CHILDREN
	 */
	public String sendCapability(boolean isSSL);

	/**
	 * Records the folder status for the given message range and size. What is kept is left to the
	 * implementer.
	 */
	public void setFolderStatus(String folder, String messageRange, long size);

	/**
	 * This method allows implementers of consumers to collect the list of
	 * folders subscribed by the mail client. The implemented should be
	 * responsible for supplying the client a list of all folders that have been
	 * subscribed so far.
	 * 
	 * @return Return success if subscription was successful else return some
	 *         error.
	 */
	public String subscribe(String folder);

	/**
	 * This method allows implementers of consumers to remove a folder from
	 * being subscribed by the mail client. The implemented should be
	 * responsible for supplying the client a list of all folders that have been
	 * subscribed so far.
	 * 
	 * @return Return success if unsubscription was successful else return some
	 *         error.
	 */
	public String unsubscribe(String folder);

	/**
	 * Implementations may use this to track how long a client has been idle.
	 */
	public void updateLastAccessTime();

	/**
	 * Plain value holder for the outcome of handleIDLE(). For example, existCount 3, recentCount 1
	 * and no timeout give toString() "3, 1 false".
	 */
	public static class IdleResults {

		/**
		 * Both counts stay 0 until set.
		 */
		private int existCount, recentCount;

		/**
		 * Stays false until set. It reports whether IDLE ended because of a timeout rather than a
		 * change.
		 */
		private boolean timeoutOccurred;

		public String toString() {
			return existCount + ", " + recentCount + " " + (timeoutOccurred ? "true" : "false");
		}

		public int getExistCount() {
			return existCount;
		}

		public int getRecentCount() {
			return recentCount;
		}

		public boolean isTimeoutOccurred() {
			return timeoutOccurred;
		}

		public void setExistCount(int existCount) {
			this.existCount = existCount;
		}

		public void setRecentCount(int recentCount) {
			this.recentCount = recentCount;
		}

		public void setTimeoutOccurred(boolean timeoutOccurred) {
			this.timeoutOccurred = timeoutOccurred;
		}

	}

}
