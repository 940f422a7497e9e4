/*
 * Declares lookup of a MailStore by a given folder name.
 */
package com.velronia.commons.util.net.imap.server;

public interface FolderResolver {
    MailStore findFolder(String folderName);
}
