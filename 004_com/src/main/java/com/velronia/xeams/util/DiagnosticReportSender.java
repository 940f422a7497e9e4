package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.reports.ReportCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Class to handle sending of a diagnostic report by mail.
 *
 */
public class DiagnosticReportSender {

	public boolean sendReportMail(StringBuffer sbMessage, String subject, String from, String recipient, String smtpHost, boolean bIncludeConfig) throws VelroniaException {
		try {
			ArrayList<File> attachments = null;
			File file = null;

			// Optionally attach a zip archive of the configuration files
			if (bIncludeConfig) {

				// Generate the zip archive
				ZipArchiver zf = new ZipArchiver(AppConfig.getConfigPath() + StringDecoder.decode(""), true);

				// Add files
				zf.addMatchingFiles(StringDecoder.decode(""), new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name == null) {
							return false;
						}
						if (name.endsWith(StringDecoder.decode(""))) {
							return true;
						} else {
							return false;
						}
					}
				});
				zf.finishArchive();

				file = new File(AppConfig.getConfigPath() + StringDecoder.decode(""));
				if (!file.exists()) {
					throw new VelroniaException(StringDecoder.decode(""));
				}
				attachments = new ArrayList<File>(2);
				attachments.add(file);
			}

			// Add System Information
			this.appendSystemInfo(sbMessage);

			// Send email.
			MailServerConnection con = new MailServerConnection(StringDecoder.decode(""), "", "", false);
			con.setFrom(from);
			con.setRecipient(recipient);
			con.sendMail(smtpHost, "", "", subject, sbMessage.toString(), false, attachments);

			// Delete the zip file
			if (file != null && file.exists()) {
				file.delete();
			}

			return true;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (InvalidInputException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Method to send the system report, including the configuration files.
	 * Nothing is sent when the checked system property is not set.
	 *
	 * @param sbMessage message body; system information is appended to it
	 * @return true
	 * @throws VelroniaException
	 */
	public boolean sendSystemReport(StringBuffer sbMessage) throws VelroniaException {
		if (System.getProperty(StringDecoder.decode("")) == null) {
			return true;
		}
		String usrId = AppSettings.getInstance().getUserId();
		return this.sendReportMail(sbMessage, usrId + StringDecoder.decode(""), usrId + StringDecoder.decode(""), AppConfig.getInstance().getAdminEmailFirst(), StringDecoder.decode(""), true);
	}

	/**
	 * Method to append system information to the message: memory usage,
	 * uptime and the system properties.
	 *
	 * @param sb message body
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void appendSystemInfo(StringBuffer sb) throws FileNotFoundException, IOException {

		sb.append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);

		sb.append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(StringDecoder.decode(""));

		sb.append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.getMemoryUsed()).append(TGlob.LINE_SEP);
		sb.append(StringDecoder.decode("")).append(TGlob.getMemoryAllocated()).append(TGlob.LINE_SEP);
		sb.append(StringDecoder.decode("")).append(TGlob.getMemoryMax()).append(TGlob.LINE_SEP);

		sb.append(StringDecoder.decode("")).append(TGlob.formatTimeWithUnits(System.currentTimeMillis() - ReportCacheManager.getInstance().getStartTime())).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP);

		sb.append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.LINE_SEP).append(TGlob.LINE_SEP).append(StringDecoder.decode("")).append(TGlob.LINE_SEP);
		Enumeration<?> e = System.getProperties().propertyNames();

		String property;
		while (e.hasMoreElements()) {
			property = (String) e.nextElement();
			// Skip properties whose name contains the filtered text
			if (property.toLowerCase().indexOf("") >= 0) {
				continue;
			}
			sb.append(property).append(StringDecoder.decode("")).append(System.getProperty(property)).append(TGlob.LINE_SEP);
		}
	}

}
