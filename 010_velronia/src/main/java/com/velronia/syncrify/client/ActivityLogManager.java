/*
 * Keeps a per-day activity log on disk. appendStatusLine builds one line from the
 * ClientStatusManager singleton's current values and appends it to the file for the current
 * operation and time. readEntriesForRange walks day by day from a start time to now, and for each
 * day's file that exists, readEntriesFromFile turns every line with at least five tokens into a
 * ProgressRow. logFileFor builds file names by joining a base name with FileUtil's compact date
 * inside getLogDirectory, and parseFileDate reads an eight-character date back out of a name.
 * deleteFilesOlderThan removes old files on a background thread.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

/*
 * Reads and writes the daily activity log files. Each line of a log file holds
 * one entry made of at least five values.
 */
public class ActivityLogManager {

	private static final String logFileSuffix = "";

	/**
	 * Prefix of a log file
	 */
	public static final String logFilePrefix = "";
	
	/**
	 * Reads the whole file into the specified List and returns the number of lines read
	 */
	public int readEntriesFromFile(File log, List<ProgressRow> entries){
		LineNumberReader reader = null;
		String line = null;
		int linesRead = 0;		
		// A name from which no date can be parsed yields 0, and the file is then not opened at
		// all.
		if(parseFileDate(log.getName()) == 0)
			return 0;
		
		try {
			reader = new LineNumberReader(new FileReader(log));
			while((line = reader.readLine()) != null){				
				ProgressRow row = parseEntry(line);				
				// Lines that parseEntry rejects are skipped and not counted, so the returned count
				// can be lower than the file's line count.
				if(row == null){					
					continue;
				}
				
				linesRead++;
				// Rows are appended to the caller's list, which lets readEntriesForRange gather
				// several days into one list.
				entries.add(row);
			}
			
			reader.close();
		} catch (IOException e) {
			// On an IOException the rows added before the failure stay in the list, and they are
			// still counted in the value returned.
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(log).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
		return linesRead;
	}
	
	/**
	 * Returns List of ProgressRow objects parsed from the log files from startTime up to now
	 */
	public List<ProgressRow> readEntriesForRange(long startTime, String baseFileName){
		
		ArrayList<ProgressRow> rows = new ArrayList<ProgressRow>();
		File log = null;
		
		// Each step advances exactly 24 hours. For example, a start at 10:00 three days ago visits
		// that day, the two days after it and today, and days without a file are passed over.
		while(startTime <= System.currentTimeMillis()){
			log =  logFileFor(baseFileName, startTime);
			if(log.exists()){
				readEntriesFromFile(log, rows);
			}
			startTime += 24*60*60*1000; // Next day
		}
		
		return rows;	
	}
		
	/**
	 * The delete runs on a new thread, so this method returns before any file is removed and
	 * reports no result to the caller.
	 */
	public void deleteFilesOlderThan(final int days){
		Runnable r = new Runnable(){
			@Override
			public void run() {
				File files[] = getLogDirectory().listFiles(new FileFilter(){
					@Override
					public boolean accept(File pathname) {
						// The 1000L literal makes the product a long, so large day counts don't
						// overflow an int. For example, days = 30 gives 2,592,000,000 ms, which is
						// beyond int range.
						if(pathname.lastModified() < System.currentTimeMillis() - 24*60*60*1000L*days)
							return true;
						return false;
					}
				});
				
				// listFiles returns null when the directory can't be listed.
				if(files == null)
					return;
				
				for(File file : files){
					file.delete();
				}
			}
		};
		
		(new Thread(r)).start();
	}
	
	/* Files are saved with the following pattern: <name><prefix><date><suffix> */
	public long parseFileDate(String fileName){
		
		// Check length
		if(fileName == null || fileName.length() < (9 + logFilePrefix.length())){
			// A name shorter than nine characters plus the prefix length returns 0, the same value
			// used for any unparsable name.
			return 0;
		}

		// Split
		int start = fileName.lastIndexOf(logFilePrefix);
		if (start == -1)
			return 0;
		
		// The eight characters starting one past the found prefix are taken as the date text. The
		// method returns its epoch millis, or 0 when FileUtil.parseDate throws
		// InvalidInputException.
		fileName = fileName.substring(start + 1, start + 1 + 8);
	
		try {
			return FileUtil.parseDate(fileName).getTime();
		} catch (InvalidInputException e) {
			return 0;
		}
	}
		
	/* Returns the progress log entry line */
	private String buildEntryLine(){
		// When the status manager reports cancellation, only the timestamp and the current time
		// are taken from live values.
		if(ClientStatusManager.getInstance().isCancelled()){
			return new StringBuilder().append(ClientStatusManager.getInstance().getTimestamp()).append("")
			.append(System.currentTimeMillis()).append("")
			.append("").append("")
			.append("").append("")
			.append("").toString();
			
		}else{
			// The five values line up with the five tokens parseEntry reads back. Positions 0 to 4
			// land in totalBytes, transferredBytes, elapsedMillis, skippedCount and fileCount.
			return new StringBuilder().append(ClientStatusManager.getInstance().getTimestamp()).append("")
			.append(System.currentTimeMillis()).append("")
			.append(ClientStatusManager.getInstance().getLastChangeTime()).append("")
			.append(ClientStatusManager.getInstance().getPhase()).append("")
			.append(ClientStatusManager.getInstance().getPendingCount()).toString();
		}
	}
	
	/**
	 * The name depends on baseTime only through FileUtil.formatDateCompact.
	 */
	public File logFileFor(String name, long baseTime){
		File dir = getLogDirectory();
		String fileSuffix = FileUtil.formatDateCompact(new Date(baseTime));
		return new File(dir , new StringBuilder().append(name).append("").append(fileSuffix).append("").toString());
	}
	
	public File getLogDirectory(){
		File dir = new File(AppPaths.getInstance().getDataDir(), StringDecoder.decode("")); 
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	
	public void appendStatusLine(){
		// Each entry goes to the file named from the current operation name and the current time.
		File file = logFileFor(ClientStatusManager.getInstance().getOperationName(), System.currentTimeMillis());		
		PrintWriter pw = null;
		FileOutputStream fos = null;
		try{
			// Opening with append set to true adds to the existing file instead of replacing it.
			fos = new FileOutputStream(file, true);
			pw = new PrintWriter(fos);
			pw.println(buildEntryLine());
			pw.close();
			fos.close();

		}catch(IOException e){
			LoggingFW.log(40000, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());			
		}
	}
	
	/* 
	 * Goes through the list of the progress rows, and prepares a sublist of ProgressRow
	 * items whose transferredBytes value falls within the day of the transferDate
	 */
	public List<ProgressRow> filterEntriesByDate(List<ProgressRow> items, long transferDate){
		List<ProgressRow> filteredItems = new ArrayList<ProgressRow>();
		for(ProgressRow row : items){
			// Each row's transferredBytes value is read as a millisecond timestamp. The row is
			// kept when its compact date string equals the one for transferDate, and every row,
			// kept or not, is logged at level 10000.
			if(FileUtil.formatDateCompact(new Date(row.getTransferredBytes())).equals(FileUtil.formatDateCompact(new Date(transferDate)))){
				// Entry falls on the same day as transferDate
				LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode("")).append(FileUtil.formatDateTime(transferDate)).toString());
				filteredItems.add(row);
			}else{
				LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder().append(StringDecoder.decode("")).append(FileUtil.formatDateTime(row.getTransferredBytes())).toString());
			}
		}
		return filteredItems;		
	}
	
	private ProgressRow parseEntry(String line){
	
		CommandLine cmdLine = new CommandLine(line, "");
		// Fewer than five tokens means the line is not an entry, and the null return tells
		// readEntriesFromFile to skip it.
		if(cmdLine.getTokenCount() < 5)
			return null;
		
		ProgressRow row = new ProgressRow();
		// A token that doesn't parse becomes -1 instead of rejecting the whole line.
		row.totalBytes = FileUtil.parseLong(cmdLine.getToken(0), -1);
		row.transferredBytes = FileUtil.parseLong(cmdLine.getToken(1), -1);
		row.elapsedMillis = FileUtil.parseLong(cmdLine.getToken(2), -1);
		row.skippedCount = FileUtil.parseInt(cmdLine.getToken(3), -1);
		row.fileCount = FileUtil.parseInt(cmdLine.getToken(4), -1);
		
		return row;		
	}	

}
