/*
 * Runs a servlet-driven workflow that obtains, installs and renews a Let's Encrypt TLS certificate
 * for the application. handle() reads an action parameter and routes to one step, and each step
 * returns a SettingEntry whose value names the JSP to dispatch and whose name carries the message
 * to show. Steps share state through the HTTP session: displayTermsForLetsEncrypt stores the
 * user's choices for createCert, and in the DNS flow createCert stores the certificate service for
 * createCertAfterDnsAdded. The certificate service is loaded reflectively by loadSignerFromJar.
 * Each issued certificate is converted to a PFX file at a temporary path and recorded in
 * AppConfig, and renamePfxIfNecessary later moves it over the configured path. Renewal runs from
 * an end-of-day task on a background thread, driven by the properties the service saved after
 * issue.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.AccountInfo;
import com.velronia.commons.letsencrypt.CertificateRequest;
import com.velronia.commons.letsencrypt.CertificateRequest.LetsEncryptCertType;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.net.HttpFetcher;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.EndOfDayScheduler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.SettingEntry;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Subclasses supply the product name, the PFX paths and email delivery, while this class owns the
 * request flow. Request-handling methods use the request field inherited from ServletHelperBase,
 * which only the HttpServletRequest constructor sets.
 */
public abstract class LetsEncryptHandler extends ServletHelperBase {

	private static final String logTag = "LetsEncHandler";
	protected static final String CHALLENGE_TYPE_DNS = "dns";
	protected static final String CHALLENGE_TYPE_SELF = "self";
	protected static final String CHALLENGE_TYPE_OTHER = "other";
	/**
	 * Read once when the class loads. The same value protects every PFX file produced here and is
	 * written to the config by saveConfigAfterCreation, so the stored password always matches the
	 * file just created.
	 */
	protected static final String CERT_PASSWORD = System.getProperty("password", "password");
	/**
	 * A relative path, so it resolves against the process working directory. It is the default
	 * website root in every certificate request, the folder used by the port test for the "self"
	 * challenge, and the renewal fallback when no web root was stored.
	 */
	protected static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT";

	/**
	 * These codes are compared with the status the remote fetch service returns in
	 * confirmPort80IsOpen. They are negative so they cannot collide with HTTP statuses, which that
	 * method tells apart by sign.
	 */
	public static final int EC_UNEXPECTED_ERROR = -1;
	public static final int EC_HOST_NOT_RESOLVED = -2;
	public static final int EC_CONNECTION_TIMED_OUT = -4;
	public static final int EC_URL_MALFORMED = -3;
	public static final int EC_GENERIC_IO_ERROR = -5;
	public static final int EC_ILLEGAL_ARGS = -6;
	public static final int EC_SSL_EXCEPTION = -7;
	public static final int EC_GENERIC_ERROR = -100;
	/**
	 * Compared with the return value of sendEmail. A match is only logged and never changes a
	 * method's result.
	 */
	protected static final int EMAIL_FAILED = 3;
	
	/**
	 * Session key for the LetsEncryptParamHolder written by displayTermsForLetsEncrypt and read by
	 * createCert and createCertAfterDnsAdded.
	 */
	protected static final String LETS_ENCRYPT_SESSION_PARAMS = "LetsEncryptSessionParams";
	/**
	 * Session key for the CertificateService kept between createCert and createCertAfterDnsAdded
	 * during a DNS challenge.
	 */
	protected static final String LETS_ENCRYPT_SESSION_WORKER = "LetsEncryptSessionWorker";

	protected static final String LETS_ENCRYPT_INTRO_JSP = "LetsEncryptIntro.jsp";
	protected static final String LETS_ENCRYPT_THANKS_JSP = "LetsEncryptThanks.jsp";

	/**
	 * Registers the auto renew with the end of day tasks so certificates are renewed automatically.
	 */
	public void registerAutoRenewWithEndOfDayTask() {

		// Each end-of-day run calls autoRenew, which does its work on a new thread so the
		// scheduler is not held up by network calls. Each call to this method adds another task
		// instance to the scheduler.
		EndOfDayTask task = new EndOfDayTask () {
			
			public String getEodTaskName () {
				return StringDecoder.decode("");
			}
			
			public void runEndOfDayTask () {
				autoRenew();	
			}
		};
		
		EndOfDayScheduler scheduler = EndOfDayScheduler.getInstance();
		scheduler.addTask(task);

	}

	/**
	 * The result is passed to createPfxFile as the OpenSSL location. A system property takes
	 * precedence over the operating-system default.
	 */
	protected String getPathForOpenSSL() {

		String path;
		
		// The path can be overridden with a system property
		if ((path = System.getProperty(StringDecoder.decode(""))) != null) {
			return path;
		}

		if (OSInfo.isWindows()) {
			
			return StringDecoder.decode("");

		} else {
			
			return StringDecoder.decode("");
		}
	}

	/**
	 * Only Windows needs the download. If the target file already exists, nothing happens.
	 * Otherwise the download runs on a separate thread so the page request is not delayed.
	 * handle() calls this on every opening visit, so on Windows a download starts on each visit
	 * until the file appears.
	 */
	public void downloadOpenSSLIfNecessary() {

		if (!OSInfo.isWindows()) {
			return;
		}
		
		File openSsl = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if (openSsl.exists()) {
			
			return;
		}
		
		Runnable r = new Runnable () {
			public void run() {
				downloadOpenSSL();	
			}
		};
		
		new Thread(r).start();
	}

	/**
	 * Leaves request unset. The renewal path through autoRenewIfNecessary never reads request, so
	 * this form is enough there, but handle() and the page steps need the other constructor.
	 */
	public LetsEncryptHandler() {
		
	}

	public LetsEncryptHandler(HttpServletRequest request) {
		super();
		this.request = request;
	}

	protected abstract String getProductName();
	
	protected abstract String getPfxFilePath();

	protected abstract String getPfxFilePathTemp();

	/**
	 * Implementations return a status code. Only EMAIL_FAILED is treated as a failure, and even
	 * then it is only logged.
	 */
	protected abstract int sendEmail(String email, String subject, String body);

	/**
	 * Uses the configured admin email only when MailUtils accepts it as valid, otherwise null. The
	 * staging flag chooses the testing certificate type, which LetEncryptParamImpl maps to the
	 * staging CA URI.
	 */
	protected LetEncryptParamImpl getLetsEncryptParams(String hostName, boolean staging) {

		String email = null;
		if (MailUtils.isValidEmail(AppConfig.getInstance().getStringValue("adminEmail"))) {
			email = AppConfig.getInstance().getStringValue("adminEmail");
		}

		LetsEncryptCertType certType;
		
		// Staging uses the test environment
		certType = staging ? LetsEncryptCertType.testing : LetsEncryptCertType.production;
		
		// The working directory "letsEncrypt" is relative to the process working directory.
		// displayThanks shows its absolute path to the user.
		LetEncryptParamImpl request = new LetEncryptParamImpl(email,
				hostName, // Domain name
				"letsEncrypt", //workingDir
				WEB_ROOT_DIR, // Web site root path
				certType);

		return request;
	}
	
	/**
	 * Displays the dialog where user decides to accept the terms or not to move forward.
	 * @param setting
	 * @param hostName 
	 * @param challengeType
	 * @param webRootPath
	 * @param staging
	 */
	protected void displayTermsForLetsEncrypt (SettingEntry setting, String hostName, String challengeType, String webRootPath, boolean staging) {
		
		// The holder goes into the session before anything can fail, so the agree step in
		// createCert finds the host, challenge type, web root and staging choice even though the
		// page does not post them again.
		LetsEncryptParamHolder holder = new LetsEncryptParamHolder();
		
		holder.hostName = hostName;
		holder.challengeType = challengeType;
		holder.webRootPath = webRootPath;
		holder.staging = staging;
		
		request.getSession().setAttribute(LETS_ENCRYPT_SESSION_PARAMS, holder);

		try {

			CertificateService signer;
			// If the service class cannot be loaded, the user returns to the intro page with a
			// message instead of the terms.
			if ((signer = loadSignerFromJar()) == null) {
				setting.setName(StringDecoder.decode(""));
				setting.setValue(LETS_ENCRYPT_INTRO_JSP);
				return;
			}

			LetEncryptParamImpl params = getLetsEncryptParams(hostName, staging);
			// A request is made here so the service can report its directory URI, which is shown
			// with the terms. createCert later loads a fresh service and requests again.
			signer.requestCertificate(params);
			
			URI uri = signer.getDirectoryUri();
			request.setAttribute(StringDecoder.decode(""), uri.toString());
			setting.setValue(StringDecoder.decode(""));
			
		} catch (SynSSLException e) {
			setting.setName(e.getMessage());
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return;
		} 

	}

	/**
	 * The first action that matches a decoded constant wins. A missing or unknown action falls
	 * through to the opening page. Every branch must return a non-null SettingEntry with a
	 * non-null value, because the value is dereferenced below and also picks the JSP.
	 */
	@Override
	public boolean handle() {

		/**
		 * Determine what we should do
		 */
		SettingEntry setting = null;

		String action;

		if ((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals(StringDecoder.decode(""))) {

			// Verify the input.
			setting = verifyInput();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			// Processes agreed to the terms and request for certificate.
			setting = createCert();

		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			// Runs renew task on-demand
			setting = runAutoRenewManually();

		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			// Subclasses can override processCustomResponse. By default it shows the opening page.
			setting = processCustomResponse();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			// Complete the certificate creation after the DNS record was added
			setting = createCertAfterDnsAdded();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {

			// Test the PFX conversion.
			setting = testPfxConverstion();
			
		} else {

			// Only the opening page triggers the OpenSSL download check, so it happens before any
			// certificate is needed.
			this.downloadOpenSSLIfNecessary();
			
			/**
			 * Begin the process. Shows Let's Encrypt record if any exists.
			 */
			setting = handleOpening();
		}

		// The page title depends on which JSP was chosen, with the product name placed inside a
		// fixed phrase.
		if (setting.getValue().equals(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).
					append(getProductName()).append(StringDecoder.decode("")).toString());
		} else {
			request.setAttribute(StringDecoder.decode(""), 
				new StringBuilder(StringDecoder.decode("")).append(getProductName()).append(StringDecoder.decode("")).toString());
		}
		
		// Breadcrumb entries as label and target pairs, with "Home" pointing to "app".
		String[][] intermediateLinks = {{"Home", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}, 
									    {StringDecoder.decode(""), StringDecoder.decode("")}};

		request.setAttribute(StringDecoder.decode(""), intermediateLinks);
		// The entry's name is the message or error text the JSP displays.
		request.setAttribute(StringDecoder.decode(""), setting.getName());

		// Provide child handlers with a way to set information.
		childHandler();

		// Dispatches to the JSP named by the entry's value. The enabled flag is returned
		// separately and is set to true only by handleOpening and the DNS branch of createCert.
		dispatchToJsp(setting.getValue());

		return setting.isEnabled();
	}

	/**
	 * Hook for subclasses to set additional request attributes before the JSP is dispatched.
	 */
	protected void childHandler() {
		return;
	}

	/**
	 * A DNS challenge always gets the same text whatever the success flag. Otherwise a template
	 * file in the config folder, picked by success and staging, overrides the built-in text. If
	 * that file cannot be read, the error is logged and the built-in text is used.
	 */
	protected String getEmailBody(String hostName, String challengeType, String errorMsg, boolean success, boolean staging) {

		if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
			return new StringBuilder(StringDecoder.decode("")).
					append(getProductName()).
					append(StringDecoder.decode("")).
					append(StringDecoder.decode("")).
					toString();
		}

		if (success) {
			if (staging) {
				File file;
				if ((file = new File(StaticConfig.getInstance().getConfigFolder(), 
						StringDecoder.decode(""))).exists()) {
					try {
						return FileUtil.readText(file);
					} catch (IOException e) {
						LoggingFW.log(40000,  this, 
								new StringBuilder(StringDecoder.decode("")).
								append(file).
								append(StringDecoder.decode("")).
								append(e.getMessage()).
								toString());
					}
				}

				return new StringBuilder(StringDecoder.decode("")).
						append(hostName).
						append(StringDecoder.decode("")).
						append(getProductName()).
						append(StringDecoder.decode("")).
						toString();
			} else {
				File file;
				if ((file = new File(StaticConfig.getInstance().getConfigFolder(), 
						StringDecoder.decode(""))).exists()) {
					try {
						return FileUtil.readText(file);
					} catch (IOException e) {
						LoggingFW.log(40000,  this, 
								new StringBuilder(StringDecoder.decode("")).
								append(file).
								append(StringDecoder.decode("")).
								append(e.getMessage()).
								toString());
					}
				}

				return new StringBuilder(StringDecoder.decode("")).
						append(hostName).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						append(getProductName()).
						append(StringDecoder.decode("")).
						toString();
			}

		} else {
			
			File file;
			if ((file = new File(StaticConfig.getInstance().getConfigFolder(), 
					StringDecoder.decode(""))).exists()) {
				try {
					return FileUtil.readText(file);
				} catch (IOException e) {
					LoggingFW.log(40000,  this, 
							new StringBuilder(StringDecoder.decode("")).
							append(file).
							append(StringDecoder.decode("")).
							append(e.getMessage()).
							toString());
				}
			}

			return new StringBuilder(StringDecoder.decode("")).
					append(hostName).
					append(StringDecoder.decode("")).
					append(errorMsg).
					toString();
		}
	}

	/**
	 * Hook called after a successful automatic renewal, and only then. The base version does
	 * nothing.
	 */
	protected void restartProcess() {}
	

	/**
	 * Non-static inner class that the certificate service reads through CertificateRequest.
	 * createCert and createCertAutoRun assign websiteRootPath directly, since the enclosing class
	 * can reach private fields of inner classes.
	 */
	public class LetEncryptParamImpl implements CertificateRequest {
		
		private String workingDirPath;
		private String domainName;
		private String adminEmail;
		private String websiteRootPath;
		private String certificateAuthorityUri;

		public LetEncryptParamImpl(String adminEmail, String domainName, String workingDirPath, 
				String websiteRootPath, LetsEncryptCertType certificateType) {

			super();

			this.domainName = domainName;
			this.workingDirPath = workingDirPath;
			this.websiteRootPath = websiteRootPath;

			// A production certificate type selects the production CA URI. Any other type,
			// including testing, selects the staging URI.
			certificateAuthorityUri = certificateType == LetsEncryptCertType.production ? StringDecoder.decode("") : "acme://letsencrypt.org/staging";
		}

		public String getWorkingDirPath() {
			return workingDirPath;
		}

		public String getCertificateAuthorityURI() {
			return certificateAuthorityUri;
		}

		public String getDomainName() {
			return domainName;
		}

		public String getAdminEmail() {
			return adminEmail;
		}

		public String getWebsiteRootSirPath() {
			return websiteRootPath;
		}
	}

	/**
	 * Carries the user's choices between requests, and the stored properties during renewal.
	 * isValid checks only that hostName and challengeType are non-empty. webRootPath may be null,
	 * which createCert and displayThanks allow.
	 */
	public class LetsEncryptParamHolder {
		public String hostName, challengeType, webRootPath;
		public boolean staging;

		public boolean isValid() {
			if (hostName == null || hostName.length() == 0 || challengeType == null || challengeType.length() == 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * The PFX file is written to the temporary path, but the config records getPfxFilePath. The
	 * file only works once renamePfxIfNecessary has moved it there. An InvalidInputException from
	 * setting a value stops the method before saveConfig runs.
	 */
	protected void saveConfigAfterCreation(File pfxFile, LetsEncryptParamHolder params) throws InvalidInputException {
		// Mark the password as an encrypted setting
		AppConfig.getInstance().addEncryptedName("SslCertificatePassword");

		AppConfig.getInstance().setConfigValue("SslCertificateFileName", getPfxFilePath(), (short) 1);
		AppConfig.getInstance().setConfigValue("SslCertificatePassword", CERT_PASSWORD, (short) 1);
		AppConfig.getInstance().setConfigValue("SslCertKeystoreType", StringDecoder.decode(""), (short) 1);

		AppConfig.getInstance().saveConfig();
	}

	/**
	 * For testing purposes. Runs the PFX conversion with the stored settings.
	 */
	protected SettingEntry testPfxConverstion() {

		// The page target defaults to the intro JSP. Every outcome, success or failure, stays on
		// that page, and only the message differs.
		SettingEntry setting = new SettingEntry();
		setting.setValue(LETS_ENCRYPT_INTRO_JSP);

		// Retrieve properties
		LetsEncryptManager manager = new LetsEncryptManager();
		try {
			manager.loadProperties();
		} catch (IOException ignore) {
			setting.setName(StringDecoder.decode(""));
			return setting;
		}

		LetsEncryptParamHolder params = new LetsEncryptParamHolder();

		// Rebuilds the holder from the properties saved by displayThanks, so this test works only
		// after a certificate has been issued at least once.
		params.challengeType = manager.getProperties().getProperty("challengeType");
		params.hostName = manager.getProperties().getProperty("hostName");
		params.staging = manager.getProperties().getProperty("staging").equals(StringDecoder.decode(""));
		params.webRootPath = manager.getProperties().getProperty("webRootPath");

		LetEncryptParamImpl request = getLetsEncryptParams(params.hostName, params.staging);
				
		CertificateService signer = loadSignerFromJar();
		try {
			// The certificate is requested again with the stored host and staging flag and
			// converted to a PFX file at the temporary path. Config is saved only if that file
			// exists.
			signer.requestCertificate(request);
			File pfxFile = signer.createPfxFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
			if (pfxFile.exists()) {
				saveConfigAfterCreation(pfxFile, params);
			}
		} catch (SynSSLException e) {
			// The message shows the exception text followed by the service's error code.
			setting.setName(e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
			return setting;
		} catch (InvalidInputException e) {
			// A config failure is only printed. The method still returns the intro page with no
			// message.
			e.printStackTrace();
		}

		return setting;
	}

	/**
	 * Creates a small file with a random name in the given folder so it can be fetched over HTTP.
	 * 
	 * @return
	 */
	protected File createTestFile(String path) {

		// The name is eight random characters plus a suffix. Non-empty content is written so
		// confirmPort80IsOpen can tell a failed write apart by checking the file's length.
		String tempName = FileUtil.randomName(8) + StringDecoder.decode("");
		File file = new File(path, tempName);

		FileUtil.writeText(file, StringDecoder.decode(""));
		
		return file;
	}

	/**
	 * Provides a port open test. First creates a file in the web root, then asks a remote service to fetch it
	 * over the given domain, so we know the domain is publicly reachable and the port is open.
	 * 
	 * @param domain
	 * @param result
	 * @param path
	 * @param challengeType
	 * @return -2 The remote fetch returned an HTTP error status
	 *         -1 The response could not be read or an I/O error occurred
	 *          0 The file could not be created or the host could not be reached
	 *          1 File created and we can fetch
	 */
	protected int confirmPort80IsOpen (String domain, SettingEntry result, String path, String challengeType) {

		// Create a file and make sure we can get it back
		if (challengeType.equals(CHALLENGE_TYPE_SELF)) {
			// For the "self" challenge the test file always goes under WEB_ROOT_DIR, and any
			// supplied path is ignored. Other challenge types use the path as given, which is the
			// user's web root for "other".
			path = WEB_ROOT_DIR;
		}
		
		File tempFile = createTestFile(path);
		// Returns 0 when the file is missing or empty, before any network call, so nothing needs
		// deleting.
		if (!tempFile.exists() || tempFile.length() == 0) {
			result.setName(new StringBuilder(StringDecoder.decode("")).append(path).append(StringDecoder.decode("")).toString());
			return 0;
		}

		String url = new StringBuilder(StringDecoder.decode("")).
				append(domain).
				append("").
				append(tempFile.getName()).
				toString();

		// String.hashCode returns an int, which is widened to long so the multiplication by 13
		// below cannot overflow. For example, a hash of 2,000,000,000 gives 26,000,000,000.
		long urlLen = url.hashCode();

		// The right-hand side is evaluated before the assignment, so url.length() here is the
		// length of the unwrapped URL. For a hash of 100 and a 40-character URL, the query carries
		// 1300 and 40.
		url = new StringBuilder(StringDecoder.decode("")).
				append(url).
				append(StringDecoder.decode("")).
				append(urlLen * 13).
				append(StringDecoder.decode("")).
				append(url.length()).
				toString();

		HttpFetcher fetcher = new HttpFetcher();
		try {

			// Allows 30 seconds for the remote service to attempt the fetch and reply.
			String content = fetcher.readTextWithTimeout(url, 30000);

			XmlConfig xml = new XmlConfig(content);

			// A reply that is not XML returns -1 without setting a message, so verifyInput shows
			// the intro page with no explanation.
			if (!xml.isLoaded()) {
				LoggingFW.log(40000,  this, new StringBuilder(StringDecoder.decode("")).
						append(content).
						toString());
				return -1;
			}

			// A missing or non-numeric status becomes -200. That is negative and matches neither
			// named code, so it ends in the generic message and a return of 0.
			int statusCodePing = FileUtil.parseIntOrDefault(xml.getValue(StringDecoder.decode("")), -200);
			if (statusCodePing == 200) {
				return 1;
			}

			// Any positive status other than 200 is a real HTTP reply from the domain. A 3xx
			// reports the redirect location, a 404 gets its own message, and all such cases return
			// -2.
			if (statusCodePing > 0) {
				LoggingFW.log(40000,  this, 
						new StringBuilder(StringDecoder.decode("")).
						append(statusCodePing).
						append(StringDecoder.decode("")).
						append(xml.getValue("errorMsg")).
						toString());

				if (statusCodePing >= 300 && statusCodePing < 400) {
					result.setName(new StringBuilder(StringDecoder.decode("")).
							append(xml.getValue("location")).
							append(StringDecoder.decode("")).
							append(StringDecoder.decode("")).
							append(statusCodePing).
							toString());
				} else if (statusCodePing == 404) {
					result.setName(StringDecoder.decode(""));
				} else {
					result.setName(new StringBuilder(StringDecoder.decode("")).append(statusCodePing).toString());
				}

				return -2;
			}

			// A non-positive status means the remote service could not complete the fetch. The
			// named codes produce host-specific messages, and the method returns 0.
			LoggingFW.log(40000,  this, 
					new StringBuilder(StringDecoder.decode("")).
					append(statusCodePing).
					append(StringDecoder.decode("")).
					append(xml.getValue("errorMsg")).
					toString());
			if (statusCodePing == EC_HOST_NOT_RESOLVED) {				
				result.setName(new StringBuilder(StringDecoder.decode("")).
						append(domain).
						append(StringDecoder.decode("")).
						toString());
			} else if (statusCodePing == EC_CONNECTION_TIMED_OUT) {				
				result.setName(new StringBuilder(StringDecoder.decode("")).
						append(domain).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						toString());
			} else {
				result.setName(StringDecoder.decode(""));
			}
			return 0;

		} catch (IOException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage());
		} finally {
			// Runs on every path once the file exists, including the 1, 0 and -2 returns, so no
			// test files build up in the web root.
			tempFile.delete();
		}

		return -1;
	}

	protected void displayThanks(boolean success, SettingEntry setting, LetsEncryptParamHolder params, CertificateService signer) {

		// Day count until renewal, 80 when the system property is absent or not a number.
		int days = FileUtil.parseIntOrDefault(System.getProperty(""), 80); 

		// Add a few key information for our future reference.
		signer.getProperties().put("challengeType", "" + params.challengeType);
		// The 24L makes the arithmetic long, so it cannot overflow int. For example, 80 days adds
		// 80 × 86,400,000 = 6,912,000,000 ms to the current time, and autoRenewIfNecessary
		// compares against that value.
		signer.getProperties().put("renewalAfter", "" + (System.currentTimeMillis() + days * 24L * 60 * 60 * 1000));
		
		// Required for renewal
		signer.getProperties().put("webRootPath", params.webRootPath == null ? "" : params.webRootPath);
		signer.getProperties().put("hostName", params.hostName);
		signer.getProperties().put("staging", params.staging ? StringDecoder.decode("") : "false");

		// If saving fails, the error is only logged and the thanks page is still shown. Automatic
		// renewal then has no stored date and returns 0.
		try {
			signer.saveProperties();
		} catch (SynSSLException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode(""));
		}

		// Append the SSL port unless it is the default one
		String hostName = params.hostName;
		// The SSL port is appended only when it is configured and is not 443. For example, port
		// 8443 gives the host name, a separator and 8443, while 443 leaves the bare host.
		if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
			hostName += "" + StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
		}
		
		// http or https
		if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
			// Set when no SSL port is configured, including when the setting is missing, which
			// reads as -1.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		request.setAttribute(StringDecoder.decode(""), new File("letsEncrypt").getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), "" + success);
		// Uses the same formula as renewalAfter above, so the page shows the stored renewal date.
		// It is recomputed, so it may differ by a few milliseconds.
		request.setAttribute(StringDecoder.decode(""), FileUtil.formatDate(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000));
		request.setAttribute(StringDecoder.decode(""), hostName);
		request.setAttribute("staging", "" + params.staging);
		
		setting.setValue(LETS_ENCRYPT_THANKS_JSP);
	}

	/**
	 * Extension point for subclasses. The base version shows the opening page.
	 */
	protected SettingEntry processCustomResponse() {

		return handleOpening();
	}

	/**
	 * Runs when the form is first submitted. It validates the choices and either shows the terms
	 * or returns to the intro page with a message.
	 */
	protected SettingEntry verifyInput() {

		SettingEntry setting = new SettingEntry();

		String hostName = request.getParameter("hostName");
		String webRootPath = request.getParameter(StringDecoder.decode(""));
		String challengeType = request.getParameter("challengeType");
		boolean staging = request.getParameter("staging") != null && request.getParameter("staging").equals("");

		// With no challenge type the intro page is shown again without a message.
		if (challengeType == null) {
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
		}

		// For "other" the web root must be supplied, must exist and must be a directory. Each
		// failure gets its own message.
		if (challengeType.equals(CHALLENGE_TYPE_OTHER)) {
			if (webRootPath == null || webRootPath.isEmpty()) {
				setting.setName(StringDecoder.decode(""));
				setting.setValue(LETS_ENCRYPT_INTRO_JSP);
				return setting;
			}

			File webRoot = new File(webRootPath);
			if (!webRoot.exists()) {
				setting.setValue(LETS_ENCRYPT_INTRO_JSP);
				setting.setName(StringDecoder.decode(""));
				return setting;
			}

			if (webRoot.isFile()) {
				setting.setName(StringDecoder.decode(""));
				setting.setValue(LETS_ENCRYPT_INTRO_JSP);
				return setting;
			}
		}

		// Only HTTP based challenges need the port test
		if (!challengeType.equals(CHALLENGE_TYPE_OTHER) && !challengeType.equals(CHALLENGE_TYPE_SELF)) {
			// DNS, and any type other than "self" or "other", skips the port test and goes
			// straight to the terms.
			displayTermsForLetsEncrypt(setting, hostName, challengeType, webRootPath, staging);
			return setting;
		}

		// Only a result of 1 moves on to the terms. For 0 and -2, confirmPort80IsOpen has already
		// set the message. A -1 leaves the message unset.
		if (confirmPort80IsOpen(hostName, setting, webRootPath, challengeType) == 1) {
			displayTermsForLetsEncrypt(setting, hostName, challengeType, webRootPath, staging);
			return setting;
		}

		setting.setValue(LETS_ENCRYPT_INTRO_JSP);
		return setting;
	}

	/**
	 * If loading the properties fails, the error is ignored and the page falls through to the
	 * empty intro form. The branch taken depends on the stored renewal date.
	 */
	protected SettingEntry handleOpening() {

		LetsEncryptManager manager = new LetsEncryptManager();
		try {
			manager.loadProperties();
		} catch (IOException ignore) {
		}

		long renewalAfter;
		// A stored renewal date shows the summary of the existing certificate unless a particular
		// request parameter is present. That parameter lets the user open the form to start again.
		if ((renewalAfter = manager.getRenewalAfter()) != 0L && request.getParameter(StringDecoder.decode("")) == null) {

			// A certificate was created earlier, show its details
			String challengeType;
			// A renewal date without a challenge type returns to the intro page with a message
			// instead of the summary.
			if ((challengeType = manager.getProperties().getProperty("challengeType")) != null && !challengeType.isEmpty()) {

				String hostName = manager.getProperties().getProperty("hostName");
				if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
					hostName = hostName + StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
				}

				if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}

				request.setAttribute("hostName", hostName);
				request.setAttribute("challengeType", challengeType);
				request.setAttribute(StringDecoder.decode(""), FileUtil.formatDate(renewalAfter));
				// A missing or unparsable expiry date is formatted from 0.
				request.setAttribute("expDate", FileUtil.formatDate(FileUtil.parseLongOrDefault(manager.getProperties().getProperty("expDate"), 0L)));

				SettingEntry setting = new SettingEntry();
				setting.setEnabled(true);
				setting.setValue(StringDecoder.decode(""));
				return setting;
			}

			SettingEntry setting = new SettingEntry();
			setting.setName(StringDecoder.decode(""));
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
		}

		// When the summary is not shown, the form is prefilled from any stored challenge type, web
		// root and host.
		if (manager.getProperties().get("challengeType") != null) {
			request.setAttribute(StringDecoder.decode(""), manager.getProperties().get("challengeType"));
		}

		if (manager.getProperties().get("webRootPath") != null) {
			request.setAttribute(StringDecoder.decode(""), manager.getProperties().get("webRootPath"));
		}

		if (manager.getProperties().get("hostName") != null) {
			request.setAttribute(StringDecoder.decode(""), manager.getProperties().get("hostName"));
		}

		SettingEntry setting = new SettingEntry();
		setting.setEnabled(true);
		setting.setValue(LETS_ENCRYPT_INTRO_JSP);
		return setting;
	}

	/**
	 * Makes the call to SynSSL jar to create the certificate.
	 * @return
	 */
	protected SettingEntry createCert() {

		// Runs when the user accepts the terms. It relies on the holder saved by
		// displayTermsForLetsEncrypt.
		SettingEntry setting = new SettingEntry();

		LetsEncryptParamHolder params;
		// A missing holder, for example after the session expired, returns to the intro page
		// instead of requesting with nothing.
		if ((params = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS)) == null) {
			setting.setName(StringDecoder.decode(""));
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
		}

		LetEncryptParamImpl requestParams = getLetsEncryptParams(params.hostName, params.staging);

		try {

			// Only "other" uses the user's web root. "self" and "dns" keep WEB_ROOT_DIR from
			// getLetsEncryptParams.
			if (params.challengeType.equals(CHALLENGE_TYPE_OTHER)) {
				requestParams.websiteRootPath = params.webRootPath;
			}

			CertificateService signer;
			if ((signer = loadSignerFromJar()) == null) {
				setting.setName(StringDecoder.decode(""));
				setting.setValue(LETS_ENCRYPT_INTRO_JSP);
				return setting;
			}

			signer.requestCertificate(requestParams);
			
			// With DNS verification the certificate is fetched later, after the DNS record was added.
			if (params.challengeType.equals(CHALLENGE_TYPE_DNS)) {

				// With DNS the certificate is not fetched yet. The account details are shown so
				// the user can add the DNS record, and the same service instance is stored for
				// createCertAfterDnsAdded, which has no other way to reach it.
				AccountInfo info = signer.getAccountInfo();
				request.setAttribute(StringDecoder.decode(""), info.getAccountId());
				request.setAttribute(StringDecoder.decode(""), info.getEmail());
				
				// Save the session object
				request.getSession().setAttribute(LETS_ENCRYPT_SESSION_WORKER, signer);
				
				setting.setEnabled(true);
				setting.setValue(StringDecoder.decode(""));
				return setting;
			}			
			
			// Fetch the certificate
			signer.getCertificateRecord();
			 
			File pfxFile = signer.createPfxFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);

			// Save the configuration if the PFX file was created.
			if (pfxFile.exists()) {
				saveConfigAfterCreation(pfxFile, params);
			}

			// Reached only after issue and any config save. It stores the renewal properties and
			// selects the thanks page.
			displayThanks (false, setting, params, signer);

		} catch (SynSSLException e) {

			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
			setting.setName(e.getMessage());
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			
		} catch (Throwable e) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getClass().getName());
			setting.setName(e.getMessage());
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
		}

		return setting;
	}

	protected SettingEntry createCertAfterDnsAdded() {

		// Second half of the DNS flow. It needs both session attributes left by createCert.
		SettingEntry setting = new SettingEntry();
		
		// Retrieve the saved session object
		CertificateService signer = (CertificateService) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_WORKER);
		LetsEncryptParamHolder params;
		if ((params = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS)) == null
				|| signer == null) {
			setting.setName(StringDecoder.decode(""));
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
		}
		
		try {

			// Completes the pending DNS order on the stored service, then converts the result to a
			// PFX file at the temporary path.
			signer.getCertificateInfo();
			 
			File pfxFile = signer.createPfxFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);

			if (pfxFile.exists()) {
				saveConfigAfterCreation(pfxFile, params);
			}

		} catch (SynSSLException e) {

			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
			setting.setName(e.getMessage());
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
			
		} catch (InvalidInputException e) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			setting.setName(e.getMessage());
			setting.setValue(LETS_ENCRYPT_INTRO_JSP);
			return setting;
		}

		// Reached only when no exception occurred, because both catch blocks return. Only here and
		// in createCert is the thanks page chosen.
		displayThanks (true, setting, params, signer);

		return setting;
	}

	protected SettingEntry runAutoRenewManually() {

		// Runs the renewal check synchronously in the request thread, unlike autoRenew. Each
		// result code 0 to 4 maps to its own message, and any other value leaves the message
		// unset.
		SettingEntry setting = new SettingEntry ();
		
		int retVal = autoRenewIfNecessary();
		if (retVal == 0) {
			setting.setName(StringDecoder.decode(""));
		} else if (retVal == 1) {
			setting.setName(StringDecoder.decode(""));
		} else if (retVal == 2) {
			setting.setName(StringDecoder.decode(""));
		} else if (retVal == 3) {
			setting.setName(StringDecoder.decode(""));
		} else if (retVal == 4) {
			setting.setName(StringDecoder.decode(""));
		}

		// The intro page is always shown with the outcome as its message.
		setting.setValue(LETS_ENCRYPT_INTRO_JSP);
		
		return setting;
	}

	/**
	 * Returns a new service instance on each call, or null on any failure after logging it.
	 * Callers that check for null treat it as meaning the service is unavailable.
	 */
	protected CertificateService loadSignerFromJar () {
		
		String className = "com.velronia.synssl.C";
		File synSslJar = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try {

			// Without the jar file, the class must already be on the application's classpath.
			if (!synSslJar.exists()) {
				return (CertificateService) Class.forName(className).newInstance();	
			}

			URL [] jars = {synSslJar.toURI().toURL()};
			// The loader delegates to this class's loader first, so a copy on the classpath takes
			// precedence over the jar. A new loader is created on each call.
			ClassLoader loader = new URLClassLoader(jars, getClass().getClassLoader()); 
	        
			return  (CertificateService) Class.forName(className, true, loader).newInstance(); 
			
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage());
		} catch (Throwable e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * DNS always gets the same subject whatever the success flag. Otherwise the subject differs
	 * for success and failure.
	 */
	protected String getEmailSubject (String challengeType, boolean success) {
		if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
			return StringDecoder.decode("");
		}
		
		if (success) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}
	
	/**
	 * Renews the certificate when it is due. Returns (0) if no renewal date is known, (1) if the renewal is not due yet,
	 * (2) if the challenge type is DNS and the administrator was notified by email, (3) if the certificate was renewed
	 * and (4) if the renewal failed.
	 * 
	 * @return
	 */
	protected int autoRenewIfNecessary() {

		// The existing comment above lists the return codes. Only 3 means the certificate changed,
		// and only 2, 3 and 4 may send an email.
		LoggingFW.log(10000, logTag, StringDecoder.decode(""));

		long renewalDate = getNextRenewalDate();
		// Zero means no certificate was issued or no renewal date was stored.
		if (renewalDate == 0) {
			LoggingFW.log(10000,  logTag, StringDecoder.decode(""));
			return 0;

		}

		// A renewal date still in the future means nothing is due.
		if (renewalDate > System.currentTimeMillis()) {
			LoggingFW.log(10000,  logTag, StringDecoder.decode(""));
			return 1;
		}

		// Retrieve properties
		LetsEncryptManager manager = new LetsEncryptManager();
		try {
			manager.loadProperties();
			LoggingFW.log(10000,  logTag, StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage());
			// Unreadable properties count as a failure, but no email is sent on this path.
			return 4;
		}

		// Handle case where challengeType = "dns". In this case we have to go through manual steps. 
		String challengeType = manager.getProperties().getProperty("challengeType");
		LoggingFW.log(10000,  logTag, new StringBuilder(StringDecoder.decode("")).append(challengeType).toString());
		
		if (challengeType.equals(CHALLENGE_TYPE_DNS)) {

			// DNS challenges cannot be renewed automatically, ask the administrator by email
			LoggingFW.log(20000,  this, StringDecoder.decode(""));
			int retVal;

			String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");

			String subject = getEmailSubject(challengeType, true);

			// An empty host, a null error, and true and false flags are passed because the DNS
			// branch of getEmailBody ignores them.
			String body = getEmailBody("", challengeType, null, true, false);
			
			if ((retVal = sendEmail(adminEmail, subject, body)) == EMAIL_FAILED) {
				LoggingFW.log(40000,  this, StringDecoder.decode(""));
			}

			// Returns 2 whether or not the email was sent.
			return 2;
		}

		LoggingFW.log(20000,  this, StringDecoder.decode(""));
		CertificateService autoRenewCertService = loadSignerFromJar();
		
		// No service, or no stored properties from it, counts as a failure without an email.
		if (autoRenewCertService == null || autoRenewCertService.fetchProperties(true) == null) {
			LoggingFW.log(40000,  this, StringDecoder.decode(""));
			return 4;
		}

		LetsEncryptParamHolder params = new LetsEncryptParamHolder();

		params.challengeType = autoRenewCertService.getProperties().getProperty("challengeType");
		params.hostName = autoRenewCertService.getProperties().getProperty("hostName");
		// When staging was not stored, a decoded default is compared instead.
		params.staging = autoRenewCertService.getProperties().getProperty("staging", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		params.webRootPath = autoRenewCertService.getProperties().getProperty("webRootPath");
		// A "self" challenge with no stored web root falls back to WEB_ROOT_DIR, matching where
		// the port test placed files.
		if (params.challengeType.equalsIgnoreCase(CHALLENGE_TYPE_SELF) && (params.webRootPath == null || params.webRootPath.isEmpty())) {
			params.webRootPath = WEB_ROOT_DIR;
		}

		String msg;
		// createCertAutoRun returns null on success and an error message otherwise.
		if ((msg = createCertAutoRun(autoRenewCertService, params)) == null) {

			LoggingFW.log(20000,  this, StringDecoder.decode(""));

			// Notify the administrator that the certificate was renewed
			String body = getEmailBody(params.hostName, challengeType, null, true, true);
			String subject = getEmailSubject(challengeType, true);
			int retVal;
			if ((retVal = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body)) == EMAIL_FAILED) {
				LoggingFW.log(40000,  this, StringDecoder.decode(""));
			}

			// Restart the process.
			restartProcess();

			return 3;
		}

		LoggingFW.log(40000,  this, new StringBuilder(StringDecoder.decode("")).append(msg).toString());

		// Notify the administrator that the renewal failed
		String body = getEmailBody(params.hostName, challengeType, msg, false, false);
		String subject = getEmailSubject(challengeType, false);

		int retVal;
		if ((retVal = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), subject, body)) == EMAIL_FAILED) {
			LoggingFW.log(40000,  this, StringDecoder.decode(""));
		}

		return 4;
	}

	public long getNextRenewalDate() {

		// Each call uses a fresh LetsEncryptManager and returns its renewal date, where 0 means
		// none is known.
		LetsEncryptManager manager = new LetsEncryptManager();

		return manager.getRenewalAfter();
	}

	public void autoRenew() {

		// The result code is discarded. Any Throwable is caught and logged so a failure on this
		// thread is not silent.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					autoRenewIfNecessary();
				} catch (Throwable e) {
					LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage(), e);
				}
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Creates the certificate without user interaction. Returns null on success, otherwise an error message.
	 * @return
	 */
	protected String createCertAutoRun(CertificateService signer, LetsEncryptParamHolder params) {

		// Shares the request and PFX steps with createCert but needs no session or page. Every
		// failure becomes a returned message, so autoRenewIfNecessary can email it.
		try {

			// An invalid holder returns a message before any network call.
			if (!params.isValid()) {
				return StringDecoder.decode("");
			}

			LoggingFW.log(20000,  this, new StringBuilder(StringDecoder.decode("")).
					append(params.hostName).
					append(StringDecoder.decode("")).
					append(params.staging).
					toString());
			
			LetEncryptParamImpl requestParams = getLetsEncryptParams(params.hostName, params.staging);

			// The stored web root is always used here, unlike createCert, which uses it only for
			// "other".
			requestParams.websiteRootPath = params.webRootPath;
			signer.requestCertificate(requestParams);
			signer.getCertificateRecord();

			// Same day count and 24L long arithmetic as displayThanks. With the default 80 days
			// the next renewal is 6,912,000,000 ms from now.
			int days = FileUtil.parseIntOrDefault(System.getProperty(""), 80); 

			signer.getProperties().put("renewalAfter", "" + (System.currentTimeMillis() + days * 24L * 60 * 60 * 1000));
			LoggingFW.log(20000,  this, StringDecoder.decode(""));
			File pfxFile = signer.createPfxFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);

			// Save the configuration if the PFX file was created.
			if (pfxFile.exists()) {
				saveConfigAfterCreation(pfxFile, params);
			}

		} catch (SynSSLException e) {

			// Return the error message, send an email and continue
			LoggingFW.log(40000,  this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
			return e.getMessage();
		} catch (NullPointerException e) {

			// Return the error message, send an email and continue
			LoggingFW.log(40000,  this, StringDecoder.decode(""), e);
			return StringDecoder.decode("");

		} catch (Throwable e) {

			// Return the error message, send an email and continue
			LoggingFW.log(40000,  this, e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Replaces the PFX file with the temporary one, if the temporary one exists.
	 */
	public boolean renamePfxIfNecessary () {

		// Returns true only when a temporary file existed and was renamed over the configured
		// path. A missing temporary file returns false without logging.
		File pfxTempFile = new File(getPfxFilePathTemp());
		if (pfxTempFile.exists()) {
			
			File pfxActualFile = new File(getPfxFilePath());
			// The existing file is deleted first, because File.renameTo is not guaranteed to
			// replace an existing target. If deletion fails, both files are left as they are.
			if (pfxActualFile.exists() && !pfxActualFile.delete()) {
				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode("")).
						append(pfxActualFile).
						append(StringDecoder.decode("")).
						toString());
				return false;
			}
			
			// If the rename fails, the old file has already been deleted at this point, so the
			// configured path stays empty until a later call succeeds.
			if (!pfxTempFile.renameTo(pfxActualFile)) {

				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode("")).
						append(pfxTempFile).
						append(StringDecoder.decode("")).
						append(pfxActualFile).
						append(StringDecoder.decode("")).
						toString());
				
			} else {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Downloads an archive and extracts it into the target folder, creating the parent folder
	 * first. The URL comes from a system property with a built-in default. A failed download or
	 * extraction is only logged, so downloadOpenSSLIfNecessary tries again on a later visit.
	 */
	protected void downloadOpenSSL () {

		File parentFile = new File(StringDecoder.decode(""));
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		
		// The archive goes to a temporary file from TempFiles, so the target folder receives only
		// the extracted contents.
		File tempZipFile = TempFiles.getInstance().getTempFile();
		String url = System.getProperty("http://xeams.com/files/opensslWin32.zip", StringDecoder.decode(""));

		// Download and extract the archive
		if (com.velronia.commons.net.httpclient.HttpDownloader.downloadFile(tempZipFile, url, 
				new StringBuilder(String.valueOf(url)).append(StringDecoder.decode("")).toString())) {
			
			try {
				
				ZipUtil.extractZip(tempZipFile.getAbsolutePath(), StringDecoder.decode(""), null);
			} catch (VelroniaException e) {
				
				LoggingFW.log(40000, this, 
						new StringBuilder(StringDecoder.decode("")).
						append(url).
						append(StringDecoder.decode("")).
						append(StringDecoder.decode("")).
						append(e.getMessage()).
						toString());
			}
		} else {
			LoggingFW.log(40000, this, 
					new StringBuilder(StringDecoder.decode("")).
					append(url).
					append(StringDecoder.decode("")).
					toString());
		}
	}
}
