package com.velronia.sradef.config;

import com.velronia.commons.util.config.XmlConfigWriter;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

/**
 * Configuration information that is used to for the watchdog module. This is saved and read from disk 
 */
public class WatchdogConfigAdapter {
	private static final String EMAIL_KEY = "nEmail";
	private static final String BOUNDARY_KEY = "boundary";
	private static final String ENABLED_KEY = "enabled";
	private static final String FQDN_KEY = "";
	private static final String PORT_KEY = "port";
	private static final String REPORT_KEY = "";
	private static final String VERIFICATION_DATE_KEY = "";

	private boolean boundary = true, enabled; 
	private String fqdn, notificationEmail, reportKey;
	private int port;
	private long lastVerificationDate;
	
	private boolean valid = false;

	/**
	 * Zero param constructor 
	 */
	public WatchdogConfigAdapter() {
		this.valid = inflate(); // First inflate
		if(this.valid) {
			return;
		}
		this.notificationEmail = "";
	}

	/**
	 * Reads the watchdog configuration from its config file
	 */
	protected boolean inflate() {
		final File f = getConfigFile();
		if (f.exists() == false) {
			return false;
		}
		final FileInputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (final FileNotFoundException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + f + StringDecoder.decode("") + ex.getMessage());
			return false;
		}
		
		final ConfigurationAdapter c = new ConfigurationAdapter(fis);
		if (c.hasDocument()) {
			this.boundary = c.getValueOrEmpty(BOUNDARY_KEY).equals(StringDecoder.decode(""));
			this.enabled = c.getValueOrEmpty(ENABLED_KEY).equals(StringDecoder.decode(""));
			this.fqdn = c.getValueOrEmpty(FQDN_KEY);
			this.lastVerificationDate = CommonUtil.toLong(c.getValueOrEmpty(VERIFICATION_DATE_KEY), 0);  // The verification date is the time when the verification was done 
			this.notificationEmail = c.getValueOrEmpty(EMAIL_KEY);
			this.port = CommonUtil.toInt(c.getValueOrEmpty(PORT_KEY), 0);
			this.reportKey = c.getValueOrEmpty(REPORT_KEY);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the enabled
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Sets the fqdn
	 */
	public void setFqdn(final String fqdn) {
		this.fqdn = fqdn;
	}
	
	/**
	 * Returns the port
	 */
	public int getPort() {
		return this.port;
	}
	
	/**
	 * Sets the notificationEmail
	 */
	public void setNotificationEmail(final String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}
	
	/**
	 * Sets the enabled
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Sets the port
	 */
	public void setPort(final int port) {
		this.port = port;
	}
	
	/**
	 * Sets the reportKey
	 */
	public void setReportKey(final String reportKey) {
		this.reportKey = reportKey;
	}
	
	/**
	 * Returns the configFile
	 */
	protected File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	/**
	 * Returns the notificationEmail
	 */
	public String getNotificationEmail() {
		return this.notificationEmail;
	}

	/**
	 * Sets the lastVerificationDate
	 */
	public void setLastVerificationDate(final long lastVerificationDate) {
		this.lastVerificationDate = lastVerificationDate;
	}
	
	/**
	 * Sets the boundary
	 */
	public void setBoundary(final boolean boundary) {
		this.boundary = boundary;
	}
	
	/**
	 * Returns the lastVerificationDate
	 */
	public long getLastVerificationDate() {
		return this.lastVerificationDate;
	}

	/**
	 * Returns the valid
	 */
	public boolean isValid() {
		return this.valid;
	}
	
	/**
	 * Returns the boundary
	 */
	public boolean isBoundary() {
		return this.boundary;
	}
	
	/**
	 * Returns the reportKey
	 */
	public String getReportKey() {
		return this.reportKey;
	}
	
	/**
	 * Saves this configuration to disk under the watchdog config file
	 */
	public boolean save() {
		final File f = getConfigFile();
		final XmlConfigWriter cw = new XmlConfigWriter(StringDecoder.decode(""));
		cw.addBooleanElement(BOUNDARY_KEY, this.boundary);
		cw.addBooleanElement(ENABLED_KEY, this.enabled);
		cw.addTextElement(FQDN_KEY, this.fqdn);
		cw.addLongElement(VERIFICATION_DATE_KEY, this.lastVerificationDate);
		cw.addTextElement(EMAIL_KEY, this.notificationEmail);
		cw.addLongElement(PORT_KEY, this.port);
		cw.addTextElement(REPORT_KEY, this.reportKey);
		return cw.savePretty(f);
	}
	
	/**
	 * Returns the fqdn
	 */
	public String getFqdn() {
		return this.fqdn;
	}
}
