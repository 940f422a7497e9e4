/*
 * Callback interface for row adds, header clicks, row actions by model index and copies.
 */
package com.velronia.ui.table;

public interface TableListener{
	public void onAddRow();
	public void onHeaderClick();
	public void onRowAction( int modelIndex );
	public void onCopy();
}
