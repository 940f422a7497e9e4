/*
 * Copies a list of files into a working folder, can export the database tables into a subfolder of
 * it, zips that folder into a timestamped archive and then deletes the working folder.
 * archiveFiles drives the run in that order. backupDatabase uses one pooled connection for
 * clearTables and then TableManager.exportTables. Each file copy passes through an optional
 * exclusion filter, and zipDirectory writes the archive. Failures in each stage are logged or
 * printed, and the run goes on to the next stage.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.tools.TableManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

public class BackupArchiver {
	/**
	 * Clears every table that TableManager lists for the connection, in list order. An
	 * SQLException ends the loop at the failing table and is logged, so the tables after it are
	 * not cleared.
	 */
	private void clearTables(Connection conn) {
		try {
			TableManager tableManager = new TableManager();
			List tables = tableManager.listTables(conn);
			int i = 0;
			while (i < tables.size()) {
				tableManager.clearTable(conn, "", (String)tables.get(i++));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
	}
	
	/**
	 * A connection is released on every path after it is obtained: when the folder cannot be
	 * created, and in the finally block after clearing and exporting. If getConnection itself
	 * fails, there is nothing to release.
	 */
	private void backupDatabase(String path) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + 
						e.getMessage());
			return;
		}
		File tmpDir = new File(path);
		if (!tmpDir.exists()) {
			if (!tmpDir.mkdirs()) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				ConnectionPool.getInstance().releaseConnection(conn);
				return;
			}
		}
		try {
			// clearTables catches its own SQLException, so exportTables still runs on the same
			// connection after a failed clear.
			clearTables(conn);
			TableManager tableManager = new TableManager();
			tableManager.exportTables(conn, tmpDir.getAbsolutePath());
		} catch (SQLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(conn);
		}
	}
	
	/**
	 * Each entry of files is copied to the working folder plus a separator plus the entry's own
	 * path string, so a relative entry such as a/b.txt keeps its relative place inside the working
	 * folder. If exclusions is null or empty, no filter is built and null is passed to the copy.
	 */
	public void archiveFiles(List<File> files, List<File> exclusions, String targetName, boolean saveDatabase) {
		String tempFolderName = StringDecoder.decode("");
		File archive = new File(targetName);
		if (!archive.exists()) {
			// Only the last path level is created here, unlike mkdirs in backupDatabase.
			archive.mkdir();
		}
		
		File directory = new File(tempFolderName);
		if (!directory.exists()) {
			directory.mkdir();
		}

		if (saveDatabase) {
			backupDatabase(tempFolderName + FileUtils.SEPARATOR + StringDecoder.decode(""));
		}
		
		FileFilter filter = null;
		// A directory exclusion drops only files whose direct parent equals it, so files in deeper
		// subfolders are kept. A file exclusion drops only an equal File. File.equals compares
		// abstract paths rather than canonical ones, so a relative and an absolute path to the
		// same file do not match.
		if (exclusions != null && exclusions.size() > 0) {
			filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					for (int i = 0; i < exclusions.size(); i++) {
						if (exclusions.get(i).isDirectory()) {
							if (file.getParentFile().equals(exclusions.get(i)))
								return false;
						} else {
							if (file.equals(exclusions.get(i)))
								return false;
						}
					}
					return true;
				}};
		}
		
		int i = 0; 
		while (i < files.size()) {
			File source = (File)files.get(i);
			// i is incremented only here, after source was read at the same index, so source and
			// target refer to the same entry.
			File target = new File(tempFolderName + FileUtils.SEPARATOR + files.get(i++));
			try {
				FileUtils.copy(source, target, filter, true);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			}
		}
		
		zipDirectory(tempFolderName, archive.getName() + FileUtils.SEPARATOR + FileUtils.timestamp() + StringDecoder.decode(""));
		// The folder is zipped before it is deleted. A failed delete is only logged.
		boolean deleted = FileUtils.deleteDirectory(directory);
		if (!deleted)
			LoggingFW.log(40000, this, StringDecoder.decode(""));
	}
	
	/**
	 * Zips the folder tree with the recursive and overwrite options set and originFolderName as
	 * the base folder. The FilenameFilter rejects names equal to either of two fixed names and
	 * accepts a null name. Exceptions are printed and not rethrown, so archiveFiles still deletes
	 * the working folder when the zip was not written.
	 */
	private void zipDirectory(String originFolderName, String destinationZip) {
		try {
			ZipUtils tool = new ZipUtils(destinationZip, true);
        	tool.setRecursive(true);
    		tool.setOverwrite(true);
        	tool.setBaseFolder(originFolderName);
    		tool.addFolder(originFolderName, new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String name) {
    				if (name != null &&
    						(name.equals(StringDecoder.decode("")) ||
    								name.equals("") ) ) {
						return false;
					}
    				return true;
    			}
    		});
    		tool.save();
		} catch (VelroniaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
