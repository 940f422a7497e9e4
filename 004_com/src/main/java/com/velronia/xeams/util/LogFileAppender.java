package com.velronia.xeams.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

/**
 * Rolling file appender that names itself and caps its file size.
 */
class LogFileAppender extends RollingFileAppender
{
	final LogFlagManager owner;
	LogFileAppender(LogFlagManager lfm, String categoryName, String pattern, String filename) throws IOException
	{
		super(new PatternLayout(pattern), filename, true);			
		owner = lfm;
		this.setName(categoryName);
		
		// Limit size of log file
		String maxFileSize = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		setMaxFileSize(maxFileSize); // First number and then "KB" or "MB"
	}     

	@Override
	protected OutputStreamWriter createWriter(OutputStream os) 
	{
		setEncoding("");
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		return super.createWriter(os);
	}
}
