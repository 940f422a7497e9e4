/*
 * Keeps one port's hit count and byte total, and orders holders by byte total with the largest
 * first.
 */
package com.velronia.sljunction.report;

public class PortSummaryHolder implements java.lang.Comparable {
	private int port=0;
	private long byteCount;
	private long count;

	public PortSummaryHolder() {
		this.count = 0;
	}

	public void addByteCount(long delta) {
		this.byteCount +=delta;
	}

	/**
	 * For example, this at 100 bytes and comp at 300 gives 200, so this holder sorts after comp.
	 */
	public int compareTo(Object obj) {
		if ( obj instanceof PortSummaryHolder == true) {
			PortSummaryHolder comp = (PortSummaryHolder) obj;
			return (int) (comp.byteCount - this.byteCount);
		}
		else
			return 0;
	}
	public long getByteCount() {
		return byteCount;
	}
	public long getCount() {
		return count;
	}
	public int getPort() {
		return port;
	}
	public void incCount() {
		this.count++;
	}

	public void setByteCount(long l) {
		byteCount = l;
	}

	public void setCount(long l) {
		count = l;
	}

	public void setPort(int i) {
		port = i;
	}

}
