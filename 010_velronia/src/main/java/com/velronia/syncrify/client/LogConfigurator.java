/*
 * Sets up log4j output for the client. The setup methods make the log folder under the data
 * directory and attach a file appender to the root logger. They then raise the classes listed in a
 * config file to DEBUG and write a start-up line with the build number and memory use.
 * configureLogging also sets the client mode from the requested level and can return early on a
 * system property. When a marker file exists, it replaces all root appenders with a
 * DelayedAppender kept in the static logAppender, so closeLogAppender can close it later.
 * Constructing an instance first deletes matching log files older than ten days.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.DelayedAppender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.logging.VelroniaLayout;
import com.velronia.sradef.util.VersionManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import unnamed.StringDecoder;

public class LogConfigurator {

static private final String emptyPrefix = "";
/**
 * Set by configureLogging on the marker-file path; closeLogAppender does nothing while it is null.
 */
public static DelayedAppender logAppender;
static private final String layoutPattern = "";

// Sets the client mode from the level, then sets up the log file appender and the per-class debug levels.
public void configureLogging(
		int a_nLogLevel) { // Configuration parameter to determine how much logging the user would like to see
	
	// Levels 0, 1 and 2 map to modes 1, 2 and 3; any other level leaves the current mode
	// untouched, but the log setup below still runs.
	if ( a_nLogLevel == 0 ) {
		ClientModeHolder.getInstance().setMode( (byte) 1 );
	} else if ( a_nLogLevel == 1 ) {
		ClientModeHolder.getInstance().setMode( (byte) 2 );
	} else if ( a_nLogLevel == 2 ) {
		ClientModeHolder.getInstance().setMode( (byte) 3 );
	}

	// The logging setup is skipped when this system property matches
	if ( System.getProperty( emptyPrefix, emptyPrefix ).equals( StringDecoder.decode( "" ) )) {
		// Returning here leaves the log4j appenders and per-class levels as they are, while the
		// client mode set above still applies.
		return;
	}

	// The folder is created up front so the appender below can open its file inside it; the mkdirs
	// result is not checked.
	File logFolder = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix) );
	if ( ! logFolder.exists() ) {
		logFolder.mkdirs();
	}

	// Optional file of logger names, one per line, whose level is raised to DEBUG further down.
	File configFile = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ));
	String strLogName;
	// When this file exists under the data directory, one fixed log name is used whatever the
	// level; otherwise the name depends on the level.
	if ( new File( AppPaths.getInstance().getDataDir(), StringDecoder.decode( emptyPrefix )).exists() ) {
		strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
		StringDecoder.decode( "" ); 
	}
	else {
		if ( a_nLogLevel == 2 ) {
			// Level 2 puts a system property value into the file name, so runs with different
			// values write different files; when the property is unset the emptyPrefix constant is
			// used instead.
			String strUuid = System.getProperty( StringDecoder.decode( emptyPrefix ), emptyPrefix ) ; 
			strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
			StringDecoder.decode( "" ) + strUuid + StringDecoder.decode( "" ); 
		}
		else if ( a_nLogLevel == 1 ){
			strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
			StringDecoder.decode( "" );	
		}
		else {
			// Level 0 and any level other than 1 or 2 land here.
			strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
			StringDecoder.decode( "" );		
		}
	}
	
	try {

		String strSuffix = System.getProperty( emptyPrefix , emptyPrefix );
		// The layout pattern depends on whether a system property equals a fixed value; either
		// choice is passed to VelroniaLayout.
		String strLayoutPattern = strSuffix.equals(StringDecoder.decode( "" ) )
		? ""
		: "";
		
		
		// Does the marker file exist, which dictates that we should use the delayed appender
		if ( AppPaths.getInstance().hasMarkerFile() ) {
			// Removing all root appenders first makes the DelayedAppender the root logger's sole
			// output, and the static field keeps it reachable for closeLogAppender.
			logAppender = new DelayedAppender( new VelroniaLayout( strLayoutPattern ), strLogName );
			Logger.getRootLogger().removeAllAppenders();
			Logger.getRootLogger().addAppender( logAppender );					
		}
		else {
			// Opened in append mode and added next to any appenders already on the root; its
			// maximum size comes from a system property with a default, in log4j size syntax such
			// as 10MB.
			RollingFileAppender satFileAppender = new RollingFileAppender( new VelroniaLayout( strLayoutPattern ), strLogName, true );
			String strMaxFileSize = System.getProperty(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			satFileAppender.setMaxFileSize( strMaxFileSize );
			Logger.getRootLogger().addAppender( satFileAppender );			
		}
		
		// Turn on debug logging for each class listed in the config file
		if ( configFile.exists() ) {
			// A set drops duplicate lines, so a class listed twice is set once; if readLinesInto
			// returns false the loop is skipped.
			Set<String> lst = new HashSet<String>();
			
			if ( FileUtil.readLinesInto( lst, configFile, false ) ) {
				Iterator iter = lst.iterator();
				while ( iter.hasNext() ) {
					String strClass = (String)iter.next();
					// Blank lines are ignored; any other line is taken as a logger name, and log4j
					// creates loggers for unknown names, so a misspelled name raises no error.
					if ( strClass != null && strClass.length() > 0 ) {
						Logger.getLogger( strClass ).setLevel( Level.DEBUG );
						System.out.println( StringDecoder.decode( "" ) + strClass );
					}
				}				
			}
		}			
        // 20000 equals log4j's INFO integer level; the line records the build number and current
        // memory use.
        LoggingFW.log( 20000, this,StringDecoder.decode( "" ) + VersionManager.getInstance().getBuildNumber() + StringDecoder.decode( "" ) + FileUtil.getMemoryUsage() + StringDecoder.decode( "" ) );  
		
        
	} catch (IOException e) {
		// An IOException from opening the log file or reading the config is only printed, and the
		// client mode set at the top remains.
		System.out.println(e.getMessage());						
	}
}

/**
 * Same steps as the rolling-file path of configureLogging, but with one fixed log name, no client
 * mode change, no marker-file check and no stdout echo of debug classes.
 */
public void initAppender() {
	File logFolder = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ) );
	if ( ! logFolder.exists() ) {
		logFolder.mkdirs();
	}

	File configFile = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ));
	String strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
	StringDecoder.decode( "" ); 
	
		
	try {
		DelayedAppender saDelayedAppender = null;

		String strSuffix = System.getProperty( emptyPrefix , emptyPrefix );
		String strLayoutPattern = strSuffix.equals(StringDecoder.decode( "" ) )
		? ""
		: "";
		
		// Added next to any existing root appenders, so each call adds another file appender.
		RollingFileAppender satFileAppender = new RollingFileAppender( new VelroniaLayout( strLayoutPattern ), strLogName, true );
		String strMaxFileSize = System.getProperty(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		satFileAppender.setMaxFileSize( strMaxFileSize );
		Logger.getRootLogger().addAppender( satFileAppender );			
	
		// Turn on debug logging for each class listed in the config file
		if ( configFile.exists() ) {
			Set<String> lst = new HashSet<String>();
			
			if ( FileUtil.readLinesInto( lst, configFile, false ) ) {
				Iterator iter = lst.iterator();
				while ( iter.hasNext() ) {
					String strClass = (String)iter.next();
					if ( strClass != null && strClass.length() > 0 ) {
						Logger.getLogger( strClass ).setLevel( Level.DEBUG );
					}
				}				
			}
		}			
        LoggingFW.log( 20000, this,StringDecoder.decode( "" ) + VersionManager.getInstance().getBuildNumber() + StringDecoder.decode( "" ) + FileUtil.getMemoryUsage() + StringDecoder.decode( "" ) );  
		
        
	} catch (IOException e) {
		System.out.println(e.getMessage());						
	}
}


/**
 * Each new instance purges old logs before any setup method can run on it.
 */
public LogConfigurator() {
	purgeOldLogs();
}

/**
 * Deletes the matching files in the log folder that are older than 10 days
 */
private void purgeOldLogs() {
	try {
		File dataDir = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ));
		File files[] = dataDir.listFiles();
		if ( files == null ) return;
		
		for ( File file: files ) {
			// Only names matching this regular expression are candidates; other files in the
			// folder are kept whatever their age.
			if ( file.getName().matches( StringDecoder.decode( emptyPrefix )) ) {
				// Cutoff is 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms; a file modified exactly at
				// the cutoff is kept, and a failed delete is not reported.
				if ( file.lastModified() < System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L ) {
					file.delete();
				}
			}
		}
	} catch ( Throwable t ) {
		// Any failure is logged at 40000 (log4j's ERROR integer level), and construction still
		// completes.
		LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + t.getMessage() );
	}
}

/**
 * Does nothing unless configureLogging took the delayed path; the field is not cleared, so later
 * calls close the same appender again.
 */
public static void closeLogAppender() {
	if ( logAppender != null ) {
		logAppender.close();
	}
}


/**
 * Same steps as initAppender: a fixed log name, a rolling appender added to the root, DEBUG for
 * the listed classes, and the start-up line.
 */
public void initAppenderWithLevels() {
	File logFolder = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ) );
	if ( ! logFolder.exists() ) {
		logFolder.mkdirs();
	}

	File configFile = new File( AppPaths.getInstance().getDataDir() + StringDecoder.decode( emptyPrefix ));
	String strLogName = logFolder.getAbsolutePath() + CommonUtil.SEPARATOR +
	StringDecoder.decode( "" ); 
	
		
	try {
		DelayedAppender saDelayedAppender = null;

		String strSuffix = System.getProperty( emptyPrefix , emptyPrefix );
		String strLayoutPattern = strSuffix.equals(StringDecoder.decode( "" ) )
		? ""
		: "";
		
		RollingFileAppender satFileAppender = new RollingFileAppender( new VelroniaLayout( strLayoutPattern ), strLogName, true );
		String strMaxFileSize = System.getProperty(StringDecoder.decode( "" ), StringDecoder.decode( "" ));
		satFileAppender.setMaxFileSize( strMaxFileSize );
		Logger.getRootLogger().addAppender( satFileAppender );			
	
		// Turn on debug logging for each class listed in the config file
		if ( configFile.exists() ) {
			Set<String> lst = new HashSet<String>();
			
			if ( FileUtil.readLinesInto( lst, configFile, false ) ) {
				Iterator iter = lst.iterator();
				while ( iter.hasNext() ) {
					String strClass = (String)iter.next();
					if ( strClass != null && strClass.length() > 0 ) {
						Logger.getLogger( strClass ).setLevel( Level.DEBUG );
					}
				}				
			}
		}			
        LoggingFW.log( 20000, this,StringDecoder.decode( "" ) + VersionManager.getInstance().getBuildNumber() + StringDecoder.decode( "" ) + FileUtil.getMemoryUsage() + StringDecoder.decode( "" ) );  
		
        
	} catch (IOException e) {
		System.out.println(e.getMessage());						
	}
}

}
