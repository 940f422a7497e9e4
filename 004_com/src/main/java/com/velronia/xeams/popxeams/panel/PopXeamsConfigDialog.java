/*
 * Modal settings dialog for the mail fetch interval, the SMTP host, authentication flag, user and
 * password, and the email viewer. doModal copies the current values from the parent frame and the
 * AppConfig singleton into the fields, makes the dialog modal and shows it, which blocks until the
 * OK or Cancel handler hides it. The OK handler sets modalResult before hiding, and doModal reads
 * that flag afterwards to decide whether to write the field values back to the frame and
 * AppConfig. The constructor must have run jbInit first, because several fields are created only
 * there.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.gui.label.GradientLabel;
import com.velronia.xeams.gui.label.UnderlinedLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import unnamed.StringResolver;

public class PopXeamsConfigDialog extends JDialog {

	JPanel panel1 = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	GradientLabel lblHeader = new GradientLabel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	JButton btnCancel = new JButton();
	JButton btnOk = new JButton();
	BorderLayout borderLayout2 = new BorderLayout();
	TitledBorder titledBorder1;
	UnderlinedLabel jLabel1 = new UnderlinedLabel();
	JTextField txtFetchInterval = new JTextField();
	JLabel jLabel2 = new JLabel();
	UnderlinedLabel jLabel3 = new UnderlinedLabel();
	JTextField txtSmtpHost = new JTextField();
	UnderlinedLabel jLabel4 = new UnderlinedLabel();
	/**
	 * Created in jbInit rather than here, so this field and the ones declared after it without an
	 * initializer stay null until the constructor has run jbInit.
	 */
	JCheckBox chkSmtpAuth;
	JTextField txtSmtpUser;
	UnderlinedLabel jLabel5;
	JTextField txtSmtpPassword;
	UnderlinedLabel jLabel6;
	/**
	 * Set only by the OK handler and returned by doModal; it starts false, so closing the dialog
	 * any other way reports a cancel.
	 */
	private boolean modalResult = false;
	UnderlinedLabel jLabel7;
	JTextField txtEmailViewer;

	/**
	 * Flips the five underlined labels named here; jbInit flips jLabel7 separately right after,
	 * and the plain jLabel2 is never flipped.
	 */
	private void swapColors() {
		jLabel1.switchColorOrientation();
		jLabel3.switchColorOrientation();
		jLabel4.switchColorOrientation();
		jLabel5.switchColorOrientation();
		jLabel6.switchColorOrientation();
	}

	/**
	 * Sets the flag before hiding, because hiding is what releases the blocked setVisible(true) in
	 * doModal, which then reads modalResult.
	 */
	void btnOk_actionPerformed(ActionEvent e) {

		modalResult = true;
		setVisible(false);
	}

	void btnCancel_actionPerformed(ActionEvent e) {

		setVisible(false);
	}

	public PopXeamsConfigDialog() {

		this(null, "", false);
	}

	public boolean doModal(PopXeamsFrame parent) {

		// Fields are loaded from the stored values each time before showing, so a Cancel leaves
		// the stored settings untouched.
		this.txtFetchInterval
				.setText(new Integer(parent.getCheckingInterval()).toString());

		txtSmtpHost.setText(AppConfig.getInstance().getSmtpHost());
		txtSmtpUser.setText(AppConfig.getInstance().getSmtpUser());
		txtSmtpPassword.setText(AppConfig.getInstance().getSmtpPassword());
		chkSmtpAuth
				.setSelected(AppConfig.getInstance().isSmtpAuthRequired());
		txtEmailViewer.setText(parent.getEmailViewer());

		// With modal set, setVisible(true) does not return until a button handler calls
		// setVisible(false).
		setModal(true);
		setVisible(true);

		if (modalResult) {
			// Parsed first, so a non-numeric interval such as "5m" throws NumberFormatException
			// out of doModal before any other setting is written.
			parent.setCheckingInterval(Integer.parseInt(txtFetchInterval
					.getText()));
			AppConfig.getInstance()
					.setSmtpAuthRequired(chkSmtpAuth.isSelected());
			AppConfig.getInstance().setSmtpHost(txtSmtpHost.getText());
			AppConfig.getInstance().setSmtpUser(txtSmtpUser.getText());
			AppConfig.getInstance().setSmtpPassword(txtSmtpPassword.getText());
			parent.setEmailViewer(txtEmailViewer.getText());
		}

		return modalResult;
	}

	public PopXeamsConfigDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);

		titledBorder1 = new TitledBorder(StringResolver.resolve(""));

		// If jbInit throws, the stack trace is printed and the dialog is still constructed, partly
		// built and not packed.
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	TitledBorder titledBorder2 = new TitledBorder("");

	private void jbInit() throws Exception {

		panel1.setLayout(borderLayout1);
		lblHeader.setFont(new Font(StringResolver.resolve(""), 1, 16));
		lblHeader.setBorder(BorderFactory.createEtchedBorder());
		lblHeader.setText(StringResolver.resolve(""));
		jPanel1.setLayout(borderLayout2);

		btnCancel.setPreferredSize(new Dimension(80, 25));
		btnCancel.setText("");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnCancel_actionPerformed(e);
			}
		});

		btnOk.setPreferredSize(new Dimension(80, 25));
		btnOk.setText(StringResolver.resolve(""));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOk_actionPerformed(e);
			}
		});

		jPanel2.setBorder(titledBorder1);
		// With no layout manager, each child here is placed by the setBounds calls below: labels
		// in a column ending near x=207, inputs starting at x=220, and rows about 28 to 29 pixels
		// apart from y=26 down.
		jPanel2.setLayout(null);

		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText(StringResolver.resolve(""));
		jLabel1.setBounds(new Rectangle(12, 29, 195, 15));
		txtFetchInterval.setText("");
		txtFetchInterval.setBounds(new Rectangle(220, 26, 41, 21));
		jLabel2.setText(StringResolver.resolve(""));
		jLabel2.setBounds(new Rectangle(264, 29, 64, 15));
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(StringResolver.resolve(""));
		jLabel3.setBounds(new Rectangle(10, 58, 195, 15));
		txtSmtpHost.setToolTipText(StringResolver.resolve(""));
		txtSmtpHost.setText("");
		txtSmtpHost.setBounds(new Rectangle(220, 55, 164, 21));
		jLabel4.setBounds(new Rectangle(8, 86, 195, 15));
		jLabel4.setText(StringResolver.resolve(""));
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		chkSmtpAuth = new JCheckBox();
		chkSmtpAuth.setText("");
		chkSmtpAuth.setBounds(new Rectangle(216, 82, 83, 23));
		txtSmtpUser = new JTextField("");
		txtSmtpUser.setBounds(new Rectangle(220, 112, 164, 21));
		jLabel5 = new UnderlinedLabel();
		jLabel5.setBounds(new Rectangle(11, 115, 195, 15));
		jLabel5.setText(StringResolver.resolve(""));
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSmtpPassword = new JTextField("");
		txtSmtpPassword.setToolTipText(StringResolver.resolve(""));
		txtSmtpPassword.setBounds(new Rectangle(220, 140, 164, 21));
		jLabel6 = new UnderlinedLabel();
		jLabel6.setBounds(new Rectangle(10, 143, 195, 15));
		jLabel6.setText(StringResolver.resolve(""));
		jLabel6.setToolTipText("");
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		// pack() sizes the dialog from this preferred size; the absolutely positioned fields in
		// jPanel2 do not enlarge it on their own.
		panel1.setPreferredSize(new Dimension(450, 350));

		txtEmailViewer = new JTextField("");
		txtEmailViewer.setBounds(new Rectangle(220, 167, 164, 21));
		txtEmailViewer.setText("");
		txtEmailViewer.setToolTipText(StringResolver.resolve(""));

		jLabel7 = new UnderlinedLabel();
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(StringResolver.resolve(""));
		jLabel7.setBounds(new Rectangle(10, 171, 195, 15));
		getContentPane().add(panel1);
		// panel1 and jPanel1 use BorderLayout, so these resolved constraint strings must be valid
		// BorderLayout position names or add throws.
		panel1.add(jPanel1, StringResolver.resolve(""));
		jPanel1.add(lblHeader, StringResolver.resolve(""));
		panel1.add(jPanel2, StringResolver.resolve(""));
		panel1.add(jPanel3, StringResolver.resolve(""));
		jPanel3.add(btnOk, null);
		jPanel3.add(btnCancel, null);
		jPanel2.add(jLabel1, null);
		jPanel2.add(jLabel3, null);
		jPanel2.add(txtSmtpHost, null);
		jPanel2.add(jLabel4, null);
		jPanel2.add(txtSmtpUser, null);
		jPanel2.add(jLabel5, null);
		jPanel2.add(txtSmtpPassword, null);
		jPanel2.add(jLabel6, null);
		jPanel2.add(txtFetchInterval, null);
		jPanel2.add(jLabel2, null);
		jPanel2.add(chkSmtpAuth, null);
		jPanel2.add(txtEmailViewer, null);
		jPanel2.add(jLabel7, null);

		// Runs only after every label exists; calling it earlier would reach jLabel5 and jLabel6
		// while still null, since they are created inside this method.
		swapColors();
		jLabel7.switchColorOrientation();
	}
}
