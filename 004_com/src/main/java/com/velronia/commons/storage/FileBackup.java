package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to maintain the backup of one or more 
 * 		files, and, upon failure, reverting back to the state when backup() method was 
 * 		last called for the given file. One or more calls to backup() can be made for 
 * 		any given file prior to deleteBackups() as fail-safe mechanism.
 */
public class FileBackup {
	
	int count;
	List<BackupEntry> entries = new ArrayList<>();
	
	/**
	 * Moves the given file aside to a backup file. If that fails, all earlier backups are rolled back.
	 * @param f	file to back up
	 * @return true if the file was backed up or does not exist, false otherwise
	 */
	public boolean backup(final File f) {
		if(f != null && f.exists()) {
			File tmp = tempFileFor(f);
			if(FileInfoTool.createDefault().moveFileWithFallback(f, tmp, false)) {
				BackupEntry e = new BackupEntry(this, tmp);
				entries.add(e);
				return true;
			}
			rollback();
			return false;
		}
		return true;
	}
	/**
	 * Deletes all backup files that still exist. 
	 * @return number of backup files deleted
	 */
	public int deleteBackups() {
		int backupFilesCount = 0;
		for(BackupEntry e: entries) {
			if(e.file.exists()) {
				e.file.delete();
				backupFilesCount++;
			}
		}
		return backupFilesCount;
	}
	/**
	 * Rollback changes made to any of the files for which backup() method was called
	 */
	private void rollback() {
		for(BackupEntry e: entries)  {
			File f = stripExtension(e.file);  //This is original file we want to restore
			
			// A replaced file is moved back to where its replacement came from
			if(e.original != null) {
				if(!e.original.exists()) {
					if(!FileInfoTool.createDefault().moveFileWithFallback(f, e.original, false)) {
						LoggingFW.log(30000, this, new StringBuilder(unnamed.h.k("")).append(f).append(unnamed.h.k("")).append(e.original).toString());
					} else {
						LoggingFW.log(20000, this, new StringBuilder(unnamed.h.k("")).append(f).append(unnamed.h.k("")).append(e.original).append(unnamed.h.k("")).toString());						
					}
				} else {
					LoggingFW.log(30000, this, new StringBuilder(unnamed.h.k("")).append(e.original).toString());
				}
			}
			if(!FileInfoTool.createDefault().moveFileWithFallback(e.file, f, false)) {
				LoggingFW.log(30000, this, new StringBuilder(unnamed.h.k("")).append(e.file).append(unnamed.h.k("")).append(f).toString());
			} else {
				LoggingFW.log(20000, this, new StringBuilder(unnamed.h.k("")).append(e.file).append(unnamed.h.k("")).append(f).append(unnamed.h.k("")).toString());						
			}
		}
	}
	/**
	 * Strips the extension of the given file name
	 * @param f	to be stripped
	 * @return File representing a file with extension stripped off
	 */
	File stripExtension(final File f) {
		int x = f.getName().lastIndexOf('.'); 
		String name = f.getName().substring(0, x);
		return new File(f.getParent(), name);
	}
	
	/**
	 * Moves the target aside to a backup file and puts the replacement in its place. 
	 * 		If the target does not exist, the replacement is only moved. On failure, 
	 * 		all backups are rolled back.
	 * @param target		file to be replaced
	 * @param replacement	file that takes the target's place
	 * @return true if the replacement is in place, false otherwise
	 */
	public boolean backupAndReplace(final File target, final File replacement) {
		File tmp = tempFileFor(target);
		if(!target.exists()) {
			return FileInfoTool.createDefault().moveFileWithFallback(replacement, target, false);
		}
		if(FileInfoTool.createDefault().moveFileWithFallback(target, tmp, false)) {
			BackupEntry e = new BackupEntry(this, tmp);
			entries.add(e);
			if(FileInfoTool.createDefault().moveFileWithFallback(replacement, target, false)) {
				// Remembered so that a rollback can move the replacement back
				e.original = replacement;
				return true;
			}
		}
		rollback();
		return false;
	}
	
	/**
	 * Builds the name of a backup file next to the given file, with a random suffix.
	 * @param f	file to back up
	 * @return File	backup file
	 */
	File tempFileFor(final File f) {
		return new File(f.getParent(), new StringBuilder(String.valueOf(f.getName())).append("").append(TGlob.getARandomString(8)).toString());
	}
}
