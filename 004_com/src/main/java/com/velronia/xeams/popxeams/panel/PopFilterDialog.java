/*
 * Shows the filter rules of one rules profile in a tabbed dialog, with one FilterPanel grid per
 * filter kind, and lets the user add, edit and remove them. Every action looks up the RulesEngine
 * from RulesRegistry by rulesProfileId. It then branches on the selected tab panel to pick the
 * engine list, engine method and filter class. fillGrids rebuilds the grids from the engine lists
 * after each change, which keeps a grid's row index equal to its list index. Closing calls
 * propagateProfileChange before hiding the dialog.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.gui.panel.FilterPanel;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.ContentFilterRule;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.MatchFilter;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.SubjectFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import unnamed.StringDecoder;

public class PopFilterDialog extends javax.swing.JDialog implements DoubleClickHandler {

	JButton btnClose = new JButton();
	FilterPanel pnlSenderHolder;
	JPanel pnlSubject = new JPanel();
	JButton btnProperties = new JButton();

	/**
	 * Passes the selected row index of the current tab's grid to that tab's engine method (body
	 * setLogLevel2, header setMaxScore, sender setBatchSize2, subject setMaxCount). Only one
	 * branch can match, since the selected component is a single panel. With no row selected (-1)
	 * it returns before the grids are refreshed.
	 */
	void removeSelectedFilter(){
		
		int rowIndex ;
		JPanel selectedItem = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesEngine rulesEngine = RulesRegistry.getInstance().getRuleSet(rulesProfileId);
		
		if ( selectedItem == pnlBody ){
						
			rowIndex = pnlBodyHolder.getSelectedRow();
			if ( rowIndex == -1 ){
				return;
			}							
			rulesEngine.setLogLevel2(rowIndex);						
		}

		if ( selectedItem == pnlHeader ){
						
			rowIndex = pnlHeaderHolder.getSelectedRow();
			if ( rowIndex == -1 ){
				return;
			}							

			rulesEngine.setMaxScore (rowIndex);
		}

		
		if ( selectedItem == pnlSender ){
						
			rowIndex = pnlSenderHolder.getSelectedRow();
			if ( rowIndex == -1 ){
				return;
			}							
					
			rulesEngine.setBatchSize2(rowIndex);						
		}

		if ( selectedItem == pnlSubject ){
						
			rowIndex = pnlSubjectHolder.getSelectedRow();
			if ( rowIndex == -1 ){
				return;
			}							
					
			rulesEngine.setMaxCount(rowIndex);						
		}

		// Rebuilding here keeps grid rows in step with the engine lists, which getSelectedFilter
		// indexes into.
		fillGrids();
	}

	/**
	 * This runs on every close, whether or not anything changed; hiding rather than disposing lets
	 * the dialog be shown again.
	 */
	void closeDialog(){
		
		RulesRegistry.getInstance().getRuleSet(rulesProfileId).propagateProfileChange();				
						
		setVisible(false);
	}
	
	
	/**
	 * Returns an empty filter of the class for the selected tab, or null when the selected
	 * component is none of the four panels.
	 */
	private ContentFilterRule createFilterObject(){
		
		ContentFilterRule filter = null;
		
		JPanel selectedItem = (JPanel)jTabbedPane1.getSelectedComponent();
		
		if ( selectedItem == pnlSubject ){
			filter = new SubjectFilter();
		}
		else if ( selectedItem == pnlBody ){
			filter = new BodyFilter();
		}
		else if ( selectedItem == pnlSender ){
			filter = new MatchFilter();
		}
		else if ( selectedItem == pnlHeader ){
			filter = new HeaderFilter();
		}
		
		return filter;
	}
	
	/**
	 * Maps the selected row back to its rule by indexing the same engine list that fillGrids used
	 * for that grid. For example, row 2 on the header tab returns getNoticeList().get(2). Returns
	 * null when no row is selected.
	 */
	private ContentFilterRule getSelectedFilter(){
		
		int index ;
		JPanel selectedItem = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesEngine rulesEngine = RulesRegistry.getInstance().getRuleSet(rulesProfileId);
		
		if ( selectedItem == pnlBody ){
						
			index = pnlBodyHolder.getSelectedRow();
			if ( index == -1 ){
				return null;
			}							
			return (BodyFilter)rulesEngine.getFilterList3().get(index);
			
		}
		else if ( selectedItem == pnlHeader ){
						
			index = pnlHeaderHolder.getSelectedRow();
			if ( index == -1 ){
				return null;
			}							
			return (HeaderFilter)rulesEngine.getNoticeList().get(index);
		}
		else if ( selectedItem == pnlSender ){
						
			index = pnlSenderHolder.getSelectedRow();
			if ( index == -1 ){
				return null;
			}							
			return (MatchFilter)rulesEngine.getWarnings().get(index);
			
		}
		else if ( selectedItem == pnlSubject ){
						
			index = pnlSubjectHolder.getSelectedRow();
			if ( index == -1 ){
				return null;
			}							
			return (SubjectFilter)rulesEngine.getFilters().get(index);
			
		}
		
		return null;
	}	
	
	/**
	 * Opens the selected filter in a modal editor centered on this dialog, passing false as
	 * doModal's third argument where addNewFilter passes true. The grids are rebuilt whatever the
	 * editor returns.
	 */
	private void modifyFilter(){
		
		ContentFilterRule selectedObj = getSelectedFilter();
		
		if ( selectedObj == null ){
			return;
		}
		
		// filter type 2 is edited with the header editor
		FilterEditorDialog dlg ;
		if ( selectedObj.getFilterType() == 2 ){			
			dlg = new HeaderEditorDialog(parentContainer, StringDecoder.k(""), true);
		}
		else {
			dlg = new FilterEditorDialog(parentContainer, StringDecoder.k(""), true);
		}
		TGlob.centerForm(dlg, this);
		boolean status = dlg.doModal(selectedObj, rulesProfileId, false) ;
		
		if ( status ){
			RulesRegistry.getInstance().getRuleSet(rulesProfileId);						
		}
		dlg.dispose();
		fillGrids();
	}
	
	/**
	 * Clears the grids, then refills them in list order: body from getFilterList3, sender from
	 * getWarnings, subject from getFilters, header from getNoticeList. Clearing first stops
	 * repeated calls from duplicating rows. With no engine for the profile id, the grids keep
	 * their old rows.
	 */
	private void fillGrids(){
		
		RulesEngine rulesEngine = RulesRegistry.getInstance().getRuleSet(rulesProfileId);
		if ( rulesEngine == null ){
			return;
		}
	
		int i ;
		Vector filters ;		
		
		pnlBodyHolder.getGrid().clear();
		pnlSenderHolder.getGrid().clear();
		pnlSubjectHolder.getGrid().clear();
		pnlHeaderHolder.getGrid().clear();
		pnlLanguageHolder.getGrid().clear();
			
		filters = rulesEngine.getFilterList3();
		for ( i = 0; i < filters.size(); i++ ){
			pnlBodyHolder.getGrid().addRow((ContentFilterRule)filters.get(i));
		}

		filters = rulesEngine.getWarnings();
		for ( i = 0; i < filters.size(); i++ ){
			pnlSenderHolder.getGrid().addRow((ContentFilterRule)filters.get(i));
		}

		filters = rulesEngine.getFilters();
		for ( i = 0; i < filters.size(); i++ ){
			pnlSubjectHolder.getGrid().addRow((ContentFilterRule)filters.get(i));
		}
		
		filters = rulesEngine.getNoticeList();
		for ( i = 0; i < filters.size(); i++ ){
			pnlHeaderHolder.getGrid().addRow((ContentFilterRule)filters.get(i));
		}
		
	}
	
	/**
	 * Stores a new filter through the selected tab's engine method (subject addSubjectFilter, body
	 * dispatchEvent, sender addReason, header addHandler). The cast only holds if the tab is the
	 * same one createFilterObject saw.
	 */
	private void saveFilter(ContentFilterRule obj){
			
		JPanel selectedItem = (JPanel)jTabbedPane1.getSelectedComponent();
		RulesEngine rulesEngine = RulesRegistry.getInstance().getRuleSet(rulesProfileId);
		
		if ( selectedItem == pnlSubject ){
			rulesEngine.addSubjectFilter((SubjectFilter)obj);
		}
		if ( selectedItem == pnlBody ){
			rulesEngine.dispatchEvent((BodyFilter)obj);
		}
		if ( selectedItem == pnlSender ){
			rulesEngine.addReason((MatchFilter)obj);
		}
		if ( selectedItem == pnlHeader ){
			rulesEngine.addHandler((HeaderFilter)obj);
		}

	}
	
	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	/**
	 * Its selected component decides which filter kind add, edit, remove and save act on.
	 */
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JPanel pnlSender = new JPanel();
	FilterPanel pnlBodyHolder;
	JPanel pnlBody = new JPanel();
	JPanel pnlLanguage = new JPanel();
	JPanel pnlHeader = new JPanel();
	JButton btnAdd = new JButton();
	JButton btnRemove = new JButton();
	JLabel lblPadding = new JLabel();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout5 = new BorderLayout();
	JLabel lblPadding2 = new JLabel();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	FilterPanel pnlSubjectHolder = null;
	FilterPanel pnlLanguageHolder;
	FilterPanel pnlHeaderHolder = null;
	Frame parentContainer;
	/**
	 * Key for every RulesRegistry.getRuleSet lookup; set once in the constructor.
	 */
	private int rulesProfileId;
	BorderLayout borderLayout6 = new BorderLayout();

	/**
	 * Wires the four buttons to their handlers and places the holder grids in their panels, so the
	 * holders must exist before this runs.
	 */
	private void jbInit() throws Exception {
		
		panel1.setLayout(borderLayout1);
		btnAdd.setPreferredSize(new Dimension(100, 25));
		btnAdd.setText(StringDecoder.k(""));
		btnAdd.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addNewFilter();
			}
		});
		
		btnRemove.setForeground(Color.black);
		btnRemove.setOpaque(true);
		btnRemove.setPreferredSize(new Dimension(100, 25));
		btnRemove.setText(StringDecoder.k(""));
		btnRemove.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeSelectedFilter();
			}
		});
		
		jPanel1.setPreferredSize(new Dimension(110, 35));
		lblPadding.setText(StringDecoder.k(""));
		btnProperties.setPreferredSize(new Dimension(100, 25));
		btnProperties.setText(StringDecoder.k(""));
		btnProperties.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				modifyFilter();
			}
		});
		
		pnlSender.setLayout(borderLayout2);
		pnlSubject.setLayout(borderLayout3);
		pnlBody.setLayout(borderLayout4);
		pnlLanguage.setLayout(borderLayout5);
		pnlHeader.setLayout(borderLayout6);
		lblPadding2.setText(StringDecoder.k(""));
		btnClose.setPreferredSize(new Dimension(100, 25));
		btnClose.setText(StringDecoder.k(""));
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		
		getContentPane().add(panel1);
		panel1.add(jPanel1, StringDecoder.k(""));
		panel1.add(jTabbedPane1, StringDecoder.k(""));
		// Tabs go in the order sender, subject, body, header, so the sender tab is the one shown
		// first.
		jTabbedPane1.add(pnlSender, "");
		pnlSender.add(pnlSenderHolder, StringDecoder.k(""));
		jTabbedPane1.add(pnlSubject, "");
		pnlSubject.add(pnlSubjectHolder, StringDecoder.k(""));
		jTabbedPane1.add(pnlBody, StringDecoder.k(""));
		jTabbedPane1.add(pnlHeader, StringDecoder.k(""));
		jPanel1.add(lblPadding, null);
		jPanel1.add(btnAdd, null);
		jPanel1.add(btnRemove, null);
		jPanel1.add(btnProperties, null);
		jPanel1.add(this.lblPadding2, null);
		pnlBody.add(pnlBodyHolder, StringDecoder.k(""));
		pnlLanguage.add(pnlLanguageHolder, StringDecoder.k(""));
		pnlHeader.add(pnlHeaderHolder, StringDecoder.k(""));
		jPanel1.add(btnClose, null);
	}
	
	/**
	 * Constructor for the dialog
	 * 
	 * @param frame
	 * @param title
	 * @param modal
	 * @param profileId
	 */
	public PopFilterDialog(Frame frame, String title, boolean modal, int profileId) {		
		super(frame, title, modal);
		
		// Holders are built before jbInit places them, and rulesProfileId is set before fillGrids
		// uses it. Any exception is printed and the dialog is left partly built.
		try {
			pnlSenderHolder = new FilterPanel(2, this);
			pnlSubjectHolder = new FilterPanel(1, this);
			pnlBodyHolder = new FilterPanel (3, this);
			pnlLanguageHolder = new FilterPanel (5, this);
			pnlHeaderHolder = new FilterPanel(4, this);
			rulesProfileId = profileId;
			parentContainer = frame;
			jbInit();
			fillGrids();
			pack();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Edits a fresh filter for the current tab in a modal editor centered on the owner frame. It
	 * is saved and the grids rebuilt only when the editor returns true, so a cancelled edit leaves
	 * the engine untouched.
	 */
	private void addNewFilter(){
		
		ContentFilterRule obj = createFilterObject() ;
		
		FilterEditorDialog dlg ;
		if ( obj.getFilterType() == 2 ){
			dlg = new HeaderEditorDialog(parentContainer, StringDecoder.k(""), true);
		}
		else {
			dlg = new FilterEditorDialog(parentContainer, StringDecoder.k(""), true);
		}
		
		TGlob.centerForm(dlg, parentContainer);
		boolean status = dlg.doModal(obj, rulesProfileId, true) ;
		
		if ( status ){
			saveFilter(obj);
			fillGrids();
		}
		dlg.dispose();		
	}

	/**
	 * Called when a filter row is double-clicked; opens the selected filter for editing
	 */
	@Override
	public void doubleClicked() {
		modifyFilter();
	}

}
