package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Provides basic file rotation/archiving facilities.
 */
public abstract class FileArchiver {
	/**
	 * Returns the directory whose files are archived.
	 */
	protected abstract File getBaseDir();

	/**
	 * Returns the filter selecting files to archive.
	 */
	protected abstract FilenameFilter getFilter();

	/**
	 * Zips the contents of the dir, unless a recent archive already exists
	 */
	public void archiveCurrent() {
		try {
			File dir = getBaseDir(), tmpDir = getTempDir();
			File dest = new File(tmpDir, CommonUtil.formatTimestamp(System.currentTimeMillis()) + unnamed.F.c(""));
			if (isStale(dest)) {
				try {
					ArchiveUtils.zipDirectory(dir.getAbsolutePath(), dest.getAbsolutePath(), getFilter());
				} catch (Exception exc) {
					LoggingFW.log(40000, this, unnamed.F.c("") + exc.getMessage());
				}
			} else {
				// -- Do not archive - as there is something newer (not older than a day)
			}

		} catch (Throwable th) {
			LoggingFW.log(40000, this, unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage());
		}
	}

	/**
	 * Builds the archive filename from the base name, a timestamp and the
	 * extension
	 */
	protected String buildArchiveName(String name) {
		return CommonUtil.stripExtension(name) + "" + CommonUtil.formatTimestamp(System.currentTimeMillis()).replace(':', '_') + CommonUtil.getFileExtension(name, false);
	}

	/**
	 * Renames the current file and restores it from the newest archive that
	 * contains a usable copy
	 * 
	 * @param baseName
	 *            Name of the file to restore
	 * @param forceRestart
	 *            If <code>true</code>, the restored file must be a valid config
	 */
	public boolean rotateFiles(String baseName, boolean forceRestart) {
		PatternFileFilter archiveFilter = new PatternFileFilter(unnamed.F.c(""));
		File archivesDir = getTempDir();
		File[] files = archivesDir.listFiles(archiveFilter);
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				return Long.compare(o2.lastModified(), o1.lastModified());
			}

		});

		File bLog = new File(getBaseDir(), baseName);
		if (bLog.exists()) {
			if (!bLog.renameTo(new File(getBaseDir(), buildArchiveName(baseName)))) {
				// -- Could not rename
				LoggingFW.log(40000, this, unnamed.F.c("") + baseName + unnamed.F.c(""));
				return false;
			}
		}

		for (File f : files) {
			if (archiveFile(f, baseName, forceRestart)) {
				return true;
			}
		}

		return false;
	}

	private boolean isStale(File file) {
		if (!file.exists()) {
			return true;
		} else if (file.lastModified() < System.currentTimeMillis() - (24 * 3600 * 1000)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the archive dir, creating it if needed
	 */
	protected File getTempDir() {
		File dir = new File(getBaseDir(), unnamed.F.c(""));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * Extracts fileName from the archive dest into the base dir. If
	 * useHeaderFooter is set, the extracted file must be a valid config,
	 * otherwise it is deleted.
	 */
	protected boolean archiveFile(File dest, String fileName, boolean useHeaderFooter) {
		try {

			int ret = ArchiveUtils.unzipFile(dest.getAbsolutePath(), getBaseDir().getAbsolutePath(), fileName);
			if (ret != 1) {
				return false;
			}

			if (useHeaderFooter) {
				InputStream in = null;
				try {
					File f = new File(getBaseDir(), fileName);
					in = new FileInputStream(f);
					ConfigurationAdapter config = new ConfigurationAdapter(in);
					if (config.hasDocument()) {
						// This is a valid config file
						LoggingFW.log(20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName());
						return true;
					}

					// -- Archive contains invalid xml
					LoggingFW.log(20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName() + unnamed.F.c(""));
					if (in != null) {
						in.close();
						in = null;
					}

					f.delete();
					return false;

				} catch (FileNotFoundException exc) {
					LoggingFW.log(20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName() + unnamed.F.c(""));
				} catch (Throwable th) {
					LoggingFW.log(20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName() + unnamed.F.c("") + th.getClass().getName() + unnamed.F.c("") + th.getMessage());
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException exc) {
							// -- Ignored
						}
					}
				}

			} else {
				// -- Just extract, no validity checks
				LoggingFW.log(20000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName());
				return true;
			}

		} catch (VelroniaException exc) {
			LoggingFW.log(30000, this, unnamed.F.c("") + fileName + unnamed.F.c("") + dest.getName() + unnamed.F.c("") + exc.getMessage());
		}

		// -- Could not restore, may be a corrupt file, keep rotating files
		return false;
	}
}
