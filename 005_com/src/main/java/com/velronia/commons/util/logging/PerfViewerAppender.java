/*
 * Turns each log4j event into a PerformanceInfo and hands it to the PerformanceViewer given at
 * construction. The rendered message is split on commas into fields for times, source, thread and
 * class name.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class PerfViewerAppender extends AppenderSkeleton {

	@Override
	public boolean requiresLayout() {
		return false;
	}

	@Override
	public void close() {
	}

	PerformanceViewer viewer;
	public PerfViewerAppender(PerformanceViewer viewer) {
		super();
		this.viewer = viewer;
	}


	@Override
	protected void append(LoggingEvent event) {
		viewer.addRecord(parseRecord(event.getRenderedMessage()));
	}

	private PerformanceInfo parseRecord(String input) {
		int position = 0;
		int fieldIndex = 0;
		String[] fields = new String[10];
		StringBuffer buffer = new StringBuffer(512);
		while(position < input.length()) {
			// Only the first ten commas split fields; later commas stay in the text. The text
			// after the last split comma stays in buffer and becomes the message. Example: "a,b"
			// gives fields[0] "a" and buffer "b".
			if(input.charAt(position) != ',' || fieldIndex >= fields.length) {
				buffer.append(input.charAt(position));
			} else {
				fields[fieldIndex ++] = buffer.toString().trim();
				buffer.setLength(0); // reset
			}
			position ++;
		}

		// A message with fewer than seven commas leaves fields[5] or fields[6] null, and the parse
		// throws NumberFormatException.
		PerformanceInfo pi = new PerformanceInfo(Integer.parseInt(fields[5]), Long.parseLong(fields[6]));
		pi.setEnterClassName(fields[8]);
		pi.setEnterMessage(buffer.toString().trim());
		pi.setExitClassName(fields[8]);
		pi.setExitMessage(buffer.toString().trim());
		pi.setSourceIP(fields[0]);
		pi.setThreadName(fields[4]);

		pi.setEnterTime(Long.parseLong(fields[1]));
		pi.setExitTime(Long.parseLong(fields[2]));
		return pi;
	}

}
