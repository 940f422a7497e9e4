package com.velronia.ui;

import com.velronia.tools.log.viewer.LogRecord;

/**
 * Since "row index" is not stored in the LogRecord, we use this class to store that value. Through this class, we then know for a given LogRecord, where in the Table
 * does it get reflected?
 */
public class LogTableRow extends LogRecord {
	// Row index
	protected int rowIndex = -1;

	/**
	 * Returns the Row index for a LogTableRow
	 * 
	 * @return int Row index
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Sets the row index of a LogTableRow.
	 * 
	 * @param index
	 *            The new row index for a LogTableRow
	 */
	public void setRowIndex(int index) {
		this.rowIndex = index;
	}

	/**
	 * Constructor for a LogTableRow.
	 */
	public LogTableRow(int size, long id) {
		super(size, id);
	}

	/**
	 * Copies the parent particulars from the given record. This is another way of initializing a LogTableRow object.
	 * 
	 * @param record
	 *            The LogRecord from which we are making this LogTableRow
	 */
	public LogTableRow(LogRecord record) {
		// Then set the Parent's attributes
		super(record.getSize(), record.getId());
		host = record.getHost();
		message = record.getMessage();
		startTime = record.getStartTime();
		thread = record.getThread();
		level = record.getLevel();
		endTime = record.getEndTime();
		service = record.getService();
	}
}
