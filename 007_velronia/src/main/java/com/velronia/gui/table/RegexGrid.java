package com.velronia.gui.table;

import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.gui.listener.RegexGridEventListener;
import com.velronia.util.helper.regex.RegexSearchParam;

import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

/** The table for showing the regular expressions along with
	other search parameters.
 */

public class RegexGrid extends CustomTable {

	// column indices
	public static final int REGEX_COL = 0;
	/**
	 * These indices must match the order of the addColumn calls in the constructor.
	 */
	public static final int INSTANCE_COL = 1;
	public static final int GROUP_COL = 2;

	final private int INITIAL_COL_COUNT = 10;

	// column names
	private static final String REGEX = "Regular Expression Text";
	private static final String INSTANCE = "Inst #";
	private static final String GROUP = "Group #";

	private RegexGridEventListener parentDialog = null;

	// Does not do anything at the moment
	private DefaultTableCellRenderer regExRenderer = new DefaultTableCellRenderer();

	private JTextField cellEditor = null;

	/**
	 * Constructor. The event listening object is passed in
	 * for key pressed events.
	 * @param parentDialog event listening object
	 */
	public RegexGrid(RegexGridEventListener parentDialog){
		super(new ArrayList(3));
		model.addColumn(REGEX);
		model.addColumn(INSTANCE);
		model.addColumn(GROUP);

		this.parentDialog = parentDialog;

		// Ten blank rows are pre-filled so the user can type at once. They count as unfilled until
		// their regex cell gets text.
		for (int i=0; i<INITIAL_COL_COUNT; i++){
			addRow("", "", "");
		}

		setFont(new Font("Monospaced", Font.PLAIN, 12));
		// uses a single cell editor for all the columns
		cellEditor = new JTextField();
		cellEditor.setFont(new Font("Monospaced", Font.PLAIN, 12));

		// One handler serves both the editor and the table, so key releases reach parentDialog
		// whether or not a cell is being edited.
		RegexKeyHandler keyHandler = new RegexKeyHandler();
		// for the editable cells
		cellEditor.addKeyListener(keyHandler);

		// No cell editing in progress
		addKeyListener(keyHandler);

		// All three DefaultCellEditors wrap the same JTextField, so a font or listener set on it
		// applies to every column. getEditor returns this shared field.
		getColumn(REGEX).setCellEditor(new DefaultCellEditor(cellEditor));
		getColumn(INSTANCE).setCellEditor(new DefaultCellEditor(cellEditor));
		getColumn(GROUP).setCellEditor(new DefaultCellEditor(cellEditor));

		// Widths follow the column order regex, instance, group.
		int[] widths = {200, 50, 50};
		setColunmWidth(widths, false);
	}

	/**
	 * Adds a new row in the grid with the provided values
	 * @param regexString regular expression string
	 * @param instanceNumber instance number as string
	 * @param groupNumber group number as string
	 */
	public void addRow(String regexString, String instanceNumber, String groupNumber){
		String [] sData = {regexString, instanceNumber, groupNumber};
		model.addRow(sData);
	}

	/**
	 * Returns all filled rows as an array of RegexSearchParams
	 * @return array of RegexSearchParams
	 */
	public RegexSearchParam [] getRegexSearchParams(){
		int totalFilledRows = 0;
		// Counting stops at the first row whose regex cell is empty, so filled rows after a blank
		// one are never returned. With text in rows 0, 1 and 3, only two params come back.
		for (int i=0; i<getRowCount() && getValueAt(i, REGEX_COL).toString().length()>0; i++) totalFilledRows ++;
		// With no filled rows the caller gets null, not an empty array.
		if (totalFilledRows==0) return null;
		RegexSearchParam [] result = new RegexSearchParam[totalFilledRows];
		for (int i=0; i<totalFilledRows; i++){
			RegexSearchParam aSet = new RegexSearchParam();
			aSet.setRegexString((String) getValueAt(i, REGEX_COL));

			try{
				// A blank or non-numeric instance or group cell falls back to 1 and logs a
				// warning. The cast relies on cells holding Strings, which addRow and the
				// text-field editor both store.
				aSet.setInstanceNumber(Integer.parseInt((String) getValueAt(i, INSTANCE_COL)));

			}catch (NumberFormatException nfe){
				LoggingFW.log(30000, this, "The instance number is not an integer. Will set to 1");
				aSet.setInstanceNumber(1);
			}

			try{
				aSet.setGroupNumber(Integer.parseInt((String) getValueAt(i, GROUP_COL)));
			}catch (NumberFormatException nfe){
				LoggingFW.log(30000, this, "The group number is not an integer. Will set to 1");
				aSet.setGroupNumber(1);
			}
			result[i] = aSet;
		}
		return result;
	}

	/**
	 * Returns the editor used for editing all the cells in the table
	 * @return JTextField object
	 */
	public JTextField getEditor(){
		return cellEditor;
	}

	/**
	 * Overriden to ensure all cells are editable.
	 */
	public boolean isCellEditable(int row, int column) {
		return true;
	}

	class RegexKeyHandler implements KeyListener{
		public void keyPressed(KeyEvent ke){
		}
		public void keyReleased(KeyEvent ke){
			// The event is forwarded on release, not press. parentDialog must be set by the time
			// the first key is released.
			parentDialog.keyPressedInGrid(ke);
		}
		public void keyTyped(KeyEvent ke){
		}
	}
}
