/*
 * Turns three log4j loggers on or off from a bitmask stored in the enabledLoggers setting.
 * applyConfig reads the mask, which defaults to 7, and maps bit 1 to the outbound SMTP
 * conversation, bit 2 to inbound SMTP and bit 4 to the queue, then writes the mask back. An
 * enabled logger gets DEBUG level and its own rolling file under logs/, attached once. A disabled
 * logger drops to WARN but keeps any file it already had. Both cases turn additivity off, so these
 * messages are not passed to parent appenders.
 */
package com.velronia.smtpgateway.support;


import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LoggerManager
{
	private 				static		LoggerManager 			instance = null;

	private 				LoggerManager()
	{
	}
	
	private void setLoggerEnabled(int logType, boolean enabled) throws InvalidInputException
	{
		if (enabled)
		{
			Logger.getLogger(loggerName(logType)).setLevel(Level.DEBUG);
			Logger.getLogger(loggerName(logType)).setAdditivity(false);
			try
			{
				// Checking by appender name stops repeated applyConfig calls from attaching a
				// second file appender to the same logger.
				if (Logger.getLogger(loggerName(logType)).getAppender(appenderName(logType)) == null)
				{
					// Unknown log types have already been rejected by loggerName()
					Logger.getLogger(loggerName(logType)).addAppender(
							new LogFileAppender(this, 
									appenderName(logType), 
									"%d - %m%n", 
									(logType == 2 ? "logs/InBoundSmtp.log" : 
									(logType == 4 ? "logs/SmtpQueue.log" : "logs/OutBoundSmtp.log"))));
				}
			}
			catch (IOException ex)
			{
				// If the file cannot be opened, the logger stays at DEBUG with no file appender of
				// its own.
				LoggingFW.log(40000, this, "Unable to set Outbound SMTP logging. " + ex.getMessage());
			}
		}
		else
		{
			Logger.getLogger(loggerName(logType)).setLevel(Level.WARN);
			Logger.getLogger(loggerName(logType)).setAdditivity(false);
		}
	}
	
	/**
	 * The type codes are the single bits 1, 2 and 4, so they line up with the enabledLoggers mask;
	 * any other value throws.
	 */
	private static String appenderName(int logType) throws InvalidInputException
	{
		switch (logType)
		{
			case 1 : return "OUTBOUND_SMTP";
			case 2 : return "INBOUND_SMTP";
			case 4 : return "SMTP_QUEUE";
			default : throw new InvalidInputException("Invalid logger type specified");
		}
	}

	private static String loggerName(int logType) throws InvalidInputException
	{
		switch (logType)
		{
			case 1 : return "SMTP_OUTBOUND_CONVERSATION";
			case 2 : return "IN_BOUND_SMTP";
			case 4 : return "SMTP_QUEUE";
			default : throw new InvalidInputException("Invalid logger type specified");
		}
	}
	
	public static LoggerManager getInstance()
	{
		if (instance == null)
			instance = new LoggerManager();
		return instance;
	}
	
	public final void applyConfig()
	{
		int depositHere = AppConfig.getInstance().getLongValue("enabledLoggers", 7);

		try
		{
			// Example: a mask of 5 (binary 101) enables outbound and queue logging and sets
			// inbound to WARN.
			setLoggerEnabled(1, ((depositHere & 1) == 1));
			setLoggerEnabled(2, ((depositHere & 2) == 2));
			setLoggerEnabled(4, ((depositHere & 4) == 4));
			// Writing the value back stores the default 7 when the setting was absent.
			AppConfig.getInstance().setConfigValue("enabledLoggers", String.valueOf(depositHere));
		}
		catch (InvalidInputException ex)
		{
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
	}
}
