package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that keeps log output in memory and writes it to a file only when flushed or closed,
 * so no file handle is held open in between.
 *
 */
public class DelayedAppender extends AppenderSkeleton 
{
	private Layout layout;
	private File logFile ;
	
	StringBuffer buffer = new StringBuffer() ;
	
	public DelayedAppender( Layout layout, String filename)
	{
		this.layout = layout ;
		int lastDot = filename.lastIndexOf('.') ;
		// A dot at index 0 is not treated as an extension.
		if( lastDot > 0 )
		{
			// A timestamp goes before the extension so each instance gets its own file, e.g.
			// "app.log" becomes "app_1700000000000.log".
			String modifiedFileName = filename.substring(0, lastDot) + "_" + System.currentTimeMillis() + filename.substring(lastDot) ;
			logFile = new File( modifiedFileName );
		}
		else
		{
			logFile = new File( filename );
		}
	}

	/**
	 * Since there is a delay, the close and flush methods of this class will provide the writing capabilities to
	 * write the contents to the disk.
	 */
	public void close()
	{
		flush() ;
	}

	public void flush()
	{
		StringBuffer oldBuffer = buffer ;
		// Swapping in a new buffer before saving keeps later appends out of the text being saved.
		buffer = new StringBuffer() ; 
		TGlob.saveToFile(logFile, oldBuffer.toString(), "UTF-8" );
	}
	
	@Override
	public boolean requiresLayout() 
	{
		return false;
	}

	@Override
	protected void append(LoggingEvent event) 
	{
		if( buffer.length() > 20*1024*1024 ) // If it is big, free it. This is not a fail safe method
		{
			buffer = new StringBuffer() ; // Buffer is too big
		}
		
		buffer.append( layout.format(event)) ;
	}
}
