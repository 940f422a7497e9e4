/*
 * A Swing panel for composing and sending test emails: recipient, attachment and sender tabs on
 * top, a subject row, and tabs below for the body, a result log, the SMTP conversation, SSL
 * certificate details and errors. The Send button starts sendEmail on a new thread. That method
 * takes one of three routes: one message per To line, a single message through the SMTP host the
 * user entered, or, when no host is given, a single message handed to
 * MailSender.buildMessageWithFailover. The worker thread updates the window only through helpers
 * that run their change on the event dispatch thread. Field values are restored from
 * java.util.prefs in the constructor and stored again by savePreferences, and the body goes to a
 * temporary file.
 */
package com.velronia.xeams.mta;

import app.support.FileUtils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.CertificateDetails;
import com.velronia.commons.util.net.smtp.SMTPClient;
import com.velronia.commons.util.net.smtp.SSLCertMonitor;
import com.velronia.commons.util.net.smtp.SSLCertMonitorRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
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

/**
 * The panel is both the UI and an SSLCertMonitor: the constructor registers it with
 * SSLCertMonitorRegistry, so certificate details gathered while sending reach registerSSLCertInfo.
 * Package-private text areas such as txtLogs and txtSMTPLog are also reached by the inner
 * SmtpLogAppender.
 */
public class EmailPanel extends JPanel implements SSLCertMonitor {

	private BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	JPanel jPanel2 = new JPanel();
	JPanel jPanel3 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JPanel pnlTo = new JPanel();
	JPanel pnlCC = new JPanel();
	JPanel pnlBCC = new JPanel();
	JPanel pnlSender = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout5 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JScrollPane jScrollPane2 = new JScrollPane();
	JScrollPane jScrollPane3 = new JScrollPane();
	JTextArea txtTo = new JTextArea();
	JTextArea txtCC = new JTextArea();
	JTextArea txtBCC = new JTextArea();
	GridLayout gridLayout1 = new GridLayout();
	JLabel jLabel1 = new JLabel();
	JTextField txtSenderEmail = new JTextField();
	JLabel jLabel2 = new JLabel();
	JTextField txtSender = new JTextField();
	JLabel jLabel3 = new JLabel();
	JTextField txtSmtpPwd = new JTextField();
	JLabel jLabel4 = new JLabel();
	JTextField txtSmtpUser = new JTextField();
	JLabel jLabel5 = new JLabel();
	JTextField txtSmtpHost = new JTextField();
	BorderLayout borderLayout6 = new BorderLayout();
	JPanel jPanel4 = new JPanel();
	JScrollPane scrMessage = new JScrollPane();
	JTextArea txtBody = new JTextArea();
	JLabel jLabel6 = new JLabel();
	FlowLayout flowLayout1 = new FlowLayout();
	JTextField txtSubject = new JTextField();
	JButton btnSend = new JButton();
	JLabel lblStatus = new JLabel();
	BorderLayout borderLayout7 = new BorderLayout();
	JCheckBox chkHtml = new JCheckBox();
	JCheckBox chkOAuth = new JCheckBox();
	JCheckBox chkIndividual = new JCheckBox();
	JTabbedPane tabMessage = new JTabbedPane();
	JPanel pnlEmailMessage = new JPanel();
	JPanel pnlEmailLog = new JPanel();
	JPanel pnlErrorLog = new JPanel();
	JScrollPane scrLogs = new JScrollPane();
	BorderLayout borderLayout8 = new BorderLayout();
	BorderLayout borderLayout9 = new BorderLayout();
	BorderLayout blEmailLog = new BorderLayout();
	JTextArea txtLogs = new JTextArea();
	private JPanel pnlSMTPLog = new JPanel();
	private JPanel pnlSSLLog = new JPanel();
	private BorderLayout borderLayout10 = new BorderLayout();
	private BorderLayout blSSLLog = new BorderLayout();
	private JScrollPane scrSmtpLogPane = new JScrollPane();
	private JScrollPane scrSSLLogPane = new JScrollPane();
	JTextArea txtSMTPLog = new JTextArea();
	private JTextArea txtSSLLog = new JTextArea();
	private JPanel pnlAttachments = new JPanel();
	private BorderLayout borderLayout11 = new BorderLayout();
	private JScrollPane jScrollPane5 = new JScrollPane();
	private JPanel pnlAttachment = new JPanel();
	private JButton btnAttachmentBrowse = new JButton();
	JTextArea txtAttachments = new JTextArea();
	private JScrollPane scrErrorLogPane = new JScrollPane();
	JTextArea txtErrorLog = new JTextArea();
	private JLabel lblOAuth = new JLabel();

	/**
	 * The preference node belongs to EmailSender's package, not this class. The key strings used
	 * when restoring in the constructor must match those written in savePreferences, or saved
	 * values will not come back.
	 */
	Preferences pref = Preferences.userNodeForPackage(EmailSender.class);

	/**
	 * Builds and nests every component, hooks the SMTP conversation logger and the certificate
	 * registry, then restores saved values. Any exception during this is only printed, which can
	 * leave the panel partly assembled.
	 */
	public EmailPanel() {
		try {

			setLayout(borderLayout1);
			jPanel1.setPreferredSize(new Dimension(10, 190));
			jPanel1.setLayout(borderLayout2);
			pnlTo.setLayout(borderLayout3);
			pnlCC.setLayout(borderLayout4);
			pnlBCC.setLayout(borderLayout5);
			pnlSender.setLayout(gridLayout1);
			txtTo.setText("");
			txtCC.setText("");
			txtBCC.setText("");
			jLabel1.setText("SMTP Server");
			jLabel2.setText("Sender's Email");
			gridLayout1.setColumns(2);
			gridLayout1.setHgap(5);
			// Six rows of two columns hold the six label and field pairs added below. The blank
			// lblOAuth fills the left cell so the OAuth checkbox lines up under the password
			// field.
			gridLayout1.setRows(6);
			jLabel3.setText("Sender's Name");
			jLabel4.setText("SMTP Password");
			jLabel5.setText("SMTP User");
			lblOAuth.setText(" ");

			// This default is replaced a few lines later, because the stored "txtSmtpServer" value
			// defaults to an empty string. On a first run the host field therefore ends up empty,
			// which selects the no-host send route.
			txtSmtpHost.setText("localhost");
			txtSmtpUser.setText("");
			txtSmtpPwd.setText("");

			txtSender.setText("");
			txtSenderEmail.setText("");
			jPanel3.setLayout(borderLayout6);
			jLabel6.setText("Subject:   ");
			jPanel4.setLayout(flowLayout1);
			flowLayout1.setAlignment(FlowLayout.LEFT);
			txtSubject.setPreferredSize(new Dimension(380, 21));
			txtBody.setText("");
			btnSend.setText("Send Email");
			// The wait cursor is set here on the event thread, and sendEmail runs on its own
			// thread so the window stays responsive during SMTP traffic. Each route through
			// sendEmail clears the cursor again when it finishes.
			btnSend.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							sendEmail();
						}
					};

					// Set wait cursor before sending
					FileUtils.setWaitCursor(EmailPanel.this, true);
					// send in a separate thread
					(new Thread(runnable)).start();

				}
			});
			lblStatus.setText("Click this button to send mail");
			jPanel2.setLayout(borderLayout7);
			jPanel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			borderLayout7.setHgap(5);
			borderLayout7.setVgap(5);
			chkHtml.setText("Send HTML");
			chkOAuth.setText("Password is OAuth2 Access Token");
			// Per-recipient sending is on by default. In that mode only the To list is used, and
			// CC and BCC are ignored.
			chkIndividual.setSelected(true);
			chkIndividual.setText("Send one mail at a time. Applicable only to To");
			jPanel4.setMinimumSize(new Dimension(283, 55));
			jPanel4.setPreferredSize(new Dimension(679, 55));
			pnlEmailLog.setLayout(blEmailLog);
			pnlErrorLog.setLayout(borderLayout8);
			pnlEmailMessage.setLayout(borderLayout9);
			txtLogs.setText("");
			pnlSMTPLog.setToolTipText("SMTP Log");
			pnlSMTPLog.setLayout(borderLayout10);
			pnlSSLLog.setToolTipText("SSL Certificates");
			pnlSSLLog.setLayout(blSSLLog);
			pnlAttachments.setLayout(borderLayout11);
			btnAttachmentBrowse.setText("Browse");
			btnAttachmentBrowse.addActionListener(new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					browseAttachments();
				}
			});
			txtAttachments.setText("");
			// Assembly: the recipient, attachment and sender tabs go at the top, the send button
			// and status label at the bottom, and the subject row with the message and log tabs in
			// the centre.
			this.add(jPanel1, BorderLayout.NORTH);
			jPanel1.add(jTabbedPane1, BorderLayout.CENTER);
			jTabbedPane1.add(pnlTo, "TO");
			pnlTo.add(jScrollPane1, BorderLayout.CENTER);
			jScrollPane1.getViewport().add(txtTo, null);
			jTabbedPane1.add(pnlCC, "CC");
			pnlCC.add(jScrollPane2, BorderLayout.CENTER);
			jScrollPane2.getViewport().add(txtCC, null);
			jTabbedPane1.add(pnlBCC, "BCC");
			pnlBCC.add(jScrollPane3, BorderLayout.CENTER);
			jScrollPane3.getViewport().add(txtBCC, null);
			jTabbedPane1.add(pnlAttachments, "Attachment");
			jTabbedPane1.add(pnlSender, "Sender");
			this.add(jPanel2, BorderLayout.SOUTH);
			jPanel2.add(btnSend, BorderLayout.WEST);
			jPanel2.add(lblStatus, BorderLayout.CENTER);
			this.add(jPanel3, BorderLayout.CENTER);
			pnlSender.add(jLabel1, null);
			pnlSender.add(txtSmtpHost, null);
			pnlSender.add(jLabel5, null);
			pnlSender.add(txtSmtpUser, null);
			pnlSender.add(jLabel4, null);
			pnlSender.add(txtSmtpPwd, null);
			pnlSender.add(lblOAuth, null);
			pnlSender.add(chkOAuth, null);
			pnlSender.add(jLabel3, null);
			pnlSender.add(txtSender, null);
			pnlSender.add(jLabel2, null);
			pnlSender.add(txtSenderEmail, null);

			jPanel3.add(jPanel4, BorderLayout.NORTH);
			jPanel3.add(tabMessage, BorderLayout.CENTER);
			tabMessage.add(pnlEmailMessage, "Email Content");
			tabMessage.add(pnlEmailLog, "Logs");
			pnlEmailLog.add(scrLogs, BorderLayout.CENTER);
			tabMessage.add(pnlSMTPLog, "SMTP Log");
			pnlSMTPLog.add(scrSmtpLogPane, BorderLayout.CENTER);
			tabMessage.add(pnlSSLLog, "SSL Certificates");
			pnlSSLLog.add(scrSSLLogPane, BorderLayout.CENTER);
			tabMessage.add(pnlErrorLog, "Errors");
			pnlErrorLog.add(scrErrorLogPane, BorderLayout.CENTER);
			scrLogs.getViewport().add(txtLogs, null);
			pnlEmailMessage.add(scrMessage, BorderLayout.CENTER);
			scrMessage.getViewport().add(txtBody, null);
			jPanel4.add(jLabel6, null);
			jPanel4.add(txtSubject, null);
			jPanel4.add(chkHtml, null);
			jPanel4.add(chkIndividual, null);
			pnlAttachments.add(jScrollPane5, BorderLayout.CENTER);
			pnlAttachments.add(pnlAttachment, BorderLayout.EAST);
			pnlAttachment.add(btnAttachmentBrowse, null);
			jScrollPane5.getViewport().add(txtAttachments, null);
			scrSmtpLogPane.getViewport().add(txtSMTPLog, null);
			scrSSLLogPane.getViewport().add(txtSSLLog, null);
			scrErrorLogPane.getViewport().add(txtErrorLog, null);

			// Add a log4j appender for the outbound SMTP conversation.
			LoggingFW.log(10000, this, "Adding new logger");

			// log4j returns the same named logger each time, so every panel built adds one more
			// appender to it. Turning additivity off keeps the conversation out of parent loggers'
			// appenders. DEBUG lets every line reach the SMTP Log tab.
			Logger smtpLogger = Logger.getLogger("SMTP_OUTBOUND_CONVERSATION");
			smtpLogger.setLevel(Level.DEBUG);
			smtpLogger.addAppender(new SmtpLogAppender());
			smtpLogger.setAdditivity(false);

			// Register to be notified when SSL certificate is obtained
			SSLCertMonitorRegistry.getInstance().addMonitor(this);

			// Prepopulate values.
			String temp = pref.get("txtSenderEmail", "");
			// Every stored field falls back to an empty string when no preference exists yet, and
			// both checkboxes fall back to unchecked.
			txtSenderEmail.setText(temp);
			temp = pref.get("txtSenderName", "");
			txtSender.setText(temp);
			temp = pref.get("txtSmtpServer", "");
			txtSmtpHost.setText(temp);
			temp = pref.get("txtSmtpUser", "");
			txtSmtpUser.setText(temp);
			temp = pref.get("txtSmtpPassword", "");
			txtSmtpPwd.setText(temp);
			temp = pref.get("Subject", "");
			txtSubject.setText(temp);
			temp = pref.get("To", "");
			txtTo.setText(temp);
			temp = pref.get("Cc", "");
			txtCC.setText(temp);
			temp = pref.get("Bcc", "");
			txtBCC.setText(temp);
			chkHtml.setSelected(pref.getBoolean("html", false));
			chkOAuth.setSelected(pref.getBoolean("pOAuth", false));
			// The body comes from the temporary file written by savePreferences. If the file is
			// missing or unreadable, the error is swallowed and the body stays empty.
			try {
				// Read from temp file
				String msg = FileUtils.readFileAsString(tempBodyFile(), "UTF-8");
				txtBody.setText(msg);
			} catch (Throwable e) {
				// Do nothing
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves all the preferences and the message body.
	 */
	public final void savePreferences() {
		// Writes the same keys the constructor reads. The body is stored in the temporary file
		// instead of the preference node. Nothing here calls flush, so the Preferences backing
		// store decides when the values are persisted.
		String temp = txtSenderEmail.getText();
		pref.put("txtSenderEmail", temp);
		temp = txtSender.getText();
		pref.put("txtSenderName", temp);
		temp = txtSmtpHost.getText();
		pref.put("txtSmtpServer", temp);
		temp = txtSmtpUser.getText();
		pref.put("txtSmtpUser", temp);
		temp = txtSmtpPwd.getText();
		pref.put("txtSmtpPassword", temp);
		temp = txtSubject.getText();
		pref.put("Subject", temp);
		temp = txtTo.getText();
		pref.put("To", temp);
		temp = txtCC.getText();
		pref.put("Cc", temp);
		temp = txtBCC.getText();
		pref.put("Bcc", temp);
		pref.putBoolean("html", chkHtml.isSelected());
		pref.putBoolean("pOAuth", chkOAuth.isSelected());
		FileUtils.writeFile(tempBodyFile(), txtBody.getText(), "UTF-8");
	}

	private static File tempBodyFile() {
		// One fixed file name under java.io.tmpdir, shared by the constructor when reading and by
		// savePreferences when writing.
		return new File(System.getProperty("java.io.tmpdir"), "es_lmsg.txt");
	}

	/**
	 * Lets the user pick a file and appends its path to the attachment list
	 */
	final void browseAttachments() {
		File file = FileUtils.chooseFile(this, null, null, true, 1);
		// A cancelled dialog returns null and nothing is appended. A chosen file is added only if
		// it exists, so each accepted path sits on its own line, as getAttachmentFiles expects.
		if ((file != null) && file.exists()) {
			txtAttachments.append(file.getAbsolutePath() + FileUtils.lineSeparator);
		}
	}

	/**
	 * Turns each line of the attachment area into a File, without checking it. For example,
	 * "a.pdf\nb.png\n" yields two files, because the trailing separator does not create an empty
	 * line. An empty area yields an empty list. An IOException ends the scan early.
	 */
	final ArrayList<Object> getAttachmentFiles() {
		ArrayList<Object> attachments = new ArrayList<>(10);
		LineNumberReader reader = new LineNumberReader(new StringReader(txtAttachments.getText()));
		String line;
		while (true) {
			try {
				if ((line = reader.readLine()) == null)
					break;
			} catch (IOException e) {
				break;
			}
			attachments.add(new File(line));
		}
		return attachments;
	}

	private String joinLines(JTextArea textArea) {

		StringBuffer joinedText = new StringBuffer(512);
		boolean first = true;
		LineNumberReader reader = new LineNumberReader(new StringReader(textArea.getText()));
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				if (first) {
					first = false;
					joinedText.append(line);
				} else {
					joinedText.append(", ").append(line);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return joinedText.toString();
	}

	/**
	 * Shows a message to the user on the event dispatch thread
	 */
	private void showMessage(final String message) {

		// The code runs at once if already on the event dispatch thread and is queued with
		// invokeLater otherwise. setStatus, appendLog, registerSSLCertInfo and the SMTP appender
		// use the same pattern, because sendEmail calls them from its worker thread.
		Runnable runnable = new Runnable() {
			public void run() {
				FileUtils.showMessage(EmailPanel.this, message);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Sets the status label
	 * 
	 * @param status
	 *            the status that needs to be set on the label.
	 */
	final void setStatus(final String status) {

		Runnable runnable = new Runnable() {
			public void run() {
				lblStatus.setText(status);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Append a simple log to the logger window
	 * 
	 * @param log
	 *            the text message that needs to be logged
	 */
	final void appendLog(final String log) {

		Runnable runnable = new Runnable() {
			public void run() {
				txtLogs.append(log + FileUtils.lineSeparator);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Called through the registry, possibly from the sending thread. The host is reduced with
	 * MailSender.extractDomain for the heading. A null CertificateDetails is reported as STARTTLS
	 * not being used, and a separator line ends each entry.
	 */
	@Override
	public void registerSSLCertInfo(final String host, final String address, final CertificateDetails cd) {

		Runnable runnable = new Runnable() {
			public void run() {
				String domain = MailSender.extractDomain(host);
				txtSSLLog.append("SSL Certificate for: " + domain + FileUtils.lineSeparator);
				if (cd == null) {
					txtSSLLog.append("STARTTLS is not used" + FileUtils.lineSeparator);
				} else {
					txtSSLLog.append(cd.toString() + FileUtils.lineSeparator);
				}
				txtSSLLog.append("=============================================================" + FileUtils.lineSeparator);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Sends the mail, either one message per "To" line or a single message to all recipients.
	 */
	private void sendEmail() {
		// Individual mode sends each line of the To area as its own message and counts the
		// outcomes. An invalid or failed line is logged and counted, and the loop moves on to the
		// next line.
		if (chkIndividual.isSelected()) {
			setStatus("Sending email. Please wait...");
			int successCount = 0;
			int failureCount = 0;
			LineNumberReader reader = new LineNumberReader(new StringReader(txtTo.getText()));
			String line;
			while (true) {
				try {
					while ((line = reader.readLine()) != null) {
						try {
							// Rejects a line with no "@" (index -1) or one that starts with "@"
							// (index 0). For example, "@x.com" and a blank line both count as
							// failures before any address parsing.
							if (line.indexOf("@") <= 0) {
								appendLog("FAILURE: " + line);
								LoggingFW.log(30000, this, "Invalid email address: " + line);
								txtErrorLog.append("Invalid email address: " + line + "\r\n");
								failureCount++;
								continue;
							}
							// Creating an InternetAddress validates each address
							List<String> addresses = SMTPClient.parseRecipients(line);
							for (String address : addresses) {
								new InternetAddress(address);
							}
						} catch (AddressException e) {
							LoggingFW.log(30000, this, "Invalid email address: " + line);
							appendLog("FAILURE: " + line);
							txtErrorLog.append(e.getMessage() + "\r\n");
							failureCount++;
							continue;
						}
						String recipient = line.trim();
						try {
							// Builds a MIME message with the trimmed line as the only To recipient
							// and empty CC and BCC. A VelroniaException from building or sending
							// is handled by the catch below.
							MimeMessage message = MailSender.buildMessageWithFailover("", txtBody.getText(), txtSubject.getText(),
									recipient, "", "", txtSender.getText(), txtSenderEmail.getText(),
									chkHtml.isSelected(), false, false, null);
							ArrayList<Object> attachments;
							// Attachments are added only when a message was built and the
							// attachment area is not blank. If attaching fails, the error is
							// logged and the message is still sent without them.
							if (message != null && txtAttachments.getText().trim().length() != 0
									&& (attachments = getAttachmentFiles()).size() > 0) {
								MailSender mailSender = new MailSender();
								try {
									mailSender.attachFiles(message, txtBody.getText(), attachments,
											chkHtml.isSelected());
								} catch (MessagingException e) {
									LoggingFW.log(40000, this, e.getMessage());
								}
							}
							String user = txtSmtpUser.getText();
							String password;
							// With the OAuth box checked, the password field is sent with an
							// "OAAccessToken:" prefix instead of as a plain password.
							if (chkOAuth.isSelected()) {
								password = "OAAccessToken:" + txtSmtpPwd.getText();
							} else {
								password = txtSmtpPwd.getText();
							}
							// The message is serialized to bytes for MailMessage. A blank host
							// field makes sendViaHeaderRoute get null instead of a host name.
							byte[] data = MailSender.toByteArray(message);
							MailMessage mailMessage = new MailMessage(data);
							if (txtSmtpHost.getText() != null && txtSmtpHost.getText().trim().length() != 0) {
								MailSender.sendViaHeaderRoute(txtSmtpHost.getText(), mailMessage, line,
										txtSenderEmail.getText(), user, password);
							} else {
								MailSender.sendViaHeaderRoute(null, mailMessage, line, txtSenderEmail.getText(), user,
										password);
							}
							setStatus("Sending message to: " + line);
							appendLog("SUCCESS: " + line);
							successCount++;
						} catch (VelroniaException e) {
							LoggingFW.log(40000, this, e.getMessage());
							appendLog("FAILURE: " + line);
							txtErrorLog.append(e.getMessage() + "\r\n");
							failureCount++;
						}
					}
				} catch (IOException e) {
					continue;
				}
				break;
			}
			// Clears the wait cursor and shows a summary. For example, three To lines where one
			// lacks "@" and the other two send give "2 email(s) sent successfully. 1 failed."
			FileUtils.setWaitCursor(this, false);
			showMessage(successCount + " email(s) sent successfully. " + failureCount + " failed.");
			return;
		}

		setStatus("Sending email. Please wait...");
		// Second route: a host is given, so one MailSender sends a single message to the joined
		// To, CC and BCC lists. Authentication is turned on only when the user field is non-empty,
		// and the last argument is 3 with the OAuth box checked and 1 without it.
		if (txtSmtpHost.getText() != null && txtSmtpHost.getText().trim().length() != 0) {
			String password = txtSmtpPwd.getText();
			MailSender mailSender = new MailSender(txtSmtpHost.getText(), txtSmtpUser.getText(), password,
					txtSmtpUser.getText() != null && txtSmtpUser.getText().length() > 0,
					chkOAuth.isSelected() ? 3 : 1);
			String to = joinLines(txtTo);
			String cc = joinLines(txtCC);
			String bcc = joinLines(txtBCC);
			mailSender.setPersonalName(txtSender.getText());
			mailSender.setFromAddress(txtSenderEmail.getText());
			try {
				mailSender.setDebug(false);
				ArrayList<Object> attachments;
				// The choice between attachments and plain sending depends only on the parsed list
				// size. A non-empty attachment area therefore always goes through
				// sendEmailWithAttachments.
				if ((attachments = getAttachmentFiles()).size() > 0) {
					mailSender.sendEmailWithAttachments(to, cc, bcc, txtSubject.getText(), txtBody.getText(),
							chkHtml.isSelected(), attachments);
				} else {
					mailSender.sendEmail(to, cc, bcc, txtSubject.getText(), txtBody.getText(), chkHtml.isSelected());
				}
				setStatus("");
				showMessage("Mail sent successfully");
			} catch (VelroniaException e) {
				String errorMessage = e.getMessage();
				// The error dialog is wrapped in ShowError so it can be queued onto the event
				// thread from this worker.
				Runnable runnable = new ShowError(this, errorMessage);
				if (SwingUtilities.isEventDispatchThread()) {
					runnable.run();
				} else {
					SwingUtilities.invokeLater(runnable);
				}
			}
			FileUtils.setWaitCursor(this, false);
			return;
		}

		// Third route: no host is given, so the joined recipient lists go to
		// buildMessageWithFailover with its first boolean set to true. Success is reported
		// whenever that call returns without a VelroniaException.
		setStatus("Sending email. Please wait...");
		String to = joinLines(txtTo);
		String cc = joinLines(txtCC);
		String bcc = joinLines(txtBCC);
		try {
			MailSender.buildMessageWithFailover("", txtBody.getText(), txtSubject.getText(), to, cc, bcc, txtSender.getText(),
					txtSenderEmail.getText(), chkHtml.isSelected(), true, false, null);
			setStatus("");
			showMessage("Mail sent successfully");
		} catch (VelroniaException e) {
			showMessage("Unable to send email. Detail error message is: \n\n" + e.getMessage());
		}
		setStatus("");
		FileUtils.setWaitCursor(this, false);
	}

	/**
	 * Holds a component and a message so an error dialog can be passed to
	 * SwingUtilities.invokeLater as a plain Runnable.
	 */
	static final class ShowError implements Runnable {

		private final Component component;
		private final String message;

		ShowError(Component component, String message) {
			this.component = component;
			this.message = message;
		}

		@Override
		public final void run() {
			FileUtils.showError(component, message);
		}
	}

	// Log Appender for SMTP logging.
	final class SmtpLogAppender extends AppenderSkeleton {

		SmtpLogAppender() {
		}

		@Override
		protected final void append(LoggingEvent event) {
			// Each conversation line gets a timestamp from FileUtils.formatDateTime. It is also
			// echoed to standard output before being appended to the SMTP Log tab on the event
			// thread.
			final String message = FileUtils.formatDateTime(System.currentTimeMillis()) + " - " + event.getMessage().toString();
			Runnable appendLog = new Runnable() {
				public void run() {
					System.out.println("Message = " + message);
					if (message == null) {
						txtSMTPLog.append("NULL " + FileUtils.lineSeparator);
					} else {
						txtSMTPLog.append(message + FileUtils.lineSeparator);
					}
				}
			};

			if (SwingUtilities.isEventDispatchThread()) {
				appendLog.run();
			} else {
				SwingUtilities.invokeLater(appendLog);
			}
		}

		@Override
		public final void close() {
			// Stub
		}

		/**
		 * Returning false tells log4j that no Layout is needed, because append builds its own text
		 * from the event message.
		 */
		@Override
		public final boolean requiresLayout() {
			return false;
		}
	}


}
