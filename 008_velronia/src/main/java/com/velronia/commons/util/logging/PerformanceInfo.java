package com.velronia.commons.util.logging;

/**
 * One performance record: where a piece of work was entered and left, in which thread, and when.
 */
public class PerformanceInfo {
	protected int stackNumber;
	protected long serialNumber;
	protected String enterClassName;
	protected String enterMessage;
	protected long enterTime = -1;
	protected String exitClassName;
	protected String exitMessage;
	protected long exitTime = -1;
	protected String threadName;
	protected String sourceIP;

	public PerformanceInfo(int stackNumber, long serialNumber) {
		this.stackNumber = stackNumber;
		this.serialNumber = serialNumber;
	}

	/**
	 * The record as LoggingFW.perf writes it and PerfViewerAppender reads it:
	 * sourceIP,enterTime,exitTime,,thread,stackNumber,serialNumber,,className,,message
	 */
	public String format() {
		return sourceIP + ',' + enterTime + ',' + exitTime + ",," + threadName + ',' + stackNumber + ',' + serialNumber
				+ ",," + exitClassName + ",," + exitMessage;
	}

	public int getStackNumber() { return stackNumber; }
	public long getSerialNumber() { return serialNumber; }
	public String getEnterClassName() { return enterClassName; }
	public void setEnterClassName(String s) { enterClassName = s; }
	public String getEnterMessage() { return enterMessage; }
	public void setEnterMessage(String s) { enterMessage = s; }
	public long getEnterTime() { return enterTime; }
	public void setEnterTime(long t) { enterTime = t; }
	public String getExitClassName() { return exitClassName; }
	public void setExitClassName(String s) { exitClassName = s; }
	public String getExitMessage() { return exitMessage; }
	public void setExitMessage(String s) { exitMessage = s; }
	public long getExitTime() { return exitTime; }
	public void setExitTime(long t) { exitTime = t; }
	public String getThreadName() { return threadName; }
	public void setThreadName(String s) { threadName = s; }
	public String getSourceIP() { return sourceIP; }
	public void setSourceIP(String s) { sourceIP = s; }
}
