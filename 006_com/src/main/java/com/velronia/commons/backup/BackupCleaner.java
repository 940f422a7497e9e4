package com.velronia.commons.backup;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PrefixFilter;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Archives backup files from months prior to the current one into one zip file per month
 * and deletes the archived files.
 */
public class BackupCleaner {

	public static void main(String[] args) {
		BackupCleaner backupCleaner = new BackupCleaner();
		int cnt = backupCleaner.cleanDirectory( new File( StringDecoder.decode("") ) );
		System.out.println( StringDecoder.decode("") + cnt );
	}
	
	/**
	 * Cleans the History directory  
	 * 
	 * @param historyDir
	 * @return Number of files that were deleted
	 */
	public int cleanDirectory(final File historyDir) {
		PrefixFilter filter = new PrefixFilter();
		filter.validateEntryName( StringDecoder.decode("") );
		return deleteOldFiles( historyDir, filter );
	}
	
	/**
	 * Examines the specified backupDir for older files and creates zip files for them.
	 * 
	 * @param backupDir Backup directory
	 * @param filter Only these files are archived.
	 * @return Number of files that were deleted, or -1 if the backup directory does not exist
	 */
	public int deleteOldFiles( final File backupDir, final FilenameFilter filter ) {
		if ( !backupDir.exists() ) {
			return -1;
		}
	
		int cnt = 0;
		Collection<BackupGroup> groups = groupBackupsByMonth( backupDir.listFiles( filter ) );
		for ( BackupGroup group : groups ) {
			// Ignore backups for current month
			if ( group.isCurrentMonth() ) {
				continue;
			}
		
			// Determine file name for zip file to be created
			File zipFile = new File( backupDir, group.formatName(null) );
			
			// Log if a zip file already exists
			if ( zipFile.exists() ) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + group.getYear() + "" + group.getMonth() + StringDecoder.decode("") + zipFile + StringDecoder.decode("") );
				
				zipFile = new File(backupDir, group.formatName("") );
				if ( zipFile.exists() ) {
					LoggingFW.log( 40000, this, StringDecoder.decode("") + group.getYear() + "" + group.getMonth() + StringDecoder.decode("") + zipFile + StringDecoder.decode("") );
				}
			}
			
			List<File> filesNotDeleted = new ArrayList<File>();
			try {
	             ZipUtils.zipDirectoryCollect(backupDir.getAbsolutePath(), zipFile.getAbsolutePath(), group.createFilenameFilter(), filesNotDeleted);
		         for ( File fileNotDeleted : filesNotDeleted )  {
		             cnt++;
		        	 fileNotDeleted.delete();
		         }
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );
			}
		}
		
		return cnt;
	}

	/**
	 * Parses the fileName passed in to decipher year and month.
	 * 
	 * @param backupFile
	 * @throws InvalidInputException When file name is invalid
	 */
	protected BackupGroup parseBackupGroup( final File backupFile ) throws InvalidInputException {
		BackupGroup backupGroup = new BackupGroup();
		
		String fileName = backupFile.getName();
		int year = Integer.parseInt( fileName.substring(0, 4) );
		int month = Integer.parseInt( fileName.substring(4, 6) );
		backupGroup.setMonth( month );
		backupGroup.setYear( year );
		
		return backupGroup;
	}
	
	/**
	 * Generates a collection of files passed in for each distinct backup group
	 * @param backupFiles
	 */
	protected Collection<BackupGroup> groupBackupsByMonth( final File[] backupFiles ) {
		Hashtable<String, BackupGroup> backupGroupMap = new Hashtable<String, BackupGroup>();
		
		for ( File backupFile : backupFiles ) {
			try {
				BackupGroup backupGroup = parseBackupGroup( backupFile );
				BackupGroup mapBackupGroup = backupGroupMap.get( backupGroup.getKey() );
				if ( mapBackupGroup == null ) {
					backupGroupMap.put( backupGroup.getKey(), backupGroup );
					mapBackupGroup = backupGroup;
				}
				
				mapBackupGroup.addFile( backupFile );
			} catch (InvalidInputException e) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + backupFile );
				continue;
			}
		}
		
		return backupGroupMap.values();
	}
}
