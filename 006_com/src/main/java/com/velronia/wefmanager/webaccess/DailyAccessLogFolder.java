/*
 * Gives the access logger base class a DailyLogger writing under baseDir, a directory taken from a
 * system property with a default; the field initializer sets baseDir before the constructor reads
 * it.
 */
package com.velronia.wefmanager.webaccess;

import com.velronia.commons.fileaccess.AbstractFileAccessLogger;
import com.velronia.commons.util.logging.DailyLogger;
import com.velronia.commons.util.logging.VelroniaLogger;

import java.io.File;

public class DailyAccessLogFolder extends AbstractFileAccessLogger {

	DailyLogger logger;
	File baseDir = new File( (System.getProperty("", unnamed.I.d(""))) );

	public DailyAccessLogFolder() {
		logger = new DailyLogger(baseDir, unnamed.I.d(""), null);
	}

	@Override
	public String getName() {
		return unnamed.I.d("");
	}

	@Override
	protected VelroniaLogger getLogger() {
		return logger;
	}


	public File getBaseDir() {
		return baseDir;
	}
}
