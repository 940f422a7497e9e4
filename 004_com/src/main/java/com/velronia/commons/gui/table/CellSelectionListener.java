package com.velronia.commons.gui.table;

import javax.swing.JTable;

/**
 * Allows notification of cell selection back to the class using the JTable.
 * 
 */
public interface CellSelectionListener {
	public void onCellSelected ( JTable table, int rowAdjustedIndex, int colAdjustedIndex );
}
