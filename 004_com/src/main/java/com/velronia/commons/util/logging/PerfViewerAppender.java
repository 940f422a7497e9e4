package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Parses performance records and passes them to a performance viewer.
 */
public class PerfViewerAppender extends AppenderSkeleton {

	PerformanceViewer viewer;

	@Override
	public void close() {

	}

	/**
	 * <pre>
	 * 
	 * The following comma separated values are extracted from the record. Order is important
	 * 
	 * 		0	source IP
	 * 		1	enter time
	 * 		2	exit time
	 * 		4	thread name
	 * 		5	first constructor argument (int)
	 * 		6	second constructor argument (long)
	 * 		8	class name
	 * 		rest	message
	 * </pre>
	 */
	private PerformanceInfo parseRecord(String line) {
		String[] elements = new String[10];
		int idx = 0;
		// The message part is whatever remains after the tenth comma
		StringBuffer buff = new StringBuffer(512);
		for (int i = 0; i < line.length(); i++) {
			// Once 10 fields are read, further commas belong to the message
			if (line.charAt(i) == ',' && idx < 10) {
				elements[idx++] = buff.toString().trim();
				buff.setLength(0);
			} else {
				buff.append(line.charAt(i));
			}
		}

		PerformanceInfo perfInfo = new PerformanceInfo(Integer.parseInt(elements[5]),
				Long.parseLong(elements[6]));
		perfInfo.setEnterClassName(elements[8]);
		perfInfo.setEnterMessage(buff.toString().trim());
		perfInfo.setExitClassName(elements[8]);
		perfInfo.setExitMessage(buff.toString().trim());

		perfInfo.setSourceIP(elements[0]);
		perfInfo.setThreadName(elements[4]);

		perfInfo.setEnterTime(Long.parseLong(elements[1]));
		perfInfo.setExitTime(Long.parseLong(elements[2]));

		return perfInfo;
	}

	public PerfViewerAppender(PerformanceViewer viewer) {
		super();
		this.viewer = viewer;
	}

	/**
	 * Add the log record to the viewer
	 */
	@Override
	protected void append(LoggingEvent loggingEvent) {
		PerformanceInfo perfInfo = parseRecord(loggingEvent.getRenderedMessage());
		viewer.addRecord(perfInfo);

	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

}
