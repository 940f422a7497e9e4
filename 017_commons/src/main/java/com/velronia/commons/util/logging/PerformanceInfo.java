/*
 * Carries one performance record: the two numbers fixed at construction and the enter and exit
 * details set afterwards through setters. format joins them with commas, leaving empty fields
 * between groups, and writes only the enter class name and enter message; the exit class name and
 * exit message are held but do not appear in that text.
 */
package com.velronia.commons.util.logging;

/**
 * One performance record: where (source IP, thread, class) and when (enter and exit time) a
 * measured piece of code ran. format() gives the comma form that LoggingFW.perf writes and
 * PerfViewerAppender reads.
 */
public class PerformanceInfo {

	/**
	 * Fixed by the constructor; neither this nor serialNumber has a setter.
	 */
	protected int stackNumber;
	protected long serialNumber;
	protected String sourceIP;
	protected String threadName;
	protected String enterClassName;
	protected String enterMessage;
	protected long enterTime;
	protected String exitClassName;
	protected String exitMessage;
	protected long exitTime;

	public PerformanceInfo(int stackNumber, long serialNumber) {
		this.stackNumber = stackNumber;
		this.serialNumber = serialNumber;
	}

	public int getStackNumber() { return stackNumber; }
	public long getSerialNumber() { return serialNumber; }
	public String getSourceIP() { return sourceIP; }
	public void setSourceIP(String sourceIP) { this.sourceIP = sourceIP; }
	public String getThreadName() { return threadName; }
	public void setThreadName(String threadName) { this.threadName = threadName; }
	public String getEnterClassName() { return enterClassName; }
	public void setEnterClassName(String enterClassName) { this.enterClassName = enterClassName; }
	public String getEnterMessage() { return enterMessage; }
	public void setEnterMessage(String enterMessage) { this.enterMessage = enterMessage; }
	public long getEnterTime() { return enterTime; }
	public void setEnterTime(long enterTime) { this.enterTime = enterTime; }
	public String getExitClassName() { return exitClassName; }
	public void setExitClassName(String exitClassName) { this.exitClassName = exitClassName; }
	public String getExitMessage() { return exitMessage; }
	public void setExitMessage(String exitMessage) { this.exitMessage = exitMessage; }
	public long getExitTime() { return exitTime; }
	public void setExitTime(long exitTime) { this.exitTime = exitTime; }

	/** "sourceIP,enterTime,exitTime,,thread,stackNumber,serialNumber,,className,,message" */
	public String format() {
		// Fields never set print as null or 0: a fresh PerformanceInfo(2, 7) formats as
		// "null,0,0,,null,2,7,,null,,null".
		return sourceIP + ',' + enterTime + ',' + exitTime + ",," + threadName + ',' + stackNumber + ','
				+ serialNumber + ",," + enterClassName + ",," + enterMessage;
	}
}
