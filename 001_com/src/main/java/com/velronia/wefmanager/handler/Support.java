/*
 * Handles a support page in two modes chosen by a form-return parameter: without it the form is
 * shown with the config and log folder paths, with it the submission is checked, a report is built
 * and sent. submitSupportRequest starts a StringBuffer with the user's description, then
 * appendSupportReport adds product, version, user and folder details and optional system
 * properties while adding files to a shared attachment list. Sending first tries
 * RemoteLicenseValidator and falls back to EmailSender only when that returns something other than
 * 1 or 2, with the same text and attachments.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AnonymousPolicy;
import com.velronia.commons.util.RemoteLicenseValidator;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/** This class collects configuration files, logs and environment details and sends them as a support request.
 *  
 *
 */

public class Support extends SynaManHandler {

	/**
	 * CRLF separator used after every report line.
	 */
	private static final String NEWLINE = "\r\n";

	@Override
	public boolean handle() {
		
		// Title and breadcrumbs are set on every request, before the mode is chosen.
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] {
				{"", "app" },
				{StringDecoder.decode(""), StringDecoder.decode("")}
		});
		
		String formReturn = request.getParameter(StringDecoder.decode(""));
		if ((formReturn != null) && (formReturn.equals(StringDecoder.decode("")))) {
			submitSupportRequest();
		} else {
			showSupportForm();
		}
		return true;
	}

	/**
	 * 
	 * Appends diagnostic details to the report and collects the files to attach.
	 * 
	 * @param sb
	 *            Contains the content that has been output so far
	 * @param from
	 * @param includeConfig
	 * @param includeLog
	 * @param includeSystemProperty
	 * @param attachments
	 */
	private void appendSupportReport(StringBuffer sb, String from, boolean includeConfig, boolean includeLog, boolean includeSystemProperty,
			List<File> attachments) {
		
		// Attachment
		if (includeConfig) {
			attachments.add(new File(StaticConfig.getInstance().getConfigFolder(), ""));
		}

		String zipError = null;
		// Zips only the files in the log folder whose names end with a fixed suffix into a
		// timestamped temp file; on success the zip joins the attachments, while any of the three
		// caught exceptions keeps its message for the report instead.
		if (includeLog) {
			File f = new File(StringDecoder.decode(""));
			File zipFile = TempFiles.getInstance().createTempFile(StringDecoder.decode("") + System.currentTimeMillis(), true,
					StringDecoder.decode(""));
			try {
				ZipUtil.zipDirectoryFiltered(f.getAbsolutePath(), zipFile.getAbsolutePath(), new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(StringDecoder.decode(""));
					}

				}

				);
				attachments.add(zipFile);
			} catch (VelroniaException e) {
				zipError = StringDecoder.decode("") + e.getMessage();
			} catch (IOException e) {
				zipError = StringDecoder.decode("") + e.getMessage();
			} catch (InvalidInputException e) {
				zipError = StringDecoder.decode("") + e.getMessage();
			}
		}

		// Header block; the fourth line carries the from argument, which submitSupportRequest
		// fills with the subject parameter.
		sb.append(StringDecoder.decode("")).append(NEWLINE);
		sb.append(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(NEWLINE);
		sb.append(StringDecoder.decode("")).append(VersionManager.getInstance().getFullVersion()).append(NEWLINE);
		sb.append(StringDecoder.decode("")).append(from).append(NEWLINE);

		// Catching Throwable lets a user-manager failure add one line naming the exception instead
		// of aborting the whole report.
		try {
			sb.append(StringDecoder.decode("")).append(UserManager.getInstance().getUsers().size()).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(UserManager.getInstance().getFolders().size()).append(NEWLINE);
		} catch (Throwable e) {
			sb.append(StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage()).append(NEWLINE);
		}

		// The zip error goes into the body, so the recipient sees why no log archive is attached.
		if (zipError != null) {
			sb.append(zipError).append(NEWLINE);
		}

		sb.append(StringDecoder.decode("")).append(NEWLINE);

		if (includeSystemProperty) {
			sb.append(NEWLINE).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(NEWLINE);
			sb.append(StringDecoder.decode("")).append(NEWLINE);

			// Walks the keys of the live system properties and reads each value back through
			// System.getProperty, writing one key-value line per property in Hashtable order.
			Properties properties = System.getProperties();
			Enumeration e = properties.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				String value = System.getProperty(key);
				sb.append(key).append(StringDecoder.decode("")).append(value).append(NEWLINE);
			}
		}
	}

	/**
	 * Also used to redisplay the form after a submission fails the required-field check.
	 */
	private void showSupportForm() {
		File configFolder = new File(StaticConfig.getInstance().getConfigFolder(), "");
		File logFolder = new File(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), configFolder.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), logFolder.getAbsolutePath());
		request.setAttribute("", AppConfig.getInstance().getStringValue(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void submitSupportRequest() {
		String senderName = request.getParameter(StringDecoder.decode(""));
		String from = request.getParameter("");
		String subject = request.getParameter("");
		String to = request.getParameter(StringDecoder.decode(""));
		boolean includeConfig = request.getParameter(StringDecoder.decode("")) != null;
		boolean includeLog = request.getParameter(StringDecoder.decode("")) != null;
		boolean includeSystemProperty = request.getParameter(StringDecoder.decode("")) != null;
		String description = request.getParameter(StringDecoder.decode(""));

		// Subject and the three checkboxes may be absent; the other four fields are required, and
		// a missing one sets a message attribute and redisplays the form without sending.
		if ((senderName == null) || (from == null) || (to == null) || (description == null)) {
			request.setAttribute("", StringDecoder.decode(""));
			showSupportForm();
			return;
		}

		StringBuffer sb = new StringBuffer();
		// The description comes first, followed by a blank line before the generated report.
		sb.append(description).append(NEWLINE).append(NEWLINE);
		List<File> attachments = new ArrayList<>();
		appendSupportReport(sb, subject, includeConfig, includeLog, includeSystemProperty, attachments);

		// Try the direct submission first; fall back to email if it fails
		final RemoteLicenseValidator obox = new RemoteLicenseValidator();
		// The anonymous policy always allows anonymous sending; a result of 1 or 2 counts as
		// success here and in the fallback.
		int intResult = obox.sendForEachRecipient(2, StringDecoder.decode(""), "", from, senderName, StringDecoder.decode(""),
				to, sb.toString(), false, new AnonymousPolicy() {
					@Override
					public boolean isAnonymousAllowed() {
						return true;
					}
		}

		, attachments);

		// Any other result triggers the email fallback with the same body and attachments.
		if (!((intResult == 1) || (intResult == 2))) {
			EmailSender mailer = new EmailSender();
			try {
				intResult =	mailer.sendMail(from, senderName, StringDecoder.decode(""), "", "", to,
										sb.toString(), attachments, false,
										false, false);

				if ((intResult == 1) || ( intResult ==  2)) {
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				} else {
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			} catch (VelroniaException e) {
				// A send exception is logged at level 40000 and answered with a failure message.
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
	}

}
