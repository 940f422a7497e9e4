package com.velronia.xeams.mta.fx;

import app.support.FileUtils;

import app.ui.FxUtils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.CertificateDetails;
import com.velronia.commons.util.net.smtp.SMTPClient;
import com.velronia.commons.util.net.smtp.SSLCertMonitor;
import com.velronia.commons.util.net.smtp.SSLCertMonitorRegistry;
import com.velronia.xeams.mta.EmailSender;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Controller class for the Email Sender JavaFX GUI based App.
 *
 */
public class EmailSenderController implements SSLCertMonitor, Initializable {

	@FXML private TextField txtSmtpServer;
	@FXML private TextField txtSmtpUser;
	@FXML private TextField txtSmtpPassword;
	@FXML private TextField txtSenderName;
	@FXML private TextField txtSenderEmail;
	@FXML private TextField txtSubject;
	@FXML private TextArea txtSMTPLog;
	@FXML private TextArea txtSSLLog;
	@FXML private TextArea txtErrorLog;
	@FXML private TextArea txtTO;
	@FXML private TextArea txtCC;
	@FXML private TextArea txtBCC;
	@FXML private TextArea txtLogs;
	@FXML private TextArea txtEmailContent;
	@FXML private ListView<File> lvAttachFiles;
	@FXML private CheckBox chkSendOneMail;
	@FXML private CheckBox chkSendHtml;
	@FXML private CheckBox chkOAuth;
	@FXML private Label lblStatus;
	@FXML private Button btnBrowse;
	@FXML private Button btnSendButton;
	
	private Scene theScene;
	
	/** Used to pick up where we left off **/
	public String filePath = "";
	/**
	 * Settings are stored under the package node of EmailSender, not this class.
	 */
	private Preferences pref = Preferences.userNodeForPackage(EmailSender.class);
	
	/**
	 * Attach files
	 * @param message
	 */
	private void attachFiles(MimeMessage message) {
	
		List<File> files = null;
		
		files = getAttachments();
		// With no attachments the message is left as built.
		if ( files == null || files.size() <= 0 ) {
			return;
		}
		
		MailSender dlg = new MailSender();
		try {
			dlg.attachFiles(message, txtEmailContent.getText(), files, chkSendHtml.isSelected());
		} catch (MessagingException e) {
			// A failed attach is only logged; the caller still sends the message.
			LoggingFW.log(40000, this, e.getMessage() );
		}
			
	}
	
	public void chooseFiles(ActionEvent e) {

		List<File> files;

		FileChooser fc = new FileChooser();
		File fp;
		
		// A stored folder that no longer exists is ignored and the chooser opens at its default
		// location.
		if ( filePath != null && !filePath.isEmpty() ) {
			fp = new File(filePath);
			if ( fp.exists() && fp.isDirectory() ) {
				fc.setInitialDirectory(fp);
			}
		}
		
		files = fc.showOpenMultipleDialog(null);
		if ( files != null ) {
			File f;
			for ( int i = 0; i < files.size(); i++ ) {
				f = files.get(i);
				lvAttachFiles.getItems().add(f);
			}
			// The folder of the first chosen file is reused by the next chooser and saved by
			// prefrencesSaving.
			filePath = files.get(0).getParent();
		}
	
	}

	/**
	 * Routes the SMTP conversation log to the SMTP log display area
	 */
	private void configureLogging() {

		LoggingFW.log(10000, EmailSenderController.this, "Adding new logger");
		// DEBUG lets every conversation line through. Additivity off keeps them out of parent
		// appenders. Each call adds another appender, so calling this twice would show every line
		// twice.
		Logger logger = Logger.getLogger("SMTP_OUTBOUND_CONVERSATION");
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new SmtpLogAppender());
		logger.setAdditivity(false);
	
	}
	
	/**
	 * Returns aggregated list of attachments
	 * @return
	 */
	private ArrayList<File> getAttachments() {

		// This is a snapshot copy, so later edits to the list view do not change it.
		ArrayList<File> arr = new ArrayList<>(10);
		
		arr.addAll(lvAttachFiles.getItems());
		
		return arr;
	}
	
	/**
	 * Initialize is always called in the event thread
	 */
	public void initialize(URL location, ResourceBundle resources) {

		String s;

		s = pref.get("txtSenderEmail", "");
		txtSenderEmail.setText(s);

		s = pref.get("txtSenderName", "");
		txtSenderName.setText(s);

		s = pref.get("txtSmtpServer", "");
		txtSmtpServer.setText(s);

		s = pref.get("txtSmtpUser", "");
		txtSmtpUser.setText(s);
		
		s = pref.get("txtSmtpPassword", "");
		txtSmtpPassword.setText(s);
		
		s = pref.get("Subject", "");
		txtSubject.setText(s);

		s = pref.get("To", "");
		txtTO.setText(s);
		s = pref.get("Cc", "");
		txtCC.setText(s);
		s = pref.get("Bcc", "");
		txtBCC.setText(s);
		
		chkSendHtml.setSelected(pref.getBoolean("html", false));
		chkOAuth.setSelected(pref.getBoolean("pOAuth", false));
		
		try {
			// If the saved message file is missing or unreadable, the content area stays empty.
			s = FileUtils.readFileAsString(lastMessageFile(), "UTF-8");
			txtEmailContent.setText(s);
		} catch (Throwable e) {
			// Ignore. It will be empty
		};
		filePath = pref.get("filepath", "");

		configureLogging();
		
		// Registering here is what makes registerSSLCertInfo receive certificate details during
		// sends.
		SSLCertMonitorRegistry.getInstance().addMonitor(this);
	}

	/**
	 * Return the file object for saving last email message.
	 * @return
	 */
	private File lastMessageFile() {
		
		// The file name is fixed in the temp folder, so every instance reads and overwrites the
		// same file.
		return new File(System.getProperty("java.io.tmpdir"), "es_lmsg.txt");
	}

	/**
	 * Append messages to the external log display area
	 * @param s
	 */
	private void logSMTPMessage(final String s) {
		
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				
				System.out.println("Message = " + s);
				if ( s == null) {
					txtSMTPLog.appendText("NULL " + FileUtils.lineSeparator);
				} else {
					txtSMTPLog.appendText(s + FileUtils.lineSeparator);
				}
			}
			
		};
			
	    // Text areas may only be changed on the FX thread. The log4j appender calls this from the
	    // sending thread, so the update is queued there.
	    if( Platform.isFxApplicationThread() ) {
			System.out.println(Thread.currentThread().getName());
	    	runner.run();
	    } else {
			System.out.println(Thread.currentThread().getName());
	    	Platform.runLater(runner);
	    }
	}

	/**
	 * Saves preferences at the end of life cycle
	 */
	public void prefrencesSaving() {

		String s = "";
		
		s = txtSenderEmail.getText();
		pref.put("txtSenderEmail", s);

		s = txtSenderName.getText();
		pref.put("txtSenderName", s);

		s = txtSmtpServer.getText();
		pref.put("txtSmtpServer", s);

		s = txtSmtpUser.getText();
		pref.put("txtSmtpUser", s);

		s = txtSmtpPassword.getText();
		pref.put("txtSmtpPassword", s);
		
		s = txtSubject.getText();
		pref.put("Subject", s);
		
		s = txtTO.getText();
		pref.put("To", s);
		s = txtCC.getText();
		pref.put("Cc", s);
		s = txtBCC.getText();
		pref.put("Bcc", s);

		pref.putBoolean("html", chkSendHtml.isSelected());
		pref.putBoolean("pOAuth", chkOAuth.isSelected());
		
		// Save last message
		FileUtils.writeFile(lastMessageFile(), txtEmailContent.getText(), "UTF-8");
		
		// An empty path is not saved, so the previously stored folder is kept.
		if ( filePath != null && !filePath.isEmpty() ) {
			pref.put("filepath", filePath);
		}

	}

	/**
	 * Receive SSL certificate details and record them in event thread.
	 */
	@Override
	public void registerSSLCertInfo(final String address, String emailAddress, final CertificateDetails details) {

		Runnable runner = new Runnable() {

			@Override
			public void run() {

				String domain = MailSender.extractDomain(address);
				txtSSLLog.appendText("SSL Certificate for: " + domain + FileUtils.lineSeparator);
				// Null details means the session did not use STARTTLS.
				if (details == null) {
					txtSSLLog.appendText("STARTTLS is not used" + FileUtils.lineSeparator);
				} else {
					txtSSLLog.appendText(details.toString() + FileUtils.lineSeparator);
					if ( details.getPeerName() != null ) {
						txtSSLLog.appendText("SSL Protocol: " + details.getPeerName() + ", Cipher: " + details.getPeerAddress() + FileUtils.lineSeparator);
					}
				}
				txtSSLLog.appendText("============================================================================" + FileUtils.lineSeparator);

			}

		};

		if (Platform.isFxApplicationThread()) {
			runner.run();
		} else {
			Platform.runLater(runner);
		}

	}
	
	/**
	 * Cause delays in between messages of same batch
	 * 
	 * @param theAddresses
	 * @param recipientType 1 for TO, 2 for CC, anything else for BCC
	 * @return An int array of two elements. First element holds success count and the other holds failure count
	 */
	private int[] sendEmailForOneType(String theAddresses, final int recipientType) {

		int count = 0;	// Counts the number of email addressed processed
		List<String> addresses;
		int successCount = 0;
		int failureCount = 0;

		LineNumberReader lnr = new LineNumberReader(new StringReader(theAddresses));	// String reader never throws exception but we are being Java nerd.
		String line;

		try {
			// Each non-blank line becomes one separate message. Blank lines are skipped and not
			// counted.
			while ( (line = lnr.readLine() ) != null) {
				if ( line.trim().isEmpty() ) {
					continue;
				}
				// The count includes invalid lines and restarts for each of TO, CC and BCC. With
				// 12 TO lines, lines 11 and 12 each wait 15 s, 30 s in total.
				count++;

				// Sleep for 15 seconds before each message once the first 10 have been processed
				if ( count > 10 ) {
					// Setting this system property disables the delay
					if ( System.getProperty("enable.spam.prevention") == null ) {
						FileUtils.sleep(15 * 1000);
					}
				}

				// Validate email address
				try {
					// This rejects a line with no "@" (-1) or one starting with "@" (0).
					if ( line.indexOf("@") <= 0 ) {
						
						updateLog("FAILURE: " + line);
						LoggingFW.log(30000, EmailSenderController.this, "Invalid email address: " + line );
						txtErrorLog.appendText("Invalid email address: " + line + "\r\n");
						failureCount++;
						continue;
					}
					// One line may hold several recipients. If any of them fails to parse, the
					// whole line is a failure.
					addresses = SMTPClient.parseRecipients(line);
					for ( String address:addresses ) {
						new javax.mail.internet.InternetAddress(address);
					}
				} catch (javax.mail.internet.AddressException e) {
					LoggingFW.log(30000, EmailSenderController.this, "Invalid email address: " + line );
					updateLog("FAILURE: " + line);
					txtErrorLog.appendText(e.getMessage() + "\r\n");
					failureCount++;
					continue;
				}
				
				String to = "";
				String cc = "";
				String bcc = "";
				// The trimmed line goes into exactly one header; the other two stay empty.
				if ( recipientType == 1 ) {
					to = line.trim();
				} else if ( recipientType == 2 ) {
					cc = line.trim();
				} else {
					bcc = line.trim();
				}
				
				try {
					MimeMessage message = MailSender.buildMessageWithFailover("", txtEmailContent.getText(), txtSubject.getText(), to, cc, bcc, txtSenderName.getText(), txtSenderEmail.getText(), chkSendHtml.isSelected(), false, false, null);
					attachFiles(message);
					
					String user = txtSmtpUser.getText();

					String pass;
					if ( chkOAuth.isSelected() ) {
						// With OAuth, the password field holds an access token, passed with this
						// prefix in place of a password.
						pass = "OAAccessToken:" + txtSmtpPassword.getText();
					} else {
						pass = txtSmtpPassword.getText();
					}
					
					byte[] rawBytes = MailSender.toByteArray(message);
					if ( rawBytes == null ) {
						LoggingFW.log(40000, this, "Internal error. Unable to get raw bytes for prepared message" );
						updateLog("FAILURE: " + line);
						txtErrorLog.appendText("Internal error. Unable to get raw bytes for prepared message\r\n");
						failureCount++;
					} else {
						MailMessage mm = new MailMessage(rawBytes);
						// A blank server field is passed to sendViaHeaderRoute as null.
						if ( txtSmtpServer.getText() == null || txtSmtpServer.getText().trim().length() == 0 ) {
							MailSender.sendViaHeaderRoute(null, mm, to, txtSenderEmail.getText(), user, pass);
						} else {
							MailSender.sendViaHeaderRoute(txtSmtpServer.getText(), mm, to, txtSenderEmail.getText(), user, pass);
						}
						// Success is counted only when sendViaHeaderRoute returns without a
						// VelroniaException.
						showStatus("Sending message to: " + line);
						updateLog("SUCCESS: " + line);
						successCount++;
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, EmailSenderController.this, e.getMessage() );
					updateLog("FAILURE: " + line);
					txtErrorLog.appendText(e.getMessage() + "\r\n");
					failureCount++;
				}
			}

		} catch (IOException e) {
			// Ignore. Because source is a string reader, an IOException is impossible!
		}

		// Element 0 is the success count, element 1 the failure count.
		int[] results = new int[2];
		results[0] = successCount;
		results[1] = failureCount;
		return results;

	}

	/**
	 * Sends message individually one at a time. This is a blocking call and should be used only in new Thread
	 */
	private void sendIndividualMessage() {
		
		showStatus("Sending email. Please wait...");

		// TO, CC and BCC are sent one after another on this same thread, each line as its own
		// message.
		int[] toResults = sendEmailForOneType(txtTO.getText(), 1);
		int[] ccResults = sendEmailForOneType(txtCC.getText(), 2);
		int[] bccResults = sendEmailForOneType(txtBCC.getText(), 3);

		int success = toResults[0] + ccResults[0] + bccResults[0];
		int failure = toResults[1] + ccResults[1] + bccResults[1];

		// This clears the busy cursor that sendMessageMT set before starting the thread.
		FxUtils.setBusyCursor(theScene, false);
		showMessage( success + " email(s) sent successfully. " + failure + " failed.");

	}

	/**
	 * Logs class loader details, shows the busy cursor and sends the messages
	 * on a new background thread.
	 */
	public void sendMessageMT(ActionEvent e) {
		
		// Logs class loaders for diagnostics only. A failure here is logged and does not stop the
		// send.
		LoggingFW.log(10000, this, "Current class loader: " +  EmailSenderController.this.getClass().getClassLoader().hashCode()); 
		LoggingFW.log(10000, this, "Message class loader: " +  Message.class.getClassLoader().hashCode()); 
		try {
			javax.activation.MimeType aT = new javax.activation.MimeType();
			LoggingFW.log(10000, this, "aT class loader: " +  aT.getClass().getClassLoader()); 
			javax.activation.DataHandler aD = new javax.activation.DataHandler(new URL("http://someInvalidDomain.com") );
			LoggingFW.log(10000, this, "aD class loader: " +  aD.getClass().getClassLoader()); 
			
		} catch ( Throwable e1) {
			LoggingFW.log(40000, this, "DeeperError: " + e1.getMessage()); 
		}
		// The send runs off the FX thread so the UI stays responsive during SMTP sessions and the
		// 15 s delays.
		Runnable runner = new Runnable() {

			@Override
			public void run() {
	
				/**
				 * Setting context class loader in all the other threads
				 */
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				// Sets the thread's context class loader to the loader of this class, so mail and
				// activation lookups on this thread resolve through it.
				sendIndividualMessage();
				
			}
			
		};
		
		// The busy cursor is set before the thread starts; sendIndividualMessage clears it when
		// done.
		FxUtils.setBusyCursor(theScene, true);
		new Thread(runner).start();
		
	}
	
	/**
	 * Set the scene object. Needed for setting busy cursor
	 * @param scene
	 */
	public void setTheScene(Scene scene) {
		this.theScene = scene;
	}
	
	/**
	 * Presents an information message to the user.
	 * @param message an non-empty message.
	 */
	private void showMessage(String message) {
		FxUtils.showInformation("Information", message);
	}

	/**
	 * Show status message to the end user.
	 * @param theStatus
	 */
	private void showStatus(final String theStatus) {
		
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				lblStatus.setText(theStatus);
			}
			
		};
		
		if ( Platform.isFxApplicationThread() ) {
			runner.run();
		} else {
			Platform.runLater(runner);
		}
		
	}
	
	/**
	 * Update the log message for email delivery status. This method can be called from any thread.
	 * @param message
	 */
	private void updateLog(final String message) {

		Runnable runner = new Runnable() {

			@Override
			public void run() {
				txtLogs.appendText(message + FileUtils.lineSeparator);
			}
			
		};
		
		if ( Platform.isFxApplicationThread() ) {
			runner.run();
		} else {
			Platform.runLater(runner);
		}
		
	}
	
	/**
	 * SMTP conversation logger appender
	 *
	 */
	final class SmtpLogAppender extends AppenderSkeleton {


		/* 
		 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
		 */
		@Override
		protected final void append(LoggingEvent event) {

			// Each log4j event becomes one timestamped line in the SMTP log.
			logSMTPMessage(FileUtils.formatDateTime(System.currentTimeMillis()) + " - " + event.getMessage().toString() );
			
		}

		/* 
		 * @see org.apache.log4j.Appender#close()
		 */
		@Override
		public final void close() {
		}

		/* 
		 * @see org.apache.log4j.Appender#requiresLayout()
		 */
		@Override
		public final boolean requiresLayout() {
			// No layout is needed because append formats the line itself.
			return false;
		}

	}

	
}
