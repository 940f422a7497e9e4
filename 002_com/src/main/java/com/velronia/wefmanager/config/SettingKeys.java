/*
 * Collects the property names of configurable settings as string constants, so that callers read a
 * setting with System.getProperty using a constant here instead of a literal. WebResourceCreator
 * reads hideDotFilesInAccessLogKey this way, and WebdavResource reads dummyReadmeFilenameKey.
 */
package com.velronia.wefmanager.config;

/**
 * A list of various settings that could be set as part of the system.
 * 
 */
public class SettingKeys{
	public final static String redirectAfterLogoutKey = "redirect.2.login.page.after.logout";
	public final static String deprecateEnhancedBrowserKey = "deprecate.enhanced.browser";
	public final static String recyclingBinEnabledForNewUsersKey = "recycling.bin.enabled.for.new.users.and.folders";
	public final static String forceResetPwdIfForgotKey = "force.reset.pwd.if.forgot";
	public final static String summaryRecordsForRecycleBinKey = "summary.records.for.recycle.bin";
	public final static String useAdminEmailInFromKey = "use.admin.email.in.from";
	public final static String convertPwdToUtf8ForLdapKey = "convert.pwd.to.utf8.for.ldap";
	public final static String minHackAttemptsBeforeBlacklistingKey = "min.hack.attempts.before.blacklisting";
	public final static String homeFolderEncryptedByDefaultKey = "home.folder.encrypted.by.default";
	public final static String enableExpForPwdResetKey = "enable.exp.for.pwd.reset";
	public final static String hideWatchdogStatsKey = "hide.watchdog.stats";
	public final static String useCookieForUsageTipKey = "use.cookie.for.usage.tip";
	public final static String allowMultipleUploadsForCsrfKey = "allow.multiple.uploads.for.csrf";
	public final static String maxIncorrectPwdForUserIdKey = "max.incorrect.pwd.allowed.for.userid";
	public final static String newLoginAlertSubjectKey = "new.login.alert.subject";
	public final static String userTutorialVideoUrlKey = "user.tutorial.video.url";
	public final static String denyPublicLinksForUploadsKey = "deny.public.links.for.uploads";
	/**
	 * WebResourceCreator.checkAccess reads this property; when its value matches the expected one,
	 * READ access to any path starting with a set prefix is refused before folder rules are
	 * checked.
	 */
	public final static String hideDotFilesInAccessLogKey = "hide.dot.files.in.access.log";
	public final static String passwordAlertEmailThresholdKey = "password.alert.email.threshold";
	public final static String processHtmlFilesB4PreviewKey = "process.html.files.b4.preview";
	public final static String maxIncorrectPwdAllowedKey = "max.incorrect.pwd.allowed";
	public final static String minUserCountForEmbeddedSmtpKey = "min.user.count.4.embedded.smtp";
	public final static String userLoginStaleDaysKey = "user.login.stale.days";
	/**
	 * WebdavResource.getReadmeFileName returns this property's value, or a default. ActivityLogger
	 * skips every event whose primary name equals that value.
	 */
	public final static String dummyReadmeFilenameKey = "dummy.readme.filename.for.mapped.drives";
	public final static String subjectForPwdResetKey = "subject.for.pwd.reset";
	public final static String accessLogsFolderKey = "access.logs.folder";
	public final static String enableCsrfForUploadsKey = "enable.csrf.for.uploads";
	public final static String subjectForPwdUpdateKey = "subject.for.pwd.update";
	public final static String disable2faConfigInFooterKey = "disable.2fa.config.in.footer";
	/**
	 * Unlike the other names, this one carries a prefix before its dotted setting words.
	 */
	public final static String httpsSslProtocolKey = "velronia.https.sslProtocol";
	public final static String subjectForPwdSendKey = "subject.for.pwd.send";
	public final static String cleanPublicLinkCommentsKey = "clean.public.link.comments";
	public final static String pwdResetExpInMinutesKey = "pwd.reset.exp.in.minutes";
	public final static String skipThreadingWhenReadingRecycleKey = "skip.threading.when.reading.recycle.artifacts";
}
