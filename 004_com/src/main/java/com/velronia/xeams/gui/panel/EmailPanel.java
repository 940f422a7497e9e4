/*
 * Builds a Swing form for sending one email to many recipients. The user enters To, CC and BCC
 * addresses one per line, lists attachment paths, sets the SMTP host, login and sender, and types
 * a subject and body. The Send button starts a background thread that runs sendMessage. That
 * method takes one of three paths: a separate message for each To line (the default), one message
 * to the joined lists through a configured host, or a message-building path when no host is
 * entered. The worker thread reads the form fields at send time. Results reach the screen only
 * through helpers that hand the work to the event dispatch thread. In the constructor,
 * configureLogging attaches a log4j appender that mirrors log events into the SMTP log tab.
 */
package com.velronia.xeams.gui.panel;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

/**
 * This panel accepts multiple email addresses, and delivers an email message to
 * all of them. It accepts MIME type either text or HTML.
 */
public class EmailPanel extends JPanel {

	private BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	/**
	 * The fields from here down have no initializer and are all assigned at the start of the
	 * constructor, before jbInit runs, because jbInit dereferences every one of them.
	 */
	JPanel jPanel3;
	BorderLayout borderLayout2 = new BorderLayout();
	JTabbedPane jTabbedPane1;
	JPanel pnlTo;
	JPanel pnlCC;
	JPanel pnlBCC;
	JPanel pnlSender;
	BorderLayout borderLayout3;
	BorderLayout borderLayout4;
	BorderLayout borderLayout5;
	JScrollPane jScrollPane1;
	JScrollPane jScrollPane2;
	JScrollPane jScrollPane3;
	/**
	 * The To, CC and BCC areas hold one address per line. sendIndividualMessage reads txtTo line
	 * by line, and the other send paths join each area with getCommaSeparatedValues.
	 */
	JTextArea txtTo;
	JTextArea txtCC;
	JTextArea txtBCC;
	GridLayout gridLayout1;
	JLabel jLabel1;
	JTextField txtSenderEmail;
	JLabel jLabel2;
	JTextField txtSender;
	JLabel jLabel3;
	JTextField txtSmtpPwd;
	JLabel jLabel4;
	JTextField txtSmtpUser;
	JLabel jLabel5;
	JTextField txtSmtpHost;
	BorderLayout borderLayout6;
	JPanel jPanel4;
	JScrollPane scrMessage;
	JTextArea txtBody;
	JLabel jLabel6;
	FlowLayout flowLayout1;
	JTextField txtSubject;
	JButton btnSend;
	JLabel lblStatus;
	BorderLayout borderLayout7;
	/**
	 * chkHtml supplies the HTML flag to every send path. chkIndividual, which jbInit selects by
	 * default, sends sendMessage down the per-recipient path.
	 */
	JCheckBox chkHtml;
	JCheckBox chkIndividual;
	JTabbedPane tabMessage;
	JPanel pnlEmailMessage;
	JPanel pnlEmailLog;
	JPanel pnlErrorLog;
	JScrollPane scrLogs;
	BorderLayout borderLayout8;
	BorderLayout borderLayout9;
	/**
	 * txtLogs shows per-recipient progress lines written by updateLog.
	 */
	JTextArea txtLogs;
	private JPanel pnlSMTPLog;
	private BorderLayout borderLayout10;
	private JScrollPane scrSmtpLogPane;
	/**
	 * txtSMTPLog receives lines from logSMTPMessage, which the log4j appender from
	 * configureLogging feeds.
	 */
	private JTextArea txtSMTPLog;
	private JPanel pnlAttachments;
	private BorderLayout borderLayout11;
	private JScrollPane jScrollPane5;
	private JPanel pnlAttachment;
	private JButton btnAttachmentBrowse;
	/**
	 * txtAttachments holds one file path per line. The browse button appends to it, and
	 * getAttachments parses it.
	 */
	private JTextArea txtAttachments;
	private JScrollPane scrErrorLogPane;
	/**
	 * txtErrorLog collects the reason for each recipient that sendIndividualMessage counts as an
	 * error.
	 */
	private JTextArea txtErrorLog;

	/**
	 * Every component is created first, then jbInit lays them out and wires the listeners, then
	 * configureLogging attaches the appender.
	 */
	public EmailPanel() {
		jPanel3 = new JPanel();
		jTabbedPane1 = new JTabbedPane();
		pnlTo = new JPanel();
		pnlCC = new JPanel();
		pnlBCC = new JPanel();
		pnlSender = new JPanel();
		borderLayout3 = new BorderLayout();
		borderLayout4 = new BorderLayout();
		borderLayout5 = new BorderLayout();
		jScrollPane1 = new JScrollPane();
		jScrollPane2 = new JScrollPane();
		jScrollPane3 = new JScrollPane();
		txtTo = new JTextArea();
		txtCC = new JTextArea();
		txtBCC = new JTextArea();
		gridLayout1 = new GridLayout();
		jLabel1 = new JLabel();
		txtSenderEmail = new JTextField();
		jLabel2 = new JLabel();
		txtSender = new JTextField();
		jLabel3 = new JLabel();
		txtSmtpPwd = new JTextField();
		jLabel4 = new JLabel();
		txtSmtpUser = new JTextField();
		jLabel5 = new JLabel();
		txtSmtpHost = new JTextField();
		borderLayout6 = new BorderLayout();
		jPanel4 = new JPanel();
		scrMessage = new JScrollPane();
		txtBody = new JTextArea();
		jLabel6 = new JLabel();
		flowLayout1 = new FlowLayout();
		txtSubject = new JTextField();
		btnSend = new JButton();
		lblStatus = new JLabel();
		borderLayout7 = new BorderLayout();
		chkHtml = new JCheckBox();
		chkIndividual = new JCheckBox();
		tabMessage = new JTabbedPane();
		pnlEmailMessage = new JPanel();
		pnlEmailLog = new JPanel();
		pnlErrorLog = new JPanel();
		scrLogs = new JScrollPane();
		borderLayout8 = new BorderLayout();
		borderLayout9 = new BorderLayout();
		txtLogs = new JTextArea();
		pnlSMTPLog = new JPanel();
		borderLayout10 = new BorderLayout();
		scrSmtpLogPane = new JScrollPane();
		txtSMTPLog = new JTextArea();
		pnlAttachments = new JPanel();
		borderLayout11 = new BorderLayout();
		jScrollPane5 = new JScrollPane();
		pnlAttachment = new JPanel();
		btnAttachmentBrowse = new JButton();
		txtAttachments = new JTextArea();
		scrErrorLogPane = new JScrollPane();
		txtErrorLog = new JTextArea();
		// If jbInit throws, configureLogging is skipped. Either exception is printed and not
		// rethrown, so the constructor always returns.
		try {
			jbInit();
			configureLogging();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attach files to the mime message
	 */
	private void attachFiles(MimeMessage msg) {
		// Returns early when there is no message or the attachment area is blank or only
		// whitespace, so the message is left untouched.
		if (msg == null || txtAttachments.getText().trim().length() == 0) {
			return;
		}
		ArrayList list = getAttachments();
		if (list.size() > 0) {
			EmailAddressUtil emailUtil = new EmailAddressUtil();
			try {
				// The body text and HTML flag go in with the File list. A MessagingException is
				// only logged, so the caller carries on with msg in whatever state addAttachments
				// left it.
				emailUtil.addAttachments(msg, txtBody.getText(), list, chkHtml.isSelected(), false);
			} catch (MessagingException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}

		}
	}

	/**
	 * Get one email address per line and create a separated list of email
	 * addresses
	 */
	private String getCommaSeparatedValues(JTextArea textArea) {
		// Each line is appended exactly as typed, with no trimming and with blank lines kept. The
		// separator goes only between entries, so lines a, b, c give a+sep+b+sep+c, and an empty
		// area gives an empty string.
		StringBuffer sb = new StringBuffer(512);
		boolean first = true;
		LineNumberReader lnr = new LineNumberReader(new StringReader(textArea.getText()));
		String emailAddress = null;
		try {
			while (null != (emailAddress = lnr.readLine())) {
				if (first) {
					sb.append(emailAddress);
					first = false;
				} else {
					sb.append(StringDecoder.decode("")).append(emailAddress);
				}
			}
		} catch (IOException ioe) {
			// The reader wraps an in-memory StringReader, so this handler only logs and returns
			// whatever was joined so far.
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
		}

		return sb.toString();
	}

	/**
	 * Log progress information
	 */
	private void updateLog(final String logLine) {
		// The append runs at once on the event dispatch thread, or else is queued with
		// invokeLater. This lets the worker thread started by sendMessageMT call it safely. Each
		// entry ends with a line separator.
		Runnable task = new Runnable() {
			public void run() {
				txtLogs.append(logLine + TGlob.LINE_SEP);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Update status bar with a diagnostic message
	 * @param status Diagnostic message
	 */
	private void showStatus(final String status) {
		// Same thread handling as updateLog. The label text is replaced, not appended.
		Runnable task = new Runnable() {
			public void run() {
				lblStatus.setText(status);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Show error message in a modal window. In case the message needs to be
	 * shown on screen, it should be done through this method rather than calling
	 * TGlob.showErrorW directly.
	 */
	private void showError(final String error) {
		// Same thread handling as updateLog, so the modal error dialog always opens on the event
		// dispatch thread.
		Runnable task = new Runnable() {
			public void run() {
				TGlob.showErrorW(EmailPanel.this, error);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Multi-threaded version of send message. The objective is to send
	 * notifications on a separate thread so that the main application isn't held
	 * up.
	 */
	private void sendMessageMT() {
		// The hourglass is switched on here, before the thread starts. Each of the three send
		// paths calls hourGlass with false as its last step.
		Runnable task = new Runnable() {
			public void run() {
				sendMessage();
			}
		};
		TGlob.hourGlass(this, true);
		new Thread(task).start();
	}

	/**
	 * Get a list of attachments defined in the text area. No checking is done to
	 * confirm that files are available at the specified location or not. Also,
	 * the returned list contains File object, which is not the file name.
	 */
	private ArrayList<Object> getAttachments() {
		// Each line becomes a File exactly as written, blank lines included, and no existence
		// check is made. If readLine throws, the loop stops and returns the entries gathered so
		// far.
		ArrayList list = new ArrayList(10);
		LineNumberReader lnr = new LineNumberReader(new StringReader(txtAttachments.getText()));
		String line = null;
		while (true) {
			try {
				if (null == (line = lnr.readLine())) {
					break;
				}
			} catch (IOException ioe) {
				break;
			}
			File file = new File(line);
			list.add(file);
		}
		return list;
	}

	/**
	 * Add an entry to the log viewer on screen. No logging infrastructure is
	 * called here.
	 */
	private void logSMTPMessage(final String logLine) {
		// Each line is also printed to standard output with a prefix. A null logLine is replaced
		// by a fixed text, so the tab never shows the word null.
		Runnable task = new Runnable() {
			public void run() {
				System.out.println(StringDecoder.decode("") + logLine);
				if (logLine == null) {
					txtSMTPLog.append(StringDecoder.decode("") + TGlob.LINE_SEP);
				} else {
					txtSMTPLog.append(logLine + TGlob.LINE_SEP);
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}

	/**
	 * Send messages one at a time. This behavior is different from a single email
	 * delivery to multiple recipients than being delivered individually
	 */
	private void sendIndividualMessage() {
		// Only txtTo is read here. The CC and BCC areas play no part in individual delivery.
		// nSuccess and nError count the outcome of each line.
		showStatus(StringDecoder.decode(""));
		LineNumberReader br = null;
		int nSuccess = 0, nError = 0;
		br = new LineNumberReader(new StringReader(txtTo.getText()));
		try {
			String recipientEmailAddress = null;
			while ((recipientEmailAddress = br.readLine()) != null) {

				// Skip entries that fail the basic format check
				if (recipientEmailAddress.indexOf(StringDecoder.decode("")) < 1) {
					updateLog(StringDecoder.decode("") + recipientEmailAddress);
					LoggingFW.log(30000, this, StringDecoder.decode("") + recipientEmailAddress);
					this.txtErrorLog.append(StringDecoder.decode("") + recipientEmailAddress + "\r\n");
					nError++;
					continue;
				}
				InternetAddress address = null;
				try {
					// Parsing with InternetAddress is the second check. On AddressException the
					// parser's message goes to the error tab, and the loop moves on to the next
					// line.
					address = new InternetAddress(recipientEmailAddress);
				} catch (AddressException ae) {
					LoggingFW.log(30000, this, StringDecoder.decode("") + recipientEmailAddress);
					updateLog(StringDecoder.decode("") + recipientEmailAddress);
					this.txtErrorLog.append(ae.getMessage() + "\r\n");
					nError++;
					continue;
				}
				// The trimmed text becomes the To header. The envelope recipient passed to
				// deliverMessage below is address.getAddress() from the parsed InternetAddress.
				String trimmedAddress = recipientEmailAddress.trim();

				try {
					MimeMessage msg = null;
					// A new MimeMessage is built for each recipient, with an empty host, empty CC
					// and BCC, and address verification turned off.
					msg = EmailAddressUtil.createMimeMessage("", // mailHost
							this.txtBody.getText(), // body
							this.txtSubject.getText(), // subject
							trimmedAddress, // to
							"", // cc
							"", // bcc
							this.txtSender.getText(), // sender
							this.txtSenderEmail.getText(), // senderEmail
							this.chkHtml.isSelected(), // isHTML
							false, // verifyAddress
							false, // uniqueMessage
							null); // referenceTag
					// Attachments are read again and added for every recipient, so each message
					// carries its own copy of the files.
					attachFiles(msg);
					String smtpLogin = this.txtSmtpUser.getText();
					String smtpPassword = this.txtSmtpPwd.getText();

					// Convert the mime message back to byte array
					byte[] data = EmailAddressUtil.toByteArray(msg);
					MailMessage2 mm = new MailMessage2(data);

					// A host that is null, empty or whitespace becomes a null sHost argument.
					// Otherwise the host text is passed untrimmed.
					if (this.txtSmtpHost.getText() == null || this.txtSmtpHost.getText().trim().length() == 0) {
						EmailAddressUtil.deliverMessage(null, // sHost
								mm, // mm
								address.getAddress(), // toAddress
								this.txtSenderEmail.getText(), // sFromAddress
								smtpLogin, // smtpLogin
								smtpPassword); // smtpPassword
					} else {
						EmailAddressUtil.deliverMessage(this.txtSmtpHost.getText(), // sHost
								mm, // mm
								address.getAddress(), // toAddress
								this.txtSenderEmail.getText(), // sFromAddress
								smtpLogin, // smtpLogin
								smtpPassword); // smtpPassword
					}
					// A line counts as a success only when deliverMessage returns without
					// throwing.
					showStatus(StringDecoder.decode("") + recipientEmailAddress);
					updateLog(StringDecoder.decode("") + recipientEmailAddress);
					nSuccess++;
				} catch (VelroniaException se) {
					// A VelroniaException from building or delivering affects only this recipient:
					// it is logged and counted, and the loop goes on.
					LoggingFW.log(40000, this, se.getMessage());
					updateLog(StringDecoder.decode("") + recipientEmailAddress);
					this.txtErrorLog.append(se.getMessage() + "\r\n");
					nError++;
					continue;
				}
			} // -- while
		} catch (IOException ioe) {
			// This exception cannot be thrown
		} // -- try
		// The summary dialog joins the two counters. For example, three To lines with one bad
		// format and two deliveries that succeed report 2 and 1.
		TGlob.hourGlass(this, false);
		showMessage(String.valueOf(nSuccess) + StringDecoder.decode("") + nError + StringDecoder.decode(""));
	} // sendIndividualMessage()

	/**
	 * Send email to recipients in the TO area. The CC and BCC are ignored when
	 * the Individual check box is checked.
	 */
	private void sendMessage() {
		// If options to send one by one messages are chosen
		if (chkIndividual.isSelected()) {
			sendIndividualMessage();
			return;
		}
		// Reached only when the Individual box is cleared, so CC and BCC are used only on this
		// path and on sendMessageWithoutSmtp.
		showStatus(StringDecoder.decode(""));

		// If no SMTP host is specified
		if (txtSmtpHost.getText() == null || txtSmtpHost.getText().trim().length() == 0) {
			sendMessageWithoutSmtp();
			return;
		}

		// The fourth argument is true only when an SMTP user name was entered. The host, user and
		// password text is passed as typed.
		EmailAddressUtil emailAddressUtil = new EmailAddressUtil(txtSmtpHost.getText(), txtSmtpUser.getText(), txtSmtpPwd.getText(), txtSmtpUser.getText() != null && txtSmtpUser.getText().length() > 0, true, false);

		// Each list arrives as a single string joined by getCommaSeparatedValues, with blank lines
		// kept as empty entries.
		String to = getCommaSeparatedValues(txtTo);
		String cc = getCommaSeparatedValues(txtCC);
		String bcc = getCommaSeparatedValues(txtBCC);

		emailAddressUtil.setFromName(txtSender.getText());
		emailAddressUtil.setFromAddress(txtSenderEmail.getText());

		try {
			emailAddressUtil.setVerifyAddress(false);
			ArrayList list = getAttachments();
			// With at least one attachment line the File list goes to sendMailWithAttachments.
			// Otherwise plain sendMail is used. attachFiles is not involved here.
			if (list.size() > 0) {
				emailAddressUtil.sendMailWithAttachments(to, cc, bcc, this.txtSubject.getText(), this.txtBody.getText(), chkHtml.isSelected(), list);
			} else {
				emailAddressUtil.sendMail(to, cc, bcc, this.txtSubject.getText(), this.txtBody.getText(), chkHtml.isSelected());
			}
			showStatus("");
			showMessage(StringDecoder.decode(""));
		} catch (VelroniaException se) {
			// Failure opens an error dialog instead of the success message. hourGlass is reset
			// after the try block in both cases.
			showError(se.getMessage());
		}
		TGlob.hourGlass(this, false);
	}

	/**
	 * Used when no SMTP host is entered. It builds a message from the joined lists with
	 * verifyAddress set to true, and then shows a dialog for either success or VelroniaException.
	 */
	private void sendMessageWithoutSmtp() {
		showStatus(StringDecoder.decode(""));

		String to = getCommaSeparatedValues(txtTo);
		String cc = getCommaSeparatedValues(txtCC);
		String bcc = getCommaSeparatedValues(txtBCC);

		try {
			EmailAddressUtil.createMimeMessage("", // smtpHost
					this.txtBody.getText(), // messageBody
					this.txtSubject.getText(), // sSubject
					to, // sTo
					cc, // sCC
					bcc, // sBCC
					this.txtSender.getText(), // sFromName
					this.txtSenderEmail.getText(), // sFromAddress
					this.chkHtml.isSelected(), // isHTML
					true, // verifyAddress
					false, // sIsUniqueMessage
					null); // referenceTag
			showStatus("");
			showMessage(StringDecoder.decode(""));
		} catch (VelroniaException se) {
			showMessage(StringDecoder.decode("") + se.getMessage());
		}
		// The status is set again after the try block, so the same final status text appears
		// whether the build succeeded or failed.
		showStatus(StringDecoder.decode(""));
		TGlob.hourGlass(this, false);
	}

	/**
	 * Sets layouts, texts and listeners first, then builds the component tree. The Send button
	 * goes through sendMessageMT so the send never runs on the event dispatch thread.
	 */
	void jbInit() throws Exception {
		this.setLayout(borderLayout1);
		jPanel1.setPreferredSize(new Dimension(10, 150));
		jPanel1.setLayout(borderLayout2);
		pnlTo.setLayout(borderLayout3);
		pnlCC.setLayout(borderLayout4);
		pnlBCC.setLayout(borderLayout5);
		pnlSender.setLayout(gridLayout1);
		txtTo.setText("");
		txtCC.setText("");
		txtBCC.setText("");
		jLabel1.setText(StringDecoder.decode(""));
		jLabel2.setText(StringDecoder.decode(""));
		// Five rows of two columns hold the five label and field pairs that are added to pnlSender
		// further down.
		gridLayout1.setColumns(2);
		gridLayout1.setHgap(5);
		gridLayout1.setRows(5);
		jLabel3.setText(StringDecoder.decode(""));
		jLabel4.setText(StringDecoder.decode(""));
		jLabel5.setText(StringDecoder.decode(""));
		txtSmtpHost.setText("");
		txtSmtpUser.setText("");
		txtSmtpPwd.setText("");
		txtSender.setText("");
		txtSenderEmail.setText("");
		jPanel3.setLayout(borderLayout6);
		jLabel6.setText(StringDecoder.decode(""));
		jPanel4.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.LEFT);
		txtSubject.setPreferredSize(new Dimension(380, 21));
		txtBody.setText("");
		btnSend.setText(StringDecoder.decode(""));
		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessageMT();
			}
		});
		lblStatus.setText(StringDecoder.decode(""));
		jPanel2.setLayout(borderLayout7);
		borderLayout7.setHgap(5);
		borderLayout7.setVgap(5);
		chkHtml.setText(StringDecoder.decode(""));
		// Selected by default, so a fresh panel sends one message per To line.
		chkIndividual.setSelected(true);
		chkIndividual.setText(StringDecoder.decode(""));
		jPanel4.setMinimumSize(new Dimension(243, 55));
		jPanel4.setPreferredSize(new Dimension(639, 55));
		pnlEmailLog.setLayout(borderLayout8);
		pnlErrorLog.setLayout(borderLayout8);
		pnlEmailMessage.setLayout(borderLayout9);
		txtLogs.setText("");
		pnlSMTPLog.setToolTipText(StringDecoder.decode(""));
		pnlSMTPLog.setLayout(borderLayout10);
		pnlAttachments.setLayout(borderLayout11);
		btnAttachmentBrowse.setText(StringDecoder.decode(""));
		btnAttachmentBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnAttachmentBrowse_actionPerformed(e);
			}
		});
		txtAttachments.setText("");
		this.add(jPanel1, StringDecoder.decode(""));
		jPanel1.add(jTabbedPane1, StringDecoder.decode(""));
		jTabbedPane1.add(pnlTo, "");
		pnlTo.add(jScrollPane1, StringDecoder.decode(""));
		jScrollPane1.getViewport().add(txtTo, null);
		jTabbedPane1.add(pnlCC, "");
		pnlCC.add(jScrollPane2, StringDecoder.decode(""));
		jScrollPane2.getViewport().add(txtCC, null);
		jTabbedPane1.add(pnlBCC, "");
		pnlBCC.add(jScrollPane3, StringDecoder.decode(""));
		jScrollPane3.getViewport().add(txtBCC, null);
		jTabbedPane1.add(pnlAttachments, StringDecoder.decode(""));
		jTabbedPane1.add(pnlSender, "");
		this.add(jPanel2, StringDecoder.decode(""));
		jPanel2.add(btnSend, StringDecoder.decode(""));
		jPanel2.add(lblStatus, StringDecoder.decode(""));
		this.add(jPanel3, StringDecoder.decode(""));
		// Labels are added in the order jLabel1, jLabel5, jLabel4, jLabel3, jLabel2, and each one
		// sits in the grid cell left of the field added after it.
		pnlSender.add(jLabel1, null);
		pnlSender.add(txtSmtpHost, null);
		pnlSender.add(jLabel5, null);
		pnlSender.add(txtSmtpUser, null);
		pnlSender.add(jLabel4, null);
		pnlSender.add(txtSmtpPwd, null);
		pnlSender.add(jLabel3, null);
		pnlSender.add(txtSender, null);
		pnlSender.add(jLabel2, null);
		pnlSender.add(txtSenderEmail, null);
		jPanel3.add(jPanel4, StringDecoder.decode(""));
		jPanel3.add(tabMessage, StringDecoder.decode(""));
		tabMessage.add(pnlEmailMessage, StringDecoder.decode(""));
		tabMessage.add(pnlEmailLog, StringDecoder.decode(""));
		pnlEmailLog.add(scrLogs, StringDecoder.decode(""));
		tabMessage.add(pnlSMTPLog, StringDecoder.decode(""));
		pnlSMTPLog.add(scrSmtpLogPane, StringDecoder.decode(""));
		tabMessage.add(pnlErrorLog, StringDecoder.decode(""));
		pnlErrorLog.add(scrErrorLogPane, StringDecoder.decode(""));
		scrLogs.getViewport().add(txtLogs, null);
		pnlEmailMessage.add(scrMessage, StringDecoder.decode(""));
		scrMessage.getViewport().add(txtBody, null);
		jPanel4.add(jLabel6, null);
		jPanel4.add(txtSubject, null);
		jPanel4.add(chkHtml, null);
		jPanel4.add(chkIndividual, null);
		pnlAttachments.add(jScrollPane5, StringDecoder.decode(""));
		pnlAttachments.add(pnlAttachment, StringDecoder.decode(""));
		pnlAttachment.add(btnAttachmentBrowse, null);
		jScrollPane5.getViewport().add(txtAttachments, null);
		scrSmtpLogPane.getViewport().add(txtSMTPLog, null);
		scrErrorLogPane.getViewport().add(txtErrorLog, null);
	}

	/**
	 * Let the user pick a file and add its path to the attachment list.
	 */
	void btnAttachmentBrowse_actionPerformed(ActionEvent ae) {
		// A null result, such as a cancelled chooser, changes nothing. Only a file that exists is
		// appended, as an absolute path plus a line separator, which matches the one-path-per-line
		// format getAttachments expects.
		File f = TGlob.chooseFile((Component) this, (String) null, (String) null, true, 1);
		if (f == null) {
			return;
		}
		if (f.exists()) {
			txtAttachments.append(f.getAbsolutePath() + TGlob.LINE_SEP);
		}

	}

	/**
	 * Register appender that forwards log messages to the SMTP log viewer.
	 */
	private void configureLogging() {
		// The logger fetched here is set to DEBUG, so it accepts events at any level, and it
		// receives an anonymous appender. requiresLayout returns false, so no Layout has to be
		// configured for it.
		LoggingFW.log(10000, this, StringDecoder.decode(""));

		Logger lgr = Logger.getLogger("");
		lgr.setLevel(Level.DEBUG);

		lgr.addAppender(new AppenderSkeleton() {
			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}

			protected void append(LoggingEvent le) {
				// Each event is stamped with the current time at append, not the event's own
				// timestamp. The message then goes through logSMTPMessage, so it reaches the SMTP
				// log tab from any thread.
				logSMTPMessage(TGlob.formatDate(System.currentTimeMillis()) + StringDecoder.decode("") + le.getMessage().toString());
			}
		});
		lgr.setAdditivity(false); // Prevent the messages from going to the parent loggers
	}

	/**
	 * Show message in a message dialog on the screen. No logging infrastructure
	 * is involved in this effort.
	 */
	private void showMessage(final String msg) {
		// Same thread handling as showError, but for an informational dialog, used for send
		// summaries and results.
		Runnable task = new Runnable() {
			public void run() {
				TGlob.showMsgW(EmailPanel.this, msg);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}
}
