package com.velronia.smtpgateway.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LogManager {

	private static LogManager instance = null;
	
	private LogManager (){}
	
	/**
	 * Enables or disables the logger of the given type and attaches its file appender.
	 * @param type the logger type (1, 2 or 4)
	 * @param enabled true to enable the logger; false to restrict it to warnings
	 * @throws InvalidInputException if the type is not valid
	 */
	private void configureLogger (int type, boolean enabled) throws InvalidInputException {
		if (enabled ==true) {
		
			Logger.getLogger (getLoggerName(type)).setLevel (Level.DEBUG);
			Logger.getLogger (getLoggerName(type)).setAdditivity(false);

			// --- If the appender already exists, don't add this one again.
			try {
				if (Logger.getLogger (getLoggerName(type)).getAppender (getAppenderName (type)) != null) {
					return ;	// --- This is already configured
				}
				
				String logFileName = null;
				switch  (type) {
					case 1:
						logFileName = "logs/OutBoundSmtp.log";	break;
					case 2:
						logFileName = "logs/InBoundSmtp.log";	break;
					case 4:
						logFileName = "logs/SmtpQueue.log";	break;
					default:
						throw new InvalidInputException ("Invalid logger type specified");
				}
				
				Logger.getLogger (getLoggerName(type)).addAppender (new LogFileAppender (this, getAppenderName(type), "%d - %m%n", logFileName));		
			} catch (IOException ex) {
				LoggingFW.log (40000, this, "Unable to set Outbound SMTP logging. " + ex.getMessage());
			}			
		} else {
			Logger.getLogger (getLoggerName(type)).setLevel (Level.WARN);		
			Logger.getLogger (getLoggerName(type)).setAdditivity(false);
		}		
	}

	/**
	 * Returns the name of the appender
	 * @param type
	 * @return the appender name
	 * @throws InvalidInputException
	 */
	private static String getAppenderName (int type) throws InvalidInputException {
		switch  (type) {
			case 1:
				return "OUTBOUND_SMTP";
			case 2:
				return "INBOUND_SMTP";
			case 4:
				return "SMTP_QUEUE";
			default:
				throw new InvalidInputException ("Invalid logger type specified");
		}
		
	}

	/**
	 * Returns the name of the logger
	 * @param type
	 * @return the logger name
	 * @throws InvalidInputException
	 */
	private static String getLoggerName (int type) throws InvalidInputException {
		switch  (type) {
			case 1:
				return "SMTP_OUTBOUND_CONVERSATION";
			case 2:
				return "IN_BOUND_SMTP";
			case 4:
				return "SMTP_QUEUE";
			default:
				throw new InvalidInputException ("Invalid logger type specified");
		}
		
	}
	
	public static LogManager getInstance() {
		if (instance == null) {
			instance = new LogManager();
		}
		
		return instance;
	}

	/**
	 * Configure the loggers according to the "enabledLoggers" setting; each bit enables one logger.
	 */
	public final void loadLoggerSettings() {
		
		int loggerSettingPattern = AppConfig.getInstance().getLongValue ("enabledLoggers", 7);
		
		try {
			configureLogger (1, (loggerSettingPattern & 1) == 1);
			configureLogger (2, (loggerSettingPattern & 2) == 2);
			configureLogger (4, (loggerSettingPattern & 4) == 4);
	
			// --- Store the settings back into the setting file
			AppConfig.getInstance().setConfigValue ("enabledLoggers", "" + loggerSettingPattern );

		} catch (InvalidInputException ex) {
			LoggingFW.log (40000, this, ex.getMessage(), ex);
		}
		
	}

}
