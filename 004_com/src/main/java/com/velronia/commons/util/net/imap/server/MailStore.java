/*
 * Declares the storage calls used by the IMAP server code: listing, creating and copying folders,
 * counting and fetching messages, storing flags, searching, expunging, quotas and importing. Some
 * calls name a folder, but fetchMessages, getUids and expunge do not. Which folder those act on
 * therefore depends on state held by the implementation, such as the folder getCurrentFolder
 * reports.
 */
package com.velronia.commons.util.net.imap.server;

import java.io.File;
import java.util.List;

/**
 * This is an interface for reading and working with mail folders/storage
 * 
 */
public interface MailStore {

    public void checkpoint();

    public FolderStatus getStatus();

    public String getNamespace( boolean optional );

    public String[] listFolderNames();

    public boolean folderExists( String folder );

    /**
     * low and high bound the message range, and uidMode picks how the bounds are read.
     */
    public int countMessages( String folder, long low, long high, boolean uidMode );

    public String getDirectory( String folder );

    public String getCurrentFolder();

    public String getHeader4( String folder, String msnStr );

    public void storeFlags( String folder, String id, List<String> newFlags );

    public void reset();

    public List<BodyPart3> fetchMessages( long low, long high, boolean isUidMode );

    /**
     * Like fetchMessages, but restricted to the given field names. peek and isUidIncluded are
     * passed to the implementation without change.
     */
    public List<BodyPart3> fetchMessagesWithFields( long low, long high, boolean isUidMode, List<String> fields,
			    boolean peek, boolean isUidIncluded );

    public long getMessageCount( String folder, String user );

    public List<Integer> getUids();

    public void expunge();

    public List<ImapFolderHolder> listMailboxes( String folder, String mailboxName );

    public List<ImapFolderHolder> listSubscribedFolders( String folder, String mailboxName );

    public boolean isConnected();

    public void close();

    public void flush();

    public String getQuotaRoot( String mailbox );

    public void importMessages( String folderName, File folder, List<String> flags );

    public String getOwner( String folder );

    public void createFolder( String name );

    public long getSize( String folder );

    public boolean copyFolder( String source, String dest, String folderName, boolean subscribe );

    /**
     * Takes both the raw command text and parsed criteria and returns the matching message
     * identifiers.
     */
    public long[] search( String cmd, SearchCriteria sc, boolean isUidMode );

    public String readMessage( String folderName );

    public void updateQuota( String folderName, String owner, long size );
}
