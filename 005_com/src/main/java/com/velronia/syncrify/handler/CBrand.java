/*
 * Handles client customization: it records the settings an administrator submits, sends them to a
 * remote customization service, and installs the client builds the service produces. dealWithIt
 * routes each request to one of three paths: a new submission, a follow-up request, or the
 * settings page. A submission is validated and turned into a summary text, which is saved to
 * CLIENT_DEFAULT_FILE and handed to installCustomClient on a background thread. When no custom
 * client is present, installCustomClient polls the service and downloads and hash-checks every
 * platform build. Otherwise it downloads one checksum-prefixed archive instead. The static
 * lastSubmittedOn is shared by every instance and thread, and limits new submissions to one per
 * hour.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.ArchiveUtils;
import com.velronia.commons.util.AppEnvironment;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.DigestUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.VersionFileChecker;
import com.velronia.syncrify.util.LicenseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * The request object and the helpers used without qualification (dispatchToJsp, sendEmailToAdmin,
 * displayError, addBreadcrum, getAutoEmailHeader, CLIENT_DEFAULT_FILE) are not declared here, so
 * they come from SyncrifyHandler.
 */
public class CBrand extends SyncrifyHandler {

	
	// Here are all the valid codes for the status values
	private static final int STATUS_SUCCESS = 1;
	/**
	 * pollCustomizationStatus compares the service's reply code against these same numbers. A
	 * reply of 3 ends with a report, 1 waits a minute and polls again, and 2 starts the downloads.
	 */
	private static final int STATUS_FAILED = 2;
	private static final int STATUS_SKIPPED = 3;
	private static final int STATUS_RETRY = 4;
	/**
	 * Besides being a status value, this 5 is the loop bound in installCustomClient, so the update
	 * path makes at most five download attempts.
	 */
	private static final int STATUS_GIVE_UP = 5;
	
	private static final String EMPTY_STRING = "";
	private static final String BLANK_VALUE = "";
	
	public static final String CUSTOM_CLIENT_FOLDER = EMPTY_STRING;
	/**
	 * Each destination is built once at class load by prefixing a decoded name with the platform
	 * file separator. finalizeCustomClientInstall downloads into these destinations.
	 * hasCustomClientInstalled probes seven of them and none of the three SYNCRIBOX ones.
	 */
	public static final String CUSTOM_CLIENT_WINDOWS =  CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_WINDOWS64 = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_WIN_SERV = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_WIN_SERV64 = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_SYNCRIBOX32 = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_SYNCRIBOX64 = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_SYNCRIBOX_MAC = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_MAC = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_MAC_SERV = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	public static final String CUSTOM_CLIENT_LINUX = CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode(EMPTY_STRING);
	/**
	 * This is the single target that downloadAndInstallUpdate replaces. removeOutdatedCustomClient
	 * and deleteCustomClientJar remove it, and resubmitCustomizationRequestToVelroniaMT passes it
	 * to VersionFileChecker first.
	 */
	public static final String CUSTOM_CLIENT_JAR = EMPTY_STRING + CommonUtil.FILE_SEPARATOR;
	
	/**
	 * Milliseconds since the epoch of the last accepted submission. It starts at 0, so the first
	 * isLastSubmissionExpired check always passes. submitCustomization and the resubmit path write
	 * it, and as a plain static field it is shared across all handler instances and threads.
	 */
	public static long lastSubmittedOn = 0;

	/**
	 * Falls back through three configured counts until one is positive. Only the third fallback
	 * also switches the prefix. For example, if the first two reads return 0 and the third returns
	 * 25, the result is the second prefix, then the decoded text, then 25. If all three return 0,
	 * the count appended is 0. The result only goes into the failure email of
	 * finalizeCustomClientInstall.
	 */
	private String getConfigIdentifier() {
		String prefix = StringDecoder.xorDecode(EMPTY_STRING);
		int maxClients = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
		if (maxClients <= 0) {
			maxClients = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
		}
		if (maxClients <= 0) {
			maxClients = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
			prefix = StringDecoder.xorDecode(EMPTY_STRING);
		}
		
		String oldDomain = prefix + StringDecoder.xorDecode(EMPTY_STRING) + maxClients;
		return oldDomain;
	}
	
	/**
	 * Sends one update request and tries to install its answer as CUSTOM_CLIENT_JAR. The result is
	 * one of three status codes. SUCCESS and FAILED end the retry loop in installCustomClient,
	 * while SKIPPED lets that loop try again, up to five times in all.
	 */
	private int downloadAndInstallUpdate(String configValue, String domain, int iterationNumber) {
		String customizationUrl = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)) + StringDecoder.xorDecode(EMPTY_STRING);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(EMPTY_STRING, domain);
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), configValue);
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), VersionManager.getInstance().getBuildNumber() + EMPTY_STRING);

		LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
		LoggingFW.log(10000, StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING) + configValue);

		// The timeout is given in minutes by a system property and converted to milliseconds
		// below; for example, 5 becomes 5 * 1000 * 60 = 300000. A non-numeric value makes parseInt
		// throw NumberFormatException, which the IOException handler does not catch, so it reaches
		// the caller.
		int minutesToWait = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)));

		// Download into a temporary file
		File customizationFile = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(EMPTY_STRING));
		HttpClient httpClient = new HttpClient();
		
		boolean isSuccess;
		try {
			isSuccess = httpClient.downloadWithParams(customizationFile, customizationUrl, fields, minutesToWait * 1000 * 60);
			if (isSuccess) {
				long length = customizationFile.length();
				// A reply under 100 bytes cannot hold a usable archive after the 32-byte header,
				// so it is reported and treated as SKIPPED, which leaves room for another attempt.
				if (length < 100) {
					sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + customizationFile);
					
					return STATUS_SKIPPED;
				}
			}
		} catch (IOException e) {
			// A transport failure returns FAILED, which stops the retry loop at once instead of
			// trying the remaining attempts.
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING)  + StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
			customizationFile.delete();
			return STATUS_FAILED;
		}
		InputStream is;
		int counter;
		try {
			is = new BufferedInputStream(new FileInputStream(customizationFile));
			// The download starts with a 32 byte checksum of the remaining content
			byte[] checksumBytes = new byte[32];
			// The reply layout is 32 bytes of hash text followed by the payload. If fewer than 32
			// bytes come back, the reply is reported and skipped.
			counter = is.read(checksumBytes);
			if (counter != 32) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING));
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + customizationFile);
				is.close();
				return STATUS_SKIPPED;
			}
			// The header bytes are turned into text with the platform default charset. Below, that
			// text is compared case-insensitively with DigestUtil.hashFile of the payload.
			String downloadedHash = new String(checksumBytes);
			
			File tmpFile = AppEnvironment.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(EMPTY_STRING));
			// The remainder of the stream is copied into a second temp file, so the hash covers
			// only the payload and not the header.
			isSuccess = CommonUtil.copyStreamToFile(tmpFile, is);
			is.close();
			if (isSuccess) {
				String actualHash;
				try {
					actualHash = DigestUtil.hashFile(tmpFile);
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
					return STATUS_SKIPPED;
				}
				
				// Only a matching hash replaces the installed jar. Any existing jar is deleted
				// first, and if that delete fails the move is never attempted, so the method
				// returns FAILED.
				if (actualHash.equalsIgnoreCase(downloadedHash)) {
					// Clean up stuff
					File customTarget = new File(CUSTOM_CLIENT_JAR);
					boolean isDeleted = true;
					
					if (customTarget.exists()) {
						isDeleted = customTarget.delete();
					}
					// The configuration is persisted only after the move succeeds, so a failed
					// install leaves the stored setting untouched.
					if (isDeleted && FileSystemProbe.createOperations().moveFile(tmpFile, customTarget)) {
						// Update the configuration immediately
						persistConfigValue();
						
						sendEmailToAdmin(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING), getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING));
						customizationFile.delete();
						LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + customTarget);
						return STATUS_SUCCESS;
					}
					sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + tmpFile + StringDecoder.xorDecode(EMPTY_STRING) + customTarget + StringDecoder.xorDecode(EMPTY_STRING) +StringDecoder.xorDecode(EMPTY_STRING));
					customizationFile.delete();
					// Reaching this line means the hash matched but the file could not be put in
					// place; FAILED makes installCustomClient stop retrying.
					return STATUS_FAILED;
				} else {
					LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING));
					// A hash mismatch returns SKIPPED, so installCustomClient downloads again on
					// its next iteration.
					return STATUS_SKIPPED;
				}
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + customizationFile);
				return STATUS_SKIPPED;
			}
		} catch (IOException e) {
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
			return STATUS_FAILED;
		}
	}
	
	/**
	 * Runs syncAllProfiles on a new thread, and only when BackupManager reports a license. The
	 * calling request does not wait for it.
	 */
	private void startBackgroundTask() {
		if (BackupManager.getInstance().isLicensed()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					BackupManager.getInstance().syncAllProfiles();
				}
			};
			// Start the thread
			new Thread(runnable).start();
		}
	}
	
	/**
	 * Answers if custom client has installed
	 * 
	 * @return true if custom client has installed. 
	 */
	private boolean hasCustomClientInstalled() {
		// True as soon as any one of the seven platform files exists. CUSTOM_CLIENT_JAR and the
		// three SYNCRIBOX destinations are not considered. This check decides whether
		// installCustomClient takes the update path or the full polling path.
		if (new File(CUSTOM_CLIENT_WINDOWS).exists() || 
			new File(CUSTOM_CLIENT_LINUX).exists() || 
			new File(CUSTOM_CLIENT_MAC).exists() || 
			new File(CUSTOM_CLIENT_MAC_SERV).exists() || 
			new File(CUSTOM_CLIENT_WIN_SERV).exists() || 
			new File(CUSTOM_CLIENT_WIN_SERV64).exists() || 
			new File(CUSTOM_CLIENT_WINDOWS64).exists()) { 
				return true;
		}
		return false;
	}

	/**
	 * Handles the follow-up action. It persists the configuration value, passes a request
	 * parameter to applyRemoteConfig, sets two result attributes and then shows the settings page.
	 * Any Throwable along the way is logged together with the parameter and turned into an error
	 * page.
	 */
	private void handleCustomizationRequest() {
		try {
			// Update the configuration immediately
			persistConfigValue();
			
			applyRemoteConfig(request.getParameter(EMPTY_STRING));
			request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
			request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
			forwardToSettingsPage();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + t);
			displayError(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
		}
	}
	
	/**
	 * Posts the given value to a configured URL and parses the reply. A matching reply value is
	 * only logged, and every failure is also only logged, so the caller never sees an error from
	 * here.
	 */
	private void applyRemoteConfig(String remoteConfig) {
		String customErrorUrl = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)) +
				StringDecoder.xorDecode(EMPTY_STRING);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(EMPTY_STRING, remoteConfig);
		try {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
			String xmlResponse = new HttpClient().postForm(customErrorUrl, fields);
			ConfigurationAdapter responseConfig = new ConfigurationAdapter(xmlResponse);
			if (responseConfig.hasDocument() && responseConfig.getValueOrEmpty(EMPTY_STRING).equals(StringDecoder.xorDecode(EMPTY_STRING))) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + t.getMessage());
		}
		// Reached on success and after any caught failure alike, so the background sync starts
		// whenever a license is present.
		startBackgroundTask();
	}
	
	/**
	 * Loads an email template from the classpath and fills in the host name and a list of install
	 * paths. It mails the result to the administrator and then calls applyRemoteConfig.
	 */
	private void notifyAdminOfInstallPaths(File windowsClientFile, File windows64ClientFile, File windowsServerFile, File windows64ServerFile,
			File macClientFile,  File linuxClientFile, File syncribox32ClientFile, File syncribox64ClientFile, File syncriboxMacClientFile,
			String configValue) {
		
		// Update the configuration immediately
		persistConfigValue();
		
		URL emailTemplateUrl = this.getClass().getResource(StringDecoder.xorDecode(EMPTY_STRING));
		String emailTemplate;
		if (emailTemplateUrl == null) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING));
			sendEmailToAdmin(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING), getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING));
			// A missing template sends a short notice and returns here, so applyRemoteConfig is
			// not called on this path.
			return;
		}
		try {
			InputStream is = emailTemplateUrl.openStream();
			emailTemplate = CommonUtil.readStream(is);
			is.close();
			
			Hashtable<String, String> data = new Hashtable<String, String>();
			data.put(StringDecoder.xorDecode(EMPTY_STRING), NetAddresses.getHostNameSilently());
			String installPaths = EMPTY_STRING;
			
			// Only these four Windows entries depend on the file existing. The five entries after
			// them are added whether or not their files are present. Every entry ends with CRLF.
			if (windowsClientFile.exists()) {
				installPaths = installPaths + StringDecoder.xorDecode(EMPTY_STRING) + windowsClientFile.getAbsolutePath() + "\r\n";
			}
			if (windows64ClientFile.exists()) {
				installPaths = installPaths + StringDecoder.xorDecode(EMPTY_STRING) + windows64ClientFile.getAbsolutePath() + "\r\n";
			}
			if (windowsServerFile.exists()) {
				installPaths = installPaths + StringDecoder.xorDecode(EMPTY_STRING) + windowsServerFile.getAbsolutePath() + "\r\n";
			}
			if (windows64ServerFile.exists()) {
				installPaths = installPaths + StringDecoder.xorDecode(EMPTY_STRING) + windows64ServerFile.getAbsolutePath() + "\r\n";
			}
			
			installPaths =  installPaths + StringDecoder.xorDecode(EMPTY_STRING) + macClientFile.getAbsolutePath() + "\r\n" + 
					StringDecoder.xorDecode(EMPTY_STRING) + linuxClientFile.getAbsolutePath() + "\r\n" + 
					StringDecoder.xorDecode(EMPTY_STRING) + syncribox32ClientFile.getAbsolutePath() + "\r\n" +
					StringDecoder.xorDecode(EMPTY_STRING) + syncribox64ClientFile.getAbsolutePath() + "\r\n" + 
					StringDecoder.xorDecode(EMPTY_STRING) + syncriboxMacClientFile.getAbsolutePath() + "\r\n";
			
			data.put(StringDecoder.xorDecode(EMPTY_STRING), installPaths);
			// CommonUtil.substitute fills the template placeholders from the two entries put into
			// data: the host name and the path list.
			emailTemplate = CommonUtil.substitute(emailTemplate, data, StringDecoder.xorDecode(EMPTY_STRING));
			sendEmailToAdmin(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING), getAutoEmailHeader() + emailTemplate);
			
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
		}
		// Also reached after an IOException while building the email, so the remote configuration
		// step runs even when the notice could not be sent.
		applyRemoteConfig(configValue);
	}

	/**
	 * The user can submit the customization requests only after one hour from the last submitted
	 * request. In this method, we answer if the last submission is more than an hour old. 
	 *  
	 * @return true if the administrator can submit a new customization request 
	 */
	private boolean isLastSubmissionExpired() {
		// One hour is 3600 * 1000 = 3600000 ms, and the comparison is strict. With a submission at
		// t, a call at t + 3600000 still returns false, and one at t + 3600001 returns true.
		if (lastSubmittedOn < (System.currentTimeMillis() - (3600 * 1000)) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * If a configuration flag is set and a given request parameter is absent, the page is
	 * delegated to loadSettingsIntoRequest. Otherwise the saved summary is loaded as a Properties
	 * object, so a missing file simply gives an empty one. A license-expired marker and a file URL
	 * chosen by another flag are also set before dispatching.
	 */
	private void forwardToSettingsPage() {
		if (AppConfig.getInstance().getBooleanValue(EMPTY_STRING) && 
				request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) == null) {
			loadSettingsIntoRequest();
			return;
		}
		
		File f = new File(CLIENT_DEFAULT_FILE);
		Properties properties = new Properties();
		if (f.exists()) {
			try {
				// Properties.load reads the key/value lines that buildRequestSummary wrote, and
				// CRLF endings are accepted. A read failure is logged and the page still renders
				// with whatever was loaded.
				properties.load(new FileReader(f));
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		
		LicenseManager l = new LicenseManager();
		if (l.isExpired()) {
			request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
		}
		
		request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), properties);
		String fileUrl = (AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(EMPTY_STRING))) ? StringDecoder.xorDecode(EMPTY_STRING) : EMPTY_STRING; 
		request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), fileUrl);
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)), StringDecoder.xorDecode(EMPTY_STRING));
		dispatchToJsp(StringDecoder.xorDecode(EMPTY_STRING));
	}

	/**
	 * Replays the saved summary through installCustomClient without forcing. On success it clears
	 * one configuration value, saves, and returns 1. It returns -1 when the install fails or the
	 * file cannot be read.
	 */
	final int importConfigFile() {
		File configFile = new File(CLIENT_DEFAULT_FILE);
		try {
			String configValue = CommonUtil.readFile(configFile);
			// Because the call is not forced, an already present custom client sends this through
			// the five-attempt update path rather than a fresh polling cycle.
			boolean status = installCustomClient(configValue, AppConfig.getInstance().getStringValue(EMPTY_STRING), false);
			if (!(status)) {
				return -1;
			}
			try {
				// A rejected configuration value is only logged; the install already succeeded, so
				// 1 is still returned.
				AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(EMPTY_STRING), EMPTY_STRING);
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			return 1;
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, configFile.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_STRING));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + configFile.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
		}
		return -1;
	}

	/**
	 * Resubmits the customization request when the custom client jar is missing or outdated. Outdated jars are
	 * removed first. Demo installations are skipped, and a new request is submitted at most once an hour, after
	 * a delay of five minutes.
	 */
	public void resubmitCustomizationRequestToVelroniaMT() {
		// Outdated jars are removed before any other check, so this cleanup also happens on
		// installations that return right below.
		new VersionFileChecker().deleteIfOutdated(CUSTOM_CLIENT_JAR);
		
		if (BackupManager.getInstance().getLicenseState() == 1) {
			return;
		}
		
		// True only when a jar existed and was deleted as outdated. That result decides whether
		// the notification email below is sent.
		boolean cleaned = removeOutdatedCustomClient();
		
		if (AppConfig.getInstance().getBooleanValue(EMPTY_STRING)) {
			// The license must allow at least 50 clients: a count of 49 returns here, while 50
			// continues.
			if (new LicenseManager().getMaxClients() < 50) {
				return;
			}
			// When this flag is off, nothing is resubmitted automatically; the administrator is
			// only emailed, and only if a jar was actually removed above.
			if (!(AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode(EMPTY_STRING)))) {
				if (cleaned) {
					sendCustomizationEmail();
				}
				return;
			}
			
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						// The five-minute delay is 300 * 1000 ms. An interruption is swallowed and
						// the import then starts at once.
						Thread.sleep(300 * 1000);
					} catch (InterruptedException e) {}
					
					importConfigFile();
				}
			};
			
			// This is the same one-hour limit that validateCustomizationRequest applies to manual
			// submissions, sharing the same static timestamp.
			if (!isLastSubmissionExpired()) {
				LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + CommonUtil.formatDateTime(lastSubmittedOn));
				return;
			}
			
			// The time is stamped before the thread starts, so another call during the five-minute
			// sleep is already refused by the check above.
			lastSubmittedOn = System.currentTimeMillis();
			Thread t = new Thread(task);
			t.start();
		}
	}
	
	/**
	 * Returns true only when both the jar and the summary file exist, the jar lacks a particular
	 * entry, and deleteCustomClientJar ran. A jar that contains the entry is kept, and any error
	 * is logged and yields false.
	 */
	private boolean removeOutdatedCustomClient() {
		// If custom client does not exist at all, then we have nothing to act upon.
		File file = new File(CUSTOM_CLIENT_JAR);
		if (!file.exists()) {
			return false;
		}
		// If missing config file, then no need to do anything about it.
	    file = new File(CLIENT_DEFAULT_FILE);
	    if (!file.exists()) {
	    		return false;
	    }
	    file = new File(CUSTOM_CLIENT_JAR);
		try {
			boolean status = ArchiveUtils.containsEntry(file, EMPTY_STRING);
			if (status) {
				LoggingFW.log(10000, this, StringDecoder.xorDecode(EMPTY_STRING));
				return false;
			}
			return deleteCustomClientJar();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + t.getMessage());
		}
		return false;
	}
	
	/**
	 * The arguments are copied into final locals so the anonymous Runnable can capture them. The
	 * boolean result of installCustomClient is dropped, and the caller returns without waiting.
	 */
	private void runInstallInBackground(String summary, String domain, boolean skipConfirmation) {
		final String client = summary;
		final String config = domain;
		final boolean isForced = skipConfirmation;
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				installCustomClient(client, config, isForced);
			}
		};
		
		Thread t = new Thread(task);
		t.start();
	}
	
	/**
	 * Returns status with bit set when the file counts as done, or status unchanged otherwise. For
	 * example, with status 5 (bits 1 and 4) and bit 2, success gives 7 and failure keeps 5. A null
	 * URL, or one without the required prefix, sets the bit without any download.
	 */
	private int verifyClientFlag(String url, File target, int status, StringBuffer errors, int bit) {
		if (url == null || !url.toLowerCase().startsWith(StringDecoder.xorDecode(EMPTY_STRING))) {
			return status | bit;
		}
		
		LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + url);
		// A failed download appends a line to errors and leaves the bit clear.
		boolean isSuccess = HttpDownloader.download(target, url);
		if (!(isSuccess)) {
			errors.append(url + StringDecoder.xorDecode(EMPTY_STRING) + target.getAbsolutePath() + "\r\n");
		} else {
			try {
				// Download successful, now validate Hash
				String url2 = url + StringDecoder.xorDecode(EMPTY_STRING);
				// The expected hash is fetched from a URL derived from the download URL and
				// compared case-insensitively with the local file's hash. A VelroniaException from
				// either step is logged, leaves the bit clear, and adds nothing to errors.
				String expectedHash = CommonUtil.readUrl(url2).trim();
				if (expectedHash.equalsIgnoreCase(DigestUtil.hashFile(target))) {
					return status | bit;
				}
				errors.append(url + StringDecoder.xorDecode(EMPTY_STRING) + target.getAbsolutePath() + "\r\n");
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + url + StringDecoder.xorDecode(EMPTY_STRING));
			}
		}
		 return status;
	}

	/**
	 * Builds CRLF-separated lines from the request. Most lines are included only when their
	 * parameter is present and non-empty. The result is written to CLIENT_DEFAULT_FILE and also
	 * sent as the configuration value. forwardToSettingsPage and loadSettingsIntoRequest read that
	 * file back with Properties.load, so the line format must stay parseable that way.
	 */
	private String buildRequestSummary() {
		StringBuffer sb = new StringBuffer();
		String newLine = "\r\n";
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		// The line is added only when both the outer and the inner parameter are present and
		// non-empty.
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
			}
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) == null || request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		// These three lines are added when their parameter is missing from the request, not when
		// it is present.
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) == null) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) == null) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) == null) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		
		// These three lines depend on a case-insensitive match of a parameter against a decoded
		// value, not just on its presence.
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).equalsIgnoreCase(StringDecoder.xorDecode(EMPTY_STRING))) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).equalsIgnoreCase(StringDecoder.xorDecode(EMPTY_STRING))) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).equalsIgnoreCase(StringDecoder.xorDecode(EMPTY_STRING))) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
		}
		
		LicenseManager l = new LicenseManager();
		// This line is added only for a license without an expiry, and only when the value is
		// configured.
		if (!(l.hasExpiry())) {
			if (AppConfig.getInstance().isConfigured(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + AppConfig.getInstance().getStringValue(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING)) + newLine);
			}
		}
		if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).length() > 0) {
			// The type is tested against each branch in order, and the first equal branch adds its
			// two lines. A value that matches no branch adds nothing.
			String type = request.getParameter(StringDecoder.xorDecode(EMPTY_STRING));
			if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			} else if (type.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
				sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
			}
		}
		
		// An unset system property falls back to the default given here, so the test never sees
		// null.
		if (System.getProperty(StringDecoder.xorDecode(EMPTY_STRING), EMPTY_STRING).equalsIgnoreCase(StringDecoder.xorDecode(EMPTY_STRING))) {
			sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		}
		// The closing line is always appended, so the summary is never empty even when no
		// parameter was given.
		sb.append(StringDecoder.xorDecode(EMPTY_STRING) + newLine);
		return sb.toString();
	}

	/**
	 * Handles a new submission. It refuses when the license state is 1, stores a flag taken from
	 * the request, validates, stamps the time, builds the summary, starts the background install,
	 * saves the summary and shows the confirmation page.
	 */
	private void submitCustomization(boolean skipConfirmation) {
		if (BackupManager.getInstance().getLicenseState() == 1) {
			displayError(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
			return;
		}
		
		request.setAttribute(EMPTY_STRING, AppConfig.getInstance().getStringValue(EMPTY_STRING));
		try {
			if (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && 
					request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).equals(StringDecoder.xorDecode(EMPTY_STRING))) {
				// When setConfigValue reports false, the value is added instead with type 4. The
				// same pattern is used in persistConfigValue.
				if (!(AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)))) {
					AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING), (short) 4);
				}
			} else {
				AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(EMPTY_STRING), EMPTY_STRING);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		// Validate
		boolean isValidated = validateCustomizationRequest();
		// On failure, validateCustomizationRequest has already set an error attribute and rendered
		// the settings page, so this method only stops.
		if (!isValidated) {
			return;
		}
		
		// Update the time when the customization was submitted
		lastSubmittedOn = System.currentTimeMillis();
		
		// Create a summary of the submitted data; it is also stored in the default client file
		String summary = buildRequestSummary();
		
		// Build the actual request and submit in a new thread 
		runInstallInBackground(summary, AppConfig.getInstance().getStringValue(EMPTY_STRING), skipConfirmation);
		
		// Store the data to the default client file
		File clientFile = new File(CLIENT_DEFAULT_FILE);
		CommonUtil.writeFile(clientFile, summary);
		
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)), StringDecoder.xorDecode(EMPTY_STRING));
		dispatchToJsp(StringDecoder.xorDecode(EMPTY_STRING));
	}

	/**
	 * Installs custom client. If a custom client is already installed and the install is not forced, then up to five
	 * attempts are made to download and install an updated customization. Otherwise a new customization is requested
	 * and polled until it completes.
	 * 
	 * @param configValue the customization configuration
	 * @param domain the domain the request is made for
	 * @param skipConfirmation forces a new customization request
	 * @return true if the client was installed or updated
	 */
	private boolean installCustomClient(String configValue, String domain, boolean skipConfirmation) {
		// Update path: each SKIPPED result triggers another download, up to five in all. SUCCESS
		// returns true, FAILED returns false at once, and five skips in a row also return false.
		// Without an installed client, or when forced, the full request-and-poll cycle runs from
		// attempt 1.
		boolean forceUpdate = (skipConfirmation);
		if (hasCustomClientInstalled() && !forceUpdate) {
			for (int i = 1; i <= STATUS_GIVE_UP; i++) {
				int iterationNumber = i;
				int status = downloadAndInstallUpdate(configValue, domain, iterationNumber);
				if  (status == STATUS_SUCCESS) {
					return true;	// Update is found and installed. 
				} else if (status == STATUS_FAILED) {
					return false;
				}
			} 
			return false;
		}
		if (pollCustomizationStatus(configValue, domain, 1)) {
			// Save the configuration if all good!
			try {
				// saveConfig runs only when setConfigValue reports true. A rejected value is
				// logged, and the install is still reported as successful.
				if (AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(EMPTY_STRING), EMPTY_STRING)) {
					AppConfig.getInstance().saveConfig();
				}
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
				return true;
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Downloads all ten platform builds and records each accepted one as a bit in
	 * verificationStatus64. When every bit is set, the Linux archive is unpacked and the
	 * administrator gets the install paths. Otherwise the collected errors are logged and emailed.
	 */
	private void finalizeCustomClientInstall(String downloadLinkWindows, String downloadLinkWindows64 
			,String downloadLinkWinServ, String downloadLinkWinServ64, String downloadLinkMac, String downloadLinkMacServ, String downloadLinkLinux,
			String downloadLinkSyncriBox32, String downloadLinkSyncriBox64, String downloadLinkSyncriBoxMac, String configValue) {
		
		int verificationStatus64 = 0;
		File winClientDestination = new File(CUSTOM_CLIENT_WINDOWS);
		File winClientDestination64 = new File(CUSTOM_CLIENT_WINDOWS64);
		File winServDestination = new File(CUSTOM_CLIENT_WIN_SERV);
		File winServDestination64 = new File(CUSTOM_CLIENT_WIN_SERV64);
		File macClientDestination = new File(CUSTOM_CLIENT_MAC);
		File macServDestination = new File(CUSTOM_CLIENT_MAC_SERV);
		File linuxClientDestination = new File(CUSTOM_CLIENT_LINUX);
		File syncRiboxClientDestination32 = new File(CUSTOM_CLIENT_SYNCRIBOX32);
		File syncRiboxClientDestination64 = new File(CUSTOM_CLIENT_SYNCRIBOX64);
		File syncRiboxMacClientDestination = new File(CUSTOM_CLIENT_SYNCRIBOX_MAC);
		
		// Build the folder structure if not already there
		File folder = winClientDestination.getParentFile(); 
		// Creates the parent folders of the Windows destination; the result of mkdirs is not
		// checked.
		folder.mkdirs();
		
		// Each flag is a distinct power of two, so ORing all ten gives ALL_DONE = 1023.
		final int WINDOWS_CLIENT = 1;
		final int WINDOWS64_CLIENT = 2;
		final int WINDOWS_SERVER = 4;
		final int WINDOWS64_SERVER = 8;
		final int MAC_CLIENT = 16;
		final int LINUX_CLIENT = 32;
		final int MAC_SERVER = 64;
		final int SYNCRIBOX32_CLIENT = 128;
		final int SYNCRIBOX64_CLIENT = 256;
		final int MAC_SYNCRIBOX_CLIENT = 512;
		final int ALL_DONE = WINDOWS_CLIENT | WINDOWS64_CLIENT | WINDOWS_SERVER | WINDOWS64_SERVER | MAC_CLIENT | MAC_SERVER | 
				LINUX_CLIENT | SYNCRIBOX32_CLIENT | SYNCRIBOX64_CLIENT | MAC_SYNCRIBOX_CLIENT;
		
		StringBuffer errors = new StringBuffer();
		// Attempt to download all client files individually from the server:
		verificationStatus64 = verifyClientFlag(downloadLinkWindows, winClientDestination, verificationStatus64, errors, WINDOWS_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkWindows64, winClientDestination64, verificationStatus64, errors, WINDOWS64_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkWinServ, winServDestination, verificationStatus64, errors, WINDOWS_SERVER);
		verificationStatus64 = verifyClientFlag(downloadLinkWinServ64, winServDestination64, verificationStatus64, errors, WINDOWS64_SERVER);
		verificationStatus64 = verifyClientFlag(downloadLinkMac, macClientDestination, verificationStatus64, errors, MAC_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkMacServ, macServDestination, verificationStatus64, errors, MAC_SERVER);
		verificationStatus64 = verifyClientFlag(downloadLinkLinux, linuxClientDestination, verificationStatus64, errors, LINUX_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkSyncriBox32, syncRiboxClientDestination32, verificationStatus64, errors, SYNCRIBOX32_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkSyncriBox64, syncRiboxClientDestination64, verificationStatus64, errors, SYNCRIBOX64_CLIENT);
		verificationStatus64 = verifyClientFlag(downloadLinkSyncriBoxMac, syncRiboxMacClientDestination, verificationStatus64, errors, MAC_SYNCRIBOX_CLIENT);
		// Every bit must be set. If, for example, only the Mac server build fails, the status is
		// 1023 - 64 = 959, and the method falls through to the error email.
		if (ALL_DONE == verificationStatus64) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
			// Only the Linux archive is unpacked and hashed; the other nine files are left as
			// downloaded.
			unpackAndTrimFile(linuxClientDestination);
			// Notify the Administrator
			notifyAdminOfInstallPaths(winClientDestination, winClientDestination64, winServDestination, winServDestination64, 
					macClientDestination, linuxClientDestination, syncRiboxClientDestination32, syncRiboxClientDestination64, syncRiboxMacClientDestination,
					configValue);
			return;
		} else {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + errors.toString());
		}
		
		// The failure email carries the collected error lines, the value from getConfigIdentifier
		// and the submitted configuration text.
		sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING) + errors.toString() + 
				StringDecoder.xorDecode(EMPTY_STRING) + getConfigIdentifier() + StringDecoder.xorDecode(EMPTY_STRING) + configValue);
	}
	
	/**
	 * Runs each check in order and stops at the first failure, which sets an attribute, renders
	 * the settings page and returns false. The checks are the optional colour value, two optional
	 * URLs, and the one-hour submission limit.
	 */
	private boolean validateCustomizationRequest() {
		boolean isValid = true;
		String rgb = request.getParameter(StringDecoder.xorDecode(EMPTY_STRING));
		if (rgb != null && rgb.length() > 0) {
			String actionAttribute = StringDecoder.xorDecode(EMPTY_STRING);
			// The colour value must split into exactly three integer tokens, each from 0 to 255.
			// For example, tokens 12, 300 and 7 fail on 300. A non-integer token throws
			// NumberFormatException, which the Throwable handler turns into the same failure.
			TokenHolder delFields = new TokenHolder(rgb, StringDecoder.xorDecode(EMPTY_STRING));
			if (delFields.getTokenCount() != 3) {
				request.setAttribute(EMPTY_STRING, actionAttribute);
				forwardToSettingsPage();
				return false;
			} 
			try {
				int r = Integer.parseInt(delFields.getTokenAt(0));
				int g = Integer.parseInt(delFields.getTokenAt(1));
				int b = Integer.parseInt(delFields.getTokenAt(2));
				if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
					request.setAttribute(EMPTY_STRING, actionAttribute);
					forwardToSettingsPage();
					return false;
				}
			} catch (Throwable t) {
				request.setAttribute(EMPTY_STRING, actionAttribute);
				forwardToSettingsPage();
				return false;
			}
		}
		
		String dev_mode = System.getProperty(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING));
		// isProduction decides whether validateRemoteResponse also checks the text of the
		// downloaded response. It is true only when the system property equals one decoded value.
		boolean isProduction = dev_mode.equals(StringDecoder.xorDecode(EMPTY_STRING));

		String temp = validateRemoteResponse(request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)), isProduction);
		if (temp != null) {
			request.setAttribute(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + StringDecoder.xorDecode(EMPTY_STRING) + temp);
			forwardToSettingsPage();
			return false;
		}
		
		temp = validateRemoteResponse(request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)), isProduction);
		if (temp != null) {
			request.setAttribute(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING) + request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) + StringDecoder.xorDecode(EMPTY_STRING) + temp);
			forwardToSettingsPage();
			return false;
		} 
		
		// Check the last submitted time
		if (!(isLastSubmissionExpired())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + CommonUtil.formatDateTime(lastSubmittedOn));
			request.setAttribute(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING) + CommonUtil.formatDateTime(lastSubmittedOn) + StringDecoder.xorDecode(EMPTY_STRING));
			forwardToSettingsPage();
			return false;
		} 
		return isValid;
	}

	
	/**
	 * Downloads the given URL and returns the error String (if any). 
	 * 
	 * <li> If nothing could be downloaded, that is an error.
	 * <li> In production, a non-empty response message that lacks the expected text is an error as well.
	 * 
	 * @param urlToValidate the URL to validate
	 * @param isProduction whether the response message is checked too
	 * @return the error message, or <code>null</code> if there is no error 
	 */
	String validateRemoteResponse(String urlToValidate, boolean isProduction) {
		// A null or blank URL counts as valid and returns null. Otherwise the method downloads the
		// URL. An empty body is an error. In production mode, a non-empty status message that
		// lacks the expected text is also an error, and the message is returned with it. A
		// VelroniaException returns its own message.
		if (urlToValidate == null || urlToValidate.trim().isEmpty()) {
			// In case the URL is not given, no need to test for its existence
			return null;
		}

		try {
			StringBuffer sb = new StringBuffer();
			// downloadUrl returns the body as bytes and writes a status message into sb, which the
			// production check reads.
			byte[] responseBytes = CommonUtil.downloadUrl(urlToValidate, sb);
			if (responseBytes == null || responseBytes.length == 0) {
				return StringDecoder.xorDecode(EMPTY_STRING);
			}			
			if (isProduction && sb.length() > 0 && (!(sb.toString().toLowerCase().contains(StringDecoder.xorDecode(EMPTY_STRING))))) {
				return StringDecoder.xorDecode(EMPTY_STRING) + sb.toString();
			}
		} catch (VelroniaException e) {
			return e.getMessage();
		}
		return null;
	}


	/**
	 * Sets one configuration value, adding it with type 4 when setConfigValue reports false, then
	 * saves. Errors are only logged, so callers continue regardless.
	 */
	private void persistConfigValue() {
		try {
			// Save the configuration
			if (!(AppConfig.getInstance().setConfigValue(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING)))) {
				AppConfig.getInstance().addConfigValue(EMPTY_STRING, StringDecoder.xorDecode(EMPTY_STRING), (short) 4);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	/**
	 * Requests a customization and polls until it has completed, giving up after 20 attempts. When the customization
	 * is ready, the client files are downloaded; failures are reported to the administrator by email.
	 * 
	 * @param configValue the customization configuration
	 * @param domain the domain the request is made for
	 * @param counter the number of the current attempt
	 * @return true for a successful execution false otherwise
	 */
	private boolean pollCustomizationStatus(String configValue, String domain, int counter) {
		// Recursion depth is bounded here. Each SUCCESS reply recurses with counter + 1, so after
		// attempt 20 the administrator is emailed and false is returned.
		if (counter > 20) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING));
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING));
			return false;
		}

		String customizationUrl = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)) + StringDecoder.xorDecode(EMPTY_STRING);
		Map<String, String> fields = new HashMap<String, String>();
		// The uid joins 10 random alphanumerics with the current time in milliseconds, so each
		// recursive call sends a new value.
		String uid = CommonUtil.randomAlphanumeric(10) + EMPTY_STRING + System.currentTimeMillis();
		
		fields.put(EMPTY_STRING, domain);
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), configValue);
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), VersionManager.getInstance().getBuildNumber() + EMPTY_STRING);
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
		fields.put(StringDecoder.xorDecode(EMPTY_STRING), uid);
		
		try {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING));
			LoggingFW.log(10000, StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING) + configValue);

			int minutesToWait = Integer.parseInt(System.getProperty(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)));
			
			String xmlResponse = CommonUtil.postToUrl(customizationUrl, fields, minutesToWait * 1000 * 60);	

			ConfigurationAdapter responseConfig = new ConfigurationAdapter(xmlResponse);
			if (!(responseConfig.hasDocument())) { 
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + responseConfig);
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING));
				return false;
			}
			LoggingFW.log(10000, StringDecoder.xorDecode(EMPTY_STRING), xmlResponse);
			
			// An empty or non-numeric reply code makes parseInt throw; the Throwable handler below
			// then emails the administrator and returns false.
			int optionStatus = Integer.parseInt(responseConfig.getValueOrEmpty(EMPTY_STRING));
			// While the code stays 5, the service is asked again once a minute, with one more
			// field set in the request. After 100 tries the wait ends, about 100 minutes plus
			// request time, and a code still at 5 falls through to the final else.
			if (optionStatus == 5) {
				// Ask again once a minute, at most 100 times, while the status stays the same
				int tries = 0;
				fields.put(StringDecoder.xorDecode(EMPTY_STRING), EMPTY_STRING);
				while (tries < 100  && optionStatus == 5) {
					CommonUtil.sleepQuietly(60 * 1000);
					xmlResponse = CommonUtil.postToUrl(customizationUrl, fields, minutesToWait * 1000 * 60);	
					responseConfig = new ConfigurationAdapter(xmlResponse);
					if (!(responseConfig.hasDocument())) { 
						LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + responseConfig);
						sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING));
						return false;
					}
					optionStatus = Integer.parseInt(responseConfig.getValueOrEmpty(EMPTY_STRING));
					tries++;
				} 
			}
			
			if (optionStatus == STATUS_SKIPPED) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + responseConfig.getValueOrEmpty(EMPTY_STRING));
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + responseConfig.getValueOrEmpty(EMPTY_STRING));
				return false;
			} else if (optionStatus == STATUS_SUCCESS) {
				try {
					LoggingFW.log(20000, StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING));
					// Waits a minute before the next poll; an interruption is swallowed and
					// polling continues at once.
					Thread.sleep(60 * 1000);		// Wait for a minute before we poll for the completion status
				} catch (InterruptedException e) {}
				return pollCustomizationStatus(configValue, domain, counter + 1);
			} else if (optionStatus == STATUS_FAILED) {
				// The Mac client link is read under the literal key "mac", and the other links
				// under their own keys. The last reply value becomes the configuration text that
				// notifyAdminOfInstallPaths later passes to applyRemoteConfig.
				finalizeCustomClientInstall(responseConfig.getValueOrEmpty(EMPTY_STRING), responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), 
						responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), 
						responseConfig.getValueOrEmpty("mac"), responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), 
						responseConfig.getValueOrEmpty(EMPTY_STRING), responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), 
						responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)), responseConfig.getValueOrEmpty(StringDecoder.xorDecode(EMPTY_STRING)),
						responseConfig.getValueOrEmpty(EMPTY_STRING));
				// Returns true once the download step has run, whatever it found; its own failures
				// reach the administrator by email instead.
				return true;
			} else {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + optionStatus);
				return false;
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + t.getMessage());
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + StringDecoder.xorDecode(EMPTY_STRING) + t.getMessage());
			return false;
		}
	}

	/**
	 * Unzips the given file, calculates the checksum of the extracted file and writes the checksum to an independent file. 
	 * 
	 * @param file is the file to unpack and compute checksum 
	 */
	private void unpackAndTrimFile(File file) {
		// Any inner file left from an earlier run is deleted before unzipping.
		// ArchiveUtils.unzipFile reports success as 1; any other code is logged and no hash file
		// is written. The completion message is logged in both cases.
		try {
			File innerTrimFile = new File(file.getParentFile(), EMPTY_STRING);
			if (innerTrimFile.exists()) {
				innerTrimFile.delete();
			}
			LoggingFW.log(10000, this, StringDecoder.xorDecode(EMPTY_STRING) + file.getAbsolutePath());
			int unzipStatus = ArchiveUtils.unzipFile(file.getAbsolutePath(), file.getParentFile().getAbsolutePath() + EMPTY_STRING, EMPTY_STRING);
			if (unzipStatus != 1) {
				LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + unzipStatus);
			} else {
				// The hash is written trimmed into a sidecar file named after the extracted file.
				String hash = DigestUtil.hashFile(innerTrimFile);
				File hashFile = new File(innerTrimFile.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_STRING));
				CommonUtil.writeFile(hashFile, hash.trim());
			}
			LoggingFW.log(20000, this, StringDecoder.xorDecode(EMPTY_STRING) + innerTrimFile.getAbsolutePath());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(EMPTY_STRING) + t.getMessage());
		}
	}

	/**
	 * Copies each saved property into a request attribute of the same name. The language code also
	 * gets its display name, shown in the JVM default locale. Without a saved file, only the
	 * breadcrumb and page are set.
	 */
	private void loadSettingsIntoRequest() {
		File f = new File(CLIENT_DEFAULT_FILE);
		if (f.exists()) {
			Properties properties = new Properties();
			try {
				properties.load(new FileReader(f));
				Enumeration<?> e = properties.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement().toString();
					request.setAttribute(key, properties.getProperty(key));
					// The language code also gets its display name
					if (key.equals(StringDecoder.xorDecode(EMPTY_STRING))) {
						String langCode = properties.getProperty(key);
						Locale locale = new Locale(langCode);
						request.setAttribute(StringDecoder.xorDecode(EMPTY_STRING), locale.getDisplayLanguage());
					}
				}
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			
		}
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING), StringDecoder.xorDecode(EMPTY_STRING)), StringDecoder.xorDecode(EMPTY_STRING));
		dispatchToJsp(StringDecoder.xorDecode(EMPTY_STRING));
	}

	/**
	 * Deletes the sidecar file next to the jar first and then the jar itself. It returns true
	 * whenever the jar existed, even if either delete fails, and false when there was no jar.
	 */
	private boolean deleteCustomClientJar() {
		File file = new File(CUSTOM_CLIENT_JAR);
		if (!file.exists()) {
			return false;
		}
		File f2 = new File(file.getAbsolutePath() + StringDecoder.xorDecode(EMPTY_STRING)); 
		f2.delete();	// we will do best effort to delete. no need to check for status
		file.delete();
		return true;
	}
	
	@Override
	protected void dealWithIt() {
		final String action = request.getParameter(StringDecoder.xorDecode(EMPTY_STRING));
		final boolean skipConfirmation = (request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)) != null && 
				request.getParameter(StringDecoder.xorDecode(EMPTY_STRING)).equals(EMPTY_STRING));
		if (action != null && action.equalsIgnoreCase(StringDecoder.xorDecode(EMPTY_STRING))) {
			submitCustomization(skipConfirmation);
		} else if (action != null && action.equalsIgnoreCase(EMPTY_STRING)) {
			handleCustomizationRequest();
		} else {
			forwardToSettingsPage();
		}
	}

	/**
	 * Sends a notice with the host name and fixed text through AdminNotifier. The recipient comes
	 * from configuration and falls back to the default given. It is called only from the resubmit
	 * path, after an outdated jar was removed while automatic resubmission was off.
	 */
	private void sendCustomizationEmail() {
		String mailSubject = StringDecoder.xorDecode(EMPTY_STRING);

		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.xorDecode(EMPTY_STRING) + NetAddresses.getHostNameSilently());
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));
		sb.append(StringDecoder.xorDecode(EMPTY_STRING));

		String mailBody = sb.toString();
		String mailTo = AppConfig.getInstance().getStringValue(EMPTY_STRING, EMPTY_STRING);
		AdminNotifier notifier = new AdminNotifier();
		notifier.trySendToAdmin(mailTo, mailSubject, mailBody);
	}
}
