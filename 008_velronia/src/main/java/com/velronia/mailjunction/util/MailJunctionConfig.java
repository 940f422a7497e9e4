package com.velronia.mailjunction.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * This class is a wrapper for configuration information
 * 
 */
public class MailJunctionConfig {
	private String adminEmail;
	private String archiveDays;
	private String assignEmail;
	private boolean autoUpdate;
	private String dailySummaryReportPath;
	private String emailLocation;
	private boolean emailStatusNotification;
	private String htmlAssignEmailReportPath;
	private String indexFileLocation;
	private int localSmtpServerPort;
	private int recordsPerPage;
	private String servicePath;
	private static MailJunctionConfig singleton;
	private String smtpServer;
	private String smtpServerPassword;
	private String smtpServerUser;
	private String vmParams;
	private String vmPath;
	private int webServerPort;

	/**
	 * The private constructor. (since this is SINGLETON) Initiates the value
	 * objects with Default values
	 */
	private MailJunctionConfig(boolean readConfig) {
		// Defaults are set before the file is read, so any value the adapter's setters assign
		// replaces them. Fields with no default stay null until the read fills them.
		emailLocation = "cachedMessages";
		htmlAssignEmailReportPath = "config/UserAssignment.html";
		dailySummaryReportPath = "reports";
		autoUpdate = false;
		this.emailStatusNotification = false;
		this.adminEmail = "";
		// With false, only the defaults above are applied and no file is touched.
		if (readConfig) {
			MailJunctionConfigAdapter sma = new MailJunctionConfigAdapter();
			if (!sma.readMailJunctionConfig(this)) {
				LoggingFW
						.log(50000, this,
								"Could not read Mail Junctions's configuration file. Server will now exit");
				// An unreadable file ends the process with exit status 0 from inside getInstance,
				// so the caller never receives an instance.
				System.exit(0);
			}
		}
	}

	public String getAdminEmail() {
		return this.adminEmail;
	}

	public String getArchiveDays() {
		return this.archiveDays;
	}

	public String getAssignEmail() {
		return this.assignEmail;
	}

	public boolean getAutoUpdate() {
		return this.autoUpdate;
	}

	public String getDailySummaryReportPath() {
		// This getter also creates the directory when it is missing. File.mkdir creates only the
		// last path segment, so the path is still returned when a parent is missing.
		File fol = new File(this.dailySummaryReportPath);
		if (!fol.exists()) {
			fol.mkdir();
		}

		return this.dailySummaryReportPath;
	}

	/**
	 * @return Returns the emailLocation.
	 */
	public String getEmailLocation() {
		// Each call checks for the directory and creates it when absent, which also happens while
		// the configuration is being saved.
		File fol = new File(this.emailLocation);
		if (!fol.exists()) {
			fol.mkdir();
		}

		return this.emailLocation;
	}

	public boolean getEmailStatusNotification() {
		return this.emailStatusNotification;
	}

	public String getHtmlAssignEmailReportPath() {
		return this.htmlAssignEmailReportPath;
	}

	/**
	 * Returns the Indexing File location
	 * 
	 * @return
	 */
	public String getIndexFileLocation() {
		return this.indexFileLocation;
	}

	/**
	 * Returns the instance of MailJunction configuration
	 * 
	 * @return
	 */
	public synchronized static MailJunctionConfig getInstance() {
		// The method is synchronized, so concurrent first calls build only one instance. The first
		// call reads the file and may exit the process.
		if (singleton == null) {
			singleton = new MailJunctionConfig(true);
		}
		return singleton;
	}

	/**
	 * @return Returns the localSmtpServerPort.
	 */
	public int getLocalSmtpServerPort() {
		return this.localSmtpServerPort;
	}

	/**
	 * @return Returns the recordsPerPage.
	 */
	public int getRecordsPerPage() {
		return this.recordsPerPage;
	}

	public String getServicePath() {
		return this.servicePath;
	}

	/**
	 * @return Returns the smtpServer.
	 */
	public String getSmtpServer() {
		return this.smtpServer;
	}

	/**
	 * @return Returns the smtpServerPassword.
	 */
	public String getSmtpServerPassword() {
		return this.smtpServerPassword;
	}

	/**
	 * @return Returns the smtpServerUser.
	 */
	public String getSmtpServerUser() {
		return this.smtpServerUser;
	}

	/**
	 * @return Returns the vmParams.
	 */
	public String getVmParams() {

		// ---------------------------------------------------------------------
		// When no VM parameters are configured, fall back to defaults that
		// cap the JVM heap at 256MB and set the logging configuration file.
		// ---------------------------------------------------------------------

		if (this.vmParams == null || this.vmParams.trim().length() == 0) {
			// The default is stored back into the field, so a later saveConfig writes it to the
			// file.
			this.vmParams = "-Xmx256m -DLoggingConfigFile=logconfig.xml";
		}

		return this.vmParams;
	}

	/**
	 * @return Returns the vmPath.
	 */
	public String getVmPath() {
		return this.vmPath;
	}

	/**
	 * @return Returns the webServerPort.
	 */
	public int getWebServerPort() {
		return this.webServerPort;
	}

	public boolean refresh() {
		MailJunctionConfigAdapter sma = new MailJunctionConfigAdapter();
		// This reads into the existing instance. Unlike the constructor it only returns false on
		// failure, and setters that ran before a failure keep their new values.
		if (!sma.readMailJunctionConfig(this)) {
			return false;
		}
		return true;
	}

	public boolean saveConfig() {
		MailJunctionConfigAdapter sma = new MailJunctionConfigAdapter();
		// The current field values are written. Getters called during saving can create the email
		// and report directories.
		return sma.saveMailJunctionConfig(this);
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	/**
	 * @param archiveDays
	 */
	public void setArchiveDays(String archiveDays) {
		this.archiveDays = archiveDays;
	}

	public void setAssignEmail(String assignEmail) {
		this.assignEmail = assignEmail;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void setDailySummaryReportPath(String dailySummaryReportPath) {
		// Only the exact empty string falls back to "reports". A whitespace-only value is kept as
		// given, and a null argument throws NullPointerException.
		if (dailySummaryReportPath.equals("")) {
			this.dailySummaryReportPath = "reports";
		} else {
			this.dailySummaryReportPath = dailySummaryReportPath;
		}
	}

	/**
	 * If we get a blank or null value for directory name, set the default
	 * 
	 * @param newValue
	 */
	public void setEmailLocation(String newValue) {
		// A blank or null value maps to "cachedMessages/". The directory is created at once, so
		// merely reading the configuration can change the filesystem.
		if (newValue == null || newValue.trim().length() == 0) {
			newValue = "cachedMessages/";
		}

		File folder = new File(newValue);
		if (!folder.exists()) {
			folder.mkdir();
		}

		this.emailLocation = newValue;
	}

	public void setEmailStatusNotification(boolean emailStatusNotification) {
		this.emailStatusNotification = emailStatusNotification;
	}

	public void setHtmlAssignEmailReportPath(String htmlAssignEmailReportPath) {
		this.htmlAssignEmailReportPath = htmlAssignEmailReportPath;
	}

	/**
	 * Sets the default Indexing File Location when the given value is blank
	 * or null; other values are ignored.
	 * 
	 * @param newValue
	 */
	public void setIndexFileLocation(String newValue) {
		if (newValue == null || newValue.trim().length() == 0) {
			this.indexFileLocation = "index/";
		}
	}

	/**
	 * @param localSmtpServerPort
	 *            The localSmtpServerPort to set.
	 */
	public void setLocalSmtpServerPort(int localSmtpServerPort) {
		this.localSmtpServerPort = localSmtpServerPort;
	}

	/**
	 * @param recordsPerPage
	 *            The recordsPerPage to set.
	 */
	public void setRecordsPerPage(int recordsPerPage) {
		this.recordsPerPage = recordsPerPage;
	}

	public void setServicePath(String servicePath) {
		this.servicePath = servicePath;
	}

	/**
	 * @param smtpServer
	 *            The smtpServer to set.
	 */
	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	/**
	 * @param smtpServerPassword
	 *            The smtpServerPassword to set.
	 */
	public void setSmtpServerPassword(String smtpServerPassword) {
		this.smtpServerPassword = smtpServerPassword;
	}

	/**
	 * @param smtpServerUser
	 *            The smtpServerUser to set.
	 */
	public void setSmtpServerUser(String smtpServerUser) {
		this.smtpServerUser = smtpServerUser;
	}

	/**
	 * @param vmParams
	 *            The vmParams to set.
	 */
	public void setVmParams(String vmParams) {
		this.vmParams = vmParams;
	}

	/**
	 * @param vmPath
	 *            The vmPath to set.
	 */
	public void setVmPath(String vmPath) {
		this.vmPath = vmPath;
	}

	/**
	 * @param webServerPort
	 *            The webServerPort to set.
	 */
	public void setWebServerPort(int webServerPort) {
		this.webServerPort = webServerPort;
	}
}
