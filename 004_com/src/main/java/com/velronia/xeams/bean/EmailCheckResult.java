/*
 * Collects the outcome of checking one email: score, reason text, SMTP error text, a modified
 * subject or body, flags, parse timestamps and a table of per-stage timings. The constructor
 * stamps slot PI_CONSTRUCTOR and sets every other slot to -1. getPerfTime returns that table
 * itself, so timestamps written through it are what getPerfString reads. Transport rules are
 * gathered with addTransportRule and run later, in the order added, by processTransportRules; each
 * rule receives this object so it can read and change the result. The StringBuffer getters return
 * the live buffers, so those values are changed in place.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.contract.TransportRule;
import com.velronia.xeams.rulesengine.MailMessage;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is designed to hold the result of the email check.
 */
public class EmailCheckResult {

    /**
     * performance check points. Use these to locate a module with performance problems. <br/>
     * <font color='red'>Update PERF_SLOT_COUNT when adding / removing slots</font>
     */
    public static final int PI_CONSTRUCTOR = 0;

    /**
     * Apart from PI_CONSTRUCTOR, this is the only slot without a PRE/POST partner, and
     * getPerfString prints its stored value as it is rather than as a difference.
     */
    public static final int PI_FETCH = 1;

    /**
     * From here on the slots come in pairs: an even PRE index followed by its odd POST index.
     * getPerfString reports POST minus PRE for each pair.
     */
    public static final int PI_PRE_PROFILE_CREATION = 2;

    public static final int PI_POST_PROFILE_CREATION = 3;

    public static final int PI_PRE_FORMATTED_OBJ_CREATE = 4;

    public static final int PI_POST_FORMATTED_OBJ_CREATE = 5;

    public static final int PI_PRE_CUSTOM = 6;

    public static final int PI_POST_CUSTOM = 7;

    public static final int PI_PRE_BODY = 8;

    public static final int PI_POST_BODY = 9;

    public static final int PI_PRE_HEADER = 10;

    public static final int PI_POST_HEADER = 11;

    public static final int PI_PRE_SUBJECT = 12;

    public static final int PI_POST_SUBJECT = 13;

    public static final int PI_PRE_SENDER = 14;

    public static final int PI_POST_SENDER = 15;

    public static final int PI_PRE_MX_RECORD = 16;

    public static final int PI_POST_MX_RECORD = 17;

    public static final int PI_PRE_RBL = 18;

    public static final int PI_POST_RBL = 19;

    public static final int PI_PRE_ATTACHMENT = 20;

    public static final int PI_POST_ATTACHMENT = 21;

    public static final int PI_PRE_BAYESIAN = 22;

    public static final int PI_POST_BAYESIAN = 23;

    public static final int PI_PRE_SPF = 24;

    public static final int PI_POST_SPF = 25;

    public static final int PI_PRE_LDAP = 26;

    public static final int PI_POST_LDAP = 27;

    public static final int PI_PRE_USERRULES = 28;

    public static final int PI_POST_USERRULES = 29;

    public static final int PI_PRE_FINALPREP = 30;

    public static final int PI_POST_FINALPREP = 31;

    public static final int PI_PRE_THREADLOCK = 32;

    public static final int PI_POST_THREADLOCK = 33;

    public static final int PI_PRE_MONITOR_CREATION = 34;

    public static final int PI_POST_MONITOR_CREATION = 35;

    public static final int PI_PRE_MONITOR_LOG = 36;

    public static final int PI_POST_MONITOR_LOG = 37;

    public static final int PI_PRE_FILESAVE = 38;

    public static final int PI_POST_FILESAVE = 39;

    public static final int PI_PRE_MAILACTION = 40;

    public static final int PI_POST_MAILACTION = 41;

    public static final int PI_PRE_EVENTSINK_ENTER = 42;

    public static final int PI_POST_EVENTSINK_ENTER = 43;

    public static final int PI_PRE_EVENTSINK_EXIT = 44;

    public static final int PI_POST_EVENTSINK_EXIT = 45;

    public static final int PI_PRE_SAVE_TO_DB = 46;

    public static final int PI_POST_SAVE_TO_DB = 47;

    public static final int PI_PRE_UPD_SEARCH_INDEX = 48;

    public static final int PI_POST_UPD_SEARCH_INDEX = 49;

    public static final int PI_PRE_MAILING_LIST = 50;

    public static final int PI_POST_MAILING_LIST = 51;

    public static final int PI_PRE_SAVE_TO_USER_REP = 52;

    public static final int PI_POST_SAVE_TO_USER_REP = 53;

    /**
     * Sizes perfTime, so it must stay one above the highest PI_ index, which is 53. An index equal
     * to or above it throws ArrayIndexOutOfBoundsException.
     */
    private static final int PERF_SLOT_COUNT = 54;


    /**
     * Has no setter, so the reason text can be changed only through the buffer that getReason
     * returns. It starts empty with room for 512 characters.
     */
    private StringBuffer reason;

    /**
     * Stays 0 until setFinalScore is called.
     */
    private int finalScore;

    private boolean xeamsAdExists;

    private long tsBeforeParse;

    /**
     * Time stamps recorded at the PI_XXX check points; -1 means the check point was not reached.
     */
    private long[] perfTime;

    private boolean mailingList;

    private boolean filteringSkipped;

    private boolean crEnabledForUser;

    private long tsAfterParse;

    private int msgType;

    /**
     * SMTP error that should be sent
     */
    private StringBuffer smtpErrorMsg;

    /**
     * Null until setModifiedBody is called. The array reference is stored as given, not copied.
     */
    private byte[] modifiedBody;

    /**
     * Has no setter; the subject can be changed only through the buffer that getModifiedSubject
     * returns.
     */
    private StringBuffer modifiedSubject;

    /**
     * The transport rules applied by processTransportRules
     */
    private List<TransportRule> transportRules;

    /**
     * the file on the disk where the email was saved
     */
    private StringBuffer localFileName;

    /**
     * Builds a simple performance diagnostic string that can be concatenated to any diagnostic or console message.
     */
    public String getPerfString() {
        // 255 is only the starting capacity; the buffer grows as stage entries are appended.
        StringBuffer sb = new StringBuffer(255);
        // Each late-start check below measures a PRE stamp against this constructor stamp.
        long start = perfTime[PI_CONSTRUCTOR];
        // The fetch slot is appended as stored, so an unreached fetch shows -1.
        sb.append(StringDecoder.decode("") + (perfTime[PI_FETCH]) + StringDecoder.decode(""));
        // A marker is added when the stage began more than 120000 ms after construction. For
        // example, a start of 1000 and a PI_PRE_PROFILE_CREATION of 125000 give 124000, which is
        // over the limit. An unreached PRE slot holds -1, so the difference is negative and no
        // marker is added.
        sb.append((perfTime[PI_PRE_PROFILE_CREATION] - start > 120000L) ? StringDecoder.decode("") : "");
        // The duration is POST minus PRE, so 125000 and 125300 print 300. If neither stamp was
        // set, both are -1 and 0 prints. If only PRE was set, say to 125000, the result is
        // -125001.
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_PROFILE_CREATION] - perfTime[PI_PRE_PROFILE_CREATION])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_FORMATTED_OBJ_CREATE] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") +
                (perfTime[PI_POST_FORMATTED_OBJ_CREATE] - perfTime[PI_PRE_FORMATTED_OBJ_CREATE])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_CUSTOM] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_CUSTOM] - perfTime[PI_PRE_CUSTOM])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_BODY] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_BODY] - perfTime[PI_PRE_BODY])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_HEADER] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_HEADER] - perfTime[PI_PRE_HEADER])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_SUBJECT] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_SUBJECT] - perfTime[PI_PRE_SUBJECT])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_SENDER] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_SENDER] - perfTime[PI_PRE_SENDER])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_ATTACHMENT] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_ATTACHMENT] - perfTime[PI_PRE_ATTACHMENT])
                + StringDecoder.decode(""));
        // The MX record pair is printed after the attachment pair, the reverse of their index
        // order.
        sb.append((perfTime[PI_PRE_MX_RECORD] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_MX_RECORD] - perfTime[PI_PRE_MX_RECORD])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_RBL] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_RBL] - perfTime[PI_PRE_RBL])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_BAYESIAN] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_BAYESIAN] - perfTime[PI_PRE_BAYESIAN])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_SPF] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_SPF] - perfTime[PI_PRE_SPF])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_LDAP] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_LDAP] - perfTime[PI_PRE_LDAP])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_USERRULES] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_USERRULES] - perfTime[PI_PRE_USERRULES])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_THREADLOCK] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_THREADLOCK] - perfTime[PI_PRE_THREADLOCK])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_MONITOR_CREATION] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_MONITOR_CREATION] - perfTime[PI_PRE_MONITOR_CREATION])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_MONITOR_LOG] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_MONITOR_LOG] - perfTime[PI_PRE_MONITOR_LOG])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_FILESAVE] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_FILESAVE] - perfTime[PI_PRE_FILESAVE])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_MAILACTION] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_MAILACTION] - perfTime[PI_PRE_MAILACTION])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_EVENTSINK_ENTER] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_EVENTSINK_ENTER] - perfTime[PI_PRE_EVENTSINK_ENTER])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_EVENTSINK_EXIT] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_EVENTSINK_EXIT] - perfTime[PI_PRE_EVENTSINK_EXIT])
                + StringDecoder.decode(""));
        // Final preparation is printed after the event sink pairs even though its slots are
        // numbered 30 and 31.
        sb.append((perfTime[PI_PRE_FINALPREP] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_FINALPREP] - perfTime[PI_PRE_FINALPREP])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_SAVE_TO_DB] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_SAVE_TO_DB] - perfTime[PI_PRE_SAVE_TO_DB])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_UPD_SEARCH_INDEX] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_UPD_SEARCH_INDEX] - perfTime[PI_PRE_UPD_SEARCH_INDEX])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_MAILING_LIST] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_MAILING_LIST] - perfTime[PI_PRE_MAILING_LIST])
                + StringDecoder.decode(""));
        sb.append((perfTime[PI_PRE_SAVE_TO_USER_REP] - start > 120000L) ? StringDecoder.decode("") : "");
        sb.append(StringDecoder.decode("") + (perfTime[PI_POST_SAVE_TO_USER_REP] - perfTime[PI_PRE_SAVE_TO_USER_REP])
                + StringDecoder.decode(""));
        return sb.toString();
    }

    /**
     * The buffers and the rule list all start non-null and empty, and every flag starts false.
     * getModifiedBody is the only getter here that can return null.
     */
    public EmailCheckResult() {
        modifiedBody = null;
        xeamsAdExists = false;
        filteringSkipped = false;
        mailingList = false;
        modifiedSubject = new StringBuffer(512);
        reason = new StringBuffer(512);
        localFileName = new StringBuffer(255);
        smtpErrorMsg = new StringBuffer(64);
        transportRules = new ArrayList<TransportRule>();

        /* Initialize performance template */
        perfTime = new long[PERF_SLOT_COUNT];
        // -1 marks a slot as not reached and cannot be mistaken for a real timestamp.
        for (int i = 0; i < PERF_SLOT_COUNT; i++) {
            perfTime[i] = -1L;
        }
        // This stamp comes after the fill loop so the loop cannot overwrite it. It is the
        // reference point for the late-start checks in getPerfString.
        perfTime[PI_CONSTRUCTOR] = System.currentTimeMillis();
    }

    /**
     * Appends to the end, so rules run in the order they were added. Duplicates are kept and would
     * run twice.
     */
    public void addTransportRule(TransportRule t) {
        if (transportRules == null) {
            transportRules = new ArrayList<TransportRule>();
        }
        transportRules.add(t);
    }

    /**
     * Has no setter; the SMTP error text can be changed only through the returned buffer.
     */
    public StringBuffer getSmtpErrorMsg() {
        return smtpErrorMsg;
    }

    /**
     * The file name likewise can be changed only through the returned buffer.
     */
    public StringBuffer getLocalFileName() {
        return localFileName;
    }

    public byte[] getModifiedBody() {
        return modifiedBody;
    }

    public void setModifiedBody(byte[] modifiedBody) {
        this.modifiedBody = modifiedBody;
    }

    /**
     * Returns the table itself, not a copy, so writes into the array are seen by getPerfString.
     */
    public long[] getPerfTime() {
        return perfTime;
    }

    public int getFinalScore() {
        return finalScore;
    }

    public void setFinalScore(int finalScore) {
        this.finalScore = finalScore;
    }

    public StringBuffer getReason() {
        return reason;
    }

    /**
     * Calls each rule's process method in insertion order and passes this result. Adding a rule
     * while the loop runs makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public void processTransportRules(MailMessage message, RulesEngine rulesEngine) {
        if (transportRules == null) {
            return;
        }

        for (Iterator<TransportRule> iter = transportRules.iterator(); iter.hasNext();) {
            TransportRule t = iter.next();
            t.process(message, this, rulesEngine);
        }
    }

    public long getTsAfterParse() {
        return tsAfterParse;
    }

    /**
     * Stored as given, with no check against tsBeforeParse and no link to the perfTime slots.
     */
    public void setTsAfterParse(long message_parsed_on) {
        this.tsAfterParse = message_parsed_on;
    }

    public long getTsBeforeParse() {
        return tsBeforeParse;
    }

    public void setTsBeforeParse(long message_processing_started_at) {
        tsBeforeParse = message_processing_started_at;
    }

    public boolean isXeamsAdExists() {
        return xeamsAdExists;
    }

    public void setXeamsAdExists(boolean mailAdFound) {
        xeamsAdExists = mailAdFound;
    }

    public boolean isFilteringSkipped() {
        return filteringSkipped;
    }

    public void setFilteringSkipped(boolean skipFiltering) {
        filteringSkipped = skipFiltering;
    }

    public void setCrEnabledForUser(boolean crEnabledForUser) {
        this.crEnabledForUser = crEnabledForUser;
    }

    public boolean isCrEnabledForUser() {
        return crEnabledForUser;
    }

    public StringBuffer getModifiedSubject() {
        return modifiedSubject;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    public boolean isMailingList() {
        return mailingList;
    }

    public void setMailingList(boolean mailingList) {
        this.mailingList = mailingList;
    }

    /**
     * Returns the live list, so changes to it change which rules processTransportRules runs.
     */
    public List<TransportRule> getTransportRules() {
        return transportRules;
    }

}
