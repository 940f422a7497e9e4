package com.velronia.commons.storage;

import java.io.File;

class BackupEntry {
	File file;

	/**
	 * Where the replacement file came from, if the file was replaced
	 */
	File original;	
	final FileBackup owner;
	BackupEntry(final FileBackup owner, final File file, final File realFile) {
		this.owner = owner;
		this.file = file;
		this.original = realFile;
	}
	/**
	 * Creates instance of BackupEntry
	 * @param owner		owner of this instance
	 * @param file		tmp file created
	 */
	BackupEntry(final FileBackup owner, final File file) {
		this.owner = owner;
		this.file = file;
	}
}
