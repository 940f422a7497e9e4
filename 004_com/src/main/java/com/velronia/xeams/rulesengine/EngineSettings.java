/*
 * Holds one filtering profile's settings in three stores: named fields with plain getters and
 * setters, a map of numbered lists (lists) that holds filter objects, and a map of numbered single
 * values (values). Most setters here, and each list change, set the inherited modified flag, so a
 * caller can see the record differs from what was last stored. Reading and writing the profile
 * text goes through FilterProfileXmlStore: load reads a file and hands its text to parse, and
 * toXml builds the text that matchesRemote compares against. reset empties both maps before a
 * reload, and loadEventSink must run after the sink class name is set before eventSink holds
 * anything. The inner SpfSettings and SpfScores objects read and write this record's SPF fields.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.net.imap.server.SearchCriteria;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.db.ConnectedRecord;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.util.FilterProfileXmlStore;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import unnamed.StringDecoder;

// The settings of one filtering profile: the profile's database record, its scores and switches,
// its filter lists (kept by list number) and its numbered values.
public class EngineSettings extends ConnectedRecord {
	/**
	 * Rule actions of the profile; ruleStats below is a second, separate MailRuleActionHandler, so
	 * changes through getActions() never show in getRuleStats().
	 */
	private MailRuleActionHandler actions = new MailRuleActionHandler();
	private boolean active;
	private boolean adminFooterEnabled;
	private int alertList;
	private List allowedSenders = new ArrayList<>();
	private List approvedList = new ArrayList<>();
	private int attConvScore;
	private String baseDir;
	private int baseScore;
	private int batchSize;
	private int bayesLimitMode;
	private String bayesianDir;
	private String bayesianKey;
	private List blackListedDomains = new ArrayList<>();
	private List blackListedIPs = new ArrayList<>();
	private List blacklistEntries = new ArrayList<>();
	private boolean blockMode;
	private List blockedList = new ArrayList<>();
	private List blockedSenders = new ArrayList<>();
	private List blockedWords = new ArrayList<>();
	private boolean bodyFooterEnabled;
	private int bulkCount;
	private int bulkScore;
	private int bulkScoreThreshold;
	private boolean bypassRelayed;
	private int cacheSize;
	private boolean caseSensitive;
	private boolean changes;
	private boolean checkEnabled;
	private String configFile;
	private long configFlags;
	private boolean configLoaded;
	private int contentWeight;
	private int corpusLimit;
	private boolean corpusPruningEnabled;
	private int counter;
	private int countryCount;
	private List countryList = new ArrayList<>();
	/**
	 * The SearchCriteria list is returned live by getCriteria(), so callers add to or change it
	 * directly and modified is not set by doing so.
	 */
	private List<SearchCriteria> criteria = new ArrayList<>();
	private boolean debug;
	private byte defaultActionCode;
	private String disclaimer;
	private int dkimMissing;
	private int dkimScore;
	private boolean dmarcEnabled;
	private int dmarcScoreNone;
	private int dmarcScoreQuarantine;
	private int dmarcScoreReject;
	private int domainCheckSetting;
	/**
	 * A TreeSet keeps the domains sorted and without duplicates, comparing strings
	 * case-sensitively, so "Example.com" and "example.com" are two entries.
	 */
	private Set<String> domainSet = new TreeSet<>();
	private int domainWeight;
	private int dropScore;
	private boolean enabled;
	private int engineMode;
	private String eventSinkClassName;
	private String externalBodySnippet;
	private String externalSubjectTag;
	private boolean extraOption;
	private int fakeDomainScore;
	private int filterCount;
	private boolean filterEnabled;
	private boolean filterFlag;
	private List filterList = new ArrayList<>();
	private boolean filteringEnabled;
	private String footerBase;
	private boolean footerEnabled;
	private boolean footerEnabledProxy;
	private boolean footerEnabledStaging;
	private String footerHost;
	private String footerHostForMarkMessages;
	private String footerMessage;
	private String footerMessageForMarkMessages;
	private boolean footerSkipForLocalDomains;
	private boolean footerSkipForNonAuthUsers;
	private List forwardAddresses = new ArrayList<>();
	private List<ForwarderHolderImpl> forwarders = new ArrayList<>();
	private boolean globalAccountExcluded;
	private boolean globalFilterOn;
	private int greyAreaThreshold;
	private int historyWindow;
	private int hitCount;
	private String hostname;
	private boolean inherited;
	private int invertedCountryScore;
	private List ipList = new ArrayList<>();
	private int ipWeight;
	private List ipWhiteList = new ArrayList<>();
	private int junkScore;
	private int junkThreshold;
	private int learnAgeLimit;
	private boolean learning;
	private boolean learningEnabled;
	private int learningLimit;
	private int learningMode;
	private int level;
	private int limit;
	private int limitCount;
	private int limitValue;
	private List listEntries = new ArrayList<>();
	private int listScore;
	private boolean localDomainCheckEnabled;
	private boolean logEnabled;
	private int logLevelValue;
	private List mailingListNames = new ArrayList<>();
	private int maxAttempts;
	private int maxCorpusWords;
	private int maxFilterCount;
	private int maxMessageCount;
	private int minAverageScore;
	private int minCorpusCount;
	private int minOccurCount;
	private int minOccurrence;
	private int minScore;
	private int minimumScore;
	private int minimumSize;
	private int mode;
	private boolean offValue;
	private List oofRules = new ArrayList<>();
	private boolean optionFlag;
	private String outboundLearnerAddress;
	private int passFilterWeight;
	private int penalty;
	private int penaltyPoints;
	private int pendingCount;
	private int perfPercent;
	private int perfThreshold;
	private int possibleSpamScore;
	private int possibleThreshold;
	private int priority;
	private boolean profileFlag;
	private int pruneTarget;
	private boolean recipientCheckEnabled;
	private int rejectScore;
	private List relayHosts = new ArrayList<>();
	private List relayList = new ArrayList<>();
	private boolean reloadPending;
	private String replacementFilePath;
	private boolean reportingOn;
	private int resetState;
	private int retentionDays;
	private int retries;
	private int retryLimit;
	private List routingRules = new ArrayList<>();
	private boolean ruleEngineFlagSet;
	private List ruleList = new ArrayList<>();
	private MailRuleActionHandler ruleStats = new MailRuleActionHandler();
	private List rules = new ArrayList<>();
	private boolean rulesEnabled;
	private String rulesFile;
	private String rulesFileName;
	private boolean running;
	private boolean sandboxEnabled;
	private boolean sandboxIgnoreTrusted;
	private int sandboxMinScore;
	private boolean scanning;
	private int scoreLimit;
	private int scoreNone;
	private int scoreQuarantine;
	private int scoreReject;
	private int scoreScale;
	private int scoreThreshold;
	private boolean scoringEnabled;
	private int senderHistoryScore;
	private List senders = new ArrayList<>();
	private String serverHost;
	private boolean settingsFlagSet;
	private boolean smtpFooterEnabled;
	private int spamThreshold;
	private int spfMinScore;
	/**
	 * Holds the SPF on/off switch that SpfSettings.isEnabled reads and setEnabled writes, so the
	 * SPF switch lives here and not in a field of its own.
	 */
	private SpfRuleCheck spfRuleCheck = new SpfRuleCheck();
	/**
	 * Final and created with the record, so every caller of getSpfSettings() gets the same inner
	 * object, bound to this EngineSettings instance.
	 */
	private final SpfSettings spfSettings = new SpfSettings();
	private int status;
	private int storagePeriod;
	private boolean strict;
	private String template;
	private int threadLimit;
	private int threshold;
	private int thresholdValue;
	private long timeout;
	private boolean trained;
	private boolean training;
	private List trustedIPs = new ArrayList<>();
	private boolean useFooter;
	private boolean useFooterToMarkMessage;
	private boolean verbose;
	private List whiteListedIPs = new ArrayList<>();
	/**
	 * Sorted, duplicate-free set like domainSet, returned live by getWhitelist().
	 */
	private Set<String> whitelist = new TreeSet<>();
	private List whitelistEntries = new ArrayList<>();
	private int wordCount;
	private int wordLimit;
	/**
	 * sizeLimit and sizeLimitInclusive are only written together, by configureLimit, so the size
	 * and whether it counts as inside the limit never drift apart.
	 */
	private long sizeLimit;
	private boolean sizeLimitInclusive;
	/**
	 * Set only by loadEventSink; null when no class name is given, the class can't be loaded, or
	 * the loaded object is not an EventSink.
	 */
	private EventSink eventSink;
	/**
	 * Numbered lists of filters and entries, each created empty on first use by list(). Numbers
	 * used by the getters below: 1 attachment, 2 body, 3 custom, 4 header, 5 blacklist servers, 6
	 * match filters, 7 subject, 14 country, 15 language filters.
	 */
	private final Map<Integer, Vector<Object>> lists = new HashMap<>();
	/**
	 * Numbered single values, kept apart from lists, so the same number can mean different things
	 * in each map: key 5 here is the timeout while list 5 holds blacklist servers. Keys read by
	 * the getters: 1 level, 3 mode, 4 max score, 5 timeout, 7 max count, 11 footer text, 13 log
	 * path.
	 */
	private final Map<Integer, Object> values = new HashMap<>();

	public EngineSettings() {
		super();
	}

	/**
	 * Sets the inherited profileId after the superclass constructor has run, so a value set there
	 * is overwritten.
	 */
	public EngineSettings(int profileId) {
		super();
		this.profileId = profileId;
	}

	/**
	 * Returns the list for the number, creating and storing an empty Vector the first time, so a
	 * getter never returns null. The cast is unchecked: element types are not verified, and an
	 * object of the wrong type put into a list fails only when a caller reads it as the getter's
	 * element type.
	 */
	@SuppressWarnings("unchecked")
	private <T> Vector<T> list(int type) {
		return (Vector<T>) lists.computeIfAbsent(type, k -> new Vector<>());
	}

	/**
	 * Unboxes any Number, so Integer, Long or Byte values all read back; a missing key or a
	 * non-number, such as a String stored by setValue(4, "12"), reads as 0.
	 */
	private int intValue(int key) {
		Object v = values.get(key);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	/**
	 * Returns the live Vector; adding or removing through it changes the profile but does not set
	 * modified, unlike addFilter, addEntry, dispatch and setFilter.
	 */
	public List getList(int type) {
		return list(type);
	}

	/**
	 * addFilter and addEntry behave alike: both append, so the same object can be added twice and
	 * then appears twice.
	 */
	public void addFilter(int type, Object filter) {
		list(type).add(filter);
		modified = true;
	}

	public void addEntry(int type, Object entry) {
		list(type).add(entry);
		modified = true;
	}

	/**
	 * Removes only the first element equal to the filter (by equals); modified is set even when
	 * nothing matched.
	 */
	public void dispatch(int type, Object filter) {
		list(type).remove(filter);
		modified = true;
	}

	/**
	 * Replaces the first element equal to the given one in its place, keeping the list order, or
	 * appends it if none is equal. For example, with list 7 holding [a, b] and a new b2 where
	 * b2.equals(b), the list becomes [a, b2]; with an unequal c it becomes [a, b, c].
	 */
	public void setFilter(int type, Object filter) {
		Vector<Object> l = list(type);
		int i = l.indexOf(filter);
		if (i >= 0) l.set(i, filter); else l.add(filter);
		modified = true;
	}

	/**
	 * setObject and setOption(int, Object) write to the numbered lists, not to values. A boxed
	 * argument such as Integer.valueOf(3) picks setOption(int, Object) and lands in list 3, while
	 * a plain int picks setOption(int, int) and lands in values.
	 */
	public void setObject(int key, Object value) { setFilter(key, value); }
	public void setOption(int key, Object value) { setFilter(key, value); }
	/**
	 * This and the setters through setValueText all do the same thing: store the value under the
	 * key in values, replacing any earlier value, and mark the record modified.
	 */
	public void setOption(int key, int value) { values.put(key, value); modified = true; }
	public void setOption(int key, String value) { values.put(key, value); modified = true; }
	public void setValue(int key, int value) { values.put(key, value); modified = true; }
	public void setValue(int key, String value) { values.put(key, value); modified = true; }
	public void setInt(int key, int value) { values.put(key, value); modified = true; }
	public void setIntValue(int key, int value) { values.put(key, value); modified = true; }
	public void setString(int key, String value) { values.put(key, value); modified = true; }
	public void setStringValue(int key, String value) { values.put(key, value); modified = true; }
	public void setValueText(int key, String value) { values.put(key, value); modified = true; }

	/**
	 * Several getters share one list: 3 backs both custom-filter getters, 5 backs
	 * getBlacklistServers, getEntries and getRblServers, 6 backs getMatchFilters, getSenderFilters
	 * and getWarnings, and 15 backs both language getters, so a change through one shows through
	 * the others.
	 */
	public Vector<AttachmentFilter> getAttachmentFilters() { return list(1); }
	public Vector<BlacklistServer> getBlacklistServers() { return list(5); }
	public Vector<LanguageFilter> getBlockedLanguages() { return list(15); }
	public Vector<BodyFilter> getBodyFilters() { return list(2); }
	public Vector<CountryFilter> getCountryFilters() { return list(14); }
	public Vector<CustomFilter> getCustomFilterList() { return list(3); }
	public Vector<CustomFilter> getCustomFilters() { return list(3); }
	public Vector<BlacklistServer> getEntries() { return list(5); }
	public Vector<HeaderFilter> getHeaderFilters() { return list(4); }
	public Vector<LanguageFilter> getLanguageFilters() { return list(15); }
	public Vector<MatchFilter> getMatchFilters() { return list(6); }
	public Vector<BlacklistServer> getRblServers() { return list(5); }
	public Vector<MatchFilter> getSenderFilters() { return list(6); }
	public Vector<SubjectFilter> getSubjectFilters() { return list(7); }
	public Vector<MatchFilter> getWarnings() { return list(6); }
	/**
	 * Key 11 must hold a String or nothing: an absent key gives null, while a number stored there
	 * by setValue(11, int) makes the cast throw ClassCastException.
	 */
	public String getFooterText() { return (String) values.get(11); }
	/**
	 * Read back what setLevel wrote under key 1; 0 when it was never set.
	 */
	public int getLevel() { return intValue(1); }
	public String getLogPath() { return (String) values.get(13); }
	public int getMaxCount() { return intValue(7); }
	public int getMaxScore() { return intValue(4); }
	/**
	 * Reads key 3 from values, which setMode(byte) fills; the int field mode is a separate value
	 * that this getter does not read.
	 */
	public int getMode() { return intValue(3); }
	/**
	 * Reads key 5 as a long whether setTimeout stored an Integer or a Long; 0 when unset or not a
	 * number.
	 */
	public long getTimeout() { Object v = values.get(5); return v instanceof Number ? ((Number) v).longValue() : 0; }

	/**
	 * From here on the getters return the named fields directly; list and set getters hand out the
	 * live collections, not copies.
	 */
	public MailRuleActionHandler getActions() { return actions; }
	public int getAlertList() { return alertList; }
	public List getAllowedSenders() { return allowedSenders; }
	public List getApprovedList() { return approvedList; }
	public int getAttConvScore() { return attConvScore; }
	public int getBaseScore() { return baseScore; }
	public int getBayesLimitMode() { return bayesLimitMode; }
	public String getBayesianDir() { return bayesianDir; }
	public String getBayesianKey() { return bayesianKey; }
	public List getBlackListedDomains() { return blackListedDomains; }
	public List getBlackListedIPs() { return blackListedIPs; }
	public List getBlacklistEntries() { return blacklistEntries; }
	public List getBlockedList() { return blockedList; }
	public List getBlockedSenders() { return blockedSenders; }
	public List getBlockedWords() { return blockedWords; }
	public int getBulkCount() { return bulkCount; }
	public int getBulkScore() { return bulkScore; }
	public int getBulkScoreThreshold() { return bulkScoreThreshold; }
	public String getConfigFile() { return configFile; }
	public long getConfigFlags() { return configFlags; }
	public int getContentWeight() { return contentWeight; }
	public int getCorpusLimit() { return corpusLimit; }
	public int getCounter() { return counter; }
	public int getCountryCount() { return countryCount; }
	public List getCountryList() { return countryList; }
	public List<SearchCriteria> getCriteria() { return criteria; }
	public byte getDefaultActionCode() { return defaultActionCode; }
	public int getDkimMissing() { return dkimMissing; }
	public int getDkimScore() { return dkimScore; }
	public int getDmarcScoreNone() { return dmarcScoreNone; }
	public int getDmarcScoreQuarantine() { return dmarcScoreQuarantine; }
	public int getDmarcScoreReject() { return dmarcScoreReject; }
	public int getDomainCheckSetting() { return domainCheckSetting; }
	public Set<String> getDomainSet() { return domainSet; }
	public int getDomainWeight() { return domainWeight; }
	public int getDropScore() { return dropScore; }
	public String getEventSinkClassName() { return eventSinkClassName; }
	public String getExternalBodySnippet() { return externalBodySnippet; }
	public String getExternalSubjectTag() { return externalSubjectTag; }
	public int getFakeDomainScore() { return fakeDomainScore; }
	public int getFilterCount() { return filterCount; }
	public List getFilterList() { return filterList; }
	public String getFooterBase() { return footerBase; }
	public String getFooterHost() { return footerHost; }
	public String getFooterHostForMarkMessages() { return footerHostForMarkMessages; }
	public String getFooterMessage() { return footerMessage; }
	public String getFooterMessageForMarkMessages() { return footerMessageForMarkMessages; }
	public List getForwardAddresses() { return forwardAddresses; }
	public List<ForwarderHolderImpl> getForwarders() { return forwarders; }
	public int getGreyAreaThreshold() { return greyAreaThreshold; }
	public int getHistoryWindow() { return historyWindow; }
	public int getHitCount() { return hitCount; }
	public int getInvertedCountryScore() { return invertedCountryScore; }
	public List getIpList() { return ipList; }
	public int getIpWeight() { return ipWeight; }
	public List getIpWhiteList() { return ipWhiteList; }
	public int getJunkScore() { return junkScore; }
	public int getJunkThreshold() { return junkThreshold; }
	public int getLearnAgeLimit() { return learnAgeLimit; }
	public int getLearningMode() { return learningMode; }
	public int getLimit() { return limit; }
	public int getLimitCount() { return limitCount; }
	public List getListEntries() { return listEntries; }
	public int getListScore() { return listScore; }
	public List getMailingListNames() { return mailingListNames; }
	public int getMaxCorpusWords() { return maxCorpusWords; }
	public int getMaxFilterCount() { return maxFilterCount; }
	public int getMinAverageScore() { return minAverageScore; }
	public int getMinCorpusCount() { return minCorpusCount; }
	public int getMinOccurCount() { return minOccurCount; }
	public int getMinOccurrence() { return minOccurrence; }
	public int getMinScore() { return minScore; }
	public int getMinimumScore() { return minimumScore; }
	public int getMinimumSize() { return minimumSize; }
	public List getOofRules() { return oofRules; }
	public String getOutboundLearnerAddress() { return outboundLearnerAddress; }
	public int getPassFilterWeight() { return passFilterWeight; }
	public int getPenalty() { return penalty; }
	public int getPenaltyPoints() { return penaltyPoints; }
	public int getPendingCount() { return pendingCount; }
	public int getPerfPercent() { return perfPercent; }
	public int getPerfThreshold() { return perfThreshold; }
	public int getPossibleSpamScore() { return possibleSpamScore; }
	public int getPossibleThreshold() { return possibleThreshold; }
	public int getPruneTarget() { return pruneTarget; }
	public int getRejectScore() { return rejectScore; }
	public List getRelayHosts() { return relayHosts; }
	public List getRelayList() { return relayList; }
	public String getReplacementFilePath() { return replacementFilePath; }
	public List getRoutingRules() { return routingRules; }
	public List getRuleList() { return ruleList; }
	public MailRuleActionHandler getRuleStats() { return ruleStats; }
	public List getRules() { return rules; }
	public String getRulesFileName() { return rulesFileName; }
	public int getSandboxMinScore() { return sandboxMinScore; }
	public int getScoreNone() { return scoreNone; }
	public int getScoreQuarantine() { return scoreQuarantine; }
	public int getScoreReject() { return scoreReject; }
	public int getScoreScale() { return scoreScale; }
	public int getScoreThreshold() { return scoreThreshold; }
	public int getSenderHistoryScore() { return senderHistoryScore; }
	public List getSenders() { return senders; }
	public String getServerHost() { return serverHost; }
	public int getSpamThreshold() { return spamThreshold; }
	public int getSpfMinScore() { return spfMinScore; }
	public SpfRuleCheck getSpfRuleCheck() { return spfRuleCheck; }
	public SpfSettings getSpfSettings() { return spfSettings; }
	public int getStatus() { return status; }
	public int getStoragePeriod() { return storagePeriod; }
	public String getTemplate() { return template; }
	public int getThreshold() { return threshold; }
	public int getThresholdValue() { return thresholdValue; }
	public List getTrustedIPs() { return trustedIPs; }
	public List getWhiteListedIPs() { return whiteListedIPs; }
	public Set<String> getWhitelist() { return whitelist; }
	public List getWhitelistEntries() { return whitelistEntries; }
	public int getWordCount() { return wordCount; }
	public int getWordLimit() { return wordLimit; }
	/**
	 * Reports the changes field, which is separate from the inherited modified flag that the
	 * setters raise.
	 */
	public boolean hasChanges() { return changes; }
	public boolean isAdminFooterEnabled() { return adminFooterEnabled; }
	/**
	 * The setting is kept as text in an inherited field; Boolean.parseBoolean gives true only for
	 * "true" in any letter case and false for null or anything else.
	 */
	public boolean isAutoLearnSender() { return Boolean.parseBoolean(autoLearnSender); }
	/**
	 * Turns the boolean into "true" or "false" and passes it to the inherited String setter; the
	 * same pattern serves the auto-shrink, bypass and buddy/enemy list flags below.
	 */
	public void setAutoLearnSender(boolean value) { setAutoLearnSender(String.valueOf(value)); }
	public boolean isBayesianAutoShrinkEnabled() { return Boolean.parseBoolean(bayesianAutoShrinkEnabled); }
	public void setBayesianAutoShrinkEnabled(boolean value) { setBayesianAutoShrinkEnabled(String.valueOf(value)); }
	public boolean isBodyFooterEnabled() { return bodyFooterEnabled; }
	public boolean isBypassAuthenticatedUsers() { return Boolean.parseBoolean(bypassAuthenticatedUsers); }
	public void setBypassAuthenticatedUsers(boolean value) { setBypassAuthenticatedUsers(String.valueOf(value)); }
	public boolean isBypassRelayed() { return bypassRelayed; }
	public boolean isBypassSenderFilterIfMatchesReceipient() { return Boolean.parseBoolean(bypassSenderFilterIfMatchesReceipient); }
	public void setBypassSenderFilterIfMatchesReceipient(boolean value) { setBypassSenderFilterIfMatchesReceipient(String.valueOf(value)); }
	public boolean isConfigLoaded() { return configLoaded; }
	public boolean isCorpusPruningEnabled() { return corpusPruningEnabled; }
	public boolean isDebug() { return debug; }
	public boolean isDmarcEnabled() { return dmarcEnabled; }
	public boolean isEnabled() { return enabled; }
	public boolean isFilterEnabled() { return filterEnabled; }
	public boolean isFilteringEnabled() { return filteringEnabled; }
	public boolean isFooterEnabled() { return footerEnabled; }
	public boolean isFooterEnabledProxy() { return footerEnabledProxy; }
	public boolean isFooterEnabledStaging() { return footerEnabledStaging; }
	public boolean isFooterSkipForLocalDomains() { return footerSkipForLocalDomains; }
	public boolean isFooterSkipForNonAuthUsers() { return footerSkipForNonAuthUsers; }
	public boolean isGlobalAccountExcluded() { return globalAccountExcluded; }
	public boolean isGlobalFilterOn() { return globalFilterOn; }
	public boolean isInherited() { return inherited; }
	public boolean isLearningEnabled() { return learningEnabled; }
	public boolean isLocalDomainCheckEnabled() { return localDomainCheckEnabled; }
	public boolean isOffValue() { return offValue; }
	public boolean isRecipientCheckEnabled() { return recipientCheckEnabled; }
	public boolean isReloadPending() { return reloadPending; }
	public boolean isReportingOn() { return reportingOn; }
	public boolean isRuleEngineFlagSet() { return ruleEngineFlagSet; }
	public boolean isRulesEnabled() { return rulesEnabled; }
	public boolean isRunning() { return running; }
	public boolean isSandboxEnabled() { return sandboxEnabled; }
	public boolean isSandboxIgnoreTrusted() { return sandboxIgnoreTrusted; }
	public boolean isScanning() { return scanning; }
	public boolean isScoringEnabled() { return scoringEnabled; }
	public boolean isSettingsFlagSet() { return settingsFlagSet; }
	public boolean isSmtpFooterEnabled() { return smtpFooterEnabled; }
	public boolean isTrained() { return trained; }
	public boolean isUseFooter() { return useFooter; }
	public boolean isUseFooterToMarkMessage() { return useFooterToMarkMessage; }
	public boolean isUserBuddyEnemyListEnabled() { return Boolean.parseBoolean(userBuddyEnemyListEnabled); }
	public void setUserBuddyEnemyListEnabled(boolean value) { setUserBuddyEnemyListEnabled(String.valueOf(value)); }
	public boolean isVerbose() { return verbose; }

	/**
	 * Each setter here sets modified even when the new value equals the old one.
	 */
	public void setActive(boolean value) { this.active = value; modified = true; }
	public void setAttConvScore(int value) { this.attConvScore = value; modified = true; }
	public void setBaseDir(String value) { this.baseDir = value; modified = true; }
	public void setBatchSize(int value) { this.batchSize = value; modified = true; }
	public void setBlockMode(boolean value) { this.blockMode = value; modified = true; }
	public void setBulkCount(int value) { this.bulkCount = value; modified = true; }
	public void setBulkScore(int value) { this.bulkScore = value; modified = true; }
	public void setBulkScoreThreshold(int value) { this.bulkScoreThreshold = value; modified = true; }
	public void setBypassRelayed(boolean value) { this.bypassRelayed = value; modified = true; }
	public void setCacheSize(int value) { this.cacheSize = value; modified = true; }
	public void setCaseSensitive(boolean value) { this.caseSensitive = value; modified = true; }
	public void setCheckEnabled(boolean value) { this.checkEnabled = value; modified = true; }
	public void setConfigFlags(long value) { this.configFlags = value; modified = true; }
	public void setContentWeight(int value) { this.contentWeight = value; modified = true; }
	public void setDisclaimer(String value) { this.disclaimer = value; modified = true; }
	public void setDkimMissing(int value) { this.dkimMissing = value; modified = true; }
	public void setDkimScore(int value) { this.dkimScore = value; modified = true; }
	public void setDmarcEnabled(boolean value) { this.dmarcEnabled = value; modified = true; }
	public void setDmarcScoreNone(int value) { this.dmarcScoreNone = value; modified = true; }
	public void setDmarcScoreQuarantine(int value) { this.dmarcScoreQuarantine = value; modified = true; }
	public void setDmarcScoreReject(int value) { this.dmarcScoreReject = value; modified = true; }
	public void setDomainWeight(int value) { this.domainWeight = value; modified = true; }
	public void setEnabled(boolean value) { this.enabled = value; modified = true; }
	public void setEngineMode(int value) { this.engineMode = value; modified = true; }
	public void setEventSinkClassName(String value) { this.eventSinkClassName = value; modified = true; }
	public void setExternalBodySnippet(String value) { this.externalBodySnippet = value; modified = true; }
	public void setExternalSubjectTag(String value) { this.externalSubjectTag = value; modified = true; }
	public void setExtraOption(boolean value) { this.extraOption = value; modified = true; }
	public void setFilterFlag(boolean value) { this.filterFlag = value; modified = true; }
	public void setFilteringEnabled(boolean value) { this.filteringEnabled = value; modified = true; }
	public void setFooterEnabledProxy(boolean value) { this.footerEnabledProxy = value; modified = true; }
	public void setFooterEnabledStaging(boolean value) { this.footerEnabledStaging = value; modified = true; }
	public void setFooterHost(String value) { this.footerHost = value; modified = true; }
	public void setFooterHostForMarkMessages(String value) { this.footerHostForMarkMessages = value; modified = true; }
	public void setFooterMessage(String value) { this.footerMessage = value; modified = true; }
	public void setFooterMessageForMarkMessages(String value) { this.footerMessageForMarkMessages = value; modified = true; }
	public void setFooterSkipForLocalDomains(boolean value) { this.footerSkipForLocalDomains = value; modified = true; }
	public void setFooterSkipForNonAuthUsers(boolean value) { this.footerSkipForNonAuthUsers = value; modified = true; }
	public void setHostname(String value) { this.hostname = value; modified = true; }
	public void setInherited(boolean value) { this.inherited = value; modified = true; }
	public void setInvertedCountryScore(int value) { this.invertedCountryScore = value; modified = true; }
	public void setIpWeight(int value) { this.ipWeight = value; modified = true; }
	public void setLearning(boolean value) { this.learning = value; modified = true; }
	public void setLearningLimit(int value) { this.learningLimit = value; modified = true; }
	/**
	 * setLevel, setMaxScore, setMode and setTimeout store into values under keys 1, 4, 3 and 5,
	 * where getLevel, getMaxScore, getMode and getTimeout read them, rather than into the fields
	 * of similar names.
	 */
	public void setLevel(int value) { values.put(1, value); modified = true; }
	public void setLimit(int value) { this.limit = value; modified = true; }
	public void setLimitCount(int value) { this.limitCount = value; modified = true; }
	public void setLimitValue(int value) { this.limitValue = value; modified = true; }
	public void setLogEnabled(boolean value) { this.logEnabled = value; modified = true; }
	public void setLogLevelValue(int value) { this.logLevelValue = value; modified = true; }
	/**
	 * Passes the size on as a Double to the setMaxEmailSize overload that takes it; whether that
	 * overload sets modified depends on it.
	 */
	public void setMaxEmailSize(int value) { setMaxEmailSize(Double.valueOf(value)); }
	/**
	 * Boxes the byte as an Integer for the setMaxEmailSizeAction overload that takes one.
	 */
	public void setMaxEmailSizeAction(byte value) { setMaxEmailSizeAction(Integer.valueOf(value)); }
	public void setMaxScore(int value) { values.put(4, value); modified = true; }
	public void setMinScore(int value) { this.minScore = value; modified = true; }
	public void setMaxAttempts(int value) { this.maxAttempts = value; modified = true; }
	public void setMaxMessageCount(int value) { this.maxMessageCount = value; modified = true; }
	/**
	 * Stores a Byte; getMode still reads it because intValue accepts any Number.
	 */
	public void setMode(byte value) { values.put(3, value); modified = true; }
	public void setOptionFlag(boolean value) { this.optionFlag = value; modified = true; }
	public void setOutboundLearnerAddress(String value) { this.outboundLearnerAddress = value; modified = true; }
	public void setPossibleThreshold(int value) { this.possibleThreshold = value; modified = true; }
	public void setPriority(int value) { this.priority = value; modified = true; }
	public void setProfileFlag(boolean value) { this.profileFlag = value; modified = true; }
	public void setReloadPending(boolean value) { this.reloadPending = value; modified = true; }
	public void setResetState(int value) { this.resetState = value; modified = true; }
	public void setRetentionDays(int value) { this.retentionDays = value; modified = true; }
	public void setRetries(int value) { this.retries = value; modified = true; }
	public void setRetryLimit(int value) { this.retryLimit = value; modified = true; }
	public void setRulesFile(String value) { this.rulesFile = value; modified = true; }
	public void setSandboxEnabled(boolean value) { this.sandboxEnabled = value; modified = true; }
	public void setSandboxIgnoreTrusted(boolean value) { this.sandboxIgnoreTrusted = value; modified = true; }
	public void setSandboxMinScore(int value) { this.sandboxMinScore = value; modified = true; }
	public void setScoreLimit(int value) { this.scoreLimit = value; modified = true; }
	public void setScoreThreshold(int value) { this.scoreThreshold = value; modified = true; }
	public void setSenderHistoryScore(int value) { this.senderHistoryScore = value; modified = true; }
	public void setStrict(boolean value) { this.strict = value; modified = true; }
	public void setThreadLimit(int value) { this.threadLimit = value; modified = true; }
	public void setThreshold(int value) { this.threshold = value; modified = true; }
	/**
	 * The int overload stores an Integer and the long overload a Long under the same key 5;
	 * getTimeout reads either as a long.
	 */
	public void setTimeout(int value) { values.put(5, value); modified = true; }
	public void setTimeout(long value) { values.put(5, value); modified = true; }
	public void setTraining(boolean value) { this.training = value; modified = true; }
	public void setUseFooter(boolean value) { this.useFooter = value; modified = true; }
	public void setUseFooterToMarkMessage(boolean value) { this.useFooterToMarkMessage = value; modified = true; }

	/**
	 * Sets the size limit and whether a message of exactly that size counts as within it in one
	 * call.
	 */
	public void configureLimit(long size, boolean inclusive) {
		this.sizeLimit = size;
		this.sizeLimitInclusive = inclusive;
		modified = true;
	}

	/**
	 * hasOption and isConfigFlagSet are the same test: true if any bit of flag is also set in
	 * configFlags. For example, configFlags 5 (binary 101) and flag 6 (binary 110) share bit 4, so
	 * the result is true; flag 0 always gives false.
	 */
	public boolean hasOption(long flag) {
		return (configFlags & flag) != 0;
	}

	public boolean isConfigFlagSet(long flag) {
		return (configFlags & flag) != 0;
	}

	// loads the custom event sink named by the profile
	public void loadEventSink() {
		// Cleared first, so a failed load never leaves the previous profile's sink in place.
		eventSink = null;
		// A null, empty or blank class name means no sink.
		if (eventSinkClassName == null || eventSinkClassName.trim().length() == 0) {
			return;
		}
		try {
			// The class needs a no-argument constructor it can reach; a missing class, missing
			// constructor or constructor exception all end in the catch below.
			Object obj = Class.forName(eventSinkClassName.trim()).getDeclaredConstructor().newInstance();
			// An object of another type is dropped without logging, leaving eventSink null.
			if (obj instanceof EventSink) {
				eventSink = (EventSink) obj;
			}
		} catch (Exception e) {
			// Failures are logged at level 40000 with the exception message appended and are not
			// rethrown.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Compares the given text with this profile's current XML as whole strings, so any difference,
	 * even in white space or element order, counts as a mismatch; null is never a match.
	 */
	public boolean matchesRemote(String remoteProfile) {
		return remoteProfile != null && remoteProfile.equals(toXml());
	}

	/**
	 * Returns false when the file can't be read; otherwise the result of parse.
	 */
	public boolean load(String fileLocation) {
		try {
			// Reads the whole file and decodes it as ISO-8859-1, which maps each byte to one
			// character and never fails on any byte sequence.
			return parse(new String(Files.readAllBytes(Paths.get(fileLocation)), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
	}

	/**
	 * Fills this record from the profile text through FilterProfileXmlStore and returns that
	 * store's result.
	 */
	public boolean parse(String profile) {
		return new FilterProfileXmlStore().loadProfileFromString(this, profile);
	}

	/**
	 * Builds the profile's text through FilterProfileXmlStore; matchesRemote depends on this
	 * giving the same text for the same settings.
	 */
	public String toXml() {
		return new FilterProfileXmlStore().exportProfileToString(this);
	}

	/**
	 * Empties only the numbered lists and values, not the named fields. Vectors handed out before
	 * the reset are detached: later calls to list() create new, empty ones, so callers must fetch
	 * lists again afterwards.
	 */
	public void reset() {
		lists.clear();
		values.clear();
		modified = true;
	}

	// reloads the profile's filters from its profile file
	public boolean refresh(boolean verbose) {
		// The numbered lists and values are emptied before the store call runs.
		reset();
		// Returns whatever FilterProfileXmlStore.matches gives for this record.
		boolean rc = new FilterProfileXmlStore().matches(this);
		if (verbose) {
			// The parameter, not the verbose field, decides whether the result is logged at level
			// 10000.
			LoggingFW.log(10000, this, StringDecoder.decode("") + rc);
		}
		return rc;
	}

	/**
	 * Zeros the hit, general and pending counters without setting modified, so a counter reset
	 * alone does not mark the record changed.
	 */
	public void resetCounters() {
		hitCount = 0;
		counter = 0;
		pendingCount = 0;
	}

	// the profile's SPF switch (that of its SPF check) and the scores its record keeps for each SPF result
	public class SpfSettings {
		/**
		 * One SpfScores per SpfSettings, created with it and returned by getScores each time.
		 */
		private final SpfScores scores = new SpfScores();

		/**
		 * The switch comes from spfRuleCheck, not from the inherited spfEnabled text.
		 */
		public boolean isEnabled() { return spfRuleCheck.getEnabled(); }
		/**
		 * Writes both spfRuleCheck and the inherited spfEnabled text ("true" or "false"), so the
		 * check in use and the stored value agree, then marks the record modified.
		 */
		public void setEnabled(boolean enabled) { spfRuleCheck.setEnabled(enabled); spfEnabled = String.valueOf(enabled); modified = true; }
		public SpfScores getScores() { return scores; }
	}

	/**
	 * Reads and writes the record's inherited SPF score fields; an inner class, so it acts on the
	 * EngineSettings that created it.
	 */
	public class SpfScores {
		/**
		 * An unset (null) score reads as 0, so an unset score and a stored 0 look the same to
		 * callers.
		 */
		public int getErrorScore() { return spfErrorScore == null ? 0 : spfErrorScore; }
		public int getFailScore() { return spfFailScore == null ? 0 : spfFailScore; }
		public int getNeutralScore() { return spfNeutralScore == null ? 0 : spfNeutralScore; }
		public int getNoneScore() { return spfNoneScore == null ? 0 : spfNoneScore; }
		public int getPassScore() { return spfPassScore == null ? 0 : spfPassScore; }
		public int getSoftfailScore() { return spfSoftfailScore == null ? 0 : spfSoftfailScore; }
		public int getTrustedPassScore() { return spfTrustedPassScore == null ? 0 : spfTrustedPassScore; }
		public int getUnknownScore() { return spfUnknownScore == null ? 0 : spfUnknownScore; }
		/**
		 * Each setter hands the score to the inherited setSpf...Score method of the same result
		 * name.
		 */
		public void setErrorScore(int score) { setSpfErrorScore(score); }
		public void setFailScore(int score) { setSpfFailScore(score); }
		public void setNeutralScore(int score) { setSpfNeutralScore(score); }
		public void setNoneScore(int score) { setSpfNoneScore(score); }
		public void setPassScore(int score) { setSpfPassScore(score); }
		public void setSoftfailScore(int score) { setSpfSoftfailScore(score); }
		public void setTrustedPassScore(int score) { setSpfTrustedPassScore(score); }
		public void setUnknownScore(int score) { setSpfUnknownScore(score); }
	}
}
