/*
 * Each constant is the attribute name under which one value is stored in or read from the HTTP
 * session, so the code writing and the code reading a value must use the same constant.
 */
package com.velronia.xeams.bean;

/**
 * Constants for HTTP sessions variables.
 */
public interface SessVars {
    public static final String SV_AVAILABLE_DLIST_FROM_AD = "AvailableDistListFromAd";
    public static final String SV_WATCHDOG_SUMMARY = "WatchdogSummary";
    public static final String SV_USERS_TIMEZONE = "UsersTimezone";
    public static final String SV_PURCHASE_SUPPORT = "PurchasingSupportContract";
    public static final String SV_INFO_MESSAGE_AFTER_REDIRECT = "infoMsgAfterRedirect";
    public static final String SV_WATCHDOG_SUMMARY_LAST_FETCHED = "WdSummaryLastFetched";
}
