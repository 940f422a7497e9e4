/*
 * Wraps a PerformanceInfo record together with the grid row it is shown on, built either by
 * copying another record or from just a stack and serial number; the row stays -1 until setGridRow
 * assigns one.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.PerformanceInfo;

public class GridRowEntry extends PerformanceInfo {

	/**
	 * Row number where this entry is displayed in the grid
	 */
	protected int								gridRow = -1;

	/**
	 * aRecord must not be null, since its getters are called directly; its grid row is not copied.
	 */
	public GridRowEntry(PerformanceInfo aRecord) {
		super(aRecord.getStackNumber(), aRecord.getSerialNumber());		
		enterClassName = aRecord.getEnterClassName();
		enterMessage = aRecord.getEnterMessage();
		enterTime = aRecord.getEnterTime();
		exitClassName = aRecord.getExitClassName();
		exitMessage = aRecord.getExitMessage();
		exitTime = aRecord.getExitTime();
		threadName = aRecord.getThreadName();
	}

	public GridRowEntry(int stackNumber, long serialNumber) {
		super(stackNumber, serialNumber);
	}

	public int getGridRow() {
		return gridRow;
	}

	public void setGridRow(int newValue) {
		gridRow = newValue;
	}
}
