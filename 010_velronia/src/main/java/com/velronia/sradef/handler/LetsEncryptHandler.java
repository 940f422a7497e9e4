/*
 * Runs a web page flow that gets a Let's Encrypt certificate through a CertificateService loaded
 * at runtime, turns it into a PFX keystore, and points the application's SSL settings at that
 * file. handle() reads a button parameter and sends the request to input checking, certificate
 * creation, the DNS follow-up step, a manual renewal, a PFX test or the opening page. Between
 * requests, state lives in the HTTP session under two keys: the user's choices, stored when the
 * terms page is shown, and the configured worker, stored for the DNS step. Properties saved after
 * issue feed handleOpening and the end-of-day renewal, which runs on its own thread.
 * ServerSettings carries each step's result: username holds the JSP to forward to, password holds
 * a message for the page, and enabled becomes handle()'s return value.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.LetsEncryptService;
import com.velronia.commons.letsencrypt.NameValuePair2;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses supply the PFX paths, the product name, email sending and, optionally, a process
 * restart and extra page setup.
 */
public abstract class LetsEncryptHandler extends PageHandler {

	/**
	 * Settings handed to CertificateService.configure. The enclosing class writes websiteRootPath
	 * directly after construction (an inner class's private fields are reachable from its outer
	 * class), so a caller can replace the default web root.
	 */
	public class LetEncryptParamImpl implements LetsEncryptConfig {
		private String certificateAuthorityUri, workingDirPath;
		private String domainName, adminEmail;
		private String websiteRootPath;

		@Override
		public String getAdminEmail() {
			return adminEmail;
		}

		@Override
		public String getCertificateAuthorityURI() {
			return certificateAuthorityUri;
		}

		@Override
		public String getWebsiteRootSirPath() {
			return websiteRootPath;
		}

		@Override
		public String getWorkingDirPath() {
			return workingDirPath;
		}

		public LetEncryptParamImpl(String adminEmail, String domainName, String workingDirPath, String webRootPath, LetsEncryptConfig.LetsEncryptCertType certType) {
			this.adminEmail = adminEmail;
			this.domainName = domainName;
			this.workingDirPath = workingDirPath;
			this.websiteRootPath = webRootPath;
			// Only the production type uses the fixed production directory; every other type,
			// testing included, uses the ACME staging directory.
			certificateAuthorityUri = certType == LetsEncryptConfig.LetsEncryptCertType.production ? unnamed.G.L("") : "acme://letsencrypt.org/staging";
		}

		@Override
		public String getDomainName() {
			return domainName;
		}
	}

	/**
	 * Non-static inner class, so each holder keeps a reference to the handler that made it,
	 * including when it is stored in the session.
	 */
	public class LetsEncryptParamHolder {
		public String hostName;
		public String challengeType;
		public String webRootPath;
		public boolean staging;

		/**
		 * Only hostName and challengeType are checked; webRootPath may be null and staging is not
		 * looked at. For example, hostName "" gives false even with a challenge type set.
		 */
		public boolean isValid() {
			if (hostName == null || hostName.length() <= 0 || challengeType == null || challengeType.length() <= 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Read from a JVM system property once, at class load, with a built-in fallback. The same
	 * value is used as the PFX password and is written into the SSL configuration by
	 * saveConfigAfterCreation.
	 */
	protected static final String CERT_PASSWORD = System.getProperty("password", "password");

	/**
	 * The negative codes are also compared with the code that the reachability probe reports back;
	 * EC_HOST_NOT_RESOLVED is returned as well for any positive HTTP status other than 200.
	 */
	public static final int EC_CONNECTION_TIMED_OUT = -4;
	public static final int EC_GENERIC_ERROR = -100;
	public static final int EC_GENERIC_IO_ERROR = -5;
	public static final int EC_HOST_NOT_RESOLVED = -2;
	public static final int EC_ILLEGAL_ARGS = -6;
	public static final int EC_SSL_EXCEPTION = -7;
	public static final int EC_UNEXPECTED_ERROR = -1;
	public static final int EC_URL_MALFORMED = -3;
	/**
	 * "dns" proves control through DNS records, "other" uses a web root folder the user supplies,
	 * and "self" always uses WEB_ROOT_DIR.
	 */
	protected static final String CHALLENGE_TYPE_DNS = "dns";
	protected static final String CHALLENGE_TYPE_OTHER = "other";
	protected static final String CHALLENGE_TYPE_SELF = "self";
	/**
	 * The value of sendEmail that marks a failed send; callers only log it and keep going.
	 */
	protected static final int EMAIL_FAILED = 3;
	protected static final String LETS_ENCRYPT_INTRO_JSP = "LetsEncryptIntro.jsp";
	/**
	 * Session key for the LetsEncryptParamHolder; createCert and createCertAfterDnsAdded read it
	 * back.
	 */
	protected static final String LETS_ENCRYPT_SESSION_PARAMS = "LetsEncryptSessionParams";
	/**
	 * Session key for the configured CertificateService kept between the DNS step and
	 * createCertAfterDnsAdded.
	 */
	protected static final String LETS_ENCRYPT_SESSION_WORKER = "LetsEncryptSessionWorker";
	protected static final String LETS_ENCRYPT_THANKS_JSP = "LetsEncryptThanks.jsp";
	protected static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT"; // folder used when challengeType is self

	private static final String LOG_TAG = "LetsEncHandler";

	public LetsEncryptHandler() {
	}

	/**
	 * The request is stored in the field inherited from PageHandler; handle() and every page step
	 * read it.
	 */
	public LetsEncryptHandler(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Override if necessary. Called prior to forwarding to the jsp.
	 */
	protected void childHandler() {
	}

	/**
	 * Starts a new thread on every call, so the end-of-day runner is not blocked. Any Throwable is
	 * caught so that a failed renewal is logged instead of ending the thread silently.
	 */
	public void autoRenew() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					autoRenewIfNecessary();
				} catch (Throwable t) {
					LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage(), t);
				}
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Display Terms page
	 * 
	 * @param result
	 */
	protected void displayTermsForLetsEncrypt(ServerSettings result, String hostName, String challengeType, String webRootPath, boolean staging) {

		// Store these parameters in session so that we can call Let's Encrypt again later.
		LetsEncryptParamHolder letsEncryptParams = new LetsEncryptParamHolder();
		// The choices are saved before the signer is loaded, so they are already in the session
		// even when loading fails.
		letsEncryptParams.hostName = hostName;
		letsEncryptParams.challengeType = challengeType;
		letsEncryptParams.webRootPath = webRootPath;
		letsEncryptParams.staging = staging;
		request.getSession().setAttribute(LETS_ENCRYPT_SESSION_PARAMS, letsEncryptParams);

		try {
			CertificateService lets;
			// A null signer means the class could not be loaded; the user goes back to the intro
			// page with a message.
			if ((lets = loadSignerFromJar()) == null) {
				result.setPassword(unnamed.G.L(""));
				result.setUsername(LETS_ENCRYPT_INTRO_JSP);
				return;
			}
			// Configuring with the staging flag decides which CA URI is returned, and that URI is
			// shown on the terms page.
			lets.configure(getLetsEncryptParams(hostName, staging));
			URI uri = lets.getServerUri();
			request.setAttribute(unnamed.G.L(""), uri.toString());

			result.setUsername(unnamed.G.L(""));
		} catch (SynSSLException e) {
			result.setPassword(e.getMessage());
			result.setUsername(LETS_ENCRYPT_INTRO_JSP);
		}
	}

	/**
	 * A load failure is ignored, so on first use the properties are empty and the user sees the
	 * empty intro form.
	 */
	protected ServerSettings handleOpening() {
		ServerSettings sett;
		LetsEncryptService letsEncryptService = new LetsEncryptService();

		try {
			letsEncryptService.load();
		} catch (IOException e) {
			// ignored
		}

		// Show the renewal info once a certificate has been issued
		long renewalAfter;
		// A renewal date of 0 means no certificate has been issued yet. A set date shows the
		// status page unless a certain request parameter is present, and in that case the
		// prefilled form is shown instead.
		if ((renewalAfter = letsEncryptService.getNextRenewalDate()) != 0L && request.getParameter(unnamed.G.L("")) == null) {
			String challengeType;
			// A saved date without a challenge type cannot be shown as status, so the intro page
			// is returned with a message.
			if ((challengeType = letsEncryptService.getProperties().getProperty("challengeType")) == null || challengeType.isEmpty()) {
				sett = new ServerSettings();
				sett.setPassword(unnamed.G.L(""));
				sett.setUsername(LETS_ENCRYPT_INTRO_JSP);

				return sett;
			}

			String hostName = letsEncryptService.getProperties().getProperty("hostName");
			// A non-default SSL port is added to the displayed host; for example, port 8443 gives
			// the host, a separator and 8443, while port 443 leaves the host as it is.
			if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
				hostName += unnamed.G.L("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
			}

			// The default of -1 or a value of 0 means no SSL port is set up, and the page gets a
			// flag for this.
			if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
				request.setAttribute(unnamed.G.L(""), unnamed.G.L(""));
			}

			request.setAttribute("hostName", hostName);
			request.setAttribute("challengeType", challengeType);
			request.setAttribute(unnamed.G.L(""), FileUtil.formatDate((renewalAfter)));
			// A missing or unparsable expDate becomes 0 before it is formatted.
			request.setAttribute("expDate", FileUtil.formatDate((FileUtil.parseLong(letsEncryptService.getProperties().getProperty("expDate"), 0L))));

			sett = new ServerSettings();
			sett.setEnabled(true);
			sett.setUsername(unnamed.G.L(""));
			return sett;
		}

		// Values saved from an earlier run prefill the intro form.
		if (letsEncryptService.getProperties().get("challengeType") != null) {
			request.setAttribute(unnamed.G.L(""), letsEncryptService.getProperties().get("challengeType"));
		}
		if (letsEncryptService.getProperties().get("webRootPath") != null) {
			request.setAttribute(unnamed.G.L(""), letsEncryptService.getProperties().get("webRootPath"));
		}
		if (letsEncryptService.getProperties().get("hostName") != null) {
			request.setAttribute(unnamed.G.L(""), letsEncryptService.getProperties().get("hostName"));
		}

		sett = new ServerSettings();
		sett.setEnabled(true);
		sett.setUsername(LETS_ENCRYPT_INTRO_JSP);
		return sett;
	}

	/**
	 * Confirm host is accessible
	 * 
	 * @param domainName
	 * 
	 * @return 1 if the test file could be read back over HTTP.
	 */
	protected int confirmPort80IsOpen(String domainName, ServerSettings result, String theWebRootPath, String challengeType) {
		// Returns 1 when the test file can be fetched, 0 for a failure that has a message for the
		// user, -1 when the probe reply cannot be parsed or the request fails, and
		// EC_HOST_NOT_RESOLVED for a non-200 HTTP status.
		if (challengeType.equals(LetsEncryptHandler.CHALLENGE_TYPE_SELF)) {
			// The self challenge always uses the built-in web root
			theWebRootPath = LetsEncryptHandler.WEB_ROOT_DIR;
		}

		// Create file at location
		File flagFile = createTestFile(theWebRootPath);
		// A missing or empty file means the web root could not be written, so no HTTP check is
		// tried.
		if (!flagFile.exists() || flagFile.length() == 0) {
			result.setPassword(unnamed.G.L("") + theWebRootPath + unnamed.G.L(""));
			return 0;
		}

		// Build the URL of the test file
		String baseUrl = unnamed.G.L("") + domainName + "" + flagFile.getName();
		// The hash is widened to long before it is multiplied, so it cannot overflow int:
		// 2,000,000,000 × 13 gives 26,000,000,000. The length added at the end is that of the URL
		// before it is wrapped, because the right-hand side is evaluated before the assignment.
		long hashCode = baseUrl.hashCode();
		hashCode *= 13;
		baseUrl = unnamed.G.L("") + baseUrl + unnamed.G.L("") + hashCode + unnamed.G.L("") + baseUrl.length();

		// Access the file
		HttpClient client = new HttpClient();
		try {
			// Waits at most 30,000 ms; the reply is parsed as key/value config text.
			String result2 = client.getTextTimed(baseUrl, 30000);

			ConfigFile cf = new ConfigFile(result2);
			if (cf.isLoaded() == false) {
				LoggingFW.log(40000, this, unnamed.G.L("") + result2);
				return -1;
			} else {
				// A missing or non-numeric code becomes -200, which falls into the code <= 0
				// branch with a generic message and returns 0.
				int code = FileUtil.parseInt(cf.getValue(unnamed.G.L("")), -200);
				if (code == 200) {
					return 1;
				} else if (code > 0) {
					LoggingFW.log(40000, this, unnamed.G.L("") + code + unnamed.G.L("") + cf.getValue("errorMsg"));
					// For a 3xx status the message includes the location the server redirected to.
					if (code >= 300 && code < 400) { // For redirects
						result.setPassword(unnamed.G.L("") + cf.getValue("location") + unnamed.G.L("") + unnamed.G.L("") + code);
					} else if (code == 404) {
						result.setPassword(unnamed.G.L(""));
					} else {
						result.setPassword(unnamed.G.L("") + code);
					}
					return EC_HOST_NOT_RESOLVED;
				} else { // code <= 0
					LoggingFW.log(40000, this, unnamed.G.L("") + code + unnamed.G.L("") + cf.getValue("errorMsg"));

					// A negative code is an error reported by the probe itself, checked against
					// the EC_ constants of this class.
					if (code == EC_HOST_NOT_RESOLVED) {
						result.setPassword(unnamed.G.L("") + domainName + unnamed.G.L(""));
					} else if (code == EC_CONNECTION_TIMED_OUT) {
						result.setPassword(unnamed.G.L("") + domainName + unnamed.G.L("") + unnamed.G.L("") +
								unnamed.G.L("") + unnamed.G.L(""));
					} else {
						result.setPassword(unnamed.G.L(""));
					}
					return 0;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
			return -1;
		} finally {
			// The test file is removed on every path, the success path included, so no probe files
			// stay in the web root.
			flagFile.delete();
		}
	}

	/**
	 * adminEmail stays null unless the configured address passes Mailer.isValidEmail. The working
	 * folder is the relative "letsEncrypt" path, and the web root defaults to WEB_ROOT_DIR until a
	 * caller replaces it.
	 */
	protected LetEncryptParamImpl getLetsEncryptParams(String hostName, boolean staging) {
		String adminEmail = null;
		if (Mailer.isValidEmail(AppConfig.getInstance().getStringValue("adminEmail"))) {
			adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		}

		LetsEncryptConfig.LetsEncryptCertType certType = staging ? LetsEncryptConfig.LetsEncryptCertType.testing : LetsEncryptConfig.LetsEncryptCertType.production;
		return new LetEncryptParamImpl(adminEmail, hostName, "letsEncrypt", WEB_ROOT_DIR, certType);
	}

	/**
	 * A JVM system property, when set, takes priority over the OS-dependent default path.
	 */
	protected String getPathForOpenSSL() {
		String bPath;
		if ((bPath = System.getProperty(unnamed.G.L(""))) != null) {
			return bPath;
		} else {
			if (OsDetector.isCategoryZero()) {
				return unnamed.G.L("");
			} else {
				return unnamed.G.L("");
			}
		}
	}

	/**
	 * Unlike handleOpening, this does not call load() before asking for the date.
	 */
	public long getNextRenewalDate() {
		LetsEncryptService letsEncrypService = new LetsEncryptService();
		return letsEncrypService.getNextRenewalDate();
	}

	protected abstract String getPfxFilePathTemp();

	protected abstract String getProductName();

	/**
	 * A failed download or unzip is only logged, so the caller never learns about it.
	 */
	protected void downloadOpenSSL() {
		File openSSL = new File(unnamed.G.L(""));

		if (!openSSL.exists()) {
			openSSL.mkdirs();
		}

		File targetZipFile = TempFileManager.getInstance().createDefaultTempFile();
		// The download URL comes from System.getProperty with a fixed fallback; the same URL, with
		// a fixed suffix, goes to the downloader as its second argument.
		String url = System.getProperty("http://xeams.com/files/opensslWin32.zip", unnamed.G.L(""));
		if (HttpDownloader.download(targetZipFile, url, url + unnamed.G.L(""))) {
			try {
				ZipArchiver.unzip(targetZipFile.getAbsolutePath(), unnamed.G.L(""));
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + url + unnamed.G.L("") + unnamed.G.L("") + e.getMessage());
			}
		} else {
			LoggingFW.log(40000, this, unnamed.G.L("") + url + unnamed.G.L(""));
		}
	}

	/**
	 * Runs on each visit to the opening page, but acts only on the detected OS category and only
	 * when the executable is missing. The download runs on a separate thread so the page is not
	 * held up.
	 */
	public void downloadOpenSSLIfNecessary() {
		if (OsDetector.isCategoryZero()) {
			File exe = new File(unnamed.G.L(""), unnamed.G.L(""));
			if (exe.exists()) {
				// no need to download again
				return;
			}
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					downloadOpenSSL();
				}
			};

			new Thread(runnable).start();
		}
	}

	protected abstract int sendEmail(String to, String subject, String body);

	/**
	 * Each call adds a new task to the runner; autoRenew then starts its own thread for each run.
	 */
	public void registerAutoRenewWithEndOfDayTask() {

		EndOfDayTask task = new EndOfDayTask() {

			@Override
			public String getEodTaskName() {
				return unnamed.G.L("");
			}

			@Override
			public void runEndOfDayTask() {
				autoRenew();
			}
		};
		EndOfDayRunner.getInstance().addTask(task);
	}

	/**
	 * Renews the certificate once its renewal date has passed.
	 * 
	 * @return 0 if nothing is configured, 1 if renewal is not due yet, 2 for a DNS challenge (admin is emailed), 3 if
	 *         the certificate was renewed, 4 on failure
	 */
	protected int autoRenewIfNecessary() {
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L(""));

		// Ensure cert exists
		long next;
		// 0 means no certificate has been recorded, so there is nothing to renew.
		if ((next = getNextRenewalDate()) == 0) {
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L(""));
			return 0;
		}

		// Should auto renewal happen?
		long now = System.currentTimeMillis();
		// Renewal happens only once the date has been reached; a date equal to now counts as due.
		if (next > now) {
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L(""));
			return 1;
		}

		// Read in cert history
		LetsEncryptService letsEncryptService = new LetsEncryptService();

		try {
			letsEncryptService.load();
			LoggingFW.log(10000, LOG_TAG, unnamed.G.L(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
			return 4;
		}

		// Deal with the case challenge type = DNS
		String challengeType = letsEncryptService.getProperties().getProperty("challengeType");
		LoggingFW.log(10000, LOG_TAG, unnamed.G.L("") + challengeType);
		// A DNS challenge needs new records added by hand, so the admin is only emailed, and 2 is
		// returned whether or not the email is sent.
		if (challengeType.equals(CHALLENGE_TYPE_DNS)) {
			// Notify the admin by email
			LoggingFW.log(20000, this, unnamed.G.L(""));

			int code;
			if ((code = (sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), getEmailSubject(challengeType, true),
					getEmailBody("", challengeType, null, true, false)))) == EMAIL_FAILED) {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return 2;
		}

		// Deal with the other case.
		LoggingFW.log(20000, this, unnamed.G.L(""));

		CertificateService synSSL;
		// Null properties mean no saved settings to renew from. The holder below is rebuilt from
		// the cached properties of that same signer.
		if ((synSSL = loadSignerFromJar()).getProperties(true) == null) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return 4;
		}

		LetsEncryptParamHolder letsEncrypteParamHolder = new LetsEncryptParamHolder();
		letsEncrypteParamHolder.challengeType = synSSL.getCachedProperties().getProperty("challengeType");
		letsEncrypteParamHolder.hostName = synSSL.getCachedProperties().getProperty("hostName");
		letsEncrypteParamHolder.staging = synSSL.getCachedProperties().getProperty("staging", unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""));
		letsEncrypteParamHolder.webRootPath = synSSL.getCachedProperties().getProperty("webRootPath");

		// A self challenge saved without a web root falls back to WEB_ROOT_DIR, which is what
		// confirmPort80IsOpen assumes for self.
		if (letsEncrypteParamHolder.challengeType.equalsIgnoreCase(LetsEncryptHandler.CHALLENGE_TYPE_SELF)) {
			if (letsEncrypteParamHolder.webRootPath == null || letsEncrypteParamHolder.webRootPath.isEmpty()) {
				letsEncrypteParamHolder.webRootPath = LetsEncryptHandler.WEB_ROOT_DIR;
			}
		}

		String errorMessage;
		// null means success: the admin is emailed, then restartProcess runs so that the new
		// certificate can be picked up, and 3 is returned. Any message leads to a failure email
		// and 4.
		if ((errorMessage = createCertAutoRun(synSSL, letsEncrypteParamHolder)) == null) {
			LoggingFW.log(20000, this, unnamed.G.L(""));

			String body = getEmailBody(letsEncrypteParamHolder.hostName, challengeType, null,//
					true, true);
			String subject = getEmailSubject(challengeType, true);

			int code;
			if ((code = (sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body))) == EMAIL_FAILED) {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}

			restartProcess();
			return 3;
		} else {
			LoggingFW.log(40000, this, unnamed.G.L("") + errorMessage);

			String body = getEmailBody(letsEncrypteParamHolder.hostName, challengeType, errorMessage, false, false);
			String subject = getEmailSubject(challengeType, false);

			int code;
			if ((code = (sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body))) == EMAIL_FAILED) {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return 4;
		}
	}

	/**
	 * Hook, empty here; autoRenewIfNecessary calls it after a successful renewal.
	 */
	protected void restartProcess() {

	}

	/**
	 * Writes a randomly named test file into the given web root folder.
	 * 
	 * @return the test file
	 */
	protected File createTestFile(String webRootFolder) {
		// Eight random characters plus a fixed suffix, so separate checks do not clash on a file
		// name.
		String guid = FileUtil.randomString(8) + unnamed.G.L("");
		File flagFile = new File(webRootFolder, guid);
		FileUtil.writeToFile(flagFile, unnamed.G.L(""));
		return flagFile;
	}

	/**
	 * A missing or unknown button value opens the page and starts the OpenSSL check. The page
	 * title depends on whether the chosen JSP is one certain page. The message comes from the
	 * settings' password field, and childHandler runs just before dispatch so a subclass can add
	 * attributes.
	 */
	@Override
	public boolean handle() {
		ServerSettings sett = null;

		String button = request.getParameter(unnamed.G.L(""));
		if (button != null && button.equals(unnamed.G.L(""))) {
			sett = verifyInput();
		} else if (button != null && button.equals(unnamed.G.L(""))) {
			sett = createCert();
		} else if (button != null && button.equals(unnamed.G.L(""))) {
			sett = runAutoRenewManually();
		} else if (button != null && button.equals(unnamed.G.L(""))) {
			sett = processCustomResponse();
		} else if (button != null && button.equals(unnamed.G.L(""))) {
			sett = createCertAfterDnsAdded();
		} else if (button != null && button.equals(unnamed.G.L(""))) {
			// Test the PFX conversion
			sett = testPfxConverstion();
		} else {
			downloadOpenSSLIfNecessary();
			sett = handleOpening();
		}

		if (sett.getUsername().equals(unnamed.G.L(""))) {
			request.setAttribute(unnamed.G.L(""), unnamed.G.L("") + getProductName() + unnamed.G.L(""));
		} else {
			request.setAttribute(unnamed.G.L(""), unnamed.G.L("") + getProductName() + unnamed.G.L(""));
		}
		request.setAttribute(unnamed.G.L(""), new String[][] { { unnamed.G.L(""), unnamed.G.L("") }, { unnamed.G.L(""), unnamed.G.L("") }, { unnamed.G.L(""), unnamed.G.L("") } });
		request.setAttribute(unnamed.G.L(""), sett.getPassword());

		childHandler();

		dispatchToJsp(sett.getUsername());

		return sett.isEnabled();
	}

	/**
	 * Maps codes 0 to 4 of autoRenewIfNecessary to messages. Any other code leaves no message, and
	 * the intro page is always returned.
	 */
	protected ServerSettings runAutoRenewManually() {
		ServerSettings settings = new ServerSettings();
		int code = autoRenewIfNecessary();
		if (code == 0) {
			settings.setPassword(unnamed.G.L(""));
		} else if (code == 1) {
			settings.setPassword(unnamed.G.L(""));
		} else if (code == 2) {
			settings.setPassword(unnamed.G.L(""));
		} else if (code == 3) {
			settings.setPassword(unnamed.G.L(""));
		} else if (code == 4) {
			settings.setPassword(unnamed.G.L(""));
		}
		settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
		return settings;
	}

	protected ServerSettings createCert() {
		ServerSettings settings = new ServerSettings();

		LetsEncryptParamHolder theParams;
		// Without the holder stored by displayTermsForLetsEncrypt (for example, after the session
		// expired) the user must start over.
		if ((theParams = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS)) == null) {
			settings.setPassword(unnamed.G.L(""));
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}

		LetEncryptParamImpl letsEncrypteParams = getLetsEncryptParams(theParams.hostName, theParams.staging);
		try {
			// Only "other" replaces the web root; self keeps WEB_ROOT_DIR from
			// getLetsEncryptParams.
			if (theParams.challengeType.equals(CHALLENGE_TYPE_OTHER)) {
				letsEncrypteParams.websiteRootPath = theParams.webRootPath;
			}

			CertificateService synSSL;
			if ((synSSL = loadSignerFromJar()) == null) {
				settings.setPassword(unnamed.G.L(""));
				settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
				return settings;
			}
			synSSL.configure(letsEncrypteParams);

			// The DNS path stops here: the records to add are shown, and the configured worker is
			// parked in the session for createCertAfterDnsAdded. An empty challenge list makes
			// get(0) throw, and the Throwable handler turns that into a page message.
			if (theParams.challengeType.equals(CHALLENGE_TYPE_DNS)) {
				// Show the DNS records the user has to add, and keep the worker for the next step
				List challenges = synSSL.getDnsChallenges();
				request.setAttribute(unnamed.G.L(""), ((NameValuePair2) challenges.get(0)).getName());
				request.setAttribute(unnamed.G.L(""), ((NameValuePair2) challenges.get(0)).getValue());

				List<String[]> records = new ArrayList<>();
				Iterator iterator = challenges.iterator();
				while (iterator.hasNext()) {
					NameValuePair2 challenge = (NameValuePair2) iterator.next();
					records.add(new String[] { challenge.getName(), challenge.getValue() });
				}
				request.setAttribute(unnamed.G.L(""), records);
				request.getSession().setAttribute(LETS_ENCRYPT_SESSION_WORKER, synSSL);

				settings.setEnabled(true);
				settings.setUsername(unnamed.G.L(""));
				return settings;
			}

			synSSL.authorizeDomain();
			// The PFX is written to the temp path, but saveConfigAfterCreation records
			// getPfxFilePath(); renamePfxIfNecessary moves the temp file into place later.
			File resultingPfx = synSSL.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
			if (resultingPfx.exists()) {
				saveConfigAfterCreation(resultingPfx, theParams);
			}
			displayThanks(false, settings, theParams, synSSL);
			return settings;
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + e.getErrorCode());
			settings.setPassword(e.getMessage());
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + e.getClass().getName());
			settings.setPassword(e.getMessage());
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}
	}

	/**
	 * Obtains a new certificate without user interaction.
	 * 
	 * @return null on success, otherwise an error message
	 */
	protected String createCertAutoRun(CertificateService synSSL, LetsEncryptParamHolder theParams) {
		try {
			if (theParams.isValid()) {
				LoggingFW.log(20000, this, unnamed.G.L("") + theParams.hostName + unnamed.G.L("") + theParams.staging);

				LetEncryptParamImpl letsEncrypteParams = getLetsEncryptParams(theParams.hostName, theParams.staging);
				letsEncrypteParams.websiteRootPath = theParams.webRootPath;
				synSSL.configure(letsEncrypteParams);
				synSSL.authorizeDomain();

				int extendBy = FileUtil.parseInt(System.getProperty(""), 80);
				// 86,400,000 ms is one day, so an extendBy of 80 sets renewalAfter 6,912,000,000
				// ms after now.
				synSSL.getCachedProperties().put("renewalAfter", String.valueOf(System.currentTimeMillis() + 86400000L * extendBy));
				LoggingFW.log(20000, this, unnamed.G.L(""));

				File resultingPfx = synSSL.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
				if (resultingPfx.exists()) {
					saveConfigAfterCreation(resultingPfx, theParams);
				}
				return null;
			}
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + e.getErrorCode());
			return e.getMessage();
		} catch (NullPointerException e) {
			LoggingFW.log(40000, this, unnamed.G.L(""), e);
			return unnamed.G.L("");
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getClass().getName() + unnamed.G.L("") + e.getMessage(), e);
			return e.getMessage();
		}
		return unnamed.G.L("");
	}

	protected ServerSettings createCertAfterDnsAdded() {
		ServerSettings settings = new ServerSettings();

		// Both values must come from the same session: the holder from the terms step and the
		// worker from the DNS branch of createCert.
		CertificateService synSSL = (CertificateService) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_WORKER);
		LetsEncryptParamHolder theParams = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS);

		if (theParams == null || synSSL == null) {
			settings.setPassword(unnamed.G.L(""));
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}

		try {
			// getCertificateInfo is called on the parked worker before the PFX is built; a
			// SynSSLException from either call returns the user to the intro page with its
			// message.
			synSSL.getCertificateInfo();

			File resultingPfx = synSSL.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
			if (resultingPfx.exists()) {
				saveConfigAfterCreation(resultingPfx, theParams);
			}
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + e.getErrorCode());
			settings.setPassword(e.getMessage());
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
			settings.setPassword(e.getMessage());
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}
		// dnsRequired is true here, which tells the thanks page that the certificate came through
		// the DNS route.
		displayThanks(true, settings, theParams, synSSL);
		return settings;
	}

	/**
	 * For DNS only a fixed notice is sent. For the other types, each of the three cases
	 * (auto-renew success, manual success, failure) first prefers its own file in the config
	 * folder; a read error is logged and the built-in text is used instead.
	 */
	protected String getEmailBody(String domainName, String challengeType, String errorMessage, boolean success, boolean autoRenew) {
		if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
			String body = unnamed.G.L("") + getProductName() + unnamed.G.L("") + unnamed.G.L("");
			return body;
		} else {
			String body;
			if (success) {
				if (autoRenew) {
					File flatBodyFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
					if (flatBodyFile.exists()) {
						try {
							return FileUtil.readFile(flatBodyFile);
						} catch (IOException e) {
							LoggingFW.log(40000, this, unnamed.G.L("") + flatBodyFile + unnamed.G.L("") + e.getMessage());
						}
					}
					body = unnamed.G.L("") + domainName + unnamed.G.L("") + getProductName() + unnamed.G.L("");
				} else {
					File flatBodyFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
					if (flatBodyFile.exists()) {
						try {
							return FileUtil.readFile(flatBodyFile);
						} catch (IOException e) {
							LoggingFW.log(40000, this, unnamed.G.L("") + flatBodyFile + unnamed.G.L("") + e.getMessage());
						}
					}
					body = unnamed.G.L("") + domainName + unnamed.G.L("") + unnamed.G.L("") + getProductName() +
							unnamed.G.L("");
				}
			} else {
				File flatBodyFile = new File(StaticConfig.getInstance().getConfigFolder(), unnamed.G.L(""));
				if (flatBodyFile.exists()) {
					try {
						return FileUtil.readFile(flatBodyFile);
					} catch (IOException e) {
						LoggingFW.log(40000, this, unnamed.G.L("") + flatBodyFile + unnamed.G.L("") + e.getMessage());
					}
				}
				body = unnamed.G.L("") + domainName + unnamed.G.L("") + errorMessage;
			}
			return body;
		}
	}

	/**
	 * DNS gets one subject whatever the outcome; the other types get a success or a failure
	 * subject.
	 */
	protected String getEmailSubject(String challengeType, boolean success) {
		if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
			return unnamed.G.L("");
		} else {
			if (success) {
				return unnamed.G.L("");
			} else {
				return unnamed.G.L("");
			}
		}
	}

	/**
	 * When the jar file exists, the class is loaded through a new URLClassLoader whose parent is
	 * this class's loader. Because URLClassLoader asks its parent first, a copy of the class
	 * already on the classpath takes priority over the jar. Any failure is logged and null is
	 * returned.
	 */
	protected CertificateService loadSignerFromJar() {
		String loadClass = "com.velronia.synssl.M";
		File synSSLJar = new File(unnamed.G.L(""), unnamed.G.L(""));
		try {
			if (!synSSLJar.exists()) {
				return (CertificateService) Class.forName(loadClass).newInstance();
			} else {
				URL[] urls = { synSSLJar.toURI().toURL() };
				return (CertificateService) Class.forName(loadClass, true, new URLClassLoader(urls, getClass().getClassLoader())).newInstance();
			}
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getClass().getName() + unnamed.G.L("") + e.getMessage());
		}
		return null;
	}

	/**
	 * Hook for subclasses; this version just shows the opening page again.
	 */
	protected ServerSettings processCustomResponse() {
		return handleOpening();
	}

	/**
	 * Moves the temp PFX over the active one. The active file is deleted before the rename, so a
	 * failed rename leaves no active file and returns false.
	 */
	public boolean renamePfxIfNecessary() {
		File fileNew = new File(getPfxFilePathTemp());
		if (!fileNew.exists()) { // nothing to swap
			return false;
		}

		File fileActive = new File(getPfxFilePath());
		if (fileActive.exists()) {
			if (!fileActive.delete()) {
				LoggingFW.log(40000, this, unnamed.G.L("") + fileActive + unnamed.G.L(""));
				return false;
			}
		}

		if (fileNew.renameTo(fileActive)) {
			return true;
		}
		LoggingFW.log(40000, this, unnamed.G.L("") + fileNew + unnamed.G.L("") + fileActive + unnamed.G.L(""));
		return false;
	}

	/**
	 * The password name is passed to addEncryptedName before its value is set; all three values
	 * are saved together by the single saveConfig call.
	 */
	protected void saveConfigAfterCreation(File resultingPfx, LetsEncryptParamHolder theParams) throws InvalidInputException {
		// Point the SSL settings at the new PFX file
		AppConfig.getInstance().addEncryptedName("SslCertificatePassword");
		AppConfig.getInstance().setConfigValue("SslCertificateFileName", getPfxFilePath(), (short) 1);
		AppConfig.getInstance().setConfigValue("SslCertificatePassword", CERT_PASSWORD, (short) 1);
		AppConfig.getInstance().setConfigValue("SslCertKeystoreType", unnamed.G.L(""), (short) 1);

		AppConfig.getInstance().saveConfig();
	}

	/**
	 * Rebuilds the parameters from the saved properties and runs only the PFX creation and config
	 * save, with no new domain authorization. Results and errors show on the intro page.
	 */
	protected ServerSettings testPfxConverstion() {
		ServerSettings settings = new ServerSettings();
		settings.setUsername(LETS_ENCRYPT_INTRO_JSP);

		LetsEncryptService letsEncryptService = new LetsEncryptService();
		try {
			letsEncryptService.load();
		} catch (IOException e1) {
			settings.setPassword(unnamed.G.L(""));
			return settings;
		}

		File resultingPfx;
		LetsEncryptParamHolder theParams = new LetsEncryptParamHolder();
		theParams.challengeType = letsEncryptService.getProperties().getProperty("challengeType");
		theParams.hostName = letsEncryptService.getProperties().getProperty("hostName");
		theParams.staging = letsEncryptService.getProperties().getProperty("staging").equals(unnamed.G.L(""));
		theParams.webRootPath = letsEncryptService.getProperties().getProperty("webRootPath");

		LetEncryptParamImpl letsEncrypteParams = getLetsEncryptParams(theParams.hostName, theParams.staging);

		CertificateService lets = loadSignerFromJar();
		try {
			lets.configure(letsEncrypteParams);
			resultingPfx = lets.createCertificateFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
			if (!resultingPfx.exists()) {
				return settings;
			}
			saveConfigAfterCreation(resultingPfx, theParams);
		} catch (SynSSLException e) {
			settings.setPassword(e.getMessage() + unnamed.G.L("") + e.getErrorCode());
			return settings;
		} catch (InvalidInputException e) {
			e.printStackTrace();
			return settings;
		}
		return settings;
	}

	protected abstract String getPfxFilePath();

	protected void displayThanks(boolean dnsRequired, ServerSettings settings, LetsEncryptParamHolder theParams, CertificateService synSSL) {
		int extendBy = FileUtil.parseInt(System.getProperty(""), 80);
		// A null challengeType is saved as the text "null", because StringBuilder.insert writes
		// null that way.
		synSSL.getCachedProperties().put("challengeType", new StringBuilder().insert(0, theParams.challengeType).toString());
		// These properties are what handleOpening and autoRenewIfNecessary read later; if saving
		// fails it is only logged, and the thanks page still appears.
		synSSL.getCachedProperties().put("renewalAfter", String.valueOf(System.currentTimeMillis() + 86400000L * extendBy));
		synSSL.getCachedProperties().put("webRootPath", theParams.webRootPath == null ? "" : theParams.webRootPath);
		synSSL.getCachedProperties().put("hostName", theParams.hostName);
		synSSL.getCachedProperties().put("staging", theParams.staging ? unnamed.G.L("") : "false");

		try {
			synSSL.saveProperties();
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		}

		String hostName = theParams.hostName;
		// Same host-and-port display rule as in handleOpening.
		if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
			hostName += unnamed.G.L("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		}

		if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
			request.setAttribute(unnamed.G.L(""), unnamed.G.L(""));
		}

		request.setAttribute(unnamed.G.L(""), new File("letsEncrypt").getAbsolutePath());
		request.setAttribute(unnamed.G.L(""), String.valueOf(dnsRequired));
		// Uses the same day count as the stored renewalAfter, but a new clock reading, so the two
		// can differ by a few milliseconds.
		request.setAttribute(unnamed.G.L(""), FileUtil.formatDate((System.currentTimeMillis() + 86400000L * extendBy)));
		request.setAttribute(unnamed.G.L(""), hostName);
		request.setAttribute("staging", String.valueOf(theParams.staging));
		settings.setUsername(LETS_ENCRYPT_THANKS_JSP);
	}

	protected ServerSettings verifyInput() {
		ServerSettings settings = new ServerSettings();

		String hostName = request.getParameter("hostName");
		String folder = request.getParameter(unnamed.G.L(""));
		String challengeType = request.getParameter("challengeType");
		boolean staging = request.getParameter("staging") != null && request.getParameter("staging").equals("");

		// Without a challenge type the intro page is shown again with no message.
		if (challengeType == null) {
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}

		// Validate inputs

		if (challengeType.equals(CHALLENGE_TYPE_OTHER)) {
			if (folder == null || folder.isEmpty()) {
				settings.setPassword(unnamed.G.L(""));
				settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
				return settings;
			}
			File fldr = new File(folder);
			if (!fldr.exists()) {
				settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
				settings.setPassword(unnamed.G.L(""));
				return settings;
			}
			if (fldr.isFile()) {
				settings.setPassword(unnamed.G.L(""));
				settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
				return settings;
			}
		}

		// A DNS challenge, or any other type, skips the HTTP check and goes straight to the terms
		// page.
		if (!challengeType.equals(CHALLENGE_TYPE_OTHER) && !challengeType.equals(CHALLENGE_TYPE_SELF)) {
			displayTermsForLetsEncrypt(settings, hostName, challengeType, folder, staging);
			return settings;
		}

		// Verify that the web root can be reached over HTTP
		int portStatus = confirmPort80IsOpen(hostName, settings, folder, challengeType);
		// Only 1 goes on; for -1 confirmPort80IsOpen sets no message, so the intro page comes back
		// with none.
		if (portStatus == 1) { // reachable
			displayTermsForLetsEncrypt(settings, hostName, challengeType, folder, staging);
			return settings;
		} else {
			settings.setUsername(LETS_ENCRYPT_INTRO_JSP);
			return settings;
		}
	}
}
