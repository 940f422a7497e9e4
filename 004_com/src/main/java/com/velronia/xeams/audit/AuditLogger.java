/*
 * Writes audit entries for admin changes and reads them back from one file per day in a fixed log
 * directory. Each logging helper turns its values into text and passes them to logChange.
 * logChange looks up the session login, skips non-admins and unchanged values, and hands a
 * finished record to the inherited writeEntry. On the read side, readAuditLogsForDays walks day by
 * day and calls readAuditFile for each day. readAuditFile splits each pipe-delimited record and
 * keeps only those matching the user, source and CRUD filters. getInstance creates the single
 * instance on first call, and its constructor makes sure the log directory exists.
 */
package com.velronia.xeams.audit;

import com.velronia.commons.exception.VelroniaRuntimeException;
import com.velronia.commons.security.AdminManager;
import com.velronia.commons.security.AuditLogBase;
import com.velronia.commons.security.LoginInfo;
import com.velronia.commons.util.CommandArgs;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.SettingsStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.AuditLogBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Writes audit log entries to one file per day and reads them back.
 * Only one instance of this class exists.
 */
public class AuditLogger extends AuditLogBase {

    /**
     * SMTP_PROXY holds the same text as SMTP_PROXY_CONFIG, so an entry tagged with either compares
     * equal to both.
     */
    public static final String ATTACHMENT_RULE = "Attachment Rule";
    public static final String POP3_SERVER_CONFIG = "POP3 Server Config";
    public static final String CUSTOM_RULE = "Custom Rule";
    public static final String ALERTS = "Alerts";
    public static final String POP_FETCHER = "POP Fetcher";
    public static final String WHITELIST_IP = "Whitelist IP";
    public static final String DISTRIBUTION_LIST = "Distribution List";
    public static final String AUTHENTICATED_MESSAGES = "Authenticated Messages";
    public static final String CLAM_AV = "Clam AV";
    public static final String SERVER_CONFIG = "Server Config";
    public static final String BAYESIAN_FILTER = "Bayesian Filter";
    public static final String BLACKLIST_IP = "Blacklist IP";
    public static final String SMTP_PROXY_CONFIG = "Smtp Proxy Config";
    public static final String IMAP_SERVER_CONFIG = "IMAP Server Config";
    public static final String MESSAGE_RETENTION = "Message Retention";
    public static final String SCORE_CONFIG = "Score Config";
    public static final String DMARC = "DMARC";
    public static final String USER = "User";
    public static final String BRANDING = "Branding";
    public static final String BODY_RULE = "Body Rule";
    public static final String MAILING_LIST = "Mailing List";
    public static final String HONEY_POT = "Honey Pot";
    public static final String SENDER_RULE = "Sender Rule";
    public static final String LANGUAGE_RULE = "Language Rule";
    public static final String SSL_CERTIFICATE = "SSL Certificate";
    public static final String AUTOLEARN_SENDER = "AutoLearn Sender";
    public static final String BLOCK_PASSWORD_PROTECTED_RAR = "Block Password-protected Rar";
    public static final String TRUSTED_DOMAINS = "Trusted Domains";
    public static final String VIEWED_MESSAGE = "Viewed Message";
    public static final String WHITE_BLACK_LIST_SCORE = "White/Black list Score";
    public static final String SMTP_PROXY = "Smtp Proxy Config";
    public static final String SOURCE_EMPTY = "";
    public static final String CLUSTERING = "Clustering";
    public static final String VIRUS_OPTION_ONLY_GOOD = "Virus Option Only Good";
    public static final String MESSAGE_DISCLAIMER = "Message Disclaimer";
    public static final String TRUSTED_IP = "Trusted IP";
    public static final String VIRUS_OPTION_DETACHMENT = "Virus Option Detachment";
    public static final String MAX_MESSAGE_SIZE = "Max Message Size";
    public static final String DKIM = "DKIM";
    public static final String LOGGED_IN = "Logged In";
    public static final String SMART_HOST = "Smart Host";
    public static final String FORWARDER = "Forwarder";
    public static final String SANDBOX_CONFIG = "Sandbox Config";
    public static final String COUNTRY_FILTER = "Country Filter";
    public static final String SMTP_CONFIG = "Smtp Config";
    public static final String LDAP = "LDAP";
    public static final String SOURCE_BLANK = "";
    public static final String ADMIN_MANAGEMENT = "Admin Management";
    public static final String SOURCE_NONE = "";
    public static final String SUBJECT_RULE = "Subject Rule";
    public static final String SOURCE_UNSET = "";
    public static final String RBL_SERVER = "RBL Server";
    public static final String POLICY_ALERTS = "Policy Alerts";
    public static final String LOCAL_DNS = "Local DNS";

    /**
     * Fixed when the instance is built; getLogFile and readAuditFile both resolve daily file names
     * against it.
     */
    private File logDir = new File(StringDecoder.decode(""));

    @Override
    public File getLogFile() {
        // The name is the current time formatted by formatDateYYYYMMDD plus a fixed suffix, which
        // is the same suffix readAuditFile appends, so a date string written today finds today's
        // file.
        return new File(logDir, TGlob.formatDateYYYYMMDD(System.currentTimeMillis()) + StringDecoder.decode(""));
    }

    public long getRecordCount() {
        // The count comes from a settings store key, not from counting lines in the log files.
        return SettingsStore.getInstance().getLong(StringDecoder.decode(""));
    }

    /**
     * Results come in day order, and within a day in file order; days of zero or less gives an
     * empty list.
     */
    public List<AuditLogBean> readAuditLogsForDays(long startTime, int days, String user, String source, CrudType crudType) {
        List<AuditLogBean> list = new ArrayList<>();
        for (int k = 0; k < days; k++) {
            // 24L keeps the product in long arithmetic; 86,400,000 ms times k overflows int from k
            // = 25 (2,160,000,000 > 2,147,483,647).
            List<AuditLogBean> l = readAuditFile(TGlob.formatDateYYYYMMDD(startTime + 24L * 3600 * 1000 * k), user, source, crudType);
            list.addAll(l);
        }
        return list;
    }

    public List<AuditLogBean> readAuditFile(String file, String user, String source, CrudType crudType) {
        List<AuditLogBean> list = new ArrayList<AuditLogBean>();
        File logFile = new File(logDir, file + StringDecoder.decode(""));
        // A day with no file adds nothing rather than failing.
        if (!logFile.exists()) {
            return list;
        }
        // Maps the CRUD filter to the text stored in column 3; for ALL the value stays "." but the
        // comparison is skipped.
        String action = ".";
        if (crudType == CrudType.CREATE) {
            action = "";
        } else if (crudType == CrudType.DELETE) {
            action = StringDecoder.decode("");
        } else if (crudType == CrudType.UPDATE) {
            action = "";
        } else if (crudType == CrudType.READ) {
            action = "";
        }

        try {
            // Records are read as UTF-8; the reader is closed when readLine reaches the end.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
            for (LineNumberReader lnr = new LineNumberReader(br); true; ) {
                String rec = lnr.readLine();
                if (rec == null) {
                    lnr.close();
                    break;
                }
                String[] sa = new CommandArgs(rec, '|', true).getTokens();
                if (sa == null) {
                    continue;
                }
                // Columns are 0 time, 1 group id, 2 user, 3 CRUD text, 4 source, 5 description, 6
                // field, 7 old value, 8 new value; shorter records are dropped.
                if (sa.length < 9) {
                    continue;
                }
                // User matching ignores case, and a null or empty user means any user; source
                // matching is exact and only a null source means any source.
                if (user != null && !user.isEmpty() && !sa[2].equalsIgnoreCase(user)) {
                    continue;
                }
                // The source column holds what logChange wrote, changeSource and context joined by
                // "-", so a filter must use that combined form.
                if (source != null && !sa[4].equals(source)) {
                    continue;
                }
                if (crudType != CrudType.ALL && !sa[3].equals(action)) {
                    continue;
                }
                AuditLogBean al = new AuditLogBean();
                // A record whose time or group id fails to parse is dropped alone; reading goes on
                // with the next line.
                try {
                    al.time = Long.parseLong(sa[0]);
                    al.groupID = Long.parseLong(sa[1]);
                    al.user = sa[2];
                    al.crud = sa[3];
                    al.source = sa[4];
                    al.description = sa[5];
                    al.fieldName = sa[6];
                    al.oldValue = sa[7];
                    al.newValue = sa[8];
                    list.add(al);
                } catch (Throwable t) {
                }
            }
        } catch (Exception e) {
            // A read failure is logged at level 40000 and the records collected so far are still
            // returned.
            LoggingFW.log(40000, this, e.getMessage());
        }
        return list;
    }

    /**
     * Logs a change made by a logged in admin.
     *
     * @param groupId  Identifies audit entries that belong to one group
     * @param context  Written after the change source in the logged entry
     */
    public void logChange(int changeSource, long groupId, HttpServletRequest request, CrudType action, String description, String context, String fieldName, String oldVal, String newVal) {

        // The request must carry a session holding a LoginInfo; without one this throws instead of
        // logging.
        LoginInfo info = (LoginInfo) request.getSession().getAttribute(StringDecoder.decode(""));
        if (info == null) {
            throw new VelroniaRuntimeException(StringDecoder.decode(""));
        }
        if (!AdminManager.getInstance().isAdmin(info.getUser())) { // No need to log changes by non-admins
            return;
        }
        // Nulls become empty text so the equality test below and the written record never see
        // null.
        if (oldVal == null) {
            oldVal = "";
        }
        if (newVal == null) {
            newVal = "";
        }
        // READ entries are logged even when old and new match, so a view with no change is still
        // recorded.
        if (oldVal.equals(newVal) && action != CrudType.READ) { // No change is being logged
            return;
        }
        context = context == null ? "" : context;
        // For example, changeSource 3 and context "abc" give the source "3-abc"; a null context
        // gives "3-".
        writeEntry(groupId, info, action, description, "" + changeSource + "-" + context, fieldName, oldVal, newVal);
    }


    public void logIntChange(int changeSource, long groupId, HttpServletRequest request, CrudType action, String description, String context, String fieldName, int oldVal, String newVal) {
        // The int is written as decimal text, so it compares equal to a newVal of the same digits
        // and is then skipped.
        logChange(changeSource, groupId, request, action, description, context, fieldName, oldVal + "", newVal);
    }

    /**
     * Logs change in set of values.
     *
     * @param groupId A way of identifying which audit logs were part of one group
     * @param oldVal  Example, old set contains (1, 2, 4)
     * @param newVal  Example, new set contains (1, 2, 3)
     */
    public void logSetChanges(int changeSource, long groupId, HttpServletRequest request, CrudType action, String description, String context, String fieldName, Set<String> oldVal, Set<String> newVal) {

        // Values only in the old set are logged as deleted, values only in the new set as created
        Set<String> deletedValues = new HashSet<String>(oldVal);
        // With old {1, 2, 4} and new {1, 2, 3}, deletedValues becomes {4} and addedValues becomes
        // {3}; the shared 1 and 2 are not logged.
        deletedValues.removeAll(newVal);
        Set<String> addedValues = new HashSet<String>(newVal);
        addedValues.removeAll(oldVal);

        // Each value gets its own entry under the same groupId, so one DELETE here has old "4" and
        // new ""; order within each set follows HashSet iteration.
        for (Iterator<String> iter = deletedValues.iterator(); iter.hasNext(); ) {
            logChange(changeSource, groupId, request, CrudType.DELETE, description, context, fieldName, iter.next(), "");
        }

        // Added values are logged after every deleted value, for example CREATE with old "" and
        // new "3".
        for (Iterator<String> iter = addedValues.iterator(); iter.hasNext(); ) {
            logChange(changeSource, groupId, request, CrudType.CREATE, description, context, fieldName, "", iter.next());
        }
    }

    // Logs a change between two int values
    public void logIntPairChange(int changeSource, long groupId, HttpServletRequest request, CrudType action, String description, String context, String fieldName, int oldVal1, int newVal2) {
        // Equal ints, such as 5 and 5, produce no entry unless the action is READ.
        logChange(changeSource, groupId, request, action, description, context, fieldName, oldVal1 + "", newVal2 + "");
    }

    // Logs a change between two boolean values
    public void logBooleanChange(int changeSource, long groupId, HttpServletRequest request, CrudType action, String description, String context, String fieldName, boolean oldVal, boolean newVal) {
        // Values are written as "true" or "false".
        logChange(changeSource, groupId, request, action, description, context, fieldName, oldVal + "", newVal + "");
    }

    /**
     * Returns the decimal String.hashCode, for example "a" gives "97"; null gives an empty result
     * instead of throwing.
     */
    public static String hashCodeString(String str) {
        if (str == null) {
            return "";
        }
        return str.hashCode() + "";
    }

    /**
     * Set by the first getInstance call and returned by every later call.
     */
    private static AuditLogger instance = null;

    private AuditLogger() {
        if (!logDir.exists()) {
            // Creates the directory and any missing parents, so the first write of a day has
            // somewhere to go.
            logDir.mkdirs();
        }
    }

    public static AuditLogger getInstance() {
        if (instance == null) {
            instance = new AuditLogger();
        }
        return instance;
    }

}
