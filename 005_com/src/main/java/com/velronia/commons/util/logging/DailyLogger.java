/*
 * Writes text lines to one file per day in a folder, named prefix plus current date plus suffix.
 * Each log call first gets the date from CommonUtil. When that date differs from the last one
 * seen, or on the first call, it closes the old writer and opens that day's file. Logging is
 * synchronized so the check, the roll and the write happen together.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class DailyLogger implements VelroniaLogger {
	protected String suffix;
	protected String prefix;
	protected PrintWriter currentWriter;
	protected File folder;
	protected String currentDateStr;

	protected void updateLoggerFile() {
		String newCurrentDateStr = CommonUtil.getCurrentDate();

		// A null date means nothing has been opened yet, so the first call always opens a file.
		if (currentDateStr == null || !currentDateStr.equals(newCurrentDateStr)) {
			currentDateStr = newCurrentDateStr;
			rollFile();
		}
	}

	@Override
	public synchronized void log(String text) {
		updateLoggerFile();
		// Stays null if opening the file failed; lines are then dropped until a later date change
		// tries again.
		if (currentWriter != null) {
			currentWriter.println(text);
		}
	}
	
	public DailyLogger(File folderPath, String filePrefix, String fileSuffix) {
		folder = folderPath;
		prefix = filePrefix;
		if(fileSuffix == null) {
			fileSuffix = StringDecoder.toString("");
		}
		if(filePrefix == null) {
			filePrefix = "";
		}
		this.prefix = filePrefix;
		this.suffix = fileSuffix;
		if(!folderPath.exists()) {
			folderPath.mkdirs();
		}
	}

	private void rollFile() {
		File logFile = buildLogFile();
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.toString("")).append(logFile.getName()).toString());
		try {
			if (currentWriter != null) {
				currentWriter.close();
			}
			// Append mode keeps earlier lines when the same day's file is opened again; autoflush
			// writes out each println at once.
			currentWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8), true);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.toString("")).append(logFile).append(StringDecoder.toString("")).append(e.getMessage()).toString());
		}
	}

	File buildLogFile() {
		String datetime = CommonUtil.getCurrentDate();
		return new File(folder, new StringBuilder(String.valueOf(prefix)).append(datetime).append(suffix).toString()); 
	}
}
