/*
 * Holds the server's runtime settings as one shared AppConfig instance, plus static helpers for
 * paths, the SSL keystore name and the start time. getInstance builds the instance by having
 * AppConfigAdapter fill its fields from the configuration file, and the process exits if that read
 * fails. getInstanceForWeb builds it without reading and marks it as database-backed. Whichever of
 * the two runs first decides how the shared instance is set up. refresh and refreshIfNecessary
 * re-read into the same object, and saveConfig writes it back. Many boolean options are packed as
 * bits of configFlags, and several getters fill in defaults from system properties or from the
 * resource handler when a field is blank.
 */
package com.velronia.xeams.config;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.BitArithmetic;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.MatchingEngine;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.util.AppConfigAdapter;
import com.velronia.xeams.util.JusticeChoudhary;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.XeamsHttpAgent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import com.velronia.commons.util.BitUtils;
import unnamed.StringDecoder;
import com.velronia.xeams.util.LicenseManager2;

public class AppConfig {
	
	/**
	 * Builds the folder that holds configuration files, always ending in the file separator. With
	 * no data directory property the result is the relative "config/" under the working directory.
	 * With the property set to /var/data it is "/var/data/config/". The property is read a second
	 * time when the path is built, so both reads must agree.
	 */
	public static String getConfigPath(){
		String dataPath = getDataDirectoryPath();
		if (dataPath == null || dataPath.length()==0){
			return  "config"+TGlob.FILE_SEP;
		}		
		return getDataDirectoryPath()+TGlob.FILE_SEP+"config"+TGlob.FILE_SEP;
	}
	
	/**
	 * Returns an empty string rather than null when the property is absent, which is the case
	 * getConfigPath tests for.
	 */
	public static String getDataDirectoryPath(){
		return System.getProperty("xeams.data.directory", "") ;
	}

	/**
	 * The path is relative, so it resolves against the process working directory, not against the
	 * data directory.
	 */
	public static String getImagePath(){
		return "webfront"+TGlob.FILE_SEP+"webapps"+TGlob.FILE_SEP+"ROOT"+TGlob.FILE_SEP+"images";
	}

	/**
	 * Mutable and shared by the whole process; it stays -1 until something assigns one of the
	 * PROG_ values below.
	 */
	public static int CURRENT_PROG = -1 ;
	public static final int PROG_XEAMS = 1 ;
	public static final int PROG_POP_XEAMS = 2 ;
	public static final int PROG_WEB_XEAMS = 3 ;
	public static final int PROG_CONTROL_PANEL = 4 ;
	public static final int PROG_WEB_SITE = 5 ;
	public static final int PROF_SM_STARTER = 6 ;

	/**
	 * These values are the only ones getServerTypeString maps to a label; any other serverType
	 * prints as "Unknown".
	 */
	public static final int ST_STAND_ALONE = 1 ;
	public static final int ST_FIREWALL = 2 ;
	public static final int ST_HYBRID = 3 ;

	/**
	 * Captured once when the class is initialised, so it marks class loading rather than the end
	 * of startup.
	 */
	public static long SERVER_START_TIME = System.currentTimeMillis(); 

	/**
	 * A bit in modifiedFlagsBitmap, not in configFlags. It records that modifiedDefaults has
	 * already forced the asynchronous proxy setting.
	 */
	private static final short MFB_PROXY_ASYNC = 1 ; // bit # 1: Async Proxy (boolean)

	/**
	 * Created lazily by either factory method. Both factories synchronise on the class, so only
	 * one instance is ever built.
	 */
	private static AppConfig singleton = null ;

	// Bits of configFlags
	public static final short CFLAG_SNOOZE_FIXUP_ALERTS = 1 ;
	/**
	 * Each CFLAG value is a distinct power of two tested against the same configFlags long. A new
	 * flag must not reuse a bit already listed in this class.
	 */
	public static final short CFLAG_AUTH_PLAIN_IS_DISABLED = 2 ;
	public static final short CFLAG_AUTH_CRAM_MD5_IS_DISABLED = 4 ;
	public static final short CFLAG_FORCE_HTTPS = 8 ;
	public static final short CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED = 16 ;
	public static final short CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES = 32 ;

	/**
	 * Creates the instance and loads the configuration file on first use. If getInstanceForWeb
	 * already ran, this returns that unread instance without loading anything.
	 */
	public static synchronized AppConfig getInstance(){
		if (singleton==null){
			singleton = new AppConfig(true) ;
		}
		return singleton ;
	}

	/**
	 * Creates the instance without reading the configuration file and marks it as database-backed.
	 * A later call to getInstance returns this same object, so the read never happens in that
	 * process.
	 */
	public static synchronized AppConfig getInstanceForWeb(){
		if (singleton==null){
			singleton = new AppConfig(false) ;
			singleton .setDbUsedForPersistence(true) ;
		}
		return singleton ;
	}

    /**
     * An explicit javax.net.ssl.keyStore system property overrides the default keystore in the
     * configuration folder. The download step only runs when the caller asks for it and the named
     * file is missing.
     */
    public static String getSSLCertificateFileName(boolean downloadIfNecessary){
        String defaultCertificate =  getConfigPath() + "velronia.cert" ;
        String certFileName = System.getProperty("javax.net.ssl.keyStore", defaultCertificate) ;

        if (downloadIfNecessary){
            // Figure out if we need to fetch the SSL certificate
            File sslCertFile = new File(certFileName) ;
            if (!sslCertFile.exists()){
                try {
                    // The file name is appended straight to the update URL, so that URL is
                    // expected to end with a path separator.
                    byte [] msgFileContent = XeamsHttpAgent.fetchUrlWithVerification(SMFrontResourceHandler.getInstance().getUpdateURL() + "velronia.cert") ;
                    TGlob.saveBytesToFile(sslCertFile, msgFileContent) ;
                } catch (VelroniaException e) {
                    // A failed fetch is only logged. The method still returns the name of a file
                    // that does not exist.
                    LoggingFW.log(40000, "AppConfig", "Unable to fetch ssl cert file from " + SMFrontResourceHandler.getInstance().getProductName() + "'s web site") ;
                }
            }
        }

        // Returned whether or not the file is present on disk.
        return certFileName ;
    }

    /**
     * Formatting is left to TGlob, so the output matches other dates that helper prints.
     */
    public static String getStartTimeAsString(){
        return TGlob.formatDate(SERVER_START_TIME) ;
    }


	private String dbUrl ;
	private String jdbcClassName ;
	private String password ;
	private String userId ;

    private String serialNumber ;
	private String machineDomainName ;

	private String reportersName ;
	private String reportersEmailAddress ;
	private String masterReportRecipient ;
	private String manualReportSender ;

	private String spamLearner ;
	private String vmParams ;
	private String jvmPath ;

	private String smtpHost ;
	/**
	 * Keeps 25 unless the configuration reader supplies another port.
	 */
	private int targetSmtpPort = 25 ;

	private String catchAllRecipient ;
	private boolean flipBypassListToInclusion ;

	private boolean isExchange55 ;
	private boolean verifyWithExchange ;

	private boolean dheeth ;
	private boolean inHouse ;
	private int ldapScore = 500 ;

	// Logging config
	private String emailLogFileName ;
	private int loggingConfiguration ;
	private boolean logConsoleStatements ;
	private boolean sendSMTPErrorWhenQuarantined ;

	private int maxRecipientsPerConnection ;
	private int authUserMessageThreshold= 50 ;
	private int incorrectPasswordThreshold = 5 ;
	private int junkRepositoryThreshold ;
	private int independentRepository ;

	private int numDaysToHoldJunkMessages ;
	private int numDaysToHoldPossibleJunk ;
	private int numDaysToHoldGoodMessages ;
	private boolean archiveSpam ;
	private boolean archivePossible ;
	private boolean archiveGood ;

	private String smtpHeloCommand;
	private String smtpUser;
	private String smtpPassword ;
	private String smtpErrorMessage;
	private String smtpSignature ;

	private int smtpRetryCount;
	private int smtpRetryInterval;
	private int maxConnections;
	private int maxEmailSize;
	private int port ;
	private int webServerPort;
	private int webServerPort2 ;
	private int pop3Port;
	private int pop3SSLPort ;
	private int imapPort;
	private int imapSSLPort;
	private int socketLingerTime;
	private String rmiBindingHost ;
	private int rmiMasterPort;
	private int rmiSlavePort;
	private int rmiLookupPort;
	private int proxySmtpPort = 25 ;
	private int proxySmtpPort2 = -1 ;

	private int secureWebServerPort ;

	/**
	 * Starts as an empty string, so readers see "" rather than null until a value is loaded.
	 */
	private String readNewsId = "" ;
	private String donationEmail ;
	private int freeDiskThreshold = 100 ;
	private String clamAVHost ;
	private String goodSubject ;
	private String possibleSpamSubject ;

	private int archiveAfter ;
	private long cd ;
    private long lad ;
    private String cpuMonitorPath ;
	private int clamdPort ;
	private long uced = 0L ;
	private String spamSubject ;
	private String synaManHost ;
    private String synRblAuthKey ;
    private int obQueueAlert ;
	private String stagingNDREmail ;
	private String additionalLdapObjects ;
    private int csrfFilteringDisabled ; // Note that this is an int, rather than boolean.
    private boolean startTLSEnabled = false ;
    private boolean startTLS4ProxyEnabled = false ;
	private int restartAfterXHours ;
	private int proxyNoopInterval ;
    private String preferredUrl = "" ;

	private int autoTrimCachePercent ;
	private int syncTasksForCM ;

	/**
	 * Replaced wholesale by setPopFetchList, and the getter returns this same list object.
	 */
	private List<PopFetcherHolder> popFetchList ;
	private boolean popFetchEnabled ;
	private int popFetchInterval ;
    private String ldapServerHost ;

	private String adminEmail ;
	private String httpProxyUid ;
    private String httpProxyPwd ;

	private String challengeResponseEmail ;
	private int challengeResponseThreshold ;
	private boolean challengeResponseEnabled ;
	private String dmarcObEmail ;

    private String ntServiceCommand ;

    private String smtpProxyBindIP ;    // If defined, this is an IP to bind for SMTP proxy.
    private String targetSmtpHost = "199.199.199.199" ;
    private String dmarcRua ;   // DMARC RUA
    private String dmarcRuf ;   // DMARC RUF
    private String dnsServer = "" ;  // Optional
    private String httpProxyHost;
    private int maxScoreForReports;

    private int serverType ;
	/**
	 * Only getInstanceForWeb sets this to true by itself. Otherwise it keeps whatever the reader
	 * or a setter assigns.
	 */
	private boolean dbUsedForPersistence ;

	private boolean multiDomain ;
	private boolean initialSetupDone ;
	/**
	 * Defaults to true. modifiedDefaults forces it back to true once, then marks MFB_PROXY_ASYNC
	 * so it never does so again.
	 */
	private boolean smtpProxyIsAsync = true ;
	private boolean smtpProxyServerEnabled = true ;

	private boolean saveProcessingEmails ;
	private boolean greyListingEnabledForProxy ;
    private boolean greyListingEnabledForStaging ;
    private boolean rejectEmailsForInvalidUsers ;
    private boolean office365ExcludedFromGreyListing ;

	private boolean retainOlderReportsInMemory ;
	private boolean displayRawCodeInViewMessage ;

	private boolean perUserBayesian ;
	private boolean sharedBayesian ;

	private int viewMessageRecPerPage ;
	private int numDaysToDisplayMessagesWithoutSearch ;
	private boolean includePossibleSpamInDailyReport ;
    private boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport ;

	private boolean smtpAuthRequired ;
	private boolean allowRemoteRestart ;
	private boolean allowSmtpAuthOnPrimary ;
	private boolean allowSmtpAuthOnSecondary ;
	/**
	 * setSlaveReloadBitmap turns -1 into Integer.MAX_VALUE, so every non-sign bit is set.
	 */
	private int slaveReloadBitmap ;
	private boolean compactView ;

	private boolean skipInitialMessageCache ;

    private boolean ldapLookupRequired ;
    private boolean chore ;
    private boolean honeyPot ;
    private boolean donationsAccepted ;
    private boolean displayPlainMessagesForUserMarkings ;

    private String ldapPwd ;
    private String ldapUser ;
    private String ldapBaseDN ;
    private String ldapRootName ;
    private boolean xeamsAdEnabled ;
    private long lastAskedForXeamsAd ;

    private int donate ;                    // donation mask: What to donate: Spam, possible Spam or Good messages
    private int httpProxyPort ;
    private boolean httpProxyEnabled ;
    private boolean enableAdWithSmtpProxy ;
    private boolean autoUpdateEnabled ;
    private boolean autoUpdateNotificationEnabled ;
	private boolean asychProcessingForStaging ;
    private boolean ldapIntegratedUser ;
    private boolean ldapUseInSmtpRcptTo ;
	private boolean stagingServerEnabled ;
	private boolean stagingNDREnabled ;
	private boolean clusteringEnabledOld ;
	private boolean clusterMasterOld;
	private boolean autoFixUserRepository ;
    private boolean validateRecipientWithNextHop ;
    private boolean ndrIncludeBodyEnabled ;
    private boolean ndrOnlyForOutboundEmails ;
    
    private boolean autoSyncAssociatedEmailsFromAD ;
    private boolean allowEmailAssociationByUsers ;
    private boolean allowTempEmailsWithPlusSign ;
    private boolean loginCreationDisabled ;
    private boolean drvEnabledOnPort2525ForExchange ;
    private boolean dmarcReportingEnabled ;
    private boolean replaceExistingLocalUserWhenAddingAdUser ;
    private boolean replaceNullsWithSpaceBeforeParsing ;
    private boolean restrictFilteringToLocalUsers ;
    private boolean rewriteEmailBeforeSending ;
    private boolean submitPhishing ;
    private boolean watchdogEnabled ;
    private boolean tomcatStartedOnSecurePort = false ;
    
    private boolean statusEmailNotification = false ;

    private String sslCertificateFileName ;
    private String sslCertificatePassword ;
    private String sslCertKeystoreType ;

    private int senderHistoryLimit ;
    private int senderHistoryMinCount ;

    private long configFlags ; // Bitmap with modifiable flags
    /**
     * Records one-time default changes already applied by modifiedDefaults, so each is applied
     * only once.
     */
    private long modifiedFlagsBitmap ;
   
    private boolean includeRecipientInLiveUpdate ;
    private boolean appendNdrHeader ;
    private boolean sendAutoUpdateNotification ;
	private boolean forgeryAlert ;

	/**
	 * With readConfig false, every field keeps its Java or declared default until setters run. The
	 * list is created first so it exists even if the reader adds to it.
	 */
	private AppConfig(boolean readConfig){
		popFetchList = new ArrayList<PopFetcherHolder>(10) ;
		if (readConfig){
			AppConfigAdapter adapter = new AppConfigAdapter() ;
			// The adapter fills this object's fields through its setters. A false result means the
			// file could not be read.
			if ( !adapter.readXeamsConfig(this) ) {
				System.err.println("Could not read Xeams configuration file. Server will now exit") ;
				// Exits with status 0 even though this is a failure, after printing to standard
				// error.
				System.exit(0) ;
			}
			// Stamped only after a successful read, so refreshIfNecessary compares the file's
			// modification time with the last good load.
			lastRefreshTime = System.currentTimeMillis() ;
			// Called for its side effect: when isDev.txt exists in the working directory it sets
			// the is.syna.dev system property. The returned value is ignored.
			isDev() ;
		}
	}
	
    /**
     * Re-reads into this same instance, so fields the file omits may keep old values, depending on
     * the adapter. The timestamp is left alone on failure, so the next refreshIfNecessary call
     * tries again.
     */
    public boolean refresh() {
    	AppConfigAdapter adapter = new AppConfigAdapter() ;
		if ( !adapter.readXeamsConfig(this) ) {
			return false ;
		} else {
			lastRefreshTime = System.currentTimeMillis() ;
			return true ;
		}
    }

    /**
     * Zero until the first successful read. Instances made by getInstanceForWeb stay at zero until
     * refresh succeeds.
     */
    private long lastRefreshTime ;

    /**
     * Re-reads the file when it changed since it was last read (joined from 004's copy).
     */
    public boolean refreshIfNecessary() {
    	// File.lastModified returns 0 for a missing file, which is never greater than a real
    	// timestamp, so a missing file never triggers a refresh. With lastRefreshTime still 0, any
    	// existing file triggers one.
    	if ( new File(getConfigPath() + "AppConfig.xml").lastModified() > lastRefreshTime ) {
    		return refresh() ;
    	}
    	return false ;
    }

    /**
     * Persists the current field values through the same adapter used for reading.
     */
    public boolean saveConfig() {
    	AppConfigAdapter adapter = new AppConfigAdapter() ;
    	return adapter.saveXeamsConfig(this) ;
    }
	// Accessors

    public boolean appendDisclaimer(){
        // Constant false regardless of any configuration.
        return false ;
    }

    /**
     * Pushes the configured keystore name, password and type into JVM-wide system properties so
     * SSL code started later picks them up. Call it before the code that opens SSL sockets.
     */
    public void configureSSLProperties(){

        if (sslCertificateFileName != null && sslCertificateFileName.trim().length()>0){
            System.setProperty("javax.net.ssl.keyStore", sslCertificateFileName) ;
        }else {
        	// With no configured name, the field takes the keystore property or the default path,
        	// and no download is attempted.
        	sslCertificateFileName = getSSLCertificateFileName(false) ;
        }

        // The password goes into two properties, the standard JSSE one and a second key read
        // elsewhere. A blank password leaves both untouched.
        if (sslCertificatePassword!=null && sslCertificatePassword .trim().length()>0){
            System.setProperty("javax.net.ssl.keyStorePassword", sslCertificatePassword ) ;
            System.setProperty("SSLCertificatePassword", sslCertificatePassword ) ;
        }

        // The type is also mirrored into KeystoreTypeForTC, which getSslCertKeystoreType reads
        // back when its field is blank.
        if (sslCertKeystoreType!=null && sslCertKeystoreType.trim().length()>0){
            System.setProperty("javax.net.ssl.keyStoreType", sslCertKeystoreType) ;
            System.setProperty("KeystoreTypeForTC", sslCertKeystoreType) ;
        }
    }


	public String getAdditionalLdapObjects() {
		return additionalLdapObjects;
	}

	public String getAdminEmail() {
		return adminEmail;
	}

	
	/**
	 * Falls back to user.dir, the process working directory, when app.root.directory is not set.
	 */
	public String getAppRootDirectory(){
		String rootDir = System.getProperty("app.root.directory", System.getProperty("user.dir")) ;
		return rootDir ;
	}

	public int getArchiveAfter() {
		return archiveAfter;
	}

	public int getAuthUserMessageThreshold(){
		return authUserMessageThreshold ;
	}

	public int getAutoTrimCachePercent() {
		return autoTrimCachePercent;
	}

    /**
     * Formats the configured bind IP into an option list through HostInfo. The list is built from
     * whatever the field holds, including null.
     */
    public String getBindingOptionsForSmtpProxy(){
        return HostInfo.printOptionList(getSmtpProxyBindIP()) ;
    }

	public String getCatchAllRecipient() {
		return catchAllRecipient;
	}

	public long getCd() {
		return cd ;
	}

	public String getChallengeResponseEmail() {
		return challengeResponseEmail;
	}

	public int getChallengeResponseThreshold() {
		return challengeResponseThreshold;
	}


	public String getClamAVHost() {
		return clamAVHost;
	}


	public int getClamdPort(){
		return clamdPort;
	}


	public String getCpuMonitorPath() {
		return cpuMonitorPath;
	}

	/**
	 * Returns the raw stored integer. Only the value 2 makes isCsrfFilteringEnabled return true.
	 */
	public int getCsrfFilteringDisabled() {
		return csrfFilteringDisabled;
	}

	public String getDbUrl(){
		return dbUrl;
	}


	/**
	 * Inserts the text unchanged between pre tags, so any markup in it is passed through as it
	 * stands.
	 */
	public String getDisclaimerHtml(String disclaimerText){
        return "<pre>"+disclaimerText+"</pre>" ;
    }

    /**
     * Uses CRLF for the dashed separator lines but a bare LF after the first sentence.
     */
    public String getDisclaimerX(){
        return "-------------------------------------------------------"
            + "\r\n" + "You don't pay to get spam, why pay to clean it.\n" + "Visit http://"
            + SMFrontResourceHandler.getInstance().getCompanyWebAddress() + " for details and free downloads."
            + "\r\n" + "-------------------------------------------------------" ;
    }

	public String getDmarcObEmail() {
		return dmarcObEmail;
	}

    /**
     * Null becomes an empty string, so callers can concatenate without a null check. The same
     * holds for getDmarcRuf.
     */
    public String getDmarcRua(){
		return dmarcRua == null ? "" : dmarcRua ;
    }


    public String getDmarcRuf(){
		return dmarcRuf == null ? "" : dmarcRuf ;
    }

	public String getDnsServer() {
		return dnsServer;
	}

    public int getDonate() {
        return donate;
    }

    /**
     * A blank or null value yields "donations@" followed by the resource handler's domain. That
     * derived address is never stored in the field.
     */
    public String getDonationEmail(){
        return (donationEmail == null || donationEmail .trim().length() == 0) ?  "donations@" + SMFrontResourceHandler.getInstance().getDomain() : donationEmail  ;
    }

	/**
	 * Null becomes ""; whitespace-only values are returned as they are.
	 */
	public String getEmailLogFileName(){
		if (emailLogFileName == null) return "" ;
		return emailLogFileName;
	}


	/**
	 * Returns the same field as getLdapPwd; neither getter transforms the value.
	 */
	public String getEncryptedLdapPwd() {
		return ldapPwd;
	}

	public int getFreeDiskThreshold(){
		return freeDiskThreshold;
	}

	public String getGoodSubject() {
		return goodSubject;
	}

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public String getHttpProxyPwd() {
        return httpProxyPwd;
    }

    public String getHttpProxyUid() {
        return httpProxyUid;
    }

	public int getImapPort() {
		return imapPort;
	}

	public int getImapSSLPort() {
		return imapSSLPort;
	}

	public int getIncorrectPasswordThreshold(){
		return incorrectPasswordThreshold ;
	}

	public int getIndependentRepository() {
		return independentRepository;
	}

	public String getJdbcClassName() {
		return jdbcClassName;
	}
	public int getJunkRepositoryThreshold() {
		return junkRepositoryThreshold ;
	}

	public String getJvmPath() {
		return jvmPath;
	}

	public long getLad() {
		return lad;
	}

	public long getLastAskedForXeamsAd() {
		return lastAskedForXeamsAd;
	}

	public String getLdapBaseDN() {
		return ldapBaseDN;
	}

	/**
	 * Identical to getEncryptedLdapPwd; setLdapPwd and setEncryptedLdapPwd both write this one
	 * field.
	 */
	public String getLdapPwd() {
		return ldapPwd;
	}

	public String getLdapRootName() {
		return ldapRootName;
	}

	public int getLdapScore() {
		return ldapScore;
	}
	public String getLdapServerHost() {
		return ldapServerHost;
	}

    public String getLdapUser() {
		return ldapUser;
	}

	public int getLoggingConfiguration() {
		return loggingConfiguration;
	}

	public String getMachineDomainName(){
		// Blank or null falls back to the resource handler's domain on every call, without storing
		// it.
		return (machineDomainName == null || machineDomainName.trim().length() == 0) ? SMFrontResourceHandler.getInstance().getDomain() : machineDomainName ;
	}

	public String getManualReportSender() {
		return manualReportSender;
	}


	public String getMasterReportRecipient() {
		return masterReportRecipient;
	}

	public int getMaxConnections(){
		return maxConnections ;
	}

	public int getMaxEmailSize(){
		return maxEmailSize ;
	}

	/**
	 * Reads the heap size from the -Xmx option in vmParams and returns the number as written, so
	 * the unit letter is dropped. The result is -1 when the digits cannot be parsed.
	 */
	public int getMaxMemory() {
		String tempMem = MatchingEngine.extract(vmParams, "-Xmx[0-9]{1,5}");
		int memory = -1 ;
		try {
			// Skips the four characters of "-Xmx". For "-Xmx512m -Dx=y" the match is -Xmx512,
			// which gives 512. The pattern allows at most five digits.
			memory = Integer.parseInt(tempMem.substring(4)) ;  //Example: -Xmx512m
		} catch (NumberFormatException e) {
			System.err.println("Unable to parse VM Params. ("+ vmParams + "). " + e.getMessage()) ;
		}

		return memory ;
	}
	
	public int getMaxRecipientsPerConnection(){
		return maxRecipientsPerConnection ;
	}

    public int getMaxScoreForReports() {
        return maxScoreForReports;
    }

	public long getModifiedFlagsBitmap() {
		return modifiedFlagsBitmap;
	}

	/**
	 * A configured command always wins. Without one, the result depends on the host operating
	 * system.
	 */
	public String getNtServiceCommand() {
        if (ntServiceCommand != null && ntServiceCommand .trim().length() != 0){
            return ntServiceCommand ;
        }

        // The match is case-insensitive and looks for "windows" anywhere in os.name, so "Windows
        // Server 2019" matches.
        String os = System.getProperty("os.name").toLowerCase() ;
        if (os.indexOf("windows")>=0){
            return "net start Xeams" ;
        }

        // Other systems get an empty string, not null.
        return "" ;
	}

	public int getNumDaysToDisplayMessagesWithoutSearch() {
        return numDaysToDisplayMessagesWithoutSearch;
    }
	public int getNumDaysToHoldGoodMessages() {
		return numDaysToHoldGoodMessages;
	}

	public int getNumDaysToHoldJunkMessages() {
		return numDaysToHoldJunkMessages;
	}

	public int getNumDaysToHoldPossibleJunk() {
		return numDaysToHoldPossibleJunk;
	}
	public String getPassword() {
		return password;
	}

	public int getPop3Port() {
		return pop3Port;
	}

	public int getPop3SSLPort() {
		return pop3SSLPort;
	}

	public int getPopFetchInterval() {
		return popFetchInterval;
	}

	public List<PopFetcherHolder> getPopFetchList() {
		return popFetchList;
	}

	public int getPort() {
		return port;
	}

	public String getPossibleSpamSubject() {
		return possibleSpamSubject;
	}

	public int getProxyNoopInterval(){
		return proxyNoopInterval ;
	}

	public int getProxySmtpPort() {
		return proxySmtpPort;
	}

	public int getProxySmtpPort2() {
		return proxySmtpPort2;
	}

	public String getReadNewsId() {
		return readNewsId;
	}

	public String getReportersEmailAddress() {
		return reportersEmailAddress;
	}

	public String getReportersName() {
		return reportersName;
	}

	public int getRestartAfterXHours(){
		return restartAfterXHours ;
	}

	public String getRmiBindingHost(){
		return rmiBindingHost ;
	}

	public int getRmiLookupPort(){
		return rmiLookupPort ;
	}

	public int getRmiMasterPort(){
		return rmiMasterPort ;
	}

	public int getRmiSlavePort(){
		return rmiSlavePort ;
	}

    public int getSecureWebServerPort() {
        return secureWebServerPort;
    }

    /**
     * A limit of zero or below is replaced by 30 and written back, so the field itself changes on
     * first read.
     */
    public int getSenderHistoryLimit(){
        if (senderHistoryLimit <= 0) senderHistoryLimit = 30 ;
        return senderHistoryLimit ;
    }

    public int getSenderHistoryMinCount(){
        return senderHistoryMinCount ;
    }

	public String getSerialNumber() {
		return serialNumber ;
	}

	public int getServerType() {
		return serverType;
	}

	/**
	 * Maps the three ST_ constants to labels and anything else, including the unset 0, to
	 * "Unknown".
	 */
	public String getServerTypeString() {
		if (serverType==ST_STAND_ALONE) return "Stand Alone" ;
		if (serverType==ST_FIREWALL) return "Spam Firewall" ;
		if (serverType==ST_HYBRID) return "Hybrid Mode" ;
		return "Unknown" ;
	}


	public int getSlaveReloadBitmap(){
		return slaveReloadBitmap ;
	}

	public String getSmtpErrorMessage() {
		return smtpErrorMessage;
	}

	/**
	 * When the field is blank and mail.smtp.localhost is set, the property value is copied into
	 * the field and kept. An unset property leaves a blank field as it is.
	 */
	public String getSmtpHeloCommand() {
		if (System.getProperty("mail.smtp.localhost", "").length()>0){
			if (smtpHeloCommand==null || smtpHeloCommand.trim().length()==0){
				smtpHeloCommand = System.getProperty("mail.smtp.localhost") ;
			}
		}

		return smtpHeloCommand;
	}


	/**
	 * Blank or whitespace-only values read as "localhost", though setSmtpHost only replaces null
	 * and the exact empty string.
	 */
	public String getSmtpHost() {
		if (smtpHost == null || smtpHost.trim().length()==0) return "localhost" ;
		return smtpHost;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}
	public String getSmtpProxyBindIP() {
		return smtpProxyBindIP;
	}
	public int getSmtpRetryCount() {
		return smtpRetryCount;
	}

	public int getSmtpRetryInterval() {
		return smtpRetryInterval;
	}

	public String getSmtpSignature() {
		return smtpSignature;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public int getSocketLingerTime() {
		return socketLingerTime;
	}

	public String getSpamLearner() {
		return spamLearner;
	}

	public String getSpamSubject() {
		return spamSubject ;
	}

    /**
     * A blank field falls back to the static lookup without downloading and without storing the
     * result, so the property is consulted on each call.
     */
    public String getSslCertificateFileName(){
        if (sslCertificateFileName == null || sslCertificateFileName.length()==0){
            return getSSLCertificateFileName(false);
        }

        return sslCertificateFileName;
    }

    /**
     * An empty password is replaced by the javax.net.ssl.keyStorePassword property, or "password"
     * when that is unset. The replacement is cached in the field.
     */
    public String getSslCertificatePassword() {
        if (sslCertificatePassword == null || sslCertificatePassword.length()==0){
            sslCertificatePassword = System.getProperty("javax.net.ssl.keyStorePassword", "password")  ;
        }
        return sslCertificatePassword;
    }

    /**
     * Falls back to the KeystoreTypeForTC property that configureSSLProperties sets, or "". The
     * fallback is cached in the field.
     */
    public String getSslCertKeystoreType() {
        if (sslCertKeystoreType == null || sslCertKeystoreType.length()==0){
            sslCertKeystoreType = System.getProperty("KeystoreTypeForTC", "") ;
        }
        return sslCertKeystoreType;
    }

    public String getStagingNDREmail() {
		return stagingNDREmail;
	}

	public boolean getStagingNDREnabled() {
		return stagingNDREnabled;
	}

	public String getSynaManHost() {
		return synaManHost;
	}

	public String getSynaManPlug() {
		String synaMan = "Try using an alternate mechanism, such as SynaMan - visit http://filetransfer.example for details." ;
		// Only the exact string "true" hides the text; "TRUE" or "yes" do not.
		if (System.getProperty("HideSynaMan", "false").equals("true")) return "" ;
		return synaMan ;
	}

	public int getSyncTasksForCM() {
		return syncTasksForCM;
	}

    public String getTargetSmtpHost() {
		return targetSmtpHost;
	}

    // Note: we'll use the first returned server in case of multiple. 
    // In addition to ',' let's also support '|' separator
    public String getTargetSmtpHostFirstPref() {
    	// A null host gives "" rather than null. A value with no separator is returned whole,
    	// untrimmed.
    	String candidate = getTargetSmtpHost() ;
    	if ( candidate == null ) return "" ;
    	//to support multiple delimiter
    	if (candidate .indexOf(',') > 0){
    		TokenHolder tokens = new TokenHolder(candidate, ",") ;
    		return tokens .getTokenAt( 0 ) ;
    	}
    	//to support multiple delimiter
    	if (candidate .indexOf('|') > 0){
    		TokenHolder tokens = new TokenHolder(candidate, "|") ;
    		return tokens .getTokenAt( 0 ) ;
    	}
       	return candidate ;
    }

	public int getTargetSmtpPort() {
		return targetSmtpPort;
	}

	public long getUced() {
		return uced;
	}

	public String getUserId() {
		return userId;
	}

	public int getViewMessageRecPerPage() {
        return viewMessageRecPerPage;
    }

	public String getVmParams(){
		// A blank value is replaced by a default heap and logging option string, and the default
		// is stored in the field. getMaxMemory then reads 512 from it.
		if (vmParams == null || vmParams.trim().length()==0){
			vmParams = "-Xmx512m -DLoggingConfigFile=logconfig.xml" ;
		}
		return vmParams ;
	}

	
	public int getWebServerPort(){
		return webServerPort ;
	}

	public boolean isAllowEmailAssociationByUsers() {
		return allowEmailAssociationByUsers;
	}

	public boolean isAllowRemoteRestart() {
		return allowRemoteRestart;
	}  
	
	public boolean isAllowSmtpAuthOnPrimary() {
		return allowSmtpAuthOnPrimary;
	}

	public boolean isAllowSmtpAuthOnSecondary() {
		return allowSmtpAuthOnSecondary;
	}

	public boolean isAllowTempEmailsWithPlusSign() {
		return allowTempEmailsWithPlusSign;
	}

	public boolean isAppendNdrHeader() {
		return appendNdrHeader;
	}

	public boolean isArchiveGood() {
		return archiveGood;
	}

	public boolean isArchivePossible() {
		return archivePossible;
	}

	public boolean isArchiveSpam() {
		return archiveSpam;
	}

	public boolean isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() {
        return askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
    }

	public boolean isAsychProcessingForStaging() {
		return asychProcessingForStaging;
	}

	public boolean isAutoFixUserRepository(){
		return autoFixUserRepository;
	}

	public boolean isAutoSyncAssociatedEmailsFromAD() {
		return autoSyncAssociatedEmailsFromAD;
	}

	public boolean isAutoUpdateEnabled(){
        return autoUpdateEnabled ;
    }

    public boolean isAutoUpdateNotificationEnabled(){
        return autoUpdateNotificationEnabled ;
    }

	public boolean isChallengeResponseEnabled() {
		return challengeResponseEnabled;
	}

	public boolean isChore() {
		return chore;
	}
	
	public boolean isClusteringEnabledOld() {
		return clusteringEnabledOld;
	}

	/**
	 * A node counts as master only while clustering is enabled. clusterMasterOld alone is not
	 * enough.
	 */
	public boolean isClusterMasterEnabledOld() {
		if ( clusteringEnabledOld && clusterMasterOld  ){
			return true ;
		}
		return false ;
	}

	
	public boolean isClusterMasterOld() {
		return clusterMasterOld;
	}

	/**
	 * Slave means clustering is on and the master flag is off. With clustering off, both this
	 * method and isClusterMasterEnabledOld return false.
	 */
	public boolean isClusterSlaveEnabledOld() {
		if ((clusteringEnabledOld) && (clusterMasterOld == false)){ // clusteringEnabled is true and clusterMaster is false
			return true ;
		}
		return false ;
	}

	public boolean isCompactView(){
		return compactView ;
	}

    /**
     * Only the stored value 2 enables filtering; 0, 1 and any other number leave it disabled.
     */
    public boolean isCsrfFilteringEnabled(){
        if (csrfFilteringDisabled == 2) return true ;
        return false ;
    }
	
	public boolean isDbUsedForPersistence(){
		return dbUsedForPersistence ;
	}
	
	/**
	 * Checks the working directory on each call and sets is.syna.dev when the marker file exists.
	 * The property is never cleared when the file is gone.
	 */
	public boolean isDev(){
		boolean answer = new File("isDev.txt").exists() ;
		if (answer == true){
			System.setProperty("is.syna.dev", "true") ;
		}
		return answer ;
	}

	public boolean isDheeth(){
		return dheeth ;
	}

	public boolean isDisplayPlainMessagesForUserMarkings() {
        return displayPlainMessagesForUserMarkings;
    }

	public boolean isDisplayRawCodeInViewMessage(){
		return displayRawCodeInViewMessage ;
	}
	
	public boolean isDmarcReportingEnabled() {
		return dmarcReportingEnabled;
	}

    // donate bits: 1 = spam, 2 = possible spam, 4 = good messages
    public boolean isDonateGood(){
        // A zero or negative mask reports no bits at all, even if a negative number has bit 4 set
        // in two's complement. The same guard is used for the other two donate checks.
        if (donate <= 0 ) return false ;
        if ((donate & 4)==4 ) return true ;
        return false ;
    }

    public boolean isDonatePossibleSpam(){
        if (donate <= 0 ) return false ;
        if ((donate & 2)==2 ) return true ;
        return false ;
    }

    public boolean isDonateSpam(){
        if (donate <= 0 ) return false ;
        if ((donate & 1)==1 ) return true ;
        return false ;
    }

	public boolean isDonationsAccepted() {
        return donationsAccepted;
    }

	public boolean isDrvEnabledOnPort2525ForExchange() {
		return drvEnabledOnPort2525ForExchange;
	}

    public boolean isEnableAdWithSmtpProxy() {
        return enableAdWithSmtpProxy;
    }
	public boolean isFlipBypassListToInclusion() {
		return flipBypassListToInclusion ;
	}

	public boolean isForgeryAlert() {
		return forgeryAlert;
	}

	public boolean isGreyListingEnabledForProxy() {
		return greyListingEnabledForProxy;
	}

	public boolean isGreyListingEnabledForStaging() {
		return greyListingEnabledForStaging;
	}

	public boolean isHoneyPot() {
		return honeyPot;
	}

    public boolean isHttpProxyEnabled() {
        return httpProxyEnabled;
    }

	public boolean isIncludePossibleSpamInDailyReport() {
        return includePossibleSpamInDailyReport;
    }

	public boolean isIncludeRecipientInLiveUpdate() {
		return includeRecipientInLiveUpdate;
	}

	public boolean isInHouse(){
		return inHouse ;
	}

	public boolean isInitialSetupDone() {
		return initialSetupDone;
	}
	
	public boolean isIsExchange55() {
		return isExchange55 ;
	}

	public boolean isLdapIntegratedUser() {
        return ldapIntegratedUser;
    }
	public boolean isLdapLookupRequired() {
		return ldapLookupRequired;
	}

    public boolean isLdapUseInSmtpRcptTo() {
        return ldapUseInSmtpRcptTo;
    }

	public boolean isLogConsoleStatements() {
		return logConsoleStatements;
	}

	public boolean isLoginCreationDisabled() {
		return loginCreationDisabled;
	}
	
	public boolean isMultiDomain() {
		return multiDomain ;
	}

    public boolean isNDRIncludeBodyEnabled() {
		return ndrIncludeBodyEnabled;
	}

    public boolean isNdrOnlyForOutboundEmails() {
		return ndrOnlyForOutboundEmails;
	}

	public boolean isOffice365ExcludedFromGreyListing() {
		return office365ExcludedFromGreyListing;
	}

	public boolean isPerUserBayesian() {
		return perUserBayesian ;
	}
	
	public boolean isPopFetchEnabled() {
		return popFetchEnabled;
	}

	public boolean isRejectEmailsForInvalidUsers() {
		return rejectEmailsForInvalidUsers;
	}

	public boolean isReplaceExistingLocalUserWhenAddingAdUser() {
		return replaceExistingLocalUserWhenAddingAdUser;
	}

	public boolean isReplaceNullsWithSpaceBeforeParsing() {
		return replaceNullsWithSpaceBeforeParsing;
	}

	public boolean isRestrictFilteringToLocalUsers() {
		return restrictFilteringToLocalUsers;
	}

	public boolean isRetainOlderReportsInMemory(){
		return retainOlderReportsInMemory;
	}

	public boolean isRewriteEmailBeforeSending() {
		return rewriteEmailBeforeSending ;
	}
	
	public boolean isSaveProcessingEmails() {
		return saveProcessingEmails;
	}

	public boolean isSendAutoUpdateNotification() {
        return sendAutoUpdateNotification;
    }

	public boolean isSendSMTPErrorWhenQuarantined() {
		return sendSMTPErrorWhenQuarantined;
	}

    public boolean isSharedBayesian(){
		return sharedBayesian ;
	}
    
	public boolean isSkipInitialMessageCache() {
		return skipInitialMessageCache;
	}

	public boolean isSmtpAuthRequired(){
		return smtpAuthRequired ;
	}
	
	public boolean isSmtpProxyIsAsync() {
		return smtpProxyIsAsync;
	}

	public boolean isSmtpProxyServerEnabled(){
		return smtpProxyServerEnabled ;
	}

	public boolean isStagingServerEnabled() {
		return stagingServerEnabled;
	}

	public boolean isStartTLS4ProxyEnabled() {
		return startTLS4ProxyEnabled;
	}

	public boolean isStartTLSEnabled() {
		return startTLSEnabled;
	}

	public boolean isStatusEmailNotification() {
		return statusEmailNotification;
	}
	
	public boolean isSubmitPhishing() {
		return submitPhishing;
	}

	public boolean isSynaManEnabled(){
		if (synaManHost == null || synaManHost.trim().isEmpty() ) return false ;
		return true ;
	}

    public boolean isTomcatStartedOnSecurePort() {
        return tomcatStartedOnSecurePort;
    }

    public boolean isValidateRecipientWithNextHop() {
		return validateRecipientWithNextHop;
	}

	public boolean isVerifyWithExchange() {
		return verifyWithExchange;
	}

    public boolean isWatchdogEnabled() {
        return watchdogEnabled;
    }

    public boolean isXeamsAdEnabled() {
		return xeamsAdEnabled;
	}
    
    /**
     * A one-time migration: unless MFB_PROXY_ASYNC is already recorded, it forces the asynchronous
     * proxy on and records the bit. Once the bit is saved, later calls change nothing, so a user's
     * later choice to turn it off is kept.
     */
    public void modifiedDefaults(){
        boolean saveRequired = false ; // remains false unless something has been modified
        // Compares against the bit itself because the bitmap may hold other bits. For a bitmap of
        // 0, 0 & 1 is 0, not 1, so the migration runs.
        if (( getModifiedFlagsBitmap() & MFB_PROXY_ASYNC) != MFB_PROXY_ASYNC ){
            setSmtpProxyIsAsync(true) ;
            setModifiedFlagsBitmap( getModifiedFlagsBitmap() | MFB_PROXY_ASYNC  ) ;
            saveRequired = true ;
        }

        // Saving only when something changed avoids rewriting the file on every startup.
        if ( saveRequired ){
            saveConfig() ;
        }
    }
	
	public void setAdditionalLdapObjects(String additionalLdapObjects) {
		this.additionalLdapObjects = additionalLdapObjects;
	}

	public void setAdminEmail(String adminEmail) {
		this.adminEmail = adminEmail;
	}

	public void setAllowEmailAssociationByUsers(boolean allowEmailAssociationByUsers) {
		this.allowEmailAssociationByUsers = allowEmailAssociationByUsers;
	}

    public void setAllowRemoteRestart(boolean allowRemoteRestart) {
        this.allowRemoteRestart = allowRemoteRestart;
    }
    
	public void setAllowSmtpAuthOnPrimary(boolean allowSmtpAuthOnPrimary) {
		this.allowSmtpAuthOnPrimary = allowSmtpAuthOnPrimary;
	}

	public void setAllowSmtpAuthOnSecondary(boolean allowSmtpAuthOnSecondary) {
		this.allowSmtpAuthOnSecondary = allowSmtpAuthOnSecondary;
	}

	public void setAllowTempEmailsWithPlusSign(boolean allowTempEmailsWithPlusSign) {
		this.allowTempEmailsWithPlusSign = allowTempEmailsWithPlusSign;
	}

    public void setAppendNdrHeader(boolean appendNdrHeader) {
        this.appendNdrHeader = appendNdrHeader;
    }

    public void setArchiveAfter(int newValue){
		archiveAfter = newValue ;
	}
	
    public void setArchiveGood(boolean archiveGood) {
		this.archiveGood = archiveGood;
	}

	public void setArchivePossible(boolean archivePossible) {
		this.archivePossible = archivePossible;
	}

	public void setArchiveSpam(boolean archiveSpam) {
		this.archiveSpam = archiveSpam;
	}
	
    public void setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(boolean askQuestionWhenUserTriesToRestoreEmailFromDailyReport) {
        this.askQuestionWhenUserTriesToRestoreEmailFromDailyReport = askQuestionWhenUserTriesToRestoreEmailFromDailyReport;
    }

	
    public void setAsychProcessingForStaging(boolean asychProcessingForStaging) {
        this.asychProcessingForStaging = asychProcessingForStaging;
    }

	public void setAuthUserMessageThreshold(int authUserMessageThreshold) {
		this.authUserMessageThreshold = authUserMessageThreshold;
	}

	
	public void setAutoFixUserRepository(boolean autoFixUserRepository){
		this.autoFixUserRepository = autoFixUserRepository ;
	}

	public void setAutoSyncAssociatedEmailsFromAD(boolean autoSyncAssociatedEmailsFromAD) {
		this.autoSyncAssociatedEmailsFromAD = autoSyncAssociatedEmailsFromAD;
	}

	public void setAutoTrimCachePercent(int autoTrimCachePercent) {
		this.autoTrimCachePercent = autoTrimCachePercent;
	}

	public void setAutoUpdateEnabled(boolean autoUpdateEnabled){
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    public void setAutoUpdateNotificationEnabled(boolean autoUpdateNotificationEnabled) {
        this.autoUpdateNotificationEnabled = autoUpdateNotificationEnabled;
    }
    public void setCatchAllRecipient(String catchAllRecipient) {
		// Null is stored as an empty string, so the getter never returns null after this setter
		// runs.
		if (catchAllRecipient == null) catchAllRecipient = "" ;
		this.catchAllRecipient = catchAllRecipient;
	}

	public void setCd(long cd) {
		this.cd = cd;
	}

	public void setChallengeResponseEmail(String challengeResponseEmail) {
		this.challengeResponseEmail = challengeResponseEmail;
	}

	public void setChallengeResponseEnabled(boolean challengeResponseEnabled) {
		this.challengeResponseEnabled = challengeResponseEnabled;
	}

	
	public void setChallengeResponseThreshold(int challengeResponseThreshold) {
		this.challengeResponseThreshold = challengeResponseThreshold;
	}

	/**
	 * When the flag is turned on, an object of a helper class is constructed first and not kept;
	 * turning it off does nothing extra.
	 */
	public void setChore(boolean chore) {
		if (chore==true){
			new JusticeChoudhary() ;
		}
		this.chore = chore;
	}


	public void setClamAVHost(String clamAVHost) {
		this.clamAVHost = clamAVHost;
	}

	public void setClamdPort(int clamdPort) {
		this.clamdPort = clamdPort;
	}

	
	public void setClusteringEnabledOld(boolean clusterEnabled) {
		this.clusteringEnabledOld = clusterEnabled;
	}


	public void setClusterMasterOld(boolean clusterMaster ) {
		this.clusterMasterOld = clusterMaster;
	}
	
	public void setCompactView(boolean compactView){
		this.compactView = compactView ;
	}

	
	public void setCpuMonitorPath(String cpuMonitorPath) {
		this.cpuMonitorPath = cpuMonitorPath;
	}

    public void setCsrfFilteringDisabled(int csrfFilteringDisabled) {
        this.csrfFilteringDisabled = csrfFilteringDisabled;
    }

    public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	public void setDbUsedForPersistence(boolean newValue){
		this.dbUsedForPersistence = newValue ;
	}

	public void setDheeth(boolean newValue){
		this.dheeth = newValue ;
	}

	public void setDisplayPlainMessagesForUserMarkings(boolean displayPlainMessagesForUserMarkings) {
        this.displayPlainMessagesForUserMarkings = displayPlainMessagesForUserMarkings;
    }

	public void setDisplayRawCodeInViewMessage(boolean displayRawCodeInViewMessage) {
        this.displayRawCodeInViewMessage = displayRawCodeInViewMessage;
    }

    public void setDmarcObEmail(String dmarcObEmail) {
		this.dmarcObEmail = dmarcObEmail;
	}

	public void setDmarcReportingEnabled(boolean dmarcReportingEnabled) {
		this.dmarcReportingEnabled = dmarcReportingEnabled;
	}

    public void setDmarcRua(String dmarcRua){
		this.dmarcRua =  dmarcRua ;
    }

    public void setDmarcRuf(String dmarcRuf){
		this.dmarcRuf =  dmarcRuf ;
    }

	public void setDnsServer(String dnsServer) {
		// Null becomes "" because System.setProperty rejects a null value. The setting is also
		// published JVM-wide under default.dns.server.
		if ( dnsServer == null ) dnsServer = "" ;
		this.dnsServer = dnsServer;
		System.setProperty("default.dns.server", dnsServer) ;
	}

    public void setDonate(int donate) {
        this.donate = donate;
    }

    /**
     * Sets or clears bit 4 without touching the other donation bits.
     */
    public void setDonateGood(boolean newValue){
        if (newValue == true){
            donate |= 4  ;
        }else {
            // XOR clears the bit only after isDonateGood confirms it is set, so clearing an unset
            // bit is a no-op. A negative mask reports false and is left unchanged.
            if (isDonateGood() == true){
                donate ^= 4 ;
            }
        }
    }

    public void setDonatePossibleSpam(boolean newValue){
        if (newValue == true){
            donate |= 2  ;
        }else {
            // Same guarded XOR as setDonateGood, applied to bit 2.
            if (isDonatePossibleSpam() == true){
                donate ^= 2 ;
            }
        }
    }

    public void setDonateSpam(boolean newValue){
        if (newValue == true){
            donate |= 1  ;
        }else {
            // Same guarded XOR, applied to bit 1.
            if (isDonateSpam() == true){
                donate ^= 1 ;
            }
        }
    }

	public void setDonationEmail(String donationEmail){
        this.donationEmail  = donationEmail;
    }

	public void setDonationsAccepted(boolean donationsAccepted) {
        this.donationsAccepted = donationsAccepted;
    }

	public void setDrvEnabledOnPort2525ForExchange(boolean drvEnabledOnPort2525ForExchange) {
		this.drvEnabledOnPort2525ForExchange = drvEnabledOnPort2525ForExchange;
	}

	public void setEmailLogFileName(String emailLogFileName) {
		this.emailLogFileName = emailLogFileName;
	}

    public void setEnableAdWithSmtpProxy(boolean enableAdWithSmtpProxy) {
        this.enableAdWithSmtpProxy = enableAdWithSmtpProxy;
    }

    public void setEncryptedLdapPwd(String pwd ){
         ldapPwd = pwd ;
    }

	public void setFlipBypassListToInclusion(boolean flipBypassListToInclusion) {
		this.flipBypassListToInclusion = flipBypassListToInclusion;
	}

    public void setForgeryAlert(boolean newValue){
		forgeryAlert = newValue ;
	}

	public void setFreeDiskThreshold(int freeDiskThreshold) {
		this.freeDiskThreshold = freeDiskThreshold;
	}

	public void setGoodSubject(String goodSubject) {
		// A blank or null subject is stored as "Good Message", so the getter always has text after
		// this setter runs.
		if (goodSubject == null || goodSubject.trim().length()==0) goodSubject = "Good Message" ;
		this.goodSubject = goodSubject;
	}

	public void setGreyListingEnabledForProxy(boolean greyListingEnabledForProxy) {
		this.greyListingEnabledForProxy = greyListingEnabledForProxy;
	}

	public void setGreyListingEnabledForStaging(boolean greyListingEnabledForStaging) {
		this.greyListingEnabledForStaging = greyListingEnabledForStaging;
	}

    public void setHoneyPot(boolean honeyPot){
        this.honeyPot = honeyPot;
    }

    public void setHttpProxyEnabled(boolean httpProxyEnabled){
        this.httpProxyEnabled = httpProxyEnabled;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public void setHttpProxyPort(int httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public void setHttpProxyPwd(String httpProxyPwd) {
        this.httpProxyPwd = httpProxyPwd;
    }

    public void setHttpProxyUid(String httpProxyUid) {
        this.httpProxyUid = httpProxyUid;
    }

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}

	public void setImapSSLPort(int imapSSLPort) {
		this.imapSSLPort = imapSSLPort;
	}

	public void setIncludePossibleSpamInDailyReport(boolean includePossibleSpamInDailyReport) {
        this.includePossibleSpamInDailyReport = includePossibleSpamInDailyReport;
    }

	public void setIncludeRecipientInLiveUpdate(boolean includeRecipientInLiveUpdate) {
		this.includeRecipientInLiveUpdate = includeRecipientInLiveUpdate;
	}

	public void setIncorrectPasswordThreshold(int incorrectPasswordThreshold) {
		this.incorrectPasswordThreshold = incorrectPasswordThreshold;
	}

	public void setIndependentRepository(int independentRepository) {
		this.independentRepository = independentRepository;
	}

	public void setInHouse(boolean inHouse){
		this.inHouse = inHouse ;
	}

	public void setInitialSetupDone(boolean newValue){
		initialSetupDone = newValue ;
	}

	public void setIsExchange55(boolean isExchange55) {
		this.isExchange55 = isExchange55;
	}

	public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	public void setJunkRepositoryThreshold(int junkRepositoryThreshold){
		this.junkRepositoryThreshold = junkRepositoryThreshold;
	}

	public void setJvmPath(String jvmPath) {
		// A blank path becomes the relative jre/bin/java, which resolves against the working
		// directory.
		if (jvmPath == null || jvmPath.trim().length()==0) jvmPath = "jre/bin/java" ;
		this.jvmPath = jvmPath;
	}

	public void setLad(long lad) {
		this.lad = lad;
	}

	public void setLastAskedForXeamsAd(long lastAskedForXeamsAd) {
		this.lastAskedForXeamsAd = lastAskedForXeamsAd;
	}

	/**
	 * Parses milliseconds since the epoch from text. Missing or unparsable text means the prompt
	 * was last shown 30 days ago.
	 */
	public void setLastAskedForXeamsAd(String lastAskedForXeamsAdString) {
		if (lastAskedForXeamsAdString == null || lastAskedForXeamsAdString.isEmpty()) {
			// 1000 * 60 * 60 * 24 is 86,400,000 and fits in an int. Multiplying by 30L promotes to
			// long, giving 2,592,000,000 ms, which would overflow an int.
			lastAskedForXeamsAd = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30L) ; // 30 days in the past
		} else {
			try {
				lastAskedForXeamsAd = Long.parseLong(lastAskedForXeamsAdString) ;
			} catch (Exception e) {
				lastAskedForXeamsAd = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30L) ; // 30 days in the past. Error
			}
		}
	}

	public void setLdapBaseDN(String ldapBaseDN) {
		this.ldapBaseDN = ldapBaseDN;
	}

	public void setLdapIntegratedUser(boolean ldapIntegratedUser) {
        this.ldapIntegratedUser = ldapIntegratedUser;
    }

	public void setLdapLookupRequired(boolean ldapLookupRequired) {
		this.ldapLookupRequired = ldapLookupRequired;
	}

	public void setLdapPwd(String ldapPwd) {
		this.ldapPwd = ldapPwd;
	}

	public void setLdapRootName(String ldapRootName) {
		this.ldapRootName = ldapRootName;
	}

	public void setLdapScore(int score){
		this.ldapScore = score;
	}
	public void setLdapServerHost(String ldapServerHost) {
		this.ldapServerHost = ldapServerHost;
	}

	public void setLdapUseInSmtpRcptTo(boolean ldapUseInSmtpRcptTo) {
        this.ldapUseInSmtpRcptTo = ldapUseInSmtpRcptTo;
    }

	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}

	public void setLogConsoleStatements(boolean logConsoleStatements) {
		this.logConsoleStatements = logConsoleStatements;
	}
	
	public void setLoggingConfiguration(int loggingConfiguration) {
		this.loggingConfiguration = loggingConfiguration;
	}
	
	public void setLoginCreationDisabled(boolean loginCreationDisabled) {
		this.loginCreationDisabled = loginCreationDisabled;
	}

	public void setMachineDomainName(String machine) {
		this.machineDomainName = machine ;
	}

	public void setManualReportSender(String manualReportSender){
		this.manualReportSender = manualReportSender ;
	}

	public void setMasterReportRecipient(String masterReportRecipient) {
		this.masterReportRecipient = masterReportRecipient;
	}
	
	public void setMaxConnections(int maxConnections){
		this.maxConnections = maxConnections ;
	}

	public void setMaxEmailSize(int maxEmailSize){
		this.maxEmailSize = maxEmailSize ;
	}

	public void setMaxRecipientsPerConnection(int maxRecipientsPerConnection) {
		this.maxRecipientsPerConnection = maxRecipientsPerConnection;
	}

    public void setMaxScoreForReports(int maxScoreForReports) {
        this.maxScoreForReports = maxScoreForReports;
    }

	public void setModifiedFlagsBitmap(long modifiedFlagsBitmap) {
		this.modifiedFlagsBitmap = modifiedFlagsBitmap;
	}

	public void setMultiDomain(boolean flag){
		multiDomain = flag ;
	}

    public void setNDRIncludeBodyEnabled(boolean ndrBody) {
		this.ndrIncludeBodyEnabled = ndrBody;
	}

    public void setNdrOnlyForOutboundEmails(boolean ndrOnlyForOutboundEmails) {
		this.ndrOnlyForOutboundEmails = ndrOnlyForOutboundEmails;
	}

    public void setNtServiceCommand(String ntServiceCommand) {
		this.ntServiceCommand = ntServiceCommand;
	}

    public void setNumDaysToDisplayMessagesWithoutSearch(int numDaysToDisplayMessagesWithoutSearch) {
        this.numDaysToDisplayMessagesWithoutSearch = numDaysToDisplayMessagesWithoutSearch;
    }
	public void setNumDaysToHoldGoodMessages(int numDaysToHoldGoodMessages) {
		this.numDaysToHoldGoodMessages = numDaysToHoldGoodMessages;
	}

	public void setNumDaysToHoldJunkMessages(int numDaysToHoldJunkMessages) {
		this.numDaysToHoldJunkMessages = numDaysToHoldJunkMessages;
	}

	public void setNumDaysToHoldPossibleJunk(int numDaysToHoldPossibleJunk) {
		this.numDaysToHoldPossibleJunk = numDaysToHoldPossibleJunk;
	}
	
    public void setOffice365ExcludedFromGreyListing(boolean newVal){
		this.office365ExcludedFromGreyListing = newVal ;
	}

	public void setPassword(String password){
		this.password = password;
	}

	public void setPerUserBayesian(boolean perUserBayesian){
		this.perUserBayesian = perUserBayesian;
	}

	public void setPop3Port(int pop3Port) {
		this.pop3Port = pop3Port;
	}
	public void setPop3SSLPort(int pop3SSLPort) {
		this.pop3SSLPort = pop3SSLPort;
	}

	public void setPopFetchEnabled(boolean popFetchEnabled) {
		this.popFetchEnabled = popFetchEnabled;
	}
	
	public void setPopFetchInterval(int popFetchInterval) {
		this.popFetchInterval = popFetchInterval;
	}

	public void setPopFetchList(List<PopFetcherHolder> popFetchList) {
		this.popFetchList = popFetchList;
	}

	public void setPort(int port){
		this.port = port;
	}

	public void setPossibleSpamSubject(String possibleSpamSubject) {
		// A blank or null subject is replaced by "PossibleSpam".
		if (possibleSpamSubject == null || possibleSpamSubject.trim().length()==0) possibleSpamSubject = "PossibleSpam" ;
		this.possibleSpamSubject = possibleSpamSubject;
	}

	public void setProxyNoopInterval( int minutes ){
		this.proxyNoopInterval = minutes ;
	}
	public void setProxySmtpPort(int SMTPProxyServer) {
		this.proxySmtpPort = SMTPProxyServer;
	}

	public void setProxySmtpPort2(int SMTPProxyServer2){
		this.proxySmtpPort2 = SMTPProxyServer2 ;
	}
	public void setReadNewsId(String readNewsId) {
		this.readNewsId = readNewsId;
	}

    public void setRejectEmailsForInvalidUsers(boolean rejectEmailsForInvalidUsers) {
        this.rejectEmailsForInvalidUsers = rejectEmailsForInvalidUsers;
    }

	public void setReplaceExistingLocalUserWhenAddingAdUser(boolean replaceExistingLocalUserWhenAddingAdUser) {
		this.replaceExistingLocalUserWhenAddingAdUser = replaceExistingLocalUserWhenAddingAdUser;
	}
	
	public void setReplaceNullsWithSpaceBeforeParsing(boolean replaceNullsWithSpaceBeforeParsing) {
		this.replaceNullsWithSpaceBeforeParsing = replaceNullsWithSpaceBeforeParsing;
	}
	
	public void setReportersEmailAddress(String emailAddress){
		if (emailAddress == null){
			emailAddress = "" ;
		}
		
		// One specific address, matched case-insensitively, is stored as empty, the same as null.
		if ( emailAddress .equalsIgnoreCase("notifications@mailer.example") )
			emailAddress = "" ;
		this.reportersEmailAddress = emailAddress ;
	}

	public void setReportersName(String name){
		// A blank name becomes the product name from the resource handler followed by " Admin
		// Console".
		if (name == null || name.trim().length()==0) name = SMFrontResourceHandler.getInstance().getProductName()+ " Admin Console" ;
		this.reportersName = name ;
	}

	public void setRestartAfterXHours(int restartAfterXHours){
		this.restartAfterXHours = restartAfterXHours ;
	}

	public void setRestrictFilteringToLocalUsers(boolean restrictFilteringToLocalUsers) {
		this.restrictFilteringToLocalUsers = restrictFilteringToLocalUsers;
	}

	
	public void setRetainOlderReportsInMemory(boolean retainOlderReportsInMemory) {
		this.retainOlderReportsInMemory = retainOlderReportsInMemory;
	}

	public void setRewriteEmailBeforeSending(boolean rewriteEmailBeforeSending) {
		this.rewriteEmailBeforeSending  = rewriteEmailBeforeSending;
	}
	public void setRmiBindingHost(String rmiBindingHost){
		this.rmiBindingHost = rmiBindingHost ;
	}

	public void setRmiLookupPort(int rmiLookupPort){
		this.rmiLookupPort = rmiLookupPort ;
	}

	public void setRmiMasterPort(int rmiMasterPort){
		this.rmiMasterPort = rmiMasterPort ;
	}
	public void setRmiSlavePort(int rmiSlavePort){
		this.rmiSlavePort = rmiSlavePort ;
	}

	public void setSaveProcessingEmails(boolean saveProcessingEmails) {
        this.saveProcessingEmails = saveProcessingEmails;
    }

	public void setSecureWebServerPort(int securePort){
        secureWebServerPort = securePort ;
    }

	public void setSendAutoUpdateNotification(boolean sendAutoUpdateNotification) {
        this.sendAutoUpdateNotification = sendAutoUpdateNotification;
    }

    public void setSenderHistoryLimit(int senderHistoryLimit){
        this.senderHistoryLimit = senderHistoryLimit;
    }
    public void setSenderHistoryMinCount(int senderHistoryMinCount){
        this.senderHistoryMinCount = senderHistoryMinCount;
    }
    public void setSendSMTPErrorWhenQuarantined(boolean sendSMTPErrorWhenQuarantined) {
        this.sendSMTPErrorWhenQuarantined = sendSMTPErrorWhenQuarantined;
    }

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber ;
	}
	
	public void setServerType(int serverType){
		this.serverType = serverType ;
	}
	public void setSharedBayesian(boolean sharedBayesian){
		this.sharedBayesian = sharedBayesian ;
	}
	public void setSkipInitialMessageCache(boolean skipInitialMessageCache){
		this.skipInitialMessageCache = skipInitialMessageCache;
	}

	public void setSlaveReloadBitmap(int value){
		// -1 is stored as Integer.MAX_VALUE, which is 0x7FFFFFFF, so every bit except the sign bit
		// is on.
		if (value == -1){
			value = Integer.MAX_VALUE ;
		}
		slaveReloadBitmap = value ;
	}
	
	public void setSmtpAuthRequired(boolean newValue){
		smtpAuthRequired = newValue ;
	}

	public void setSmtpErrorMessage(String Sme) {
		// A blank message is replaced by a fixed rejection sentence, so the stored value is never
		// empty.
		if (Sme==null || Sme.trim().length()==0) Sme = "Your e-mail is considered spam and does not comply with our company policies." ;
		smtpErrorMessage = Sme;
	}

	public void setSmtpHeloCommand(String smtpHeloCommand) {
		// A non-empty value is also published as mail.smtp.localhost. An empty or null value
		// leaves any existing property alone while the field takes the new value.
		if (smtpHeloCommand!=null){
			if (smtpHeloCommand.length()>0){
				System.setProperty("mail.smtp.localhost", smtpHeloCommand) ;
			}
		}
		this.smtpHeloCommand = smtpHeloCommand;
	}

	public void setSmtpHost(String newValue){
			// Only null and the exact empty string become "localhost". A string of spaces is
			// stored, and getSmtpHost maps it to "localhost" on read.
			if (newValue == null || newValue.equals("")){
				smtpHost = "localhost" ;
			} else {
				smtpHost = newValue ;
			}
	}

	public void setSmtpPassword(String newValue){
		smtpPassword = newValue ;
	}

    public void setSmtpProxyBindIP(String smtpBindIP) {
        this.smtpProxyBindIP = smtpBindIP;
    }

	public void setSmtpProxyIsAsync(boolean smtpProxyIsAsync) {
		this.smtpProxyIsAsync = smtpProxyIsAsync;
	}

	public void setSmtpProxyServerEnabled(boolean spamWall){
		this.smtpProxyServerEnabled = spamWall ;
	}
	public void setSmtpRetryCount(int smtpRetryCount) {
		this.smtpRetryCount = smtpRetryCount;
	}

	public void setSmtpRetryInterval(int smtpRetryInterval) {
		this.smtpRetryInterval = smtpRetryInterval;
	}

	public void setSmtpSignature(String smtpSignature) {
		this.smtpSignature = smtpSignature;
	}

    public void setSmtpUser(String newValue){
		smtpUser = newValue ;
	}

	public void setSocketLingerTime(int socketLingerTime) {
		this.socketLingerTime = socketLingerTime;
	}

	public void setSpamLearner(String spamLearner) {
		this.spamLearner = spamLearner;
	}

	public void setSpamSubject(String spamSubject) {
		// A blank or null subject is stored as "Spam".
		if (spamSubject == null || spamSubject.trim().length()==0) spamSubject = "Spam" ;
		this.spamSubject = spamSubject ;
	}


    public void setSslCertificateFileName(String sslCertificateFileName) {
        // The name is trimmed before it is stored, and the value must not be null.
        this.sslCertificateFileName = sslCertificateFileName.trim() ;
    }

    public void setSslCertificatePassword(String sslCertificatePassword) {
        this.sslCertificatePassword = sslCertificatePassword;
    }

    public void setSslCertKeystoreType(String sslCertKeystoreType) {
        this.sslCertKeystoreType = sslCertKeystoreType;
    }

	public void setStagingNDREmail(String stagingNDREmail) {
		this.stagingNDREmail = stagingNDREmail;
	}

    public void setStagingNDREnabled(boolean stagingNDREnabled) {
        this.stagingNDREnabled = stagingNDREnabled;
    }

	public void setStagingServerEnabled(boolean stagingServerEnabled) {
		this.stagingServerEnabled = stagingServerEnabled;
	}

	public void setStartTLS4ProxyEnabled(boolean startTLS4ProxyEnabled) {
		this.startTLS4ProxyEnabled = startTLS4ProxyEnabled;
	}

	public void setStartTLSEnabled(boolean startTLSEnabled) {
		this.startTLSEnabled = startTLSEnabled;
	}

	public void setStatusEmailNotification(boolean statusEmailNotification) {
		this.statusEmailNotification = statusEmailNotification;
	}
	
	public void setSubmitPhishing(boolean submitPhishing){
		this.submitPhishing = submitPhishing ;
	}

	public void setSynaManHost(String synaManHost){
        this.synaManHost = synaManHost;
    }

	public void setSyncTasksForCM(int n ){
		syncTasksForCM = n ;
	}
    public void setTargetSmtpHost(String targetSmtpHost) {
		this.targetSmtpHost = targetSmtpHost ;
	}

	public void setTargetSmtpPort(int targetSmtpPort) {
		this.targetSmtpPort = targetSmtpPort;
	}

	public void setTomcatStartedOnSecurePort(boolean tomcatStartedOnSecurePort) {
        this.tomcatStartedOnSecurePort = tomcatStartedOnSecurePort;
    }

	public void setUced(long uced){
        this.uced = uced ;
    }
	public void setUserId( String userId ){
		this.userId = userId ;
	}

	public void setValidateRecipientWithNextHop(boolean validateRecipientWithNextHop) {
		this.validateRecipientWithNextHop = validateRecipientWithNextHop;
	}

    public void setVerifyWithExchange(boolean verifyWithExchange) {
		this.verifyWithExchange = verifyWithExchange;
	}

	public void setViewMessageRecPerPage(int viewMessageRecPerPage){
		this.viewMessageRecPerPage = viewMessageRecPerPage ;
	}
	public void setVmParams(String vmParams) {
		this.vmParams = vmParams;
	}

	public void setWatchdogEnabled(boolean watchdogEnabled) {
        this.watchdogEnabled = watchdogEnabled;
    }

	public void setWebServerPort(int webServerorPort){
		this.webServerPort = webServerorPort ;
	}
	public void setXeamsAdEnabled(boolean xeamsAdEnabled) {
		this.xeamsAdEnabled = xeamsAdEnabled;
	}
	
    public String getPreferredUrl() {
        return preferredUrl;
    }

    /**
     * Returns the configured URL when it is non-empty and TGlob accepts it. Otherwise it builds
     * one from the first local IP, preferring the secure port.
     */
    public String getPreferredUrlNeverBlank() {
        if (preferredUrl != null && preferredUrl.length()>0 && TGlob.isValidUrl(preferredUrl)) return preferredUrl ;
        String answer = "" ;
        if (secureWebServerPort>0){
            answer = "https://" + HostInfo.getFirstLocalIP() + ":"+secureWebServerPort ;
        } else{
            answer = "http://" + HostInfo.getFirstLocalIP() + ":"+webServerPort ;
        }
        return answer ;
    }


    public String getPreferredUrlWithFrontController() {
        try {
            String preferred = getPreferredUrlNeverBlank() ;
            URL theUrl = new URL(preferred) ;
            String results = theUrl.getProtocol() + "://" + theUrl.getHost() ;
            // URL.getPort returns -1 when the URL has no explicit port, so the default port is
            // left out rather than printed as ":-1".
            if (theUrl.getPort()>0){
                results += ":" + theUrl.getPort() ;
            }
            results += "/FrontController" ;
            return results ;
        } catch (MalformedURLException e) {
            LoggingFW.log(40000, this, "Unable to parse preferred URL: " + getPreferredUrl() + ". Error: " + e.getMessage()) ;
        }

        // Reached only when parsing fails. It returns the raw configured value, which may be
        // empty.
        return getPreferredUrl() ;
    }


    public void setPreferredUrl(String preferredUrl) {
        this.preferredUrl = preferredUrl;
    }

	/**
	 * The whole bitmap is read and replaced in one go. The flag helpers below each rebuild it from
	 * getConfigFlags, so a concurrent update between their read and write could be lost.
	 */
	public long getConfigFlags() { return configFlags; }
	public void setConfigFlags(long configFlags ) { this.configFlags = configFlags; }

	public int getObQueueAlert() { return obQueueAlert; }
	public void setObQueueAlert(int obQueueAlert) { this.obQueueAlert = obQueueAlert; }

	/**
	 * Uses BitArithmetic, while the later flag helpers use BitUtils, but both act on the same
	 * configFlags field.
	 */
	public boolean isForceHttps() { return BitArithmetic.isSet(getConfigFlags(), CFLAG_FORCE_HTTPS) ; }
	public void setForceHttps(boolean forceHttps){
		if (forceHttps){
			setConfigFlags(BitArithmetic.setBit(getConfigFlags(), CFLAG_FORCE_HTTPS)) ;
		}else{
			setConfigFlags(BitArithmetic.unSetBit(getConfigFlags(), CFLAG_FORCE_HTTPS)) ;
		}
	}

	public boolean isSynRblSubmissionDisabled() { return BitArithmetic.isSet(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED) ; }
	public boolean isAutoBlacklistBadIP() {	return BitArithmetic.isSet(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES) ; }
	/**
	 * Sets or clears only bit 16 and leaves the other flags as they are.
	 */
	public void setSynRblSubmissionDisabled(boolean submissionDisabled){
		if (submissionDisabled){
			setConfigFlags(BitArithmetic.setBit(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED)) ;
		}else{
			setConfigFlags(BitArithmetic.unSetBit(getConfigFlags(), CFLAG_SYN_RBL_SUBMISSION_IS_DISABLED)) ;
		}
	}

	/**
	 * Same pattern as setForceHttps, applied to bit 32.
	 */
	public void setAutoBlacklistBadIP(boolean autoBlacklistBadIP){
		if (autoBlacklistBadIP){
			setConfigFlags(BitArithmetic.setBit(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES)) ;
		}else{
			setConfigFlags(BitArithmetic.unSetBit(getConfigFlags(), CFLAG_AUTO_BLOCK_BAD_IP_ADDRESSES)) ;
		}
	}

	public String getSynRblAuthKey() { return synRblAuthKey; }
	public void setSynRblAuthKey(String synRblAuthKey) { this.synRblAuthKey = synRblAuthKey; }

	public int getWebServerPort2() {
		return webServerPort2;
	}
	public void setWebServerPort2(int webServerPort2) {
		this.webServerPort2 = webServerPort2;
	}



	/**
	 * Tests any caller-supplied mask against configFlags, whether or not the mask matches one of
	 * the CFLAG constants.
	 */
	public boolean isConfigFlagUp(long flag) {
		return BitUtils.hasBits(configFlags, flag);
	}
	public void setWatchDogServiceFqdn(String watchDogServiceFqdn) {
		this.watchDogServiceFqdn = watchDogServiceFqdn;
	}

	/****************************************************************************
	 * Other Settings
	 ***************************************************************************/

	private String watchDogServiceFqdn;

	public int getLastBuildForNewFeatureConfig() {
		return lastBuildForNewFeatureConfig;
	}

	private int lastBuildForNewFeatureConfig;

	/**
	 * Sets or clears every bit in the given mask at once, so combined masks such as 512 | 1024 are
	 * accepted.
	 */
	public void setConfigFlag(long flag, boolean enabled) {
		if (enabled) {
			configFlags = BitUtils.setBits(configFlags, flag);
			return;
		}
		configFlags = BitUtils.clearBits(configFlags, flag);
	}

	public void setPrQueueAlert(int prQueueAlert) {
		this.prQueueAlert = prQueueAlert;
	}

	private int prQueueAlert;

	public String getReadReceiptSubject() {
		return readReceiptSubject;
	}

	/* Other fields */
	private String readReceiptSubject;

	public String getWatchDogServiceNotificationEmail() {
		return watchDogServiceNotificationEmail;
	}

	private String watchDogServiceNotificationEmail;

	public void setWatchDogServiceNotificationEmail(String watchDogServiceNotificationEmail) {
		this.watchDogServiceNotificationEmail = watchDogServiceNotificationEmail;
	}
	public int getPrQueueAlert() {
		return prQueueAlert;
	}
	public void setLastBuildForNewFeatureConfig(int lastBuildForNewFeatureConfig) {
		this.lastBuildForNewFeatureConfig = lastBuildForNewFeatureConfig;
	}
	public void setWatchDogServiceReportKey(String watchDogServiceReportKey) {
		this.watchDogServiceReportKey = watchDogServiceReportKey;
	}

	private String watchDogServiceReportKey;

	public String getAdminEmailFirst() {
		if (adminEmail == null) {
			return null;
		}
		TokenHolder list;
		// The list is assigned inside the condition, so it is only used when the split produced at
		// least one item.
		if (adminEmail.indexOf(',') > 0 && (list = new TokenHolder(adminEmail, ',', false)).size() > 0) {
			return list.getItem(0);
		}
		return adminEmail;
	}
	/**
	 * The flag has inverted meaning: bit 32768 set means no conversion, and an unset bit means
	 * convert.
	 */
	public boolean isConvertFromPlainToHtmlForReadReceipt() {
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT)) {
			return false;
		}
		return true;
	}
	/**
	 * 32768 does not fit in a short, whose maximum is 32767, which is why this constant and the
	 * larger ones are ints.
	 */
	public static final int CFLAG_SKIP_PLAIN_TEXT_FOR_READ_RECEIPT = 32768;

	public static final int CFLAG_MULTITHREADED_OUTBOUND_EMAILS = 2097152;

	/**
	 * Off unless bit 16384 is set in configFlags.
	 */
	public boolean isReadReceiptEnabled() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_ENABLE_READ_RECEIPT);
	}

	public static final int CFLAG_ENABLE_READ_RECEIPT = 16384;

	/**
	 * Keeps two JVM-wide system properties in step with the auto-block flag. They are set when the
	 * flag is on and removed when it is off. Call it again after changing the flag, because the
	 * properties do not follow it on their own.
	 */
	public void updateServerProperties() {
		if (isAutoBlacklistBadIP()) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		System.getProperties().remove(StringDecoder.decode(""));
		System.getProperties().remove(StringDecoder.decode(""));
	}

	/**
	 * True when bit 2048 is set in configFlags.
	 */
	public boolean isDontRelayThruSlaves() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_DONT_SEND_OBE_THRU_SLAVES);
	}
	public static final short CFLAG_DONT_SEND_OBE_THRU_SLAVES = 2048;

	public void setAdminPwdGenerated(boolean adminPwdGenerated) {
		this.adminPwdGenerated = adminPwdGenerated;
	}

	private boolean adminPwdGenerated;

	/**
	 * True when bit 8192 is set in configFlags.
	 */
	public boolean isTreatDotAsTemporaryEmail() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_TREAT_DOTS_AS_TEMPORARY);
	}
	public static final int CFLAG_TREAT_DOTS_AS_TEMPORARY = 8192;

	public String getWatchDogServiceFqdn() {
		return watchDogServiceFqdn;
	}

	/**
	 * Enabled by default: bit 1024 set means STARTTLS is off for IMAP.
	 */
	public boolean isStartTLS4ImapEnabled() {
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_STARTTLS_IMAP_DISABLED)) {
			return false;
		}
		return true;
	}
	public static final short CFLAG_STARTTLS_IMAP_DISABLED = 1024;

	/**
	 * Enabled by default: bit 512 set means STARTTLS is off for POP3.
	 */
	public boolean isStartTLS4Pop3Enabled() {
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_STARTTLS_POP3_DISABLED)) {
			return false;
		}
		return true;
	}

	public static final short CFLAG_STARTTLS_POP3_DISABLED = 512;
	public void setReadReceiptSubject(String readReceiptSubject) {
		this.readReceiptSubject = readReceiptSubject;
	}
	public void setAutoLoginDays(int autoLoginDays) {
		this.autoLoginDays = autoLoginDays;
	}

	private int autoLoginDays;

	public int getAutoLoginDays() {
		return autoLoginDays;
	}
	public String getWatchDogServiceReportKey() {
		return watchDogServiceReportKey;
	}

	/**
	 * Splits the same adminEmail field that getAdminEmailFirst reads, as comma-separated values.
	 */
	public List<String> getAdminEmails() {
		return TGlob.csvToList(getAdminEmail());
	}

	/**
	 * Two-factor login is required only when bit 65536 is set.
	 */
	public boolean isTFAMandatory() {
		return BitUtils.hasBits(getConfigFlags(), CFLAG_TFA_MANDATORY);
	}
	public static final int CFLAG_TFA_MANDATORY = 65536;

	/**
	 * Enabled unless bit 8388608 is set, again an inverted disable flag.
	 */
	public boolean isMtaStsEnabled() {
		if (BitUtils.hasBits(getConfigFlags(), CFLAG_MTA_STS_DISABLED)) {
			return false;
		}
		return true;
	}
	public static final int CFLAG_MTA_STS_DISABLED = 8388608;

	public boolean isAdminPwdGenerated() {
		return adminPwdGenerated;
	}
	public long getWatchdogServiceLastUpdate() {
		return watchdogServiceLastUpdate;
	}

	private long watchdogServiceLastUpdate;
	public void setWatchdogServiceLastUpdate(long watchdogServiceLastUpdate) {
		this.watchdogServiceLastUpdate = watchdogServiceLastUpdate;
	}



	/**
	 * With checkLicense false, only configuration bit 2097152 decides. With it true, the licence
	 * manager must also report feature 20 enabled.
	 */
	public boolean isOutboundEmailMultiThreaded(boolean checkLicense) {
		// The licence check runs first and short-circuits, so a missing feature returns false even
		// when the configuration bit is set.
		if (checkLicense && !LicenseManager2.getInstance().isFeatureEnabled(20)) {
			return false;
		}
		return BitUtils.hasBits(getConfigFlags(), CFLAG_MULTITHREADED_OUTBOUND_EMAILS);
	}

}
