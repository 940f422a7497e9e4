package com.velronia.syncrify.folders;

import java.io.File;

/**
 * A folder of this server's machine that the disaster-recovery backup copies to the other servers along with the
 * server's own files. Written from its caller, BackupManager.
 */
public class LocalFolder {

	private final File folder;

	public LocalFolder(File folder) {
		this.folder = folder;
	}

	public File getFolder() {
		return folder;
	}
}
