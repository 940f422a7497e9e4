/*
 * Obtains, renews and installs a Let's Encrypt TLS certificate for the hosts entered in a web
 * form, then points the application's SSL settings at the generated keystore. process() reads an
 * action parameter and dispatches to one step. A new order validates the hosts, stores
 * SessionParams in the HTTP session and shows the ACME account URI. A later request either creates
 * the certificate or, for one challenge type, keeps the configured service in the session so
 * completeChallenge can finish it. The certificate service is loaded by reflection. showThanksPage
 * persists the order settings that checkCertificateStatus and renewCertificateIfDue later read
 * back for renewal.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.Challenge;
import com.velronia.commons.letsencrypt.LetsEncryptConfig;
import com.velronia.commons.letsencrypt.LetsEncryptManager;
import com.velronia.commons.letsencrypt.LetsEncryptService;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.security.AccessToken;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.xeams.ServerStarter;
import com.velronia.xeams.audit.AuditLogManager;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.bean.ResourceBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AlertDispatcher;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class handles request coming from a web form. It relies on another API (a dynamic library)
 * to communicate with Let's Encrypt server.
 *
 */
public class LetsEncryptHelper extends RequestHandlerBase {

	/**
	 * Per-order inputs that live in the HTTP session between form steps, and that
	 * renewCertificateIfDue and installExistingCertificate rebuild from saved properties.
	 */
	class SessionParams {
		String hostName;
		String challengeType;
		String webRootPath;
		boolean staging;

		/**
		 * Only hostName and challengeType must be non-empty; webRootPath may stay null, and
		 * staging has no invalid state.
		 */
		boolean isValid(){
			if (hostName == null || hostName.length() <=0 || challengeType==null || challengeType.length() <=0)
				return false;
			return true;
		}
	}

	/**
	 * Negative codes returned by host validation. processHost returns 1 for success and 0 for a
	 * check that ran but did not pass, so these are kept below zero to stay distinct from both.
	 */
	public static final int RESULT_NOT_FOUND = -3;

	public static final int RESULT_BAD_INPUT = -4;

	public static final int RESULT_REDIRECT = -2;

	public static final int RESULT_INVALID_KEY = -7;

	public static final int RESULT_TIMEOUT = -5;

	public static final int RESULT_FAILED = -1;

	public static final int RESULT_ACCESS_DENIED = -6;

	public static final int RESULT_UNKNOWN = -100;

	/**
	 * Session attribute under which startCertOrder stores the SessionParams that
	 * finishCertificateOrder and completeChallenge read back.
	 */
	private static final String sessionParamsKey = "LetsEncryptSessionParams";

	/**
	 * Session attribute that carries the configured LetsEncryptService from finishCertificateOrder
	 * to completeChallenge on a later request.
	 */
	private static final String sessionWorkerKey = "LetsEncryptSessionWorker";

	private static final String introPage = "LetsEncryptIntro.jsp";

	private static final String thanksPage = "LetsEncryptThanks.jsp";

	/**
	 * Relative web root that createAcmeConfig uses as the default webRootPath, and that
	 * processHost uses for one challenge type.
	 */
	private static final String webRootDir = "webfront/webapps/ROOT";

	/**
	 * Keystore password read from the system property lets.encrypt.cert.pwd, with a built-in
	 * fallback. The same value is written into AppConfig, so the server can open the keystore.
	 */
	private static final String sslCertPassword = System.getProperty("lets.encrypt.cert.pwd", "password");
	private static final String certFileName = "letenc.pfx";
	/**
	 * New certificates are written under this pending name, so the live keystore is not
	 * overwritten while it is in use. promotePendingCertificate renames the pending file into
	 * place.
	 */
	private static final String pendingCertFileName = certFileName + ".new";

	/**
	 * On systems other than Mac, the pending file lives in ../config relative to the working
	 * directory.
	 */
	private static final String certFilePath = SystemProperties.isMac() ? StringDecoder.k("") : "../config/" + pendingCertFileName;
	
	public LetsEncryptHelper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Downloads openssl in the background on Mac if it is not present yet.
	 */
	public void ensureOpensslInstalled(){
		// Acts only on Mac and only when the target directory is missing. The download runs on a
		// new thread, so this method returns at once, and the download's outcome is only logged by
		// downloadOpenssl.
		if (SystemProperties.isMac()) {
			File opensslDirectory = new File(StringDecoder.k(""), StringDecoder.k(""));
			if (opensslDirectory.exists())
				return;
			else {
				Runnable downloader = new Runnable(){
					@Override
					public void run() {
						downloadOpenssl();						
					}
				};
				new Thread(downloader).start();
			}
		}
	}

	/**
	 * Reads the form fields and decides how much checking runs before an order starts. For one
	 * challenge type, the web root must name an existing directory. For two challenge types, every
	 * host is probed over HTTP first. Any other type goes straight to startCertOrder.
	 */
	private ViewResult handleNewCertRequest(){
		ViewResult result = new ViewResult(request);
		String hostName = request.getParameter("hostName");
		String webRootPath = request.getParameter(StringDecoder.k(""));
		String challenge = request.getParameter("challengeType");
		boolean staging = request.getParameter("staging") != null && request.getParameter("staging").equals("") ? true : false;

		if (challenge.equals(StringDecoder.k(""))) {
			// A missing, nonexistent or plain-file web root each return the intro page with its
			// own message, before any host is contacted.
			if (webRootPath == null || webRootPath.isEmpty()) {
				result.setErrorMessage(StringDecoder.k(""));
				result.setPage(introPage);
				return result;
			}
			File webRootFolder = new File(webRootPath);
			if (!webRootFolder.exists()) {
				result.setPage(introPage);
				result.setErrorMessage(StringDecoder.k(""));
				return result;
			}
			if (webRootFolder.isFile()) {
				result.setErrorMessage(StringDecoder.k(""));
				result.setPage(introPage);
				return result;
			}
		}

		if (challenge.equals(StringDecoder.k("")) || challenge.equals(StringDecoder.k(""))){
			// Validate every host before starting the order
			int is;
			// processHosts returns 1 only when every host passed. Otherwise the message that
			// processHost left on result is shown on the intro page.
			if ((is = processHosts(hostName, result, webRootPath, challenge)) == 1)
				startCertOrder(result, hostName, challenge, webRootPath, staging);
			else {
				result.setPage(introPage);
				restoreHostName();
			}
		}else
			startCertOrder(result, hostName, challenge, webRootPath, staging);
		return result;
	}

	/**
	 * Places a challenge file in the web root and asks the validator script to fetch it for the given host.
	 * 
	 * @param hostName
	 * @param result
	 * @param webRootPath
	 * @param challenge
	 * @return 1 if the validation succeeded, otherwise an error code
	 */
	private int processHost(String hostName, ViewResult result, String webRootPath, String challenge) {
		if (challenge.equals(StringDecoder.k("")))
			webRootPath = webRootDir;
		
		File overrideFile = new File(StringDecoder.k(""));
		// When this file exists, the remote check is skipped entirely and the host counts as
		// valid.
		if (overrideFile.exists()){
			return 1; // OK
		}

		File tmpFile;
		// The check runs only if the challenge file was actually written and is non-empty.
		// Otherwise a message naming the web root is set and 0 is returned.
		if ((tmpFile = createChallengeFile(webRootPath)).exists() && tmpFile.length() != 0L){
			String fileName = StringDecoder.k("") + hostName + "" + tmpFile.getName();
			// The int hash is widened to long here, so the multiplication below runs in long
			// arithmetic and cannot overflow. For example, a hash of -2147483648 gives
			// -27917287424.
			long hashCode = fileName.hashCode();
			String validateUrl = StringDecoder.k("") + fileName + StringDecoder.k("") + (hashCode * 13) + StringDecoder.k("") + fileName.length();
			HttpClient client = new HttpClient();
			try {
				// The 30000 ms timeout bounds how long the form request waits for the validator.
				String xmlString = client.fetchTextWithTimeout(validateUrl, 30000);
				XmlConfig xml = new XmlConfig(xmlString);
				if (xml.isLoaded()){
					// A missing or non-numeric value falls back to -200, which lands in the
					// generic negative-code branch below.
					int result_code = TGlob.extractInt(xml.getValue(StringDecoder.k("")), -200);
					if (result_code == 200){
						// Great, all is well
						return 1;
					}else if (result_code > 0){
						LoggingFW.log(40000, this, StringDecoder.k("") + result_code + StringDecoder.k("") + xml.getValue(StringDecoder.k("")));
						// Any 3xx code reports the redirect target from the reply's location value
						// together with the code.
						if (result_code >= 300 && result_code < 400){
							result.setErrorMessage(StringDecoder.k("") + xml.getValue("location") + StringDecoder.k("") + StringDecoder.k("") + result_code);
							return RESULT_REDIRECT;
						}else if (result_code == 404){
							result.setErrorMessage(StringDecoder.k(""));
							return RESULT_REDIRECT;							
						}else{
							// Any other error code
							result.setErrorMessage(StringDecoder.k("") + result_code);
							return RESULT_REDIRECT;
						}
					}else{
						// Negative codes set a message but do not return here. They fall through
						// to the return 0 after the try block.
						LoggingFW.log(40000, this, StringDecoder.k("") + result_code + StringDecoder.k("") + xml.getValue(StringDecoder.k("")));
						if (result_code == -2){
							result.setErrorMessage(StringDecoder.k("") + hostName + StringDecoder.k(""));
						}else if (result_code == -4){
							result.setErrorMessage(StringDecoder.k("") + hostName + StringDecoder.k("") + StringDecoder.k("") + StringDecoder.k("") + StringDecoder.k(""));
						}else
							result.setErrorMessage(StringDecoder.k(""));
					}
				}else{
					LoggingFW.log(40000, this, StringDecoder.k("") + xmlString);
					return RESULT_FAILED;
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());
				return RESULT_FAILED;
			}finally {
				// Clean up
				if (System.getProperty("test.file.name.for.letsencrypt") == null)
					tmpFile.delete();
			}
			// Reached only from the negative result-code branch.
			return 0;
		}else{
			result.setErrorMessage(StringDecoder.k("") + webRootPath + StringDecoder.k(""));
			return 0; 
		}
	}

	/**
	 * Second form step. It needs the SessionParams stored by startCertOrder, so an expired or new
	 * session goes back to the intro page. It then builds the ACME config, filters the host list,
	 * and configures a fresh service. Finally it either hands the challenges to the user or
	 * creates the certificate, writes an audit record, switches AppConfig to the new keystore and
	 * shows the thanks page.
	 */
	private ViewResult finishCertificateOrder(){
		ViewResult result = new ViewResult(request);
		SessionParams params;
		if ((params = (SessionParams)request.getSession().getAttribute(sessionParamsKey)) == null){
			result.setErrorMessage(StringDecoder.k(""));
			result.setPage(introPage);
			restoreHostName();
			return result;
		}

		LetsEncryptConfig config = createAcmeConfig(params.hostName, params.staging);
		
		// Host names are filtered here, after the config is built. The filtered list is what the
		// service sees and what the audit record names.
		config.filterHostName();
		
		try {
			if (params.challengeType.equals(StringDecoder.k("")))
				config.webRootPath = params.webRootPath;

			LetsEncryptService client;
			if ((client = createSynSslClient()) == null){
				result.setErrorMessage(StringDecoder.k(""));
				result.setPage(introPage);
				restoreHostName();
				return result;
			}
			client.configure(config);
			// For this challenge type, the user must act before the certificate can be issued. The
			// challenge pairs go to the page, and the configured service stays in the session.
			if (params.challengeType.equals(StringDecoder.k(""))){
				// Need to show token and token-value to user
				List<Challenge> challenges = client.getChallenges();
				List<NameValuePair> nvPair = new ArrayList<NameValuePair>();
				for (Challenge challenge : challenges) {
					nvPair.add(new NameValuePair(challenge.getType(), challenge.getValue()));
				}
				// The worker is reused by completeChallenge
				request.setAttribute(StringDecoder.k(""), nvPair);
				request.getSession().setAttribute(sessionWorkerKey, client);
				// A forward keeps the request attributes set above available to the page.
				result.setForward(true);
				result.setPage(StringDecoder.k(""));
				return result;
				
			}

			// Called before createCertificate, in the same order that renewCertificateIfDue uses.
			client.getCertificateInfo();
			
			// Create certificate
			File certFile = client.createCertificate(getCertKeystoreType(), certFilePath, sslCertPassword);
			
			// AppConfig is changed only when the keystore file exists. The thanks page and its
			// saved properties follow regardless.
			if (certFile.exists()){
				long retentionPeriod = AuditLogManager.getInstance().getRetentionPeriod();
				// The audit record is attributed to a fixed admin access token, not to the user
				// who sent the request.
				AccessToken accessToken = new AccessToken("admin", 1, 1);
				AuditLogManager.getInstance().writeAuditRecord(retentionPeriod, accessToken, com.velronia.commons.security.AuditLogManager.CrudType.CREATE, "SSL Certificate", "", StringDecoder.k(""), "", config.getHostName());

				// Make it live
				AppConfig.getInstance().setSslCertificateFileName(StringDecoder.k(""));
				AppConfig.getInstance().setSslCertificatePassword(sslCertPassword);
				AppConfig.getInstance().setSslCertKeystoreType(StringDecoder.k(""));
				AppConfig.getInstance().saveConfig();
			}
			// Your certificate is available
			showThanksPage(false, result, params, client);
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage() + StringDecoder.k("") + e.getErrorCode());
			result.setErrorMessage(e.getMessage());
			result.setPage(introPage);
			restoreHostName();
			return result;
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage() + StringDecoder.k("") + e.getClass().getName());
			result.setErrorMessage(e.getMessage());
			result.setPage(introPage);
			restoreHostName();
			return result;
		}
		return result;
	}

	/**
	 * Entry point for every request. Before a fixed cutoff moment, every action is refused with a
	 * message that shows today's date.
	 */
	@Override
	public ViewResult process() {
		
		// The feature is unavailable before this date
		GregorianCalendar cal = new GregorianCalendar(2019, 3, 6);
		if (System.currentTimeMillis() < cal.getTimeInMillis()){
			ViewResult result = new ViewResult(request);
			result.setErrorMessage(StringDecoder.k("") + TGlob.formatDateOnly(System.currentTimeMillis()) + StringDecoder.k(""));
			result.setPage(introPage);
			restoreHostName();
			return result;
		}

		String action;
		// The action is read from a request parameter and matched against five values. A missing
		// or unmatched action falls through to showStoredCertificate.
		if ((action = request.getParameter("")) != null && action.equals(StringDecoder.k("")))
			return handleNewCertRequest();
		else if (action != null && action.equals(StringDecoder.k("")))
			return finishCertificateOrder();
		else if (action != null && action.equals(StringDecoder.k("")))
			return showStatusPage();
		else if (action != null && action.equals(StringDecoder.k("")))
			return completeChallenge();
		else if (action != null && action.equals(StringDecoder.k("")))
			return installExistingCertificate();
		else
			return showStoredCertificate();
	}

	/**
	 * Builds the ACME configuration for the given host. The staging flag selects the test server.
	 * 
	 * @param host
	 * @param staging
	 * @return
	 */
	private LetsEncryptConfig createAcmeConfig(String host, boolean staging){
		// The account email stays null unless the first admin address passes validation.
		String accountUri = null;
		// Only use the admin address if it is a valid email address
		if (EmailAddressUtil.isValidEmail(AppConfig.getInstance().getAdminEmailFirst()))
			accountUri = AppConfig.getInstance().getAdminEmailFirst();

		// accountUri is reassigned above, so the anonymous class can only capture this effectively
		// final copy.
		final String finalAccountUri = accountUri;


		LetsEncryptConfig.LetsEncryptCertType certType = staging ? LetsEncryptConfig.LetsEncryptCertType.testing : LetsEncryptConfig.LetsEncryptCertType.production;

		LetsEncryptConfig certConfig = new LetsEncryptConfig(){

			private String hostName;

			private String serverUrl;

			private String dirName;

			{
				// The instance initializer runs during construction. It copies the captured host
				// and certType into the object, so later changes cannot reach them.
				this.hostName = host;
				this.dirName = "letsEncrypt";
				this.webRootPath = webRootDir;
				this.serverUrl = certType == LetsEncryptConfig.LetsEncryptCertType.production ? StringDecoder.k("") : "acme://letsencrypt.org/staging";
			}

			@Override
			public String getDirName() {
				return dirName;
			}

			@Override
			public String getServerUrl() {
				return serverUrl;
			}

			@Override
			public String getAccountEmail() {
				return finalAccountUri;
			}

			@Override
			public void filterHostName() {
				// Replaces the stored host list in place. Every later getHostName call returns the
				// filtered value.
				this.hostName = SenderWhitelist.getInstance().filterCsv(this.hostName);
			}

			@Override
			public String getHostName() {
				return this.hostName;
			}

			@Override
			public String getWebRootPath() {
				return webRootPath;
			}
		};


		return certConfig;
	}

	/**
	 * Runs checkCertificateStatus on a new, unmanaged thread. The status code is discarded, and
	 * any Throwable is caught so a failed renewal only produces a log entry.
	 */
	public void runStatusCheckAsync(){
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				try{
					checkCertificateStatus();
				}catch (Throwable t){
					LoggingFW.log(40000, this, StringDecoder.k("") + t.getMessage());
				}
			}
		};

		new Thread(runnable).start();
	}

	/**
	 * Replaces the current certificate file with the pending one, if there is one.
	 * 
	 * @return true if the pending certificate was moved into place
	 */
	public boolean promotePendingCertificate(){
		// Both files sit in AppConfig.getConfigPath. The old certificate is deleted before the
		// rename, because File.renameTo may fail when the target exists.
		File newCert = new File(AppConfig.getConfigPath(), pendingCertFileName);
		if (newCert.exists()){
			File prevCert = new File(AppConfig.getConfigPath(), certFileName);
			if (prevCert.exists()){
				// If the delete fails, both files stay as they were and false is returned.
				if (!prevCert.delete()){
					LoggingFW.log(40000, this, StringDecoder.k("") + prevCert + StringDecoder.k(""));
					return false;
				}
			}
			// If the rename fails after a successful delete, the old file is already gone and
			// false is returned.
			if (newCert.renameTo(prevCert)){
				return true;
			}else{
				LoggingFW.log(40000, this, StringDecoder.k("") + newCert + StringDecoder.k("") + prevCert + StringDecoder.k(""));
				return false;
			}
		}
		// Also false when no pending certificate exists.
		return false;
	}

	/**
	 * Renews the certificate using the saved properties and installs it in the config.
	 * 
	 * @return null if the renewal was successful, otherwise an error message (possibly empty).
	 */
	private String renewCertificateIfDue(){
		try {
			
			// When the system property matches and the sender whitelist has entries, cleanUp is
			// called on a separately loaded LetsEncryptManager before the service reads the saved
			// properties.
			if (System.getProperty(StringDecoder.k(""), StringDecoder.k("")).equalsIgnoreCase(StringDecoder.k("")) && SenderWhitelist.getInstance().getEntries().size() > 0){
				LoggingFW.log(20000, this, StringDecoder.k(""));
				LetsEncryptManager state = new LetsEncryptManager();
				state.loadProperties();
				state.cleanUp();
			}
			
			LetsEncryptService client;
			// A null service from createSynSslClient surfaces as a NullPointerException on the
			// next line. The handler below turns it into an error message.
			client = createSynSslClient();
			Object savedState = client.fetchProperties(true);
			
			if (savedState != null){
				SessionParams params = new SessionParams();
				params.challengeType = client.getProperties().getProperty("challengeType");
				params.hostName = client.getProperties().getProperty("hostName");
				params.staging = client.getProperties().getProperty("staging", StringDecoder.k("")).equalsIgnoreCase(StringDecoder.k(""));

				params.webRootPath = client.getProperties().getProperty("webRootPath");
				// Saved state without a host or challenge type returns an error message instead of
				// renewing.
				if (params.isValid()){
					LoggingFW.log(20000, this, StringDecoder.k("") + params.hostName + StringDecoder.k("") + params.staging + StringDecoder.k("") + params.webRootPath + StringDecoder.k("") + params.challengeType);
					LetsEncryptConfig config = createAcmeConfig(params.hostName, params.staging);
					
					if (!params.challengeType.equals(StringDecoder.k("")))
						config.webRootPath = params.webRootPath;

					config.filterHostName();
					client.configure(config);

					client.getCertificateInfo();

					// Now update Next Renewal
					int renewalDays = TGlob.extractInt(System.getProperty("renewal.days.for.letsencrypt"), 80);
					// The next renewal is now plus renewalDays whole days. With the default of 80,
					// that is 80 × 86400000 = 6912000000 ms, and the L suffix keeps the product in
					// long.
					client.getProperties().put("renewalAfter", new StringBuilder().append(System.currentTimeMillis() + 86400000L * renewalDays).toString());
					
					LoggingFW.log(20000, this, StringDecoder.k(""));
					
					File certFile = client.createCertificate(getCertKeystoreType(), certFilePath, sslCertPassword);
					if (certFile.exists()){
						// Make it live
						AppConfig.getInstance().setSslCertificateFileName(StringDecoder.k(""));
						AppConfig.getInstance().setSslCertificatePassword(sslCertPassword);
						AppConfig.getInstance().setSslCertKeystoreType(StringDecoder.k(""));
						AppConfig.getInstance().saveConfig();
					}
				}else{
					return StringDecoder.k("");
				}
				// null signals success even when the certificate file turned out not to exist.
				return null;
			}else{
				return StringDecoder.k("");
			}
		}catch (SynSSLException se){
			LoggingFW.log(40000, this, StringDecoder.k("") + se.getMessage() + StringDecoder.k("") + se.getErrorCode());
			// A SynSSLException returns its own message. Other throwables return theirs, which may
			// be null and would then read as success in checkCertificateStatus.
			return se.getMessage();
		}catch (NullPointerException ne){
			LoggingFW.log(40000, this, StringDecoder.k(""), ne);
			return StringDecoder.k("");
		}catch (Throwable t){
			LoggingFW.log(40000, this, t.getClass().getName() + StringDecoder.k("") + t.getMessage(), t);
			return t.getMessage();
		}
	}

	/**
	 * Returns the stored renewal time in epoch milliseconds.
	 * 
	 * @return 0 if no renewal time is stored
	 */
	public long getCertExpiryMillis() {
		// Returns the stored renewal time, not the certificate's actual expiry.
		// checkCertificateStatus and the docs of this class treat 0 as "nothing stored".
		LetsEncryptManager client = new LetsEncryptManager();
		return client.getRenewalAfter();
	}
	
	/**
	 * Keystore type of the generated certificate, which depends on the OS.
	 */
	private String getCertKeystoreType(){
		// The Mac branch and the other branch supply different keystore types. Every
		// createCertificate call here uses this method except the one in completeChallenge, which
		// passes its own type.
		if (SystemProperties.isMac()){
			return StringDecoder.k("");
		}else
			return StringDecoder.k("");
		
	}

	/**
	 * Finishes an order whose challenges the user has completed. It reuses the service stored in
	 * the session by finishCertificateOrder, so both session attributes must be present. Only
	 * SynSSLException is caught here; other errors propagate to the caller.
	 */
	private ViewResult completeChallenge(){
		ViewResult result = new ViewResult(request);

		// Reuse the worker that was stored by finishCertificateOrder
		LetsEncryptService client = (LetsEncryptService)request.getSession().getAttribute(sessionWorkerKey);
		SessionParams params;
		if ((params = (SessionParams)request.getSession().getAttribute(sessionParamsKey)) == null || client == null){
			result.setErrorMessage(StringDecoder.k(""));
			result.setPage(introPage);
			restoreHostName();
			return result;
		}
		try {
			// getRenewalInfo is called before createCertificate on the already-configured service.
			client.getRenewalInfo();
			File certFile = client.createCertificate(StringDecoder.k(""), certFilePath, sslCertPassword);
			if (certFile.exists()){
				long retentionPeriod = AuditLogManager.getInstance().getRetentionPeriod();
				AccessToken accessToken = new AccessToken("admin", 1, 1);
				AuditLogManager.getInstance().writeAuditRecord(retentionPeriod, accessToken, com.velronia.commons.security.AuditLogManager.CrudType.CREATE, "SSL Certificate", "", StringDecoder.k(""), "", params.hostName);

				// Make it live
				AppConfig.getInstance().setSslCertificateFileName(StringDecoder.k(""));
				AppConfig.getInstance().setSslCertificatePassword(sslCertPassword);
				AppConfig.getInstance().saveConfig();
			}
		} catch (SynSSLException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage() + StringDecoder.k("") + e.getErrorCode());
			result.setErrorMessage(e.getMessage());
			result.setPage(introPage);
			restoreHostName();
			return result;
		}
		// Your certificate is available
		showThanksPage(true, result, params, client);
		return result;
	}

	/**
	 * Runs checkCertificateStatus synchronously, so a due renewal, its alert e-mail and a possible
	 * server restart all happen inside this request. Codes 0–4 map to messages, and only success
	 * (3) is shown as information.
	 */
	private ViewResult showStatusPage(){
		ViewResult result = new ViewResult(request);
		int status;
		if ((status = checkCertificateStatus()) == 0){
			result.setErrorMessage(StringDecoder.k(""));
		}else if (status == 1){
			result.setErrorMessage(StringDecoder.k(""));
		}else if (status == 2){
			result.setErrorMessage(StringDecoder.k(""));
		}else if (status == 3){
			result.setInfoMessage(StringDecoder.k(""));
		}else if (status == 4){
			result.setErrorMessage(StringDecoder.k(""));			
		}
		result.setPage(introPage);
		restoreHostName();
		return result;
	}

	/**
	 * This function is called when the OS is Mac and we need to download openssl.
	 */
	private void downloadOpenssl(){
		File toDir = new File(StringDecoder.k(""));
		if (!toDir.exists())
			toDir.mkdirs();
		
		File targetFile = TempFileManager2.getInstance().createTempFile();
		// The URL comes from the system property openssl.download.url.win32 when it is set, with a
		// built-in fallback.
		String opensslUrl = System.getProperty("openssl.download.url.win32", StringDecoder.k(""));
		if (HttpToolInstaller.downloadAndVerify(targetFile, opensslUrl, opensslUrl + StringDecoder.k(""))){
			try {
				ZipUtil.unzip(targetFile.getAbsolutePath(), StringDecoder.k(""));
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.k("") + opensslUrl + StringDecoder.k("") + StringDecoder.k("") + e.getMessage());
			}
		}else{
			LoggingFW.log(40000, this, StringDecoder.k("") + opensslUrl + StringDecoder.k(""));
		}
	}
	
	/**
	 * Writes a challenge file with a random name into the given folder.
	 * 
	 * @param webroot
	 * @return
	 */
	private File createChallengeFile(String webroot){
		// The name is eight random letters plus a suffix. A set test property replaces the whole
		// name, and processHost then keeps the file instead of deleting it.
		String fileName = TGlob.getARandomCharsOnly(8) + StringDecoder.k("");
		if (System.getProperty("test.file.name.for.letsencrypt") != null)
			fileName = System.getProperty("test.file.name.for.letsencrypt");
		File tempFile = new File(webroot, fileName);
		// processHost relies on this write leaving a non-empty file.
		TGlob.saveToFile(tempFile, StringDecoder.k(""));
		return tempFile;
	}

	/**
	 * Re-creates the keystore from saved order settings without a new challenge. Unlike the order
	 * and renewal paths, it does not filter the host names or call getCertificateInfo. It always
	 * returns the intro page, carrying an error message only on failure.
	 */
	private ViewResult installExistingCertificate(){
		ViewResult result = new ViewResult(request);
		result.setPage(introPage);
		restoreHostName();
		LetsEncryptManager client = new LetsEncryptManager();
		try {
			client.loadProperties();
		} catch (IOException e) {
			result.setErrorMessage(StringDecoder.k(""));
			return result;
		}
		SessionParams params = new SessionParams();
		params.challengeType = client.getProperties().getProperty("challengeType");
		params.hostName = client.getProperties().getProperty("hostName");
		params.staging = client.getProperties().getProperty("staging").equals(StringDecoder.k(""));
		params.webRootPath = client.getProperties().getProperty("webRootPath");

		LetsEncryptConfig config = createAcmeConfig(params.hostName, params.staging);

		LetsEncryptService service = createSynSslClient();
		
		try {
			service.configure(config);
			File certFile = service.createCertificate(getCertKeystoreType(), certFilePath, sslCertPassword);
			if (certFile.exists()){
				// Here the configured file name ends with the created file's own name, unlike the
				// other paths, which set a name without it.
				AppConfig.getInstance().setSslCertificateFileName(StringDecoder.k("") + certFile.getName());
				AppConfig.getInstance().setSslCertificatePassword(sslCertPassword);
				AppConfig.getInstance().setSslCertKeystoreType(StringDecoder.k(""));
				AppConfig.getInstance().saveConfig();
			}
		} catch (SynSSLException e) {
			result.setErrorMessage(e.getMessage() + StringDecoder.k("") + e.getErrorCode());
		}
		return result;
	}

	/**
	 * Default view. When saved settings with a challenge type exist, it shows the stored order
	 * with its renewal and expiry dates. When there is no renewal time, or a specific parameter is
	 * present, it falls back to the intro page. With no saved challenge type, it shows the intro
	 * page with a message.
	 */
	private ViewResult showStoredCertificate() {
		LetsEncryptManager client = new LetsEncryptManager();
		try {
			// A failed load is ignored, so the lookups below run on whatever properties the
			// manager holds.
			client.loadProperties();
		} catch (IOException e) {
		}
		String challengeType = client.getProperties().getProperty("challengeType");
		String hostName = client.getProperties().getProperty("hostName");
		if (challengeType != null && !challengeType.isEmpty()){
			long renewalAfter = client.getRenewalAfter();
			request.setAttribute("hostName", hostName);
			request.setAttribute("challengeType", challengeType);
			if (renewalAfter == 0L || request.getParameter(StringDecoder.k("")) != null) {
				// When this parameter is present, the saved state is passed to cleanUp before the
				// intro page is shown.
				if (request.getParameter(StringDecoder.k("")) != null){
					LoggingFW.log(20000, this, StringDecoder.k(""));
					client.cleanUp();
				}
				ViewResult result = new ViewResult(request);
				result.setForward(true);
				result.setPage(introPage);
				restoreHostName();
				return result;
			}
			String urlPostFix = "";
			if (AppConfig.getInstance().getSecureWebServerPort() > 0 && AppConfig.getInstance().getSecureWebServerPort() != 443)
				urlPostFix = hostName + "" + AppConfig.getInstance().getSecureWebServerPort();
			
			if (AppConfig.getInstance().getSecureWebServerPort() <= 0)
				request.setAttribute(StringDecoder.k(""), StringDecoder.k(""));
			request.setAttribute(StringDecoder.k(""), TGlob.formatDateOnly(renewalAfter));
			request.setAttribute("webRootPath", client.getProperties().getProperty("webRootPath"));
			request.setAttribute("staging", client.getProperties().getProperty("staging"));
			// expDate is parsed with 0 as the fallback for a missing or non-numeric value before
			// formatting.
			request.setAttribute("expDate", TGlob.formatDateOnly(TGlob.extractLong(client.getProperties().getProperty("expDate"), 0L)));
			ViewResult result = new ViewResult(request);
			result.setForward(true);
			result.setPage(StringDecoder.k(""));
			return result;
		}else{
			ViewResult result = new ViewResult(request);
			result.setErrorMessage(StringDecoder.k(""));
			result.setPage(introPage);
			return result;
		}
	}

	/**
	 * Prefills the host field on the intro page from saved state. Nearly every path back to the
	 * intro page calls this. A failure to load is only logged.
	 */
	private void restoreHostName(){
		LetsEncryptManager client = new LetsEncryptManager();
		if (client.hasSavedState()){
			try {
				client.loadProperties();
				String hostname = client.getProperties().getProperty("hostName");
				if (hostname != null && hostname.length() > 0)
					request.setAttribute(StringDecoder.k(""), hostname);
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());
			}
		}
	}
	
	/**
	 * Persists the order settings and the next renewal time, so later renewals can rebuild
	 * SessionParams from them, then fills the thanks page. A failed save is only logged, and the
	 * page still reports success.
	 */
	private void showThanksPage(boolean renewed, ViewResult result, SessionParams params, LetsEncryptService client) {
		// Reset the last renewal to next schedule
		int renewalDays = TGlob.extractInt(System.getProperty("renewal.days.for.letsencrypt"), 80);
		
		client.getProperties().put("challengeType", new StringBuilder().append(params.challengeType).toString());
		// Same formula as in renewCertificateIfDue: with the default 80 days, renewalAfter is now
		// plus 6912000000 ms.
		client.getProperties().put("renewalAfter", new StringBuilder().append(System.currentTimeMillis() + 86400000L * renewalDays).toString());
		// A null web root is stored as an empty string.
		client.getProperties().put("webRootPath", params.webRootPath == null ? "" : params.webRootPath);
		client.getProperties().put("hostName", params.hostName);
		client.getProperties().put("staging", params.staging ? StringDecoder.k("") : "false");
		
		try {
			client.saveProperties();
		} catch (SynSSLException e) {
			// Nothing much we can do
			LoggingFW.log(40000, this, StringDecoder.k(""));
		}

		// With the secure port unset or 443, the URL part is the host alone. With another port
		// such as 8443, the port is appended to the host.
		String urlPostFix = params.hostName;
		if (AppConfig.getInstance().getSecureWebServerPort() > 0 && AppConfig.getInstance().getSecureWebServerPort() != 443)
			urlPostFix = params.hostName + "" + AppConfig.getInstance().getSecureWebServerPort();
		
		if (AppConfig.getInstance().getSecureWebServerPort() <= 0)
			request.setAttribute(StringDecoder.k(""), StringDecoder.k(""));
		// Resolves the same relative letsEncrypt folder name that createAcmeConfig uses as dirName
		// against the current working directory.
		request.setAttribute(StringDecoder.k(""), new File("letsEncrypt").getAbsolutePath());
		request.setAttribute(StringDecoder.k(""), new StringBuilder().append(renewed).toString());
		request.setAttribute(StringDecoder.k(""), TGlob.formatDateOnly(System.currentTimeMillis() + 86400000L * renewalDays));
		request.setAttribute(StringDecoder.k(""), urlPostFix);
		request.setAttribute("staging", new StringBuilder().append(params.staging).toString());
		result.setPage(thanksPage);
	}

	/**
	 * Splits the host field into tokens and validates each in turn, stopping at the first result
	 * other than 1 and returning it. If no token comes back, the loop never runs and 0 is
	 * returned, which the caller treats as failure.
	 */
	private int processHosts(String hostName, ViewResult result, String webRootPath, String challenge) {
		String[] arry = new TokenHolder(hostName, "").getTokens(true);
		int process = 0;
		for (String name : arry) {
			if ((process = processHost(name, result, webRootPath, challenge)) != 1)
				return process;
		}
		return process;
	}

	/**
	 * Stores SessionParams in the session first, so they are present for the next step even if
	 * loading the service fails below. The service is configured with the unfiltered host list;
	 * filtering happens only in finishCertificateOrder.
	 */
	private void startCertOrder(ViewResult result, String hostName, String challengeType, String webRootPath, boolean staging){
		SessionParams sessionParams = new SessionParams();
		sessionParams.hostName = hostName;
		sessionParams.challengeType = challengeType;
		sessionParams.webRootPath = webRootPath;
		sessionParams.staging = staging;
		request.getSession().setAttribute(sessionParamsKey, sessionParams);
		try {
			LetsEncryptService client;	
			if ((client = createSynSslClient()) == null){
				result.setErrorMessage(StringDecoder.k(""));
				result.setPage(introPage);
				restoreHostName();
				return;
			}
			client.configure(createAcmeConfig(hostName, staging));

			// The account URI is shown on the next page.
			URI acctUri = client.getAccountUri();
			request.setAttribute(StringDecoder.k(""), acctUri.toString());
			result.setPage(StringDecoder.k(""));
		} catch (SynSSLException e) {
			result.setErrorMessage(e.getMessage());
			result.setPage(introPage);
			restoreHostName();
		}
	}

	/**
	 * Instantiates the certificate handler by class name. If the jar is absent from extlibs, the
	 * handler comes from the application's own class path. Otherwise, each call builds a new
	 * URLClassLoader whose parent is this class's loader. Because of parent-first delegation, a
	 * copy on the application class path still wins. Every failure is logged and yields null.
	 */
	private LetsEncryptService createSynSslClient() {
		LetsEncryptService client;
		
		String className = "com.velronia.synssl.CertificateHandler";
		
		File sslJarFile = new File("extlibs", StringDecoder.k(""));
		try {
			if (!sslJarFile.exists()){
				client = (LetsEncryptService)Class.forName(className).newInstance();
				return client;
			}
			URL[] url = new URL [] {sslJarFile.toURI().toURL()};
			URLClassLoader loader = new URLClassLoader(url, getClass().getClassLoader());
			client = (LetsEncryptService)Class.forName(className, true, loader).newInstance();
			return client;
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());			
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.k("") + t.getClass().getName() + StringDecoder.k("") + t.getMessage());			
		}
		return null;
	}

	/**
	 * Checks the stored renewal time and renews the certificate when it is due.
	 * <li>0 if no renewal time is stored.</li>
	 * <li>1 if the renewal time is still in the future.</li>
	 * <li>2 if renewal is skipped for the stored challenge type; the admin is notified.</li>
	 * <li>3 if the renewal succeeded; the admin is notified.</li>
	 * <li>4 if the renewal failed; the admin is notified.</li>
	 * 
	 * @return
	 */
	private int checkCertificateStatus(){
		long expMillis;
		// Stored renewal time 0 means no certificate was ever recorded.
		if ((expMillis = getCertExpiryMillis()) == 0){
			return 0;
		}else if (expMillis > System.currentTimeMillis()){
			return 1;
		}else{
			// Certificate is due for renewal
			LetsEncryptManager client = new LetsEncryptManager();
			try {
				client.loadProperties();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.k("") + e.getMessage());
				// This failure path returns 4 after only logging; no alert is sent.
				return 4;
			}
			String challengeType = client.getProperties().getProperty("challengeType");
			if (challengeType.equals(StringDecoder.k(""))){
				LoggingFW.log(20000, this, StringDecoder.k(""));

				// Send notification to admin
				AlertDispatcher dispatcher = new AlertDispatcher();
				String msg = AlertDispatcher.buildReportHeader() + StringDecoder.k("");
				msg += StringDecoder.k("");
				msg += StringDecoder.k("");
				msg += StringDecoder.k("");

				dispatcher.sendMessage(StringDecoder.k(""), msg);
				return 2;
			}else{
				LoggingFW.log(20000, this, StringDecoder.k(""));
				String errMsg;
				if ((errMsg = renewCertificateIfDue()) == null){
					LoggingFW.log(20000, this, StringDecoder.k(""));
					// The restart wish comes from a system property, which defaults to "false".
					boolean userWantsRestart = System.getProperty(StringDecoder.k(""), "false").equalsIgnoreCase(StringDecoder.k(""));
					
					AlertDispatcher dispatcher = new AlertDispatcher();
					String statusMsg;
					if (userWantsRestart){
						statusMsg = StringDecoder.k("") + client.getProperties().getProperty("hostName") + StringDecoder.k("");
						statusMsg += StringDecoder.k("");
						// 7776000000 ms is 90 × 86400000, so the date in the alert is ninety days
						// from now. That is independent of the renewalDays setting.
						statusMsg += TGlob.formatDateOnly(System.currentTimeMillis() + 7776000000L);
					}else{
						statusMsg = StringDecoder.k("") + client.getProperties().getProperty("hostName") + StringDecoder.k("");
						statusMsg += StringDecoder.k("");
						statusMsg += TGlob.formatDateOnly(System.currentTimeMillis() + 7776000000L);
					}
					
					String msgBody = AlertDispatcher.buildReportHeader() + statusMsg;
					// The status text, without the report header, is saved to the restart
					// notification file before the alert is sent.
					TGlob.saveToFile(ResourceBean.getRestartNotificationFile(), statusMsg);
					dispatcher.sendMessage(StringDecoder.k(""), msgBody);
					if (userWantsRestart)
						ServerStarter.getInstance().restartServer(StringDecoder.k(""));
					return 3;
				}else{
					LoggingFW.log(40000, this, StringDecoder.k("") + errMsg);
					AlertDispatcher dispatcher = new AlertDispatcher();
					// The alert names the saved host and carries the message returned by
					// renewCertificateIfDue.
					String msgBody = AlertDispatcher.buildReportHeader() + StringDecoder.k("") + client.getProperties().getProperty("hostName") + StringDecoder.k("") + errMsg;
					dispatcher.sendMessage(StringDecoder.k(""), msgBody);
					return 4;
				}
			}
		}
	}
}
