/*
 * Holds configuration key names as string constants, each mapping a Java name to a dotted,
 * lower-case key string. Callers pass these constants in place of literal strings, so a key's
 * spelling lives in one place.
 */
package com.velronia.wefmanager.m;

public class ConfigKeys {
    public static final String tutorialVideoUrl = "user.tutorial.video.url";
    
    public static final String hideDotFilesInAccessLog = "hide.dot.files.in.access.log";

    public static final String processHtmlFilesB4Preview = "process.html.files.b4.preview";

    public static final String disable2faConfigInFooter = "disable.2fa.config.in.footer";

    public static final String minUserCount4EmbeddedSmtp = "min.user.count.4.embedded.smtp";

    public static final String accessLogsFolder = "access.logs.folder";

    public static final String convertPwdToUtf8ForLdap = "convert.pwd.to.utf8.for.ldap";

    public static final String hideWatchdogStats = "hide.watchdog.stats";

    public static final String skipThreadingWhenReadingRecycleArtifacts = "skip.threading.when.reading.recycle.artifacts";

    public static final String allowMultipleUploadsForCsrf = "allow.multiple.uploads.for.csrf";

    public static final String cleanPublicLinkComments = "clean.public.link.comments";

    public static final String useCookieForUsageTip = "use.cookie.for.usage.tip";

    /**
     * Unlike the other keys, this one has an extra leading segment and mixed case in its last
     * segment.
     */
    public static final String httpsSslProtocol = "velronia.https.sslProtocol";

    public static final String useAdminEmailInFrom = "use.admin.email.in.from";

    public static final String summaryRecordsForRecycleBin = "summary.records.for.recycle.bin";

    public static final String enableCsrfForUploads = "enable.csrf.for.uploads";

    public static final String maxIncorrectPwdAllowedForUserid = "max.incorrect.pwd.allowed.for.userid";

    public static final String passwordAlertEmailThreshold = "password.alert.email.threshold";

    public static final String minHackAttemptsBeforeBlacklisting = "min.hack.attempts.before.blacklisting";

    public static final String userLoginStaleDays = "user.login.stale.days";

    public static final String dummyReadmeFilenameForMappedDrives = "dummy.readme.filename.for.mapped.drives";

    /**
     * The constant name and the key string differ in word order, so a search by key text finds
     * "force.reset.pwd.if.forgot", not the constant name.
     */
    public static final String forcePwdResetIfForgot = "force.reset.pwd.if.forgot";

    public static final String deprecateEnhancedBrowser = "deprecate.enhanced.browser";

    public static final String pwdResetExpInMinutes = "pwd.reset.exp.in.minutes";

    public static final String recyclingBinEnabledForNewUsersAndFolders = "recycling.bin.enabled.for.new.users.and.folders";

    public static final String subjectForPwdReset = "subject.for.pwd.reset";

    public static final String enableExpForPwdReset = "enable.exp.for.pwd.reset";

    /**
     * The key keeps the digit 2 in place of a word, matching the constant name.
     */
    public static final String redirectTo2LoginPageAfterLogout = "redirect.2.login.page.after.logout";

    public static final String denyPublicLinksForUploads = "deny.public.links.for.uploads";

    public static final String subjectForPwdUpdate = "subject.for.pwd.update";

    public static final String maxIncorrectPwdAllowed = "max.incorrect.pwd.allowed";

    public static final String subjectForPwdSend = "subject.for.pwd.send";

    public static final String newLoginAlertSubject = "new.login.alert.subject";

    public static final String homeFolderEncryptedByDefault = "home.folder.encrypted.by.default";

}
