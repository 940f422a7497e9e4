package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.PerformanceInfo;

/**
 A convenience class that stores performance data necessary for the Main Viewer.
 */
public class GridRowEntry extends PerformanceInfo{

	protected int gridRow = -1;

	/** Create a new GridRowEntry. */
	public GridRowEntry(int stackNumber, long serialNumber){
		super(stackNumber, serialNumber);
	}

	public GridRowEntry(PerformanceInfo aRecord){
		super(aRecord.getStackNumber(), aRecord.getSerialNumber());
		this.enterClassName = aRecord.getEnterClassName();
		this.enterMessage = aRecord.getEnterMessage();
		this.enterTime = aRecord.getEnterTime();
		this.exitClassName = aRecord.getExitClassName();
		this.exitMessage = aRecord.getExitMessage();
		this.exitTime = aRecord.getExitTime();
		this.threadName = aRecord.getThreadName();
	}

	/** Get row number in the table where this record is placed */
	public int getGridRow(){
		return gridRow;
	}
	
	/** Sets row number in the table where this record is placed */
	public void setGridRow(int newValue){
		gridRow = newValue;
	}
}
