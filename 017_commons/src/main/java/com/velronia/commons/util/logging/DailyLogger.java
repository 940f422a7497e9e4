package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * A log file is created with the given location and prefix for each day. This means if an application is continuously running for days,
 * it will generate a new file every day. Each file is named from the prefix, the current date string and the suffix
 * (".log" if none is given).
 *  
 *
 */
public class DailyLogger implements VelroniaLogger
{
	protected File folder;
	protected String prefix, suffix;

	protected String currentDateStr;
	protected PrintWriter currentWriter ;
	
	
	public DailyLogger( 
			File folder
			, String prefix
			, String suffix ) 
	{				
		this.folder = folder ;
		this.prefix = prefix ;
		
		// Defaults keep "null" out of the file name.
		if( suffix == null ) suffix = ".log" ;
		if( prefix == null ) prefix = "" ;
		
		this.prefix = prefix ;
		this.suffix = suffix ;
		
		if( !folder.exists() )
		{
			folder.mkdirs() ;
		}
	}
	
	/**
	 * Internal method. This updates the logger file every time we move from one day to another.
	 */
	protected void updateLoggerFile()
	{	
		String todaysDateStr = TGlob.calculateDateString() ;
		// The first call always opens a file; later calls open one only when the date string
		// changes.
		if( currentDateStr == null || !currentDateStr.equals(todaysDateStr) )
		{
			currentDateStr = todaysDateStr ;
			createNewLogger() ;
		}
	}
	
	private void createNewLogger()
	{
		File logFile = getTodaysFile();
		LoggingFW.log(20000, this, "Creating new logger: " + logFile.getName() ) ;
		
		try
		{
			// Closing the previous file first leaves one handle open.
			if( currentWriter != null )
			{
				currentWriter.close() ;
			}
			// Append mode keeps lines already written today; autoflush writes each println
			// through.
			currentWriter = new PrintWriter( 
					new OutputStreamWriter( 
							new FileOutputStream(logFile, true)
							, StandardCharsets.UTF_8)
					, true ) ;
		} catch (FileNotFoundException e)
		{
			LoggingFW.log(40000, this, "Unable to create log file: " + logFile + ". Error: " + e.getMessage()) ;
		}
	}

	/**
	 * Today's log file.
	 */
	File createLogFile()
	{
		return getTodaysFile();
	}

	File getTodaysFile()
	{
		String todaysDateStr = TGlob.calculateDateString() ;
		File logFile = new File(folder, prefix + todaysDateStr + suffix ) ;
		return logFile ;
	}
	
	@Override
	public synchronized void log( String message )
	{
		// Runs under the method's lock, so the day check, file switch and write act as one step
		// across threads.
		updateLoggerFile() ;
		if( currentWriter != null ) // No writer if the log file could never be created
		{
			currentWriter.println( message ) ;
		}
	}
}
