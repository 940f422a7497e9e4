/*
 * Lets the user edit a list of regex search parameters (regex, instance number, group number) in a
 * grid and try them against sample text. doModal loads the caller's list into the grid, shows the
 * dialog and, only if OK passed validation, rewrites that same list from the grid. Search, and
 * live parsing driven by the grid's key events, run MatchingEngine over the grid's parameters,
 * print the result and select the matched span in the search text. modalResult is the only link
 * between the OK handler and doModal, so doModal must read it after show() returns. main shows the
 * dialog on its own with a file's text as the sample.
 */
package com.velronia.gui;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.gui.listener.RegexGridEventListener;
import com.velronia.gui.table.RegexGrid;
import com.velronia.commons.util.regex.MatchedPosition;
import com.velronia.util.helper.regex.MatchingEngine;
import com.velronia.util.helper.regex.RegexSearchParam;
import com.velronia.util.helper.regex.RegexSearchResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RegexDialog extends JDialog implements RegexGridEventListener {
	/**
	 * Stays false unless btnOk_actionPerformed finds every row valid, so Cancel or closing the
	 * window leaves the caller's list untouched.
	 */
	protected boolean modalResult = false;
	protected JPanel panel1 = new JPanel();
	protected BorderLayout borderLayout1 = new BorderLayout();
	protected JPanel jPanel1 = new JPanel();
	protected JPanel jPanel2 = new JPanel();
	protected JButton btnSearch = new JButton();
	protected BorderLayout borderLayout2 = new BorderLayout();
	protected JScrollPane scrSearchText = new JScrollPane();
	protected JSplitPane splMain = new JSplitPane();
	protected JScrollPane scrResult = new JScrollPane();
	protected JTextArea txtResult = new JTextArea();
	protected JTextArea txtSearch = new JTextArea();
	protected BorderLayout borderLayout3 = new BorderLayout();
	protected JPanel jPanel3 = new JPanel();
	protected BorderLayout borderLayout4 = new BorderLayout();
	protected JScrollPane jScrollPane1 = new JScrollPane();
	protected RegexGrid grdMain;
	protected JCheckBox chkLiveParsing = new JCheckBox();
	protected JTextField txtRegex = new JTextField();
	protected JPanel jPanel4 = new JPanel();
	protected JButton btnOk = new JButton();
	protected JButton btnCancel = new JButton();

	/**
	 * The grid must exist before jbInit, which adds it to a scroll pane and selects its first
	 * cell; the grid gets this dialog as its key listener. Any setup exception is only printed,
	 * leaving a partly built dialog.
	 */
	public RegexDialog(Frame frame, String title, boolean modal, String searchText) {
		super(frame, title, modal);
		try {
			grdMain = new RegexGrid(this);
			jbInit();
			txtSearch.setText(searchText);
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public RegexDialog(Frame frame, String searchText) {
		this(frame, "Regular Expression Builder", true, searchText);
	}

	void btnCancel_actionPerformed(ActionEvent e) {
		dispose();
	}

	/**
	 * Checks rows from the top and stops at the first empty regex, the same point where doModal
	 * stops rebuilding, so every row doModal parses has passed these checks. A non-integer in
	 * column 1 or 2 shows an error and keeps the dialog open.
	 */
	void btnOk_actionPerformed(ActionEvent e) {
		int i = 0; 
		for (i = 0; i < (grdMain.getRowCount()); i++) {
			String regEx = (String) grdMain.getValueAt(i, 0);
			if (regEx == null || regEx.trim().length() == 0)
				break;
			
			try {
				Integer.parseInt((String) grdMain.getValueAt(i, 1));
			}catch(NumberFormatException nfe){
				TGlob.showErrorW(this, "Instance number must be an integer value.");
				return;
			}

			try {
				Integer.parseInt((String) grdMain.getValueAt(i, 2));
			}catch(NumberFormatException nfe){
				TGlob.showErrorW(this, "Group number must be an integer value.");
				return;
			}
		}
		modalResult = true;
		dispose();
	}

	/**
	 * Expects RegexSearchParam elements and fills grid row i from element i. Returns true only
	 * after OK, when the list is cleared and refilled in place, so the caller sees the edits in
	 * its own list. Example: three rows in, user blanks row 2's regex and presses OK, and the list
	 * comes back holding only row 1.
	 */
	public boolean doModal(ArrayList searchResult) {
		LoggingFW.log(10000, this, "Total number of existing regular expression = " + searchResult.size());
		
		for (int i = 0; i < searchResult.size(); i++){
			RegexSearchParam aRow = (RegexSearchParam)searchResult.get(i);
			grdMain.setValueAt(aRow.getRegexString(), i, 0);
			grdMain.setValueAt(Integer.toString(aRow.getInstanceNumber()), i, 1);
			grdMain.setValueAt(Integer.toString(aRow.getGroupNumber()), i, 2);
		}
		// For a modal dialog this call blocks until dispose() runs in the OK or Cancel handler.
		show();
		if (modalResult) {
			searchResult.clear();
			for (int i = 0; i < grdMain.getRowCount(); i++){
				if (((String) grdMain.getValueAt(i, 0)).trim().length() == 0)
					break;
				
				// Parsing is expected to succeed here because btnOk_actionPerformed already parsed
				// the same cells before setting modalResult.
				RegexSearchParam aRow = new RegexSearchParam((String) grdMain.getValueAt(i, 0), 
						Integer.parseInt((String) grdMain.getValueAt(i, 1)), 
						Integer.parseInt((String) grdMain.getValueAt(i, 2)));
				searchResult.add(aRow);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The north panel holds the grid, the regex field, the live parsing box and Search. The center
	 * split pane shows the search text above the results, and the south panel holds OK and Cancel.
	 */
	void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);

		btnSearch.setText("Search");
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				populateSearchResults();
			}
		});
		jPanel2.setBorder(BorderFactory.createEtchedBorder());
		jPanel2.setLayout(borderLayout3);
		jPanel1.setLayout(borderLayout2);
		borderLayout3.setHgap(5);
		jPanel3.setLayout(borderLayout4);
		jPanel3.setPreferredSize(new Dimension(500, 100));
		chkLiveParsing.setToolTipText("Check this button to parse the text as you type");
		chkLiveParsing.setText("Live parsing");
		txtRegex.setFont(new java.awt.Font("Monospaced", 0, 12));
		btnOk.setPreferredSize(new Dimension(85, 27));
		btnOk.setText("OK");
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOk_actionPerformed(e);
			}
		});
		btnCancel.setPreferredSize(new Dimension(85, 27));
		btnCancel.setText("Cancel");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCancel_actionPerformed(e);
			}
		});

		// Keeps the selection highlight visible after focus moves to the grid or a button, so the
		// match selected by populateSearchResults stays on screen.
		txtSearch.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusLost(FocusEvent e) {
				txtSearch.getCaret().setSelectionVisible(true);
			}
		});
		txtSearch.setFont(new java.awt.Font("Monospaced", 0, 12));
		getContentPane().add(panel1);
		splMain.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splMain.add("top", scrSearchText);
		splMain.add("bottom", scrResult);
		panel1.add(jPanel1, BorderLayout.CENTER);
		panel1.add(jPanel2, BorderLayout.NORTH);
		jPanel2.add(btnSearch, BorderLayout.EAST);
		jPanel2.add(jPanel3, BorderLayout.NORTH);
		jPanel3.add(jScrollPane1, BorderLayout.CENTER);
		jPanel2.add(chkLiveParsing, BorderLayout.WEST);
		jPanel2.add(txtRegex, BorderLayout.CENTER);
		panel1.add(jPanel4, BorderLayout.SOUTH);
		jPanel4.add(btnOk, null);
		jPanel4.add(btnCancel, null);
		jScrollPane1.getViewport().add(grdMain, null);
		jPanel1.add(splMain, BorderLayout.CENTER);
		txtSearch.setSelectionColor(new Color(96, 96, 255));
		txtSearch.setSelectedTextColor(Color.WHITE);
		scrResult.getViewport().add(txtResult, null);
		scrSearchText.getViewport().add(txtSearch, null);
		scrResult.setPreferredSize(new Dimension(200, 150));
		scrSearchText.setPreferredSize(new Dimension(200, 150));
		grdMain.changeSelection(0, 0, false, false);

		// This listener is to help in testing some regex expressions. 
		txtRegex.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				txtResult.setText("");
				ArrayList answerList = new ArrayList();
				
				// A zero return leaves the just-cleared result area empty. Otherwise each match is
				// listed from 1, followed by its groups as G-1, G-2 and so on, then a separator
				// line.
				if (0 == MatchingEngine.search(txtSearch.getText(), txtRegex.getText(), answerList))
					return;
				
				for (int i = 0; i < answerList.size(); i++){
					RegexSearchResult sr = (RegexSearchResult)answerList.get(i);
					txtResult.append(i + 1 + " - " + sr.getResultString() + "\n");
					for (int j = 0; j < sr.getGroupCount(); j++){
						txtResult.append("G-" + (j + 1) + " - " + sr.getGroupAt(j) + "\n");
					}
					txtResult.append("-----------------------------------------------\n\n");
				}
			}
		});
		// The single-regex test field runs on Enter but is shown only when TGlob.isDev() is true.
		txtRegex.setVisible(TGlob.isDev());
	}
	
	
	/**
	 * Copies the editor's text into the cell first, so the checks below see what is being typed
	 * rather than the last committed value. Typing a regex into a row whose instance cell is blank
	 * sets both the instance and group cells to "1". Live parsing runs only when the box is
	 * checked and the row's regex is not blank.
	 */
	public void keyPressedInGrid(KeyEvent keyEvent) {
		int curRow = grdMain.getSelectedRow();
		int curCol = grdMain.getSelectedColumn();
		grdMain.setValueAt(grdMain.getEditor().getText(), curRow, curCol);

		// Default the instance and group numbers when a regex is entered in an empty row
		if (curCol == 0 && ((String)grdMain.getValueAt(curRow, 1)).trim().length() == 0){
			grdMain.setValueAt("1", curRow, 1);
			grdMain.setValueAt("1" , curRow, 2);
		}
		
		if (chkLiveParsing.isSelected(	) && ((String)grdMain.getValueAt(curRow, 0)).trim().length() > 0)
			populateSearchResults();
	}

	/**
	 * The first argument, if any, names a file whose lines are joined with the platform line
	 * separator to form the sample text. A missing file gives empty text. The JVM exits once the
	 * dialog closes.
	 */
	public static void main(String arr[]){
		File file = null;
		if (arr.length > 0){
			file = new File(arr[0]);
		}
		
		StringBuffer input = new StringBuffer(1024);
		if (file != null && file.exists()){
			try {
				FileReader reader = new FileReader(file);
				BufferedReader br = new BufferedReader(reader);
				while(true){
					String s = br.readLine();
					if (s == null){
						reader.close();
						break;
					}
					input.append(s + System.getProperty("line.separator"));
				}
			} catch (FileNotFoundException fnf){
				fnf.printStackTrace();
			} catch (IOException ioe){
				ioe.printStackTrace();
			}
		}
		RegexDialog dlg = new RegexDialog(null, input.toString());
		TGlob.centerForm(dlg, null);
		dlg.setModal(true);
		dlg.setTitle("Sample Vendor's " + "Regular Expressionl Builder " + "1.1");
		
		dlg.show();
		dlg.dispose();
		System.out.println("Done");
		System.exit(0);
	}

	/**
	 * Runs every grid parameter against the search text. MatchingEngine returns the display text
	 * and fills matchedPosition, whose start and end become the selection in the search area.
	 */
	private void populateSearchResults() {
		MatchedPosition matchedPosition = new MatchedPosition();
		txtResult.setText(MatchingEngine.search(txtSearch.getText(), grdMain.getRegexSearchParams(), matchedPosition));  

		// Select the matched text in the search text area 
		txtSearch.setSelectionStart(matchedPosition.getStartPosition());
		txtSearch.setSelectionEnd(matchedPosition.getEndPosition());
		
		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, "Start position is " + matchedPosition.getStartPosition() + ", end position = " + matchedPosition.getEndPosition());
	}
}
