/*
 * Serves a web page for requesting customized client builds and carries out the request.
 * dealWithIt routes each HTTP request to one of three paths: show the saved settings, submit a new
 * customization, or post a fetched config and re-show the page. A submission is validated,
 * flattened from request parameters into CRLF-separated text, saved to the default file and handed
 * to a background thread. On that thread, retryAndSubmit either downloads a single hash-prefixed
 * jar or polls a server until per-platform clients can be downloaded and checked against hash
 * files. The static lastSubmittedOn is shared by every instance and thread and limits submissions
 * to one per hour. Outcomes reach people through log entries and admin emails, not return values
 * to the page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.VersionFileChecker;
import com.velronia.syncrify.backup.BackupScheduler;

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
 * Relies on request, dispatchToJsp, addBreadcrum, sendEmailToAdmin, getAutoEmailHeader,
 * displayError and CLIENT_DEFAULT_FILE, none of which are declared here, so they come from a
 * supertype.
 */
public class CBrand extends SyncrifyHandler {
	/**
	 * Used as a key, attribute name and suffix in dozens of calls below, so changing its value
	 * changes all of those lookups at once.
	 */
	private static final String EMPTY_STRING = "";
	/**
	 * Passed to ZipArchiver.containsJarEntry as the entry whose presence makes
	 * installExistingClient keep the custom jar.
	 */
	private static final String EMPTY_KEY = "";

	/**
	 * Every custom client path below is this folder plus the file separator plus a name, so
	 * relocating the clients means changing only this constant.
	 */
	public static final String CUSTOM_CLIENT_FOLDER = EMPTY_STRING;
	/**
	 * Single jar written by requestCustomClient and removed by deleteCustomClientJar and
	 * VersionFileChecker; its path plus a suffix also names a companion file.
	 */
	public static final String CUSTOM_CLIENT_JAR = CUSTOM_CLIENT_FOLDER	+ FileUtil.FILE_SEPARATOR + EMPTY_STRING;

	/**
	 * Per-platform targets; each is paired with one bit flag in distributeClients and downloaded
	 * by verifyClientFile.
	 */
	public static final String CUSTOM_CLIENT_LINUX = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_MAC = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_MAC_SERV = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_SYNCRIBOX32 = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_SYNCRIBOX64 = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_SYNCRIBOX_MAC = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_WINDOWS = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_WIN_SERV = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_WIN_SERV64 = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	public static final String CUSTOM_CLIENT_WINDOWS64 = CUSTOM_CLIENT_FOLDER + FileUtil.FILE_SEPARATOR  + StringDecoder.decode("");
	
	/**
	 * Passed, cast to short, as the third argument of addConfigValue whenever setConfigValue
	 * returns false and the value has to be added instead.
	 */
	private static final int FLAG_WIN_SERVICE = 4;
	/**
	 * Caps the loop in retryAndSubmit: with attempts numbered from 1, at most five downloads are
	 * tried before giving up.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/**
	 * Return codes of requestCustomClient: OK ends retryAndSubmit with success, ERROR stops it at
	 * once, and ABORT lets it try again until MAX_ATTEMPTS runs out.
	 */
	private static final int RESULT_OK = 1;
	private static final int RESULT_ERROR = 2;
	private static final int RESULT_ABORT = 3;
	/**
	 * Epoch milliseconds of the last accepted submission, shared by all instances; the starting 0
	 * makes the first isSubmitAllowed check pass.
	 */
	public static long lastSubmittedOn = 0;
	
	
	/**
	 * Starts the per-user sync only when the scheduler reports a valid license; the thread is
	 * never joined, so callers return at once.
	 */
	private void runSyncInBackground() {
		if ( ! BackupScheduler.getInstance().isLicenseValid() ) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				BackupScheduler.getInstance().runSyncForUsers();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	
	
	/**
	 * 1. Checks for existence of the customized client jar file AND
	 * 2. Checks for existence of the default client file
	 * 
	 * If both exist and the jar does not contain the checked entry, the jar is deleted.
	 * 
	 * @return boolean that is true if the jar has been deleted. 
	 */
	private boolean installExistingClient() {
		// Validate 1
		File file = new File (CUSTOM_CLIENT_JAR);
		// Without the custom jar there is nothing to remove, and false keeps the resubmit path
		// from sending its notification.
		if ( ! file.exists() ) {
			return false;
		}
		
		// Validate 2
		file = new File (CLIENT_DEFAULT_FILE);
		// The jar is only removed when the saved default file also exists.
		if ( ! file.exists() ) {
			return false;
		}		
		// Throwable is caught so that any failure in the zip check or the delete is logged and
		// reported as "nothing deleted" rather than escaping to the caller.
		try {
			// Validate 3
			if ( ZipArchiver.containsJarEntry ( new File(CUSTOM_CLIENT_JAR), EMPTY_KEY ) ) {
				// Finding the entry means the jar is kept; only a jar without it is removed.
				LoggingFW.log(10000, this, StringDecoder.decode(""));
				return false;
			}
			// Returns true only if the jar still existed when the delete was attempted.
			return deleteCustomClientJar();				
		} catch ( Throwable e) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getMessage());
			return false;	
		}
	}
	
	
	/**
	 * Runs the submission on its own thread so the request can render its page immediately; the
	 * boolean from retryAndSubmit is discarded, and results surface only through logs and emails.
	 */
	private void runAsync(final String json, final String key, final boolean remove) {
		Runnable r = new Runnable() {
			public void run() {
				retryAndSubmit(json, key, remove);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Returns a key built from the configured client build number.
	 * @return
	 */
	private String buildClientKey () {
		String form = StringDecoder.decode("");
		int tBuildNumber = 0;
		
		// The first positive setting wins; the second is read only when the first is 0 or less.
		int winBuild = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
		if ( winBuild > 0 ) {
			tBuildNumber = winBuild;
		} else {
			tBuildNumber = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
		}
		// Falls back to a third setting with another prefix; for example, readings of 0 and 0 take
		// the third value, while 0 and 1234 keep the default prefix and give the number 1234.
		if ( tBuildNumber <= 0 ) {
			tBuildNumber = AppConfig.getInstance().getIntValue(EMPTY_STRING, 0);
			form = StringDecoder.decode("");
		} 
		// The key is prefix, fixed separator and build number concatenated, and distributeClients
		// puts it into its failure email.
		return form + StringDecoder.decode("") + tBuildNumber;
	}

	
	/**
	 * Returns true if there is a file that has custom build on it.
	 * @return
	 */
	private boolean customClientExists(){
		// Every path is checked, with no early exit; the result is true if any one of these seven
		// files exists. The three box-build paths used by distributeClients are not among them.
		boolean hasFile = false;
		File file = new File ( CUSTOM_CLIENT_WINDOWS );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_LINUX );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_MAC );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_MAC_SERV );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_WIN_SERV );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_WIN_SERV64 );
		hasFile = file.exists() ? true : hasFile;
		file = new File ( CUSTOM_CLIENT_WINDOWS64 );
		hasFile = file.exists() ? true : hasFile;
		return hasFile;
	}
	
	
	/**
	 * Displays the customization page, usually selected by default
	 */
	private void showCustomizationPage() {
		// When this config flag is on and the request lacks the given parameter, the settings page
		// is shown instead and nothing below runs.
		if ( Boolean.valueOf(AppConfig.getInstance().getBooleanValue(EMPTY_STRING)).booleanValue() ) {
			if ( request.getParameter(StringDecoder.decode("")) == null ) {
				loadSettingsPage();
				return;
			}
		}

		// Load the settings from last saved
		File file = new File(CLIENT_DEFAULT_FILE);					
		Properties props = new Properties();
		if (file.exists()) {
			try {
				props.load(new FileReader(file));			
			} catch (IOException e) {
	            LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}

		// Marks the page with an extra attribute when the license has expired, so the JSP can show
		// it.
		boolean isExpired = new LicenseManager().isExpired();
		if ( isExpired ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// The JSP reads the saved submission through this Properties attribute.
		request.setAttribute(StringDecoder.decode(""), props);
		// The attribute receives one of two texts depending on a boolean config value.
		request.setAttribute(StringDecoder.decode(""), ( AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) ? StringDecoder.decode("") : EMPTY_STRING);

		// The breadcrumb is added before dispatch so the page that is forwarded to carries it.
		BreadcrumbHolder menuItem = new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		addBreadcrum(menuItem, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));		
		return;	
	}

	
	/**
	 * Validates values from the http request.
	 *  
	 * @return true if it's good, false otherwise
	 */
	private boolean validateRequest() {
		String str;
		// This parameter is optional; when present it has to split into exactly three tokens.
		if ( ( str = request.getParameter(StringDecoder.decode(""))) != null && str.length() > 0 ) {
			String erroMsg = StringDecoder.decode("");
			CommandLine commandLine = new CommandLine(str, StringDecoder.decode(""));
			// Each rejection below follows the same steps: set the error attribute, re-render the
			// form, and return false so the caller stops.
			if ( commandLine.getTokenCount() != 3 ) {
				request.setAttribute(EMPTY_STRING, erroMsg);
				showCustomizationPage();
				return false;
			}
			
			try {
				int i = Integer.parseInt(commandLine.getToken(0));
				int j = Integer.parseInt(commandLine.getToken(1));
				int k = Integer.parseInt(commandLine.getToken(2));
				// All three tokens must be integers from 0 to 255 inclusive; for example, "12 200
				// 255" passes, while "12 256 0" fails on the second token.
				if ( i < 0 || i > 255 || j < 0 || j > 255 || k < 0 || k > 255 ) {
					request.setAttribute(EMPTY_STRING, erroMsg);
					showCustomizationPage();
					return false;
				}
			} catch ( Throwable t ) {
				request.setAttribute(EMPTY_STRING, erroMsg);
				showCustomizationPage();	
				return false;
			}
		}
				
		// checkResponse checks response content only when this system property holds the matching
		// value; otherwise it only requires a non-empty response.
		boolean isDebugEnabled = System.getProperty(EMPTY_STRING, StringDecoder.decode("")).equals(StringDecoder.decode("")) ? true : false;
		
		String errorAttachment;
		// Two URL parameters are checked in turn; a non-null result is an error text, which is
		// shown after the parameter value.
		if ( ( errorAttachment = checkResponse(request.getParameter(StringDecoder.decode("")), isDebugEnabled)) != null ) {
			request.setAttribute(EMPTY_STRING,
					StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + StringDecoder.decode("") + errorAttachment);
			showCustomizationPage();
			return false;
		}
		if ( ( errorAttachment = checkResponse(request.getParameter(StringDecoder.decode("")), isDebugEnabled)) != null ) {
			request.setAttribute(EMPTY_STRING,
					StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + StringDecoder.decode("") + errorAttachment);
			showCustomizationPage();
			return false;
		}
		
		// Applies the one-hour throttle; both the log entry and the page message include the time
		// of the last submission.
		if ( ! isSubmitAllowed() ) {
			LoggingFW.log(20000, this, StringDecoder.decode("")
					+ FileUtil.formatTime(lastSubmittedOn));
			request.setAttribute(EMPTY_STRING, StringDecoder.decode("")
					+ FileUtil.formatTime(lastSubmittedOn)
					+ StringDecoder.decode(""));
			showCustomizationPage();
			return false;
		}
		return true;
	}

	
	/**
	 * Checks a parameter.
	 * Returns null if it's fine. Otherwise, it returns an error message
	 * @param path
	 * @param isDebugEnabled
	 * @return
	 */
	String checkResponse ( String path, boolean isDebugEnabled ) {
		// A missing or blank address counts as nothing to check, not as an error.
		if ( path == null || path.trim().isEmpty() ) {
			return null;
		}
		try {
			StringBuffer sb = new StringBuffer();
			byte b[];
			
			// FileUtil.fetchUrl returns the body as bytes and fills sb with text; a null or
			// zero-length body is the only check made when content checking is off.
			if ( (b = FileUtil.fetchUrl ( path, sb ) ) == null || b.length == 0 ) {
				return StringDecoder.decode("");
			}
			// The response content is only checked when enabled
			if ( ! isDebugEnabled ) {
				return null;
			}		
			// The lowercased response text must contain a marker; if it does not, the error text
			// includes the whole response so the user can see what came back. An empty sb is
			// accepted.
			if ( sb.length() > 0 && ! sb.toString().toLowerCase().contains(StringDecoder.decode(""))) {			
				return StringDecoder.decode("") + sb;
			}			
		} catch (VelroniaException e) {
			return e.getMessage();
		}		
		return null;
	}

	
	/**
	 * Sets a config value; if setConfigValue returns false, the value is added with the
	 * FLAG_WIN_SERVICE type instead, and the config is saved in both cases.
	 */
	private void updateConfigFlag() {
		try {
			boolean result = AppConfig.getInstance().setConfigValue ( EMPTY_STRING, StringDecoder.decode(""));
			if ( ! result ) {
				AppConfig.getInstance().addConfigValue(EMPTY_STRING,
						StringDecoder.decode(""), (short)FLAG_WIN_SERVICE);
			}
			
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}					
	}

	
	/**
	 * remove true skips the single-jar download and goes straight to polling; submitDefaultFile
	 * always passes false.
	 */
	private boolean retryAndSubmit(String jsonClientTransport, String emailTemp, boolean remove) {
		int result = (remove) ? RESULT_OK : RESULT_ERROR;
		// Loop trace when every call returns ABORT: attempts 1 to 5 each download again with no
		// delay, then ++attempt makes 6, which exceeds MAX_ATTEMPTS, and the method returns false;
		// an ERROR on any attempt returns false at once.
		if ( customClientExists() && result == RESULT_ERROR ) {
			int attempt = 1;
			while (true) {
				result = requestCustomClient(jsonClientTransport, emailTemp, attempt);
				if ( result == RESULT_OK ) {
					return true;
				}
				if ( result == RESULT_ERROR ) {
					break;
				}
				if ( ++attempt > MAX_ATTEMPTS ) {
					break;
				}
			}
			return false;
		} else if ( pollSubmissionStatus(jsonClientTransport, emailTemp, 1)) {
			try {
				if ( AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), EMPTY_STRING)) {
					AppConfig.getInstance().saveConfig();
				}				
			} catch ( InvalidInputException e ) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			return true;
		}
		return false;
	}
	
	
	private int requestCustomClient ( String jsonClientTransport, String emailTemp, int attempt ) {
		// Download URL is a configured base (with a default) plus a fixed suffix.
		final String strFileName = AppConfig.getInstance().getStringValue(
				StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("");
		
		// Form fields sent with the download: the email value, the submitted text and the running
		// build number.
		HashMap<String, String> requestValues = new HashMap<String, String>();
		requestValues.put(EMPTY_STRING, emailTemp);
		requestValues.put(StringDecoder.decode(""), jsonClientTransport);
		requestValues.put(StringDecoder.decode(""), VersionManager.getInstance().getBuildNumber()+ EMPTY_STRING);
		
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		LoggingFW.log(10000, StringDecoder.decode(""),
				StringDecoder.decode("") + jsonClientTransport);
		
		// Timeout in minutes from a system property with a default; the call below multiplies it
		// by 60000, so 5 becomes 300000.
		String dTimeout = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		int debugTimeout = Integer.parseInt(dTimeout);
		// Registered for deletion on exit; some paths below also delete it explicitly.
		File zip = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));

		HttpClient httpClient = new HttpClient();
		try {
			boolean result = httpClient.downloadFileWithParams(zip, strFileName,
					requestValues, debugTimeout * 60000);
			// A successful download shorter than 100 bytes is treated as an unusable reply; it is
			// reported and returns ABORT, so retryAndSubmit may try again.
			if ( result && zip.length() < 100) {
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.decode("")
						+ StringDecoder.decode("") + zip);
				return RESULT_ABORT;
			}
		} catch (IOException e) {
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader() + StringDecoder.decode("")
					+ StringDecoder.decode("")
					+ StringDecoder.decode("") + e.getMessage());
			zip.delete();
			return RESULT_ERROR;
		}

		// Read the first 32 bytes, those are the hashcode
	    InputStream is;
		try {
			is = new BufferedInputStream ( new FileInputStream(zip ));
			byte b[] = new byte[32];
			// A single read must yield all 32 bytes of the hash prefix; a shorter file or a short
			// read returns ABORT.
			if ( is.read(b) != 32 ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
						getAutoEmailHeader() + StringDecoder.decode("")
						+ StringDecoder.decode("") + zip);				
				is.close();		
				return RESULT_ABORT;
			}
			// Built with the platform default charset and compared case-insensitively with the
			// hash of the remaining bytes.
			String hashCode = new String ( b );
			
			// The bytes after the prefix are the payload; they are copied to a second temp file so
			// they can be hashed and then moved into place.
			File temp = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
			boolean result = FileUtil.writeStream(temp, is);
			is.close();
			if ( ! result ) {
				LoggingFW.log ( 40000, this, StringDecoder.decode("") + zip );
				return RESULT_ABORT;
			}
			
			try {
				String hash = HashUtil.hashFileWithLog(temp);
				// A mismatch returns ABORT, so the next attempt downloads the archive again.
				if ( ! hash.equalsIgnoreCase(hashCode)) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));	
					return RESULT_ABORT;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ e.getMessage());
				return RESULT_ABORT;
			}
			
			
			// Replace any existing custom client jar with the extracted one
			boolean deleted = true;
			// The old jar is deleted before the move; if that delete fails, the move is skipped
			// and the new file stays in temp.
			File custom = new File(CUSTOM_CLIENT_JAR);
			if ( custom.exists() ) {
				deleted = custom.delete();
			}
			boolean result2 = false;
			if ( deleted ) {
				result2 = FileInfoTool.createFileOperations().moveFile(temp, custom);
			}
			// Either failure returns ERROR, which stops retries, because downloading again would
			// not fix a local file problem.
			if ( ! deleted || ! result2 ) {
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
						getAutoEmailHeader() +
						StringDecoder.decode("") +
						StringDecoder.decode("") +
						temp + StringDecoder.decode("") + custom + StringDecoder.decode("") +
						StringDecoder.decode(""));				
				zip.delete();	
				return RESULT_ERROR;
			}			
			// Config flag, admin mail and zip cleanup happen only after the jar is in place.
			updateConfigFlag();
			sendEmailToAdmin( EMPTY_STRING, StringDecoder.decode(""), 
				getAutoEmailHeader() +
				StringDecoder.decode("") +
				StringDecoder.decode(""));
			zip.delete();
			LoggingFW.log(20000, this, StringDecoder.decode("") + custom);
			return RESULT_OK;			
		} catch (IOException ioe) {
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
					getAutoEmailHeader() +
					StringDecoder.decode("") +
					StringDecoder.decode("") + ioe.getMessage());	
		}
		return RESULT_ERROR;
	}

	
	private void distributeClients(String windowsHashCode, String windows64HashCode, 
			String winServHashCode, String winServ64HashCode,			
			String mac32HashCode, String macHashCode, String linuxHashCode,
			String syncribox32HashCode, String syncribox64HashCode,
			String syncriboxMacHashCode,
			String strFileName) {
		
		// Bitmask of platforms that count as done; each verifyClientFile call ORs in its flag on
		// success.
		int result = 0;
		
		File windows = new File(CUSTOM_CLIENT_WINDOWS);
		File windows64 = new File(CUSTOM_CLIENT_WINDOWS64);
		
		File winServ = new File(CUSTOM_CLIENT_WIN_SERV);
		File winServ64 = new File(CUSTOM_CLIENT_WIN_SERV64);
		
		File syncribox32 = new File(CUSTOM_CLIENT_SYNCRIBOX32);
		File syncribox64 = new File(CUSTOM_CLIENT_SYNCRIBOX64);
		File syncriboxMac = new File(CUSTOM_CLIENT_SYNCRIBOX_MAC);
		
		File linux = new File(CUSTOM_CLIENT_LINUX);

		File mac = new File(CUSTOM_CLIENT_MAC);		
		File macServ = new File(CUSTOM_CLIENT_MAC_SERV);

		
		// Each flag is a separate bit, so ten flags OR together to 0x3FF (1023) in ALL.
		int FLAG_WINDOWS =			0x0001;
		int FLAG_WINDOWS64 =		0x0002;
		
		int FLAG_WIN_SERV =			0x0004;
		int FLAG_WIN_SERV64 =		0x0008;
		
		int FLAG_MAC =				0x0010;
		int FLAG_MAC_SERV =			0x0020;		
		int FLAG_LINUX =			0x0040;
		
		int FLAG_SYNCRIBOX_32 =		0x0080;
		int FLAG_SYNCRIBOX_64 =		0x0100;
		int FLAG_SYNCRIBOX_MAC =	0x0200;
		
				
		// All platform files share one folder, so creating the parent of one path prepares them
		// all.
		File folder = new File ( CUSTOM_CLIENT_WINDOWS );
		folder.getParentFile().mkdirs();

		StringBuffer emailLog = new StringBuffer();
		// The calls run in fixed order, and each failure appends a line to emailLog; note that
		// mac32HashCode fills the mac file and macHashCode fills the mac service file.
		result = verifyClientFile(windowsHashCode, windows, result, emailLog, FLAG_WINDOWS);
		result = verifyClientFile(windows64HashCode, windows64, result, emailLog, FLAG_WINDOWS64);
		
		result = verifyClientFile(winServHashCode, winServ, result, emailLog, FLAG_WIN_SERV);
		result = verifyClientFile(winServ64HashCode, winServ64, result, emailLog, FLAG_WIN_SERV64);
		
		result = verifyClientFile(mac32HashCode, mac, result, emailLog, FLAG_MAC);
		result = verifyClientFile(macHashCode, macServ, result, emailLog, FLAG_MAC_SERV);
		
		result = verifyClientFile(linuxHashCode, linux, result, emailLog, FLAG_LINUX);
		
		result = verifyClientFile(syncribox32HashCode, syncribox32, result, emailLog, FLAG_SYNCRIBOX_32);
		result = verifyClientFile(syncribox64HashCode, syncribox64, result, emailLog, FLAG_SYNCRIBOX_64);
		result = verifyClientFile(syncriboxMacHashCode, syncriboxMac, result, emailLog, FLAG_SYNCRIBOX_MAC);
		
		int ALL = 
		FLAG_WINDOWS | FLAG_WINDOWS64 
		| FLAG_WIN_SERV | FLAG_WIN_SERV64
		| FLAG_MAC | FLAG_MAC_SERV  
		| FLAG_LINUX 
		| FLAG_SYNCRIBOX_32 | FLAG_SYNCRIBOX_64 | FLAG_SYNCRIBOX_MAC;
		
		// Success only when all ten bits are set; for example, if the Linux download fails the
		// result is 1023 - 64 = 959, and the failure branch mails emailLog together with
		// buildClientKey.
		if ( result == ALL ) {
			LoggingFW.log (20000, this, StringDecoder.decode(""));
			// The Linux package is unpacked before the customization email is sent, and that email
			// ends with processFetchedConfig.
			extractClientPackage(linux);
			sendCustomizationEmail(windows, windows64, winServ, winServ64, mac, linux, syncribox32, syncribox64, syncriboxMac, strFileName);
			return;
		}
		LoggingFW.log (20000, this, StringDecoder.decode("") + emailLog.toString());
		sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
				StringDecoder.decode("") + emailLog.toString() +
				StringDecoder.decode("") + buildClientKey() +
				StringDecoder.decode("") + strFileName);
	}
	
	
	public void resubmitCustomizationRequestToVelroniaMT() {
		// Removes an outdated jar before anything else, so the checks below see the current state.
		new VersionFileChecker().deleteIfOutdated(CUSTOM_CLIENT_JAR);
		
		// License state 1 stops all resubmission; submitCustomization refuses the same state.
		if ( BackupScheduler.getInstance().getLicenseState() == 1 ) {
			return;
		}
				
		// Runs before the license checks, so an obsolete jar is removed even when resubmission
		// does not go ahead.
		boolean result = installExistingClient();

		// At least 50 licenses are required for this feature
		if ( ! AppConfig.getInstance().getBooleanValue(EMPTY_STRING) ) {
			return;
		}
		if ( new LicenseManager().getLicenseCount() < 50 ) {
			return;
		}
		
		// With this flag off, the method only sends a notification, and only when
		// installExistingClient actually deleted the jar.
		if ( ! AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			if ( result ) {
				notifyUpdateServer();
			}
			return;
		}		
		
		Runnable r = new Runnable() {
			public void run() {
				// Wait five minutes before submitting
				try { Thread.sleep( 300000 ); } catch ( InterruptedException e ) { }
				submitDefaultFile();
			}
		};
		
		// Throttle is checked after the Runnable is built, but no thread starts when a submission
		// happened within the last hour.
		if ( ! isSubmitAllowed() ) {
			LoggingFW.log(20000, this, StringDecoder.decode("")
					+ FileUtil.formatTime(lastSubmittedOn));
			return;
		}
		// The time is recorded before the thread starts, so repeated calls during the five-minute
		// wait are refused.
		lastSubmittedOn = System.currentTimeMillis();
		Thread t = new Thread(r);
		t.start();
	}
	

	/**
	 * Extracts the zip file within the downloaded client package
	 * @param linux
	 */
	private void extractClientPackage(File linux) {	
		try {
			// Target file inside the Linux client's folder, whose name is passed to the extractor
			// below.
			File linuxPackage = new File(linux.getParentFile(), "");
			
			// Delete if it's already there
			if (linuxPackage.exists()) {
				linuxPackage.delete();
			}	
			LoggingFW.log(10000, this, StringDecoder.decode("")
					+ linux.getAbsolutePath());
			
			// Extracts the named entry next to the archive; this code treats a return of 1 as
			// success.
			int result = ZipArchiver.extractZipFileNamed ( linux.getAbsolutePath(), 
					linux.getParentFile().getAbsolutePath()
					+ "", 
					"");
			if ( result != 1 ) {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ result);
			} else {
				// The hash of the extracted package is written, trimmed, to a companion file named
				// after it plus a suffix.
				String hash = HashUtil.hashFileWithLog(linuxPackage);
				File destFile = new File (linuxPackage.getAbsolutePath() + StringDecoder.decode(""));				
				FileUtil.writeFile(destFile, hash.trim());
			}
			
			// Logged whether or not extraction succeeded.
			LoggingFW.log(20000, this, StringDecoder.decode("")
					+ linuxPackage.getAbsolutePath());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());			
		} catch (Throwable t) {			
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}

	
	/**
	 * Compare the hash code of the input string and the file
	 * 
	 * @param hashCode
	 * @param file
	 * @param result
	 * @param emailLog
	 * @param FLAG
	 * @return
	 */
	private int verifyClientFile ( String hashCode, File file, int result, StringBuffer emailLog, int FLAG ) {
		// A missing value, or one without the expected prefix, counts as success and sets the
		// flag, so platforms the server leaves out do not block distribution.
		if ( hashCode == null ||  ! hashCode.toLowerCase().startsWith(StringDecoder.decode(""))) {
			return ( result | FLAG );
		}	
		LoggingFW.log(20000, this, StringDecoder.decode("") + hashCode);

		// The hashCode value serves as the download source, and with a suffix it is also the
		// address of the stored hash text.
		boolean extracted = HttpDownloader.downloadFile(file, hashCode);
		if ( extracted ) {
			try {
				String storedHash = FileUtil.fetchText ( hashCode
						+ StringDecoder.decode(""));
				String calculatedHash = HashUtil.hashFileWithLog(file);
				// The stored text is trimmed and compared case-insensitively, so a trailing
				// newline or uppercase hex still matches.
				if ( storedHash.trim().equalsIgnoreCase(calculatedHash)) {				
					return ( result |= FLAG );
				} else {
					emailLog.append(hashCode + StringDecoder.decode("") + file.getAbsolutePath()
							+ "\r\n");
					return result;
				}
			} catch ( VelroniaException e ) {
				// A failure to fetch or hash is only logged and adds no emailLog line, so the
				// admin email may not list this file.
				LoggingFW.log ( 40000, this, StringDecoder.decode("") + hashCode + StringDecoder.decode(""));
				return result;
			}
		} else {
			emailLog.append(hashCode + StringDecoder.decode("") + file.getAbsolutePath()
					+ "\r\n");
			return result;				
		}			
	}

	
	/**
	 * Posts the given value to the configured server, then runs a sync in the background.
	 */
	private void processFetchedConfig(String config) {
		// Posting target is a configured base (with a default) plus a fixed path; the given value
		// is sent as the only form field.
		String fullServletPath = AppConfig.getInstance().getStringValue(StringDecoder.decode(""),
				StringDecoder.decode("")) + StringDecoder.decode("");
		HashMap<String, String> requestValues = new HashMap<String, String>();
		requestValues.put(EMPTY_STRING, config);

		try {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			String result = FileUtil.postRequest ( fullServletPath, requestValues );
			
			ConfigFile cf = new ConfigFile ( result );
			// Only a specific field value in the parsed reply leads to the success log entry;
			// other replies pass silently.
			if ( cf.isLoaded() && cf.getValue(EMPTY_STRING).equals(StringDecoder.decode("")) ) {
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}			
		} catch ( Throwable t ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
		// Runs after the try, so the background sync starts whether or not the post succeeded.
		runSyncInBackground();
	}

	
	private void resetAndRetry() {
		try {
			// Sets the config flag first, then posts the value from the request parameter and
			// re-renders the page with two status attributes.
			updateConfigFlag();			
			processFetchedConfig(request.getParameter(EMPTY_STRING));

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			showCustomizationPage();
		} catch ( Throwable t ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + request.getParameter("") + StringDecoder.decode("")
					+ t);
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
	}

	
	private void sendCustomizationEmail (File windows, File windows64, 
			File winServ, File winServ64, 
			File mac32, File linux,
			File syncribox32, File syncribox64, File syncriboxMac,
			String strFileName) {
		// Runs first, so the flag is set even when the template below is missing.
		updateConfigFlag();
		// The email template is loaded as a classpath resource; without it an admin mail is sent
		// and processFetchedConfig is skipped.
		URL url = getClass().getResource(StringDecoder.decode(""));
		if ( url == null ) {
			LoggingFW.log ( 40000, this, StringDecoder.decode(""));
			sendEmailToAdmin(EMPTY_STRING, StringDecoder.decode(""), 
					getAutoEmailHeader() +
							StringDecoder.decode(""));			
			return;
		}
		InputStream is;
		try {
			String template;
			is = url.openStream();
			template = FileUtil.readStream(is);
			is.close();
			// Tokens for the template: the host name and a list of attachment paths.
			Hashtable<String, String> ht = new Hashtable<String, String>();			
			ht.put(StringDecoder.decode(""), NetworkUtils.getHostName2());
			
			String strAttachments = EMPTY_STRING;
			// The four Windows entries are listed only if their files exist, while the other five
			// are always listed.
			if ( windows.exists() ) {
				strAttachments += StringDecoder.decode("") + windows.getAbsolutePath() + "\r\n";
			}
			if ( windows64.exists() ) {
				strAttachments += StringDecoder.decode("") + windows64.getAbsolutePath() + "\r\n";
			}
			if ( winServ.exists() ) {
				strAttachments += StringDecoder.decode("") + winServ.getAbsolutePath() + "\r\n"; 
			}
			if ( winServ64.exists() ) {
				strAttachments += StringDecoder.decode("") + winServ64.getAbsolutePath() + "\r\n"; 	
			}
			strAttachments += StringDecoder.decode("") + mac32.getAbsolutePath() + "\r\n"
							+ StringDecoder.decode("") + linux.getAbsolutePath() + "\r\n"
							+ StringDecoder.decode("") + syncribox32.getAbsolutePath() + "\r\n"
							+ StringDecoder.decode("") + syncribox64.getAbsolutePath() + "\r\n"
							+ StringDecoder.decode("") + syncriboxMac.getAbsolutePath() + "\r\n";
			
			ht.put(StringDecoder.decode(""), strAttachments);
			
			// replaceTokens substitutes the Hashtable values into the template using the given
			// delimiter.
			String body = FileUtil.replaceTokens(template, ht, StringDecoder.decode("") );
			sendEmailToAdmin(EMPTY_STRING, StringDecoder.decode(""), getAutoEmailHeader()
					+ body);
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ e.getMessage());
		}
		// Reached after success and after an IOException alike, so the post and the sync still
		// happen when the email fails.
		processFetchedConfig(strFileName);
	}

	
	/**
	 * Submits the saved default file.
	 * @return 1 if the submission succeeded, -1 otherwise
	 */
	final int submitDefaultFile() {		
		// Reads the text saved by submitCustomization and submits it synchronously on the caller's
		// thread; it returns 1 on success and -1 on any failure.
		File file = new File(CLIENT_DEFAULT_FILE);
		try {
			String str = FileUtil.readFile ( file );
			String email = AppConfig.getInstance().getStringValue(EMPTY_STRING);
			// remove false means an existing custom client triggers the jar download first.
			boolean result = retryAndSubmit ( str, email , false );
			if ( ! result ) {
				return -1;
			}
			try {
				// Clears a config value after success; a failed save is only logged and still
				// returns 1.
				AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), EMPTY_STRING);
				AppConfig.getInstance().saveConfig();
			} catch ( InvalidInputException e ) {
				LoggingFW.log(40000, this, e.getMessage());
			}				
			return 1;
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, file.getAbsolutePath()
					+ StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ file.getAbsolutePath() + StringDecoder.decode("")
					+ e.getMessage());
		}
		return -1;
	}

	
	private String buildCustomizationForm() {
		// Builds the submission as lines of text, each made of a label and a value followed by
		// CRLF; parameters that are missing or empty add no line, and the order of lines is fixed.
		StringBuffer sb = new StringBuffer();
		String CRLF = "\r\n";
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0 ) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}		
		if ( request.getParameter(StringDecoder.decode("")) != null	&& request.getParameter(StringDecoder.decode("")).length() > 0)  {
			sb.append(StringDecoder.decode("")
					+ request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null	&& request.getParameter(StringDecoder.decode("")).length() > 0 ) {
			sb.append(StringDecoder.decode("")
					+ request.getParameter(StringDecoder.decode("")) + CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}		
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("")
					+ request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);			
		}
		// This line needs both of its parameters to be present and non-empty.
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0
				&& request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0 ) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("")
					+ request.getParameter(StringDecoder.decode("")) + CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) == null || request.getParameter(StringDecoder.decode("")) != null ) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		
		// These lines are added when their parameter is absent, unlike the value lines above.
		if ( request.getParameter(StringDecoder.decode("")) == null ) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) == null ) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) == null ) {
			sb.append(StringDecoder.decode("") + CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null ) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		// Each of these three adds a fixed line only when its parameter equals a given value,
		// ignoring case.
		if ( request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ) {			
			sb.append(StringDecoder.decode("") + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ) {
			sb.append(StringDecoder.decode("") + CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).length() > 0 ) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);			
		}
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);			
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);						
		}
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);						
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);			
		}
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode(""))
					+ CRLF);						
		}
		if ( request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			sb.append(StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")) + CRLF);			
		}

		// Adds a configured value when the stored license key fails its check and that setting is
		// configured.
		if ( ! new LicenseManager().checkStoredKey() && AppConfig.getInstance().isConfigured(EMPTY_STRING)) {
			sb.append(StringDecoder.decode("")
					+ AppConfig.getInstance().getStringValue(EMPTY_STRING, StringDecoder.decode(""))
					+ CRLF);
		}
		
		// When the action parameter matches, exactly one branch adds its two fixed lines, and the
		// first match in this chain wins.
		if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).length() > 0) {
			String resultAction;
			if ((resultAction = request.getParameter(StringDecoder.decode("")))
					.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("")
						+ CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("")
						+ CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			} else if (resultAction.equals(EMPTY_STRING)) {
				sb.append(StringDecoder.decode("") + CRLF);
				sb.append(StringDecoder.decode("") + CRLF);
			}
		}

		// Adds a line when a system property matches a value, ignoring case; the property defaults
		// when unset.
		if (System.getProperty(StringDecoder.decode(""),
				EMPTY_STRING).equalsIgnoreCase(StringDecoder.decode(""))) {
			sb.append(StringDecoder.decode("") + CRLF);
		}
		// Always ends the text with this line.
		sb.append(StringDecoder.decode("") + CRLF);
		return sb.toString();
	}
	
	
	/**
	 * Entry point for each request: it dispatches on the action parameter and shows the form for a
	 * missing or unknown action.
	 */
	@Override
	protected void dealWithIt() {
		String resultAction = request.getParameter(StringDecoder.decode(""));
		// m is true when a parameter equals a set value; it reaches retryAndSubmit as remove,
		// which skips the single-jar download.
		boolean m = (request.getParameter(StringDecoder.decode("")) != null) 
			&& request.getParameter(StringDecoder.decode("")).equals(EMPTY_STRING);
		
		if ( resultAction != null && resultAction.equalsIgnoreCase(StringDecoder.decode(""))) {
			submitCustomization(m);			
		}
		else if (resultAction != null && resultAction.equalsIgnoreCase(EMPTY_STRING)) {
			resetAndRetry();			
		} else {
			showCustomizationPage();
		}
	}
	

	/**
	 * Loads the settings page from the saved config file.
	 */
	private void loadSettingsPage() {		
		// Copies every saved property into a request attribute of the same name, then dispatches
		// to the settings page.
		File file = new File(CLIENT_DEFAULT_FILE);
		if (file.exists()) {
			Properties props = new Properties();
			try {
				props.load(new FileReader(file));
				Enumeration<Object> names = props.keys();
				while (names.hasMoreElements()) {
					String strName = names.nextElement().toString();
					request.setAttribute(strName, props.getProperty(strName));
					// For the language property, a second attribute receives the language's
					// display name from Locale.
					if ( strName.equals(StringDecoder.decode(""))) {
						String language = props.getProperty(strName);
						Locale locale = new Locale(language);
						request.setAttribute(StringDecoder.decode(""), locale.getDisplayLanguage());
					}
				}
			} catch (IOException e) {
	            LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}
		BreadcrumbHolder menuItem = new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		addBreadcrum(menuItem, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	
	private void submitCustomization(boolean debugging) {		
		// License state 1 blocks submissions with an error page, matching the check in the
		// resubmit path.
		if (BackupScheduler.getInstance().getLicenseState() == 1) {
			displayError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		request.setAttribute("", AppConfig.getInstance()
				.getStringValue(""));
		
		try {
			// Config choice follows a request parameter: set, or added with FLAG_WIN_SERVICE when
			// the set returns false, or else set to another value. It is saved before validation,
			// so it persists even when validation rejects the form.
			if (request.getParameter(StringDecoder.decode("")) != null
					&& request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				boolean result = AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode(""));
				if ( ! result ) {
					AppConfig.getInstance().addConfigValue(StringDecoder.decode(""),
							StringDecoder.decode(""), (short)FLAG_WIN_SERVICE);
				}				
			} else {
				AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), EMPTY_STRING);
			}
			AppConfig.getInstance().saveConfig();			
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		// validateRequest has already rendered the form with an error, so nothing more is sent
		// here.
		if ( ! validateRequest() ) {
			return;
		}
		
		// Recorded before the background submit starts, so a second submission within the hour is
		// refused by validateRequest.
		lastSubmittedOn = System.currentTimeMillis();
		// The same text is both sent and saved, so submitDefaultFile can later send exactly what
		// the user entered.
		String jsonTransport = buildCustomizationForm();
		
		// Submit asynchronously
		runAsync(jsonTransport, AppConfig.getInstance().getStringValue(
				EMPTY_STRING), debugging);
		
		// The saved file is read back by the page methods through Properties.load and by
		// submitDefaultFile.
		File file = new File(CLIENT_DEFAULT_FILE);
		FileUtil.writeFile(file, jsonTransport);
		
		// The confirmation page is dispatched without waiting for the background result.
		BreadcrumbHolder menuItem = new BreadcrumbHolder(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		addBreadcrum(menuItem, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	/**
	 * Returns true if successful, false otherwise
	 * @param jsonClientTransport
	 * @param emailTemp
	 * @param iteration
	 * @return
	 */
	private boolean pollSubmissionStatus(String jsonClientTransport, String emailTemp, int iteration) {	
		if ( iteration > 20 ) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
				
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader()
					+ StringDecoder.decode("") + StringDecoder.decode("")
					+ StringDecoder.decode(""));		
			return false;
		}
		final String fullServletPath = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("");
		int iStatus = -1;

		Map<CharSequence, CharSequence> requestValues = new HashMap<CharSequence, CharSequence>();
		// A random 10-character string plus the current time; each call gets a new token, and the
		// status polls below reuse it.
		String token = FileUtil.randomString(10) + EMPTY_STRING + System.currentTimeMillis();
		requestValues.put(EMPTY_STRING, emailTemp);
		requestValues.put(StringDecoder.decode(""), jsonClientTransport);
		requestValues.put(StringDecoder.decode(""), VersionManager.getInstance().getBuildNumber() + EMPTY_STRING);
		requestValues.put(StringDecoder.decode(""), StringDecoder.decode(""));
		requestValues.put(StringDecoder.decode(""), token);

		try {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			LoggingFW.log(10000, StringDecoder.decode(""),
					StringDecoder.decode("") + jsonClientTransport);
			// Same minutes-to-milliseconds timeout as in requestCustomClient.
			String dTimeout = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			int debugTimeout = Integer.parseInt(dTimeout);
			String result = FileUtil.postRequest ( fullServletPath, requestValues, debugTimeout * 60000 );
			ConfigFile cf = new ConfigFile ( result );
			// An unparsable reply is mailed to the admin and ends the attempt without recursion.
			if ( ! cf.isLoaded() ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + cf );
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader()
						+ StringDecoder.decode(""));		
				return false;
			}
			LoggingFW.log(10000, StringDecoder.decode(""), result);
			iStatus = Integer.parseInt(cf.getValue(EMPTY_STRING));			
			// Status 5 changes one form field and polls every 60000 ms up to 100 times, about 100
			// minutes. For example, replies 5, 5, 2 end after two polls and distribute; if all 100
			// polls return 5, the last branch logs it and returns false.
			if ( iStatus == 5 ) {
				requestValues.put(StringDecoder.decode(""), EMPTY_STRING);
				// Poll the status once a minute, up to 100 times
				for ( int i=0; i < 100; i++ ) {
					FileUtil.sleep(60000);
					result = FileUtil.postRequest(fullServletPath, requestValues, debugTimeout * 60000 );
					cf = new ConfigFile ( result );
					if ( ! cf.isLoaded() ) {
						LoggingFW.log(40000, this, StringDecoder.decode("") + cf );
						sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, getAutoEmailHeader()
								+ StringDecoder.decode(""));		
						return false;
					}
					iStatus = Integer.parseInt(cf.getValue(EMPTY_STRING));
					if ( iStatus != 5) {
						break;
					}
				}				
			} 
			// Status 3 carries a server message, which is logged and mailed.
			if ( iStatus == 3 ) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + cf.getValue(EMPTY_STRING));
				sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
						getAutoEmailHeader()
						+ StringDecoder.decode("") + cf.getValue(EMPTY_STRING));					
				return false;
			}
			// Status 1 waits a minute and starts over with a new token and iteration + 1.
			if ( iStatus == 1 ) {
				try {
					LoggingFW.log(20000, StringDecoder.decode(""),
							StringDecoder.decode(""));
					Thread.sleep ( 60000 );
				} catch (InterruptedException e2) {
				}
				return pollSubmissionStatus(jsonClientTransport, emailTemp,	++iteration);				
			} else if ( iStatus == 2 ) {
				// Status 2 passes eleven reply values to distributeClients, the last of which
				// becomes strFileName for the emails and processFetchedConfig.
				distributeClients(cf.getValue(EMPTY_STRING), cf.getValue(StringDecoder.decode("")), 
						cf.getValue(StringDecoder.decode("")),
						cf.getValue(StringDecoder.decode("")),
						cf.getValue("mac"), 
						cf.getValue(StringDecoder.decode("")),
						cf.getValue(EMPTY_STRING), 
						cf.getValue(StringDecoder.decode("")), 
						cf.getValue(StringDecoder.decode("")), 
						cf.getValue(StringDecoder.decode("")),
						cf.getValue(EMPTY_STRING));				
				return true;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("")
						+ iStatus);		
				return false;
			}
		} catch ( Throwable t ) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ t.getMessage());
			sendEmailToAdmin(EMPTY_STRING, EMPTY_STRING, 
					getAutoEmailHeader()
					+ StringDecoder.decode("") + StringDecoder.decode("")
					+ StringDecoder.decode("") + t.getMessage());					
			return false;
		} 
	}
	

	/**
	 * Verifies if a submission attempt has been made within the past hour.
	 * @return true if it was made more than one hour ago, false otherwise
	 */
	private boolean isSubmitAllowed() {
		// One hour is 3,600,000 ms, and the comparison is strict. For example, a lastSubmittedOn
		// exactly 3,600,000 ms ago still returns false, and one millisecond later returns true.
		long ONE_HOUR = 1000 * 60 * 60;
		if ( lastSubmittedOn < System.currentTimeMillis() - ONE_HOUR ) {
			return true;
		}
		return false;
	}

	
	/**
	 * Sends a notification mail to the configured recipient.
	 */
	private void notifyUpdateServer() {
		String sub = StringDecoder.decode("");
		// The body includes this host's name; the recipient comes from config with a default
		// value.
		String body = StringDecoder.decode("") + NetworkUtils.getHostName2() + StringDecoder.decode("") 
						+ StringDecoder.decode("") + StringDecoder.decode("") 
						+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") 
						+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
		String recipient = AppConfig.getInstance().getStringValue("", "");
		new MailSender().sendAdminMailNoThrow ( recipient, sub, body ) ;
	}
	
	
	/**
	 * Deletes the custom client jar and its companion file.
	 * @return
	 */
	
	private boolean deleteCustomClientJar() {
		File jar = new File (CUSTOM_CLIENT_JAR );
		if ( ! jar.exists() ) {
			return false;
		}		
		// The companion file is deleted first, and neither delete result is checked, so true means
		// only that the jar existed when the method was called.
		new File ( jar.getAbsolutePath() + StringDecoder.decode("") ).delete();
		jar.delete();				
		return true;		
	}
	
}
