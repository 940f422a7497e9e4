/*
 * Shows one row per message attachment in a sortable table with six visible columns. A seventh,
 * zero-width column holds the MessageAttachment object itself, so each row can be traced back to
 * its message. The _COL constants must match the order in which the constructor adds the columns.
 */
package com.velronia.xeams.gui.table;

import com.velronia.commons.gui.table.CustomTable;
import com.velronia.xeams.popxeams.panel.MessageAttachment;

import java.util.ArrayList;

public class EmailSummaryTable extends CustomTable 
{
	static final private String DATE = "Date";
	static final private String PROFILE_NAME = "Profile";
	static final private String SENDER = "Sender";
    static final private String SUBJECT = "Subject";
    static final private String SIZE = "Size";
    static final private String REASON = "Reason";
    static final private String MESSAGE_HOLDER = "";
	
	public static final int PROFILE_NAME_COL = 0;
	public static final int SENDER_COL = 1;
    public static final int SUBJECT_COL = 2;
    public static final int DATE_COL = 3;
    public static final int SIZE_COL = 4;
    public static final int REASON_COL = 5;
    
	@Override
	public void sort(int colToSortOn){
		super.sort(colToSortOn);
	}

	@SuppressWarnings("unchecked")
	public void addRow(MessageAttachment att, String processMessageWithResponse) {
		// There are seven slots, one per model column. Each value is placed by its index constant,
		// so the order of the assignments below does not matter.
		Object [] data = new Object[7];
		data[PROFILE_NAME_COL] = att.getLabel();
		data[SENDER_COL] = att.getDisplayName();
		data[SUBJECT_COL] = att.getBody();
		data[DATE_COL] = att.getText().toString(); 
		data[SIZE_COL] = ""+att.getValue(); 
		
		data[REASON_COL] = processMessageWithResponse;
		// The attachment object goes into the hidden column so that callers can read it back from
		// the row later.
		data[MESSAGE_HOLDER_COL] = att;
		model.addRow(data);
	}
	
	public static final int MESSAGE_HOLDER_COL = 6; 
	
    public EmailSummaryTable() {
    	super(new ArrayList(7));
    	model.addColumn(PROFILE_NAME);
    	model.addColumn(SENDER);
    	model.addColumn(SUBJECT);
    	model.addColumn(DATE);
    	model.addColumn(SIZE);
    	model.addColumn(REASON);
    	model.addColumn(MESSAGE_HOLDER);
    	
    	// Hide the column that holds the message object
    	getColumnModel().getColumn(MESSAGE_HOLDER_COL).setMaxWidth(0);
    	getColumnModel().getColumn(MESSAGE_HOLDER_COL).setMinWidth(0);
    	getColumnModel().getColumn(MESSAGE_HOLDER_COL).setWidth(0);
    	
    	// The trailing 0 keeps the holder column collapsed when these widths are applied.
    	setColunmWidth(new int[]{75, 120, 75, 100, 75, 250, 0}, false);
    	setSortable();
    }
}
