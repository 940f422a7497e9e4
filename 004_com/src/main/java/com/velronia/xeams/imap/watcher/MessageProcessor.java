/*
 * Handles one message from a watched folder; DefaultMessageProcessor returns 1 or 0.
 */
package com.velronia.xeams.imap.watcher;

import javax.mail.Folder;
import javax.mail.Message;

public interface MessageProcessor {
	public int process(Folder folder, Message msg, WatchConfig config, FolderWatcher watcher);
}
