/*
 * Names settings keys as string constants, which an interface makes implicitly public, static and
 * final, so every user of a setting looks it up under the same text. The value, not the field
 * name, is the stored key. Most values are dotted lower-case, but a few are not, so code must use
 * the constant rather than rebuild a key from its field name.
 */
package com.velronia.syncrify.settings;

public interface SettingKeys {
	String minBandwidthForUsers			= "minimum.bandwidth.for.users";
	String summarizedReportHours		= "summarized.report.hours";
	String zipSqlBackupForSimpleCopy	= "zip.sql.backup.for.simple.copy";
	String maxSizeForRsyncVersionsSimpleCopy = "max.size.for.rsync.versions.simple.copy";
	String useWinrarForCompression		= "use.winrar.for.compression";
	String tutorialVideoUrl				= "user.tutorial.video.url";
	/**
	 * The stored key here is the camel-case value, not a dotted form of the field name.
	 */
	String minFileSizeForRsync			= "minFileSize4Rsync";

	String forceRsyncForVersionsSimpleCopy = "force.rsync.for.versions.simple.copy";	
	String autoRestartPaddingInMinutes	= "auto.restart.padding.in.minutes";
	String senderEmailInSyncrify		= "sender.email.in.syncrify";
	String maxUsersForDiskUsageGraph	= "max.users.for.disk.usage.graph";
	String hideWatchdogStats			= "hide.watchdog.stats";
	String sortFilesInMobileInterface	= "sort.files.in.mobile.interface";
	String validateIconsWhenBranding	= "validate.icons.when.branding";
	String numDaysForStaleClients		= "num.days.for.stale.clients";
	/**
	 * The lookup key is this exact mixed-case value.
	 */
	String ignoreIncorrectPwdFromSc		= "ignoreIncorrectPwdFromSC";
	String autoFixSmallBandwidth		= "auto.fix.small.bandwidth";
	String bccRecipientForJobReports	= "bcc.recipient.for.job.reports";
	String useSameSenderAsRecipientForReport = "use.same.sender.as.recipient.for.report";
	String autoRestartTime				= "auto.restart.time";
}
