package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 
 *	This appender waits for explicit request to flush the buffered content to the backing
 *	file. When a client invokes close, it results of a flush operation.
 *
 */
public class DelayedAppender extends AppenderSkeleton {

	private Layout layout;
	StringBuffer buffer = new StringBuffer();
	private File file;

	protected void append(LoggingEvent event) {
		if(buffer.length() > 20 * 1024 * 1024) { // If we have more than 20 megs, then empty the buffer
			buffer = new StringBuffer();
		}
		buffer.append(layout.format(event));
	}


	public void flush() {
		StringBuffer theBuf = buffer;
		buffer = new StringBuffer();
		FileUtil.writeToFile (file, theBuf.toString(), "UTF-8");
	}


	@Override
	public void close() {
		flush();
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
	
	public DelayedAppender (Layout layout, String fileName) {
		this.layout = layout;

		int a = fileName.lastIndexOf('.');
		if(a > 0) {
			fileName = fileName.substring(0, a) + "_" + System.currentTimeMillis() + fileName.substring(a);
			file = new File(fileName);
		}else {
			file = new File(fileName);
		}
	}
}
