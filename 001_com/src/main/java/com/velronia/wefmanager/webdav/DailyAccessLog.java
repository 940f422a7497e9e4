/*
 * Supplies the file-access logging base class with a daily logger. The log folder and the logger
 * are both created once in the constructor and exposed through getLogFolder and getLogger.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.util.logging.DailyLogger;
import com.velronia.commons.util.logging.VelroniaLogger;

import java.io.File;

import unnamed.StringDecoder;

public class DailyAccessLog extends com.velronia.commons.fileaccess.AbstractFileAccessLogger {

	/**
	 * Logger that writes into the log folder
	 */
	DailyLogger logger;

	/**
	 * Folder for the logs
	 */
	File logFolder;


	@Override
	protected VelroniaLogger getLogger() {
		return this.logger;
	}

	@Override
	public String getName() {
		return StringDecoder.decode("");
	}

	public DailyAccessLog(){
		logFolder = new File(System.getProperty("", StringDecoder.decode("")));
		logger = new DailyLogger(logFolder, StringDecoder.decode(""), null);
	}

	/**
	 * Returns the same folder the logger was built on.
	 */
	public File getLogFolder() {
		return logFolder;
	}

}
