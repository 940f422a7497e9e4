package com.velronia.smtpgateway.config;

import java.io.IOException;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Log file appender allows client classes to programmatically create appenders and attach them to
 * specific log4j loggers.
 */
final class LogFileAppender extends RollingFileAppender{
	
	LogFileAppender (LogManager manager, String appenderName, String pattern, String fileName) 
			throws IOException {
		super (new PatternLayout (pattern), fileName, true);
		
		setName (appenderName);
		setMaxFileSize("5MB");
	
	}	
}
