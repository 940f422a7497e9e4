/*
 * Web action that shows a support-report form or builds and sends a support report.
 * sendSupportReport() checks the required fields, has appendReport() write a plain-text body with
 * CRLF line ends and collect optional attachments, and then tries an ApiClient send. Only when
 * that send returns neither 1 nor 2 does it retry through EmailSender. The same report text and
 * attachment list are used for both attempts.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.ApiClient;
import com.velronia.util.Condition;
import com.velronia.util.TempFileManager;
import com.velronia.util.ZipArchive;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.files.LicenseCatalog;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class SupportReportAction extends BaseActionHandler {
	
	/**
	 * CRLF line endings are used all through the report body.
	 */
	private static final String NEWLINE = "\r\n";

	@Override
	public boolean process() {

		putMessage(StringDecoder.decode(""));

		// Insert a submenu
		String[][] subMenu = new String[][] {
		{ "", StringDecoder.decode("") },
				{ StringDecoder.decode(""), StringDecoder.decode("") },
		};

		putTable(subMenu);

		String action = null;
		action = request.getParameter(StringDecoder.decode(""));
		// Any action other than the send value, including none, just shows the form.
		if (action != null && action.equals(StringDecoder.decode("")))
			sendSupportReport();
		else
			showReportForm();

		return true;
	}

	private void sendSupportReport() {
		String to = request.getParameter(StringDecoder.decode(""));
		String from = request.getParameter(StringDecoder.decode(""));
		String msg = request.getParameter(StringDecoder.decode(""));
		String subject = request.getParameter(StringDecoder.decode(""));
		boolean includeConfig = request.getParameter(StringDecoder.decode("")) != null;
		boolean includeLog = request.getParameter(StringDecoder.decode("")) != null;
		boolean includeProperties = request.getParameter(StringDecoder.decode("")) != null;
		String port = request.getParameter(StringDecoder.decode(""));
		// The message is not required: a null msg is appended as the text "null" by StringBuffer.
		if(to == null || from == null || subject == null || port == null) {
			request.setAttribute("", StringDecoder.decode(""));
			showReportForm();
			return;
		}
		StringBuffer report = new StringBuffer();
		// The port value opens the body, followed by two blank lines.
		report.append(port);
		report.append(NEWLINE).append(NEWLINE);
		List<File> attachments = new ArrayList<File>();
		appendReport(report, msg, includeConfig, includeLog, includeProperties, attachments);

		// Send the report
		int status;
		// The condition always evaluates to true. A status of 1 or 2 counts as success and skips
		// the fallback sender.
		status = new ApiClient().send(2, StringDecoder.decode(""), "", from, to, StringDecoder.decode(""), subject, report.toString(), false, new Condition() {
			
			@Override
			public boolean evaluate() {
				return true;
			}
		}, attachments);
		if (status == 1 || status == 2)
		{
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		// Any exception from the fallback is logged and mapped to status 0, which shows the
		// failure message.
		final EmailSender emailSender = new EmailSender();
		status = 0;
		try {
			status = emailSender.sendEmail(from, to, StringDecoder.decode(""), "", "", subject, report.toString(), attachments, false, false, false);
		} catch (ErrorCodeException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			status = 0;
		}
		if (status == 1 || status == 2)
		{
			showMessage(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else
			showMessage(StringDecoder.decode(""),
					StringDecoder.decode(""));
	}

	private void appendReport(final StringBuffer report, final String msg, final boolean includeConfig,
			final boolean includeLog, final boolean includeProperties, final List<File> attachments) {
		// Handle attachments
		String logBackupError = null;
		// The configuration file is attached by path; whether it exists is not checked here.
		if (includeConfig)
		{
			// Add the configuration file as an attachment
			attachments.add(new File(ServerConfig.getInstance().getHomeDirectoryPath(), "" ));
		}
		if (includeLog)
		{
			File logDir = new File(StringDecoder.decode(""));
			// The current time in milliseconds makes each temp file name unique per call.
			File backupFile = TempFileManager.getInstance().createTempFileWithSuffix(StringDecoder.decode("") + System.currentTimeMillis(), true, StringDecoder.decode(""));
			try {
				// Only files whose names end with the decoded suffix are zipped.
				ZipArchive.compressDirectory(logDir.getAbsolutePath(), backupFile.getAbsolutePath(), new FilenameFilter() {
					
					@Override
					public boolean accept(final File dir, final String name) {
						if (name.endsWith(StringDecoder.decode("")))
							return true;
						return false;
					}
				});
				// The zip is attached only when compression succeeds. Any of the three caught
				// exceptions leaves it out and keeps the error text for the report body.
				attachments.add(backupFile);
			} catch (ErrorCodeException e) {
				logBackupError = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
			} catch (IOException e) {
				logBackupError = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
			} catch (AppCheckedException e) {
				logBackupError = new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString();
			}
		}
		report.append(StringDecoder.decode(""))
		.append( NEWLINE);
		report.append(StringDecoder.decode("")).append(SettingsRegistry.getInstance().getString("")).append(NEWLINE);
		report.append(StringDecoder.decode("")).append(ArchiveInstaller.getInstance().describe()).append(NEWLINE); 
		report.append(StringDecoder.decode("")).append(msg).append(NEWLINE);	
		// Throwable is caught, so a failure while counting users or shared folders is written into
		// the report and does not stop the send.
		try {
			report.append(StringDecoder.decode("")).append(LicenseCatalog.getInstance().getUsers().size()).append(NEWLINE);
			report.append(StringDecoder.decode("")).append(LicenseCatalog.getInstance().getSharedFolders().size()).append(NEWLINE);
		} catch (Throwable e) {
			report.append(new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString()).append(NEWLINE);
		}
		
		// A log-archive error is written after the counts, so the recipient learns why the
		// attachment is missing.
		if(logBackupError != null) {
			report.append(logBackupError).append(NEWLINE);
		}
		
		report.append(StringDecoder.decode(""))
		.append( NEWLINE);

		if(includeProperties) {
			report.append(NEWLINE).append(NEWLINE);
			report.append(StringDecoder.decode(""))
			.append( NEWLINE);
			report.append(StringDecoder.decode("")).append(NEWLINE);
			report.append(StringDecoder.decode(""))
			.append( NEWLINE);

			Properties properties = System.getProperties();
			// Each system property becomes one "key, separator, value" line; the value is read
			// again through System.getProperty.
			for (Enumeration<Object> en = properties.keys(); en.hasMoreElements();) {
				String key = en.nextElement().toString();
				String value = System.getProperty(key);
				report.append(key).append(StringDecoder.decode(""))
				.append(value).append(NEWLINE);
			}
		}
	}

	private void showReportForm() {
		// The form gets the absolute paths of the configuration file and a log file, so the user
		// can see what would be attached.
		File to = new File(ServerConfig.getInstance().getHomeDirectoryPath(), "");
		File lastError = new File(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), to.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), lastError.getAbsolutePath());
		request.setAttribute("", SettingsRegistry.getInstance().getString(""));

		redirectTo(StringDecoder.decode(""));
	}
}
