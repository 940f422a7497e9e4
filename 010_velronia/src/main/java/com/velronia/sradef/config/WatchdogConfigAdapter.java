/*
 * Holds watchdog settings kept in a key-value file inside the StaticConfig config folder. The
 * constructor loads them with inflate and records in valid whether that worked. Setters change
 * only memory until save writes every field back to the same file, which both methods locate
 * through getConfigFile.
 */
package com.velronia.sradef.config;

import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.config.ConfigBuilder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class WatchdogConfigAdapter {

	/**
	 * inflate and save share these keys, so a saved file reads back under the same names.
	 */
	private static final String fqdnKey = "";
	private static final String lastVerificationDateKey = "";
	private static final String reportKeyKey = "";
	private static final String boundaryKey = "boundary";
	private static final String enabledKey = "enabled";
	private static final String notificationEmailKey = "nEmail";
	private static final String portKey = "port";

	/**
	 * Starts true and stays true when no file is loaded.
	 */
	private boolean boundary = true;
	private boolean enabled;
	private String fqdn;
	private String notificationEmail;
	private String reportKey;
	private long lastVerificationDate;
	private int port;
	private boolean valid;

	public WatchdogConfigAdapter() {
		// inflate is protected and called here, so a subclass override runs before that subclass's
		// own field initialisers.
		valid = inflate();
		if (!valid) {
			// After a failed load, the email is set to an empty string instead of null.
			notificationEmail = "";
		}
	}

	public boolean isBoundary() {
		return boundary;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isValid() {
		return valid;
	}

	public String getFqdn() {
		return fqdn;
	}

	public long getLastVerificationDate() {
		return lastVerificationDate;
	}

	public int getPort() {
		return port;
	}

	public String getReportKey() {
		return reportKey;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public void setLastVerificationDate(long lastVerificationDate) {
		this.lastVerificationDate = lastVerificationDate;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}

	public void setNotificationEmail(String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}

	public String getNotificationEmail() {
		return notificationEmail;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	protected boolean inflate() {

		File configFile = getConfigFile();
		if (!configFile.exists()) {
			return false;
		}

		FileInputStream f = null;
		try {
			f = new FileInputStream(configFile);
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + configFile
							+ StringDecoder.decode("")
							+ fnfe.getMessage());
			return false;
		}

		ConfigFile cf = new ConfigFile(f);

		if (!cf.isLoaded()) {
			return false;
		}

		// The flags are true only on an exact match with a decoded value; the numbers are parsed
		// with 0 passed as the fallback.
		boundary = cf.getValue(boundaryKey).equals(StringDecoder.decode(""));
		enabled = cf.getValue(enabledKey).equals(StringDecoder.decode(""));
		fqdn = cf.getValue(fqdnKey);
		lastVerificationDate = FileUtil.parseLong(cf.getValue(lastVerificationDateKey), 0);
		notificationEmail = cf.getValue(notificationEmailKey);
		port = FileUtil.parseInt(cf.getValue(portKey), 0);
		reportKey = cf.getValue(reportKeyKey);

		return true;
	}

	protected File getConfigFile() {
		// Goes through the StaticConfig singleton, so first use triggers its configuration load.
		File configFile = new File(StaticConfig.getInstance().getConfigFolder(),
				StringDecoder.decode(""));
		return configFile;
	}

	public boolean save() {

		File configFile = getConfigFile();

		ConfigBuilder cb = new ConfigBuilder(StringDecoder.decode(""));
		cb.addBoolean(boundaryKey, boundary);
		cb.addBoolean(enabledKey, enabled);
		cb.addElement(fqdnKey, fqdn);
		cb.addLong(lastVerificationDateKey, lastVerificationDate);
		cb.addElement(notificationEmailKey, notificationEmail);
		// port is an int written with addLong, and inflate reads it back with parseInt.
		cb.addLong(portKey, port);
		cb.addElement(reportKeyKey, reportKey);

		// Returns the result of savePretty; valid is not updated.
		return cb.savePretty(configFile);
	}

}
