/*
 * Sends a diagnostic report by mail, optionally attaching a zip of configuration files and
 * appending runtime details to the caller's buffer. sendReport builds the attachment, appends
 * system information, then tries MailTool and falls back to posting the form through
 * HttpFormPoster when MailTool fails with VelroniaException. The attachment is deleted after
 * either attempt, and I/O or input errors are rethrown as VelroniaException.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.HttpFormPoster;
import com.velronia.commons.util.ZipUtil;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.reports.ReportsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DiagnosticReporter {

	/**
	 * When the property is present, subject and recipient are the product name plus fixed
	 * suffixes, the first admin address from AppConfig is passed as adminEmail, and the config
	 * archive is attached.
	 */
	public boolean sendConfigReport(StringBuffer sb) throws VelroniaException {
		// Nothing is sent unless the property is set
		if (System.getProperty(unnamed.h.k("")) == null) {
			return true;
		}
		String pName = BrandingSettings.getInstance().getProductName();
		return sendReport(sb, pName + unnamed.h.k(""), pName + unnamed.h.k(""), AppConfig.getInstance().getAdminEmailFirst(), unnamed.h.k(""), true);
	}

	private void appendSystemInfo(StringBuffer sb) throws FileNotFoundException, IOException {
		
		boolean enabled = System.getProperty("", unnamed.h.k("")).equals(unnamed.h.k(""));
		if(!enabled) {
			return;
		}
		
		sb.append(unnamed.h.k("")).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);

		sb.append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(TGlob.LINE_SEP).append(unnamed.h.k(""));
		sb.append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(TGlob.getMemoryUsed()).append(TGlob.LINE_SEP);
		sb.append(unnamed.h.k("")).append(TGlob.getMemoryAllocated()).append(TGlob.LINE_SEP);
		sb.append(unnamed.h.k("")).append(TGlob.getMemoryMax()).append(TGlob.LINE_SEP);
		// Uptime is the current time minus the start time kept by ReportsManager, formatted with
		// units.
		sb.append(unnamed.h.k("")).append(TGlob.formatTimeWithUnits(System.currentTimeMillis() - ReportsManager.getInstance().getStartTime())).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);

		sb.append(unnamed.h.k("")).append(TGlob.LINE_SEP).append(unnamed.h.k("")).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);
		sb.append(unnamed.h.k("")).append(TGlob.LINE_SEP);
		Enumeration enm = System.getProperties().propertyNames();
		while (enm.hasMoreElements()) {
			String key = (String) enm.nextElement();
			if (key.toLowerCase().indexOf("") >= 0) {
				continue;
			}
			sb.append(key).append(unnamed.h.k("")).append(System.getProperty(key)).append(TGlob.LINE_SEP);
		}
		
	}

	/**
	 * Success is judged only by the trimmed reply matching a fixed literal, compared ignoring
	 * case; any other reply throws VelroniaException, so a failure here reaches the caller of
	 * sendReport.
	 */
	private void sendViaMailer(String localMailer, StringBuffer sb, String subject, String recipient, String adminEmail, String clientEmail, List<File> attachments) throws VelroniaException {
		String response = new HttpFormPoster().postForm(new StringBuilder(unnamed.h.k("")).append(localMailer).toString(), recipient, adminEmail, clientEmail, subject, sb.toString(), false, true, attachments);

		if (response.trim().equalsIgnoreCase(unnamed.h.k(""))) {
			return;
		}

		throw new VelroniaException(unnamed.h.k(""));
	}

	private void sendViaMailSender(String server, StringBuffer sb, String subject, String recipient, String adminEmail, String clientEmail, List<File> attachments) throws VelroniaException {
		MailTool m = new MailTool(server, "", "", false);
		m.setRecipient(recipient);
		m.setAdminEmail(adminEmail);
		m.send(clientEmail, "", "", subject, sb.toString(), false, attachments);
	}

	/**
	 * Returns true on every normal exit; each failure is thrown instead, so callers never see
	 * false from here.
	 */
	public boolean sendReport(StringBuffer sb, String subject, String recipient, String adminEmail, String clientEmail, boolean attachConfig) throws VelroniaException {
		try {

			List<File> attachments = null;
			File confFile = null;

			if (attachConfig) {

				ZipUtil zu = new ZipUtil(new StringBuilder(String.valueOf(AppConfig.getConfigPath())).append(unnamed.h.k("")).toString(), true);

				zu.addDirectory(unnamed.h.k(""), new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (name != null && name.endsWith(unnamed.h.k(""))) {
							return true;
						}
						return false;
					}
				});

				// The archive is finished before the file is checked for existence and attached,
				// and a missing file aborts the report before anything is sent.
				zu.finish();

				confFile = new File(new StringBuilder(String.valueOf(AppConfig.getConfigPath())).append(unnamed.h.k("")).toString());
				if (!confFile.exists()) {
					throw new VelroniaException(unnamed.h.k(""));
				}

				attachments = new ArrayList<File>(2);
				attachments.add(confFile);
			}

			// System details are appended to the caller's buffer, so the same buffer grows if it
			// is reused for another report.
			appendSystemInfo(sb);

			try {
				try {
					sendViaMailSender(unnamed.h.k(""), sb, subject, recipient, adminEmail, clientEmail, attachments);
				} catch (VelroniaException se) {
					// Fall back to the form poster if sending the mail fails
					sendViaMailer(unnamed.h.k(""), sb, subject, recipient, adminEmail, clientEmail, attachments);
				}
			} finally {
				// Runs whether or not sending worked, so the zip is not left under the
				// configuration path.
				if (confFile != null && confFile.exists()) {
					confFile.delete();
				}
			}

			return true;
		} catch (IOException ioe) {
			throw new VelroniaException(ioe.getMessage(), ioe);
		} catch (InvalidInputException iie) {
			throw new VelroniaException(iie.getMessage(), iie);
		}
	}
}
