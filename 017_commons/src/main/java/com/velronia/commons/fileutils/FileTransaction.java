package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Performs chained file transactions, i.e., transaction where two or more files participate in a file rename/delete
 * operation
 * 
 * Rules that apply:
 * 
 * <U><B>Renaming:</B></U><I>
 * <LI>Assume names are: oldFile and newFile.
 * <LI>If oldFile exists: rename oldFile to a temporary file (oldFile with a random suffix) then rename newFile to
 * oldFile. If the final rename fails, then the transaction is rolled back.
 * <LI>If oldFile does not exist, then rename newFile to oldFile.
 * </I>
 * 
 * <U><B>Deleting Files:</U></B><I>
 * <LI>Assume name is file to be deleted.
 * <LI>Rename it to a temporary file (the file name with a random suffix). The temporary file is removed on commit.
 * <LI>If file does not exist, consider it a successful delete.
 * </I>
 * 
 */
public class FileTransaction {
	int errorCount;

	class RollbackHolder {
		File tempFile;
		File newFile;

		RollbackHolder(File tempFile) {
			this.tempFile = tempFile;
		}

		RollbackHolder(File tempFile, File newFile) {
			this.tempFile = tempFile;
			this.newFile = newFile;
		}
	}

	/**
	 * One holder for each existing file moved to its temp name, in the order performed. Both
	 * commit and rollback walk this list.
	 */
	List<RollbackHolder> renamedHolders = new ArrayList<RollbackHolder>();

	/**
	 * Commits the entire transaction, i.e., deletes all temporary files that were created by previous renames and
	 * deletes.
	 * 
	 * @return how many temporary files were deleted
	 */
	public int commit() {
		// The renames have already happened; commit only removes the temp copies. A temp file
		// already gone is not counted.
		int totalDeleted = 0;
		for (RollbackHolder rHolder : renamedHolders) {
			if (rHolder.tempFile.exists()) {
				totalDeleted++;
				rHolder.tempFile.delete();
			}
		}
		return totalDeleted;
	}

	File createOldFileFromTemp(File tempFile) {
		// Strips from the last dot to undo createTempFile, e.g. "a.txt" plus suffix gives back
		// "a.txt". A name with no dot makes substring throw.
		int lastDot = tempFile.getName().lastIndexOf('.');
		String orginalName = tempFile.getName().substring(0, lastDot);
		return new File(tempFile.getParent(), orginalName);
	}

	File createTempFile(File oldFile) {
		// The temp file goes in the same directory as oldFile, named after it plus a dot and 8
		// random characters.
		return new File(oldFile.getParent(), oldFile.getName() + "." + TGlob.getARandomString(8));
	}

	public boolean deleteFile(File candidateFile) {
		// A null or missing file counts as deleted and adds nothing to roll back.
		if ((candidateFile != null) && (candidateFile.exists())) {
			File tempFile = createTempFile(candidateFile);
			if (FileIOFactory.createFileIO().renameFile(candidateFile, tempFile, false)) {
				RollbackHolder rHolder = new RollbackHolder(tempFile);
				renamedHolders.add(rHolder);
				return true;
			} else {
				// there is no point is continuing
				rollback();
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Renames from oldFile to newFile
	 * 
	 * First rename oldFile to a temporary file then rename newFile to oldFile. If either rename fails, the
	 * transaction is rolled back.
	 * 
	 * @param oldFile
	 * @param newFile
	 * @return true if no errors occurred.
	 */
	public boolean renameFile(File oldFile, File newFile) {
		File tempFile = createTempFile(oldFile);
		if (!oldFile.exists()) {
			// just rename newFile to oldFile
			return FileIOFactory.createFileIO().renameFile(newFile, oldFile, false);
		} else if (FileIOFactory.createFileIO().renameFile(oldFile, tempFile, false)) {
			// Recorded before the second rename so that, if that rename fails, rollback still
			// restores oldFile from the temp file. newFile stays null, so step 1 is skipped.
			RollbackHolder rHolder = new RollbackHolder(tempFile);
			renamedHolders.add(rHolder);
			if (FileIOFactory.createFileIO().renameFile(newFile, oldFile, false)) {
				// remember newFile. It will be used only for roll back purposes
				rHolder.newFile = newFile;
				return true;
			}
		}
		// there is no point is continuing
		rollback();
		return false;
	}

	private void rollback() {
		for (RollbackHolder rHolder : renamedHolders) {
			// Step 1 must come before step 2, because oldFile's name holds newFile's content until
			// that content is moved back. Step 1 is skipped when newFile exists again.
			File oldFile = createOldFileFromTemp(rHolder.tempFile);
			if (rHolder.newFile != null) { // this could be null in case where opertation was delete as opposed to rename
				if (!rHolder.newFile.exists()) {
					if (!FileIOFactory.createFileIO().renameFile(oldFile, rHolder.newFile, false)) {
						LoggingFW.log(30000, this, "Unable to rollback during rename transaction (step 1) from " + oldFile + " to " + rHolder.newFile);
					} else {
						LoggingFW.log(20000, this, "File rename rolled back from " + oldFile + " to " + rHolder.newFile + " (step 1)");
					}
				} else {
					LoggingFW.log(30000, this, "Unable to rollback during rename. The newFile already exists. " + rHolder.newFile);
				}
			}

			// rename the temp file back to the old file
			if (!FileIOFactory.createFileIO().renameFile(rHolder.tempFile, oldFile, false)) {
				LoggingFW.log(30000, this, "Unable to rollback during rename transaction (step 2) from " + rHolder.tempFile + " to " + oldFile);
			} else {
				LoggingFW.log(20000, this, "File rename rolled back from " + rHolder.tempFile + " to " + oldFile + " (step 2)");
			}
		}
	}
}
