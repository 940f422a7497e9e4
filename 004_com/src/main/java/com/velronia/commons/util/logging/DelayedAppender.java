/*
 * Collects formatted events in memory and writes them to one file only when flush or close runs.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DelayedAppender extends AppenderSkeleton {
	
	private File f;
	private Layout layout;
	StringBuffer sb = new StringBuffer();

	public void flush() {
		// Swapping first lets the saved text be exactly what was buffered so far, while later
		// events go to the fresh buffer.
		StringBuffer b = sb; // Keep current contents and start a new buffer
		sb = new StringBuffer();
		TGlob.saveToFile(f, b.toString(), "UTF-8"); // Push to file	
	}
	
	public void close() {
		flush();
	}

	public boolean requiresLayout() {
		return false;
	}

	protected void append(LoggingEvent event) {
		// Past 20,971,520 characters the buffered text is dropped without being written, and then
		// the new event is added.
		if (sb.length() > 20 * 1024 * 1024) {
			// Discard current buffer once it grows beyond 20 MB
			sb = new StringBuffer();
		}
		sb.append(layout.format(event));
	}

	/**
	 * Puts an underscore and the current millis before the last dot, so "app.log" at 1000 becomes
	 * "app_1000.log". A path with no dot, or a dot only at index 0, is used as given.
	 */
	public DelayedAppender(Layout l, String filePath) {
		layout = l;
		int i = filePath.lastIndexOf('.');
		if (i > 0) {
			String st = filePath.substring(0, i) + "_" + System.currentTimeMillis() + filePath.substring(i);
			f = new File(st);
		}
		else f = new File(filePath);
	}
}
