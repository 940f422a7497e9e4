package com.velronia.commons.util.net.imap.server;

public interface ImapConsumerNotifier {
	public String getConsumerIdentifier();
	
	/**
     * Method extracts and returns the last time this object was accessed. It is used to remove objects that have not been touched for a long time 
     * so that we don't hold on to resources that are no longer needed.
     * 
     * @return
     */
	public long getLastAccessTime();

    public String getDebugStr();
    
	/**
	 * Method invoked when a new message has been created.
	 * 
	 * @param userEmail
	 *            The email account this message belongs to
	 * @param folderName
	 *            The folder where the message was added
	 * @param uid
	 *            The id for the new message
	 */
	public void newMessageAdded(String userEmail, String folderName, int uid, int lcid);
}
