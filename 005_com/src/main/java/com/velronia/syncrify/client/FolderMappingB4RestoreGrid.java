/*
 * Table used by the restore folder mapping dialog, with three columns: a type icon, the file or
 * folder name, and the target path. The dialog adds rows through addRow, reads names and paths by
 * row index, and writes a chosen path back with setPath; the COL_ constants give the column
 * indices these accessors use.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.table.CustomTable;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class FolderMappingB4RestoreGrid extends CustomTable {
	
	public static final int COL_OBJECT_TYPE = 0;
	public static final int COL_FOLDER_FILE_NAME = 1;
	public static final int COL_FOLDER_PATH = 2;
	
	private static final String FOLDER_FILE_NAME = Messages.getInstance().getString(unnamed.StringDecoder.decode(""));
	private static final String FOLDER_PATH = Messages.getInstance().getString(unnamed.StringDecoder.decode(""));

	private ImageIcon folderIcon;
	private ImageIcon fileIcon;
	
   
   public String getServerPath(int rowNumber) {
      // The cast relies on the path column holding a String, as addRow and setPath store.
      return (String)getValueAt(rowNumber, COL_FOLDER_PATH);
   }
   public void setPath(int rowNumber, String src) {
		setValueAt(src, rowNumber, COL_FOLDER_PATH);
	}
   
   public String getFolderFileName(int rowNumber) {
      return (String)getValueAt(rowNumber, COL_FOLDER_FILE_NAME);
   }  
   
   
	/**
	 * isFolder only chooses the icon stored in the first column; true gives the folder icon.
	 */
	public void addRow(boolean isFolder, String folderFileName, String folderPath){
		ImageIcon icon;
		if(isFolder) {
			icon = folderIcon;
		} else {
			icon = fileIcon;
		}

		Object rowData[] = new Object[] {icon, folderFileName, folderPath};
		
		model.addRow(rowData);
	}
   
	FolderMappingB4RestoreGrid(JDialog parent) {
      super(new ArrayList(3));

      model.addColumn(""); // has icon, not description
      model.addColumn(FOLDER_FILE_NAME);
      model.addColumn(FOLDER_PATH);
   
      // Widths 25, 100 and 300 apply to the icon, name and path columns in that order.
      setColunmWidth(new int[]{25, 100, 300}, false);
      setRowSelectionAllowed(true);
      setColumnSelectionAllowed(false);
      fileIcon = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.StringDecoder.decode("")));
      folderIcon = new ImageIcon(this.getClass().getClassLoader().getResource(unnamed.StringDecoder.decode("")));
      
      setRowHeight(20);

	}
}
