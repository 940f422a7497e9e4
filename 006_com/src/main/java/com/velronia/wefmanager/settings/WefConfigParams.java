/*
 * Names the manager's configuration settings as constants, so code that reads a setting and code
 * that writes it share one name instead of typed literals. Because the interface extends
 * SradefConfigParams, code that implements or references it also sees the inherited parameter
 * names. Most constants are String keys, and one block of int constants holds single-bit mask
 * values. A key's stored string does not always match its field name in case or form, so lookups
 * must go through the constant rather than a spelled-out name.
 */
package com.velronia.wefmanager.settings;

import com.velronia.sradef.config.SradefConfigParams;

/**
 * Configuration parameter names
 */
public interface WefConfigParams extends SradefConfigParams {
    
	public static final String enableNotes  = "enableNotes";
    public static final String useSSLForPublicLinks = "useSSLForPublicLinks";
    public static final String maxSizeForQSReceiving = "maxSizeForQSReceiving";

	public static final String platformDetection = "";
    public static final String defaultAdminPassword = "";
    public static final String AppProfile = "";
    /**
     * The stored key is dotted lower case, unlike the camel-case keys around it, so a value saved
     * under a camel-case spelling would not be found here.
     */
    public static final String defaultEmailSenderName = "default.email.sender.name";
    
    public static final String lastSyncTime = "";
    public static final String lastSyncResult = "";
    public static final String winAuth = "";

    /* SMTP START */
    public static final String useSmartHost = "useSmartHost";
    public static final String useWebSmtp = "useWebSmtp";
    public static final String razorsUrl = "";
    public static final String smtpServer = "smtpServer";
    public static final String inboundSmtpServerKey = "";
    public static final String inboundSmtpBindingIP = "inboundSmtpBindingIP";
    public static final String inboundSmtpIsOpenRelay = "inboundSmtpIsOpenRelay"; 
    public static final String inboundSmtpPort = "inboundSmtpPort";
    public static final String inboundSmtpPort2 = "inboundSmtpPort2";
    public static final String inboundSmtpPortSSL = "inboundSmtpPortSSL";
    public static final String authAllowedOnPrimarySmtpPort = "authAllowedOnPrimarySmtpPort";
    
    public static final String enableDataSocketsKey = "";
    public static final String enablePublicLinks = "enablePublicLinks";
	public static final String pwdExpirationDays = "pwdExpirationDays";
	public static final String smtpSecurity = "smtpSecurity";
	public static final String smtpPassword = "smtpPassword";
	/* SMTP END */
	
	public static final String fileLockingEnabled = "fileLockingEnabled";
	public static final String atRestEncryption = "atRestEncryption";

	public static final String treatHarmulExtAsWhitelist = "treatHarmulExtAsWhitelist";
    public static final String fileLockExpirationInMinutes = "fileLockExpirationInMinutes";
    public static final String harmfulExtAction = "harmfulExtAction";
    public static final String ldapType = "ldapType";
	public static final String disableDragDropUpload  = "disableDragDropUpload";
    public static final String autoRestart = "autoRestart";
    public static final String autoUpdateTemplate4TB = "autoUpdateTemplate4TB";
    
	
	public static final String numDaysQuickShare = "numDaysQuickShare";
	/**
	 * The stored key is dotted lower case, not the field name, so lookups must use this constant.
	 */
	public static final String maxDaysForPublicLink ="max.days.for.public.link";
	public static final String ignoreCommentsFromPublicLinkUpload = "ignoreCommentsFromPublicLinkUpload";
    
    
    public static final String huSettings = "";
    public static final String httpIP = "httpIP";
    public static final String httpProxyHost = "httpProxyHost";
    public static final String httpProxyPort = "httpProxyPort";
    public static final String httpProxyUser = "httpProxyUser";
    public static final String httpProxyPassword = "httpProxyPassword";	
    public static final String qsPath = "qsPath";

    // -- LDAP
    public static final String adEnabled = "adEnabled";
    public static final String adHost = "adHost";
    public static final String adDomain = "adDomain";
    public static final String adMemberOf = "adMemberOf";
    public static final String forceNewUsersToChangePwd = "forceNewUsersToChangePwd";
    public static final String useAdminAsSender = "useAdminAsSender";
    public static final String authDelegateHost = "authDelegateHost";
    public static final String authDelegatePort = "authDelegatePort";
    public static final String authDelegateEncType = "authDelegateEncType";
    public static final String ldapUOFilter = "ldapUOFilter";
    public static final String ldapUserRDNAttr = "ldapUserRDNAttr";
    public static final String ldapUserNameAttr = "ldapUserNameAttr";
    
    /**
     * Unlike the keys around it, this value is an address, not the name of a setting.
     */
    public static final String homepageUrl = "http://product.example/";


    
	public static final String company = "company";
	public static final String flags = "flags";

	// single-bit mask values
	public static final int flagBit1 = 1;
	/**
	 * Each value is a distinct power of two, so several can be combined with OR and tested with
	 * AND; for example flagBit4 | flagBit16 gives 20, 20 & flagBit16 is non-zero, and 20 &
	 * flagBit2 is zero.
	 */
	public static final int flagBit2 = 2;
	public static final int flagBit4 = 4;
	public static final int flagBit8 = 8;
	public static final int flagBit16 = 16;
	public static final int flagBit32 = 32;
	public static final int flagBit64 = 64;
	public static final int flagBit128 = 128;
	public static final int flagBit256 = 256;
	public static final int flagBit512 = 512;
	public static final int flagBit1024 = 1024;
	public static final int flagBit2048 = 2048;
	/**
	 * flagBit4096 is 1 << 12, the highest bit in this group, so thirteen bits (0 through 12) are
	 * defined.
	 */
	public static final int flagBit4096 = 4096;

	public static final String apirg = "apirg";
	public static final String userHomeRoot = "userHomeRoot";
	public static final String discoveryID = "discoveryID";    
	public static final String showIntroVideo = "showIntroVideo";

	public static final String userCount = "userCount";
    public static final String discoveryDomain = "discoveryDomain";
    public static final String discWizardCompleted = "discWizardCompleted";
    
	/**
	 * The stored key starts with a capital and ends in upper-case IP, so a case-sensitive lookup
	 * under the field's own spelling would miss it.
	 */
	public static final String xeamsIp = "XeamsIP";
	public static final String overwriteExistingFileWhenUploading = "overwriteExistingFileWhenUploading";
	
    public static final String UseHttpsForDiscovery = "UseHttpsForDiscovery";
    	
    
	public static final String fuse = "fuse";
	/**
	 * The stored key begins with a capital letter, unlike the field name.
	 */
	public static final String	blockUserForIncorrectPasswords	= "BlockUserForIncorrectPasswords";
	public static final String modProxyDirectoryName = "modProxyDirectoryName";
	/**
	 * This is another dotted key, so its spelling differs from the field name.
	 */
	public static final String enableAutoReconnectCifsMount = "enable.auto.reconnect.cifs.mount";
	
	/* acd : access control database */
	public static final String acdHomeDir = "acdHomeDir";
	
	public static final String minEmailSizeForSmtp = "minEmailSizeForSmtp";
	public static final String quotaAction = "quotaAction";
	
    /**
     * The stored key is capitalised as AutoUpdate, not autoUpdate.
     */
    public static final String autoUpdate = "AutoUpdate";
    public static final String allowBrowserSwitching = "allowBrowserSwitching";
    public static final String allowMappedDrives = "allowMappedDrives";
    public static final String allowSubDirs4PublicFolders = "allowSubDirs4PublicFolders";
    public static final String publicIPForUrl = "publicIPForUrl";
    public static final String privateIPForUrl = "privateIPForUrl";
	
	public static final String recyclingBinPath = "recyclingBinPath";
	
	public static final String dndUploadMessage = "dndUploadMessage";
	public static final String dndUploadMessageWhenNotSupported = "dndUploadMessageWhenNotSupported";
	public static final String addHtmlLinkAsMimeAttachment = "addHtmlLinkAsMimeAttachment";
	public static final String denyAccessFromTor = "denyAccessFromTor";
	/**
	 * This holds the same key string as smtpServer, so both constants read and write one stored
	 * setting, and changing one literal without the other would split them.
	 */
	public static final String smtpServerAlt = "smtpServer";
	/**
	 * This holds the same key string as smtpPassword, so both constants address one stored value.
	 */
	public static final String smtpPasswordAlt = "smtpPassword";
	
	public static final String recycleBinMaxSize = "recycleBinMaxSize";
	public static final String recycleBinRetentionDays = "recycleBinRetentionDays";
	
    public static final String showIntroWizard  = "";
    /**
     * This is a dotted key, and its field name ends in Key while the stored name does not.
     */
    public static final String httpListeningOnPort80Key = "http.successfully.listening.on.port.80";
	
    public static final String fipsMode = "";
    public static final String hardenedMode = "";
    public static final String useFipsCiphers = "useFipsCiphers";
    public static final String allowBrowsersToSaveCredentials = "allowBrowsersToSaveCredentials";
    /**
     * The stored key is forceTLS1_2, with upper-case TLS and an underscore, so it differs from the
     * field name.
     */
    public static final String forceTls12 = "forceTLS1_2";
    
    public static final String	licModel			= "licModel";
    public static final String disableCsrfPrevention = "disableCsrfPrevention";
	
	public static final String recycleBinAbortOnError = "recycleBinAbortOnError";

	public static final String recycleBinCompression = "recycleBinCompression";
	
    public static final String enforceHttpSession = "";

}
