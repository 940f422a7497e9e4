package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.distlist.DistributionListRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.StringDecoder;

public class BackupArchiver {
	
	/**
	 * Prepares the zip file using the name of the file suffixed with the current date
	 * @param main source folder, also the base of the backup folder
	 * @param archivePrefix prefix to add to the archive file name
	 * @param archiveSuffix suffix to add to the archive file name, in addition to the current date string
	 */
	public void writeBackupZip(String main, String archivePrefix, String archiveSuffix) {
		File backupDir = new File(main + StringDecoder.decode(""));
		
		if (backupDir.exists() == false) {
			boolean success = backupDir.mkdir();
			if (success == false) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}			
			
		}
		
		String dateString = TGlob.calculateDateString();
		
		String archivePath = backupDir.getPath() + "" + archivePrefix + dateString + archiveSuffix;
		try {
			ZipUtil zipUtil = new ZipUtil(archivePath, true);
			zipUtil.setTrackFiles(false);
			zipUtil.setRelativePaths(false);
			zipUtil.addMatchingFiles(main, StringDecoder.decode(""));
			zipUtil.finish();
			return;
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
			return;
		} catch (InvalidInputException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
			return;
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage(), e);
			return;
		}
	}
	
	
	/**
	 * Writes a backup zip, optionally deleting old backups first
	 * @param oldBackupPath
	 * @param migrating true to delete backups other than those of the last seven days first
	 */
	public void runBackup(String oldBackupPath, boolean migrating) {
		if (migrating) {
			deleteOldBackups(oldBackupPath, StringDecoder.decode(""), StringDecoder.decode(""));
		}
		writeBackupZip(oldBackupPath, StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	/**
	 * Deletes the files in the backup folder that are not the archives of the last seven days
	 * @param path
	 * @param archivePrefix
	 * @param archiveSuffix
	 */
	public void deleteOldBackups(String path, String archivePrefix, String archiveSuffix) {
		// Today
		List<String> list = new ArrayList<String>(8);
		GregorianCalendar calendar = new GregorianCalendar();
		int count = 0;
		list.add(count++, archivePrefix + TGlob.calculateDateString(calendar.getTime()) + archiveSuffix);
		
		for (int i = 0; i < 6; i++) {
			calendar.add(Calendar.DATE, -1);
			list.add(count++, archivePrefix + TGlob.calculateDateString(calendar.getTime()) + archiveSuffix);
		}
		
		File folder = new File(path + StringDecoder.decode(""));
		
		if (!folder.exists()) {
			return;
		}
		
		File filesToDelete[] = folder.listFiles();
		count = 0;
		while (count < filesToDelete.length) {
			boolean found = false;
			int i = 0;
			for (i = 0; i < 7; i++) {
				if (list.get(i).equalsIgnoreCase(filesToDelete[count].getName())) {
					found = true;
					break;
				}
			}
			if (found == false) {
				filesToDelete[count].delete();
			}
			count++;
		}
	}
	
	/**
	 * Returns the location of a zip file where the various files from the installed package are added.
	 * 
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public File createArchive(int configurationVersion) throws IOException, VelroniaException {
		File newTempFile = TempFileManager2.getInstance().createNamedTempFile(StringDecoder.decode(""));
		ZipUtil zip = new ZipUtil(newTempFile.getAbsolutePath(), true);
		zip.setTrackFiles(false);
		zip.setRelativePaths(false);
		zip.addFile(StringDecoder.decode(""));
		zip.addFile(StringDecoder.decode("") + configurationVersion + "");
		zip.addFile(StringDecoder.decode(""));
		if (new File(StringDecoder.decode("")).exists()) {
			zip.addFile(StringDecoder.decode(""));
		}
		if (new File(StringDecoder.decode("")).exists()) {
			zip.addFile(StringDecoder.decode(""));
		}
		if (new File(StringDecoder.decode("")).exists()) {
			zip.addFile(StringDecoder.decode(""));
		}
		if (new File(DistributionListRegistry.configPath).exists()) {
			zip.addFile(DistributionListRegistry.configPath);
		}
		zip.finish();
		return newTempFile;
	}
}
