package com.velronia.commons.util.net.imap.server;

import java.io.InputStream;

/**
 * Whatever implements this interface can return back an 'attachment file' given the file name. There are no special requirements to which file
 * system the file is returned from.
 * 
 */
public interface ImapFileReader {

	/**
	 * @param attachmentFile The name of the required file
	 * @return
	 */
	public byte[] readMessageFile(String attachmentFile);

	/**
	 * The same stored file, returned as a stream instead of a byte array.
	 */
	public InputStream getInputStreamForTheMessage(String fileName);
}
