package com.velronia.sradef.servlet.helper;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.HostRequestHelper;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This is base class for all handlers
 */

public abstract class WorkerHandler {

	/**
	 * WorkerFactory sets the worker, request, response and level before handle is called. Each
	 * instance serves a single request.
	 */
	protected AdminWorker worker; // A reference to the object that loaded this
									// object

	protected HttpServletRequest request; // Reference to request object

	protected HttpServletResponse response; // Reference to response object

	protected int authorizationLevel; // Authorization level

	/**
	 * May be null when the RDBMS is disabled or the pool failed. AdminWorker releases it after
	 * handle returns.
	 */
	protected Connection dbConnection; // Reference to database connection

	/**
	 * A simple wrapper for jspHandler
	 * 
	 * @param jspFile
	 *            JSP file to which we wish to forward the request to. The file
	 *            can start with / or without /
	 */
	protected void dispatchToJsp(String jspFile) {

		// A null file name writes no response at all.
		if (jspFile == null) {
			return;
		}

		// Worker.dispatchToJSP needs a path from the context root, so "DynamicPage.jsp" becomes
		// "/DynamicPage.jsp".
		if (jspFile.startsWith("/")) {
			worker.dispatchToJSP(jspFile, request, response);
		} else {
			worker.dispatchToJSP("/" + jspFile, request, response);
		}

	}

	/**
	 * Dispatches to a generic error JSP page to deliver the error message
	 * 
	 * @param title
	 *            A title of the error message
	 * @param msg
	 *            Error message to be displayed in the new page
	 */
	protected void displayError(String title, String msg) {
		// Example: "Invalid request" and "Not found" become "<h2>Invalid request</h2>\r\nNot
		// found" in "errorMsg".
		worker.displayError("<h2>" + title + "</h2>\r\n" + msg, request, response);
	}

	/**
	 * This method displays a standard message
	 * 
	 */
	protected void displayInternalServerError() {
		displayError("Error", "An internal server error occurred. Refer to the log files for details.");
	}

	/** Answers 404 (006's NewVersionHandler, a handler on the built DownloadNewVersion, calls it). */
	protected void send404() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (java.io.IOException e) {
			com.velronia.commons.util.logging.LoggingFW.log(30000, this, e.getMessage());
		}
	}

	/**
	 * Displays a plain text of a string.
	 * 
	 * @param msg
	 *            Text that should be sent
	 */
	protected void displayText(String msg) {
		worker.displayPlainText(msg, request, response);
	}

	/**
	 * This function calls the parent worker to write the XML to the XML JSP
	 * 
	 * @param msg
	 *            A string of XML message
	 */
	protected void displayXML(String msg) {
		worker.displayXMLMessage(msg, request, response);
	}

	/**
	 * The address of this server as the request reached it, such as "http://host:8080/"
	 */
	protected String getPageUrlHost() {
		return HostRequestHelper.getPageUrlHost(request);
	}

	/**
	 * The parent worker will call this very function on its handler
	 * 
	 * @return true if the function was handles successfully, false otherwise
	 */
	public abstract boolean handle();

	/**
	 * Returns the authorization level needed by this handler. 0 means no login
	 * is required, 1 means lowest level of login is needed, and so on.
	 * 
	 * @return Authorization level
	 */
	public int getAuthorizationLevel() {
		// Compared with AdminWorker's level. A handler at 0 is served even to a user who is not
		// logged in.
		return authorizationLevel;
	}

	/**
	 * Returns a connection to the database for the current request
	 * 
	 * @return A connection object, null if no connection could be obtained
	 */
	public Connection getDbConnection() {
		return dbConnection;
	}

	/**
	 * Set's the authorization level for the current function
	 * 
	 * @param level
	 *            Authorization level needed for this worker handler
	 */
	public void setAuthorizationLevel(int level) {
		authorizationLevel = level;
	}

	/**
	 * Sets the database connection object
	 * 
	 * @param connection
	 *            Reference to the connection object
	 */
	public void setDbConnection(Connection connection) {
		dbConnection = connection;
	}

	/**
	 * Sets the HttpServletRequest object to be used by this request
	 * 
	 * @param request
	 *            Reference of HttpServletRequest object for this request
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Sets the HttpServletResponse object to be used by this request
	 * 
	 * @param response
	 *            Reference of HttpServletResponse object for this request
	 */
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * Sets the admin worker which is the parent for this handler
	 * 
	 * @param worker
	 *            Admin worker for this request
	 */
	public void setWorker(AdminWorker worker) {
		this.worker = worker;
	}

	protected final static String SMTP_TLS = "TLS";
	protected final static String SMTP_SSL = "SSL";

	/**
	 * A mailer for the SMTP server of the configuration (smtpServer, smtpPort, smtpUser,
	 * smtpPassword, smtpSecurity: None, TLS or SSL).
	 */
	public static JavaMailWrapper getMailer() {
		String userName = AppConfig.getInstance().getStringValue("smtpUser");
		String password = AppConfig.getInstance().getStringValue("smtpPassword");
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer", "localhost");
		int port = AppConfig.getInstance().getLongValue("smtpPort", 25);
		if (port != 25)
			smtpServer = smtpServer + ":" + port;
		String securityMode = AppConfig.getInstance().getStringValue("smtpSecurity", "None");
		boolean ssl = securityMode.equalsIgnoreCase(SMTP_SSL);
		boolean tls = securityMode.equalsIgnoreCase(SMTP_TLS);
		return new JavaMailWrapper(smtpServer, userName, password, userName.length() > 0, tls, ssl);
	}

	/**
	 * This mailer has the reply-to address set to the argument and the admin email from the
	 * configuration as its sender name.
	 */
	public static JavaMailWrapper getMailer(String toEmailAddress) {
		JavaMailWrapper ml = getMailer();
		ml.setReplyTo(toEmailAddress);
		ml.setActualName(AppConfig.getInstance().getStringValue("adminEmail", ""));
		return ml;
	}
}
