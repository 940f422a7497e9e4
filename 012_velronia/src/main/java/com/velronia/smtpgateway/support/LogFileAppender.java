package com.velronia.smtpgateway.support;

/**
 * Rolling log4j file appender that appends to the named file in the given pattern, with each file
 * capped by the smtp.max.log.size system property.
 */
final class LogFileAppender extends org.apache.log4j.RollingFileAppender
{

	@SuppressWarnings("unused")
	LogFileAppender(LoggerManager manager, String appenderName, String pattern, String fileName) throws java.io.IOException
	{
		super(new org.apache.log4j.PatternLayout(pattern), fileName, true);
		setName(appenderName);
		setMaxFileSize(System.getProperty("smtp.max.log.size", "5MB")); // Default is 5 MB
	}
	
	
}
