/*
 * Three-column table of type icon, name and target path used by the restore mapping dialog; rows
 * are appended with addRow, and the path column is read and written by row index.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.table.CustomTable;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class FolderMappingB4RestoreGrid extends CustomTable {

	// ==========================================================================
	// These columns are layout specific
	// ==========================================================================	
	public static final int COL_OBJECT_TYPE = 0;
	/**
	 * These indexes must match the order of the addColumn calls in the constructor.
	 */
	public static final int COL_FOLDER_FILE_NAME = 1;
	public static final int COL_FOLDER_PATH = 2;

	// ===========================================================================
	// Table Headers
	// ===========================================================================
	private static final String FOLDER_FILE_NAME = Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""));
    private static final String FOLDER_PATH = Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""));
    
	// Row icons for files and folders
	private ImageIcon fileIcon;
	private ImageIcon folderIcon;

	public String getServerPath(final int row) {
		// The cast relies on the cell holding a String, which is what addRow and setPath store
		// there.
		return (String) getValueAt(row, COL_FOLDER_PATH);
	}

	public String getFolderFileName(final int row) {
		return (String) getValueAt(row, COL_FOLDER_FILE_NAME);
	}

	public void setPath(final int row, final String path) {
		setValueAt(path, row, COL_FOLDER_PATH);
	}
	
	public void addRow(final boolean isFolder, final String folderName, final String folderPath) {
		// isFolder picks folderIcon, otherwise fileIcon; the dialog passes true when the entry has
		// a non-empty sub-path.
		final Object[] args = {
				isFolder ? folderIcon : fileIcon,
				folderName, 
				folderPath	
		};
	    model.addRow(args);
	}
	
	FolderMappingB4RestoreGrid(final JDialog parent) {
		// An empty list with capacity 3 is passed; the three columns are added to model just
		// below.
		super(new ArrayList<String>(3));
		model.addColumn("");
		model.addColumn(FOLDER_FILE_NAME);
		model.addColumn(FOLDER_PATH);
		// Widths 25, 100 and 300 apply to the icon, name and path columns in that order.
		setColunmWidth(new int[] {25, 100, 300}, false);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);
		
		fileIcon = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.StringDecoder.decode("")));
		folderIcon = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.StringDecoder.decode("")));
		setRowHeight(20);
	}
}
