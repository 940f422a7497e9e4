package com.velronia.commons.logzipper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This program zips logs and deletes them if needed 
 *
 */
public class LogZipper {

	public static void main(String[] args) {
		LogZipper lZipper = new LogZipper();
		// Runs against a fixed folder and prints the count; -1 means the folder did not exist.
		int fileCount = lZipper.zipLogs(new File("C:\\temp\\logs"));
		System.out.println("Total files zipped: " + fileCount);
	}
	
	/**
	 *  examines all files in the folder and check file name against the month and year values 
	 *  stored in yearMonthHolder objects and adds them to the corresponding object
	 * 
	 * @param candidateFiles
	 * @return
	 */
	protected Collection<YearMonthHolder> gatherFiles(File[] candidateFiles) {
		
		// Groups files by year-month key. The first holder made for a key collects every later
		// file with the same key. The result comes from a Hashtable, so months are visited in no
		// fixed order.
		Hashtable<String, YearMonthHolder> fileHash = new Hashtable<String, YearMonthHolder>();
		for (File oneFile: candidateFiles) {
			try {
				YearMonthHolder oneHolder = getHolderFromFileName(oneFile);
				YearMonthHolder hashHolder = fileHash.get(oneHolder.getKey());
				if (hashHolder == null){
					fileHash.put(oneHolder.getKey(), oneHolder);
				}else{
					oneHolder = hashHolder;
				}
				oneHolder.addFile(oneFile);
			} catch (InvalidInputException e) {
				// Only InvalidInputException is caught here. The file is logged and left out of
				// every group.
				LoggingFW.log(40000, this, "Invalid log file found while zipping logs. File name: " + oneFile);
			}
		}
		
		return fileHash.values();
	}
			
	
	/**
	 * examines file name, takes the first 4 characters as the year and the next 2 characters
	 * as the month of this file
	 *  
	 * @param oneFile
	 * @return
	 * @throws InvalidInputException 
	 */
	protected YearMonthHolder getHolderFromFileName(File oneFile) throws InvalidInputException {
		// The first six characters of the name are read as four digits of year, then two of month.
		// A name starting 123406 gives year 1234, month 6.
		YearMonthHolder holder = new YearMonthHolder();
		String name = oneFile.getName();
		int year = Integer.parseInt(name.substring(0, 4));
		int month = Integer.parseInt(name.substring(4, 6));
		holder.setMonth(month);
		holder.setYear(year);
		return holder;
	}

	/**
	 * @param folder Folder where logs are contained
	 * @return number of files that were zipped 
	 */
	public int zipLogs(File folder) {
		// The default selection is files with the .log extension.
		FilenameFilterAdapter filter = new FilenameFilterAdapter();
		filter.acceptExtension(".log");
		return zipLogs(folder, filter);
	}
	
	/**
	 * @param folder Folder where logs are contained
	 * @param filter selects the files that are candidates for the zip operation  
	 * @return number of files that were zipped
	 */
	public int zipLogs(File folder, FilenameFilter filter) {

		// Exit if this folder doesn't exist
		if (folder.exists() == false) {
			// -1 marks a missing folder, as distinct from 0 files zipped.
			return -1;
		}
		int fileThatWereZipped = 0;
		
		File[] candidateFiles = folder.listFiles(filter);		
		Collection<YearMonthHolder> yearMonthGroup = gatherFiles(candidateFiles);
		
		Iterator<YearMonthHolder> looper = yearMonthGroup.iterator();
		while (looper.hasNext()) {
			YearMonthHolder oneMonth = looper.next();	
			// It may have more files... but skip the current month
			if (oneMonth.isCurrentMonth()) {
				// Files of the current month stay in place and are not counted.
				continue;
			}
			
			// Assume that the file does not exist
			File targetFile = new File(folder, oneMonth.createFileName(null));
			
			// If the file already exists, log it and then fall back to the back-up name
			if (targetFile.exists()){
				LoggingFW.log(20000, this, "Wanted to zip logs for " 
						+ oneMonth.getYear() + "-" + oneMonth.getMonth() + ". However, the file " 
						+ targetFile + " already exists. Won't zip the logs for this month.");
				
				// Now try back-up name
				targetFile = new File(folder, oneMonth.createFileName("A"));
				if (targetFile.exists()){
					LoggingFW.log(40000, this, "Wanted to zip logs for " 
							+ oneMonth.getYear() + "-" + oneMonth.getMonth() + ". However, the file " 
							+ targetFile + " already exists. Won't zip the logs for this month.");
				}
			}
			
			// zipFolder fills this list with the files it added. Only those files are deleted and
			// counted.
			List<File> zippedLogs = new ArrayList<File>();
			
			try {
				// The filter limits the zip to this month's file names. If zipFolder throws, the
				// delete loop is skipped, so none of this month's files are removed.
				Zipper.zipFolder(folder.getAbsolutePath(), targetFile.getAbsolutePath(), oneMonth.getFilter(), zippedLogs);
				for (File file: zippedLogs) {
					file.delete();
					fileThatWereZipped++;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "VelroniaException inside LogZipper: " + e.getMessage());
			} catch (IOException e) {
				LoggingFW.log(40000, this, "IOException inside LogZipper: " + e.getMessage());
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, "InvalidInputException inside LogZipper: " + e.getMessage());
			} 
	
		}

		return fileThatWereZipped;
	}
	
}
