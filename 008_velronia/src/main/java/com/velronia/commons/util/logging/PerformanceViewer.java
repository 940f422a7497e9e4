package com.velronia.commons.util.logging;

/**
 * A window that shows the performance records handed to it by PerfViewerAppender.
 */
public interface PerformanceViewer {
	public void addRecord(PerformanceInfo aRecord);
}
