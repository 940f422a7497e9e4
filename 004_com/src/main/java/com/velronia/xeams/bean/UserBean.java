/*
 * Declares the read-only accessors of a user account, covering its password and active state,
 * addresses, notification and report settings, filters, friend and enemy lists, disk usage and
 * quota, and authentication state. It has no state or logic of its own; implementing classes
 * decide how each value is produced.
 */
package com.velronia.xeams.bean;

import java.util.List;

/**
 * Read-only view of a user account.
 * 
 */
public interface UserBean {
   
   public static final String NO_CHANGE_PWD = "NO_CHANGE_PERFORMED";

   public boolean isForcePasswordChange();

   public boolean isMidnightReportMissing();

   public String getPassword();

   public String getEmailWebSafe();

   public String getEmail();
   
   public boolean isActive();

   /**
    * Returns the per-category counters defined by UserEmailCount, whose getTotalInbound adds the
    * three inbound categories.
    */
   public UserEmailCount getEmailCountSinceMidnight();

   public List<String> getFolderMailboxNames();

   public String[] getAssociatedEmails();

   public boolean isNotify();

   public String getServerHostName();

   public long getLastNotificationDate();

   /**
    * Each UserFilter carries its own match type, rules and actions.
    */
   public List<UserFilter> getUserFilters();
   
   public boolean isRestrictIncomingToFriendsOnly();

   public boolean isAddOutboundRecipientsToWhiteList();

   public String[] getBuddyList();

   public String[] getEnemyList();

   public long getDiskUsage();

   public String getDiskUsageStr();

   public List<NameValuePair> validateProfile();

   public String generateHTMLSelectOptionsForReportTimes(String emptTextIfNoOption, boolean forDetailedReport);

   public boolean isStrictLocal();

   public boolean isAllowUserToAssociate();

   public boolean isFromAD();
   
   public int getTFAState();

   public boolean isChallengeResponseEnabled();

   public String getDiskQuota();

   public String getReportReceiver();
}
