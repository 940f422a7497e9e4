/*
 * Swing window that copies one rules profile between database storage and XML storage. The user
 * types a numeric profile ID, picks a direction with one of two toggle buttons, and presses the
 * export button. exportData then builds a RulesEngine while the global persistence flag in
 * AppConfig points at the source store. It switches the flag to the other store, calls
 * propagateProfileChange and reports the result in a dialog. Closing the window or pressing the
 * exit button ends the whole JVM.
 */
package com.velronia.xeams.util.exporter;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.reports.SchemaInitializer;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class ProfileExporterFrame extends JFrame
{
	TitledBorder titledBorder1;
	JToggleButton btnXMLtoDb;
	JToggleButton btnDbToXML;
	JTextField txtProfileID;
	JLabel jLabel3;
	JLabel lblHeader;
	JLabel jLabel2;
	JLabel jLabel1;
	JButton btnExit;
	JButton btnExport;
	JPanel jPanel2;
	JPanel jPanel1 = new JPanel();
	JPanel jPanel3;
	
	FlowLayout flowLayout1;
	JPanel contentPane;
	BorderLayout borderLayout1 = new BorderLayout();
	ButtonGroup buttonGroup1;

	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		super.processWindowEvent(e);
		// System.exit(0) stops the whole process, not just this frame, so any other open windows
		// or threads in the same JVM end with it.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}

	private void exportData()
	{
		int profileID;
		try 
		{
			// Blank or non-numeric text throws here, so the error dialog appears and the method
			// returns before the persistence flag is touched.
			profileID = Integer.parseInt( txtProfileID.getText());
		} 
		catch (NumberFormatException e) 
		{
			TGlob.showErrorW(this, StringDecoder.decode(""));
			return;
		}
		
		RulesEngine re;
		boolean migrateBuiltInRules = false; 
		
		// The order of these steps matters. The flag selects the source store while the engine is
		// built, then selects the other store before propagateProfileChange runs. For example,
		// with database-to-XML chosen and ID 3, the flag is true while the engine for profile 3 is
		// built, then false when the change is propagated. The flag stays on the target store
		// after this method returns.
		if( btnDbToXML.isSelected())
		{
			AppConfig.getInstance().setDbUsedForPersistence(true);
			re = new RulesEngine( profileID );
			AppConfig.getInstance().setDbUsedForPersistence(false);
		}
		else
		{
			AppConfig.getInstance().setDbUsedForPersistence(false);
			re = new RulesEngine( profileID );  // Loaded while XML persistence is active
			AppConfig.getInstance().setDbUsedForPersistence(true);
			if( profileID == 0) // Profile 0 holds the default rules
				migrateBuiltInRules = true;
		}
			
		// The boolean from propagateProfileChange alone decides whether a message dialog or an
		// error dialog is shown.
		if( re.propagateProfileChange())
			TGlob.showMsgW(this, StringDecoder.decode(""));
		else
			TGlob.showErrorW(this, StringDecoder.decode(""));
	}
	
	/**Construct the frame*/
	public ProfileExporterFrame()
	{
		jPanel2 = new JPanel();
		jPanel3 = new JPanel();
		btnExit = new JButton();
		btnExport = new JButton();
		lblHeader = new JLabel();
		flowLayout1 = new FlowLayout();
		btnDbToXML = new JToggleButton();
		btnXMLtoDb = new JToggleButton();
		jLabel1 = new JLabel();
		txtProfileID = new JTextField();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		buttonGroup1 = new ButtonGroup();
		// Without this mask, processWindowEvent would not receive window events when no window
		// listener is registered, so closing the window would not call System.exit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			// An exception during layout is only printed, so the frame is still created and may be
			// shown partly built.
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the database tables.
	 * 
	 * @return true on success
	 */
	private boolean updateTemplate()
	{
		boolean success = true;
		
		Connection conn = null;
		try
		{
			conn = ConnectionPool.getInstance().getConnection();
			SchemaInitializer si = new SchemaInitializer( conn );
			si.createTables();
		} 
		catch (SQLException e)
		{
			TGlob.showErrorW(this, e.getMessage());
			success = false;
		}
		catch (VelroniaException e) 
		{
			TGlob.showErrorW(this, e.getMessage());
			success = false;
		}
		
		ConnectionPool.getInstance().release(conn);
		return success;
	}

	void btnExport_actionPerformed(ActionEvent e) 
	{
		exportData();
	}

	/**Component initialization*/
	private void jbInit() throws Exception  
	{
		contentPane = (JPanel) this.getContentPane();
		titledBorder1 = new TitledBorder(StringDecoder.decode(""));
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 300));
		this.setTitle(StringDecoder.decode(""));
		btnExit.setPreferredSize(new Dimension(75, 25));
		btnExit.setText(StringDecoder.decode(""));
		btnExit.addActionListener(new java.awt.event.ActionListener() {@Override public void actionPerformed(ActionEvent e) {btnExit_actionPerformed(e);}});
		btnExport.setPreferredSize(new Dimension(75, 25));
		btnExport.setText(StringDecoder.decode(""));
		btnExport.addActionListener(new java.awt.event.ActionListener() {@Override public void actionPerformed(ActionEvent e) {btnExport_actionPerformed(e);}});
		lblHeader.setFont(new Font(StringDecoder.decode(""), 1, 18));
		lblHeader.setText(StringDecoder.decode(""));
		jPanel1.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		jPanel3.setBorder(titledBorder1);
		// A null layout means each child of this panel is placed only by the Rectangle passed to
		// its setBounds call.
		jPanel3.setLayout(null);
		// Database-to-XML is preselected, so exportData takes that branch unless the user picks
		// the other button.
		btnDbToXML.setSelected(true);
		btnDbToXML.setText(StringDecoder.decode(""));
		btnDbToXML.setBounds(new Rectangle(28, 30, 95, 50));
		btnXMLtoDb.setText(StringDecoder.decode(""));
		btnXMLtoDb.setBounds(new Rectangle(28, 96, 95, 50));
		jLabel1.setText(StringDecoder.decode(""));
		jLabel1.setBounds(new Rectangle(29, 165, 94, 15));
		txtProfileID.setText("");
		txtProfileID.setBounds(new Rectangle(125, 162, 57, 21));
		jLabel2.setText(StringDecoder.decode(""));
		jLabel2.setBounds(new Rectangle(136, 31, 242, 46));
		jLabel3.setRequestFocusEnabled(true);
		jLabel3.setText(StringDecoder.decode(""));
		jLabel3.setBounds(new Rectangle(134, 97, 220, 45));
		jPanel2.add(btnExport, null);
		contentPane.add(jPanel1, StringDecoder.decode(""));
		contentPane.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(btnExit, null);
		contentPane.add(jPanel3, StringDecoder.decode(""));
		jPanel3.add(btnDbToXML, null);
		jPanel1.add(lblHeader, null);
		jPanel3.add(jLabel2, null);
		jPanel3.add(txtProfileID, null);
		jPanel3.add(jLabel1, null);
		jPanel3.add(btnXMLtoDb, null);
		jPanel3.add(jLabel3, null);
		// Adding both toggles to one ButtonGroup makes them exclusive, so selecting one deselects
		// the other and isSelected on btnDbToXML alone picks the direction.
		buttonGroup1.add(btnDbToXML);
		buttonGroup1.add(btnXMLtoDb);
	}

	/**Exits the application*/
	void btnExit_actionPerformed(ActionEvent e) 
	{
		System.exit( 0 );
	}

	public static void main(String[] args)
	{
		// The frame is built and shown on the thread that calls main, and the process then runs
		// until one of the System.exit calls.
		new ProfileExporterFrame().setVisible(true);
	}
}
