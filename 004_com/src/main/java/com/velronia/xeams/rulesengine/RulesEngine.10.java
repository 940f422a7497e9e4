package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.ExFINGERPRINT;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.FileLogWriter;
import com.velronia.xeams.util.fingerprint.FingerprintStore;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * RulesEngine class holds all the rules of XEAMS. This class is responsible for processing
 * an email check.
 */
public class RulesEngine implements ScheduledTask, SMProfile, Refreshable, MaxEmailActions {

    private EngineSettings settings;

    private HashMap<String, MonitorSink> handlers;

    /** The profile of this class */
    private int profileId;

    /** Used as the lock when posting mail log records. */
    private String lastMessage;

    private BayesianStore bayesianClassifier;
    private static String baseDir;

    private SenderHistoryStore ruleStore;

    public static String currentState;
    public static String deployDir;

    public static String baseDir2;

    private static int instanceCount;

    public static final int LIMIT_SCORE = 99;

    public static final int DIRECTORY_CURRENT_STATE = 2;


    public RulesEngine(int profile) {
        this(profile, false );
    }

    /**
     * Writes one line per entry to today's log file and closes the one of the previous day.
     */
    private void writeDailyLog(EmailCheckResult result, List<String> entries, int score) {
        String todayFile = ReportsManager.getReportsDirectory() + "" + profileId + ""
                + TGlob.calculateDateString() + StringDecoder.decode("");
        String yesterdayFile = ReportsManager.getReportsDirectory() + "" + profileId + ""
                + TGlob.calculateDateString(-1) + StringDecoder.decode("");
        FileLogWriter.getInstance().closeFile(yesterdayFile);
        for (int i = 0; i < entries.size(); i++) {
            if (result.getLocalFileName().length() != 0) {
                String line = result.getLocalFileName() + "" + entries.get(i).toString() + "" + score + ""
                        + TGlob.formatDate(System.currentTimeMillis());
                try {
                    FileLogWriter.getInstance().writeLine(line, todayFile);
                } catch (VelroniaException se) {
                    LoggingFW.log(30000, this, StringDecoder.decode("") + se.getMessage());
                }
            }
        }
    }

    /**
     * Allows setting the active state.
     */
    public void setActive(boolean active) {
        settings.setActive(active);
    }

    private void deleteFile(String fileName) {
        File f = new File(fileName);
        f.delete();
    }

    public boolean isRunning() {
        return settings.isRunning();
    }


    private void recordFingerprint(RuleContext ruleContext,
            EmailCheckResult emailCheckResult,
            MessageCheckResult messageCheckResult, MailParser mp, boolean linked) {


        if (!linked || isStagingDomain(ruleContext)) {
            return;
        }
        messageCheckResult.setIpCheckResult(new FingerprintStore());
        messageCheckResult.getIpCheckResult().computeHashes(mp);

        try {
            ExFINGERPRINT db= messageCheckResult.getIpCheckResult().loadRecord();
            if (db.getOccurCountInt() <= settings.getMinOccurCount() || db.getAvgScoreInt() <= settings.getMinAverageScore()) {
                return;
            }

            // finally found something suspicious
            messageCheckResult.failureCount = settings.getAlertList();
            appendLogLine(emailCheckResult.getReason(), messageCheckResult.failureCount, StringDecoder.decode("") );
            messageCheckResult.warningCount += messageCheckResult.failureCount;

        } catch (VelroniaException se) {
            LoggingFW.log(40000, this, se.getMessage(), se);
            return;
        }

    }

    public Iterator<MonitorSink> rulesIterator() {
        return handlers.values().iterator();
    }


    public void processRecipients(RuleContext rc, MailParser mp, EmailCheckResult emailCheckResult){

        int ll = rc.lookupStatus(true);
        if (ll == 3) {
             return;    // No message processing required.
        }
        boolean linked= (ll == 1);
        if (!rc.isActive()){
            return;
        }

        if (rc.getSenderAddress() == null || rc.getSenderAddress().trim().length() == 0){
            return;
        }
        if (rc.isOutbound()) {
            linked = true;
        } else {
            if (!linked && StagingServerConfig.getInstance().isAllowedRecipient(rc.getDomain(), mp.getSmtpMailFrom(), rc.getRecipients())) {
                linked = true;
            }
        }
        if (rc.isOutbound() && rc.getSenderAddress() != null && StagingServerConfig.getInstance().hasLocalDomain(TGlob.extractDomainFromEmail(rc.getSenderAddress()))) { // Local address - local only
            //
            // Check the user's config - add to white list - if it of this type.
            User u = UserRepository.getInstance().getUser(rc.getSenderAddress());
            if (u != null && (u.isRestrictIncomingToFriendsOnly() || u.isConfigFlagSet(512L))) {
                boolean add = false;
                if (u.isAddOutboundRecipientsToWhiteList()) {
                    for (int i = 0; i < rc.getRecipients().size(); i++){
                        if (!rc.getSenderAddress().equalsIgnoreCase((String)rc.getRecipients().get(i)) && !u.isBuddy((String)rc.getRecipients().get(i))) {
                            LoggingFW.log(10000, "", StringDecoder.decode("") + (String)rc.getRecipients().get(i) + StringDecoder.decode("") + rc.getSenderAddress() + StringDecoder.decode(""));
                            u.addEmailToBuddyList((String)rc.getRecipients().get(i), null);
                            add = true;
                        }
                    }
                }
                if (add) {
                    UserRepository.getInstance().reload();
                }
            }
        }

        if (!settings.isEnabled()) {
            return;
        }

        if (ruleStore == null) {
            return;
        }
        if (!linked) {
            List possibleValues = new ArrayList<String>(50);
            possibleValues.addAll(settings.getMailingListNames());

            if (AppConfig.getInstance().isStagingServerEnabled() && !StagingServerConfig.getInstance().isEnabled()) { // Possibe values extend only when the staging server is enabled
                possibleValues.addAll(StagingServerConfig.getInstance().getPendingList());
            }
            linked = isRelayHostAllowed(rc.getDomain(), possibleValues);
        }

        if( linked ){ // found a match -- record the fact
            if ((rc.getRecipients() != null)) {
                for (int j = 0; j < rc.getRecipients().size(); j++){

                    String possibleEmail = ((String)rc.getRecipients().get(j)).toString();
                    if (isFromSameDomain(mp, possibleEmail)) {
                        continue;
                    }
                    if (RelayPermissionChecker.getInstance().isLocalDomain(possibleEmail)) {
                        continue;
                    }
                    ruleStore.recordOutboundHam(possibleEmail);
                }
            }
        } else { // did not find any match...probably inbound.
            if (!matchesProfile(mp)) {
                if (emailCheckResult.getMsgType() == 0) {
                    ruleStore.recordInboundSpam(mp.getFromEmail());
                }
                else if (emailCheckResult.getMsgType() == 2) {
                    ruleStore.recordPossibleSpam(mp.getFromEmail());
                }
                else {
                    ruleStore.recordInboundHam(mp.getFromEmail());
                }
            }
        }
    }


    private String buildFooter() {
        String footer = settings.getFooterBase();
        if (AppConfig.getInstance().isXeamsAdEnabled()) {
            footer += StringDecoder.decode("") + buildReasonPrefix(true);
        }
        return footer;
    }


    public boolean filterSubject(String subject, StringBuffer sbModifiedSubject, StringBuffer maxScoreExceededBuffer) {
        EmailCheckResult emailCheckResult = new EmailCheckResult();
        RuleContext rc= new RuleContext();
        rc.setMode((byte) 6);
        rc.setMessage( subject.getBytes() );
        rc.setRecipients((List) null );
        rc.setSkipRules(true);
        rc.setSenderAddress("");
        rc.setOutbound(true);

        boolean overThreshold = processMessage(rc, emailCheckResult);
        if (emailCheckResult.getMsgType() == 4) {
            overThreshold = true;
        }
        sbModifiedSubject.append(emailCheckResult.getModifiedSubject());
        return overThreshold;
    }

    public CountryFilter mergeIpEntry(CountryFilter ipReg) {
        if (ipReg == null) {
            return null;
        }
        List list = settings.getList(14);
        int index = list.indexOf(ipReg);
        if (index >= 0) {
            // merge it .
            CountryFilter existing = (CountryFilter) list.get(index);
            CountryFilter old = new CountryFilter();
            old.setAllIP(existing.isAllIP());
            old.setCountryCode(existing.getCountryCode());
            old.setScore(existing.getScore());
            existing.setAllIP(ipReg.isAllIP());
            existing.setScore(ipReg.getScore());
            refreshFilters();
            return old;
        } else {
            list.add(ipReg);
            refreshFilters();
            return ipReg;
        }
    }

    public boolean isScoringEnabled() {
        return settings.isScoringEnabled();
    }

    /**
     * Sets the DNS server used for blacklist lookups.
     * @param baseDirIn
     */
    public static void setDnsServer(String baseDirIn) {
        baseDir= baseDirIn;
    }

    public static String getDnsServer() {
        return baseDir;
    }

    private void updateMailLog(RuleContext context, EmailCheckResult emailCheckResult, int processingTime) {
        Connection c = null;
        try {
            c = ConnectionPool.getPool().getConnection();
        } catch (SQLException ex1) {
            LoggingFW.log(40000, this, ex1.getMessage(), ex1);
            return;
        }
        ExMAILLOG db = new ExMAILLOG(c);
        try {
            String msgType = actionName(emailCheckResult.getMsgType());
            if (db.fetchByPk( new Integer(context.getMessageId()) )) {
                db.setPROCESSINGTIME( new Integer(processingTime));
                db.setSCORE( new Integer(emailCheckResult.getFinalScore()));
                db.setMSGTYPE(msgType);
                db.setLOCALFILENAME( emailCheckResult.getLocalFileName().toString());
                synchronized (lastMessage) {
                    db.post();
                }
            }
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        } finally {
            ConnectionPool.getPool().releaseConnection(c);
        }
    }

    public static int getSequenceNumber() {
        return instanceCount;
    }

    public int getThreshold() {
        return settings.getThreshold();
    }

    public void setThreshold(int score) {
        settings.setThreshold(score);
    }

    private int countHeaders(String text) {
        if (text == null) {
            return 0;
        }

        try {
            InternetHeaders ih = new InternetHeaders(TGlob.strToInputStream(text));
            String[] headers = ih.getHeader(StringDecoder.decode(""));
            if (headers == null) {
                return -2;
            } else {
                return headers.length;
            }

        } catch (MessagingException ex) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + text + StringDecoder.decode("") + ex.getMessage());
        }
        return -1;
    }

    public void setLimit2(int i) {
        settings.setLimit(i);
    }

    public int getLimit() {
        return settings.getLimit();
    }

    public void setHostname(String pHostname) {
        settings.setHostname(pHostname);
    }

    /**
     * Checks the relay IPs of the message against every enabled blacklist server
     * and returns the accumulated score, stopping once the maximum score is reached.
     */
    private int runFilters(int stopThreshold, MailParser mp, StringBuffer logFormatter, String beginWithThisOne, boolean includeValues,
                            ReportCollector repCollector) {
        int score = 0;
        logRblCheck(stopThreshold, StringDecoder.decode(""));
        List filterList = mp.getExternalRelayIPs();
        for (int i = 0; i < settings.getBlacklistServers().size(); i++) {
            BlacklistServer rs = (BlacklistServer) settings.getBlacklistServers().get(i);

            if (rs.isEnabled()) {
                String markerName = rs.getScore() < 0 ? StringDecoder.decode("") : StringDecoder.decode("");
                LoggingFW.perf(1, this, StringDecoder.decode("") + rs.getShortName());
                logRblCheck(stopThreshold, StringDecoder.decode("") + rs.getFullName() );

                for (int j = 0; j < filterList.size(); j++) {

                    /* Check for first IP Only = true AND we found the match. */
                    if (rs.isFirstIPOnly() && j > 0) {
                        logRblCheck(stopThreshold, (String) filterList.get(j) + StringDecoder.decode("") + rs.getFullName());
                        continue;
                    }


                    String ipAddrStr = ((String) filterList.get(j)).toString();
                    if (beginWithThisOne.trim().length() > 0) {
                        if (j == 0 && !ipAddrStr.equals(beginWithThisOne)) {
                            ipAddrStr = beginWithThisOne;
                            LoggingFW.log(10000, "", StringDecoder.decode(""));
                        } else {
                            if (j > 0 && ipAddrStr.equals(beginWithThisOne)) {
                                continue;
                            }
                        }
                    }

                    if (score >= settings.getMaxScore()) {
                        if (LoggingFW.isDebugEnabled("")) {
                            logRblCheck(stopThreshold, StringDecoder.decode("") + score + StringDecoder.decode("") + rs.getFullName());
                        }
                        return score;
                    }

                    if (isWhitelisted2(ipAddrStr)) {
                        logRblCheck(stopThreshold, StringDecoder.decode("") + ipAddrStr + StringDecoder.decode(""));
                        continue;
                    }
                    String senderName = "";
                    String lookupFor;
                    try {
                        lookupFor = DnsResolver.toReverseNameChecked(ipAddrStr) + "" + rs.getDomain();
                    } catch (InvalidInputException ex1) {
                        LoggingFW.log(20000, this, ex1.getMessage());
                        continue;
                    }

                    LoggingFW.log( 10000, "", StringDecoder.decode("") + lookupFor);
                    long before1 = System.currentTimeMillis();
                    String response = DnsResolver.getInstance().lookupName(baseDir, lookupFor);

                    if (LoggingFW.isDebugEnabled("")) {
                        logRblCheck(stopThreshold, StringDecoder.decode("") + (System.currentTimeMillis() - before1) + StringDecoder.decode("") +
                                ipAddrStr + StringDecoder.decode("") + rs.getFullName());
                    }
                    if (!response.equals("") && !response.equals("")) {
                        if (LoggingFW.isDebugEnabled("")) {
                            logRblCheck(stopThreshold, StringDecoder.decode("") + ipAddrStr + StringDecoder.decode("")  + markerName + StringDecoder.decode("") + rs.getFullName() + StringDecoder.decode("") + response);
                        }
                        if (rs.getResultIfBlackListed().length() > 0) {
                            if (rs.getResultIfBlackListed().indexOf(response) >= 0) {
                                score += rs.getScore();
                                if (includeValues && repCollector != null) {
                                    repCollector.addFilterCount(rs.getFullName(), 8);
                                }
                                appendLogLine(logFormatter, rs.getScore(), StringDecoder.decode("") + ipAddrStr + StringDecoder.decode("") + markerName + StringDecoder.decode("") + rs.getFullName());
                            }
                        } else {
                            score += rs.getScore();
                            if (includeValues && repCollector != null) {
                                repCollector.addFilterCount(rs.getFullName(), 8);
                            }
                            appendLogLine(logFormatter, rs.getScore(), StringDecoder.decode("") + ipAddrStr + StringDecoder.decode("") + markerName + StringDecoder.decode("") + rs.getFullName());
                        }

                        if (score >= settings.getMaxScore()) {
                            if (LoggingFW.isDebugEnabled("")) {
                                logRblCheck(stopThreshold, StringDecoder.decode("") + score + StringDecoder.decode("") + rs.getFullName());
                            }
                            return score;
                        }
                    } else {
                        if (LoggingFW.isDebugEnabled("")) {
                            logRblCheck(stopThreshold, StringDecoder.decode("") + ipAddrStr + StringDecoder.decode("") + rs.getFullName() + StringDecoder.decode("") + response);
                        }
                    }
                } // done for a server for all the IP address

                LoggingFW.perf(0, this, StringDecoder.decode("") + rs.getShortName());

                if (score >= settings.getMaxScore()) {
                    if (LoggingFW.isDebugEnabled("")) {
                        logRblCheck(stopThreshold, StringDecoder.decode("") + score + StringDecoder.decode("") + rs.getFullName());
                    }
                    return score;
                }

            } else {
                logRblCheck(stopThreshold, rs.getFullName() + StringDecoder.decode(""));
            }

        }
        if (LoggingFW.isDebugEnabled("")) {
            logRblCheck(stopThreshold, StringDecoder.decode("") + score);
        }
        return score;
    }


    public void reloadConfig() {
        settings.loadEventSink();
    }

    @Override
    public String getJunkMarkerFooterHost() {
        HolderForJunkMarkerInFooter holder = buildJunkFooter();
        return holder.getFooterHost();
    }

    private int checkMailingLists(EmailCheckResult emailCheckResult, RuleContext rc, MailParser mp) {
        if (rc.getRecipients() == null) {
            return 0;
        }
        for (int i = 0; i < rc.getRecipients().size(); i++ ) {
            if (MailingListManager.getInstance().isMailingList((String)rc.getRecipients().get(i))) {
                LoggingFW.log(10000, "", StringDecoder.decode("") + rc);
                if (MailingListManager.getInstance().matchesMailingList(rc.getRecipients(), mp, ((String)rc.getRecipients().get(i)).toLowerCase())) {
                    return 1000001;
                }
            }
            if (MailingListManager.getInstance().isDistributionList((String)rc.getRecipients().get(i))) {
                if (MailingListManager.getInstance().matchesDistribution(rc.getRecipients(), mp, ((String)rc.getRecipients().get(i)).toLowerCase())) {
                    return 1000001;
                }
            }
        }
        return 0;
    }


    public void setTimeout(int timeout) {
        settings.setOption(5, timeout);
    }

    public static String resolveDirectory(int id, String module, boolean create) {

        String fullPath = "";
        if (id == 0) {
            fullPath = baseDir2 + TGlob.FILE_SEP + module;
        } else if (id == 1) {
            fullPath = deployDir + TGlob.FILE_SEP + module;
        } else if (id == 2) {
            fullPath = currentState + TGlob.FILE_SEP + module;
        } else {
            LoggingFW.log(40000, "", StringDecoder.decode("") + id + StringDecoder.decode("") + module, new Throwable());
            return "";
        }
        if (create ) {
            File f = new File(fullPath);
            if (!f.exists()) {
               if (!f.mkdir()) {
                   LoggingFW.log(40000, "", StringDecoder.decode("") + fullPath);
               }
            }
        }
        return fullPath;
    }

    public int getStoragePeriod() {
        return settings.getStoragePeriod();
    }
}
