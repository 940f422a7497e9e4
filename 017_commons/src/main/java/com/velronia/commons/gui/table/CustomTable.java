package com.velronia.commons.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base of the program's Swing tables: subclasses add their columns to {@link #model} and their rows
 * through it. The list given to the constructor holds the column names to start with (often empty).
 */
public class CustomTable extends JTable {

	protected DefaultTableModel model;

	private int sortedColumn = -1;
	private boolean ascending = true;

	public CustomTable(ArrayList columnNames) {
		model = new DefaultTableModel();
		for (Object name : columnNames) {
			model.addColumn(name);
		}
		setModel(model);
	}

	/**
	 * Sets the column widths in pixels, or in percent of the table's width when isPercent is set.
	 * A width of 0 hides the column.
	 */
	public void setColunmWidth(int[] widths, boolean isPercent) {
		int total = getPreferredSize().width;
		for (int i = 0; i < widths.length && i < getColumnModel().getColumnCount(); i++) {
			TableColumn column = getColumnModel().getColumn(i);
			int width = isPercent ? total * widths[i] / 100 : widths[i];
			if (width == 0) {
				column.setMinWidth(0);
				column.setMaxWidth(0);
			}
			column.setPreferredWidth(width);
		}
	}

	public void setRenderer(TableCellRenderer renderer) {
		setDefaultRenderer(Object.class, renderer);
	}

	/** A click on a column header sorts the rows on that column; a second click reverses it. */
	public void setSortable() {
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
				if (column >= 0) {
					sort(column);
				}
			}
		});
	}

	/** Sorts the rows on a column, as text; sorting the same column again reverses the order. */
	public void sort(int colToSortOn) {
		ascending = colToSortOn != sortedColumn || !ascending;
		sortedColumn = colToSortOn;
		List<Vector> rows = new ArrayList<Vector>(model.getDataVector());
		Comparator<Vector> byColumn = new Comparator<Vector>() {
			public int compare(Vector a, Vector b) {
				Object x = a.get(colToSortOn);
				Object y = b.get(colToSortOn);
				if (x == null || y == null) {
					return x == null ? (y == null ? 0 : 1) : -1;
				}
				return x.toString().compareToIgnoreCase(y.toString());
			}
		};
		Collections.sort(rows, ascending ? byColumn : Collections.reverseOrder(byColumn));
		model.getDataVector().clear();
		model.getDataVector().addAll(rows);
		model.fireTableDataChanged();
	}

	/** Removes all rows. */
	public void clear() {
		model.setRowCount(0);
	}

	/** A cell being edited keeps its value when the table loses the focus. */
	public void setAutoStop() {
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
}
