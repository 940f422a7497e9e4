/*
 * Collects configuration key names for the server as constants that callers pass to AppConfig
 * lookups. ClientSession does this with matchServerHostForRemotePwd and webAccessUrl, and
 * ProxyHttpConnection with the httpProxy keys. Interface fields are implicitly public, static and
 * final, so the explicit modifiers add nothing and every field is a compile-time constant. All
 * fields are strings except retryLimit and minimumCount, which are ints.
 */
package com.velronia.syncrify.server;

/**
 * This interface lists keys used as config values in Syncrify server
 */
public interface ServerConfigKeys {
    final static String adminEmail = "adminEmail";
    final static String adminEmailSender = "adminEmailSender";

    final static String alertInvalidPassword = "alertInvalidPassword";
    final static String alertReadFromWriteOnly = "alertReadFromWriteOnly";
    final static String alertWriteToReadOnly = "alertWriteToReadOnly";

    /**
     * The stored key follows the string value, whose casing can differ from the constant name. For
     * example, allowRemotePwdModification maps to text starting with an uppercase letter, as do
     * sendEmailsOnBehalfOf and others below.
     */
    final static String allowRemotePwdModification = "AllowRemotePwdModification";
    final static String autoRestart = "autoRestart";
    final static String dontCleanupTwsFiles = "dont.cleanup.twsFiles";
    final static String enableSimultaneousSyncs = "enable.simultaneous.syncs.4.same.profile";
    final static String generateTextualReports = "generateTextualReports";
    final static String httpPort = "httpPort";
    /**
     * ProxyHttpConnection reads httpProxyHost, httpProxyPassword and httpProxyUser, each with a
     * default for when no value is stored. httpProxyPort and the SSL and bypass keys are separate
     * entries that it does not read.
     */
    final static String httpProxyHost = "httpProxyHost";
    final static String httpProxyPort = "httpProxyPort";
    final static String httpProxyPassword = "httpProxyPassword";
    final static String httpProxyUser = "httpProxyUser";
    final static String httpPort2 = "httpPort2";
    final static String httpPortSSL = "httpPortSSL";
    final static String httpProxyHostBypass = "httpProxyHostBypass";
    final static String httpProxyPortSSL = "httpProxyPortSSL";
    final static String sendEmailsOnBehalfOf = "SendEmailsOnBehalfOf";
    final static String smtpPassword = "smtpPassword";
    final static String smtpServer = "smtpServer";
    final static String company = "company";

    final static String sharedProjectFolder = "SharedProjectFolder";
    final static String hostNameForPBLinks = "HostNameForPBLinks";
    final static String preferredHostNameForClients = "preferredHostNameForClients";
    final static String matchHostNameWhenUpdPwd = "MatchHostNameWhenUpdPwd";
    final static String ignoreSslWithMysql = "ignore.ssl.with.mysql";
    final static String gullibleSslConnections = "make.ssl.connections.gullible";
    final static String defaultEncKeyForProjects = "default.enckey.for.projects";  // Default encryption key for projects
    final static String cesSuccess = "CesSuccess";
    final static String cesSuccessWithErrors = "CesSuccessWithErrors";
    final static String cesFailure = "CesFailure";
    final static String lastRepositoryPath = "LastRepositoryPath";
    final static String consolidatedSignaturesAcrossTlf = "consolidated.signatures.across.tlf";
    final static String reportRetentionDays = "reportRetentionDays";
    final static String alertManualPath = "alertManualPath";
    final static String firstBuild = "firstBuild";
    final static String InitialSetupComplete = "InitialSetupComplete";
    final static String SyncriBoxUseEncryption = "SyncriBoxUseEncryption";
    final static String ispEdition = "ispEdition";
    final static String disableCSRFPrevention = "disableCSRFPrevention";                   // Whether to disable CSRF prevention or not
    final static String preventProfileDeletion = "preventProfileDeletion";
    final static String UseRdbmsForDeleteRetension = "UseRdbmsForDeleteRetension";
    final static String defaultRepPath = "defaultRepPath";                                  // Default repository path

    /**
     * Casing differs here too: drFullBackupInterval maps to text beginning with uppercase letters,
     * and discoveryClientId and useClientIdForLic map to text ending in an uppercase ID.
     */
    final static String drFullBackupInterval = "DRFullBackupInterval";
    final static String tsForLastFullDRBackup = "tsForLastFullDRBackup";
    final static String discoveryEnabled = "discoveryEnabled";
    final static String discoveryPort = "discoveryPort";
    final static String discoveryHost = "discoveryHost";
    final static String discoverySubDomain = "discoverySubDomain";
    final static String discoveryClientId = "discoveryClientID";
    final static String useClientIdForLic = "UseClientIDForLic";


    final static String includeSyncriBoxInReports = "IncludeSyncriBoxInReports";
    final static String blockIp = "blockIP";
    final static String maxDRThreads = "maxDRThreads";
    final static String maxAllowedSessions = "maxAllowedSessions";

    final static String RansomwareFileName = "RansomwareFileName";
    final static String BlockUserForIncorrectPasswords = "BlockUserForIncorrectPasswords";

    final static String ssSynchronization = "ssSynchronization";
    final static String RenameFileForPBUpload = "RenameFileForPBUpload";
    final static String SyncriBoxFolderName = "SyncriBoxFolderName";

    final static String maxAuthErrorsAllowed = "maxAuthErrorsAllowed";
    final static String maxAuthErrorsAllowed4Users = "maxAuthErrorsAllowed4Users";


    final static String ssCacheEnabled = "ssCacheEnabled";
    final static String ssFolderCacheStaleDays = "SSFolderCacheStaleDays";
    final static String ssFolderCachePath = "SSFolderCachePath";
    final static String alertMexAttachSize = "";
    final static String defaultPort = "";
    /**
     * ClientSession.sendToProfile reads this through getBooleanValue and negates the result. A
     * false or unset setting therefore lets every profile be tried for a stored password without
     * comparing server hosts.
     */
    final static String matchServerHostForRemotePwd = "";     // Boolean key: when true, the profile's server host must match
    /**
     * ClientSession.redirectToServer skips redirection when this value is null, blank, or equal to
     * the client's URL ignoring case; otherwise it sends payload type 6.
     */
    final static String webAccessUrl = "";                    // URL clients are redirected to
    final static String emptyString = "";
    final static String blankValue = "";
    final static String saveClientBackupLog = "saveClientBackupLog";
    final static String useWebSmtp = "useWebSmtp";


    /**
     * These two are int values themselves rather than key names, so they are not looked up in
     * configuration.
     */
    final static int retryLimit = 2;
    final static int minimumCount = 1;
    final static String smtpSecurity = "smtpSecurity";

}
