package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import unnamed.StringDecoder;

/**
 * Simple utility that can be used to store backups of files. Extending classes implement a backupFilter() and getSourceDir() methods which determine
 * which files are to be backed up. Backups are stored as zip files.
 * 
 */

public abstract class BackupRotator {

	/**
	 * Returns the directory where this plug-in creates a backup of the configuration files it uses..
	 */
	protected File getBackupDir() {
		File backupDir = new File(getSourceDir(), StringDecoder.decode(""));
		if (!backupDir.exists()) {
			backupDir.mkdirs();
		}
		return backupDir;
	}

	/**
	 * This method should returns a filter to gather a file list of those files which are backed up.
	 */
	protected abstract FilenameFilter backupFilter();

	/**
	 * Restores only the given file from the zipped backup.
	 * 
	 * @param zip
	 *          - name of the backup zip
	 * @param name
	 *          - the name of the file that needs to be restored. Typically name of configuration file
	 */
	protected boolean restoreFile(File zip, String name, boolean validate) {
		boolean result = false;
		try {
			int items = ZipArchiver.extractZipFileNamed(zip.getAbsolutePath(), getSourceDir().getAbsolutePath(), name);
			if (items == 1) {
				if (validate) {
					File extracted = new File(getSourceDir(), name);
					// Make sure the file that was extracted can in fact be loaded
					InputStream is = null;
					try {
						is = new FileInputStream(extracted);
						ConfigFile cf = new ConfigFile(is);
						if (!cf.isLoaded()) {
							LoggingFW.log(	20000, 
											this,
											StringDecoder.decode("")
													+ name + StringDecoder.decode("") + zip.getName() + StringDecoder.decode(""));

							is.close();
							extracted.delete();
							result = false;
						} else {
							LoggingFW.log(	20000, 
											this,
											StringDecoder.decode("")
													+ name + StringDecoder.decode("") + zip.getName());
							result = true;
						}
					} catch (FileNotFoundException e) {
						LoggingFW.log(	20000, 
										this,
										StringDecoder.decode("")
												+ name + StringDecoder.decode("") + zip.getName() + StringDecoder.decode(""));
						result = false;
					} catch (Throwable e) {
						LoggingFW.log(	20000,
										this, 
										StringDecoder.decode("") 
												+ name + StringDecoder.decode("") + zip.getName() + StringDecoder.decode("") + e.getClass().getName()
												+ StringDecoder.decode("") + e.getMessage());
						result = false;
					} finally {
						if (is != null)
							try {
								is.close();
							} catch (IOException ignore) {
							}
					}
				} else {
					LoggingFW.log(	20000, 
									this,
									StringDecoder.decode("") 
											+ name + StringDecoder.decode("") + zip.getName());
					result = true;
				}
			} else {
				result = false;
			}
		} catch (VelroniaException e) {
			result = false;
			LoggingFW.log(	30000, 
							this,
							StringDecoder.decode("")
								+ name + StringDecoder.decode("") + zip.getName() + StringDecoder.decode("") + e.getMessage());
		}
		return result;
	}

	private boolean isExpired(File file) {
		if (!file.exists()) {
			return true;
		} else {
			if (file.lastModified() < (System.currentTimeMillis() - (24 * 60 * 60 * 1000))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new name for the backup file along with the time stamp the backup was created..
	 */
	protected String buildBackupName(String name) {
		String prefix = FileUtil.getBaseName(name);
		String suffix = FileUtil.getExtension(name, false);
		String ts = FileUtil.formatTimestamp(System.currentTimeMillis(), true);
		ts= ts.replace(':', '_');
		return prefix + "" + ts + suffix;
	}

	/**
	 * Invoke this method to create a backup of the configuration files used by this plug-in. This plug-in will create a ZIP file to contain all the files
	 * in a backup
	 */
	public void backup() {
		try {
		File sourceDir = getSourceDir();
		File backupDir = getBackupDir();
		File zfile = new File(backupDir, FileUtil.getDateStamp() + StringDecoder.decode(""));
		if (!isExpired(zfile)) {
			return;
		}
		try {
			ZipArchiver.zipDirectory(sourceDir.getAbsolutePath(), zfile.getAbsolutePath(), backupFilter());
		} catch (Exception e) {
			LoggingFW.log(	40000, 
							this,
							StringDecoder.decode("")
									+ e.getMessage());
		}
		} catch (Throwable t) {
			LoggingFW.log(	40000, 
							this,
							StringDecoder.decode("")
									+ t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
		}
	}

	/**
	 * Returns the source directory where source files are located. These are the files which need to be backed up.
	 */
	protected abstract File getSourceDir();

	/**
	 * Restores names from a zipped backup.
	 * 
	 * @param name
	 * @param validate
	 */
	public boolean restore(String name, boolean validate) {
		FileFilterRules rules = new FileFilterRules(StringDecoder.decode(""));
		File backupDir = getBackupDir();
		File zips[] = backupDir.listFiles(rules);

		//WE need to sort zips based on time here, with latest files first
		Arrays.sort(zips, new Comparator<File>(){

			@Override
			public int compare(File o1, File o2) {
				return Long.compare(o2.lastModified(), o1.lastModified());
			}});

		// Rename the existing file in the source directory out of the way
		File configFile = new File(getSourceDir(), name);
		if (configFile.exists()) {
			if (!configFile.renameTo(new File(getSourceDir(), buildBackupName(name)))) {
				LoggingFW.log(	40000, 
								this,
								StringDecoder.decode("")
										+ name + StringDecoder.decode(""));
				return false;
			}
		}

		// Then, extract name from the zip files and replace it.
		for (File zip : zips) {
			if (restoreFile(zip, name, validate)) {
				return true;
			}
		}
		return false;
	}

}
