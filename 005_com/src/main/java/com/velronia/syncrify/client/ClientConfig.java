/*
 * Holds the client's settings as one shared object, reading them from an XML file in the data
 * directory and writing them back. getInstance creates the object once. The constructor gives each
 * field its initializer value and then lets loadConfiguration overwrite it from the file, so the
 * defaults stay when the file is absent or readConfigFile reports failure. Getters and setters
 * only touch memory, while saveConfiguration rebuilds the whole document from the fields, writes
 * it and copies the user name and password into system properties. getMachineId, getClientId and
 * updateBuildNumber fill in or raise a value on demand and save at once, so the value survives
 * restarts.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.XmlConfigFile;
import com.velronia.commons.util.config.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

import org.w3c.dom.Element;

import unnamed.StringDecoder;

/**
 * Configuration for the client. This encapsulates all the properties that are defined
 * in the client specific XML file.
 */
public class ClientConfig extends XmlConfigFile {

	/**
	 * Fallback for absent string settings, and the suffix that turns numbers and booleans into
	 * element text by concatenation, e.g. 51110 + EMPTY_VALUE gives "51110".
	 */
	public static final String EMPTY_VALUE = "";

	/** The error count a run reports when its profile stands nowhere */
	public static final int PROFILE_NOT_FOUND_STATUS = -1;
	/**
	 * Used both as the initial chunkSize and as the fallback when the element is missing, which is
	 * why saveConfiguration can omit the element whenever chunkSize equals this value.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 1500;

	/**
	 * Created lazily by getInstance and replaced by resetInstance.
	 */
	private static ClientConfig instance = null;
	
	/**
	 * String settings start as EMPTY_VALUE, except licenseKey and extraOptions, which start null,
	 * and serverName, hostName and remotePath, which are null by default; loadConfiguration
	 * overwrites them all once the file has been read.
	 */
	private String userName = EMPTY_VALUE;
	private String licenseKey = null;
	private String extraOptions = null;
	private String password = EMPTY_VALUE;
	private String serverName;
	private String displayName = EMPTY_VALUE;
	private String secretKey = EMPTY_VALUE;
	private String hostName;
	private String clientId = EMPTY_VALUE;
	private String machineId = EMPTY_VALUE;
	private String backupDirectory = EMPTY_VALUE;
	private String contactEmail = EMPTY_VALUE;
	private String description = EMPTY_VALUE;
	private String alternateHost = EMPTY_VALUE;
	private String remotePath;
	/**
	 * Exactly five flags start true here (schedulerEnabled, includeHidden, autoStart, active,
	 * sslEnabled), and those same five are the ones loadConfiguration reads with a StringDecoder
	 * fallback instead of EMPTY_VALUE.
	 */
	private boolean schedulerEnabled = true;
	private boolean useSsl;
	private boolean notifyOnError;
	private boolean debugMode;
	private boolean includeHidden = true;
	private boolean autoStart = true;
	private boolean active = true;
	private boolean sslEnabled = true;
	private boolean autoUpdate;
	private boolean dryRun;
	private boolean shutdownRequested;
	private boolean forceRestart = false;
	private boolean cleanupEnabled;
	private boolean compressionEnabled;
	private boolean strictMode;
	private boolean certificateCheck = false;
	private boolean verboseLogging;

	/**
	 * Each initial number matches the fallback that loadConfiguration passes to
	 * getEmbeddedNodeValueInt, e.g. 5 for batchSize, 23 for clientThreads, 51110 for serverPort
	 * and 43110 for webPort, so a missing file and a missing element yield the same value.
	 */
	private int chunkSize = DEFAULT_CHUNK_SIZE;
	private int statusCode;
	private int queueLength;
	private int clientThreads = 23;
	private int lastBuildNumber = 0;
	private int syncMode = 1;
	private int batchSize = 5;
	private int failCount;
	private int idleTimeout = 30;
	private int retryCount = 30;
	/**
	 * Copies the static defaultSessionTimeout at construction time, so reassigning that static
	 * affects only instances built afterwards; loadConfiguration uses it again as its fallback.
	 */
	private int sessionTimeout = defaultSessionTimeout;
	private int serverPort = 51110;
	private int webPort = 43110;
	
	public static int modeLegacy = 1;
	public static int modeBasic = 1;
	public static int modeAdvanced = 2;
	public static int modeFull = 2;
	public static int defaultSessionTimeout = 0;
	public static int errorCount = 0;
	
	/**
	 * Private, so instances come only from getInstance and resetInstance; the field initializers
	 * have already run when loadConfiguration starts, and they supply every default it does not
	 * overwrite.
	 */
	private ClientConfig() {

		loadConfiguration();
	}

	public String getBackupDirectory() {
		return backupDirectory;
	}

	public void setCleanupEnabled(boolean cleanupEnabled) {
		this.cleanupEnabled = cleanupEnabled;
	}

	public String getPassword() {
		return password;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public boolean getActive() {
		return active;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * Replaces the singleton instance with a freshly loaded one.
	 */
	public void resetInstance(){
		
		// The new object reads the file again, so in-memory changes that were never saved are not
		// carried over; callers still holding the old object keep its values, while later
		// getInstance calls return the new one.
		instance = new ClientConfig();
	}
	
	public int getFailCount(){
		
		return this.failCount;
	}
	
	public boolean getSchedulerEnabled() {

		return schedulerEnabled;
	}

	public boolean getSslEnabled() {

		return sslEnabled;
	}

	public void setDescription(String description) {
		
		this.description = description;
	}

	public int getQueueLength() {

		return queueLength;
	}

	public void setClientId(String clientId) {
		
		this.clientId = clientId;
	}

	public String getSecretKey() {
		
		return secretKey;
	}

	public int getServerPort() {

		return serverPort;
	}

	public static ClientConfig getInstance() {

		// The first call triggers the file read through the constructor; later calls return the
		// same object until resetInstance replaces it.
		if (instance == null) {
			instance = new ClientConfig();
		}
		return instance;
	}

	public void setRemotePath(String remotePath) {

		this.remotePath = remotePath;
	}

	public void setClientThreads(int clientThreads) {
		
		this.clientThreads = clientThreads;
	}

	public String getDisplayName() {

		return displayName;
	}

	public void setSchedulerEnabled(boolean schedulerEnabled) {
		
		this.schedulerEnabled = schedulerEnabled;
	}

	public void setBackupDirectory(String backupDirectory) {

		this.backupDirectory = backupDirectory;
	}

	public void setSessionTimeout(int sessionTimeout) {

		this.sessionTimeout = sessionTimeout;
	}
	
	public void setActive(boolean active) {

		this.active = active;
	}

	public void setSecretKey(String secretKey) {

		this.secretKey = secretKey;
	}

	public void setVerboseLogging(boolean verboseLogging) {
	
		this.verboseLogging = verboseLogging;
	}

	public void setHostName(String hostName) {

		this.hostName = hostName;
	}

	public boolean getDryRun() {

		return dryRun;
	}

	public boolean getVerboseLogging() {

		return this.verboseLogging;
	}

	public void setIdleTimeout(int idleTimeout) {

		this.idleTimeout = idleTimeout;		
	}

	public int getRetryCount(){
		
		return this.retryCount;
	}
	
	public String getExtraOptions(){
		
		// Null and blank both come back as null, so callers see a single "no options" value; e.g.
		// "   " trims to length 0 and returns null.
		if (null == extraOptions) {
			return null;
		}
		if (extraOptions.trim().length() == 0){
			return null;
		}
		
		return extraOptions;
	}

	public int getChunkSize() {

		return chunkSize;
	}

	public void setAutoStart(boolean autoStart) {

		this.autoStart = autoStart;
	}

	public int getWebPort() {

		return webPort;
	}

	public int getClientThreads() {

		return clientThreads;
	}

	public boolean getStrictMode(){
		
		return strictMode;
	}
	
	public int getSyncMode() {

		return syncMode;
	}

	public void setSyncMode(int syncMode) {
		
		this.syncMode = syncMode;
	}
	
	public void setPassword(String password) {
		
		this.password = password;
	}
	
	public void setBatchSize(int batchSize) {
		
		this.batchSize = batchSize;
	}
	
	public boolean getAutoStart() {

		return autoStart;
	}

	public String getUserName() {

		return userName;
	}

	public String getContactEmail() {

		return contactEmail;
	}

	public String getAlternateHost() {

		return alternateHost;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		
		this.compressionEnabled = compressionEnabled;
	}

	public void setDebugMode(boolean debugMode) {
	
		this.debugMode = debugMode;
	}
	
	/**
	 * Read configuration from the client configuration file
	 */
	private void loadConfiguration() {

		// When no file exists yet the method returns quietly and every field keeps its initializer
		// value, which is the situation before the first save.
		File cfgFile = getConfigFile();
		if (!cfgFile.exists()){
			
			return;
		}
		
		// A file that exists but cannot be read is logged at level 40000 and leaves all defaults
		// in place, just like a missing file.
		if (!readConfigFile(cfgFile)){
			
			LoggingFW.log(40000, this, StringDecoder.getString(""));
			return;
		}		
		// The single-argument getEmbeddedNodeValue calls pass no fallback, unlike the two-argument
		// calls, which supply one such as EMPTY_VALUE.
		this.serverName = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString(""));
		this.userName = this.getEmbeddedNodeValue(StringDecoder.getString(""));

		this.password = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		this.displayName = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		this.secretKey = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		this.licenseKey = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.hostName = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		// Flags are parsed with String.equals against a StringDecoder token rather than
		// Boolean.parseBoolean, so the match is exact and case-sensitive and any other text leaves
		// the flag false.
		this.debugMode = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.useSsl = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.description = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		this.contactEmail = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		this.backupDirectory = this.getEmbeddedNodeValue(StringDecoder.getString(""));
		// Integer settings go through getEmbeddedNodeValueInt with the same default as their field
		// initializer, here 5.
		this.batchSize = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 5);
		this.strictMode =  this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.compressionEnabled =  this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.idleTimeout = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 30);
		this.clientThreads = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 23);
		this.lastBuildNumber = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 0);
		this.serverPort = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 51110);
		this.syncMode = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 1);
		this.webPort = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 43110);
		this.retryCount = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 30);
		this.statusCode = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 0);
		this.chunkSize = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), DEFAULT_CHUNK_SIZE);
		// Here, and for schedulerEnabled, sslEnabled, autoStart and active, the fallback is a
		// StringDecoder string rather than EMPTY_VALUE.
		this.includeHidden = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString("")).equals(StringDecoder.getString(""));
		this.alternateHost = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.clientId = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.machineId = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.remotePath = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.verboseLogging = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.cleanupEnabled = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.notifyOnError = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.extraOptions = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE);
		this.schedulerEnabled = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString("")).equals(StringDecoder.getString(""));
		// The fallback is defaultSessionTimeout as it stands at load time.
		this.sessionTimeout = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), defaultSessionTimeout);
		this.autoUpdate = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.sslEnabled = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString("")).equals(StringDecoder.getString(""));
		this.shutdownRequested = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.forceRestart = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.dryRun = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.certificateCheck = this.getEmbeddedNodeValue(StringDecoder.getString(""), EMPTY_VALUE).equals(StringDecoder.getString(""));
		this.autoStart = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString("")).equals(StringDecoder.getString(""));
		this.active = this.getEmbeddedNodeValue(StringDecoder.getString(""), StringDecoder.getString("")).equals(StringDecoder.getString(""));

		this.failCount = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 0);
		this.queueLength = this.getEmbeddedNodeValueInt(StringDecoder.getString(""), 0);
		
		// A stored key longer than 16 characters goes through CommonUtil.trimCharsFromEnds with 8,
		// the same count saveConfiguration passes to CommonUtil.padAndEncode; a key of 16
		// characters or fewer is kept exactly as read.
		if (null != secretKey){
			if (secretKey.length() > 16){
				this.secretKey = CommonUtil.trimCharsFromEnds(secretKey, 8);
			}
		}
		// Turns blank options into null, so getExtraOptions and the non-blank check in
		// saveConfiguration agree that there are none.
		if (extraOptions.trim().length() == 0) {
			extraOptions = null;
		}
	}

	public String getMachineId() {

		// Only an exact EMPTY_VALUE triggers discovery. The MAC address from NetAddresses becomes
		// the id and the whole configuration is saved at once, so later runs read the stored id
		// instead of querying again; setMachineId changes memory only.
		if (machineId.equals(EMPTY_VALUE)) {
			machineId = NetAddresses.getMacAddress();
			saveConfiguration();
		}

		return machineId;
	}

	public int getStatusCode(){
		return this.statusCode;
	}
	
	public String getRemotePath() {

		return remotePath;
	}

	public String getLicenseKey() {

		return licenseKey;
	}

	public void setQueueLength(int queueLength) {

		this.queueLength = queueLength;

	}

	/**
	 * Get the File object that holds the client configuration
	 */
	private File getConfigFile() {

		// The path joins the data directory string directly to a StringDecoder suffix rather than
		// using File(parent, child), so any separator must come from one of those two strings.
		return new File(DataDirManager.getInstance().getDataDir() + StringDecoder.getString(""));
	}

	public String getHostName() {

		return hostName;
	}

	public int getLastBuildNumber() {
	
		return this.lastBuildNumber;
	}

	public boolean getAutoUpdate() {
	
		return autoUpdate;
	}

	public void setUserName(String userName) {
		
		this.userName = userName;
	}

	public boolean getDebugMode() {

		return debugMode;
	}

	public void setDisplayName(String displayName) {
		
		this.displayName = displayName;
	}

	public void setContactEmail(String eMail) {
		
		this.contactEmail = eMail;
	}

	public void updateBuildNumber(){
		
		// Only ever raises the stored number. With 0 stored and a current build of 120 it stores
		// 120 and saves; with 130 stored nothing changes and nothing is written.
		if (this.lastBuildNumber < VersionManager.getInstance().getBuildNumber()){
			
			this.lastBuildNumber = VersionManager.getInstance().getBuildNumber();
			saveConfiguration();
		}
	}
	
	public boolean getForceRestart() {

		return forceRestart;
	}
	
	public void setSslEnabled(boolean sslEnabled) {
		
		this.sslEnabled = sslEnabled;
	}
 
	public void setWebPort(int webPort) {
	
		this.webPort = webPort;
	}

	public void setNotifyOnError(boolean notifyOnError) {
	
		this.notifyOnError = notifyOnError;
	}
	
	public String getClientId() {
		
		// An empty id is replaced by NetAddresses.getHostName2(true). If that returns null or
		// blank text such as "  ", an 8-character random alphanumeric id is made and logged at
		// level 20000. Either way the result is saved at once, so a generated id stays the same
		// across restarts.
		if (clientId.equals(EMPTY_VALUE)) {
			clientId = NetAddresses.getHostName2(true);
			if (null == clientId){
				clientId = CommonUtil.randomAlphanumeric(8);
				LoggingFW.log(20000, this, StringDecoder.getString("") + clientId);				
			}
			else if (clientId.trim().length() == 0){
				clientId = CommonUtil.randomAlphanumeric(8);
				LoggingFW.log(20000, this, StringDecoder.getString("") + clientId);
			}
			saveConfiguration();
		}

		return clientId;
	}

	public String getServerName() {

		return serverName;
	}
	public void saveConfiguration() {

		// Logs the target path at level 10000, then rebuilds the document from the fields, so any
		// element not written below disappears from the file; a new setting needs both an element
		// here and a read in loadConfiguration.
		File cfgFile = getConfigFile();

		LoggingFW.log(10000, EMPTY_VALUE, StringDecoder.getString("") + cfgFile.getAbsolutePath());
		// Replaces the document that readConfigFile loaded, so nothing from the old file is
		// carried over.
		this.document = createNewDocument();
		Element docEle = document.createElement(StringDecoder.getString(""));
		document.appendChild(docEle);

		Element userName = document.createElement(StringDecoder.getString(""));
		userName.appendChild(document.createTextNode(this.userName));
		// Every child element is preceded by extraPadding(3), and extraPadding(0) is appended once
		// after the last one; new elements should follow the same pattern.
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(userName);

		Element password = document.createElement(StringDecoder.getString(""));
		password.appendChild(document.createTextNode(this.password));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(password);

		Element displayName = document.createElement(StringDecoder.getString(""));
		displayName.appendChild(document.createTextNode(this.displayName));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(displayName);

		Element hostname = document.createElement(StringDecoder.getString(""));
		// Unlike the other strings written on every save, hostName is null-guarded and trimmed:
		// null becomes an empty element and surrounding spaces are dropped.
		hostname.appendChild(document.createTextNode(this.hostName==null?"":this.hostName.trim()));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(hostname);

		Element useSsl = document.createElement(StringDecoder.getString(""));
		// Concatenating with EMPTY_VALUE turns the boolean into the text "true" or "false".
		useSsl.appendChild(document.createTextNode(this.useSsl+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(useSsl);

		Element description = document.createElement(StringDecoder.getString(""));
		description.appendChild(document.createTextNode(this.description));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(description);

		Element contactEmail = document.createElement(StringDecoder.getString(""));
		contactEmail.appendChild(document.createTextNode(this.contactEmail));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(contactEmail);

		Element backupDirectory = document.createElement(StringDecoder.getString(""));
		backupDirectory.appendChild(document.createTextNode(this.backupDirectory));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(backupDirectory);

		Element batchSize = document.createElement(StringDecoder.getString(""));
		batchSize.appendChild(document.createTextNode(this.batchSize + EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(batchSize);

		Element strictMode = document.createElement(StringDecoder.getString(""));
		strictMode.appendChild(document.createTextNode(this.strictMode+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(strictMode);

		Element compressionEnabled = document.createElement(StringDecoder.getString(""));
		compressionEnabled.appendChild(document.createTextNode(this.compressionEnabled+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(compressionEnabled);

		Element idleTimeout = document.createElement(StringDecoder.getString(""));
		idleTimeout.appendChild(document.createTextNode(this.idleTimeout+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(idleTimeout);

		Element lastBuildNumber = document.createElement(StringDecoder.getString(""));
		lastBuildNumber.appendChild(document.createTextNode(this.lastBuildNumber+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(lastBuildNumber);

		Element clientName = document.createElement(StringDecoder.getString(""));
		// clientId and machineId are written from the fields rather than through getClientId and
		// getMachineId, so saving never starts id discovery.
		clientName.appendChild(document.createTextNode(this.clientId+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(clientName);

		Element macAddr = document.createElement(StringDecoder.getString(""));
		macAddr.appendChild(document.createTextNode(this.machineId+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(macAddr);

		Element verboseLogging = document.createElement(StringDecoder.getString(""));
		verboseLogging.appendChild(document.createTextNode(this.verboseLogging+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(verboseLogging);

		Element cleanupEnabled = document.createElement(StringDecoder.getString(""));
		cleanupEnabled.appendChild(document.createTextNode(this.cleanupEnabled+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(cleanupEnabled);

		Element syncMode = document.createElement(StringDecoder.getString(""));
		syncMode.appendChild(document.createTextNode(this.syncMode+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(syncMode);
		
		Element notifyOnError = document.createElement(StringDecoder.getString(""));
		notifyOnError.appendChild(document.createTextNode(this.notifyOnError+EMPTY_VALUE));		
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(notifyOnError);

		Element remotePath = document.createElement(StringDecoder.getString(""));
		remotePath.appendChild(document.createTextNode(this.remotePath));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(remotePath);

		Element schedulerEnabled = document.createElement(StringDecoder.getString(""));
		schedulerEnabled.appendChild(document.createTextNode(this.schedulerEnabled+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(schedulerEnabled);

		Element serverPort = document.createElement(StringDecoder.getString(""));
		serverPort.appendChild(document.createTextNode(this.serverPort+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(serverPort);

		Element webPort = document.createElement(StringDecoder.getString(""));
		webPort.appendChild(document.createTextNode(this.webPort+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(webPort);

		Element sessionTimeout = document.createElement(StringDecoder.getString(""));
		sessionTimeout.appendChild(document.createTextNode(this.sessionTimeout+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(sessionTimeout);
		
		Element sslEnabled = document.createElement(StringDecoder.getString(""));
		sslEnabled.appendChild(document.createTextNode(this.sslEnabled+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(sslEnabled);
		
		Element autoUpdate = document.createElement(StringDecoder.getString(""));
		autoUpdate.appendChild(document.createTextNode(this.autoUpdate+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(autoUpdate);
		
		Element autoStart = document.createElement(StringDecoder.getString(""));
		autoStart.appendChild(document.createTextNode(this.autoStart+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(autoStart);
		
		Element active = document.createElement(StringDecoder.getString(""));
		active.appendChild(document.createTextNode(this.active+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(active);

		Element serverName = document.createElement(StringDecoder.getString(""));
		serverName.appendChild(document.createTextNode(this.serverName));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(serverName);

		Element shutdownRequested = document.createElement(StringDecoder.getString(""));
		shutdownRequested.appendChild(document.createTextNode(this.shutdownRequested+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(shutdownRequested);

		Element dryRun = document.createElement(StringDecoder.getString(""));
		dryRun.appendChild(document.createTextNode(this.dryRun+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(dryRun);

		Element clientThreads = document.createElement(StringDecoder.getString(""));
		clientThreads.appendChild(document.createTextNode(this.clientThreads+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(clientThreads);

		Element debugMode = document.createElement(StringDecoder.getString(""));
		debugMode.appendChild(document.createTextNode(this.debugMode+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(debugMode);

		Element failCount = document.createElement(StringDecoder.getString(""));
		failCount.appendChild(document.createTextNode(this.failCount+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(failCount);

		Element queueLength = document.createElement(StringDecoder.getString(""));
		queueLength.appendChild(document.createTextNode(this.queueLength+EMPTY_VALUE));
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(queueLength);

		// Optional values, written only when set or different from the default
		if (chunkSize != DEFAULT_CHUNK_SIZE){
			// A chunkSize of 2000 produces an element, while 1500 produces none and reloads as
			// DEFAULT_CHUNK_SIZE through the read fallback.
			Element tempEle = document.createElement(StringDecoder.getString(""));
			tempEle.appendChild(document.createTextNode(this.chunkSize+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(tempEle);			
		}

		if (null != extraOptions && extraOptions.trim().length() > 0){
			Element tempEle = document.createElement(StringDecoder.getString(""));
			tempEle.appendChild(document.createTextNode(extraOptions));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(tempEle);
		}
		
		if (null != alternateHost && alternateHost.trim().length() > 0){
			Element tempEle = document.createElement(StringDecoder.getString(""));
			tempEle.appendChild(document.createTextNode(alternateHost));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(tempEle);
		}
		
		if (null != licenseKey && licenseKey.trim().length() > 0){
			Element tempEle = document.createElement(StringDecoder.getString(""));
			tempEle.appendChild(document.createTextNode(licenseKey));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(tempEle);
		}
		
		// Written only when false; when true the element is left out, and on reload the
		// StringDecoder fallback in loadConfiguration applies.
		if (!this.includeHidden){
			Element incHidden = document.createElement(StringDecoder.getString(""));
			incHidden.appendChild(document.createTextNode(this.includeHidden+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(incHidden);
		}

		if (this.forceRestart){
			Element forceRestart = document.createElement(StringDecoder.getString(""));
			forceRestart.appendChild(document.createTextNode(this.forceRestart+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(forceRestart);			
		}

		if (this.certificateCheck){
			Element certificateCheck = document.createElement(StringDecoder.getString(""));
			certificateCheck.appendChild(document.createTextNode(this.certificateCheck+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(certificateCheck);			
		}

		// Written only when it differs from 30, which is also the fallback when the element is
		// read.
		if (this.retryCount != 30){
			Element retryCount = document.createElement(StringDecoder.getString(""));
			retryCount.appendChild(document.createTextNode(this.retryCount+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(retryCount);	
		}
		
		// Only positive codes are written, so a code such as -1 is dropped on save and reads back
		// as the fallback 0.
		if (this.statusCode > 0){
			Element statusCode = document.createElement(StringDecoder.getString(""));
			statusCode.appendChild(document.createTextNode(this.statusCode+EMPTY_VALUE));
			docEle.appendChild(extraPadding(3));
			docEle.appendChild(statusCode);	
		}
				
		// The secret key is written last, in encoded form
		Element secretKey = document.createElement(StringDecoder.getString(""));
		// A null or empty key becomes an empty element; any other key is stored as the output of
		// CommonUtil.padAndEncode with 8, which loadConfiguration passes to trimCharsFromEnds when
		// it is over 16 characters.
		if (this.secretKey == null || this.secretKey.length() == 0){
			secretKey.appendChild(document.createTextNode(EMPTY_VALUE));
		}
		else{
			secretKey.appendChild(document.createTextNode(CommonUtil.padAndEncode(this.secretKey, 8)));
		}
		docEle.appendChild(extraPadding(3));
		docEle.appendChild(secretKey);
		
		docEle.appendChild(extraPadding(0));

		// The XmlWriter encoding setting is static, so it is captured here, cleared to EMPTY_VALUE
		// for this write and dealt with again afterwards.
		String originalOption = XmlWriter.getEncoding();
		XmlWriter.setEncoding(EMPTY_VALUE);

		// If the first save reports failure, one further attempt is made; makeAccessible is
		// applied to the file whatever the outcome.
		if (!saveDocumentWithBackup(cfgFile.getAbsolutePath(), true)) {
			saveDocumentWithBackup(cfgFile.getAbsolutePath() + EMPTY_VALUE, true);
		}
		DataDirManager.getInstance().makeAccessible(cfgFile);

		// A setting is put back only when one was present before, and a null or empty prior value
		// leaves it at EMPTY_VALUE. The value put back is a StringDecoder constant rather than
		// originalOption itself.
		if (null != originalOption && originalOption.length() > 0){
			XmlWriter.setEncoding(StringDecoder.getString(""));  // A key was set before, so set one again.
		}

		// Runs last so the system properties match what was just saved; passing true makes a blank
		// user name clear them instead of leaving earlier values behind.
		this.applySystemProperties(true);		
	}

	public void setUseSsl(boolean useSsl) {

		this.useSsl = useSsl;
	}

	public boolean getNotifyOnError() {

		return notifyOnError;
	}

	public boolean getCleanupEnabled() {

		return cleanupEnabled;
	}

	public void setFailCount(int failCount) {

		this.failCount = failCount;
	}

	public boolean getCertificateCheck(){
		
		return this.certificateCheck;
	}
	
	public boolean getUseSsl() {

		return useSsl;
	}

	public void setMachineId(String machineId) {

		this.machineId = machineId;
	}

	public void setAutoUpdate(boolean autoUpdate) {

		this.autoUpdate = autoUpdate;
	}
	
	public boolean getCompressionEnabled(){
		
		return this.compressionEnabled;
	}
	
	public void requestShutdown() {

		// Changes only the in-memory flag; it reaches the file only if saveConfiguration runs
		// afterwards, which always writes this element.
		shutdownRequested = true;		
	}
	
	public void setStrictMode(boolean strictMode) {
		
		this.strictMode = strictMode;
	}

	public String getDescription() {

		return description;
	}

	public boolean getShutdownRequested() {

		return shutdownRequested;
	}

	public void setLicenseKey(String li) {
		
		this.licenseKey = li;
	}

	public int getBatchSize() {

		return this.batchSize;
	}
	
	/**
	 * If a user name is available, sets it and the password as system properties.
	 * Otherwise clears those properties when whenAvailable is true.
	 */
	public void applySystemProperties(boolean whenAvailable) {
		
		// The user name and the password are each copied into two system properties; a user name
		// made only of spaces counts as missing.
		if (this.userName != null && this.userName.trim().length() > 0 ){
			System.setProperty(StringDecoder.getString(""), this.userName);
			System.setProperty(StringDecoder.getString(""), this.password);
			
			System.setProperty(StringDecoder.getString(""), this.userName);
			System.setProperty(StringDecoder.getString(""), this.password);
		}
		else{
			// When false and there is no user name, any previously set properties are left as they
			// were.
			if (whenAvailable){
				System.setProperty(StringDecoder.getString(""), EMPTY_VALUE);
				System.setProperty(StringDecoder.getString(""), EMPTY_VALUE);
				
				System.setProperty(StringDecoder.getString(""), EMPTY_VALUE);
				System.setProperty(StringDecoder.getString(""), EMPTY_VALUE);
			}
		}
		
	}

	public void setServerPort(int port) {
		
		// Memory only; saveConfiguration always writes serverPort, so the new port persists on the
		// next save.
		serverPort = port;
	}

	public void setAlternateHost(String alternateHost) {
		
		this.alternateHost = alternateHost;
	}

	public boolean getIncludeHidden() {
		
		return includeHidden;
	}	
}
