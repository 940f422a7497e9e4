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

	/** Adds the entry as the last row (one value per column above, the entry itself in the hidden one) and returns the row's index. */
	public int addRow(GridRowEntry entry) {
		model.addRow(new Object[] { entry.getSourceIP(), entry.getElapsedTime() + "", entry.getEnterMessage(),
				entry.getEnterClassName(), entry.getThreadName(), entry });
		return model.getRowCount() - 1;
	}

}
