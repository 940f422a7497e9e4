/*
 * Overrides the log location so each call names a new file after the current time, as formatted by
 * FileUtils.
 */
package com.velronia.auth;

import com.velronia.util.FileUtils;

import java.io.File;

import unnamed.StringDecoder;

public class TimestampedTempFile extends EventLogWriter {
	
	@Override
	public File getLogFile(){
		return new File(StringDecoder.decode(""), FileUtils.formatTimestamp(System.currentTimeMillis())+StringDecoder.decode(""));
	}

}
