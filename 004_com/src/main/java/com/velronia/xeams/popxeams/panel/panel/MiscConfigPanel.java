/*
 * A wizard page that edits SMTP host, user, password and authentication flag, an archive-after
 * number and the frame's checking interval. entering copies the current values from the AppConfig
 * singleton and the frame into the fields; leaving writes them back, parsing the two numeric
 * fields as integers. If a number fails to parse, an error goes to the MessageListener and leaving
 * returns false, though setters called before the failing parse have already taken effect. Every
 * child of the centre panel sits at a fixed rectangle, since that panel has no layout manager.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.contract.MessageListener;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import unnamed.StringDecoder;

public class MiscConfigPanel extends WizardPanel {
	
	JLabel jLabel1;
	JTextField txtCheckInterval;
	JTextField txtSmtpUser;
	private BorderLayout borderLayout1 = new BorderLayout();
	JTextField txtArchiveAfter;
	JLabel jLabel8;
	/**
	 * Set only by the one-argument constructor, after this() has already built the page.
	 */
	private MessageListener view;
	JPasswordField txtSmtpPwd;
	JLabel jLabel7;
	JTextField txtSmtpHost;
	JPanel jPanel1 = new JPanel();
	JLabel jLabel6;
	JCheckBox chkSmtpReqAuth;
	JLabel jLabel3;
	BorderLayout borderLayout2;
	JPanel jPanel2 = new JPanel();
	JCheckBox chkEnglishOnly;
	JLabel jLabel2;
	JLabel jLabel4;
	JLabel jLabel5;

	
	@Override
	public boolean entering(boolean forward) {
		txtSmtpHost.setText(AppConfig.getInstance().getSmtpHost());
		txtSmtpPwd.setText(AppConfig.getInstance().getSmtpPassword());
		txtSmtpUser.setText(AppConfig.getInstance().getSmtpUser());
		chkSmtpReqAuth.setSelected(AppConfig.getInstance().isSmtpAuthRequired());
		txtArchiveAfter.setText(AppConfig.getInstance().getArchiveAfter() + "");
		txtCheckInterval.setText(PopXeamsFrame.getInstance().getCheckingInterval() + "");
		view.helpMessage(StringDecoder.decode(""));
		return true;
	}
	

	/**
	 * Chains to the no-argument constructor for all building; the focus listeners read view only
	 * when they fire, so they see the value assigned here.
	 */
	public MiscConfigPanel(MessageListener view) {
		this();
		this.view = view;
	}


	/**
	 * Places the title in jPanel2 and every field, label and checkbox in jPanel1, each with its
	 * own focus listener that sends help text to view.
	 */
	void jbInit() throws Exception {
		setLayout(borderLayout1);
		jPanel2.setLayout(borderLayout2);
		jLabel1.setFont(new java.awt.Font(StringDecoder.decode(""), 1, 14));
		jLabel1.setText(StringDecoder.decode(""));
		// With no layout manager every child needs setBounds (x, y, width, height); the host field
		// at x 108 with width 213 ends at 321, so moving one field means checking its label and
		// neighbours too.
		jPanel1.setLayout(null);
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setText(StringDecoder.decode(""));
		jLabel2.setBounds(new Rectangle(2, 13, 98, 15));
		txtSmtpHost.setText("");
		txtSmtpHost.setBounds(new Rectangle(108, 7, 213, 21));
		txtSmtpHost.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(StringDecoder.decode(""));
		jLabel3.setBounds(new Rectangle(16, 60, 84, 15));
		txtSmtpUser.setText("");
		txtSmtpUser.setBounds(new Rectangle(107, 54, 73, 21));
		txtSmtpUser.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel4.setText(StringDecoder.decode(""));
		jLabel4.setBounds(new Rectangle(180, 60, 71, 15));
		txtSmtpPwd.setText("");
		txtSmtpPwd.setBounds(new Rectangle(253, 54, 67, 21));
		txtSmtpPwd.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		chkSmtpReqAuth.setText(StringDecoder.decode(""));
		chkSmtpReqAuth.setBounds(new Rectangle(105, 29, 214, 23));
		chkSmtpReqAuth.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText(StringDecoder.decode(""));
		jLabel5.setBounds(new Rectangle(4, 116, 96, 15));
		txtCheckInterval.setText(StringDecoder.decode(""));
		txtCheckInterval.setBounds(new Rectangle(107, 110, 75, 21));
		txtCheckInterval.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jLabel6.setText(StringDecoder.decode(""));
		jLabel6.setBounds(new Rectangle(191, 116, 90, 15));
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(StringDecoder.decode(""));
		jLabel7.setBounds(new Rectangle(9, 147, 91, 15));
		txtArchiveAfter.setText("");
		txtArchiveAfter.setBounds(new Rectangle(107, 140, 75, 21));
		txtArchiveAfter.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jLabel8.setText(StringDecoder.decode(""));
		jLabel8.setBounds(new Rectangle(192, 142, 53, 15));
		chkEnglishOnly.setText(StringDecoder.decode(""));
		chkEnglishOnly.setBounds(new Rectangle(103, 169, 237, 23));
		chkEnglishOnly.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode(""));
			}
		});
		jPanel1.add(txtSmtpHost, null);
		jPanel1.add(txtSmtpPwd, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(txtSmtpUser, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(chkSmtpReqAuth, null);
		this.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(jLabel1, StringDecoder.decode(""));
		this.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jLabel5, null);
		jPanel1.add(txtCheckInterval, null);
		jPanel1.add(jLabel2, null);
		jPanel1.add(jLabel6, null);
		jPanel1.add(jLabel7, null);
		jPanel1.add(txtArchiveAfter, null);
		jPanel1.add(jLabel8, null);
		jPanel1.add(chkEnglishOnly, null);
	}


	
	/**
	 * jPanel1, jPanel2 and borderLayout1 come from field initializers, which run before this body,
	 * so jbInit can use them together with the components created here.
	 */
	public MiscConfigPanel() {
		super();
		this.borderLayout2 = new BorderLayout();
		this.jLabel1 = new JLabel();
		this.jLabel2 = new JLabel();
		this.txtSmtpHost = new JTextField();
		this.jLabel3 = new JLabel();
		this.txtSmtpUser = new JTextField();
		this.jLabel4 = new JLabel();
		this.txtSmtpPwd = new JPasswordField();
		this.chkSmtpReqAuth = new JCheckBox();
		this.jLabel5 = new JLabel();
		this.txtCheckInterval = new JTextField();
		this.jLabel6 = new JLabel();
		this.jLabel7 = new JLabel();
		this.txtArchiveAfter = new JTextField();
		this.jLabel8 = new JLabel();
		this.chkEnglishOnly = new JCheckBox();
		try {
			jbInit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public boolean leaving(boolean forward) {
		
		// The order of setters matters: if archive-after fails to parse, only the authentication
		// flag has been saved; if the checking interval fails, all AppConfig values are already
		// saved.
		try {
			AppConfig.getInstance().setSmtpAuthRequired(chkSmtpReqAuth.isSelected());
			// Integer.parseInt rejects empty text, letters and surrounding spaces, so " 30" fails
			// while "30" and "-5" pass.
			AppConfig.getInstance().setArchiveAfter(Integer.parseInt(txtArchiveAfter.getText()));
			AppConfig.getInstance().setSmtpHost(txtSmtpHost.getText());
			// The password's char array is turned into a String before storing.
			AppConfig.getInstance().setSmtpPassword(new String(txtSmtpPwd.getPassword()));
			AppConfig.getInstance().setSmtpUser(txtSmtpUser.getText());
			PopXeamsFrame.getInstance().setCheckingInterval(Integer.parseInt(txtCheckInterval.getText()));
			return true;
		} catch (NumberFormatException e ){
			// Returning false tells the wizard not to leave the page after the error is shown.
			view.showError(StringDecoder.decode(""));
			return false;
		}
	}
	

	
}
