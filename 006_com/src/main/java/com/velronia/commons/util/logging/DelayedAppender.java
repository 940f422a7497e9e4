/*
 * Collects formatted log events in memory and writes them all to one file when flush or close is
 * called. The file name gets the creation time in milliseconds inserted before its extension. The
 * buffer is replaced with an empty one once it passes 20,971,520 characters.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtils;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Postpones saving log entries to file until the appender is flushed or closed.
 */
public class DelayedAppender extends AppenderSkeleton {

	private Layout layout;
	private File file;
	StringBuffer buffer = new StringBuffer();

	public DelayedAppender( Layout layout, String fileName ) {
		this.layout = layout;
		// Only a dot after the first character triggers the stamp. For example, "app.log" becomes
		// "app_<millis>.log", while ".log" or "app" is used unchanged.
		final int pos = fileName.lastIndexOf( '.' );
		if ( pos > 0 ) {
			fileName = new StringBuilder(fileName.substring( 0, pos )).append( "_" ).append(System.currentTimeMillis()).append(fileName.substring( pos )).toString();
			this.file = new File( fileName );
		} else {
			this.file = new File( fileName );
		}
	}
	
	@Override
	protected void append(LoggingEvent event) {
		
		// The limit is measured in characters of the StringBuffer, not in bytes written.
		if ( buffer.length() > 1024 * 1024 * 20 ) {
			// discard the buffered entries once they exceed 20 MB
			buffer = new StringBuffer();
		}
		
		String l = this.layout.format( event );
		buffer.append( l );
	}

	@Override
	public void close() {
		flush();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	public void flush() {
		// The buffer is swapped out before writing, so events appended during the write go into
		// the fresh buffer instead of the one being saved.
		StringBuffer tmp = this.buffer;
		this.buffer = new StringBuffer();
		FileUtils.writeFile( this.file, tmp.toString(), "UTF-8" );
	}
}
