/*
 * Groups file renames so they can be undone together: backup and replace rename an existing file
 * to a randomly suffixed sibling and record it, and replace then moves another file into the freed
 * name. On any failed move, rollback reverses every recorded step; after success, commit deletes
 * the backups. Neither rollback nor commit clears the recorded entries.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class FileTransaction {

	List<BackupEntry> entries = new ArrayList<BackupEntry>();
	int counter;
	
	/**
	 * Cuts the name at its last '.' and keeps the same directory; rollback relies on this
	 * recovering the original name, as the round-trip test checks.
	 */
	File stripBackupSuffix(File backup) {
		int pos = backup.getName().lastIndexOf('.');		
		String name = backup.getName().substring(0, pos);
		return new File(backup.getParent(), name);
	}
	
	/**
	 * A null or missing file needs no backup and counts as success without an entry; a failed
	 * rename undoes every earlier step of this transaction.
	 */
	public boolean backup(File fn) {
		if (fn != null && fn.exists()) {
			
			File backup = makeBackupFile(fn);			
			if (FileInfoReport.createChecker().moveFile(fn, backup, false)) {
				BackupEntry e = new BackupEntry(this, backup);
				entries.add(e);
				return true;
			} else {
				rollback();
				return false;				
			}
		}
		return true;
	}
	
	/**
	 * Rollback -- roll back the recorded backups and replacements
	 */
	private void rollback() {
		for (BackupEntry e : entries) {
			File fn = stripBackupSuffix(e.backup);

			// Set only for completed replacements: if the moved-in file's old name is free, the
			// new contents at fn go back there before the backup reclaims fn.
			if (e.target != null) {
				if (!e.target.exists()) {
					if (FileInfoReport.createChecker().moveFile(fn, e.target, false)) {
						LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
								.append(fn).append(StringDecoder.decode(""))
								.append(e.target).append(StringDecoder.decode("")).toString());
					} else {
						LoggingFW.log(30000, this,
								new StringBuilder(StringDecoder
										.decode("")).append(fn).append(StringDecoder.decode("")).append(e.target).toString());
					}
				} else {
					LoggingFW.log(30000, this,
							new StringBuilder(StringDecoder
									.decode("")).append(e.target).toString());
				}
			}
			if (FileInfoReport.createChecker().moveFile(e.backup, fn, false)) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(e.backup)
						.append(StringDecoder.decode("")).append(fn).append(StringDecoder.decode("")).toString());
			} else {
				LoggingFW.log(30000, this,
						new StringBuilder(StringDecoder
								.decode("")).append(e.backup).append(StringDecoder.decode("")).append(fn).toString());
			}
		}
	}

	/**
	 * Attempt to clean up any temporary/backup file after a successful completion.
	 * 
	 * @return number of backup files that still existed and were deleted.
	 */
	public int commit() {
		int cntr = 0;
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			BackupEntry entry = (BackupEntry) iter.next();
			if (entry.backup.exists()) {
				entry.backup.delete();
				cntr++;
			}
		}
		return cntr;
	}

	public boolean replace(File source, File target) {
		
		File backup = makeBackupFile(source);
		
		// Nothing is recorded in this case, so a failed move returns false without rolling back
		// earlier steps.
		if (!source.exists()) {
			// nothing to back up, just move the target into place
			return FileInfoReport.createChecker().moveFile(target, source, false);
		} else {

			// back up the source, then move the target into its place
			if (FileInfoReport.createChecker().moveFile(source, backup, false)) {
				BackupEntry entry = new BackupEntry(this, backup);
				entries.add(entry);

				// The entry is recorded before this move, so if the move fails rollback still
				// restores the backup; target is set only on success.
				if (FileInfoReport.createChecker().moveFile(target, source, false)) {
					entry.target = target;
					return true;
				}
			}
		}
		
		rollback();
		return false;
	}
	
	File makeBackupFile(File source) {
		return new File(source.getParent(), new StringBuilder(
				String.valueOf(source.getName())).append(
				StringDecoder.decode("")).append(FileUtils.randomString(8))
				.toString());
	}
	
}
