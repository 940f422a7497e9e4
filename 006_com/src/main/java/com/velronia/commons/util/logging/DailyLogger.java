/*
 * Appends lines from several threads to one file per date string, named by prefix, date string and
 * suffix inside a folder. Each log call is synchronized and first compares the current date string
 * with the last one seen, reopening the writer when it changes. The writer is opened lazily on the
 * first log call, not in the constructor.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

/**
 * Logger that writes messages from parallel threads to one file per day
 */
public class DailyLogger implements VelroniaLogger {

	protected File folder;
	protected String prefix;
	protected String suffix;
	
	/**
	 * Date string of the file currently open. It is null until the first log call, which forces
	 * the first open.
	 */
	protected String currentDateStr;

	protected PrintWriter currentWriter;
	
	/**
	 * Builds the file name from the date string at the time of the call, so the test can locate
	 * the same file the logger writes to on that date.
	 */
	File buildLogFile() {

		final String dateStr 		= FileUtils.getDateString();
		final File   logFile 		= new File( folder, new StringBuilder(prefix).append(dateStr).append(suffix).toString() );
		
		return logFile;
	}

	/**
	 * @see com.velronia.commons.util.logging.VelroniaLogger#log(java.lang.String)
	 */
	@Override
	synchronized public void log(String message) {
		updateLoggerFile();

		// The writer stays null if the first open failed; in that case the message is not written.
		if ( this.currentWriter != null ) {
			this.currentWriter.println( message );
		}
	}
	
	protected void updateLoggerFile() {
		String dateStr = FileUtils.getDateString();
		// For example, if the date string changes between two calls, the second call closes the
		// old writer and opens a file named with the new string.
		if ( this.currentDateStr == null || !this.currentDateStr.equals( dateStr ) ) {
			this.currentDateStr = dateStr;
			openLogFile();
		}
	}

	/**
	 * A null prefix becomes the empty string and a null suffix becomes a decoded default. The
	 * folder is created, with any parents, if it does not exist.
	 */
	public DailyLogger ( File folder, String prefix, String suffix ) {
		
		this.folder = folder;
		this.prefix = prefix;
		
		if ( suffix == null ) {
			suffix = StringDecoder.decode("");
		}
		if ( prefix == null ) {
			prefix = "";
		}
		this.prefix = prefix;
		this.suffix = suffix;
		if ( !this.folder.exists() ) {
			this.folder.mkdirs();
		}
	}
	private void openLogFile() {

		final File logFile = buildLogFile();
		LoggingFW.log( 20000, this, new StringBuilder(StringDecoder.decode("")).append(logFile.getName()).toString() );
		try {
			if ( this.currentWriter != null ) {
				this.currentWriter.close();
			}
			// The file is opened in append mode with UTF-8 and autoflush on, so each println
			// reaches the file at once and earlier lines written on the same date are kept.
			this.currentWriter = new PrintWriter( new OutputStreamWriter( new FileOutputStream( logFile, true ), StandardCharsets.UTF_8 ), true );
		} catch ( FileNotFoundException e ) {
			LoggingFW.log( 40000, this, new StringBuilder(StringDecoder.decode("")).append(logFile).append(StringDecoder.decode("")).append(e.getMessage()).toString() );
		}
	}
	
}
