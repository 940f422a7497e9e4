package com.velronia.util;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xml.JsonResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.StringDecoder;

/**
 * Keeps zip snapshots of the base directory and restores single entries
 * from them, newest snapshot first.
 *
 * <p>A snapshot is created only when the current one is missing or older than
 * 24 hours.</p>
 *
 * <p>During rotation the existing file is renamed with a timestamp, then each
 * snapshot is tried in turn. Optionally the restored file is checked with
 * JsonResponse; if the check fails, the next snapshot is tried.</p>
 */
public abstract class FileArchiver {

	/** Return the base directory for backups */
    protected abstract File getBaseDirectory();

    /**
     * Return the filename filter used to identify files eligible for backup.
     *
     */
    protected abstract FilenameFilter createFilter();

	/**
	 * Check if the given file does not exist or was last modified 
	 * over 24 hours ago
	 * @return if the given file does not exist or was last modified 
	 * over 24 hours ago
	 */
	private boolean isStale(File zipFile) {

		if (!zipFile.exists()) {	// No file exists!
			return true;
		}

		if (zipFile.lastModified() < (System.currentTimeMillis() - 86400000L)) {
			return true;
		}
		return false;
	}

	/**
	 * Rotates backup zip archives for a file.
	 * 
	 * <p>This method attempts to restore <code>entryName</code> from the backup folder, one
	 * archive at a time (newest first). If no archive yields a valid copy,
	 * the method fails.</p>
	 *
	 * @param entryName entry stored in backup archives and restored into the base directory
	 * @param useJSONResponse control whether check restored data using JsonResponse immidiately after restore
	 * @return true if entry was successfully rotated/restored, false otherwise.
	 */	 				
	public boolean rotate(String entryName, boolean useJSONResponse) {
		
		// Get a list of files to select from, newest first
		FileNameFilter fileNameFilter = new FileNameFilter(StringDecoder.decode(""));
		File[] zipFiles = getWorkDirectory().listFiles(fileNameFilter);
		Arrays.sort(zipFiles, new Comparator<File>() {
			@Override
			public int compare(File s1, File s2) {
				return Long.compare(s2.lastModified(), s1.lastModified()); // Larger values, represented by the second argument, will yield a smaller comparison value
            }  
        });       

		// Back up the existing file first
		File file2Restore = new File(getBaseDirectory(), entryName);		
		if (file2Restore.exists()) {
			// Backup
			File bkFile = new File(getBaseDirectory(), buildBackupName(entryName));
			if (!file2Restore.renameTo(bkFile)) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(entryName).append(StringDecoder.decode("")).toString()); 
				return false;
			}
		} 

		// Loop through the zip files now, until the entry is restored correctly
		for (File f : zipFiles) {
			if (restoreAndVerify(f, entryName, useJSONResponse)) {
				return true;
			}
		} 
		return false;
	}

	/**
	 * Restore an entry from a backup archive and optionally verify that the
	 * restored data is valid and parsable. This method extracts a single
	 * file from the specified ZIP archive directly into
	 * {@link #getBaseDirectory()}.
	 *
	 * After extraction, the restored file is optionally checked using
	 * {@link JsonResponse}. If the check fails, the restored file is deleted.
	 *
	 * @param zipFile the ZIP archive containing the entry
	 * @param entryName name of the entry to restore
	 * @param useJSONResponse control whether check restored data
	 * using JsonResponse immidiately after restore
	 *
	 * @return true if the archive was successfully applied
	 */
	protected boolean restoreAndVerify(File zipFile, String entryName, boolean useJSONResponse) {

		try {
			// Attempt to restore one entry from the archive.
			// ZipArchive.extractEntry writes the file straight into the base directory.
			// It returns 1 upon success, any other value indicates failure.
			int result = ZipArchive.extractEntry(
				zipFile.getAbsolutePath(),
				getBaseDirectory().getAbsolutePath(),
				entryName);

			if (result != 1) {
				// Restore failed; the archive did not provide the entry.
				return false;
			}

			if (useJSONResponse) {
				File restoredFile = new File(getBaseDirectory(), entryName);
				// Optional sanity check using JsonResponse.
				// If the check fails, the caller treats this
				// as a failed rotation and tries the next archive.
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(restoredFile);
					JsonResponse jr = new JsonResponse(fis);
					if (jr.isValid()) {
						LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
							.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName()).toString());
					} else {
						LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
							.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName())
							.append(StringDecoder.decode("")).toString());
						if (fis != null) fis.close();
						restoredFile.delete();
						return false;
					}
				} catch (FileNotFoundException e) {
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
						.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName())
						.append(StringDecoder.decode("")).toString());
					return false;
				} catch (Throwable t) {
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
						.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName())
						.append(StringDecoder.decode(""))
						.append(t.getClass().getName()).append(StringDecoder.decode(""))
						.append(t.getMessage()).toString());
					return false;
				} finally {
					if (fis != null) try {
						fis.close();
					} catch (IOException e) {
					}
				}
			} else {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
					.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName()).toString());
			}
			return true;
		} catch (ErrorCodeException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode(""))
				.append(entryName).append(StringDecoder.decode("")).append(zipFile.getName())
				.append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * Build a backup filename based on the original and current timestamp
	 * @param string Name of the original file
	 * @return A new filename that has a timestamp injected into it
	 */
	protected String buildBackupName(String string) {
		String name = FileUtils.getBaseName(string);
		String ext = FileUtils.getExtension(string, false);
		String dt = FileUtils.formatTimestamp(System.currentTimeMillis(), true);
		dt = dt.replace(':', '_');
		return new StringBuilder(String.valueOf(name)).append("").append(dt).append(ext).toString();
	}

	/**
	 * Create a backup of the base directory if needed.
	 *
	 * A snapshot of the matching files is created when the current one
	 * is missing or older than 24 hours. The snapshots are used during rotation.
	 */
	public void backup() {
		try {
			File watchedDir = getBaseDirectory();
			File workDirectory = getWorkDirectory();

			File zipFile = new File(workDirectory, new StringBuilder(String.valueOf(FileUtils.getDateStamp())).append(StringDecoder.decode("")).toString());

			// Check if there is a recent zip file
			if (isStale (zipFile)) {
				// Compress only matching files to the backup folder. 
				try {
					ZipArchive.compressDirectory(watchedDir.getAbsolutePath(), zipFile.getAbsolutePath(), createFilter());
				} catch (Exception e) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
							.append(e.getMessage()).toString());
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this,
					new StringBuilder(StringDecoder.decode(""))
					.append(t.getClass().getName()).append(StringDecoder.decode("")).append(t.getMessage())
					.toString());
		}
	}

	/** Returns the work directory where backup files are created */
	protected File getWorkDirectory() {
		File backupDir = new File(
			getBaseDirectory(),
			StringDecoder.decode(""));
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir;
	}

}
