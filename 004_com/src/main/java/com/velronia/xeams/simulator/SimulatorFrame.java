package com.velronia.xeams.simulator;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.util.DateSortedFile;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main form for Simulator. It implements ListSelectionListener interface so that we can show the content of the
 * message on the form when a message is selected from the list. It also implements ChangeListener for changing
 * values of the split pane (to some extent) on tab change.
 * 
 */
@SuppressWarnings("serial")
public class SimulatorFrame extends JFrame implements ListSelectionListener, ChangeListener {

	JPanel				contentPane;
	JPanel				jPanel1						= new JPanel();
	JLabel				jLabel1						= new JLabel();
	JPanel				jPanel5						= new JPanel();
	JLabel				jLabel2						= new JLabel();
	JLabel				jLabel3						= new JLabel();
	JTextField			txtHost						= new JTextField();
	JTextField			txtPort						= new JTextField();
	BorderLayout		borderLayout1				= new BorderLayout();
	BorderLayout		borderLayout5				= new BorderLayout();
	JButton				btnExit						= new JButton();
	JPanel				jPanel2						= new JPanel();
	JPanel				jPanel3						= new JPanel();
	JButton				btnCheck					= new JButton();
	JTabbedPane			jTabbedPane1				= new JTabbedPane();
	JPanel				pnlManual					= new JPanel();
	JPanel				pnlFromFile					= new JPanel();
	BorderLayout		borderLayout6				= new BorderLayout();
	BorderLayout		borderLayout2				= new BorderLayout();
	BorderLayout		borderLayout3				= new BorderLayout();
	JPanel				jPanel4						= new JPanel();
	BorderLayout		borderLayout4				= new BorderLayout();
	JLabel				lblStatus					= new JLabel();
	JLabel				lblManualStatus				= new JLabel();
	JSplitPane			jSplitPane1					= new JSplitPane();
	JPanel				jPanel6						= new JPanel();
	JPanel				jPanel7						= new JPanel();
	BorderLayout		borderLayout7				= new BorderLayout();		// Panel 6 (left panel)
	JPanel				jPanel8						= new JPanel();
	JButton				btnChangeDirectory			= new JButton();
	BorderLayout		borderLayout8				= new BorderLayout();
	JSplitPane			jSplitPane2					= new JSplitPane();			// Panel 7 (right panel)
	JLabel				lblFolder					= new JLabel();
	JScrollPane			jScrollPane2				= new JScrollPane();
	JList				lstFiles					= new JList(new DefaultListModel());
	JScrollPane			jScrollPane3				= new JScrollPane();
	JTextArea			txtHeader					= new JTextArea();
	FlowLayout			flowLayout1					= new FlowLayout();
	JPanel				jPanel9						= new JPanel();
	JCheckBox			chkAutoCheck				= new JCheckBox();
	FlowLayout			flowLayout2					= new FlowLayout();
	JPanel				jPanel10					= new JPanel();
	BorderLayout		borderLayout9				= new BorderLayout();
	JPanel				jPanel11					= new JPanel();
	FlowLayout			flowLayout3					= new FlowLayout();
	JButton				btnCheck2					= new JButton();
	JLabel				lblAutoStatus				= new JLabel();
	JTextArea			txtBody						= new JTextArea();
	String				lastEmailMessage			= null;
	JPanel				jPanel12					= new JPanel();
	JSplitPane			jSplitPane3					= new JSplitPane();
	BorderLayout		borderLayout10				= new BorderLayout();
	JScrollPane			jScrollPane4				= new JScrollPane();
	JScrollPane			jScrollPane5				= new JScrollPane();
	JTextArea			txtMessage					= new JTextArea();
	JTextArea			txtReason					= new JTextArea();
	JTextField			txtSender					= new JTextField();
	JButton				btnRefresh					= new JButton();
	JPanel				pnlStress					= new JPanel();
	JPanel				jPanel13					= new JPanel();
	BorderLayout		borderLayout11				= new BorderLayout();
	JPanel				jPanel14					= new JPanel();
	BorderLayout		borderLayout12				= new BorderLayout();
	JScrollPane			jScrollPane6				= new JScrollPane();
	JRadioButton		rdbDirectory				= new JRadioButton();
	JTextField			txtDirectoryName			= new JTextField();
	JRadioButton		rdbCustom					= new JRadioButton();
	JScrollPane			scpModifiedMsg				= new JScrollPane();
	JTextArea			txtModifiedMsg				= new JTextArea();
	ButtonGroup			buttonGroup1				= new ButtonGroup();
	JLabel				jLabel4						= new JLabel();
	JTextField			txtCustomTo					= new JTextField();
	JLabel				jLabel5						= new JLabel();
	JTextField			txtCustomFrom				= new JTextField();
	JLabel				jLabel6						= new JLabel();
	JTextField			txtCustomSubject			= new JTextField();
	JButton				btnPickDir					= new JButton();
	JLabel				jLabel7						= new JLabel();
	JLabel				jLabel8						= new JLabel();
	JTextField			txtNumMessages				= new JTextField();
	JTextField			txtNumThreads				= new JTextField();
	JLabel				jLabel9						= new JLabel();
	JTextField			txtThinkTime				= new JTextField();
	JTextArea			txtCustomBody				= new JTextArea();
	JButton				btnBeginTest				= new JButton();
	JLabel				jLabel10					= new JLabel();
	JTextField			txtTestSmtp					= new JTextField();
	JLabel				lblTestStatus				= new JLabel();
	private String		forSync						= "";						// Used for synchronization
	private int			currentTestEmailNumber		= 0;
	private boolean		stopRunning					= false;
	JTabbedPane			jTabbedPane2				= new JTabbedPane();
	JPanel				jPanel15					= new JPanel();
	JPanel				jPanel16					= new JPanel();
	BorderLayout		borderLayout13				= new BorderLayout();
	BorderLayout		borderLayout14				= new BorderLayout();
	JScrollPane			jScrollPane1				= new JScrollPane();
	JButton				btnStop						= new JButton();
	private Vector<String>	testFiles;											// holds list of files
	JLabel				jLabel11					= new JLabel();

	public SimulatorFrame() {
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {

			testFiles = new Vector<String>(2000);
			jbInit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Component initialization
	private void jbInit() throws Exception {
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(624, 444));
		this.setTitle(unnamed.f.i(""));
		jLabel1.setFont(new Font(unnamed.f.i(""), 1, 14));
		jLabel1.setText(unnamed.f.i(""));
		jPanel1.setLayout(borderLayout5);
		btnExit.setPreferredSize(new Dimension(75, 25));
		btnExit.setText(unnamed.f.i(""));
		btnExit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnExit_actionPerformed(e);
			}
		});
		pnlManual.setLayout(borderLayout2);
		btnCheck.setToolTipText(unnamed.f.i(""));
		btnCheck.setText(unnamed.f.i(""));
		btnCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnCheck_actionPerformed(e);
			}
		});
		jPanel3.setLayout(flowLayout2);
		flowLayout2.setAlignment(FlowLayout.LEFT);
		flowLayout2.setHgap(5);
		lblManualStatus.setPreferredSize(new Dimension(300, 15));
		lblManualStatus.setText(unnamed.f.i(""));
		jPanel2.setLayout(borderLayout3);
		lblStatus.setText("");
		jPanel4.setBorder(BorderFactory.createLoweredBevelBorder());
		jPanel4.setPreferredSize(new Dimension(48, 22));
		jPanel4.setLayout(borderLayout4);
		jLabel2.setText(unnamed.f.i(""));
		txtHost.setPreferredSize(new Dimension(150, 21));
		txtHost.setToolTipText(unnamed.f.i(""));
		txtHost.setText("");
		jLabel3.setText(unnamed.f.i(""));
		txtPort.setPreferredSize(new Dimension(60, 21));
		txtPort.setToolTipText(unnamed.f.i(""));
		txtPort.setText(unnamed.f.i(""));
		pnlFromFile.setLayout(borderLayout6);
		jPanel6.setPreferredSize(new Dimension(180, 10));
		jPanel6.setLayout(borderLayout7);
		btnChangeDirectory.setPreferredSize(new Dimension(25, 25));
		btnChangeDirectory.setToolTipText(unnamed.f.i(""));
		btnChangeDirectory.setText(unnamed.f.i(""));
		btnChangeDirectory.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnChangeDirectory_actionPerformed(e);
			}
		});
		lblFolder.setText(unnamed.f.i(""));
		chkAutoCheck.setText(unnamed.f.i(""));
		jPanel7.setLayout(borderLayout8);
		jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		txtHeader.setRequestFocusEnabled(true);
		txtHeader.setText("");
		jPanel8.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		jPanel10.setLayout(borderLayout9);
		jPanel11.setLayout(flowLayout3);
		btnCheck2.setText(unnamed.f.i(""));
		btnCheck2.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnCheck2_actionPerformed(e);
			}
		});
		flowLayout3.setAlignment(FlowLayout.LEFT);
		lblAutoStatus.setText("");
		jPanel12.setLayout(borderLayout10);
		jSplitPane3.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane3.setDividerSize(5);
		txtBody.setText("");
		jPanel8.setPreferredSize(new Dimension(74, 35));
		btnRefresh.setPreferredSize(new Dimension(25, 25));
		btnRefresh.setToolTipText(unnamed.f.i(""));
		btnRefresh.setText(unnamed.f.i(""));
		btnRefresh.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnRefresh_actionPerformed(e);
			}
		});
		pnlStress.setLayout(borderLayout11);
		jPanel13.setPreferredSize(new Dimension(10, 200));
		jPanel13.setLayout(null);
		jPanel14.setLayout(borderLayout12);
		rdbDirectory.setText(unnamed.f.i(""));
		rdbDirectory.setBounds(new Rectangle(9, 15, 184, 23));
		txtDirectoryName.setText(unnamed.f.i(""));
		txtDirectoryName.setBounds(new Rectangle(202, 17, 323, 21));
		rdbCustom.setSelected(true);
		rdbCustom.setText(unnamed.f.i(""));
		rdbCustom.setBounds(new Rectangle(10, 41, 195, 23));
		jLabel4.setText(unnamed.f.i(""));
		jLabel4.setBounds(new Rectangle(4, 118, 29, 15));
		txtCustomTo.setText(unnamed.f.i(""));
		txtCustomTo.setBounds(new Rectangle(59, 115, 155, 21));
		jLabel5.setText(unnamed.f.i(""));
		jLabel5.setBounds(new Rectangle(4, 143, 34, 15));
		txtCustomFrom.setText(unnamed.f.i(""));
		txtCustomFrom.setBounds(new Rectangle(59, 139, 155, 21));
		jLabel6.setText(unnamed.f.i(""));
		jLabel6.setBounds(new Rectangle(3, 167, 55, 15));
		txtCustomSubject.setText(unnamed.f.i(""));
		txtCustomSubject.setBounds(new Rectangle(58, 162, 270, 21));
		btnPickDir.setBounds(new Rectangle(530, 15, 32, 25));
		btnPickDir.setText(unnamed.f.i(""));
		btnPickDir.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				changeTestDir();
			}

		});
		jLabel7.setText(unnamed.f.i(""));
		jLabel7.setBounds(new Rectangle(341, 118, 114, 15));
		jLabel8.setText(unnamed.f.i(""));
		jLabel8.setBounds(new Rectangle(341, 143, 110, 15));
		txtNumMessages.setText(unnamed.f.i(""));
		txtNumMessages.setBounds(new Rectangle(449, 115, 57, 21));
		txtNumThreads.setText(unnamed.f.i(""));
		txtNumThreads.setBounds(new Rectangle(449, 139, 57, 21));
		jLabel9.setText(unnamed.f.i(""));
		jLabel9.setBounds(new Rectangle(340, 168, 86, 15));
		txtThinkTime.setText(unnamed.f.i(""));
		txtThinkTime.setBounds(new Rectangle(449, 164, 57, 21));
		txtCustomBody.setText(unnamed.f.i(""));
		btnBeginTest.setBounds(new Rectangle(517, 163, 92, 25));
		btnBeginTest.setText(unnamed.f.i(""));
		btnBeginTest.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				beginStressTest();
			}

		});
		jLabel10.setText(unnamed.f.i(""));
		jLabel10.setBounds(new Rectangle(3, 81, 88, 15));
		txtTestSmtp.setText("");
		txtTestSmtp.setBounds(new Rectangle(80, 78, 133, 21));
		lblTestStatus.setFont(new Font(unnamed.f.i(""), 1, 14));
		lblTestStatus.setBounds(new Rectangle(340, 76, 255, 15));
		jPanel15.setLayout(borderLayout13);
		jPanel16.setLayout(borderLayout14);
		btnStop.setBounds(new Rectangle(517, 133, 92, 25));
		btnStop.setEnabled(false);
		btnStop.setPreferredSize(new Dimension(85, 25));
		btnStop.setText(unnamed.f.i(""));
		btnStop.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnStop_actionPerformed(e);
			}
		});
		jLabel11.setText(unnamed.f.i(""));
		txtSender.setPreferredSize(new Dimension(170, 20));
		txtSender.setToolTipText(unnamed.f.i(""));
		txtSender.setText(unnamed.f.i(""));
		contentPane.add(jPanel1, unnamed.f.i(""));
		jPanel1.add(jLabel1, unnamed.f.i(""));
		jPanel1.add(jPanel5, unnamed.f.i(""));
		jPanel5.add(jLabel3, null);
		jPanel5.add(txtHost, null);
		jPanel5.add(jLabel2, null);
		jPanel5.add(txtPort, null);
		jPanel5.add(jLabel11, null);
		contentPane.add(jPanel2, unnamed.f.i(""));
		jPanel2.add(btnExit, unnamed.f.i(""));
		jPanel2.add(jPanel4, unnamed.f.i(""));
		jPanel4.add(lblStatus, unnamed.f.i(""));
		contentPane.add(jTabbedPane1, unnamed.f.i(""));
		jTabbedPane1.add(pnlManual, unnamed.f.i(""));
		pnlManual.add(jPanel3, unnamed.f.i(""));
		jPanel3.add(btnCheck, null);
		pnlManual.add(jTabbedPane2, unnamed.f.i(""));
		jTabbedPane2.add(jPanel15, unnamed.f.i(""));
		jPanel15.add(jScrollPane1, unnamed.f.i(""));
		jScrollPane1.getViewport().add(txtMessage, null);
		jTabbedPane2.add(jPanel16, unnamed.f.i(""));
		jPanel16.add(scpModifiedMsg, unnamed.f.i(""));
		scpModifiedMsg.getViewport().add(txtModifiedMsg, null);
		jTabbedPane1.add(pnlFromFile, unnamed.f.i(""));
		pnlFromFile.add(jSplitPane1, unnamed.f.i(""));
		jSplitPane1.add(jPanel6, unnamed.f.i(""));
		jPanel6.add(jPanel8, unnamed.f.i(""));
		jPanel8.add(btnChangeDirectory, null);
		jPanel8.add(lblFolder, null);
		jPanel6.add(jScrollPane2, unnamed.f.i(""));
		jScrollPane2.getViewport().add(lstFiles, null);
		jPanel6.add(jPanel9, unnamed.f.i(""));
		jPanel9.add(btnRefresh, null);
		jPanel9.add(chkAutoCheck, null);
		jSplitPane1.add(jPanel7, unnamed.f.i(""));
		jPanel7.add(jSplitPane2, unnamed.f.i(""));
		jSplitPane2.add(jScrollPane3, unnamed.f.i(""));
		jSplitPane2.add(jPanel10, unnamed.f.i(""));
		jPanel10.add(jPanel11, unnamed.f.i(""));
		jScrollPane3.getViewport().add(txtHeader, null);
		jPanel3.add(lblManualStatus, null);
		jPanel11.add(btnCheck2, null);
		jPanel11.add(lblAutoStatus, null);
		jPanel10.add(jPanel12, unnamed.f.i(""));
		jPanel12.add(jSplitPane3, unnamed.f.i(""));
		jSplitPane3.add(jScrollPane4, unnamed.f.i(""));
		jScrollPane4.getViewport().add(txtBody, null);
		jSplitPane3.add(jScrollPane5, unnamed.f.i(""));
		jTabbedPane1.add(pnlStress, unnamed.f.i(""));
		jScrollPane5.getViewport().add(txtReason, null);
		pnlStress.add(jPanel13, unnamed.f.i(""));
		jPanel13.add(rdbDirectory, null);
		pnlStress.add(jPanel14, unnamed.f.i(""));
		jPanel14.add(jScrollPane6, unnamed.f.i(""));
		jScrollPane6.getViewport().add(txtCustomBody, null);
		jPanel13.add(txtDirectoryName, null);
		jPanel13.add(rdbCustom, null);

		loadMessageFile();
		fillListWithFiles(RulesEngine.resolveKey(0, ""));
		lstFiles.addListSelectionListener(this);
		jTabbedPane1.addChangeListener(this);

		buttonGroup1.add(rdbDirectory);
		buttonGroup1.add(rdbCustom);

		jPanel13.add(jLabel4, null);
		jPanel13.add(txtCustomTo, null);
		jPanel13.add(jLabel5, null);
		jPanel13.add(txtCustomFrom, null);
		jPanel13.add(jLabel6, null);
		jPanel13.add(txtCustomSubject, null);
		jPanel13.add(btnPickDir, null);
		jPanel13.add(jLabel7, null);
		jPanel13.add(jLabel8, null);
		jPanel13.add(txtNumMessages, null);
		jPanel13.add(txtNumThreads, null);
		jPanel13.add(txtThinkTime, null);
		jPanel13.add(btnBeginTest, null);
		jPanel13.add(jLabel10, null);
		jPanel13.add(txtTestSmtp, null);
		jPanel13.add(lblTestStatus, null);
		jPanel13.add(jLabel9, null);
		jPanel13.add(btnStop, null);
		jPanel5.add(txtSender, null);

	}

	/**
	 * This method takes the selected file based on file name from the list box and reads it. It loads its contents into
	 * the header and body text areas. It also calls "checkForSpam" when auto-check is selected.
	 */
	private void openEmailFile() {
		// Don't process empty selection
		if (lstFiles.getSelectedIndex() < 0)
			return;

		String fullFilePath = lblFolder.getText() + TGlob.FILE_SEP + lstFiles.getSelectedValue().toString();
		String reasonFile = fullFilePath.substring(0, fullFilePath.length() - 3) + unnamed.f.i("");

		Enumeration enu;
		try {
			// Read the file and put its content into a string
			byte[] bytes = TGlob.readFileToBytes(fullFilePath);

			// Create a MailParser
			MailParser m = new MailParser(bytes);

			// Put all headers into the text area.
			enu = m.enumerateHeaderLines();
			txtHeader.setText("");
			while (enu.hasMoreElements()) {
				txtHeader.append(enu.nextElement().toString() + TGlob.LINE_SEP);
			}

			// Now put body into body text area - the main body not the entire body
			txtBody.setText(m.getMainBody());

			// Keep the last email message for the check button
			lastEmailMessage = new String(bytes);

			// Check now (depending on check box)
			lblAutoStatus.setText("");
			if (chkAutoCheck.isSelected()) {
				checkForSpam(lastEmailMessage, lblAutoStatus);
			}

			txtReason.setText(unnamed.f.i("") + TGlob.LINE_SEP);
			File reasonFileX = new File(reasonFile);
			if (reasonFileX.exists()) {
				txtReason.append(TGlob.getFileContents(reasonFileX));
			} else {
				txtReason.append(unnamed.f.i(""));
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			TGlob.showErrorW(this, e.getMessage());
		}

	}

	/**
	 * Called when user hits 'check' button in 'manual' tab. It takes text from the text area (the one used for typing
	 * entire message in it), normalizes line endings to CRLF and passes it to 'checkForSpam'.
	 */
	void btnCheck_actionPerformed(ActionEvent e) {
		StringBuffer sb = new StringBuffer(8192);
		LineNumberReader lnr = new LineNumberReader(new StringReader(txtMessage.getText()));
		String str;
		try {
			while ((str = lnr.readLine()) != null) {
				sb.append(str).append("\r\n");
			}
		} catch (IOException e1) {
			// ignore
		}

		// Check for spam
		checkForSpam(sb.toString(), lblManualStatus);
	}

	void btnExit_actionPerformed(ActionEvent e) {
		System.exit(0);
	}

	/**
	 * Overridden so we can exit when window is closed
	 * 
	 * @param e
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			System.exit(0);
		}
	}

	/**
	 * Sends the message to the configured server. It creates a MailMessage2 from the message bytes.
	 * 
	 * @param message
	 *            The entire message (as a string)
	 * @param resultLabel
	 *            Label belonging to the tab the check was started from
	 */
	private void checkForSpam(String message, JLabel resultLabel) {
		TGlob.hourGlass(this, true);
		String server = txtHost.getText();
		int port = Integer.parseInt(txtPort.getText());
		String from = txtSender.getText();
		String to = txtSender.getText();
		SmtpClient2 smtp = new SmtpClient2();
		MailMessage2 m = new MailMessage2(message.getBytes());
		String header = m.getHeaderBlock();
		try {
			if (header != null && header.length() > 0) {
				InternetHeaders headers = new InternetHeaders(TGlob.strToInputStream(header));
				from = headers.getHeader("", "");
			}
		} catch (MessagingException e) {
			// keep the sender from the text field
		}
		try {
			smtp.send(server + "" + port, m, to, from);
		} catch (VelroniaException x) {
			TGlob.showMsgW(this, x.getMessage());
		}
		TGlob.hourGlass(this, false);
		TGlob.showMsgW(this, unnamed.f.i(""));
	}

	/**
	 * Called when the user switches tabs; resizes the split between the body and the reason area.
	 */
	public void stateChanged(ChangeEvent e) {
		jSplitPane3.setDividerLocation(.75);
	}

	/**
	 * Called when the user hits 'check' button in the 'from file' tab (i.e. in the past email tab). Checks the last
	 * opened message.
	 */
	void btnCheck2_actionPerformed(ActionEvent e) {
		if (lastEmailMessage != null) {
			checkForSpam(lastEmailMessage, lblAutoStatus);
		}
	}

	/**
	 * This module is called by 'beginStressTest' method. It is multi-threaded. One instance per thread.
	 */
	private void beginCustomTest() {
		EmailAddressUtil e = new EmailAddressUtil(unnamed.f.i(""), "", unnamed.f.i(""), unnamed.f.i(""), txtTestSmtp.getText(), unnamed.f.i("") + Thread.currentThread().getName(), txtCustomFrom.getText(), "", "", false);
		if (stopRunning) {
			return;
		}
		try {
			if (rdbCustom.isSelected()) {
				// Send a custom message
				String body = txtCustomBody.getText();
				String subject = currentTestEmailNumber + unnamed.f.i("") + txtCustomSubject.getText();
				updateStatusBar(unnamed.f.i("") + subject);
				e.setVerbose(false);
				e.sendMail(txtCustomTo.getText(), "", "", subject, body);
			} else {
				// Pick random file and send email using that
				int rand = TGlob.getARandomInt(0, testFiles.size() - 1);
				MailParser x = getFormattedEmail(testFiles.get(rand).toString());
				String subject = x.getSubject();
				x.getMainBody();

				try {
					MimeMessage mime = new MimeMessage(x.getMimeMessage());
					mime.setRecipient(Message.RecipientType.TO, new InternetAddress(txtCustomTo.getText()));
					mime.setRecipients(Message.RecipientType.CC, (Address[]) null);
					mime.setRecipients(Message.RecipientType.BCC, (Address[]) null);
					mime.setFrom(new InternetAddress(txtCustomFrom.getText()));
					e.setVerbose(false);
					updateStatusBar(unnamed.f.i("") + subject);
					e.sendMessage((Message) mime);
				} catch (MessagingException x1) {
					//
				}

			}
		} catch (VelroniaException x) {
			LoggingFW.log(40000, this, x.getMessage());
		}
	}

	/**
	 * Called when the user hits 'begin test' button in the STRESS tab. It calls 'beginCustomTest' - many times
	 */
	private void beginStressTest() {
		// Clear previous status to begin test from zero
		lblTestStatus.setText("");
		currentTestEmailNumber = 0;
		stopRunning = false;
		btnStop.setEnabled(true);

		if (!prepareForTest()) {
			TGlob.showErrorW(this, unnamed.f.i(""));
			return;
		}

		int numThreads = Integer.parseInt(txtNumThreads.getText());
		final int numMessages = Integer.parseInt(txtNumMessages.getText());
		Runnable runnable = new Runnable() {
			public void run() {
				// This loop is executed once per (message to be delivered)
				for (int i = 0; i < numMessages; i++) {
					synchronized (SimulatorFrame.this.forSync) {
						currentTestEmailNumber++; // Increase counter
					}
					if (stopRunning) {
						return;
					}
					beginCustomTest();
					updateTestStatus(unnamed.f.i("") + currentTestEmailNumber);
					int sleepTime = Integer.parseInt(txtThinkTime.getText());
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						// Ignore
					}
				} // loop: once per email

			}
		}; // Runnable

		// This loops creates as many threads as needed
		for (int j = 0; j < numThreads; j++) {
			if (stopRunning) {
				return;
			}
			Thread t = new Thread(runnable);
			t.start();
		} // loop: threads

	}

	/**
	 * Prepare the test. If user has selected random sample of files (all from one directory), we scan that directory
	 * and put all of those files in a vector.
	 */
	private boolean prepareForTest() {
		if (rdbCustom.isSelected()) {
			return true; // do not need to prepare anything for custom sample
		}

		// Read the directory
		String dirName = txtDirectoryName.getText();
		File dir = new File(dirName);
		if (!dir.exists()) {
			TGlob.showErrorW(this, unnamed.f.i("") + dirName + unnamed.f.i(""));
			return false;
		}

		// Get list of files
		String[] filter = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(unnamed.f.i(""));
			}

		});

		// Drop files collected for an earlier run
		testFiles.clear();

		// store them into an array
		for (int i = 0; i < filter.length; i++) {
			testFiles.add(dirName + TGlob.FILE_SEP + filter[i]);
		}

		return true;
	}

	/**
	 * Reloads the file list from the folder currently shown.
	 */
	void btnRefresh_actionPerformed(ActionEvent e) {
		fillListWithFiles(lblFolder.getText());
	}

	/**
	 * Called when new folder is selected (for past emails check)
	 */
	void btnChangeDirectory_actionPerformed(ActionEvent e) {
		File folder = TGlob.chooseFile(this, "", unnamed.f.i(""), true, 2);
		if (folder != null) {
			fillListWithFiles(folder.getAbsolutePath());
		}
	}

	/**
	 * Fills 'lstFiles' with contents of dir. The names are sorted in date order here.
	 */
	public void fillListWithFiles(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			LoggingFW.log(30000, this, unnamed.f.i("") + dir + unnamed.f.i(""));
			return;
		}

		// Get list of files
		String[] filter = file.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(unnamed.f.i(""));
			}

		});

		((DefaultListModel) lstFiles.getModel()).removeAllElements();

		// Sorting here ...
		java.util.List<DateSortedFile> list = new ArrayList<DateSortedFile>(filter.length);
		for (int i = 0; i < filter.length; i++) {
			list.add(new DateSortedFile(dir + TGlob.FILE_SEP + filter[i]));
		}

		Collections.sort(list);

		for (int i = 0; i < list.size(); i++) {
			File df = (File) list.get(i);
			((DefaultListModel) lstFiles.getModel()).addElement(df.getName());
		}

		lblFolder.setText(dir);
	}

	/**
	 * Lets the user pick the directory whose files are used for the stress test.
	 */
	private void changeTestDir() {
		File folder = TGlob.chooseFile(this, "", unnamed.f.i(""), true, 2);
		if (folder != null) {
			txtDirectoryName.setText(folder.getAbsolutePath());
		}
	}

	void btnStop_actionPerformed(ActionEvent e) {
		btnStop.setEnabled(false);
		stopRunning = true;
	}

	/**
	 * Creates a MailParser from the raw file bytes.
	 * 
	 * @param fileName
	 *            The file to read.
	 */
	private MailParser getFormattedEmail(String fileName) {
		MailParser m = null;
		byte[] bytes;
		try {
			bytes = TGlob.readFileToBytes(fileName);
			return m = new MailParser(bytes);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		return m;
	}

	/**
	 * Updates status bar for multi-threaded situations (i.e. threads do not actually display the message immediately,
	 * they ask swing threads to do so)
	 */
	private void updateStatusBar(final String status) {
		Runnable r = new Runnable() {
			public void run() {
				lblStatus.setText(status);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Updates test status bar (displays number of messages sent so far from queue)
	 */
	private void updateTestStatus(final String status) {
		Runnable r = new Runnable() {
			public void run() {
				lblTestStatus.setText(status);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * This method is called when a new message is selected from the list box. The file is opened (and optionally
	 * checked) on a separate thread.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}

		lblAutoStatus.setText(unnamed.f.i(""));

		// ---------------------------------------------------
		// File listbox is disabled and enabled once opening is complete
		lstFiles.setEnabled(false);

		Runnable r = new Runnable() {
			public void run() {

				// Process the selected message
				openEmailFile();

				// Enable the list box
				lstFiles.setEnabled(true);
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	private void loadMessageFile() {
	}

	/** Opens the simulator. */
	public static void main(String[] args) {
		new SimulatorFrame().setVisible(true);
	}
}
