package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.gui.table.CustomTable;

import java.util.ArrayList;

@SuppressWarnings({ "unchecked", "serial", })
public class LogTable extends CustomTable {

	public LogTable() {

		super(new ArrayList(5));
		model.addColumn("Client");
		model.addColumn("Time (ms)");
		model.addColumn("Message");
		model.addColumn("Class name");
		model.addColumn("Thread name");
		model.addColumn("");
		// Column 5 has an empty header and zero width, so it stays in the model but is hidden.
		getColumnModel().getColumn(5).setMaxWidth(0);
		getColumnModel().getColumn(5).setMinWidth(0);
		getColumnModel().getColumn(5).setWidth(0);

		// One width per column, in the order the columns were added.
		setColunmWidth(new int[] { 120, 75, 100, 100, 100, 0 }, false);
	}

}
