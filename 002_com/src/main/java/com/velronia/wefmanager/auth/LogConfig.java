package com.velronia.wefmanager.auth;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.crypto.AppCheckedException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

/**
 * <pre>
 * Enables and disables the level based loggers at run time.
 * </pre>
 *
 */
public class LogConfig {

	
	private static final String APPENDER_NAME_1= "";
	public static final String LOGGER_NAME_1= "";
	private static final String APPENDER_NAME_2= "";
	public static final String LOGGER_NAME_2= "";
	public static final int LEVEL_2= 2;
	public static final int LEVEL_4= 4;
	public static final int LEVEL_8= 8;
	public static final int LEVEL_16= 16;
	public static final int LEVEL_32= 32;

	
	public static final String LOGGER_NAME_4= "";
	public static final String LOGGER_NAME_8= "";
	public static final String LOGGER_NAME_16= "";
	public static final String LOGGER_NAME_32= "";
	public static final int LEVEL_1= 1;

	private static LogConfig instance= null;
	
	
	private static final String APPENDER_NAME_4= "";
	private static final String APPENDER_NAME_8= "";
	private static final String APPENDER_NAME_16= "";
	private static final String APPENDER_NAME_32= "";
	
	private LogConfig() {
		
	}
	
	private void logPeriodically() {
		
		System.setProperty(StringDecoder.decode(""),StringDecoder.decode(""));
		
		for (int i=0; i< 50000; i++) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			LoggingFW.log(30000, this,StringDecoder.decode(""));
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			if (i%1000==0) {
				try {
					Thread.sleep(1000);
					System.out.println(i + StringDecoder.decode(""));
				} catch (InterruptedException ignore) {
					
				}
			}
		}
		
	}
	/**
	 * Returns the the log file path based on the specified level
	 * @param level one of the Level1, Level2 ... Level32 constants.  If valid, log file name is returned.
	 * @throws AppCheckedException 
	 */
	private String getLogFilePath(int level) throws AppCheckedException {

		String logRootDirectory= System.getProperty(StringDecoder.decode(""),StringDecoder.decode(""));

		
		switch (level) {
		case LEVEL_1:
			return logRootDirectory + StringDecoder.decode("");
		case LEVEL_2:
			return logRootDirectory + StringDecoder.decode("");
		case LEVEL_4:
			return logRootDirectory + StringDecoder.decode("");
		case LEVEL_8:
			return logRootDirectory + StringDecoder.decode("");
		case LEVEL_16:
			return logRootDirectory + StringDecoder.decode("");
		case LEVEL_32:
			return logRootDirectory + StringDecoder.decode("");
		}
		
		throw new AppCheckedException(StringDecoder.decode(""));
		
		
		
	}
	/**
	 * Returns the name of the logger based on the specified level
	 * @param level one of the Level1, Level2 ... Level32 constants.  If valid, name of the logger is returned.
	 * @throws AppCheckedException 
	 */
	private String getLoggerName(int level) throws AppCheckedException {

		
		switch (level) {
		case LEVEL_1:
			return "";
		case LEVEL_2:
			return "";
		case LEVEL_4:
			return "";
		case LEVEL_8:
			return "";
		case LEVEL_16:
			return "";
		case LEVEL_32:
			return "";
		}
		
		throw new AppCheckedException(StringDecoder.decode(""));
		
		
		
	}
	

	public static LogConfig getInstance() {
		
		if (instance==null) {
			instance= new LogConfig();
			
		}
		return instance;
	}
	

	/**
	 * Returns Logger based on the specified level
	 * @param level one of the Level1, Level2 ... Level32 constants.  If valid, name of the logger is returned.
	 * @throws AppCheckedException 
	 */
	private Logger getLogger(int level) throws AppCheckedException {
		return Logger.getLogger(getLoggerName(level));
	}
	
	/**
	 * Enable or disable the specified logger
	 * @param level  One of the Level1, Level2, 
	 * @param enable
	 * @throws AppCheckedException 
	 */
	public void setLogEnabled(int level, boolean enable) throws AppCheckedException {

		if (enable) {

			Logger.getLogger(getLoggerName(level)).setLevel(Level.DEBUG);
			Logger.getLogger(getLoggerName(level)).setAdditivity(false);

			try {
				// Check if an appender is already attached
				Appender a = Logger.getLogger(getLoggerName(level)).getAppender(getAppenderName(level));
				if (a != null) {
					return;
				}

				Layout layout= new PatternLayout(StringDecoder.decode(""));
				String filepath= getLogFilePath(level);
				RollingFileAppender appender= new RollingFileAppender(layout, filepath, true) {
					{
						setName(getAppenderName(level));
						setMaxFileSize(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")));
					}
				};
				Logger.getLogger(getLoggerName(level)).addAppender(appender);

			} catch (IOException e) {
				LoggingFW.log(40000, LogConfig.this,StringDecoder.decode("") + e.getMessage());
			}
		} else {
			Logger.getLogger(getLoggerName(level)).setLevel(Level.WARN);
			Logger.getLogger(getLoggerName(level)).setAdditivity(false);
		}
		
	}
	
	/**
	 * Writes the given message at each log level
	 * @param message
	 */
	private void logAtAllLevels(String message) {
		LoggingFW.log(10000, this, StringDecoder.decode("") + message);
		LoggingFW.log(20000, this, StringDecoder.decode("") + message);
		LoggingFW.log(30000, this, StringDecoder.decode("") + message);
		LoggingFW.log(40000, this, StringDecoder.decode("") + message);
		LoggingFW.log(10000, "", StringDecoder.decode("") + message);
		LoggingFW.log(10000, "", StringDecoder.decode("") + message);
		LoggingFW.log(10000, "", StringDecoder.decode("") + message);
		LoggingFW.log(10000, "", StringDecoder.decode("") + message);
	}
	
	/**
	 * Returns true/false based on the level passed
	 * @param level  e.g. LEVEL_1, LEVEL_2, LEVEL_4, etc.
	 * @throws AppCheckedException 
	 */
	public boolean isLevelEnabled(int level)
			throws AppCheckedException {
           boolean status= getLogger(level).isDebugEnabled();
           return status;
           
	}

	
	
	/**
	 * Returns an int based on the active logging level settings. Level settings are returned based on which loggers are enabled.
	 * For example, if level 1, 2 and 4 are enabled the int value will be 0x01 + 0x02 + 0x04, i.e. 7
	 */
	public int getEnabledLevels() {
		int activeLevels= 0x00;
		try {
			if (getLogger(LEVEL_1).isDebugEnabled()) {
				activeLevels |= LEVEL_1;
			}
			if (getLogger(LEVEL_2).isDebugEnabled()) {
				activeLevels |= LEVEL_2;
			}
			if (getLogger(LEVEL_4).isDebugEnabled()) {
				activeLevels |= LEVEL_4;
			}
			if (getLogger(LEVEL_16).isDebugEnabled()) {
				activeLevels |= LEVEL_16;
			}
			if (getLogger(LEVEL_32).isDebugEnabled()) {
				activeLevels |= LEVEL_32;
			}
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return activeLevels;
	}
	
	/**
	 * Enable/disable the loggers based on the specified level.  For example, parameter int of 
	 * 255 or 0xFF will enable all the loggers. 
	 * @param enabledLevels
	 */
	public void setEnabledLevels(final int enabledLevels) {

		try {
			setLogEnabled(LEVEL_1, (enabledLevels&LEVEL_1)==LEVEL_1);
			setLogEnabled(LEVEL_2, (enabledLevels&LEVEL_2)==LEVEL_2);
			setLogEnabled(LEVEL_4, (enabledLevels&LEVEL_4)==LEVEL_4);
			setLogEnabled(LEVEL_8, (enabledLevels&LEVEL_8)==LEVEL_8);
			setLogEnabled(LEVEL_16, (enabledLevels&LEVEL_16)==LEVEL_16);
			setLogEnabled(LEVEL_32, (enabledLevels&LEVEL_32)==LEVEL_32);

			SettingsRegistry.getInstance().updateValue(StringDecoder.decode(""), String.valueOf(enabledLevels));
			
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}
	
	/**
	 * Saves the settings
	 */
	public void flushSettings() {
		SettingsRegistry.getInstance().save();
	}
	
	/** 
	 * Returns the appender name for the specified level.
	 * @param level required
	 */
	private String getAppenderName(int level) throws AppCheckedException {

		switch (level) {
		case LEVEL_1:
			return "";
		case LEVEL_2:
			return "";
		case LEVEL_4:
			return "";
		case LEVEL_8:
			return "";
		case LEVEL_16:
			return "";
		case LEVEL_32:
			return "";
		}
		
		throw new AppCheckedException(StringDecoder.decode(""));
	}
	
	/**
	 * Restores the enabled levels from the stored settings. 
	 */
	public void restoreLevels() {
		int activeLevels= SettingsRegistry.getInstance().getIntWithDefault(StringDecoder.decode(""), 
				0b11111111);
		this.setEnabledLevels(activeLevels);
	}
	
	public static void main(String [] args) {
		new LogConfig().logPeriodically();
		LoggingFW.terminate();
	}

	
}
