/*
 * Holds one transaction backup file and, for replacements, the file that was moved into the
 * original's place.
 */
package com.velronia.commons.filetransaction;

import java.io.File;

class BackupEntry {
	final FileTransaction owner;
	File target;
	File backup;
	BackupEntry(FileTransaction owner, File b, File t) {
		this.owner = owner;
		this.backup = b;
		this.target = t;
	}
	BackupEntry(FileTransaction owner, File b) {
		this.owner = owner;
		this.backup = b;
	}
}
