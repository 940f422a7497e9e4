/*
 * Holds the watchdog settings (boundary and enabled flags, host name, last verification time,
 * notification email, port and report key), backed by an XML file in StaticConfig's config folder.
 * The file is read during construction by the field initializer that calls inflate, and written
 * back by save under the same keys. Setters change memory only; nothing persists until save is
 * called.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class WatchdogConfigAdapter {

	/**
	 * Defaults to true and keeps that value when no file is loaded.
	 */
	private boolean boundary = true;
	private boolean enabled;
	private static final String BOUNDARY_KEY = "boundary";

	private static final String ENABLED_KEY = "enabled";
	private static final String FQDN_KEY = "";
	private String fqdn;

	private long lastVerificationDate;

	private String notificationEmail;

	private static final String NOTIFICATION_EMAIL_KEY = "nEmail";
	private int port;
	private static final String REPORT_KEY_KEY = "";

	private static final String PORT_KEY = "port";
	private static final String LAST_VERIFICATION_DATE_KEY = "";
	private String reportKey;

	// Loaded while the instance is being constructed
	private boolean valid = inflate();

	public WatchdogConfigAdapter() {
		// When loading failed, notificationEmail is reset.
		if (!valid)
			notificationEmail = "";
	}

	/**
	 * Writes every field in a fixed order under a decoded root element to getConfigFile and
	 * returns what savePretty reports. The port is written with addLongElement, so the int is
	 * widened to long.
	 */
	public boolean save() {
		boolean ret = false;

		File file = getConfigFile();
		XmlWriter xw = new XmlWriter(StringDecoder.decode(""));

		xw.addBooleanElement(BOUNDARY_KEY, boundary);
		xw.addBooleanElement(ENABLED_KEY, enabled);
		xw.addTextElement(FQDN_KEY, fqdn);
		xw.addLongElement(LAST_VERIFICATION_DATE_KEY, lastVerificationDate);
		xw.addTextElement(NOTIFICATION_EMAIL_KEY, notificationEmail);
		xw.addLongElement(PORT_KEY, port);
		xw.addTextElement(REPORT_KEY_KEY, reportKey);

		ret = xw.savePretty(file);
		return ret;
	}

	public int getPort() {
		return port;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns false when the file is missing, cannot be opened, or XmlConfig reports it was not
	 * loaded; fields are assigned only in the loaded case. Booleans are true only for an exact
	 * match with a decoded value, and the numbers go through the FileUtil parsers with 0 as the
	 * default.
	 */
	protected boolean inflate() {
		File file = getConfigFile();
		if (!file.exists())
			return false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + file
					+ StringDecoder.decode("") + e.getMessage());
			return false;
		}
		XmlConfig xc = new XmlConfig(fis);

		if (xc.isLoaded()) {
			boundary = xc.getValue(BOUNDARY_KEY)
					.equals(StringDecoder.decode(""));
			enabled = xc.getValue(ENABLED_KEY)
					.equals(StringDecoder.decode(""));
			fqdn = xc.getValue(FQDN_KEY);
			lastVerificationDate = FileUtil
					.parseLong(xc.getValue(LAST_VERIFICATION_DATE_KEY), 0);
			notificationEmail = xc.getValue(NOTIFICATION_EMAIL_KEY);
			port = FileUtil.parseInt(xc.getValue(PORT_KEY),
					0);
			reportKey = xc.getValue(REPORT_KEY_KEY);
			return true;
		}

		return false;
	}

	public long getLastVerificationDate() {
		return lastVerificationDate;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	/**
	 * Returns true when the configuration file was loaded.
	 */
	public boolean isValid() {
		return valid;
	}

	public void setNotificationEmail(String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}

	public String getFqdn() {
		return fqdn;
	}

	/**
	 * Recomputed on each call from StaticConfig's folder, so changing the data folder property
	 * between load and save changes the file that is written.
	 */
	protected File getConfigFile() {
		return new File(StaticConfig.getInstance()
				.getConfigFolder(), StringDecoder.decode(""));
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setLastVerificationDate(long lastVerificationDate) {
		this.lastVerificationDate = lastVerificationDate;
	}

	public String getReportKey() {
		return reportKey;
	}

	public void setBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	public String getNotificationEmail() {
		return notificationEmail;
	}

	public boolean isBoundary() {
		return boundary;
	}

}
