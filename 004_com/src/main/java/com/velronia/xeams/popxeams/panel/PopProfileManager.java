/*
 * Manages ConnectionSettings profiles held in a Vector that the caller supplies through doModal.
 * The JList shows the profiles and a name/value table shows the fields of the selected one.
 * fillProfileList rebuilds the list model from the Vector after each add, edit or delete, and
 * selection changes refresh the table through valueChanged. Changes go into the caller's Vector
 * and its objects, then SettingsXmlStore2.saveSettings writes them out for the parent frame.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.gui.table.NameValuePairTable;
import com.velronia.xeams.util.SettingsXmlStore2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.StringDecoder;

public class PopProfileManager extends JDialog implements ListSelectionListener {

	private JPanel jPanel1;
	private BorderLayout borderLayout2;
	private JScrollPane jScrollPane1;
	private JPanel panel1 = new JPanel();
	private NameValuePairTable grdProfile;
	private JPanel jPanel3;
	private BorderLayout borderLayout1 = new BorderLayout();
	private JList lstProfiles;
	/**
	 * The constructor casts the frame to PopXeamsFrame, so any other Frame type throws
	 * ClassCastException.
	 */
	private PopXeamsFrame parentFrame;
	private JButton btnEdit;
	private JScrollPane jScrollPane2;
	private DefaultListModel profilesModel;
	private JButton btnDelete;
	private JButton btnNew;
	private JSplitPane jSplitPane1;
	private JPanel jPanel2;
	/**
	 * The caller's Vector itself, assigned by reference, so adds and removes are seen by the
	 * caller; it is null until doModal runs.
	 */
	private Vector popProfiles;
	private BorderLayout borderLayout3;
	private JPanel jPanel4;
	private JButton btnClose;

	/**
	 * Appends the new profile and saves only when the editor returns true. The editor is centered
	 * on this dialog if it is visible, otherwise with null. The list is rebuilt either way, which
	 * reselects the first profile.
	 */
	private void addProfile(){
		
		ProfileEditor dlg ;
		
		dlg = new ProfileEditor(parentFrame, StringDecoder.k(""), true);
		if ( isVisible() ){
			TGlob.centerForm(dlg, this);
		}
		else {
			TGlob.centerForm(dlg, null);
		}
		
		ConnectionSettings psob = new ConnectionSettings();
		boolean status = dlg.doModal(psob) ;
		
		if ( status ){
			popProfiles.add(psob);
			SettingsXmlStore2 xs = new SettingsXmlStore2();
			xs.saveSettings(parentFrame);
		}
		dlg.dispose();

		fillProfileList();		
	}
	
	public void doModal(Vector obj){
		
		// The list is filled before the dialog is shown; on a modal dialog, setVisible blocks
		// until it is hidden.
		popProfiles = obj;
		fillProfileList();
		setVisible(true);
	}	
	
	private void deleteProfile(){
		
		ConnectionSettings obj = (ConnectionSettings)lstProfiles.getSelectedValue();
		popProfiles.remove(obj);
		fillProfileList() ;
		
		// Settings are saved on every call, whether or not a profile was removed.
		SettingsXmlStore2 xs = new SettingsXmlStore2();
		xs.saveSettings(parentFrame) ;
	}
	
	public PopProfileManager() {
		// A null owner casts to PopXeamsFrame without error, but it leaves parentFrame null for
		// the editors and saveSettings.
		this(null, "", false);
	}

	/**
	 * 
	 * @param obj
	 */
	public void displayProfileDetails(ConnectionSettings obj) {

		// Cleared first so the table holds only this profile's six rows.
		grdProfile.clear() ;
		
		grdProfile.addRow(StringDecoder.k(""), obj.getDisplayName()) ;
		grdProfile.addRow(StringDecoder.k(""), obj.getAccountName());
		grdProfile.addRow(StringDecoder.k(""), obj.getServerHost());						
		grdProfile.addRow(StringDecoder.k(""), obj.getMailbox());
		grdProfile.addRow(StringDecoder.k(""), obj.getPassword());
		grdProfile.addRow(StringDecoder.k(""), obj.getUserName());
		
	}

	/**
	 * 
	 * @param e
	 */
	private void btnClosePressed(ActionEvent e) {
		// Hides without disposing, so doModal can show the same dialog again.
		setVisible(false);
	}

	/**
	 * Edits the selected object in place; the list model holds the same objects as the Vector, so
	 * a successful edit is already in the Vector when it is saved.
	 */
	private void editProfile() {
		ProfileEditor dlg ;
		ConnectionSettings obj;
		
		dlg = new ProfileEditor(parentFrame, StringDecoder.k(""), true);
		if ( isVisible() ){
			TGlob.centerForm(dlg, this);
		}
		else {
			TGlob.centerForm(dlg, null);
		}
		
		// With no selection, an error is shown and the editor never opens.
		if ( (obj = (ConnectionSettings)lstProfiles.getSelectedValue()) == null ){
			TGlob.showErrorW(parentFrame, StringDecoder.k(""));
			return ;
		}
				
		boolean status = dlg.doModal(obj) ;
			
		if ( status ){
			SettingsXmlStore2 xs = new SettingsXmlStore2();
			xs.saveSettings(parentFrame) ;
		}
		
		// Read before rebuilding because fillProfileList moves the selection to 0. For example,
		// editing the third profile restores index 2.
		int index = lstProfiles.getSelectedIndex() ;

		dlg.dispose();
		fillProfileList() ;
		
		lstProfiles.setSelectedIndex(index) ;
	}

	/**
	 * 
	 * @throws Exception
	 */
	private void jbInit() throws Exception {
				
		// Uses widgets the constructor creates first; the selection listener is attached last,
		// after everything is placed.
		panel1.setLayout(borderLayout1);
		btnClose.setText(StringDecoder.k(""));
		btnClose.addActionListener(new java.awt.event.ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						btnClosePressed(e);
					}
				});
		
		jPanel2.setLayout(borderLayout2);
		jPanel3.setLayout(borderLayout3);
		btnNew.setPreferredSize(new Dimension(75, 25));
		btnNew.setText(StringDecoder.k(""));
		btnNew.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				addProfile();
			}
		});

		btnEdit.setPreferredSize(new Dimension(75, 25));
		btnEdit.setText(StringDecoder.k(""));
		btnEdit.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				editProfile();
			}
		});

		btnDelete.setPreferredSize(new Dimension(75, 25));
		btnDelete.setText("");
		btnDelete.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteProfile();
			}
		});

		panel1.setPreferredSize(new Dimension(500, 200));
		getContentPane().add(panel1);
		panel1.add(jPanel1, StringDecoder.k(""));
		jPanel1.add(btnClose, null);
		panel1.add(jPanel2, StringDecoder.k(""));
		jPanel2.add(jSplitPane1, StringDecoder.k(""));
		jSplitPane1.add(jScrollPane1, StringDecoder.k(""));
		jSplitPane1.add(jPanel3, StringDecoder.k(""));
		jPanel3.add(jPanel4, StringDecoder.k(""));
		jPanel4.add(btnNew, null);
		jPanel4.add(btnEdit, null);
		jPanel4.add(btnDelete, null);
		jPanel3.add(jScrollPane2, StringDecoder.k(""));
		jScrollPane2.getViewport().add(grdProfile, null);
		jScrollPane1.getViewport().add(lstProfiles, null);
		jSplitPane1.setDividerLocation(200);
		lstProfiles.addListSelectionListener(this);
	}
		
	/**
	 * Selecting index 0 fires valueChanged, so the first profile's details appear after each
	 * rebuild.
	 */
	private void fillProfileList(){
		
		ConnectionSettings uao ;
		profilesModel.removeAllElements() ;
		
		for ( int i = 0 ; i < popProfiles.size(); i++ ){
			uao = (ConnectionSettings)popProfiles.get(i);
			profilesModel.addElement(uao);			
		}
		
		if ( profilesModel.getSize() > 0 ){
			lstProfiles.setSelectedIndex(0);
		}
	}


	/**
	 * 
	 * @param frame
	 * @param title
	 * @param modal
	 */
	public PopProfileManager(Frame frame, String title, boolean modal) {		
		super(frame, title, modal);
		
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		btnClose = new JButton();
		jSplitPane1 = new JSplitPane();
		borderLayout2 = new BorderLayout();
		jScrollPane1 = new JScrollPane();
		profilesModel = new DefaultListModel();
		lstProfiles = new JList(profilesModel);
		jPanel3 = new JPanel();
		borderLayout3 = new BorderLayout();
		jPanel4 = new JPanel();
		btnNew = new JButton();
		btnEdit = new JButton();
		btnDelete = new JButton();
		jScrollPane2 = new JScrollPane();
		grdProfile = new NameValuePairTable(StringDecoder.k(""),
				StringDecoder.k(""), false);

		parentFrame = (PopXeamsFrame)frame;
				
		// An exception during layout is printed and the dialog stays partly built.
		try {
			jbInit();
			pack();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called when selection in the JList is changed
	 * 
	 * @param e
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {

		ConnectionSettings uao ;
		
		// Skipping adjusting events refreshes the table once per final selection.
		if ( e.getValueIsAdjusting() ){
			return;
		}
		
		uao = (ConnectionSettings)lstProfiles.getSelectedValue() ;
		// A null value, as when removeAllElements clears the list, leaves the table as it was.
		if ( uao != null ){
			displayProfileDetails(uao);
		}
		
	}

}
