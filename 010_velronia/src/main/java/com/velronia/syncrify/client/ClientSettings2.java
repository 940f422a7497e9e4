/*
 * Keeps the sync client's settings in one shared object that is read from and written back to an
 * XML file in the application's data folder. getInstance builds the object on first use. Its
 * constructor sets default values and then calls loadSettings, so any value found in the file
 * replaces its default. Setters change memory only, and nothing is persisted until saveSettings
 * runs. saveSettings rebuilds the whole document, writes it with a backup, makes the file
 * accessible and then republishes the server URL and password as system properties. getClientId,
 * getSessionId and updateBuildNumber each fill in or raise a value and save straight away.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.config.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

import org.w3c.dom.Element;

/**
 * One instance is shared through the static instance field; the constructor is private, so objects
 * come only from getInstance or resetInstance.
 */
public class ClientSettings2 extends XmlConfigFile {

	/**
	 * In memory this holds the key after loadSettings has run it through TGlob.decryptPassword;
	 * saveSettings passes it back through FileUtil.encode with the same 8 before writing.
	 */
	private String encodedKey;
	private int dataPort;
	private int threadCount;
	private int logLevel;
	private String serverUrl;
	private boolean multiUser;
	private String clientId;
	private int timeout;

	private boolean deleteOnSync;
	
	/**
	 * Used as the constructor's buffer size, as the load fallback and as the value saveSettings
	 * compares against when deciding whether to write the buffer size.
	 */
	public static final int defaultBufferSize = 1500;
	public static int defaultPoolSize = 2;
	
	private String tempDir;
	private boolean autoUpdate;
	/**
	 * The constructor starts priority at this value and loadSettings passes it for the priority
	 * read, so changing it shifts both.
	 */
	public static int defaultPriority = 0;
	private String adminEmail;
	private int connectTimeout;
	private boolean fullSync;
	private int bufferSize;
	public static final String EMPTY = "";

	private boolean verifyChecksum;
	private int controlPort;
	private boolean enabled;
	private boolean sslEnabled;
	private int retryCount;

	private int bandwidthLimit;

	/**
	 * Lazily set by getInstance and replaced by resetInstance; no lock is taken around either.
	 */
	private static ClientSettings2 instance = null;

	private String username;
	private String password;
	private boolean encryptPasswords;

	private String proxyUser;
	public static int instanceCount = 0;

	private boolean encrypted;

	private int priority;

	private boolean mirrorMode;

	private String displayName;

	public static int defaultSyncMode = 2;
	public static int defaultLogLevel = 1;

	private String syncFolder;

	private boolean useSystemProxy;

	private boolean compressEnabled;

	private boolean autoStart;

	private boolean verbose;

	private boolean syncOnStart;

	private int pollInterval;

	private String sessionId;

	private String serverHost;

	private int maxConnections;

	public static int defaultBackoff = 1;

	private String alternateHost;

	private boolean localMode;

	private String domain;

	private String backupPath;

	private boolean scheduleEnabled;

	private int lastBuildNumber = 0; // Last build number of the client software

	/**
	 * Updates the stored last build number when the running build is newer and saves the settings.
	 */
	public void updateBuildNumber() {
		// Example: if the file holds 100 and the running build is 105, the field becomes 105 and
		// the whole file is rewritten; if the running build is 100 or lower, nothing is saved.
		if (lastBuildNumber < VersionManager.getInstance().getBuildNumber()) {
			lastBuildNumber = VersionManager.getInstance().getBuildNumber();
			saveSettings();
		}
	}
	
	/**
	 * Sets the retry count.
	 * 
	 * @param requestedRetry
	 */
	public void setRetryCount(int requestedRetry) {
		this.retryCount = requestedRetry;
	}

	/**
	 * Returns whether the client is enabled or not.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public boolean isCompressEnabled() {
		return compressEnabled;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	/**
	 * Fields not assigned here (username, displayName, adminEmail, threadCount, multiUser,
	 * encryptPasswords, localMode) keep Java's defaults of null, 0 or false until loadSettings
	 * reads them.
	 */
	private ClientSettings2() {
		connectTimeout = 30;
		proxyUser = null;
		alternateHost = null;
		serverHost = EMPTY;
		syncFolder = EMPTY;
		backupPath = EMPTY;

		sslEnabled = true;
		useSystemProxy = true;
		scheduleEnabled = true;
		autoStart = true;
		// The port, buffer, timeout, connection and poll numbers set here are the same numbers
		// loadSettings passes for the matching int reads, so a value gets the same starting number
		// whether or not the file exists.
		dataPort = 43110;
		bufferSize = 1500;
		timeout = 23;
		clientId = EMPTY;
		sessionId = EMPTY;
		maxConnections = 5;

		pollInterval = 30;

		tempDir = EMPTY;
		verifyChecksum = false;
		serverUrl = EMPTY;
		encodedKey = EMPTY;
		password = EMPTY;
		domain = EMPTY;

		autoUpdate = false;
		priority = defaultPriority;
		encrypted = false;

		syncOnStart = false;

		controlPort = 51110;
		verbose = false;

		logLevel = 1;
		enabled = false;
		deleteOnSync = false;
		fullSync = false;
		bandwidthLimit = 0;
		compressEnabled = true;
		retryCount = 0;
		mirrorMode = false;
		// Must come after the defaults so that values from the file overwrite them; if the file is
		// absent or unreadable, the defaults above stay in place.
		loadSettings();
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public void setSyncOnStart(boolean syncOnStart) {
		this.syncOnStart = syncOnStart;
	}
	
	/**
	 * Blank is folded into null, so callers need only a null check; for example "   " gives null
	 * and " h " is returned untrimmed.
	 */
	public String getAlternateHost() {
		if (alternateHost == null) {
			return null;
		}
		
		if (alternateHost.trim().length() == 0) {
			return null;
		}
		return alternateHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}
	
	public int getControlPort() {
		return controlPort;
	}

	public int getRetryCount() {
		return retryCount;
		
	}
	
	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setCompressEnabled(boolean compressOnTransfer) {
		this.compressEnabled = compressOnTransfer;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setEncodedKey(String encodedKey) {
		this.encodedKey = encodedKey;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public String getClientId() {
		// The id is filled lazily on the first call that finds it equal to EMPTY: first the host
		// name from NetworkUtils.getHostName2(true), then FileUtil.randomString(8) if that comes
		// back null or blank.
		if (clientId.equals(EMPTY)) {
			clientId = NetworkUtils.getHostName2(true);
			if (clientId == null || clientId.trim().length() == 0) {
				String buffer = FileUtil.randomString(8);
				// Logs the generated value at level 20000 so the chosen id can be traced later.
				LoggingFW.log(20000, this, unnamed.G.L("") + buffer);
				clientId = buffer;
			}
			// Saving right away stores the new id in the file, so later runs read it back and do
			// not generate a different one.
			saveSettings();
		}
		return clientId;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public static ClientSettings2 getInstance() {
	
		// The first call pays for the file read done in the constructor; every later call returns
		// the same object.
		if (instance == null) {
			instance = new ClientSettings2();
		}
		return instance;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setScheduleEnabled(boolean backupEnabled) {
		this.scheduleEnabled = backupEnabled;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	public void setEncryptPasswords(boolean encryptPasswords) {
		this.encryptPasswords = encryptPasswords;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	/**
	 * 
	 * Load settings from the configuration file
	 * 
	 */
	private void loadSettings() {
	
		// getConfigFile builds a new File each time, and nothing here creates the file, so on a
		// first run it does not exist until saveSettings writes it.
		File file = getConfigFile();

		// If the config file is not present, then quit.
		if (!file.exists()) {
			return;
		}
		
		// A failed parse is logged at level 40000 and leaves every field at its constructor value.
		if (!readConfigFile(file)) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}

		// username is read with a two-argument lookup, while the other string settings in this
		// block use a single argument.
		username = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L(""));
		serverUrl = getEmbeddedNodeValue(unnamed.G.L(""));
		this.password = getEmbeddedNodeValue(unnamed.G.L(""));
 
		this.domain = getEmbeddedNodeValue(unnamed.G.L(""));
		encodedKey = getEmbeddedNodeValue(unnamed.G.L(""));
		proxyUser = getEmbeddedNodeValue(unnamed.G.L(""), "");
		displayName = getEmbeddedNodeValue(unnamed.G.L(""));
		// Each flag becomes true only when the text read equals the string it is compared with;
		// any other text leaves the flag false.
		this.localMode = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		encryptPasswords = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		serverHost = getEmbeddedNodeValue(unnamed.G.L(""));
		this.syncFolder = getEmbeddedNodeValue(unnamed.G.L(""));
		this.backupPath = getEmbeddedNodeValue(unnamed.G.L(""));
		// The number each int read is given here matches the constructor's starting value, for
		// example 5 connections, 30 and 23 for the two timeouts, 51110 and 43110 for the ports.
		this.maxConnections = getEmbeddedNodeValueInt(unnamed.G.L(""), 5);
		this.mirrorMode = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));

		this.fullSync = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.connectTimeout = getEmbeddedNodeValueInt(unnamed.G.L(""), 30);
		this.timeout = getEmbeddedNodeValueInt(unnamed.G.L(""), 23);
		// lastBuildNumber is read with 0, so a file without it makes updateBuildNumber treat any
		// positive running build as newer.
		this.lastBuildNumber = getEmbeddedNodeValueInt(unnamed.G.L(""), 0);
		this.controlPort = getEmbeddedNodeValueInt(unnamed.G.L(""), 51110);
		this.logLevel = getEmbeddedNodeValueInt(unnamed.G.L(""), 1);
		this.dataPort = getEmbeddedNodeValueInt(unnamed.G.L(""), 43110);
		this.pollInterval = getEmbeddedNodeValueInt(unnamed.G.L(""), 30);
		bandwidthLimit = getEmbeddedNodeValueInt(unnamed.G.L(""), 0);
		this.bufferSize = getEmbeddedNodeValueInt(unnamed.G.L(""), defaultBufferSize);
		// useSystemProxy, sslEnabled, compressEnabled, scheduleEnabled and autoStart pass a second
		// argument of their own instead of "", and they are the five flags the constructor starts
		// as true.
		this.useSystemProxy = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""));
		tempDir = getEmbeddedNodeValue(unnamed.G.L(""), "");
		clientId = getEmbeddedNodeValue(unnamed.G.L(""), "");
		sessionId = getEmbeddedNodeValue(unnamed.G.L(""), "");
		adminEmail = getEmbeddedNodeValue(unnamed.G.L(""), "");
		syncOnStart = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.verbose = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));

		this.encrypted = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		// alternateHost is read here with "" and is reduced to null further down if blank, so
		// after loading it is either null or has non-blank text.
		this.alternateHost = getEmbeddedNodeValue(unnamed.G.L(""), "");
		this.sslEnabled = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""));
		this.priority = getEmbeddedNodeValueInt(unnamed.G.L(""), defaultPriority);
		this.autoUpdate = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.compressEnabled = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""));
		this.deleteOnSync = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.verifyChecksum = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.multiUser = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.enabled = getEmbeddedNodeValue(unnamed.G.L(""), "").equals(unnamed.G.L(""));
		this.scheduleEnabled = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""));
		this.autoStart = getEmbeddedNodeValue(unnamed.G.L(""), unnamed.G.L("")).equals(unnamed.G.L(""));

		this.retryCount = getEmbeddedNodeValueInt(unnamed.G.L(""), 0);

		this.threadCount = getEmbeddedNodeValueInt(unnamed.G.L(""), 0);
		
		// Stored keys are kept encoded in the file
		if (encodedKey != null && encodedKey.length() > 16) {
			encodedKey = TGlob.decryptPassword(encodedKey, 8);
		}
		
		if (alternateHost.trim().length() == 0) {
			alternateHost = null;
		}
	}

	/**
	 * Throws away any earlier document and builds a new one from the current fields, so the file
	 * always reflects memory at the moment of the call.
	 */
	public void saveSettings() {

		File file = getConfigFile();		

		// Logs the absolute target path at level 10000 before anything is written.
		LoggingFW.log(10000, "", unnamed.G.L("") + file.getAbsolutePath());

		// document is the field inherited from XmlConfigFile, and saveDocumentWithBackup below
		// writes whatever it holds, so it must be replaced before elements are added.
		document = createNewDocument();
		Element root = document.createElement(unnamed.G.L(""));
		document.appendChild(root);

		// Each setting follows the same pattern: create an element named by a lookup string, add
		// the value as text, then append an extraPadding(3) node before the element itself.
		Element urlElement = null;
		if (true) {
			urlElement = document.createElement(unnamed.G.L(""));
			urlElement.appendChild(document.createTextNode(this.serverUrl));
			root.appendChild(extraPadding(3));
			root.appendChild(urlElement);
		}

		Element passwordElement = null;
		if (true) {
			passwordElement = document.createElement(unnamed.G.L(""));
			passwordElement.appendChild(document.createTextNode(this.password));
			root.appendChild(extraPadding(3));
			root.appendChild(passwordElement);
		}

		Element domainElement = null;
		if (true) {
			domainElement = document.createElement(unnamed.G.L(""));
			domainElement.appendChild(document.createTextNode(this.domain));
			root.appendChild(extraPadding(3));
			root.appendChild(domainElement);
		}
		Element displayNameElement = document.createElement(unnamed.G.L(""));
		// displayName is the one value written with a null check and trimming; null becomes empty
		// text, and "  Me " is stored as "Me".
		displayNameElement.appendChild(document.createTextNode(this.displayName == null ? "" : this.displayName.trim()));
		root.appendChild(extraPadding(3));

		root.appendChild(displayNameElement);

		Element encryptPasswordsElement = null;
		if (true) {
			encryptPasswordsElement = document.createElement(unnamed.G.L(""));
			// Booleans are written as the text produced by string concatenation, such as "true" or
			// "false", and are read back by string comparison in loadSettings.
			encryptPasswordsElement.appendChild(document.createTextNode("" + encryptPasswords));
			root.appendChild(extraPadding(3));
			root.appendChild(encryptPasswordsElement);
		}
		Element serverHostElement = null;
		if (true) {
			serverHostElement = document.createElement(unnamed.G.L(""));
			serverHostElement.appendChild(document.createTextNode(this.serverHost));
			root.appendChild(extraPadding(3));
			root.appendChild(serverHostElement);
		}
		Element syncFolderElement = null;
		if (true) {
			syncFolderElement = document.createElement(unnamed.G.L(""));
			syncFolderElement.appendChild(document.createTextNode(this.syncFolder));
			root.appendChild(extraPadding(3));
			root.appendChild(syncFolderElement);
		}

		Element backupPathElement = null;
		if (true) {
			backupPathElement = document.createElement(unnamed.G.L(""));
			backupPathElement.appendChild(document.createTextNode(this.backupPath));
			root.appendChild(extraPadding(3));
			root.appendChild(backupPathElement);
		}

		Element maxConnectionsElement = null;
		if (true) {
			maxConnectionsElement = document.createElement(unnamed.G.L(""));
			maxConnectionsElement.appendChild(document.createTextNode(this.maxConnections + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(maxConnectionsElement);
		}
		Element mirrorModeElement = null;
		if (true) {
			mirrorModeElement = document.createElement(unnamed.G.L(""));
			mirrorModeElement.appendChild(document.createTextNode(this.mirrorMode + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(mirrorModeElement);
		}

		Element fullSyncElement = null;
		if (true) {
			fullSyncElement = document.createElement(unnamed.G.L(""));
			fullSyncElement.appendChild(document.createTextNode(this.fullSync + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(fullSyncElement);
		}

		Element connectTimeoutElement = null;
		if (true) {
			connectTimeoutElement = document.createElement(unnamed.G.L(""));
			connectTimeoutElement.appendChild(document.createTextNode(this.connectTimeout + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(connectTimeoutElement);
		}

		Element lastBuildNumberElement = null;
		if (true) {
			lastBuildNumberElement = document.createElement(unnamed.G.L(""));
			// Writing lastBuildNumber here is what lets updateBuildNumber's comparison hold across
			// restarts.
			lastBuildNumberElement.appendChild(document.createTextNode(this.lastBuildNumber + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(lastBuildNumberElement);
		}

		Element clientIdElement = null;
		if (true) {
			clientIdElement = document.createElement(unnamed.G.L(""));
			// Concatenating with "" turns a null clientId into the text "null" instead of passing
			// null to createTextNode.
			clientIdElement.appendChild(document.createTextNode("" + this.clientId));
			root.appendChild(extraPadding(3));
			root.appendChild(clientIdElement);
		}

		Element sessionIdElement = null;
		if (true) {
			sessionIdElement = document.createElement(unnamed.G.L(""));
			sessionIdElement.appendChild(document.createTextNode("" + this.sessionId));
			root.appendChild(extraPadding(3));
			root.appendChild(sessionIdElement);
		}

		Element syncOnStartElement = null;
		if (true) {
			syncOnStartElement = document.createElement(unnamed.G.L(""));
			syncOnStartElement.appendChild(document.createTextNode("" + this.syncOnStart));
			root.appendChild(extraPadding(3));
			root.appendChild(syncOnStartElement);
		}

		Element verboseElement = null;
		if (true) {
			verboseElement = document.createElement(unnamed.G.L(""));
			verboseElement.appendChild(document.createTextNode("" + this.verbose));
			root.appendChild(extraPadding(3));
			root.appendChild(verboseElement);
		}

		Element logLevelElement = null;
		if (true) {
			logLevelElement = document.createElement(unnamed.G.L(""));
			logLevelElement.appendChild(document.createTextNode("" + this.logLevel));
			root.appendChild(extraPadding(3));
			root.appendChild(logLevelElement);
		}

		Element encryptedElement = null;
		if (true) {
			encryptedElement = document.createElement(unnamed.G.L(""));
			encryptedElement.appendChild(document.createTextNode("" + this.encrypted));
			root.appendChild(extraPadding(3));
			root.appendChild(encryptedElement);
		}

		Element adminEmailElement = null;
		if (true) {
			adminEmailElement = document.createElement(unnamed.G.L(""));
			adminEmailElement.appendChild(document.createTextNode(this.adminEmail));
			root.appendChild(extraPadding(3));
			root.appendChild(adminEmailElement);
		}

		Element sslEnabledElement = null;
		if (true) {
			sslEnabledElement = document.createElement(unnamed.G.L(""));
			sslEnabledElement.appendChild(document.createTextNode("" + this.sslEnabled));
			root.appendChild(extraPadding(3));
			root.appendChild(sslEnabledElement);
		}

		Element controlPortElement = null;
		if (true) {
			controlPortElement = document.createElement(unnamed.G.L(""));
			controlPortElement.appendChild(document.createTextNode("" + this.controlPort));
			root.appendChild(extraPadding(3));
			root.appendChild(controlPortElement);
		}

		Element dataPortElement = null;
		if (true) {
			dataPortElement = document.createElement(unnamed.G.L(""));
			dataPortElement.appendChild(document.createTextNode("" + this.dataPort));
			root.appendChild(extraPadding(3));
			root.appendChild(dataPortElement);
		}

		Element priorityElement = null;
		if (true) {
			priorityElement = document.createElement(unnamed.G.L(""));
			priorityElement.appendChild(document.createTextNode("" + this.priority));
			root.appendChild(extraPadding(3));
			root.appendChild(priorityElement);
		}

		Element compressEnabledElement = null;
		if (true) {
			compressEnabledElement = document.createElement(unnamed.G.L(""));
			compressEnabledElement.appendChild(document.createTextNode("" + this.compressEnabled));
			root.appendChild(extraPadding(3));
			root.appendChild(compressEnabledElement);
		}

		Element autoUpdateElement = null;
		if (true) {
			autoUpdateElement = document.createElement(unnamed.G.L(""));
			autoUpdateElement.appendChild(document.createTextNode("" + this.autoUpdate));
			root.appendChild(extraPadding(3));
			root.appendChild(autoUpdateElement);
		}

		Element scheduleEnabledElement = null;
		if (true) {
			scheduleEnabledElement = document.createElement(unnamed.G.L(""));
			scheduleEnabledElement.appendChild(document.createTextNode("" + this.scheduleEnabled));
			root.appendChild(extraPadding(3));
			root.appendChild(scheduleEnabledElement);
		}

		Element autoStartElement = null;
		if (true) {
			autoStartElement = document.createElement(unnamed.G.L(""));
			autoStartElement.appendChild(document.createTextNode("" + this.autoStart));
			root.appendChild(extraPadding(3));
			root.appendChild(autoStartElement);
		}

		Element usernameElement = null;
		if (true) {
			usernameElement = document.createElement(unnamed.G.L(""));
			usernameElement.appendChild(document.createTextNode(this.username));
			root.appendChild(extraPadding(3));
			root.appendChild(usernameElement);
		}

		Element deleteOnSyncElement = null;
		if (true) {
			deleteOnSyncElement = document.createElement(unnamed.G.L(""));
			deleteOnSyncElement.appendChild(document.createTextNode(deleteOnSync + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(deleteOnSyncElement);
		}
		Element multiUserElement = null;
		if (true) {
			multiUserElement = document.createElement(unnamed.G.L(""));
			multiUserElement.appendChild(document.createTextNode(this.multiUser + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(multiUserElement);
		}
		Element timeoutElement = null;
		if (true) {
			timeoutElement = document.createElement(unnamed.G.L(""));
			timeoutElement.appendChild(document.createTextNode(this.timeout + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(timeoutElement);
		}
		Element localModeElement = null;
		if (true) {
			localModeElement = document.createElement(unnamed.G.L(""));
			localModeElement.appendChild(document.createTextNode(this.localMode + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(localModeElement);
		}
		Element retryCountElement = null;
		if (true) {
			retryCountElement = document.createElement(unnamed.G.L(""));
			retryCountElement.appendChild(document.createTextNode(this.retryCount + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(retryCountElement);
		}

		Element threadCountElement = null;
		if (true) {
			threadCountElement = document.createElement(unnamed.G.L(""));
			threadCountElement.appendChild(document.createTextNode(this.threadCount + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(threadCountElement);
		}

		// Optional settings are only written when they differ from their defaults
		Element bufferSizeElement = null;
		// With the default of 1500 no element is written, and loadSettings gets defaultBufferSize
		// back on the next read.
		if (bufferSize != defaultBufferSize) {
			bufferSizeElement = document.createElement(unnamed.G.L(""));
			bufferSizeElement.appendChild(document.createTextNode(this.bufferSize + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(bufferSizeElement);
		}

		Element alternateHostElement = null;
		// Null and blank alternate hosts are skipped, which matches loadSettings turning blank
		// into null.
		if (alternateHost != null && alternateHost.trim().length() > 0) {
			alternateHostElement = document.createElement(unnamed.G.L(""));
			alternateHostElement.appendChild(document.createTextNode("" + this.alternateHost));
			root.appendChild(extraPadding(3));
			root.appendChild(alternateHostElement);
		}

		Element tempDirElement = null;
		if (tempDir != null && tempDir.trim().length() > 0) {
			tempDirElement = document.createElement(unnamed.G.L(""));
			tempDirElement.appendChild(document.createTextNode("" + tempDir));
			root.appendChild(extraPadding(3));
			root.appendChild(tempDirElement);
		}

		Element proxyUserElement = null;
		if (proxyUser != null && proxyUser.trim().length() > 0) {
			proxyUserElement = document.createElement(unnamed.G.L(""));
			proxyUserElement.appendChild(document.createTextNode("" + proxyUser));
			root.appendChild(extraPadding(3));
			root.appendChild(proxyUserElement);
		}

		Element useSystemProxyElement = null;
		// Only false is written, because true is what the constructor starts with.
		if (!useSystemProxy) {
			useSystemProxyElement = document.createElement(unnamed.G.L(""));
			useSystemProxyElement.appendChild(document.createTextNode(this.useSystemProxy + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(useSystemProxyElement);
		}

		Element verifyChecksumElement = null;
		// verifyChecksum and enabled are written only when true, because the constructor starts
		// both as false.
		if (verifyChecksum) {
			verifyChecksumElement = document.createElement(unnamed.G.L(""));
			verifyChecksumElement.appendChild(document.createTextNode(this.verifyChecksum + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(verifyChecksumElement);
		}
		
		Element enabledElement = null;
		if (enabled) {
			enabledElement = document.createElement(unnamed.G.L(""));
			enabledElement.appendChild(document.createTextNode(this.enabled + ""));
			root.appendChild(extraPadding(3));
			root.appendChild(enabledElement);
		}

		Element pollIntervalElement = null;
		// 30 is the constructor's poll interval and the load fallback, so only other values are
		// stored; for example 60 is written and 30 is not.
		if (pollInterval != 30) {
			pollIntervalElement = document.createElement(unnamed.G.L(""));
			pollIntervalElement.appendChild(document.createTextNode("" + pollInterval));
			root.appendChild(extraPadding(3));
			root.appendChild(pollIntervalElement);
		}

		Element bandwidthLimitElement = null;
		// A limit of 0 or below is not written, so 0 is what loadSettings passes for the next
		// read.
		if (bandwidthLimit > 0) {
			bandwidthLimitElement = document.createElement(unnamed.G.L(""));
			bandwidthLimitElement.appendChild(document.createTextNode("" + bandwidthLimit));
			root.appendChild(extraPadding(3));
			root.appendChild(bandwidthLimitElement);
		}

		// The key element is always written, with empty text when no key is set, so the file
		// always carries a key entry.
		Element encodedKeyElement = document.createElement(unnamed.G.L(""));
		if (encodedKey == null || encodedKey.length() == 0) {
			encodedKeyElement.appendChild(document.createTextNode(""));
		} else {
			encodedKeyElement.appendChild(document.createTextNode(FileUtil.encode(encodedKey, 8)));
		}

		root.appendChild(extraPadding(3));
		root.appendChild(encodedKeyElement);

		// extraPadding(0) is appended last, after the final element.
		root.appendChild(extraPadding(0));

		// The current writer encoding is kept so that the code further down can tell whether one
		// was set before this save changed it.
		String defaultEncoding = XmlWriter.getEncoding();
		XmlWriter.setEncoding(EMPTY);
		// On failure a second attempt is made with the path concatenated with EMPTY; the result of
		// that attempt is not checked.
		boolean saved = saveDocumentWithBackup(file.getAbsolutePath(), true);
		if (saved == false) {
			saveDocumentWithBackup(file.getAbsolutePath() + EMPTY, true);
		}

		// Runs after the write so that it acts on the file just produced.
		AppPaths.getInstance().makeAccessible(file);

		// If an encoding was set before the save, one is set again afterwards; if none was, the
		// writer keeps EMPTY.
		if (defaultEncoding != null && defaultEncoding.length() > 0) {
			XmlWriter.setEncoding(unnamed.G.L(""));
		}
		
		// Passing true means a blank server URL clears the published properties rather than
		// leaving earlier values in place.
		applySystemProperties(true);
	}

	/**
	 * Locates the configuration file in the data folder.
	 * 
	 * @return configuration file
	 */
	private File getConfigFile() {
		// The file name is appended to the data directory string as it stands, so any separator
		// must come from one of those two parts.
		File file = new File(AppPaths.getInstance().getDataDir() + unnamed.G.L(""));
		return file;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setServerUrl(String rootUrl) {
		this.serverUrl = rootUrl;
	}

	public void setSslEnabled(boolean enableSsl) {
		this.sslEnabled = enableSsl;
	}

	public boolean isLocalMode() {
		return localMode;
	}

	public boolean isEncryptPasswords() {
		return encryptPasswords;
	}


	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	public boolean isSyncOnStart() {
		return syncOnStart;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isUseSystemProxy() {
		return useSystemProxy;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setPriority(int requestedPriority) {
		this.priority = requestedPriority;
	}

	public void setLocalMode(boolean localMode) {
		this.localMode = localMode;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	public String getPassword() {
		return password;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public String getSessionId() {
		// Like getClientId, this fills in the value once from NetworkUtils.getMacAddress() and
		// saves it, so later calls and runs reuse it.
		if (sessionId.equals(EMPTY)) {
			sessionId = NetworkUtils.getMacAddress();
			saveSettings();
		}
		return sessionId;
	}

	public int getLastBuildNumber() {
		return lastBuildNumber;
	}

	public boolean isScheduleEnabled() {
		return scheduleEnabled;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public void setControlPort(int controlPort) {
		this.controlPort = controlPort;
	}

	public boolean isMirrorMode() {
		return mirrorMode;
	}

	public void setDataPort(int dataPort) {
		this.dataPort = dataPort;
	}

	public int getDataPort() {
		return dataPort;
	}

	public String getUsername() {
		return username;
	}

	public boolean isEncrypted2() {
		return encrypted;
	}

	// Publishes the server URL and password as system properties; when no URL is set
	// and the flag is given, the properties are cleared instead.
	public void applySystemProperties(boolean mstsc) {
		// With no URL and the flag false, nothing is changed and any properties set earlier stay
		// as they were.
		if (serverUrl == null || serverUrl.trim().length() == 0) {
			if (mstsc) {
				System.setProperty(unnamed.G.L(""), "");
				System.setProperty(unnamed.G.L(""), "");
				System.setProperty(unnamed.G.L(""), "");
				System.setProperty(unnamed.G.L(""), "");
			}
			return;
		}
		// Two property keys receive the URL and two receive the password, so code reading either
		// key sees the same values.
		System.setProperty(unnamed.G.L(""), this.serverUrl);
		System.setProperty(unnamed.G.L(""), this.password);
		System.setProperty(unnamed.G.L(""), this.serverUrl);
		System.setProperty(unnamed.G.L(""), this.password);
	}
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	public boolean isFullSync() {
		return fullSync;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getTempDir() {
		return tempDir;
	}

	public int getBandwidthLimit() {
		return bandwidthLimit;
	}

	public void setTimeout(int timeout) {

		this.timeout = timeout;

	}

	public boolean isDeleteOnSync() {
		return deleteOnSync;
	}

	public void resetInstance() {
		// The new object rereads the file, so changes made only in memory are lost; code that kept
		// a reference to the old object still sees that object.
		instance = new ClientSettings2();
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public boolean isVerifyChecksum() {
		return verifyChecksum;
	}

	public String getBackupPath() {
		return backupPath;
	}

	public int getLogLevel()  {
		return this.logLevel;
	}
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setSyncFolder(String syncFolder) {
		this.syncFolder = syncFolder;
	}

	public String getSyncFolder()  {
		return syncFolder;
	}

	public boolean isMultiUser() {
		return multiUser;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setAdminEmail(String emailAddress) {
		adminEmail = emailAddress;
		
	}

	public void setFullSync(boolean fullSyncRequested) {
		fullSync = fullSyncRequested;
	}

	public void enableDeleteOnSync() {
		// This is the only method here that sets the flag; no method sets it back to false, so
		// only a reload from the file can clear it.
		deleteOnSync = true;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getEncodedKey() {
		return encodedKey;
	}

	public void setMirrorMode(boolean mirrorMode) {
		this.mirrorMode = mirrorMode;
	}
}
