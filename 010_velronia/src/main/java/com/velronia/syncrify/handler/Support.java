/*
 * Shows a support form and, when asked, emails a support request built from its fields. Before the
 * form is dispatched, the handler registers its logical field keys in the session; the send path
 * reads each submitted value back through those session names, so a send works only in a session
 * that showed the form first. Sending checks the body, subject and recipient, adds the text and
 * version details to the message and may add system properties, then attaches the config file
 * and/or a log file. Any validation or mail failure sets an error attribute and shows the form
 * again.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.util.MailSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * A request from client for support of some sort 
 *
 */
public class Support extends SyncrifyHandler {
	
	/**
	 * Logical keys, not literal form field names: each is registered in the session and resolved
	 * through getVarNameFromSession when the form is read.
	 */
	private final static String sendEnvParam = "ins_SendEnv";
	private final static String emailParam = "ins_Email";
	private final static String subjectParam = "ins_Subject";
	private final static String sendLogParam = "ins_SendLog";
	private final static String blankParamA = "";
	private final static String blankParamB = "";
	private final static String sendConfigParam = "ins_SendConfig";
	
	/**
	 * Show a form to collect email id of user and note that they want to send
	 */
	private void showAdminEmailForm() {
		// The configured admin address, which may be put into the form below.
		String email = AppConfig.getInstance().getStringValue("adminEmail");

		String nullField = request.getParameter(StringDecoder.decode(""));
		
		// Registering the names on every display keeps the session mapping in place for the next
		// submit, including after a failed send returns here.
		createVarNamesInSession();

		// In the first branch the address is filled in only when a further parameter is present;
		// in the other branch it is always filled in.
		if (nullField.equalsIgnoreCase(StringDecoder.decode(""))) {
			// Pre-fill the admin email only when the additional parameter was sent
			if ( request.getParameter(StringDecoder.decode("")) != null) {
				request.setAttribute("adminEmail", email);
			}
		} else {
			request.setAttribute("adminEmail", email);			
		}
		
		dispatchToJsp( StringDecoder.decode("") );
	}
	
	@Override
	protected void dealWithIt() {
		
		// The action parameter chooses send, a plain page dispatch, or, when it is absent or
		// unmatched, the form.
		String action = request.getParameter( StringDecoder.decode("") );
		if (action != null && action.equalsIgnoreCase( StringDecoder.decode("") )) {
			sendSupportEmail();
		} else if (action != null && action.equalsIgnoreCase( StringDecoder.decode("") ) ) {
			dispatchToJsp( StringDecoder.decode("") );
		} else {
			showAdminEmailForm();
		}
	}

	/**
	 * The same seven keys must be registered here that sendSupportEmail resolves; a key missing
	 * here cannot be read back on submit.
	 */
	protected void createVarNamesInSession() {
		createVarNameInSession(subjectParam);
		createVarNameInSession(blankParamA);
		createVarNameInSession(blankParamB);
		createVarNameInSession(emailParam);
		createVarNameInSession(sendConfigParam);
		createVarNameInSession(sendLogParam);
		createVarNameInSession(sendEnvParam);
	}
	
	/**
	 * Go through the list of parameters from form and send email to admin
	 */
	private void sendSupportEmail() {
		
		// The three options are checkboxes: any submitted value, even an empty one, counts as
		// selected.
		boolean fSendConfig = request.getParameter( getVarNameFromSession(sendConfigParam) ) != null;
		boolean fSendLog = request.getParameter( getVarNameFromSession(sendLogParam) ) != null;
		boolean fSendEnv = request.getParameter( getVarNameFromSession(sendEnvParam) ) != null;
		String body = request.getParameter( getVarNameFromSession(blankParamA) );
		String subject = request.getParameter( getVarNameFromSession(subjectParam) );
		String from = request.getParameter( getVarNameFromSession(blankParamB) );
		String to = request.getParameter( getVarNameFromSession(emailParam) );

		// Every failed check appends its own message, so one submit can report several problems at
		// once.
		StringBuffer errMessage = new StringBuffer();
		
		if (body == null || body.trim().length() == 0) {
			errMessage.append(StringDecoder.decode(""));
		}
		
		if (subject == null || subject.trim().length() == 0) {
			errMessage.append(StringDecoder.decode(""));
		}
		
		// A null recipient is rejected before Mailer.isValidEmail is called.
		if (to == null || !Mailer.isValidEmail(to)) {
			errMessage.append(StringDecoder.decode(""));
		}
		
		// Did we find any errors from above -- if so then back to user
		if (errMessage.length() > 0) {
			// Because of the early return, nothing is composed or sent when any check failed.
			request.setAttribute( StringDecoder.decode("") , errMessage.toString() );
			showAdminEmailForm();
			return;
		}

		// CRLF separates every line of the plain-text body.
		String newLineTF = "\r\n";
		StringBuffer msg = new StringBuffer();
		msg.append(body).append(newLineTF).append(newLineTF);
		msg.append(StringDecoder.decode(""))
			.append(newLineTF);
		msg.append(StringDecoder.decode(""))
			.append(AppConfig.getInstance().getStringValue(""))
			.append(newLineTF);
		msg.append(StringDecoder.decode(""))
			.append( VersionManager.getInstance().getFullVersion())  
			.append(newLineTF);
		msg.append(StringDecoder.decode(""))
			.append(newLineTF);

		if (fSendEnv) {
			msg.append(newLineTF).append(newLineTF);
			msg.append(StringDecoder.decode(""))
				.append(newLineTF);
			msg.append(StringDecoder.decode(""))
				.append(newLineTF);
			msg.append(StringDecoder.decode(""))
				.append(newLineTF);

			String property;
			Properties properties = System.getProperties();
			// Each system property becomes one line: its key, a separator, then the value looked
			// up again by that key.
			for (Enumeration<?> enumeration = properties.keys(); enumeration.hasMoreElements();) {
				property = enumeration.nextElement().toString() ;
				msg.append(property).append(StringDecoder.decode("")).append(System.getProperty(property)).append(newLineTF);
			}
		}
		
		String fromName = StringDecoder.decode("");
		// Collect attachments
		List<File> attachments = null;
		
		// Attachments stays null when neither option is chosen; otherwise the list holds one or
		// two files.
		if (fSendConfig || fSendLog) {
			
			attachments = new ArrayList<File>();
			// If selected to send config, then add config attachment
			if (fSendConfig) {
				attachments.add(new File(StaticConfig.getInstance().getConfigFolder() + FileUtil.FILE_SEPARATOR + "AppConfig.xml"));
			}
		
			if (fSendLog) {
				attachments.add(new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.decode("")));
			}
		}
		
		try {
			// On success, displayError is used to show the outcome page.
			new MailSender().sendMail(to, from, fromName, "" , "", subject, msg.toString(), attachments, false, true, true);
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (VelroniaException ex) {
			// A failed send is logged, and the exception message is added to the error attribute
			// before the form is shown again.
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + ex.getMessage());
			request.setAttribute(StringDecoder.decode("") , 
					StringDecoder.decode("") + ex.getMessage());
			showAdminEmailForm();
		}

	}
}
