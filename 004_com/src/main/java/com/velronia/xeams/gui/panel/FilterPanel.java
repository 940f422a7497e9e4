/*
 * Wraps a FilterTable, built for the given filter type, in a scroll pane and passes double clicks
 * on the table to a DoubleClickHandler. The constructor creates the table and stores the handler
 * before calling jbInit, because jbInit adds the table to the view and registers the mouse
 * listener on it. Selection queries go straight to the table.
 */
package com.velronia.xeams.gui.panel;

import com.velronia.xeams.gui.table.FilterTable;
import com.velronia.xeams.popxeams.panel.DoubleClickHandler;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FilterPanel extends JPanel {

	BorderLayout borderLayout1 = new BorderLayout();
	FilterTable grdMain = null;
	DoubleClickHandler clickListener;
	JScrollPane jScrollPane1 = new JScrollPane();



	// Initialize this
	void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		this.add(jScrollPane1, StringDecoder.decode(""));

		jScrollPane1.getViewport().add(grdMain, null);
		grdMain.addMouseListener(new MouseAdapter() {
			private void handleDoubleClick(MouseEvent e) {
				// A double click arrives as a second press whose click count is 2. The first press
				// of the pair has count 1 and is ignored, so the handler fires once per double
				// click.
				if (e.getClickCount() == 2) {
					clickListener.doubleClicked();
				}
			}

			public void mousePressed(MouseEvent e) {
				handleDoubleClick(e);
			}

		});
	}

	// Get the row number that is selected
	public int getSelectedRow() {
		return grdMain.getSelectedRow();
	}

	public FilterTable getGrid() {
		return grdMain;
	}

	public FilterPanel(int filterType, DoubleClickHandler clickListener) {
		try {
			grdMain = new FilterTable(filterType);
			this.clickListener = clickListener;
			// The table must exist before jbInit, which dereferences grdMain. Any exception is
			// printed rather than rethrown.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
