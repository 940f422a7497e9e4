package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

/**
 * The DailyLogger holds a instance of PrintWriter. When the time stamp of the writer has changed it closes
 * the writer and creates a new one. 
 */
public class DailyLogger implements VelroniaLogger {

	protected String currentDateStr;
	protected File folder;
	protected String prefix; // Prefix of the file name 
	protected String suffix; // Suffix of the file name
	protected PrintWriter currentWriter;
	
	/**
	 * @param prefix File name prefix
	 * @param suffix File name suffix
	 */
	public DailyLogger(File folder, String prefix, String suffix) {
		this.folder = folder;
		this.prefix = prefix;
		
		if (suffix == null) suffix = StringDecoder.decode("");
		if (prefix == null) prefix = "";
		
		this.prefix = prefix;
		this.suffix = suffix;
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
	
	/**
	 * Create a new log file or append to an existing log file. 
	 */
	private void openLoggerFile() {
		File f = getCurrentLogFile();
		LoggingFW.log(20000, this, StringDecoder.decode("") + f.getName());

		try {
			// Close previous one
			if (currentWriter != null) {
				currentWriter.close();
			}
			
			// Create new one
			currentWriter = new PrintWriter( new OutputStreamWriter( new FileOutputStream (f, true), StandardCharsets.UTF_8), true );
		}
		catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Logs the message to the log file. Creates a new file if necessary.  
	 */
	public synchronized void log(String msg) {
		updateLoggerFile();
		if (currentWriter != null) {
			currentWriter.println(msg);
		}
	}
	
	/**
	 * Returns the file instance to write to.  
	 */
	File getCurrentLogFile() { 
		String ds = TGlob.calculateDateString();
		return new File(folder, prefix + ds + suffix);
	}

	/**
	 * Check if the time stamp has changed and if it has then create a new log file that will hold the log data from now
	 * till the end of day. 
	 */
	protected void updateLoggerFile() {
		String ds = TGlob.calculateDateString();
		
		if (currentDateStr == null || !currentDateStr.equals(ds)) {
			// Create a new one
			currentDateStr = ds;
			openLoggerFile();
		}
	}	
}
