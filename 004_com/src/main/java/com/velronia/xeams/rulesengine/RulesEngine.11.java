package com.velronia.xeams.rulesengine;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.sorting.StringComparator;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.Converter;
import com.velronia.commons.util.TraceRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.HolderForJunkMarkerInFooter;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.bayesian.WordProbabilityModel;
import com.velronia.xeams.rulesengine.bayesian.UserWordLists;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.spf.SpfCache;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.DomainList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Rules engine of a single filtering profile. Holds the profile's settings and runs its
 * custom filters and Bayesian scoring on messages.
 */
public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

    static final Object lock;

    private int profileId;
    private SenderHistoryStore ruleStore;
    private AlertRuleEvaluator connectionPool;

    public static String deployDir;

    private String lastMessage;

    private EngineSettings settings;
    private String profileLock; // this object is used for synchronizing any modification to the profile

    public static int goodTotal;
    public static String currentState;

    public static String challengePrefix;


    public static final int MODE_TWO = 2;
  

    private static String baseDir;

    private HashMap<String, MonitorSink> handlers;
    private BayesianStore bayesianClassifier;

	public static String baseDir2;

    /**
     * Sorts the setting lists and, if the settings have changed, notifies the slave servers
     * and the cluster of the profile change.
     *
     * @return True if the rules are not loaded yet, this is a cluster slave or the changes
     *         were propagated, otherwise false.
     */
    public boolean propagateProfileChange() {

        // if rules are not yet loaded, don't do anything...
        if (!settings.isConfigLoaded()) {
            LoggingFW.log(10000, "", unnamed.h.k("") + profileId + unnamed.h.k(""));
            return true;
        }
        if (ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_SLAVE) {
            // if in cluster mode, only the master should be handling this...
            return true;
        }


        synchronized (profileLock) {

            // make sure rules are sorted...
            sortSettingLists();
            pruneWords();

            if (settings.hasChanges()) {
                // Update the slave servers if we are in master cluster mode.
                if (AppConfig.getInstance().isClusterMasterEnabledOld()) {
                    long l1 = 0;
                    if (LoggingFW.isDebugEnabled(this)) {
                        LoggingFW.log(10000, "", unnamed.h.k("") + profileId);
                        l1 = System.currentTimeMillis();
                    }
                    int iTemp = MasterFacade.getInstance().notifySlavesAboutProfileChange(settings);
                    if (LoggingFW.isDebugEnabled(this)) {
                        LoggingFW.log(10000, "",
                                unnamed.h.k("") + (System.currentTimeMillis() - l1) + unnamed.h.k("") + iTemp + unnamed.h.k(""));
                    }

                }

                ClusterManager.getInstance().notifyProfileChanged(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets or resets the learning flag
     * 
     * @param flag -
     *            true or false
     */
    public void setLearningEnabled( boolean flag) {
        settings.setLearning(flag);
    }

    
    private void applyLdapScore(RuleContext ctx, EmailCheckResult engineResultMta, MessageCheckResult smtpCheckResult, boolean isSmtpConn) {
        String strTmp = System.getProperty(unnamed.h.k(""), "");
        if (!strTmp.equals(unnamed.h.k("")))
            return;

        if (!isSmtpConn)
            return;

        // Do LDAP check.
        if (AppConfig.getInstance().isLdapLookupRequired() && AppConfig.CURRENT_PROG == 1) {
            engineResultMta.getPerfTime()[26]  = System.currentTimeMillis(); // start of the LDAP check
            // no LDAP lookup for authenticated senders and allowed relays
            if (!ctx.isSenderAuthenticated() && !ctx.isSenderAllowedToRelay()
                    && !checkLdapAddresses(ctx.getRecipients(), engineResultMta.getReason())) {
                smtpCheckResult.neutralCount += AppConfig.getInstance().getLdapScore();
                smtpCheckResult.warningCount += smtpCheckResult.neutralCount;
            }
            engineResultMta.getPerfTime()[27]  = System.currentTimeMillis(); // end of the LDAP check
        }
    }

    /**
     * Applies the address lists to a message for a single delivery address and, on
     * server types 3 and 1, delivers it to each resulting recipient.
     *
     * @return the result of the address lists, false on error
     */
    public boolean scanMessage(byte[] rawMessage, byte[] encodedMessage, String deliveryEmailAddr, String senderDnsName, int senderDnsNameStatus) {
        RuleContext ctx = new RuleContext(rawMessage);

        ArrayList addresses = new ArrayList(1);
        addresses.add(deliveryEmailAddr);
        ctx.setRecipients(addresses);
        ctx.setDirectDelivery(true); // do not forward...
        try {

            List<String> listTo = new ArrayList<String>(10);
            boolean ret = applyAddressLists(ctx, listTo, false, null);

            if (AppConfig.getInstance().getServerType() == 3
                    || AppConfig.getInstance().getServerType() == 1) {
                String recipient;
                for (int i = 0; i < listTo.size(); i++) {
                    recipient = (String) listTo.get(i);
                    deliverToUser(rawMessage, encodedMessage, recipient, senderDnsName, senderDnsNameStatus, null, false);
                }
            }
            return ret;
        } catch (Exception e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            return false;
        }
    }

    /**
     * @return value of the counter setting
     */
    public int getThreshold2() {
        int value = settings.getCounter();

        return value;
    }

    /**
     * Sets the maximum score.
     * @param max 
     */
    public void setMaxScore(int max) {
        settings.setValue(4, max);
    }

    public Converter getLookupCallback() {
        return new Converter() {
            @Override
            public String convert(String s) {
                return RulesEngine.this.toPreferredUrl(s);
            }

        };

    }

    /**
     * @return value of the max count setting
     */
    public int getStatusCode() {
        return settings.getMaxCount();
    }

    /**
     * Sets the training flag.
     * 
     * @param f
     *            true = training mode, false = no training
     */
    public void setTrainingFlag(boolean f) {
        settings.setTraining(f);
    }

    /**
     * Sets the limit value.
     * 
     * @param limit
     */
    public void setLimit(int limit) {
        settings.setLimitValue(limit);
    }

    /**
     * @return mode
     */
    public int getMode() {
        return settings.getMode();
    }

    /**
     * @return the off value of the settings
     */
    public boolean isFilteringActive(){
        return settings.isOffValue();
    }
    
    /**
     * Sets the case sensitive and strict flags and the limit count.
     */
    public void setOptions(boolean cs, boolean strict, int limitScore) {
        settings.setCaseSensitive(cs);
        settings.setStrict(strict);
        settings.setLimitCount(limitScore);
    }

    /**
     * Returns the server host of the settings
     * 
     * @return String
     */
    public String getServerName() {
        return settings.getServerHost();
    }

    private boolean isWhitelisted2(String newUser) {
        if (newUser == null) {
            return false;
        }

        String corporateEntities = System.getProperty("", unnamed.h.k(""));
        if (corporateEntities.equals("")) {
            return false;
        }
        if (DomainList.getInstance().isAllowed(newUser)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the senders of the settings, as a sorted copy if requested.
     *
     * @param removeBackScatter true to iterate a sorted copy
     * @return
     */
    public Iterator<String> iterateSenders(boolean removeBackScatter) {
        Iterator<String> it;
        if (removeBackScatter) {

            List<String> listBounces = new ArrayList<String>();

            List<String> listSender = settings.getSenders();
            listBounces.addAll(listSender);

            String strTmp = System.getProperty("", "");
            if (strTmp.equals(unnamed.h.k(""))) {
                Collections.sort(listBounces, new StringComparator());
            } else {
                Collections.sort(listBounces);
            }
            it = listBounces.iterator();
        } else {

            it = settings.getSenders().iterator();
        }

        return it;
    }

    /**
     * Sets the retry limit
     * 
     * @param retryCount
     */
    public void setRetryCount2(int retryCount) {
        settings.setRetryLimit(retryCount);
    }

    /**
     * Calls the enabled custom filters and returns the sum of their scores.
     */
    private int runCustomFilters(RuleContext ctx, MailParser mpar, EmailCheckResult engineResultMta,
            List<String> vendorRuleScore, ReportCollector reports, byte srcEvent) {
        int pointsForCustomFilters = 0;
        CustomFilter currentFilter;

        boolean bStats = ctx.isCountable();
        int lcid = ctx.getLcid();

        MessageDetail msgDetails = new MessageDetail();
        msgDetails.setMessageSource(srcEvent);
        msgDetails.setSenderIP(ctx.getSenderIp());
        msgDetails.setSenderIsAuthenticated(ctx.isSenderAuthenticated());
        msgDetails.setLcid(ctx.getLcid());
        msgDetails.setMessageDirection(ctx.getDirection(true));
        msgDetails.setTheResult(engineResultMta);
        if (this.settings.getIpWhiteList() != null)
            msgDetails.setSenderIPWhiteListed(this.settings.getIpWhiteList().contains(ctx.getSenderIp()));
        if (StagingServerConfig.getInstance().getPendingList() != null)
            msgDetails.setSenderAllowedToRelay(ctx.isSenderAllowedToRelay());
        if (ctx.getSenderHeader() != null) {
            String senderDomainName = EmailAddressUtil.extractDomain(ctx.getSenderHeader().toLowerCase());
            boolean match = SpfCache.getInstance().contains(senderDomainName);
            msgDetails.setTrustedBySpf(match);
        }

        for (int i = 0; i < this.settings.getCustomFilterList().size(); i++) {
            currentFilter = (CustomFilter) this.settings.getCustomFilterList().get(i);
            if (!currentFilter.isEnabled())
                continue;
            try {
                long l80 = System.currentTimeMillis();
                String traceKey = new StringBuilder(unnamed.h.k("")).append(currentFilter.getFilterName())
                        .append(unnamed.h.k("")).append(mpar.getSubject()).append(unnamed.h.k(""))
                        .append(mpar.getFrom()).append(unnamed.h.k("")).append(mpar.getSendersIP()).toString();
                String sMyPerfName = TraceRegistry.getInstance().register(traceKey, false);

                int iTemp = 0;

                LoggingFW.perf(1, this, currentFilter.getFilterName());
                long lTemp = System.currentTimeMillis();
                try {
                    iTemp = currentFilter.parseMessage(mpar, engineResultMta.getReason(), this, msgDetails);
                } catch (Throwable e) {
                    LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage(), e); // a failing filter does not stop the others
                }
                long lTemp2 = System.currentTimeMillis();
                if((lTemp2-lTemp) > 10000){
                    LoggingFW.log(
                            10000,
                            unnamed.h.k(""),
                            traceKey + unnamed.h.k("") + CommonUtils.formatTimeWithUnits(lTemp2-lTemp));
                }
                LoggingFW.perf(0, this, currentFilter.getFilterName());

                TraceRegistry.getInstance().unregister(sMyPerfName);

                // Report filters that take too long to run
                long l90 = System.currentTimeMillis();
                if (l90 - l80 > 60000 && AppConfig.getInstance().isInHouse())
                {
                    LoggingFW.log(
                            30000,
                            this,
                            unnamed.h.k("") + currentFilter.getFilterName() + unnamed.h.k("") + (l90 - l80) + unnamed.h.k("") + lcid);
                }

                if (l90 - l80 > 30000 && LoggingFW.isDebugEnabled("")) {
                    LoggingFW.log(
                            10000,
                            "",
                            traceKey + unnamed.h.k("") + (l90 - l80) + unnamed.h.k(""));
                }

                LoggingFW.log(10000, "", unnamed.h.k("") + currentFilter.getFilterName() + unnamed.h.k("") + iTemp);

                pointsForCustomFilters += iTemp;
                // increment count for custom filter in vendor rule score
                if (iTemp != 0) {
                    if (bStats && reports != null) {
                        reports.addFilterCount(currentFilter.getFilterName(), 7);
                        vendorRuleScore.add(currentFilter.getFilterName() + "" + (l90 - l80));

                    }
                }
            } catch (Exception e) {
                LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage(), e);
            }
        }

        // add any additional header values...
        if (msgDetails.getAdditionalHeaders() != null && msgDetails.getAdditionalHeaders().size() > 0) {
            StringBuffer headerLines = new StringBuffer();
            Iterator it1 = msgDetails.getAdditionalHeaders().iterator();
            while (it1.hasNext()) {
                NameValuePair pair = (NameValuePair) it1.next();
                headerLines.append(pair.getName()).append(unnamed.h.k("")).append(pair.getValue()).append("\r\n");
            }

            ctx.appendHeaders(headerLines.toString());
        }

        // Apply the modified "From" header from the plugin
        if (msgDetails.getModifiedFromHeader() != null)
            ctx.addHeader(new NameValuePair("", msgDetails.getModifiedFromHeader()));

        return pointsForCustomFilters;
    }

    /**
     * Looks for the challenge prefix in the subject of the message.
     * @return True - indicates that this IS a challenge response
     */
    private boolean handleChallengeResponse(EmailCheckResult engineResultMta,
            MailParser mpar) {
        if (!AppConfig.getInstance().isChallengeResponseEnabled()) {
            return false;
        }

        String subjLine = mpar.getSubject();
        if (subjLine == null || subjLine.trim().length() == 0) {
            return false;
        }

        int startPos = mpar.getSubject().indexOf(challengePrefix);
        if (startPos < 0) {
            return false;
        }
        engineResultMta.setMsgType(4);
        engineResultMta.setTsAfterParse(System.currentTimeMillis());

        String key = subjLine.substring(startPos + challengePrefix.length());
        if (!loadRuleFile(key, null)) {
            LoggingFW.log(10000, "", unnamed.h.k(""));
        }
        return true;
    }

    public void setLogLevel(int logLevel) {

        settings.setLogLevelValue(logLevel);
    }

    /**
     * @param t1 the adminEmail to set
     */
    public void setAdminEmail(String t1) {
        settings.setValueText(11, t1);
    }

    /**
     * Sets the setting with the given key.
     */
    public void setSetting(int key, String val1) {
        settings.setValue(key, val1);
    }

    public void setCacheSize(int newSize) {

        this.settings.setCacheSize(newSize);
    }

    /**
     * Adds the country specific score to the check result of SMTP connections.
     * 
     * @param ctx
     */

    private void accumulateRuleScore(RuleContext ctx, EmailCheckResult engineResultMta,
            ReportCollector reports, MessageCheckResult smtpCheckResult, MailParser mpar, boolean isSmtpConn) {

        if (ctx.getStatus() == 9)
            return;

        // RULE: COUNTRY SPECIFIC FILTERS
        if (isSmtpConn) {
            int pointsForCountrySpecific = checkCountryScore(mpar, engineResultMta.getReason(), ctx.getSenderIp(), ctx.isCountable(), reports);
            smtpCheckResult.warningCount += pointsForCountrySpecific;
            smtpCheckResult.rejectCount += pointsForCountrySpecific;
        }
        
    }

    /**
     * Computes the Bayesian score of a message. A score is only computed when the mode
     * is 3 and the trimmed body has at least 10 characters.
     * 
     * @return the Bayesian score, or 0 if none was computed
     */
    public int computeBayesianScore(RuleContext ctx, MailParser mpar, StringBuffer reportBuffer, EmailCheckResult engineResultMta,
            boolean bStats) {

        BayesianStore spamEngine;
        if (AppConfig.getInstance().isSharedBayesian()) {
            spamEngine = BayesianStore.getShared(settings.getBayesianDir(), settings.getSharedKey());
        } else {
            spamEngine = bayesianClassifier;
        }
        if (spamEngine == null) {
            // There is no training data...
            return 0;
        }

        WordProbabilityModel wordList = spamEngine.buildModel(settings.getCorpusPath(),
                settings.getWordCount(), settings.getBayesianDir());

        if (settings.getMode() == 1) {
            checkCorpusLimit();
        }

        if (settings.getMode() != 3) {
            return 0;
        }

        // calculate score based on word list
        int returnScore = 0;
        String wholeMsg = mpar.toFullText();
        String majorWords = mpar.getTrimmedBody();
        if (majorWords == null)
            majorWords = "";

        if (majorWords.length() >= 10 && majorWords.trim().length() >= 10) {
            // Ignore super short messages

            // Apply per user model if it is enabled and there is a single recipient...
            WordList perUserFirstWords = null;
            WordList perUserSecondWords = null;
            if (AppConfig.getInstance().isPerUserBayesian() && ctx.getRecipients() != null && ctx.getRecipients().size() == 1) {
                String recipient = (String) ctx.getRecipients().get(0);
                User user = UserRepository.getInstance().getUser(recipient);
                if (user == null) {
                    user = UserRepository.getInstance().resolveUser(recipient);
                }
                if (user != null) {
                    // Look for user specific model
                    UserWordLists wl = new UserWordLists(user.getEmail());
                    perUserFirstWords = wl.getFirstWords();
                    perUserSecondWords = wl.getSecondWords();
                }
            }

            
            double result = wordList.score(wholeMsg, perUserFirstWords, perUserSecondWords);
            double dTemp = (result - 0.5) * 100;

            returnScore = (int) (dTemp * settings.getScoreScale() / 50);

            int iSpamPercentage = (int) (dTemp * 100 / 50);
            if (iSpamPercentage > 0) {
                this.appendLogLine(reportBuffer, returnScore, unnamed.h.k("") + iSpamPercentage + unnamed.h.k(""));
            } else {
                this.appendLogLine(reportBuffer, returnScore, unnamed.h.k("") + iSpamPercentage * -1 + unnamed.h.k(""));
            }

            if (!bStats) {
                Object[][] wordProbabilities = wordList.getTopWordProbabilities();
                this.appendLogLine(reportBuffer, 0, unnamed.h.k(""));
                for (int i = 0; i < wordProbabilities.length; i++) {
                    if (wordProbabilities[i][0] == null)
                        continue;
                    this.appendLogLine(
                            reportBuffer,
                            0,
                            StringEscapeUtils.escapeHtml(wordProbabilities[i][0].toString()) + unnamed.h.k("") + wordProbabilities[i][1]);
                }

                this.appendLogLine(reportBuffer, 0, unnamed.h.k(""));
            }

        }

        return returnScore;
    }

    public Vector<BlacklistServer> getReportEntries() {

        return settings.getEntries();
    }

    /**
     * Builds the web link for a message from the footer host, the web server port,
     * the local file name, the profile id and the message type.
     * 
     * @return the web link
     */
    private String buildWebUrl(EmailCheckResult engineResultMta) {
        if (AppConfig.getInstance().getSecureWebServerPort() > 1) {
            return unnamed.h.k("") + settings.getFooterHost() + "" + AppConfig.getInstance().getSecureWebServerPort() + unnamed.h.k("")
                    + engineResultMta.getLocalFileName() + unnamed.h.k("") + this.profileId + unnamed.h.k("") + engineResultMta.getMsgType() + unnamed.h.k("");
        }
        return unnamed.h.k("") + settings.getFooterHost() + "" + AppConfig.getInstance().getWebServerPort() + unnamed.h.k("")
                + engineResultMta.getLocalFileName() + unnamed.h.k("") + this.profileId + unnamed.h.k("") + engineResultMta.getMsgType() + unnamed.h.k("");
    }

    /**
     * @return true = learning is ON
     */
    public boolean isLearningOn() {
        return settings.isLearningEnabled();
    }

    /**
     * @return number of words
     */
    public int getWordCount3() {
        return settings.getWordCount();
    }

    /**
     * @return True if reporting is enabled ... False otherwise
     */
    public boolean isReportingEnabled() {
        return settings.isReportingOn();
    }

    /**
     * Sorts the sender, relay, IP and country lists of the settings.
     */
    public void sortSettingLists() {
        Collections.sort(settings.getAllowedSenders());
        Collections.sort(settings.getBlockedSenders());
        Collections.sort(settings.getRelayList());
        Collections.sort(settings.getIpList());
        Collections.sort(settings.getCountryList());
    }

    public HolderForJunkMarkerInFooter buildJunkFooter() {
        HolderForJunkMarkerInFooter ref = new HolderForJunkMarkerInFooter();
        ref.setUseFooter(settings.isUseFooter());
        ref.setFooterHost(settings.getFooterHost());
        ref.setFooterMessage(settings.getFooterMessage());
        return ref;
    }

    public static String getConfigString(int i) {
        String strRet = "";

        if (i == 0)
            strRet = RulesEngine.baseDir2;
        else if (i == 1)
            strRet = RulesEngine.deployDir;
        else if (i == 2)
            strRet = RulesEngine.currentState;
        else {
            LoggingFW.log(40000, "", unnamed.h.k("") + i, new Throwable());
        }

        return strRet;
    }

    /**
     * Called by the scheduler. Propagates the profile changes when the flag is false and
     * a profile id is set; does nothing for programs 3, 4 and 5.
     *
     * @param over boolean
     */
    @Override
    public void runScheduledTask(boolean over) {
        if (AppConfig.CURRENT_PROG == 4 || AppConfig.CURRENT_PROG == 3
                || AppConfig.CURRENT_PROG == 5) {
            return;
        }

        if (!over && profileId != 0) {

            propagateProfileChange();

        }
    }

    public boolean isBayesianReady() {
        return settings.isTrained();
    }

    public byte getDefaultAction() {
        return settings.getDefaultActionCode();
    }



    /**
     * Used to look for key words in the filter
     * @return
     */
    public boolean isInFilterList(String word) {
        if (settings.getBlockedWords() == null)
            return false;
        else
            return settings.getBlockedWords().contains(word);
    }


    public static int getMaxThreads() {

        return goodTotal;
    }

    /**
     * @return
     */
    public int getMaxEmailSize2() {

        return settings.getMaxEmailSize();
    }


    private void applyHeuristicScore(RuleContext ctx, EmailCheckResult engineResultMta, MessageCheckResult smtpCheckResult
            , MailParser mpar, boolean isSmtpConn) {

        engineResultMta.getPerfTime()[22] = System.currentTimeMillis();

        // Compute Bayesian score for SMTP connections that reached the threshold
        // and have no reject count
        if (isSmtpConn && smtpCheckResult.warningCount >= this.settings.getThreshold() && smtpCheckResult.rejectCount == 0) {

            smtpCheckResult.recordCount = computeBayesianScore(ctx, mpar, smtpCheckResult.reportBuffer, engineResultMta, ctx.isCountable());

        }
        engineResultMta.getPerfTime()[23] = System.currentTimeMillis();
    }

    /**
     * Sets the enabled flag of the settings.
     */
    public void setEnabledFlag(boolean newValue) {
        this.settings.setEnabled(newValue);
    }

}
