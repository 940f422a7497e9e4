/*
 * Callback receiving the table and the row and column of a double-clicked cell.
 */
package com.velronia.ui.table;

import javax.swing.JTable;

public interface CellDoubleClickListener {
	public void onCellDoubleClick( JTable table, int row, int col );
}
