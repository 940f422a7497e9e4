/*
 * Resolves each requested folder name by creating a new ImapSession for it, with no caching.
 */
package com.velronia.xeams.imap;

import com.velronia.commons.util.net.imap.server.FolderResolver;
import com.velronia.commons.util.net.imap.server.MailStore;

public class ImapSessionFactory implements FolderResolver {

	@Override
	public MailStore findFolder(String folder) {
		return new ImapSession(folder);
	}

}
