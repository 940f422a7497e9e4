/*
 * Appends log lines to one file per day in a folder, named from the prefix, the date string and
 * the suffix. Each synchronized log call compares the current date string with the stored one. On
 * the first call, or when the date changes, it closes the old writer and opens the new file in
 * append mode as UTF-8 with auto-flush. A failed open is logged through LoggingFW and not thrown.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class DailyLogger implements VelroniaLogger {

	protected File folder;
	protected String prefix;
	protected String suffix;

	protected String currentDateStr;
	protected PrintWriter currentWriter;

	protected void updateLoggerFile() {

		// If the date changed, start a new log file
		String newDateString = FileUtil.getDateString ();
		// A null stored date means no writer has been opened yet.
		if (currentDateStr == null || currentDateStr.equals (newDateString) == false) {
			currentDateStr = newDateString;
			openWriter();
		}
	}
	private void openWriter() {
		
		File file = currentFile();
		LoggingFW.log(20000, this, StringDecoder.decode("") + file.getName());

		try {
			
			if(currentWriter != null) {
				currentWriter.close();
			}
			
			// Append mode keeps earlier lines when the same day's file is opened again.
			currentWriter = new PrintWriter (new OutputStreamWriter (new FileOutputStream(file, true), StandardCharsets.UTF_8), true);

		}catch(FileNotFoundException noe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + noe.getMessage()); // File can't be created
		}
	}

	public synchronized void log (String a){

		updateLoggerFile ();

		// This is null only if no open has succeeded, and the line is then dropped.
		if(currentWriter != null) {
			currentWriter.println(a);
		}
	}

	public DailyLogger (File folder, String prefix, String suffix){

		this.folder = folder;
		this.prefix = prefix;
		// Null prefix and suffix are replaced so that currentFile never builds a name containing
		// "null".
		if(suffix == null) {
			suffix = StringDecoder.decode("");
		}
		
		if (prefix == null) {
			prefix = "";
		}
		this.prefix = prefix;
		this.suffix = suffix;

		// The result of mkdirs is ignored. A failure shows up later as the logged error when the
		// file is opened.
		if (folder.exists () == false) {
			folder.mkdirs ();
		}
	}

	/**
	 * Returns the current file to which logging information is being 
	 * currently appended to 
	 * 
	 * @return	current file
	 */
	File currentFile() {
		String datestr = FileUtil.getDateString ();

		return new File(folder, "" + prefix + datestr + suffix);
	}

}
