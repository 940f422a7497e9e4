/*
 * Names configuration keys as string constants. Interface fields are implicitly public, static and
 * final, so each one is a compile-time constant that any referring class can use directly. Lookups
 * go by the string value, not the constant name.
 */
package com.velronia.syncrify.keys;

/**
 * This interface lists keys used as config values in Syncrify server
 *
 */
public interface ConfigKeys {
    /**
     * These first five keys mix camelCase and dotted forms. Renaming a constant leaves lookups
     * unchanged, while changing its string value would miss any setting already stored under the
     * old text.
     */
    public static String  ignoreIncorrectPwdFromSC  = "ignoreIncorrectPwdFromSC";
    public static String  minFileSize4Rsync  = "minFileSize4Rsync";
    public static String  senderEmailInSyncrify  = "sender.email.in.syncrify";
    public static String  hideWatchdogStats  = "hide.watchdog.stats";
    public static String  userTutorialVideoUrl  = "user.tutorial.video.url";

    /**
     * The keys from here on all use lowercase words joined by dots.
     */
    public static String autoRestartPaddingInMinutes = "auto.restart.padding.in.minutes";
    public static String autoFixSmallBandwidth = "auto.fix.small.bandwidth";
    public static String maxUsersForDiskUsageGraph = "max.users.for.disk.usage.graph";
    public static String sortFilesInMobileInterface = "sort.files.in.mobile.interface";
    public static String autoRestartTime = "auto.restart.time";
    public static String bccRecipientForJobReports = "bcc.recipient.for.job.reports";
    public static String numDaysForStaleClients = "num.days.for.stale.clients";
    public static String useSameSenderAsRecipientForReport = "use.same.sender.as.recipient.for.report";
    public static String validateIconsWhenBranding = "validate.icons.when.branding";
    public static String minimumBandwidthForUsers = "minimum.bandwidth.for.users";
    public static String forceRsyncForVersionsSimpleCopy = "force.rsync.for.versions.simple.copy";
    public static String maxSizeForRsyncVersionsSimpleCopy = "max.size.for.rsync.versions.simple.copy";
    public static String summarizedReportHours = "summarized.report.hours";
}
