/*
 * Shows name/value pairs in a two-column table whose headers come from the caller. The value
 * column uses a borderless text-field editor that opens on a single click. Which columns accept
 * edits is decided by lastEditableColumn.
 */
package com.velronia.xeams.gui.table;

import com.velronia.commons.gui.table.CustomTable;

import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class NameValuePairTable extends CustomTable 
{
	private int lastEditableColumn = VALUE_COL;
	public static final int NAME_COL = 0;
    public static final int VALUE_COL = 1;

    /**
	 * @return the lastEditableColumn
	 */
	public int getLastEditableColumn() {
		return lastEditableColumn;
	}
	
    @SuppressWarnings("unchecked")
	public void addRow(String name, String val) {
		Object [] data = new Object[2];
		data[NAME_COL] = name; 
		data[VALUE_COL] = val; 
		model.addRow(data); 
	}
	
	@Override
	public boolean isCellEditable(int row, int col){
		// A column is editable only when its index is above lastEditableColumn. After
		// setLastEditableColumn(0), column 1 (values) is editable, while the default of VALUE_COL
		// (1) leaves both columns read-only.
		if (col > lastEditableColumn) return true;
		return false;
	}
	
	/**
	 * These field initialisers run before the constructor body, so the editor already exists when
	 * the constructor configures it.
	 */
	private JTextField editor = new JTextField(); 
    private DefaultCellEditor anEditor = new DefaultCellEditor(editor);
    
    /**
	 * @param lastEditableColumn the lastEditableColumn to set
	 */
	public void setLastEditableColumn(int lastEditableColumn) {
		this.lastEditableColumn = lastEditableColumn;
	}

	public NameValuePairTable(String name, String value, boolean showHeader) {
    	super(new ArrayList(2));
    	model.addColumn(name);
    	model.addColumn(value);
    	
    	if (!showHeader) setTableHeader(null);
    	setAutoStop();
    	
    	editor.setBorder(null);
    	anEditor.setClickCountToStart(1);
    	// The column is looked up by its header identifier, which is the value label passed in.
    	getColumn(value).setCellEditor(anEditor);
    }
}
