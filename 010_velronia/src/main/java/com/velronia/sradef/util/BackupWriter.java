/*
 * Builds a zip backup. copyFilesAndArchive makes sure the folder named by sourceFolderPath and a
 * staging folder exist. When asked, it has exportDatabase write the database into the staging
 * folder first. It then copies each requested folder into the staging folder through an optional
 * exclusion filter, has zipFolder pack the staging folder into a timestamped archive, and deletes
 * the staging folder. Each failure is logged or printed instead of thrown, so the later steps
 * still run.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.sradef.db.exporter.DatabaseExporter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is used to archive files inside a folder.
 *
 */
public class BackupWriter {

	/**
	 * Copies the given folders into the backup folder, optionally exports the database
	 * and then archives the backup folder into a zip file.
	 * @param foldersToBackup
	 * @param exclusionList
	 * @param sourceFolderPath
	 * @param backupData
	 */
	public void copyFilesAndArchive( List<File> foldersToBackup, List<File> exclusionList, 
			String sourceFolderPath, boolean backupData ) {
		
		// backupPath is the staging folder. Everything goes here, then it is zipped and finally
		// deleted.
		String backupPath = StringDecoder.decode("");
		File backupFolder = new File(sourceFolderPath);
		if( backupFolder.exists() == false ) {
			backupFolder.mkdir();
		}
		
		File parentFolder = new File(backupPath);
		if( parentFolder.exists() == false ) {
			parentFolder.mkdir();
		}

		/*
		 *  Folder is created, now, copy the folders that we have to backup.
		 */
		
		/*
		 * First save the database
		 */
		if( backupData == true ) {
			// The export runs before the copying and writes to a subfolder of the staging folder,
			// so the dump ends up in the same archive as the files.
			exportDatabase(backupPath + FileUtil.fileSeparator + StringDecoder.decode(""));
		}
		
		/*
		 * Backup the files specified in the parameter foldersToBackup
		 */
		
		FileFilter exclutionFileFilter = null;
		// With a null or empty exclusion list the filter stays null, and that null is passed on to
		// FileUtil.copyFiles.
		if( exclusionList != null && exclusionList.size()>0 ) {
			exclutionFileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					for( int cnt=0; cnt<exclusionList.size(); cnt++ ) {
						// A directory entry rejects only its direct children. With /a/logs
						// excluded, /a/logs/x.txt is rejected, but /a/logs/old/y.txt is compared
						// with /a/logs/old, so this entry lets it through.
						if( exclusionList.get(cnt).isDirectory() == true ) {
							// If the parent folder is excluded, the we check if the parent folder of pathname matches it
							if( pathname.getParentFile().equals(exclusionList.get(cnt)) == true ) {
								return false;
							}
						} else {
							// File.equals compares the path strings, so a relative entry never
							// matches the absolute form of the same file.
							if( pathname.equals(exclusionList.get(cnt)) == true ) {
								return false;
							}
						}
					}
					return true;
				}
			};
		}
		
		for( int cnt=0; cnt<foldersToBackup.size(); cnt++ ) {
			try {
				// The destination appends the source File's whole path after backupPath, so the
				// source's folder layout is rebuilt inside the staging folder.
				FileUtil.copyFiles(foldersToBackup.get(cnt),
						new File(backupPath + FileUtil.fileSeparator + foldersToBackup.get(cnt)), exclutionFileFilter, true);
			} catch (IOException e) {
				// A failed folder is only logged, and the loop goes on with the next one.
				LoggingFW.log(40000,this,StringDecoder.decode("") + e.getMessage(), e);
			}
		}
		
		/*
		 * Archive the files
		 */
		
		String archiveName = backupFolder.getName() + FileUtil.fileSeparator + FileUtil.getTimestamp() + StringDecoder.decode("");
		// The archive path begins with the backup folder's name alone, not its full path, so it
		// resolves against the working directory.
		zipFolder(backupPath,archiveName);
		// This runs even if zipping failed, because zipFolder catches every exception.
		if( FileUtil.deleteFolder(parentFolder) == false ) {
			LoggingFW.log(40000,this, StringDecoder.decode(""));
		}
		
	}

	private void exportDatabase( String path ) {
		Connection con = null;
		
		try {
			con = ConnectionPool.getSharedInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage());
			return;
		}
		
		File folder = new File(path);
		// The export goes ahead if the folder already exists or mkdirs creates it, including any
		// missing parents.
		if( folder.exists() == true || folder.mkdirs() == true ) {
			
			try {
				// exportTables catches its own SQLException, so a failure there does not stop
				// exportToFolder on the same connection.
				exportTables(con);
				DatabaseExporter exp = new DatabaseExporter();
				exp.exportToFolder(con, folder.getAbsolutePath());
			} catch( SQLException e ) {
				LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage(),e);
			} finally {
				ConnectionPool.getSharedInstance().returnConnection(con);
			}
		} else {
			LoggingFW.log(40000,this, StringDecoder.decode(""));
		}
	}

	private void zipFolder( String sourceFolder, String destinationZip ) {
		ZipArchiver arch;
		try {
			arch = new ZipArchiver(destinationZip,true);
			arch.setDeleteSources(true);
			arch.setRelativePaths(true);
			arch.setBaseDirectory(sourceFolder);
			FilenameFilter filter = new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					if( name != null ) {
						if( name.equals(StringDecoder.decode("")) || name.equals("") ) {
							return false;
						}
					}
					return true;
				}
			};
			// Exceptions from here on are printed, not rethrown.
			arch.addDirectoryFiles(sourceFolder,filter);
			arch.finishArchive();
		} catch (VelroniaException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void exportTables(Connection con ) {
		DatabaseExporter exporter;
		try {
			exporter = new DatabaseExporter();
			List<String> tables = exporter.listTables(con);
			for( int cnt=0; cnt<tables.size(); cnt++ ) {
				// Each table that listTables returns is exported in turn, with an empty string as
				// the second argument.
				exporter.exportTable(con, "", tables.get(cnt));
			}
		} catch (SQLException e) {
			LoggingFW.log(40000,this, StringDecoder.decode("") + e.getMessage(),e);
		}
	
	}

}
