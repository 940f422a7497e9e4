/*
 * Declares the calls that fx code can make on its host: read the selected FolderEntry and the
 * BackupProfile, apply options for a File, show status or an error, and refresh.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FileEntry2;
import com.velronia.syncrify.client.FolderEntry;

import java.io.File;

public interface SyncCallbacks {
	
	public FolderEntry getSelectedEntry();
	public boolean applyOptions(File selection, FileEntry2 config);
	public BackupProfile getConfig();
	public void showStatus(String msg);
	public void refresh();
	public void displayError(String msg);
	
}
