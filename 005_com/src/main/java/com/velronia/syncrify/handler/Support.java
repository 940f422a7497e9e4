/*
 * Runs a support contact page: it either renders the form or, on submission, checks the fields,
 * builds a message body with version data and optional JVM properties, and mails it with optional
 * config and log attachments. Form field names are not fixed. createVarNamesInSession registers a
 * session name for each key constant, and sendSupportEmail reads every parameter through
 * getVarNameFromSession, so a submission is looked up by the names registered when the form was
 * shown. Both a failed check and a failed delivery put an error text in a request attribute and
 * fall back to showAdminForm.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.util.AdminNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class Support extends SyncrifyHandler {

	/**
	 * Each of these keys is passed to createVarNameInSession when the form is built and to
	 * getVarNameFromSession when it is read back.
	 */
	private static final String EMAIL_KEY = "ins_Email";
	private static final String BLANK_VALUE = "";
	private static final String LOG_KEY = "ins_SendLog";
	private static final String BLANK_NAME = "";
	private static final String CONFIG_KEY = "ins_SendConfig";
	private static final String ENV_KEY = "ins_SendEnv";
	private static final String SUBJECT_KEY = "ins_Subject";

	/**
	 * Registers the field names before the JSP renders. The admin address reaches the page in
	 * every case except one: when the action matches one decoded value and a further parameter is
	 * absent.
	 */
	private void showAdminForm() {

		final String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		final String action = request.getParameter(StringDecoder.xorDecode(""));
		
		createVarNamesInSession();
		
		if (action.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			if (request.getParameter(StringDecoder.xorDecode("")) != null)
				request.setAttribute("adminEmail", adminEmail);	
		}else {
			request.setAttribute("adminEmail", adminEmail);
		}
		
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	private void sendSupportEmail() {

		// The three options count as chosen merely by being present, whatever value they carry.
		final boolean sendConfig = request.getParameter(getVarNameFromSession(CONFIG_KEY)) != null;
		final boolean sendLog = request.getParameter(getVarNameFromSession(LOG_KEY)) != null;
		final boolean sendEnv = request.getParameter(getVarNameFromSession(ENV_KEY)) != null;
		
		final String msg = request.getParameter(getVarNameFromSession(BLANK_VALUE));
		final String subject = request.getParameter(getVarNameFromSession(SUBJECT_KEY));
		final String name = request.getParameter(getVarNameFromSession(BLANK_NAME));	// reporter's name 
		final String email = request.getParameter(getVarNameFromSession(EMAIL_KEY));	// reporter's email
		
		// Errors accumulate so a single reply reports every failed check. The checks are a blank
		// or whitespace-only message, the same for the subject, and an email that is missing or
		// rejected by EmailAddressUtil; the name is not checked.
		StringBuffer errors = new StringBuffer();
		if (msg == null || msg.trim().length() == 0) errors.append(StringDecoder.xorDecode(""));
		if (subject == null || subject.trim().length() == 0) errors.append(StringDecoder.xorDecode(""));
		if (email == null || !EmailAddressUtil.isValid(email)) errors.append(StringDecoder.xorDecode(""));
		
		// Any error returns the user to the form with the combined text, and nothing is mailed.
		if (errors.length() > 0){
			request.setAttribute(StringDecoder.xorDecode(""), errors.toString());
			showAdminForm();
			return;
		}
		
		final String NEW_LINE = "\r\n";
		StringBuffer buff = new StringBuffer();
		
		// The body opens with the user's message and a blank line, followed by the configured
		// value and the full version from VersionManager.
		buff.append(msg).append(NEW_LINE).append(NEW_LINE);
		buff.append(StringDecoder.xorDecode("")).append(NEW_LINE);
		buff.append(StringDecoder.xorDecode("")).append(AppConfig.getInstance().getStringValue("")).append(NEW_LINE);
		buff.append(StringDecoder.xorDecode("")).append(VersionManager.getInstance().getFullVersion()).append(NEW_LINE);
		buff.append(StringDecoder.xorDecode("")).append(NEW_LINE);
		
		// When asked for, every JVM system property is appended as one line: key, a decoded
		// separator, then value.
		if (sendEnv){
			
			buff.append(NEW_LINE).append(NEW_LINE);
			buff.append(StringDecoder.xorDecode("")).append(NEW_LINE);
			buff.append(StringDecoder.xorDecode("")).append(NEW_LINE);
			buff.append(StringDecoder.xorDecode("")).append(NEW_LINE);
			final Properties pr = System.getProperties();
			final Enumeration keys = pr.keys();
			for (Enumeration iter = keys; iter.hasMoreElements();) {
				final String key = iter.nextElement().toString();
				final String val = System.getProperty(key);
				buff.append(key).append(StringDecoder.xorDecode("")).append(val).append(NEW_LINE);
			}
		}
		
		// The list stays null unless at least one file is requested. The config attachment is
		// AppConfig.xml in the config folder; the log path is joined onto the data folder.
		String emailFrom = StringDecoder.xorDecode("");
		List attachments = null;
		if (sendConfig || sendLog){
			attachments = new ArrayList();
			if (sendConfig) 
				attachments.add(new File(StaticConfig.getInstance().getConfigFolder() + CommonUtil.FILE_SEPARATOR + "AppConfig.xml"));
			if (sendLog) 
				attachments.add(new File(StaticConfig.getInstance().getDataFolder() + StringDecoder.xorDecode("")));
		}
		
		try {
			AdminNotifier an = new AdminNotifier();
			// The user's address and name go first, as the sender details, along with the subject,
			// message and attachments.
			an.deliver(email, name, emailFrom, "", "", subject, msg, attachments, false, true, true);
			// Success is reported through displayError with decoded texts. A VelroniaException is
			// logged at level 40000, and its message is shown on the re-rendered form.
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + e.getMessage());
			showAdminForm();
		}
	}

	@Override
	protected void dealWithIt() {

		String action = null;
		
		if ((action = request.getParameter(StringDecoder.xorDecode(""))) != null && action.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			sendSupportEmail();
			return;
		}
		
		if (action != null && action.equalsIgnoreCase(StringDecoder.xorDecode(""))){
			dispatchToJsp(StringDecoder.xorDecode(""));
			return;
		}

		showAdminForm();
	}

	/**
	 * Must run before the form is rendered so that each key has a session name; showAdminForm
	 * calls it on every display.
	 */
	protected void createVarNamesInSession() {
		createVarNameInSession(SUBJECT_KEY);
		createVarNameInSession(BLANK_VALUE);
		createVarNameInSession(BLANK_NAME);
		createVarNameInSession(EMAIL_KEY);
		createVarNameInSession(CONFIG_KEY);
		createVarNameInSession(LOG_KEY);
		createVarNameInSession(ENV_KEY);
	}
}
