/*
 * Extends PerformanceInfo with the index of the table row that shows the record, plus an
 * elapsed-time getter. The copy constructor carries over the stack and serial numbers, the enter
 * and exit class names, messages and times, and the thread name.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.PerformanceInfo;

public class GridRowEntry extends PerformanceInfo {

	/**
	 * Stays -1 until MainFrame.processRecord stores the index returned by LogTable.addRow.
	 */
	protected int gridRow = -1;

	public GridRowEntry(int stackNumber, long serialNumber) {
		super(stackNumber, serialNumber);
	}

	public GridRowEntry(PerformanceInfo info) {
		super(info.getStackNumber(), info.getSerialNumber());
		enterClassName = info.getEnterClassName();
		enterMessage = info.getEnterMessage();
		enterTime = info.getEnterTime();
		exitClassName = info.getExitClassName();
		exitMessage = info.getExitMessage();
		exitTime = info.getExitTime();
		threadName = info.getThreadName();
	}

	public int getGridRow() {
		return gridRow;
	}

	public void setGridRow(int grdRow) {
		this.gridRow = grdRow;
	}

	/** Milliseconds from entering to leaving, -1 while the record has not been left. */
	public long getElapsedTime() {
		return exitTime == -1 ? -1 : exitTime - enterTime;
	}

}
