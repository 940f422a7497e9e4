/*
 * Holds the server's settings in one shared AppConfig object. A private constructor seeds defaults
 * and, for the loading variant, fills the object through ServerConfigStore.load, while getInstance
 * and getInstanceForWeb hand out that single instance. refresh and refreshIfNecessary reload into
 * the same object and saveConfig writes it back, so every holder of the reference sees the current
 * values. Many yes/no options are not fields but bits of the long configFlags, tested and changed
 * through BitUtils, and the separate donate and modifiedFlagsBitmap masks work the same way.
 * Several accessors fill blank values from decoded defaults, branding settings or JVM system
 * properties, and some setters push values into system properties, so call order affects JVM-wide
 * state.
 */
package com.velronia.xeams.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.ProfileInitializer;
import com.velronia.xeams.util.ServerConfigStore;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This singleton class manages all the configuration parameters.
 */

public class AppConfig {

	/**
	 * The one shared instance, created lazily by whichever of getInstance or getInstanceForWeb
	 * runs first; no other code in this class assigns it, so it is never replaced once set.
	 */
	private static AppConfig instance = null;

	/** Bit in the modified flags bitmap for the asynchronous SMTP proxy default */
	private static final short MODIFIED_DEFAULT_ASYNC_PROXY = 1;

	/** Time the configuration was last loaded */
	private long lastRefreshTime;

	/**
	 * Seeds defaults before any loading, so a field that ServerConfigStore.load leaves untouched
	 * keeps the value set here; with loadConfig false the object holds only these defaults plus
	 * the field initializers such as ldapScore 500, authUserMessageThreshold 50 and dnsServer
	 * empty.
	 */
	private AppConfig(boolean loadConfig) {
		freeDiskThreshold = 100;
		incorrectPasswordThreshold = 5;
		preferredUrl = "";
		proxySmtpPort = 25;
		// proxySmtpPort2 starts at -1, while port fields not listed here, such as webServerPort2,
		// keep the int default 0.
		proxySmtpPort2 = -1;
		readNewsId = "";
		smtpProxyIsAsync = true;
		smtpProxyServerEnabled = true;
		startTLSEnabled = false;
		startTLS4ProxyEnabled = false;
		statusEmailNotification = false;
		targetSmtpHost = "";
		targetSmtpPort = 25;
		lastUpdatedTime = 0L;
		// The capacity of 10 only sizes the backing array; the list can grow past it, and
		// setPopFetchList may replace it entirely.
		popFetchList = new ArrayList<>(10);
		if (loadConfig) {
			// A failed load is fatal for the loading constructor: a decoded message is printed to
			// stderr and the JVM exits with status 0, so the caller of getInstance does not get
			// the object back in that case.
			if (!new ServerConfigStore().load(this)) {
				System.err.println(StringDecoder.decode(""));
				System.exit(0);
			}
			// Called for its side effect of setting a system property when its marker file exists;
			// the boolean it returns is ignored here.
			isDev();
			// Stamped after a successful load, so refreshIfNecessary reloads only for config files
			// modified after this moment.
			lastRefreshTime = System.currentTimeMillis();
		}
	}

	/**
	 * Static synchronized, and so sharing the class lock with getInstanceForWeb; concurrent first
	 * calls build exactly one instance, and whichever method runs first decides whether that
	 * instance was loaded from the store.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig(true);
		}
		return instance;
	}

	/**
	 * Builds the instance without loading and marks it as using the database for persistence; if
	 * getInstance already created the instance, it is returned as is and dbUsedForPersistence
	 * keeps whatever value it had.
	 */
	public static synchronized AppConfig getInstanceForWeb() {
		if (instance == null) {
			instance = new AppConfig(false);
			instance.dbUsedForPersistence = true;
		}
		return instance;
	}

	/**
	 * Loads into this same object rather than a new one, so references obtained earlier see the
	 * new values. On failure it returns false and leaves lastRefreshTime unchanged, which lets the
	 * next refreshIfNecessary call try the reload again.
	 */
	public boolean refresh() {
		if (!new ServerConfigStore().load(this)) {
			return false;
		}
		lastRefreshTime = System.currentTimeMillis();
		return true;
	}

	public boolean refreshIfNecessary() {
		long lastModified;
		// File.lastModified returns 0 for a missing file, so once lastRefreshTime is positive a
		// missing config file never triggers a reload. Example: a file stamped 1,000 ms after
		// lastRefreshTime produces one log entry with the formatted date and one call to refresh,
		// whose result is returned.
		if ((lastModified = new ServerConfigStore().getConfigFile().lastModified()) > lastRefreshTime) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + TGlob.formatDate(lastModified));
			return refresh();
		}
		return false;
	}

	/**
	 * Hands this object to ServerConfigStore.save and passes its success flag back;
	 * modifiedDefaults calls this itself when it changes a value.
	 */
	public boolean saveConfig() {
		return new ServerConfigStore().save(this);
	}

	// Server Type Options
	public static final int ST_STAND_ALONE = 1;
	public static final int ST_FIREWALL = 2;
	public static final int ST_HYBRID = 3;
	/**
	 * Expected to hold ST_STAND_ALONE (1), ST_FIREWALL (2) or ST_HYBRID (3), but setServerType
	 * accepts any int and the field is 0 until something sets it.
	 */
	private int serverType;

	public int getServerType() {
		return serverType;
	}

	/**
	 * Maps 1, 2 and 3 to decoded labels; every other value, including the unset 0, gives the empty
	 * string.
	 */
	public String getServerTypeString() {
		if (serverType == AppConfig.ST_STAND_ALONE) {
			return StringDecoder.decode("");
		} else if (serverType == AppConfig.ST_FIREWALL) {
			return StringDecoder.decode("");
		} else if (serverType == AppConfig.ST_HYBRID) {
			return StringDecoder.decode("");
		}
		return "";

	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	/**
	 * Separate from configFlags; it records which one-time default changes modifiedDefaults has
	 * already applied, so each is applied once per stored configuration.
	 */
	private long modifiedFlagsBitmap;

	public long getModifiedFlagsBitmap() {
		return modifiedFlagsBitmap;
	}

	public void setModifiedFlagsBitmap(long modifiedFlagsBitmap) {
		this.modifiedFlagsBitmap = modifiedFlagsBitmap;
	}

	// Applies a changed default once and records it in the modified flags bitmap
	public void modifiedDefaults() {
		boolean changed = false;
		// Example: with the bitmap at 0 the bit-0 test fails, so smtpProxyIsAsync becomes true,
		// the bitmap becomes 1 and changed is set; a later call finds bit 0 set and does nothing.
		if ((modifiedFlagsBitmap & MODIFIED_DEFAULT_ASYNC_PROXY) != MODIFIED_DEFAULT_ASYNC_PROXY) {
			smtpProxyIsAsync = true;
			modifiedFlagsBitmap |= MODIFIED_DEFAULT_ASYNC_PROXY;
			changed = true;
		}
		// Saving only when something changed keeps repeated calls from rewriting the configuration
		// each time.
		if (changed) {
			saveConfig();
		}
	}

	/****************************************************************************
	 * Fields for Report
	 ***************************************************************************/
	private String spamSubject;
	public String getSpamSubject() {
		return spamSubject;
	}
	/**
	 * Null, empty and whitespace-only input is replaced by a decoded default subject; any other
	 * value is stored as given, without trimming.
	 */
	public void setSpamSubject(String spamSubject) {
		if (spamSubject == null || spamSubject.trim().length() == 0) {
			spamSubject = StringDecoder.decode("");
		}
		this.spamSubject = spamSubject;
	}


	private String possibleSpamSubject;
	public String getPossibleSpamSubject() {
		return possibleSpamSubject;
	}
	/**
	 * Unlike the spam and good subjects, blank input becomes the empty string rather than a
	 * default, so null and whitespace-only values are both stored as "".
	 */
	public void setPossibleSpamSubject(String possibleSpamSubject) {
		if (possibleSpamSubject == null || possibleSpamSubject.trim().length() == 0) {
			possibleSpamSubject = "";
		}
		this.possibleSpamSubject = possibleSpamSubject;
	}

	private String goodSubject;
	public String getGoodSubject() {
		return goodSubject;
	}
	/**
	 * Same rule as setSpamSubject: blank input is replaced by a decoded default, other input is
	 * kept untrimmed.
	 */
	public void setGoodSubject(String goodSubject) {
		if (goodSubject == null || goodSubject.trim().length() == 0) {
			goodSubject = StringDecoder.decode("");
		}
		this.goodSubject = goodSubject;
	}

	private int numDaysToDisplayMessagesWithoutSearch;
	public int getNumDaysToDisplayMessagesWithoutSearch() {
		return numDaysToDisplayMessagesWithoutSearch;
	}
	public void setNumDaysToDisplayMessagesWithoutSearch(int numDaysToDisplayMessagesWithoutSearch) {
		this.numDaysToDisplayMessagesWithoutSearch = numDaysToDisplayMessagesWithoutSearch;
	}


	private int numDaysToHoldJunkMessages;
	public int getNumDaysToHoldJunkMessages() {
		return numDaysToHoldJunkMessages;
	}
	public void setNumDaysToHoldJunkMessages(int numDaysToHoldJunkMessages) {
		this.numDaysToHoldJunkMessages = numDaysToHoldJunkMessages;
	}

	private int numDaysToHoldGoodMessages;
	public int getNumDaysToHoldGoodMessages() {
		return numDaysToHoldGoodMessages;
	}
	public void setNumDaysToHoldGoodMessages(int numDaysToHoldGoodMessages) {
		this.numDaysToHoldGoodMessages = numDaysToHoldGoodMessages;
	}

	private int numDaysToHoldPossibleJunk;
	public int getNumDaysToHoldPossibleJunk() {
		return numDaysToHoldPossibleJunk;
	}
	public void setNumDaysToHoldPossibleJunk(int numDaysToHoldPossibleJunk) {
		this.numDaysToHoldPossibleJunk = numDaysToHoldPossibleJunk;
	}

	private int junkRepositoryThreshold;
	public int getJunkRepositoryThreshold() {
		return junkRepositoryThreshold;
	}
	public void setJunkRepositoryThreshold(int junkRepositoryThreshold) {
		this.junkRepositoryThreshold = junkRepositoryThreshold;
	}

	private int independentRepository;
	public int getIndependentRepository() {
		return independentRepository;
	}
	public void setIndependentRepository(int independentRepository) {
		this.independentRepository = independentRepository;
	}

	private int maxScoreForReports;
	public int getMaxScoreForReports() {
		return maxScoreForReports;
	}
	public void setMaxScoreForReports(int maxScoreForReports) {
		this.maxScoreForReports = maxScoreForReports;
	}

	private boolean watchdogEnabled;
	public boolean isWatchdogEnabled() {
		return watchdogEnabled;
	}
	public void setWatchdogEnabled(boolean watchdogEnabled) {
		this.watchdogEnabled = watchdogEnabled;
	}

	private boolean includeRecipientInLiveUpdate;


	public boolean isIncludeRecipientInLiveUpdate() {
		return includeRecipientInLiveUpdate;
	}
	public void setIncludeRecipientInLiveUpdate(boolean includeRecipientInLiveUpdate) {
		this.includeRecipientInLiveUpdate = includeRecipientInLiveUpdate;
	}

	private boolean drvEnabledOnPort2525ForExchange;

	public boolean isDrvEnabledOnPort2525ForExchange() {
		return drvEnabledOnPort2525ForExchange;
	}
	public void setDrvEnabledOnPort2525ForExchange(boolean drvEnabledOnPort2525ForExchange) {
		this.drvEnabledOnPort2525ForExchange = drvEnabledOnPort2525ForExchange;
	}

	/* Other fields */
	private String readReceiptSubject;

	public String getReadReceiptSubject() {
		return readReceiptSubject;
	}
	public void setReadReceiptSubject(String readReceiptSubject) {
		this.readReceiptSubject = readReceiptSubject;
	}

	// Admin Email
	private String adminEmail;
	public String getAdminEmail() {
		return adminEmail;
	}
	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	/**
	 * Splits adminEmail as comma-separated text through TGlob.csvToList; getAdminEmailFirst
	 * returns only the first entry instead.
	 */
	public List<String> getAdminEmails() {
		return TGlob.csvToList(getAdminEmail());
	}

	public String getAdminEmailFirst() {
		if (adminEmail == null) {
			return null;
		}
		TokenHolder list;
		// The split happens only when a comma appears after the first character. Example:
		// "first,second" yields "first", while ",first" (comma at index 0) or a value without
		// commas comes back whole; if tokenizing gives no items, the whole string is returned too.
		if (adminEmail.indexOf(',') > 0 && (list = new TokenHolder(adminEmail, ',', false)).size() > 0) {
			return list.getItem(0);
		}
		return adminEmail;
	}

	private String donationEmail;
	public String getDonationEmail() {
		// The fallback is rebuilt on every call from a decoded prefix and the branding domain name
		// and is not stored, so the field stays blank until a value is set.
		if (donationEmail == null || donationEmail.trim().length() == 0) {
			return StringDecoder.decode("") + BrandingSettings.getInstance().getDomainName();
		}
		return donationEmail;
	}
	public void setDonationEmail(String donationEmail) {
		this.donationEmail = donationEmail;
	}

	private boolean xeamsAdEnabled;
	public boolean isXeamsAdEnabled() {
		return xeamsAdEnabled;
	}
	public void setXeamsAdEnabled(boolean xeamsAdEnabled) {
		this.xeamsAdEnabled = xeamsAdEnabled;
	}

	private long lastAskedForXeamsAd;

	public long getLastAskedForXeamsAd() {
		return lastAskedForXeamsAd;
	}
	public void setLastAskedForXeamsAd(long lastAskedForXeamsAd) {
		this.lastAskedForXeamsAd = lastAskedForXeamsAd;
	}
	// Falls back to 30 days ago when the value is missing or not a number
	public void setLastAskedForXeamsAd(String lastAskedForXeamsAd) {
		// Both the null/empty case and the unparseable case store the current time minus
		// 2,592,000,000 ms, which is 30 × 24 × 3,600 × 1,000; any parsed number, including zero or
		// a negative one, is stored unchanged.
		if (lastAskedForXeamsAd != null && !lastAskedForXeamsAd.isEmpty()) {
			try {
				this.lastAskedForXeamsAd = Long.parseLong(lastAskedForXeamsAd);
				return;
			} catch (Exception e) {
				this.lastAskedForXeamsAd = System.currentTimeMillis() - 2592000000L;
				return;
			}
		}
		this.lastAskedForXeamsAd = System.currentTimeMillis() - 2592000000L;
	}

	private String machineDomainName;

	public String getMachineDomainName() {
		// Null, empty or whitespace-only values fall back to the branding domain name on each
		// read; the field itself is not changed.
		if (machineDomainName == null || machineDomainName.trim().length() == 0) {
			return BrandingSettings.getInstance().getDomainName();
		}
		return machineDomainName;
	}
	public void setMachineDomainName(String machineDomainName) {
		this.machineDomainName = machineDomainName;
	}

	// CSRF Filter
	private int csrfFilteringDisabled;
	public static final int PROG_XEAMS = 1;
	public static final int PROG_POP_XEAMS = 2;
	public static final int PROG_WEB_XEAMS = 3;
	public static final int PROG_CONTROL_PANEL = 4;
	public static final int PROG_WEB_SITE = 5;
	public static final int PROF_SM_STARTER = 6;
	/**
	 * Mutable static shared by the whole JVM; it stays -1 until some caller assigns one of the
	 * program codes 1 to 6 declared above.
	 */
	public static int CURRENT_PROG = -1;

	public int getCsrfFilteringDisabled() {
		return csrfFilteringDisabled;
	}
	public void setCsrfFilteringDisabled(int csrfFilteringDisabled) {
		this.csrfFilteringDisabled = csrfFilteringDisabled;
	}

	/**
	 * Returns true only when the stored value equals PROG_POP_XEAMS (2); 0, 1, 3 and every other
	 * value give false.
	 */
	public boolean isCsrfFilteringEnabled() {
		if (csrfFilteringDisabled == PROG_POP_XEAMS) {
			return true;
		}
		return false;
	}

	private int lastBuildForNewFeatureConfig;
	private boolean logConsoleStatements;
	private boolean replaceNullsWithSpaceBeforeParsing;
	/**
	 * Setting this to true through setChore also constructs a ProfileInitializer.
	 */
	private boolean chore;

	/**
	 * Each CFLAG_* constant in this class is a distinct power of two, together covering bits 0 to
	 * 29 of configFlags, so any set of options can share one long without collisions; the short
	 * and int constants are all positive and widen to long unchanged.
	 */
	public static final short CFLAG_SNOOZE_FIXUP_ALERTS = 1;
	public static final short CFLAG_AUTH_CRAM_MD5_IS_DISABLED = 4;
	public static final short CFLAG_DENY_EMAIL_IF_LIMIT_REACHED_4_AUTH = 4096;
	public static final int CFLAG_WATCH_DOG_SERVICE_ENABLED = 131072;
	public static final int CFLAG_WATCH_DOG_SMTP = 262144;
	public static final int CFLAG_WATCH_DOG_WEB = 524288;
	public static final int CFLAG_WATCHDOG_BOUNDARY_ALERT = 1048576;
	public static final int CFLAG_AUTO_CREATE_USERS = 536870912;
	public static final int CFLAG_FOR_FUTURE = 67108864;
	public static final int CFLAG_REJECT_NON_COMPLIANT_CRLF = 268435456;
	public static final int CFLAG_NDR_TO_ADMIN = 4194304;
	public static final int CFLAG_ENABLE_OUTBOUND_TLS_REPORT = 16777216;
	public static final int CFLAG_MULTITHREADED_OUTBOUND_EMAILS = 2097152;
	public static final int CFLAG_MTA_STS_DISABLED = 8388608;
	public static final int CFLAG_GENERATE_NDR_FOR_OUTBOUND_SPAM = 33554432;
	public static final int CFLAG_FIRST_LOGIN_ALERT = 134217728;
	public static final int CFLAG_TFA_MANDATORY = 65536;
	public static final int CFLAG_TREAT_DOTS_AS_TEMPORARY = 8192;

	public static final short CFLAG_FORCE_HTTPS = 8;
	public static final short CFLAG_SANDBOX_MESSAGE_WHEN_VIEWING = 64;
	public static final short CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES = 32;
	public static final short CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED = 16;
	public static final short CFLAG_DONT_SEND_OBE_THRU_SLAVES = 2048;
	public static final short CFLAG_MONTHLY_SUBSCRIPTION = 128;
	public static final short CFLAG_AUTO_RENEW_SUBS = 256;

	private int prQueueAlert;

	/**
	 * One long bitmap behind all CFLAG_* options. With value 0 every named bit is clear, which for
	 * the *_DISABLED bits and the skip-plain-text bit means the related feature reports as
	 * enabled.
	 */
	private long configFlags;

	private int imapPort;

	private int pop3Port;

	private int port;

	private int webServerPort;
	private int secureWebServerPort;

	/**
	 * Defaults to 25 from the constructor, like targetSmtpPort.
	 */
	private int proxySmtpPort;

	private String smtpProxyBindIP;

	/**
	 * Defaults to -1 from the constructor.
	 */
	private int proxySmtpPort2;

	private int webServerPort2;

	/**
	 * Defaults to true from the constructor; startTLSEnabled and startTLS4ProxyEnabled default to
	 * false.
	 */
	private boolean smtpProxyServerEnabled;

	private boolean startTLSEnabled;

	private boolean startTLS4ProxyEnabled;

	private String smtpSignature;

	private String targetSmtpHost;

	private int targetSmtpPort;

	private boolean allowSmtpAuthOnPrimary;

	private boolean allowSmtpAuthOnSecondary;

	private String smtpPassword;

	private String smtpHeloCommand;

	private String smtpHost;

	private String smtpUser;

	private boolean smtpAuthRequired;

	private boolean rewriteEmailBeforeSending;

	private boolean rejectEmailsForInvalidUsers;

	private boolean replaceExistingLocalUserWhenAddingAdUser;

	private boolean ndrOnlyForOutboundEmails;

	private boolean ndrIncludeBodyEnabled;

	private boolean tomcatStartedOnSecurePort = false;

	public boolean isTomcatStartedOnSecurePort() {
		return tomcatStartedOnSecurePort;
	}
	public void setTomcatStartedOnSecurePort(boolean tomcatStartedOnSecurePort) {
		this.tomcatStartedOnSecurePort = tomcatStartedOnSecurePort;
	}

	public int getProxySmtpPort2() {
		return proxySmtpPort2;
	}

	public int getImapPort() {
		return imapPort;
	}

	public int getPop3Port() {
		return pop3Port;
	}

	public int getPort() {
		return port;
	}

	public int getWebServerPort() {
		return webServerPort;
	}

	public int getWebServerPort2() {
		return webServerPort2;
	}

	public int getSecureWebServerPort() {
		return secureWebServerPort;
	}

	public boolean isSmtpProxyServerEnabled() {
		return smtpProxyServerEnabled;
	}

	public void setSmtpProxyServerEnabled(boolean smtpProxyServerEnabled) {
		this.smtpProxyServerEnabled = smtpProxyServerEnabled;
	}

	public String getTargetSmtpHost() {
		return targetSmtpHost;
	}

	public void setTargetSmtpHost(String targetSmtpHost) {
		this.targetSmtpHost = targetSmtpHost;
	}

	/**
	 * Returns the first entry of a multi-host value. A comma after index 0 is checked before a
	 * vertical bar, so a value holding both takes the comma branch; either branch tokenizes with
	 * TokenHolder and returns item 0. Null gives the empty string, and a single host, or one whose
	 * separator is only at index 0, comes back unchanged.
	 */
	public String getTargetSmtpHostFirstPref() {
		String str;
		if ((str = getTargetSmtpHost()) == null) {
			return "";
		}
		if (str.indexOf(',') > 0) {
			TokenHolder dl = new TokenHolder(str, "");
			return dl.getItem(0);
		}
		if (str.indexOf('|') > 0) {
			TokenHolder dl = new TokenHolder(str, "");
			return dl.getItem(0);
		}
		return str;
	}

	public int getTargetSmtpPort() {
		return targetSmtpPort;
	}

	public void setTargetSmtpPort(int targetSmtpPort) {
		this.targetSmtpPort = targetSmtpPort;
	}

	public int getProxySmtpPort() {
		return proxySmtpPort;
	}

	public String getSmtpSignature() {
		return smtpSignature;
	}

	public void setSmtpSignature(String smtpSignature) {
		this.smtpSignature = smtpSignature;
	}

	public boolean isStartTLSEnabled() {
		return startTLSEnabled;
	}

	public void setStartTLSEnabled(boolean startTLSEnabled) {
		this.startTLSEnabled = startTLSEnabled;
	}

	public boolean isStartTLS4ProxyEnabled() {
		return startTLS4ProxyEnabled;
	}

	public void setStartTLS4ProxyEnabled(boolean startTLS4ProxyEnabled) {
		this.startTLS4ProxyEnabled = startTLS4ProxyEnabled;
	}

	public boolean isAllowSmtpAuthOnPrimary() {
		return allowSmtpAuthOnPrimary;
	}

	public void setAllowSmtpAuthOnPrimary(boolean allowSmtpAuthOnPrimary) {
		this.allowSmtpAuthOnPrimary = allowSmtpAuthOnPrimary;
	}

	public boolean isAllowSmtpAuthOnSecondary() {
		return allowSmtpAuthOnSecondary;
	}

	public void setAllowSmtpAuthOnSecondary(boolean allowSmtpAuthOnSecondary) {
		this.allowSmtpAuthOnSecondary = allowSmtpAuthOnSecondary;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getSmtpHeloCommand() {
		// When the field is blank and a system property named by a decoded string is non-empty,
		// that value is copied into the field; after that the field is returned even if the
		// property later changes.
		if (System.getProperty(StringDecoder.decode(""), "").length() > 0
				&& (smtpHeloCommand == null || smtpHeloCommand.trim().length() == 0)) {
			smtpHeloCommand = System.getProperty(StringDecoder.decode(""));
		}
		return smtpHeloCommand;
	}

	public void setSmtpHeloCommand(String smtpHeloCommand) {
		// A non-empty value is also published as a system property; null or empty leaves that
		// property as it was while still replacing the field.
		if (smtpHeloCommand != null && smtpHeloCommand.length() > 0) {
			System.setProperty(StringDecoder.decode(""), smtpHeloCommand);
		}
		this.smtpHeloCommand = smtpHeloCommand;
	}

	/**
	 * setSmtpHost turns null and "" into "", but whitespace-only input is stored as given; this
	 * getter still reports such a value as "".
	 */
	public String getSmtpHost() {
		if (smtpHost != null && smtpHost.trim().length() != 0) {
			return smtpHost;
		}
		return "";
	}

	public void setSmtpHost(String smtpHost) {
		if (smtpHost != null && !smtpHost.equals("")) {
			this.smtpHost = smtpHost;
			return;
		}
		this.smtpHost = "";
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public boolean isSmtpAuthRequired() {
		return smtpAuthRequired;
	}

	public void setSmtpAuthRequired(boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}

	public boolean isRewriteEmailBeforeSending() {
		return rewriteEmailBeforeSending;
	}

	public void setRewriteEmailBeforeSending(boolean rewriteEmailBeforeSending) {
		this.rewriteEmailBeforeSending = rewriteEmailBeforeSending;
	}

	public boolean isRejectEmailsForInvalidUsers() {
		return rejectEmailsForInvalidUsers;
	}

	public void setRejectEmailsForInvalidUsers(boolean rejectEmailsForInvalidUsers) {
		this.rejectEmailsForInvalidUsers = rejectEmailsForInvalidUsers;
	}

	public boolean isReplaceExistingLocalUserWhenAddingAdUser() {
		return replaceExistingLocalUserWhenAddingAdUser;
	}

	public void setReplaceExistingLocalUserWhenAddingAdUser(boolean replaceExistingLocalUserWhenAddingAdUser) {
		this.replaceExistingLocalUserWhenAddingAdUser = replaceExistingLocalUserWhenAddingAdUser;
	}

	public boolean isNdrOnlyForOutboundEmails() {
		return ndrOnlyForOutboundEmails;
	}

	public void setNdrOnlyForOutboundEmails(boolean ndrOnlyForOutboundEmails) {
		this.ndrOnlyForOutboundEmails = ndrOnlyForOutboundEmails;
	}

	public boolean isNDRIncludeBodyEnabled() {
		return ndrIncludeBodyEnabled;
	}

	public void setNDRIncludeBodyEnabled(boolean ndrIncludeBodyEnabled) {
		this.ndrIncludeBodyEnabled = ndrIncludeBodyEnabled;
	}

	private String synaManHost;

	public String getSynaManHost() {
		return synaManHost;
	}

	public boolean isSynaManEnabled() {
		// Enabled means only that synaManHost has at least one non-whitespace character; nothing
		// is contacted.
		if (synaManHost != null && !synaManHost.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	public String getSynaManPlug() {
		// Returns a decoded value, or the empty string when a system-property check matches a
		// decoded string.
		String plug = StringDecoder.decode("");
		if (System.getProperty("", "").equals(StringDecoder.decode(""))) {
			return "";
		}
		return plug;
	}

	private int slaveReloadBitmap;

	public int getSlaveReloadBitmap() {
		return slaveReloadBitmap;
	}

	// -1 selects every bit
	public void setSlaveReloadBitmap(int slaveReloadBitmap) {
		// The stored value is Integer.MAX_VALUE, bits 0 through 30, rather than -1, so the bitmap
		// stays non-negative.
		if (slaveReloadBitmap == -1) {
			slaveReloadBitmap = Integer.MAX_VALUE;
		}
		this.slaveReloadBitmap = slaveReloadBitmap;
	}

	/**
	 * getCd and setCd read and write configRevision; getLad and setLad below do the same for
	 * lastAdCheck.
	 */
	public long getCd() {
		return configRevision;
	}

	public void setCd(long cd) {
		this.configRevision = cd;
	}

	public long getLad() {
		return lastAdCheck;
	}

	public void setLad(long lad) {
		this.lastAdCheck = lad;
	}

	private long configRevision;

	private long lastAdCheck;

	private boolean honeyPot;

	public boolean isHoneyPot() {
		return honeyPot;
	}
	public void setHoneyPot(boolean honeyPot) {
		this.honeyPot = honeyPot;
	}

	public static String getStartTimeAsString() {
		return TGlob.formatDate(SERVER_START_TIME);
	}

	/**
	 * Set once when the class is initialized, so it marks class-load time rather than the moment
	 * getInstance ran; being public and non-final, any code can overwrite it.
	 */
	public static long SERVER_START_TIME = System.currentTimeMillis();

	private boolean verifyWithExchange;

	public boolean isVerifyWithExchange() {
		return verifyWithExchange;
	}

	public void setVerifyWithExchange(boolean verifyWithExchange) {
		this.verifyWithExchange = verifyWithExchange;
	}

	private String rmiBindingHost;

	public String getRmiBindingHost() {
		return rmiBindingHost;
	}

	public void setRmiBindingHost(String rmiBindingHost) {
		this.rmiBindingHost = rmiBindingHost;
	}

	private int maxRecipientsPerConnection;

	private int smtpRetryCount;

	private int smtpRetryInterval;

	private boolean clusteringEnabledOld;

	private boolean autoSyncAssociatedEmailsFromAD;

	private boolean clusterMasterOld;

	private int rmiMasterPort;

	private int rmiSlavePort;

	private int rmiLookupPort;

	public boolean isClusteringEnabledOld() {
		return clusteringEnabledOld;
	}

	public void setClusteringEnabledOld(boolean clusteringEnabledOld) {
		this.clusteringEnabledOld = clusteringEnabledOld;
	}

	public boolean isClusterMasterOld() {
		return clusterMasterOld;
	}

	public void setClusterMasterOld(boolean clusterMasterOld) {
		this.clusterMasterOld = clusterMasterOld;
	}

	/**
	 * The master and slave checks exclude each other: both need clusteringEnabledOld, and
	 * clusterMasterOld chooses which one is true; with clustering off both return false.
	 */
	public boolean isClusterMasterEnabledOld() {
		if (clusteringEnabledOld && clusterMasterOld) {
			return true;
		}
		return false;
	}

	public boolean isClusterSlaveEnabledOld() {
		if (clusteringEnabledOld && !clusterMasterOld) {
			return true;
		}
		return false;
	}

	public int getRmiMasterPort() {
		return rmiMasterPort;
	}

	public void setRmiMasterPort(int rmiMasterPort) {
		this.rmiMasterPort = rmiMasterPort;
	}

	public int getRmiSlavePort() {
		return rmiSlavePort;
	}

	public void setRmiSlavePort(int rmiSlavePort) {
		this.rmiSlavePort = rmiSlavePort;
	}

	public int getRmiLookupPort() {
		return rmiLookupPort;
	}

	public void setRmiLookupPort(int rmiLookupPort) {
		this.rmiLookupPort = rmiLookupPort;
	}

	public void setSynaManHost(String synaManHost) {
		this.synaManHost = synaManHost;
	}

	private int maxEmailSize;

	public int getMaxEmailSize() {
		return maxEmailSize;
	}
	public void setMaxEmailSize(int maxEmailSize) {
		this.maxEmailSize = maxEmailSize;
	}

	private String userId;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	private String password;
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	private String dbUrl;
	public String getDbUrl() {
		return dbUrl;
	}
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	private String jdbcClassName;
	public String getJdbcClassName() {
		return jdbcClassName;
	}
	public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	/**
	 * Forced to true by getInstanceForWeb when it creates the instance; otherwise it holds
	 * whatever the store loaded or a caller set.
	 */
	private boolean dbUsedForPersistence;
	public boolean isDbUsedForPersistence() {
		return dbUsedForPersistence;
	}
	public void setDbUsedForPersistence(boolean dbUsedForPersistence) {
		this.dbUsedForPersistence = dbUsedForPersistence;
	}

	private String catchAllRecipient;

	public String getCatchAllRecipient() {
		return catchAllRecipient;
	}
	public void setCatchAllRecipient(String catchAllRecipient) {
		// Null becomes the empty string, so after any set the getter does not return null;
		// whitespace is kept.
		if (catchAllRecipient == null) {
			catchAllRecipient = "";
		}
		this.catchAllRecipient = catchAllRecipient;
	}

	private boolean allowTempEmailsWithPlusSign;

	public boolean isAllowTempEmailsWithPlusSign() {
		return allowTempEmailsWithPlusSign;
	}
	public void setAllowTempEmailsWithPlusSign(boolean allowTempEmailsWithPlusSign) {
		this.allowTempEmailsWithPlusSign = allowTempEmailsWithPlusSign;
	}

	private int viewMessageRecPerPage;

	public int getViewMessageRecPerPage() {
		return viewMessageRecPerPage;
	}
	public void setViewMessageRecPerPage(int viewMessageRecPerPage) {
		this.viewMessageRecPerPage = viewMessageRecPerPage;
	}

	private String preferredUrl;

	public String getPreferredUrl() {
		return preferredUrl;
	}
	public void setPreferredUrl(String preferredUrl) {
		this.preferredUrl = preferredUrl;
	}

	// Builds a URL from the local host and web port when no valid preferred URL is set
	public String getPreferredUrlNeverBlank() {
		// The preferred URL is used only when non-empty and accepted by TGlob.isValidUrl;
		// otherwise a positive secure web port takes priority over the plain web port.
		if (preferredUrl != null && preferredUrl.length() > 0 && TGlob.isValidUrl(preferredUrl)) {
			return preferredUrl;
		}
		if (secureWebServerPort > 0) {
			// The fallback joins a decoded prefix, the local host name at call time and the port.
			// Example: secureWebServerPort 443 and webServerPort 80 give the 443 form;
			// secureWebServerPort 0 gives the 80 form.
			return StringDecoder.decode("") + NetworkUtils.getLocalHostName() + "" + secureWebServerPort;
		}
		return StringDecoder.decode("") + NetworkUtils.getLocalHostName() + "" + webServerPort;
	}

	/**
	 * Keeps only the protocol, host and any explicit port of getPreferredUrlNeverBlank, then
	 * appends a decoded suffix, so a path or query in the preferred URL is dropped. URL.getPort
	 * returns -1 when no port is written, so the port is added only when present. If parsing
	 * fails, the error is logged and the raw preferredUrl is returned, which may be blank.
	 */
	public String getPreferredUrlWithFrontController() {
		try {
			String preferredUrlNeverBlank = getPreferredUrlNeverBlank();
			URL url = new URL(preferredUrlNeverBlank);
			String result = url.getProtocol() + StringDecoder.decode("") + url.getHost();
			if (url.getPort() > 0) {
				result = result + "" + url.getPort();
			}
			return result + StringDecoder.decode("");
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getPreferredUrl()
					+ StringDecoder.decode("") + e.getMessage());
			return getPreferredUrl();
		}
	}

	private String clamAVHost;
	public String getClamAVHost() {
		return clamAVHost;
	}
	public void setClamAVHost(String clamAVHost) {
		this.clamAVHost = clamAVHost;
	}

	/**
	 * 1-DonateSpam, 2-DonatePossibleSpam, 4-DonateGood
	 */
	private int donate;

	public int getDonate() {
		return donate;
	}
	public void setDonate(int donate) {
		this.donate = donate;
	}

	/**
	 * A value of 0 or below reports false before bit 0 is tested. Example: donate 5 (1 + 4) gives
	 * true here and in isDonateGood, and false in isDonatePossibleSpam.
	 */
	public boolean isDonateSpam() {
		if (donate <= 0) {
			return false;
		}
		if ((donate & 1) == 1) {
			return true;
		}
		return false;
	}
	/**
	 * Turning on ORs in bit 0; turning off XORs it only after isDonateSpam confirms it is set, so
	 * the XOR acts as a clear. Example: 7 becomes 6, and a second clear leaves 6.
	 */
	public void setDonateSpam(boolean donateSpam) {
		if (donateSpam) {
			donate |= 1;
			return;
		}
		if (isDonateSpam()) {
			donate ^= 1;
		}
	}

	public boolean isDonatePossibleSpam() {
		if (donate <= 0) {
			return false;
		}
		if ((donate & 2) == 2) {
			return true;
		}
		return false;
	}
	/**
	 * Same pattern for bit 1 (value 2): 7 becomes 5 when cleared.
	 */
	public void setDonatePossibleSpam(boolean donatePossibleSpam) {
		if (donatePossibleSpam) {
			donate |= 2;
			return;
		}
		if (isDonatePossibleSpam()) {
			donate ^= 2;
		}
	}

	public boolean isDonateGood() {
		if (donate <= 0) {
			return false;
		}
		if ((donate & 4) == 4) {
			return true;
		}
		return false;
	}
	/**
	 * Same pattern for bit 2 (value 4): 7 becomes 3 when cleared.
	 */
	public void setDonateGood(boolean donateGood) {
		if (donateGood) {
			donate |= 4;
			return;
		}
		if (isDonateGood()) {
			donate ^= 4;
		}
	}

	private boolean donationsAccepted;
	public void setDonationsAccepted(boolean donationsAccepted) {
		this.donationsAccepted = donationsAccepted;
	}
	public boolean isDonationsAccepted() {
		return donationsAccepted;
	}

	public static final int CFLAG_ENABLE_READ_RECEIPT = 16384;
	public static final int CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT = 32768;
	public boolean isConvertFromPlainToHtmlForReadReceipt() {
		// Inverted flag: the stored bit means skip, so conversion is on while configFlags is 0;
		// passing true to the setter clears bit 32768 and false sets it.
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT)) {
			return false;
		}
		return true;
	}
	public void setConvertFromPlainToHtmlForReadReceipt(boolean convertFromPlainToHtmlForReadReceipt) {
		if (convertFromPlainToHtmlForReadReceipt) {
			setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT));
		} else {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT));
		}
	}

	public boolean isReadReceiptEnabled() {
		// Read receipts use a positive bit (16384), so they are off while configFlags is 0.
		return BitUtils.hasBits(getConfigFlags(), CFLAG_ENABLE_READ_RECEIPT);
	}
	public void setReadReceiptEnabled(boolean readReceiptEnabled) {
		if (readReceiptEnabled) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_ENABLE_READ_RECEIPT));
		} else {
			setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_ENABLE_READ_RECEIPT));
		}
	}

	/** ASync support for SMTP Proxy */
	private boolean smtpProxyIsAsync;

	/**
	 * smtpProxyIsAsync starts true in the constructor and is forced back to true once by
	 * modifiedDefaults while bit 0 of modifiedFlagsBitmap is clear.
	 */
	public boolean isSmtpProxyIsAsync() {
		return smtpProxyIsAsync;
	}

	/****************************************************************************
	 * Other Settings
	 ***************************************************************************/

	private String watchDogServiceFqdn;
	public void setWatchDogServiceFqdn(String watchDogServiceFqdn) {
		this.watchDogServiceFqdn = watchDogServiceFqdn;
	}
	public String getWatchDogServiceFqdn() {
		return watchDogServiceFqdn;
	}

	private String watchDogServiceNotificationEmail;

	public void setWatchDogServiceNotificationEmail(String watchDogServiceNotificationEmail) {
		this.watchDogServiceNotificationEmail = watchDogServiceNotificationEmail;
	}

	public String getWatchDogServiceNotificationEmail() {
		return watchDogServiceNotificationEmail;
	}

	private String watchDogServiceReportKey;
	public String getWatchDogServiceReportKey() {
		return watchDogServiceReportKey;
	}
	public void setWatchDogServiceReportKey(String watchDogServiceReportKey) {
		this.watchDogServiceReportKey = watchDogServiceReportKey;
	}

	private long watchdogServiceLastUpdate;
	public long getWatchdogServiceLastUpdate() {
		return watchdogServiceLastUpdate;
	}
	public void setWatchdogServiceLastUpdate(long watchdogServiceLastUpdate) {
		this.watchdogServiceLastUpdate = watchdogServiceLastUpdate;
	}

	private String jvmPath;
	public String getJvmPath() {
		return jvmPath;
	}
	public void setJvmPath(String jvmPath) {
		// Blank input is replaced by a decoded default path; other values are stored untrimmed.
		if (jvmPath == null || jvmPath.trim().length() == 0) {
			jvmPath = StringDecoder.decode("");
		}
		this.jvmPath = jvmPath;
	}

	private String vmParams;
	public String getVmParams() {
		// Blank values are normalized to "" and written back, so this getter changes the field;
		// getMaxMemory reads the field directly.
		if (vmParams == null || vmParams.trim().length() == 0) {
			vmParams = "";
		}
		return vmParams;
	}
	public void setVmParams(String vmParams) {
		this.vmParams = vmParams;
	}

	public int getMaxMemory() {
		// Takes the first match of a decoded pattern in vmParams, skips its first four characters
		// and parses the rest as an int. A non-numeric remainder prints a decoded message with
		// vmParams and the parse error to stderr and returns -1.
		String match = RegexUtil.findFirst(vmParams, StringDecoder.decode(""));
		try {
			return Integer.parseInt(match.substring(4));
		} catch (NumberFormatException e) {
			System.err.println(StringDecoder.decode("") + vmParams + StringDecoder.decode("") + e.getMessage());
			return -1;
		}
	}

	private String emailLogFileName;
	public String getEmailLogFileName() {
		// Null reads as the empty string; the field itself stays null.
		if (emailLogFileName == null) {
			return "";
		}
		return emailLogFileName;
	}
	public void setEmailLogFileName(String emailLogFileName) {
		this.emailLogFileName = emailLogFileName;
	}

	private int loggingConfiguration;
	public int getLoggingConfiguration() {
		return loggingConfiguration;
	}
	public void setLoggingConfiguration(int loggingConfiguration) {
		this.loggingConfiguration = loggingConfiguration;

	}

	private String additionalLdapObjects;

	public String getAdditionalLdapObjects() {
		return additionalLdapObjects;
	}
	public void setAdditionalLdapObjects(String additionalLdapObjects) {
		this.additionalLdapObjects = additionalLdapObjects;
	}

	private boolean ldapIntegratedUser;
	public boolean isLdapIntegratedUser() {
		return ldapIntegratedUser;
	}

	public void setLdapIntegratedUser(boolean ldapIntegratedUser) {
		this.ldapIntegratedUser = ldapIntegratedUser;
	}

	public int getLastBuildForNewFeatureConfig() {
		return lastBuildForNewFeatureConfig;
	}
	public void setLastBuildForNewFeatureConfig(int lastBuildForNewFeatureConfig) {
		this.lastBuildForNewFeatureConfig = lastBuildForNewFeatureConfig;
	}

	public boolean isLogConsoleStatements() {
		return logConsoleStatements;
	}
	public void setLogConsoleStatements(boolean logConsoleStatements) {
		this.logConsoleStatements = logConsoleStatements;
	}

	public boolean isReplaceNullsWithSpaceBeforeParsing() {
		return replaceNullsWithSpaceBeforeParsing;
	}
	public void setReplaceNullsWithSpaceBeforeParsing(boolean replaceNullsWithSpaceBeforeParsing) {
		this.replaceNullsWithSpaceBeforeParsing = replaceNullsWithSpaceBeforeParsing;
	}

	private String serialNumber;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isChore() {
		return chore;
	}

	public void setChore(boolean chore) {
		// Each call with true constructs a ProfileInitializer for its side effects before the flag
		// is stored, even if chore was already true; false just stores the flag.
		if (chore) {
			new ProfileInitializer();
		}
		this.chore = chore;
	}

	public static final short CFLAG_STARTTLS_POP3_DISABLED = 512;
	public static final short CFLAG_STARTTLS_IMAP_DISABLED = 1024;

	public boolean isStartTLS4Pop3Enabled() {
		// POP3 and IMAP STARTTLS use disabled bits (512 and 1024), so both read as enabled while
		// configFlags is 0; their setters set the bit for false and clear it for true.
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_STARTTLS_POP3_DISABLED)) {
			return false;
		}
		return true;
	}

	public void setStartTLSForPop3(boolean startTLSForPop3) {
		if (!startTLSForPop3) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_STARTTLS_POP3_DISABLED));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_STARTTLS_POP3_DISABLED));
	}

	public boolean isStartTLS4ImapEnabled() {
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_STARTTLS_IMAP_DISABLED)) {
			return false;
		}
		return true;
	}

	public void setStartTLSForImap(boolean startTLSForImap) {
		if (!startTLSForImap) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_STARTTLS_IMAP_DISABLED));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_STARTTLS_IMAP_DISABLED));
	}

	/****************************************************************************
	 * Fields for LDAP Settings
	 ***************************************************************************/
	private String ldapServerHost;

	public String getLdapServerHost() {
		return ldapServerHost;
	}

	public void setLdapServerHost(String ldapServerHost) {
		this.ldapServerHost = ldapServerHost;
	}

	private boolean ldapLookupRequired;

	public boolean isLdapLookupRequired() {
		return ldapLookupRequired;
	}

	public void setLdapLookupRequired(boolean ldapLookupRequired) {
		this.ldapLookupRequired = ldapLookupRequired;
	}

	private String ldapRootName;

	private String ldapBaseDN;

	private String reportersName;

	public String getReportersName() {
		return reportersName;
	}
	public void setReportersName(String reportersName) {
		// Blank input is replaced by the branding product name followed by a decoded suffix.
		if (reportersName == null || reportersName.trim().length() == 0) {
			reportersName = BrandingSettings.getInstance().getProductName() + StringDecoder.decode("");
		}
		this.reportersName = reportersName;
	}

	private String reportersEmailAddress;

	public String getReportersEmailAddress() {
		return reportersEmailAddress;
	}

	public void setReportersEmailAddress(String reportersEmailAddress) {
		// Null becomes empty, and two decoded values matched case-insensitively are also stored as
		// empty; anything else is stored unchanged and untrimmed.
		if (reportersEmailAddress == null) {
			reportersEmailAddress = "";
		}
		if (reportersEmailAddress.equalsIgnoreCase(StringDecoder.decode(""))
				|| reportersEmailAddress.equalsIgnoreCase(StringDecoder.decode(""))) {
			reportersEmailAddress = "";
		}
		this.reportersEmailAddress = reportersEmailAddress;
	}

	public String getLdapRootName() {
		return ldapRootName;
	}

	public void setLdapRootName(String ldapRootName) {
		this.ldapRootName = ldapRootName;
	}

	public String getLdapBaseDN() {
		return ldapBaseDN;
	}

	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}

	public boolean isLdapUseInSmtpRcptTo() {

		return ldapUseInSmtpRcptTo;
	}

	public void setLdapUseInSmtpRcptTo(boolean ldapUseInSmtpRcptTo) {
		this.ldapUseInSmtpRcptTo = ldapUseInSmtpRcptTo;
	}

	private boolean ldapUseInSmtpRcptTo;

	private String ldapUser;

	public String getLdapUser() {
		return ldapUser;
	}

	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}

	private String encryptedLdapPwd;

	public String getEncryptedLdapPwd() {
		return encryptedLdapPwd;
	}
	public void setEncryptedLdapPwd(String encryptedLdapPwd) {
		this.encryptedLdapPwd = encryptedLdapPwd;
	}

	/**
	 * getLdapPwd and setLdapPwd share encryptedLdapPwd with the encrypted accessors; no encryption
	 * or decryption happens here, so both pairs see the same stored text.
	 */
	public String getLdapPwd() {
		return encryptedLdapPwd;
	}
	public void setLdapPwd(String ldapPwd) {
		this.encryptedLdapPwd = ldapPwd;
	}

	/**
	 * Starts at 500 before the constructor body runs; loading may replace it.
	 */
	private int ldapScore = 500;

	public int getLdapScore() {
		return ldapScore;
	}

	public void setLdapScore(int ldapScore) {
		this.ldapScore = ldapScore;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}

	public void setPop3Port(int pop3Port) {
		this.pop3Port = pop3Port;
	}

	public void setWebServerPort(int webServerPort) {
		this.webServerPort = webServerPort;
	}

	public void setSecureWebServerPort(int secureWebServerPort) {
		this.secureWebServerPort = secureWebServerPort;
	}

	public void setProxySmtpPort(int proxySmtpPort) {
		this.proxySmtpPort = proxySmtpPort;
	}

	public void setProxySmtpPort2(int proxySmtpPort2) {
		this.proxySmtpPort2 = proxySmtpPort2;
	}

	public void setWebServerPort2(int webServerPort2) {
		this.webServerPort2 = webServerPort2;
	}

	public void setSmtpProxyBindIP(String smtpProxyBindIP) {
		this.smtpProxyBindIP = smtpProxyBindIP;
	}
	public String getSmtpProxyBindIP() {
		return smtpProxyBindIP;
	}

	public String getBindingOptionsForSmtpProxy() {
		// Passes the configured bind IP, which stays null until set, to
		// NetworkUtils.getAddressReport.
		return NetworkUtils.getAddressReport(getSmtpProxyBindIP());
	}

	public void setSmtpProxyIsAsync(boolean smtpProxyIsAsync) {
		this.smtpProxyIsAsync = smtpProxyIsAsync;
	}

	private int imapSSLPort;

	public int getImapSSLPort() {
		return imapSSLPort;
	}

	public void setImapSSLPort(int imapSSLPort) {
		this.imapSSLPort = imapSSLPort;
	}

	private int pop3SSLPort;

	public int getPop3SSLPort() {
		return pop3SSLPort;
	}

	public void setPop3SSLPort(int pop3SSLPort) {
		this.pop3SSLPort = pop3SSLPort;
	}

	private String cpuMonitorPath;
	public String getCpuMonitorPath() {
		return cpuMonitorPath;
	}

	public void setCpuMonitorPath(String cpuMonitorPath) {
		this.cpuMonitorPath = cpuMonitorPath;
	}

	private int clamdPort;

	public int getClamdPort() {
		return clamdPort;
	}

	public void setClamdPort(int clamdPort) {
		this.clamdPort = clamdPort;
	}

	private String ntServiceCommand;
	public String getNtServiceCommand() {
		// A blank setting is not stored; each call instead returns either a decoded default or the
		// empty string, depending on a check of a system property named by a decoded string.
		if (ntServiceCommand == null || ntServiceCommand.trim().length() == 0) {
			if (System.getProperty(StringDecoder.decode("")).toLowerCase().indexOf("") >= 0) {
				return StringDecoder.decode("");
			}
			return "";
		}
		return ntServiceCommand;
	}
	public void setNtServiceCommand(String ntServiceCommand) {
		this.ntServiceCommand = ntServiceCommand;
	}

	private long lastUpdatedTime;

	/**
	 * getUced and setUced read and write lastUpdatedTime, which the constructor sets to 0.
	 */
	public long getUced() {
		return lastUpdatedTime;
	}
	public void setUced(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public int getSmtpRetryInterval() {
		return smtpRetryInterval;
	}

	public void setSmtpRetryInterval(int smtpRetryInterval) {
		this.smtpRetryInterval = smtpRetryInterval;
	}

	private boolean statusEmailNotification;

	public boolean isStatusEmailNotification() {
		return statusEmailNotification;
	}

	public void setStatusEmailNotification(boolean statusEmailNotification) {
		this.statusEmailNotification = statusEmailNotification;
	}

	private int proxyNoopInterval;

	public int getProxyNoopInterval() {
		return proxyNoopInterval;
	}

	public void setProxyNoopInterval(int proxyNoopInterval) {
		this.proxyNoopInterval = proxyNoopInterval;
	}

	public boolean isAutoSyncAssociatedEmailsFromAD() {
		return autoSyncAssociatedEmailsFromAD;
	}
	public void setAutoSyncAssociatedEmailsFromAD(
			boolean autoSyncAssociatedEmailsFromAD) {
		this.autoSyncAssociatedEmailsFromAD = autoSyncAssociatedEmailsFromAD;
	}

	public static final short CFLAG_AUTH_PLAIN_IS_DISABLED = 2;

	public int getMaxRecipientsPerConnection() {
		return maxRecipientsPerConnection;
	}

	public void setMaxRecipientsPerConnection(int maxRecipientsPerConnection) {
		this.maxRecipientsPerConnection = maxRecipientsPerConnection;
	}

	private String smtpErrorMessage;

	public String getSmtpErrorMessage() {
		return smtpErrorMessage;
	}

	public void setSmtpErrorMessage(String smtpErrorMessage) {
		// Blank input is replaced by a decoded default message; other values are stored untrimmed.
		if (smtpErrorMessage == null || smtpErrorMessage.trim().length() == 0) {
			smtpErrorMessage = StringDecoder.decode("");
		}
		this.smtpErrorMessage = smtpErrorMessage;
	}
	public int getPrQueueAlert() {
		return prQueueAlert;
	}

	public void setPrQueueAlert(int prQueueAlert) {
		this.prQueueAlert = prQueueAlert;
	}

	private int obQueueAlert;

	public int getObQueueAlert() {
		return obQueueAlert;
	}

	public void setObQueueAlert(int obQueueAlert) {
		this.obQueueAlert = obQueueAlert;
	}

	private String manualReportSender;

	public String getManualReportSender() {
		return manualReportSender;
	}
	public void setManualReportSender(String manualReportSender) {
		this.manualReportSender = manualReportSender;
	}

	private boolean adminPwdGenerated;

	public boolean isAdminPwdGenerated() {
		return adminPwdGenerated;
	}

	public void setAdminPwdGenerated(boolean adminPwdGenerated) {
		this.adminPwdGenerated = adminPwdGenerated;
	}

	public int getSmtpRetryCount() {
		return smtpRetryCount;
	}

	public void setSmtpRetryCount(int smtpRetryCount) {
		this.smtpRetryCount = smtpRetryCount;
	}

	/**
	 * Static, so it works before the singleton exists, and it reads the data directory property on
	 * each call. With no data directory the result is a relative path; otherwise it starts with
	 * the data directory, and in both cases it ends with TGlob.FILE_SEP.
	 */
	public static String getConfigPath() {
		String dip = getDataDirectoryPath();
		if (dip == null || dip.length() == 0) {
			return "" + TGlob.FILE_SEP;
		}
		return (getDataDirectoryPath() + TGlob.FILE_SEP + ""
				+ TGlob.FILE_SEP);
	}

	public static String getDataDirectoryPath() {
		// Returns the empty string when the property is unset, which getConfigPath treats as
		// having no data directory.
		return System.getProperty(StringDecoder.decode(""), "");
	}

	public String getAppRootDirectory() {
		// Falls back to a second system property when the first is unset; both names are decoded
		// strings.
		return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")));
	}

	private boolean allowEmailAssociationByUsers;

	public boolean isAllowEmailAssociationByUsers() {
		return allowEmailAssociationByUsers;
	}
	public void setAllowEmailAssociationByUsers(boolean allowEmailAssociationByUsers) {
		this.allowEmailAssociationByUsers = allowEmailAssociationByUsers;
	}

	private int autoLoginDays;

	public int getAutoLoginDays() {
		return autoLoginDays;
	}
	public void setAutoLoginDays(int autoLoginDays) {
		this.autoLoginDays = autoLoginDays;
	}

	private boolean asychProcessingForStaging;

	public boolean isAsychProcessingForStaging() {
		return asychProcessingForStaging;
	}

	public void setAsychProcessingForStaging(boolean asychProcessingForStaging) {
		this.asychProcessingForStaging = asychProcessingForStaging;
	}

	private boolean archiveGood;

	public boolean isArchiveGood() {
		return archiveGood;
	}

	public void setArchiveGood(boolean archiveGood) {
		this.archiveGood = archiveGood;
	}

	private boolean archiveSpamFlag;

	private boolean archivePossible;

	public boolean isArchivePossible() {
		return archivePossible;
	}
	public void setArchivePossible(boolean archivePossible) {
		this.archivePossible = archivePossible;
	}

	private int archiveAfter;

	public int getArchiveAfter() {
		return archiveAfter;
	}

	public void setArchiveAfter(int archiveAfter) {
		this.archiveAfter = archiveAfter;
	}

	public void setArchiveSpam(boolean archiveSpamFlag) {
		this.archiveSpamFlag = archiveSpamFlag;
	}
	public boolean isArchiveSpam() {
		return archiveSpamFlag;
	}

	private boolean challengeResponseEnabled;

	public boolean isChallengeResponseEnabled() {
		return challengeResponseEnabled;
	}
	public void setChallengeResponseEnabled(boolean challengeResponseEnabled) {
		this.challengeResponseEnabled = challengeResponseEnabled;

	}

	private int challengeResponseThreshold;

	public int getChallengeResponseThreshold() {
		return challengeResponseThreshold;
	}

	public void setChallengeResponseThreshold(int challengeResponseThreshold) {
		this.challengeResponseThreshold = challengeResponseThreshold;
	}

	private String challengeResponseEmail;

	public String getChallengeResponseEmail() {
		return challengeResponseEmail;
	}

	public void setChallengeResponseEmail(String challengeResponseEmail) {
		this.challengeResponseEmail = challengeResponseEmail;
	}

	public static String getImagePath() {
		// Joins four decoded segments with three TGlob.FILE_SEP separators and no trailing one; it
		// does not depend on loaded settings.
		return StringDecoder.decode("") + TGlob.FILE_SEP + StringDecoder.decode("") + TGlob.FILE_SEP
				+ StringDecoder.decode("") + TGlob.FILE_SEP + StringDecoder.decode("");
	}

	private boolean autoUpdateEnabled;

	public boolean isAutoUpdateEnabled() {
		return autoUpdateEnabled;
	}
	public void setAutoUpdateEnabled(boolean autoUpdateEnabled) {
		this.autoUpdateEnabled = autoUpdateEnabled;
	}

	private boolean autoUpdateNotificationEnabled;

	public boolean isAutoUpdateNotificationEnabled() {
		return autoUpdateNotificationEnabled;
	}
	public void setAutoUpdateNotificationEnabled(boolean autoUpdateNotificationEnabled) {
		this.autoUpdateNotificationEnabled = autoUpdateNotificationEnabled;
	}

	private boolean sendAutoUpdateNotification;

	public boolean isSendAutoUpdateNotification() {
		return sendAutoUpdateNotification;
	}
	public void setSendAutoUpdateNotification(boolean sendAutoUpdateNotification) {
		this.sendAutoUpdateNotification = sendAutoUpdateNotification;
	}

	private boolean greyListingEnabledForProxy;

	public boolean isGreyListingEnabledForProxy() {
		return greyListingEnabledForProxy;
	}

	public void setGreyListingEnabledForProxy(boolean greyListingEnabledForProxy) {
		this.greyListingEnabledForProxy = greyListingEnabledForProxy;
	}

	private boolean greyListingEnabledForStaging;

	public boolean isGreyListingEnabledForStaging() {
		return greyListingEnabledForStaging;
	}

	public void setGreyListingEnabledForStaging(boolean greyListingEnabledForStaging) {
		this.greyListingEnabledForStaging = greyListingEnabledForStaging;
	}

	private boolean office365ExcludedFromGreyListing;

	public boolean isOffice365ExcludedFromGreyListing() {
		return office365ExcludedFromGreyListing;
	}

	public void setOffice365ExcludedFromGreyListing(boolean office365ExcludedFromGreyListing) {
		this.office365ExcludedFromGreyListing = office365ExcludedFromGreyListing;
	}

	private String sslCertificateFileName;

	public String getSslCertificateFileName() {
		// A blank stored name falls back on each call to the default from
		// getSSLCertificateFileName(false), which neither stores that name nor creates the file.
		if (sslCertificateFileName == null || sslCertificateFileName.length() == 0) {
			return getSSLCertificateFileName(false);
		}
		return sslCertificateFileName;
	}

	public void setSslCertificateFileName(String sslCertificateFileName) {
		// Trims before storing; a null argument throws NullPointerException from trim, so callers
		// must pass a string.
		this.sslCertificateFileName = sslCertificateFileName.trim();

	}

	private String sslCertificatePassword;

	public String getSslCertificatePassword() {
		// A blank password is filled from a system property, default empty, and cached; if that is
		// empty too, the lookup repeats on later calls.
		if (sslCertificatePassword == null || sslCertificatePassword.length() == 0) {
			sslCertificatePassword = System.getProperty(StringDecoder.decode(""), "");
		}
		return sslCertificatePassword;
	}

	public void setSslCertificatePassword(String sslCertificatePassword) {
		this.sslCertificatePassword = sslCertificatePassword;
	}

	public static String getSSLCertificateFileName(boolean createIfNotExist) {
		// The default is the config path plus a decoded file name, and a system property, when
		// set, replaces it entirely. With createIfNotExist true and no file on disk, the bytes are
		// fetched from the branding update URL plus a decoded suffix and saved there; a
		// VelroniaException is only logged and the same name is still returned, so callers cannot
		// assume the file exists.
		String fileName = getConfigPath() + StringDecoder.decode("");
		fileName = System.getProperty(StringDecoder.decode(""), fileName);
		if (createIfNotExist) {
			File certFile = new File(fileName);
			if (certFile.exists() == false) {
				try {
					byte[] certData = UrlFetcher.fetchBytes(BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode(""));
					TGlob.saveBytesToFile(certFile, certData);
				} catch (VelroniaException e) {
					LoggingFW.log(40000, StringDecoder.decode(""), StringDecoder.decode("")
							+ BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
				}
			}
		}
		return fileName;
	}

	private String sslCertKeystoreType;

	public String getSslCertKeystoreType() {
		if (sslCertKeystoreType == null || sslCertKeystoreType.length() == 0) {
			// Same lazy fill as the password: a blank type is taken from a system property,
			// default empty, and cached.
			sslCertKeystoreType = System.getProperty(StringDecoder.decode(""), "");
		}
		return sslCertKeystoreType;
	}

	public void setSslCertKeystoreType(String sslCertKeystoreType) {
		this.sslCertKeystoreType = sslCertKeystoreType;
	}

	public void configureSSLProperties() {
		// Publishes non-blank SSL settings as JVM system properties: the file name to one
		// property, the password and keystore type to two each. A blank file name instead copies
		// the default name into the field without setting a property, and a blank password or type
		// leaves its properties as they were.
		if (sslCertificateFileName != null && sslCertificateFileName.trim().length() > 0) {
			System.setProperty(StringDecoder.decode(""), sslCertificateFileName);
		} else {
			sslCertificateFileName = getSSLCertificateFileName(false);
		}
		if (sslCertificatePassword != null && sslCertificatePassword.trim().length() > 0) {
			System.setProperty(StringDecoder.decode(""), sslCertificatePassword);
			System.setProperty(StringDecoder.decode(""), sslCertificatePassword);
		}
		if (sslCertKeystoreType != null && sslCertKeystoreType.trim().length() > 0) {
			System.setProperty(StringDecoder.decode(""), sslCertKeystoreType);
			System.setProperty(StringDecoder.decode(""), sslCertKeystoreType);
		}
	}

	private int senderHistoryLimit;
	public void setSenderHistoryLimit(int senderHistoryLimit) {
		this.senderHistoryLimit = senderHistoryLimit;
	}
	public int getSenderHistoryLimit() {
		// A limit of 0 or below is replaced by 30 and stored, so this getter can change the field;
		// example: after setSenderHistoryLimit(-5) the next read returns 30.
		if (senderHistoryLimit <= 0) {
			senderHistoryLimit = 30;
		}
		return senderHistoryLimit;
	}

	private int senderHistoryMinCount;
	public void setSenderHistoryMinCount(int senderHistoryMinCount) {
		this.senderHistoryMinCount = senderHistoryMinCount;
	}
	public int getSenderHistoryMinCount() {
		return senderHistoryMinCount;
	}

	public String getDisclaimerX() {
		// Built from decoded text around the branding company web address; getDisclaimerHtml wraps
		// any given text between two decoded strings.
		return StringDecoder.decode("") + BrandingSettings.getInstance().getCompanyWebAddress()
				+ StringDecoder.decode("") + StringDecoder.decode("");
	}

	public String getDisclaimerHtml(String disclaimerX) {
		return StringDecoder.decode("") + disclaimerX + StringDecoder.decode("");
	}

	public boolean appendDisclaimer() {
		// Returns false unconditionally.
		return false;
	}

	/****************************************************************************
	 * Configuration flags
	 ***************************************************************************/

	public long getConfigFlags() {
		return configFlags;
	}

	public void setConfigFlags(long configFlags) {
		this.configFlags = configFlags;
	}

	public boolean isConfigFlagUp(long flag) {
		// Generic counterparts of the per-option accessors, taking any CFLAG_* mask and going
		// through BitUtils like the named methods.
		return BitUtils.hasBits(configFlags, flag);
	}

	public void setConfigFlag(long flag, boolean enabled) {
		// true sets the mask's bits and false clears them, both through BitUtils, so other options
		// in configFlags are not meant to change.
		if (enabled) {
			configFlags = BitUtils.setBits(configFlags, flag);
			return;
		}
		configFlags = BitUtils.clearBits(configFlags, flag);
	}

	public boolean isForceHttps() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_FORCE_HTTPS);
	}

	public void setForceHttps(boolean forceHttps) {
		if (forceHttps) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_FORCE_HTTPS));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_FORCE_HTTPS));
	}

	public boolean isSynRblSubmissionDisabled() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED);
	}

	public void setSynRblSubmissionDisabled(boolean synRblSubmissionDisabled) {
		if (synRblSubmissionDisabled) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED));
	}

	public boolean isAutoBlacklistBadIP() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES);
	}

	public void setAutoBlacklistBadIP(boolean autoBlacklistBadIP) {
		if (autoBlacklistBadIP) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES));
	}

	public void updateServerProperties() {
		// Mirrors CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES (32) into JVM state: when set, two system
		// properties receive decoded values, and when clear, two properties are removed.
		// setAutoBlacklistBadIP does not call this, so it must be run after that flag changes.
		if (isAutoBlacklistBadIP()) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		System.getProperties().remove(StringDecoder.decode(""));
		System.getProperties().remove(StringDecoder.decode(""));
	}

	public boolean isSandboxWhenViewingMessage() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_SANDBOX_MESSAGE_WHEN_VIEWING);
	}

	public void setSandboxWhenViewingMessage(boolean sandboxWhenViewingMessage) {
		if (sandboxWhenViewingMessage) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_SANDBOX_MESSAGE_WHEN_VIEWING));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_SANDBOX_MESSAGE_WHEN_VIEWING));
	}

	public boolean isDontRelayThruSlaves() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_DONT_SEND_OBE_THRU_SLAVES);
	}

	public void setDontRelayThruSlaves(boolean dontRelayThruSlaves) {
		if (dontRelayThruSlaves) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_DONT_SEND_OBE_THRU_SLAVES));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_DONT_SEND_OBE_THRU_SLAVES));
	}

	public boolean isDenyNewEmailIfLimitReached() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_DENY_EMAIL_IF_LIMIT_REACHED_4_AUTH);
	}

	public void setDenyNewEmailIfLimitReached(boolean denyNewEmailIfLimitReached) {
		if (denyNewEmailIfLimitReached) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_DENY_EMAIL_IF_LIMIT_REACHED_4_AUTH));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_DENY_EMAIL_IF_LIMIT_REACHED_4_AUTH));
	}

	public boolean isTreatDotAsTemporaryEmail() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_TREAT_DOTS_AS_TEMPORARY);
	}

	public void setTreatDotAsTemporaryEmail(boolean treatDotAsTemporaryEmail) {
		if (treatDotAsTemporaryEmail) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_TREAT_DOTS_AS_TEMPORARY));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_TREAT_DOTS_AS_TEMPORARY));
	}

	public boolean isTFAMandatory() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_TFA_MANDATORY);
	}

	public void setTFAMandatory(boolean tfaMandatory) {
		if (tfaMandatory) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_TFA_MANDATORY));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_TFA_MANDATORY));
	}

	public boolean isOutboundEmailMultiThreaded(boolean checkLicense) {
		// With checkLicense true the licence check runs first, and a disabled feature 20 returns
		// false whatever the flag says; with false only CFLAG_MULTITHREADED_OUTBOUND_EMAILS
		// (2097152) decides.
		if (checkLicense && !LicenseManager2.getInstance().isFeatureEnabled(20)) {
			return false;
		}
		return BitUtils.hasBits(getConfigFlags(), CFLAG_MULTITHREADED_OUTBOUND_EMAILS);
	}

	public void setOutboundEmailMultiThreaded(boolean outboundEmailMultiThreaded) {
		if (outboundEmailMultiThreaded) {
			setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_MULTITHREADED_OUTBOUND_EMAILS));
			return;
		}
		setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_MULTITHREADED_OUTBOUND_EMAILS));
	}

	public boolean isMtaStsEnabled() {
		// MTA-STS is stored as a disabled bit (8388608), so it reads as enabled while configFlags
		// is 0; setMtsStsEnabled clears the bit for true and sets it for false.
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_MTA_STS_DISABLED)) {
			return false;
		}
		return true;
	}

	public void setMtsStsEnabled(boolean mtaStsEnabled) {
		if (mtaStsEnabled) {
			setConfigFlags(BitUtils.clearBits(getConfigFlags(), CFLAG_MTA_STS_DISABLED));
			return;
		}
		setConfigFlags(BitUtils.setBits(getConfigFlags(), CFLAG_MTA_STS_DISABLED));
	}

	/****************************************************************************
	 * Miscellaneous settings
	 ***************************************************************************/

	public boolean isDev() {
		boolean exists;
		// Checks for a file at a decoded path; when it exists a system property is set as a side
		// effect, which is why the loading constructor calls this while ignoring the result.
		if (exists = new File(StringDecoder.decode("")).exists()) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return exists;
	}

	private String dnsServer = "";

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(String dnsServer) {
		// Null becomes empty, and the value is written to a system property on every call, so an
		// empty string also replaces any earlier property value.
		if (dnsServer == null) {
			dnsServer = "";
		}
		this.dnsServer = dnsServer;
		System.setProperty(StringDecoder.decode(""), dnsServer);
	}

	/**
	 * Starts at 50 before the constructor body runs; loading may replace it.
	 */
	private int authUserMessageThreshold = 50;

	public int getAuthUserMessageThreshold() {
		return authUserMessageThreshold;
	}

	public void setAuthUserMessageThreshold(int authUserMessageThreshold) {
		this.authUserMessageThreshold = authUserMessageThreshold;
	}

	/**
	 * Defaults to 100 from the constructor; incorrectPasswordThreshold below defaults to 5.
	 */
	private int freeDiskThreshold;

	public int getFreeDiskThreshold() {
		return freeDiskThreshold;
	}

	public void setFreeDiskThreshold(int freeDiskThreshold) {
		this.freeDiskThreshold = freeDiskThreshold;
	}

	private int incorrectPasswordThreshold;

	public int getIncorrectPasswordThreshold() {
		return incorrectPasswordThreshold;
	}

	public void setIncorrectPasswordThreshold(int incorrectPasswordThreshold) {
		this.incorrectPasswordThreshold = incorrectPasswordThreshold;
	}

	private String readNewsId;

	public String getReadNewsId() {
		return readNewsId;
	}

	public void setReadNewsId(String readNewsId) {
		this.readNewsId = readNewsId;
	}

	private List<PopFetcherHolder> popFetchList;

	/**
	 * Returns the live list rather than a copy, so changes made through it alter this
	 * configuration directly.
	 */
	public List<PopFetcherHolder> getPopFetchList() {
		return popFetchList;
	}

	public void setPopFetchList(List<PopFetcherHolder> popFetchList) {
		this.popFetchList = popFetchList;
	}

	private boolean popFetchEnabled;

	public boolean isPopFetchEnabled() {
		return popFetchEnabled;
	}

	public void setPopFetchEnabled(boolean popFetchEnabled) {
		this.popFetchEnabled = popFetchEnabled;
	}

	private int popFetchInterval;

	public int getPopFetchInterval() {
		return popFetchInterval;
	}

	public void setPopFetchInterval(int popFetchInterval) {
		this.popFetchInterval = popFetchInterval;
	}

	private boolean forgeryAlert;

	public boolean isForgeryAlert() {
		return forgeryAlert;
	}

	public void setForgeryAlert(boolean forgeryAlert) {
		this.forgeryAlert = forgeryAlert;
	}

	private boolean displayRawCodeInViewMessage;

	public boolean isDisplayRawCodeInViewMessage() {
		return displayRawCodeInViewMessage;
	}

	public void setDisplayRawCodeInViewMessage(boolean displayRawCodeInViewMessage) {
		this.displayRawCodeInViewMessage = displayRawCodeInViewMessage;
	}

	private int restartAfterXHours;

	public int getRestartAfterXHours() {
		return restartAfterXHours;
	}

	public void setRestartAfterXHours(int restartAfterXHours) {
		this.restartAfterXHours = restartAfterXHours;
	}

	private boolean perUserBayesian;

	public boolean isPerUserBayesian() {
		return perUserBayesian;
	}

	public void setPerUserBayesian(boolean perUserBayesian) {
		this.perUserBayesian = perUserBayesian;
	}

	private boolean sharedBayesian;

	public boolean isSharedBayesian() {
		return sharedBayesian;
	}

	public void setSharedBayesian(boolean sharedBayesian) {
		this.sharedBayesian = sharedBayesian;
	}

	private boolean allowRemoteRestart;

	public boolean isAllowRemoteRestart() {
		return allowRemoteRestart;
	}

	public void setAllowRemoteRestart(boolean allowRemoteRestart) {
		this.allowRemoteRestart = allowRemoteRestart;
	}

	private String dmarcRuf;

	public String getDmarcRuf() {
		// Null reads as the empty string, as does dmarcRua below; the fields themselves stay null.
		if (dmarcRuf == null) {
			return "";
		}
		return dmarcRuf;
	}

	public void setDmarcRuf(String dmarcRuf) {
		this.dmarcRuf = dmarcRuf;
	}

	private String dmarcRua;

	public String getDmarcRua() {
		if (dmarcRua == null) {
			return "";
		}
		return dmarcRua;
	}

	public void setDmarcRua(String dmarcRua) {
		this.dmarcRua = dmarcRua;
	}

	private String dmarcObEmail;

	public String getDmarcObEmail() {
		return dmarcObEmail;
	}

	public void setDmarcObEmail(String dmarcObEmail) {
		this.dmarcObEmail = dmarcObEmail;
	}

	private boolean dmarcReportingEnabled;

	public boolean isDmarcReportingEnabled() {
		return dmarcReportingEnabled;
	}

	public void setDmarcReportingEnabled(boolean dmarcReportingEnabled) {
		this.dmarcReportingEnabled = dmarcReportingEnabled;
	}

	private boolean httpProxyEnabled;

	public boolean isHttpProxyEnabled() {
		return httpProxyEnabled;
	}

	public void setHttpProxyEnabled(boolean httpProxyEnabled) {
		this.httpProxyEnabled = httpProxyEnabled;
	}

	private String httpProxyHost;

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public void setHttpProxyHost(String httpProxyHost) {
		this.httpProxyHost = httpProxyHost;
	}

	private int httpProxyPort;

	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	public void setHttpProxyPort(int httpProxyPort) {
		this.httpProxyPort = httpProxyPort;
	}

	private String httpProxyUid;

	public String getHttpProxyUid() {
		return httpProxyUid;
	}

	public void setHttpProxyUid(String httpProxyUid) {
		this.httpProxyUid = httpProxyUid;
	}

	private String httpProxyPwd;

	public String getHttpProxyPwd() {
		return httpProxyPwd;
	}

	public void setHttpProxyPwd(String httpProxyPwd) {
		this.httpProxyPwd = httpProxyPwd;
	}

	private int socketLingerTime;

	public int getSocketLingerTime() {
		return socketLingerTime;
	}

	public void setSocketLingerTime(int socketLingerTime) {
		this.socketLingerTime = socketLingerTime;
	}

	private boolean includePossibleSpamInDailyReport;

	public boolean isIncludePossibleSpamInDailyReport() {
		return includePossibleSpamInDailyReport;
	}

	public void setIncludePossibleSpamInDailyReport(boolean includePossibleSpamInDailyReport) {
		this.includePossibleSpamInDailyReport = includePossibleSpamInDailyReport;
	}

	private boolean appendNdrHeader;

	public boolean isAppendNdrHeader() {
		return appendNdrHeader;
	}

	public void setAppendNdrHeader(boolean appendNdrHeader) {
		this.appendNdrHeader = appendNdrHeader;
	}

	private boolean submitPhishing;

	public boolean isSubmitPhishing() {
		return submitPhishing;
	}

	public void setSubmitPhishing(boolean submitPhishing) {
		this.submitPhishing = submitPhishing;
	}

	private boolean inHouse;

	public boolean isInHouse() {
		return inHouse;
	}

	public void setInHouse(boolean inHouse) {
		this.inHouse = inHouse;
	}

	private boolean sendSMTPErrorWhenQuarantined;

	public boolean isSendSMTPErrorWhenQuarantined() {
		return sendSMTPErrorWhenQuarantined;
	}

	public void setSendSMTPErrorWhenQuarantined(boolean sendSMTPErrorWhenQuarantined) {
		this.sendSMTPErrorWhenQuarantined = sendSMTPErrorWhenQuarantined;
	}

	private boolean restrictFilteringToLocalUsers;

	public boolean isRestrictFilteringToLocalUsers() {
		return restrictFilteringToLocalUsers;
	}

	public void setRestrictFilteringToLocalUsers(boolean restrictFilteringToLocalUsers) {
		this.restrictFilteringToLocalUsers = restrictFilteringToLocalUsers;
	}

	private String spamLearner;

	public String getSpamLearner() {
		return spamLearner;
	}

	public void setSpamLearner(String spamLearner) {
		this.spamLearner = spamLearner;
	}

	private int autoTrimCachePercent;

	public int getAutoTrimCachePercent() {
		return autoTrimCachePercent;
	}

	public void setAutoTrimCachePercent(int autoTrimCachePercent) {
		this.autoTrimCachePercent = autoTrimCachePercent;
	}

	private int syncTasksForCM;

	public int getSyncTasksForCM() {
		return syncTasksForCM;
	}

	public void setSyncTasksForCM(int syncTasksForCM) {
		this.syncTasksForCM = syncTasksForCM;
	}

	private boolean autoFixUserRepository;

	public boolean isAutoFixUserRepository() {
		return autoFixUserRepository;
	}

	public void setAutoFixUserRepository(boolean autoFixUserRepository) {
		this.autoFixUserRepository = autoFixUserRepository;
	}

	private boolean validateRecipientWithNextHop;

	public boolean isValidateRecipientWithNextHop() {
		return validateRecipientWithNextHop;
	}

	public void setValidateRecipientWithNextHop(boolean validateRecipientWithNextHop) {
		this.validateRecipientWithNextHop = validateRecipientWithNextHop;
	}

	private boolean enableAdWithSmtpProxy;

	public boolean isEnableAdWithSmtpProxy() {
		return enableAdWithSmtpProxy;
	}

	public void setEnableAdWithSmtpProxy(boolean enableAdWithSmtpProxy) {
		this.enableAdWithSmtpProxy = enableAdWithSmtpProxy;
	}

	private boolean isExchange55;

	public boolean isIsExchange55() {
		return isExchange55;
	}

	public void setIsExchange55(boolean isExchange55) {
		this.isExchange55 = isExchange55;
	}

	private String masterReportRecipient;

	public String getMasterReportRecipient() {
		return masterReportRecipient;
	}

	public void setMasterReportRecipient(String masterReportRecipient) {
		this.masterReportRecipient = masterReportRecipient;
	}

	private boolean displayPlainMessagesForUserMarkings;

	public boolean isDisplayPlainMessagesForUserMarkings() {
		return displayPlainMessagesForUserMarkings;
	}

	public void setDisplayPlainMessagesForUserMarkings(boolean displayPlainMessagesForUserMarkings) {
		this.displayPlainMessagesForUserMarkings = displayPlainMessagesForUserMarkings;
	}

	private boolean multiDomain;

	public boolean isMultiDomain() {
		return multiDomain;
	}

	public void setMultiDomain(boolean multiDomain) {
		this.multiDomain = multiDomain;
	}

	private int maxConnections;

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	private boolean dheeth;

	public boolean isDheeth() {
		return dheeth;
	}

	public void setDheeth(boolean dheeth) {
		this.dheeth = dheeth;
	}

	private boolean stagingServerEnabled;

	public boolean isStagingServerEnabled() {
		return stagingServerEnabled;
	}

	public void setStagingServerEnabled(boolean stagingServerEnabled) {
		this.stagingServerEnabled = stagingServerEnabled;
	}

	private boolean compactView;

	public boolean isCompactView() {
		return compactView;
	}

	public void setCompactView(boolean compactView) {
		this.compactView = compactView;
	}

	private boolean retainOlderReportsInMemory;

	public boolean isRetainOlderReportsInMemory() {
		return retainOlderReportsInMemory;
	}

	public void setRetainOlderReportsInMemory(boolean retainOlderReportsInMemory) {
		this.retainOlderReportsInMemory = retainOlderReportsInMemory;
	}

	private boolean loginCreationDisabled;

	public boolean isLoginCreationDisabled() {
		return loginCreationDisabled;
	}

	public void setLoginCreationDisabled(boolean loginCreationDisabled) {
		this.loginCreationDisabled = loginCreationDisabled;
	}

	private boolean skipInitialMessageCache;

	public boolean isSkipInitialMessageCache() {
		return skipInitialMessageCache;
	}

	public void setSkipInitialMessageCache(boolean skipInitialMessageCache) {
		this.skipInitialMessageCache = skipInitialMessageCache;
	}

	private boolean flipBypassListToInclusion;

	public boolean isFlipBypassListToInclusion() {
		return flipBypassListToInclusion;
	}

	public void setFlipBypassListToInclusion(boolean flipBypassListToInclusion) {
		this.flipBypassListToInclusion = flipBypassListToInclusion;
	}

	private String synRblAuthKey;

	public String getSynRblAuthKey() {
		return synRblAuthKey;
	}

	public void setSynRblAuthKey(String synRblAuthKey) {
		this.synRblAuthKey = synRblAuthKey;
	}

	private boolean stagingNDREnabled;

	public boolean getStagingNDREnabled() {
		return stagingNDREnabled;
	}

	public void setStagingNDREnabled(boolean stagingNDREnabled) {
		this.stagingNDREnabled = stagingNDREnabled;
	}

	private String stagingNDREmail;

	public String getStagingNDREmail() {
		return stagingNDREmail;
	}

	public void setStagingNDREmail(String stagingNDREmail) {
		this.stagingNDREmail = stagingNDREmail;
	}

	private boolean initialSetupDone;

	public boolean isInitialSetupDone() {
		return initialSetupDone;
	}

	public void setInitialSetupDone(boolean initialSetupDone) {
		this.initialSetupDone = initialSetupDone;
	}

	private boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport;

	public boolean isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() {
		return askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	}

	public void setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(
			boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport) {
		this.askQuestionWhenUserTriesToRestoreEmailFromDailyReport = askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
	}

	private boolean saveProcessingEmails;

	public boolean isSaveProcessingEmails() {
		return saveProcessingEmails;
	}

	public void setSaveProcessingEmails(boolean saveProcessingEmails) {
		this.saveProcessingEmails = saveProcessingEmails;
	}
}
