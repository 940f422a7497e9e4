/*
 * Dialog that edits one ConnectionSettings object. doModal copies its values into seven input
 * fields, blocks while the dialog is shown modally, and writes the field values back only if OK
 * was pressed. The OK and Cancel handlers set modalResult and hide the dialog, and hiding it is
 * what releases the blocked doModal call. jbInit builds the form as a left column of labels beside
 * a right column of inputs.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.xeams.gui.label.GradientLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ProfileEditor extends JDialog {

	//**************************************************************************
	//Constructors
	//**************************************************************************
	public ProfileEditor() {
		this(null, "", false);
	}

	/**
	 * jbInit and pack run here; an exception from either is printed and the dialog is still
	 * returned, possibly only partly built.
	 */
	public ProfileEditor(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		try {
			jbInit();
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//**************************************************************************
	//Event Handlers
	//**************************************************************************
	void btnOkPressed(ActionEvent e) {
		// Hiding a modal dialog ends the setVisible(true) call inside doModal, which then reads
		// this flag.
		this.modalResult = true;
		setVisible(false);
	}

	void btnCancelPressed(ActionEvent e) {
		this.modalResult = false;
		setVisible(false);
	}

	/**
	 * This is used for model results
	 */
	public boolean doModal(ConnectionSettings mySe) {
		// Each field is loaded from one getter of the settings object, and the block below writes
		// back through the setter of the same property, so the pairing of fields to properties
		// must be changed in both places together.
		txtEmail.setText(mySe.getMailbox());
		txtFullName.setText(mySe.getAccountName());
		txtHost.setText(mySe.getPassword());
		txtProfileName.setText(mySe.getDisplayName());
		// On a non-editable combo box, a value that is not one of its items leaves the current
		// selection unchanged.
		cmbProtocol.setSelectedItem(mySe.getUserName());
		txtPwd.setText(mySe.getAddress());
		txtUid.setText(mySe.getServerHost());
		// setVisible(true) on a modal dialog does not return until one of the button handlers
		// hides the dialog.
		setModal(true);
		setVisible(true);

		// On Cancel nothing is written, so the settings object keeps exactly the values it had
		// before.
		if (this.modalResult) {
			mySe.setMailbox(txtEmail.getText());
			mySe.setAccountName(txtFullName.getText());
			mySe.setPassword(txtHost.getText());
			mySe.setDisplayName(txtProfileName.getText());
			mySe.setUserName(cmbProtocol.getSelectedItem().toString());
			// getPassword returns a char array, so a new String is built from it.
			mySe.setAddress(new String(txtPwd.getPassword()));
			mySe.setServerHost(txtUid.getText());
		}
		return this.modalResult;
	}

	//**************************************************************************
	//GUI Variables
	//**************************************************************************
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	JLabel jLabel1 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JLabel jLabel4 = new JLabel();
	JLabel jLabel5 = new JLabel();
	JTextField txtProfileName = new JTextField();
	JTextField txtFullName = new JTextField();
	JTextField txtEmail = new JTextField();
	JTextField txtUid = new JTextField();
	JPanel jPanel4 = new JPanel();
	JLabel jLabel6 = new JLabel();
	JLabel jLabel7 = new JLabel();
	JPasswordField txtPwd = new JPasswordField();
	JButton btnOk = new JButton();
	JButton btnCancel = new JButton();
	JPanel jPanel6 = new JPanel();
	GradientLabel lblHeading = new GradientLabel();
	JTextField txtHost = new JTextField();
	JPanel panel1 = new JPanel();
	/**
	 * Result of the last button press; false until OK is pressed.
	 */
	private boolean modalResult = false;
	JLabel jLabel10 = new JLabel();
    JComboBox<String> cmbProtocol = new JComboBox<String>(new String []{"", ""});
	BorderLayout borderLayout2 = new BorderLayout();

	//**************************************************************************
	//Component initialization
	//**************************************************************************
	private void jbInit() throws Exception {
		// Both grids have 10 rows, one column and the same 4-pixel gap, so the n-th label in
		// jPanel1 lines up with the n-th input in jPanel2; only seven of the ten rows are filled.
		panel1.setLayout(borderLayout1);
		jPanel1.setPreferredSize(new Dimension(150, 10));
		jPanel1.setLayout(gridLayout1);
		jPanel2.setLayout(gridLayout2);
		gridLayout1.setColumns(1);
		gridLayout1.setHgap(10);
		gridLayout1.setRows(10);
		gridLayout1.setVgap(4);
		gridLayout2.setColumns(1);
		gridLayout2.setHgap(10);
		gridLayout2.setRows(10);
		gridLayout2.setVgap(4);
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText(unnamed.StringDecoder.decode(""));
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(unnamed.StringDecoder.decode(""));
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel4.setText(unnamed.StringDecoder.decode(""));
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText(unnamed.StringDecoder.decode(""));
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText(unnamed.StringDecoder.decode(""));
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(unnamed.StringDecoder.decode(""));
		btnCancel.setPreferredSize(new Dimension(75, 25));
		btnCancel.setText("");
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCancelPressed(e);
			}
		});
		btnOk.setPreferredSize(new Dimension(75, 25));
		btnOk.setText(unnamed.StringDecoder.decode(""));
		btnOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOkPressed(e);
			}
		});
		jPanel6.setLayout(borderLayout2);
		lblHeading.setFont(new java.awt.Font(unnamed.StringDecoder.decode(""), 1, 16));
		lblHeading.setText(unnamed.StringDecoder.decode(""));
		jPanel3.setBorder(BorderFactory.createEtchedBorder());
		jPanel6.setBorder(null);
		txtProfileName.setText("");
		txtFullName.setText("");
		txtEmail.setText("");
		txtUid.setText("");
		txtPwd.setText("");
		txtHost.setText("");
		jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel10.setText(unnamed.StringDecoder.decode(""));
		// This preferred size is what pack uses to size the dialog.
		panel1.setPreferredSize(new Dimension(400, 316));
		this.getContentPane().add(panel1);
		panel1.add(jPanel1, unnamed.StringDecoder.decode(""));
		panel1.add(jPanel2, unnamed.StringDecoder.decode(""));
		panel1.add(jPanel3, unnamed.StringDecoder.decode(""));
		jPanel3.add(btnOk, null);
		jPanel3.add(btnCancel, null);
		// The order of the adds sets the row order, so labels and inputs must be added in matching
		// sequence.
		jPanel1.add(jLabel1, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(jLabel5, null);
		jPanel1.add(jLabel6, null);
		jPanel1.add(jLabel7, null);
		jPanel1.add(jLabel10, null);
		jPanel2.add(txtProfileName, null);
		jPanel2.add(txtFullName, null);
		jPanel2.add(txtEmail, null);
		jPanel2.add(txtUid, null);
		jPanel2.add(txtPwd, null);
		jPanel2.add(txtHost, null);
        jPanel2.add(cmbProtocol, null);
		panel1.add(jPanel4, unnamed.StringDecoder.decode(""));
		panel1.add(jPanel6, unnamed.StringDecoder.decode(""));
		jPanel6.add(lblHeading, unnamed.StringDecoder.decode(""));
	}
}
