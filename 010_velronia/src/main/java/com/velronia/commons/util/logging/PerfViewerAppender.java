/*
 * Turns each log event's rendered message into a PerformanceInfo and hands it to a
 * PerformanceViewer. The message is split on commas into ten leading fields plus a tail, and
 * selected fields fill the record.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 
 *	This appender passes on performance record for the underlying engine to parse the record.
 *
 */
public class PerfViewerAppender extends AppenderSkeleton {

	PerformanceViewer viewer;
	@Override
	public void close() {
	}
	
	private PerformanceInfo parseRecord (String a) {
		
		String[] s = new String[10];
		int j = 0;
		StringBuffer b = new StringBuffer(512);
		for (int i = 0; i < a.length(); i++) {
			// After ten fields, commas are kept, so the tail may contain them. For example,
			// "ip,1,2,x,t,3,4,y,C,z,msg, more" leaves "msg, more" in b.
			if ((a.charAt (i) != ',') || (j >= 10)) {
				b.append (a.charAt (i));
			} else {
				s[(j++)] = b.toString().trim();
				b.setLength(0);
			}
		}

		
		// Fields 5 and 6 feed the constructor. Fewer than seven commas leave s[6] null, and
		// parsing throws NumberFormatException. The same class name and tail text serve for both
		// enter and exit.
		PerformanceInfo cp = new PerformanceInfo (Integer.parseInt (s[5]), Long.parseLong (s[6]));
		cp.setEnterClassName(s[8]);
		cp.setEnterMessage(b.toString().trim());

		cp.setExitClassName(s[8]);
		cp.setExitMessage(b.toString().trim());

		cp.setSourceIP( s[0]);
		cp.setThreadName ( s[4] );
		cp.setEnterTime ( Long.parseLong (s[1]) );
		cp.setExitTime ( Long.parseLong (s[2]) );
		
		return cp;
	}

	protected void append(LoggingEvent a) {

		PerformanceInfo pi = parseRecord (a.getRenderedMessage());
		viewer.addRecord (pi);
	}


	@Override
	public boolean requiresLayout() {
		return false;
	}
	
	public PerfViewerAppender (PerformanceViewer viewer) {
		this.viewer = viewer;
	}
}
