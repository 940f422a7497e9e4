/*
 * Reads and writes the application's XML settings file, copying each value between the file and an
 * AppConfig object. readXeamsConfig loads the file through the inherited ConfigurationAdapter
 * reader. It then fills AppConfig tag by tag: it parses numbers, reads booleans in two styles, and
 * passes the two passwords marked encrypted through TGlob.decryptPassword. It also settles the
 * repository mode when the file leaves it unset and collects the POP fetcher entries.
 * saveXeamsConfig goes the other way: it builds a new DOM document with an AppConfiguration root,
 * adds one padded element per setting plus a nested popFetchers block, and saves it to the same
 * path. Both directions use the inherited document field, which a save replaces.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.UserFolders;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds no instance fields of its own. Reading depends on the lookup helpers from
 * ConfigurationAdapter, and writing works on the inherited document field, so every read and save
 * goes through the superclass's loaded or newly created DOM.
 */
public class AppConfigAdapter extends ConfigurationAdapter {

	/**
	 * Computed once, when the class is initialised, by plain concatenation. No separator is
	 * inserted, so the result only names a file inside the config folder if getConfigPath already
	 * ends with one. Both the read and the save use this same path.
	 */
	private static final String CONFIG_FILE_NAME = AppConfig.getConfigPath() + "AppConfig.xml";

	/**
	 * Check the user repository and set the independentRepository attribute appropriately
	 * 
	 * @param aConfig
	 */
	private void checkUserRepository(AppConfig aConfig) {
		// The repository folder only has to exist for the check to count; its contents are not
		// inspected here.
		File userRepFolder = new File(UserFolders.getRepositoryPath());
		// True when at least one of the four mail-access ports is positive. readXeamsConfig reads
		// these ports, with defaults 143, 993, 110 and 995, before it calls this method. So unless
		// the file sets all four to 0 or below, this is true.
		boolean popImapEnabled = (aConfig.getPop3Port() > 0 || aConfig.getPop3SSLPort() > 0 || aConfig.getImapPort() > 0 
					|| aConfig.getImapSSLPort() > 0);

		// Existing folder or any enabled port gives 0; otherwise 1. Example: the file sets
		// imapPort, imapSSLPort, pop3Port and pop3SSLPort to 0 and the repository folder is
		// absent, so the value becomes 1. With the folder present, or with pop3Port still 110, it
		// stays 0.
		if (userRepFolder.exists() || popImapEnabled) {
			aConfig.setIndependentRepository(0);
		} else {
			aConfig.setIndependentRepository(1);
		}

	}

	/**
	 * Fills one holder from a single popFetcher element. The two-argument lookups are scoped to
	 * aNode, so the same tag names inside different fetcher elements don't collide. The tags may
	 * appear in any order inside the element.
	 */
	private void readPopFetcherHolder(PopFetcherHolder aHolder, Node aNode) {
		aHolder.setPopFetchPopServer(getEmbeddedNodeValue(aNode, "popFetchPopServer"));
		aHolder.setPopFetchPwd(getEmbeddedNodeValue(aNode, "popFetchPwd"));
		aHolder.setPopFetchRecipient(getEmbeddedNodeValue(aNode, "popFetchRecipient"));
		aHolder.setPopFetchUser(getEmbeddedNodeValue(aNode, "popFetchUser"));
		// The count and the security value fall back to 0 when the helper uses the default. Both
		// are written back as decimal text by savePopFetcher.
		aHolder.setPopFetchCount(getEmbeddedNodeValueInt(aNode, "popFetchCount", 0));
		aHolder.setPopSecurity(getEmbeddedNodeValueInt(aNode, "popSecurity", 0));
	}

	/**
	 * Turns each element child of the popFetchers tag into a new PopFetcherHolder. The holders are
	 * appended to the list AppConfig returns, in document order. Nothing here clears that list
	 * first.
	 */
	private void readPopFetchers(AppConfig aConfig) {
		// Searches for the popFetchers element with a depth argument of 5. If no such element is
		// found, the method returns without touching the list.
		Node candidateNode = goDeepAndGetElementNode("popFetchers", 5);
		if (candidateNode != null) {

			// Found popFetchers tag
			NodeList filterNodes = candidateNode.getChildNodes();
			// Walks every child node, including whitespace text and comments that the padding or
			// hand editing left between fetcher elements.
			for (int i = 0; i < filterNodes.getLength(); i++) {
				candidateNode = filterNodes.item(i);

				// Only element nodes become holders, and their tag name is not checked. Any
				// element placed directly under popFetchers is read as a fetcher; text and comment
				// nodes are skipped.
				if (candidateNode.getNodeType() == Node.ELEMENT_NODE) {
					PopFetcherHolder oneHolder = new PopFetcherHolder();
					readPopFetcherHolder(oneHolder, candidateNode);
					// Each holder is added right after it is filled. So if a later child throws,
					// the holders read so far remain in the list, and the caller's catch leaves
					// them there.
					aConfig.getPopFetchList().add(oneHolder);
				}
			}
		}
	}

	/**
	 * Returns false in three cases: the file does not exist, the inherited parser fails, or
	 * anything is thrown while copying values. Otherwise it returns true. On a false from the copy
	 * stage, AppConfig keeps every value set before the failing step, so the caller gets a partly
	 * filled object.
	 */
	public boolean readXeamsConfig(AppConfig aConfig) {
		// Return false because the file does not exist
		if (new File(CONFIG_FILE_NAME).exists() == false)
			return false;

		// Must succeed before any lookup below. The key-only helper calls that follow take no
		// document argument and read from what this call loaded into the adapter.
		if (readConfigFile(CONFIG_FILE_NAME) == false)
			return false;

		// Wraps all the copying in a single catch of Throwable. An exception from any setter or
		// helper stops the remaining assignments, prints a stack trace and makes the method return
		// false.
		try {

			// Plain string settings are copied as the helper returns them, with no trimming or
			// checking here.
			aConfig.setDbUrl(getEmbeddedNodeValue("dbURL"));
			aConfig.setJdbcClassName(getEmbeddedNodeValue("jdbcClassName"));

			// The numeric lookups pass a default as the second argument. For example, a file
			// without a maxClientConnection tag leaves the limit at 300, and one without
			// connectorServerPort uses 4949.
			aConfig.setMaxConnections(getEmbeddedNodeValueInt("maxClientConnection", 300));
			aConfig.setMaxScoreForReports(getEmbeddedNodeValueInt("maxScoreForReports", 0));
			aConfig.setPassword(getEmbeddedNodeValue("dbPassword"));
			aConfig.setPort(getEmbeddedNodeValueInt("connectorServerPort", 4949));
			aConfig.setWebServerPort(getEmbeddedNodeValueInt("webServerPort", 5272));
			aConfig.setWebServerPort2(getEmbeddedNodeValueInt("webServerPort2", 0));
			aConfig.setSecureWebServerPort(getEmbeddedNodeValueInt("secureWebServerPort", 0)); // By default disabled
			aConfig.setUserId(getEmbeddedNodeValue("dbUserId"));
			// Strict true style: only the exact text true turns the flag on. True, TRUE or " true"
			// with a leading space all give false. saveXeamsConfig writes booleans as lowercase
			// true or false, so saved files always match.
			aConfig.setDbUsedForPersistence((getEmbeddedNodeValue("DbUsedForPersistence").equals("true") ? true : false));
			aConfig.setSmtpHost(getEmbeddedNodeValue("smtpHost"));
			aConfig.setSmtpUser(getEmbeddedNodeValue("smtpUser"));
			aConfig.setSmtpProxyBindIP(getEmbeddedNodeValue("smtpBindIP"));
			aConfig.setSmtpPassword(getEmbeddedNodeValue("smtpPassword"));
			// Unlike the neighbouring flags, this one compares with equalsIgnoreCase. A
			// hand-edited TRUE or True here still turns SMTP authentication on.
			aConfig.setSmtpAuthRequired(getEmbeddedNodeValue("smtpAuthRequired").equalsIgnoreCase("true") ? true : false);
			aConfig.setVmParams(getEmbeddedNodeValue("additionalVMParams"));
			aConfig.setSpamLearner(getEmbeddedNodeValue("spamLearner"));
			aConfig.setPreferredUrl(getEmbeddedNodeValue("preferredUrl"));

			// A blank value only prints a console note; the empty or null value is still stored
			// and reading continues.
			if (aConfig.getVmParams() == null || aConfig.getVmParams().trim().length() == 0)
				System.out.println("additionalVMParams field in the config file is blank.");

			// The value is read as a long and narrowed to int, which keeps only the low 32 bits.
			// For example, 4294967297 becomes 1, and 2147483648 becomes -2147483648.
			aConfig.setSyncTasksForCM((int)getEmbeddedNodeValueLong("syncTasksForCM", 1));
			// Kept as a long, so all 64 bits of the stored number survive; the save writes it back
			// as decimal text.
			aConfig.setModifiedFlagsBitmap(getEmbeddedNodeValueLong("modifiedFlagsBitmap", 0));
			aConfig.setCsrfFilteringDisabled(getEmbeddedNodeValueInt("csrfFilteringDisabled", 0));
			aConfig.setReplaceExistingLocalUserWhenAddingAdUser(
					getEmbeddedNodeValue("replaceExistingLocalUserWhenAddingAdUser").equals("true") ? true : false);
			aConfig.setOffice365ExcludedFromGreyListing(
					getEmbeddedNodeValue("office365ExcludedFromGreyListing").equals("true") ? true : false);

			// The default here is -1, not 0. A file without this tag therefore hands AppConfig -1;
			// the save writes the current value back under the same tag.
			aConfig.setSlaveReloadBitmap(getEmbeddedNodeValueInt("slaveReloadBitmap", -1));

			aConfig.setAutoSyncAssociatedEmailsFromAD(
					getEmbeddedNodeValue("autoSyncAssociatedEmailsFromAD").equals("true") ? true : false);

			aConfig.setFlipBypassListToInclusion(getEmbeddedNodeValue("flipBypassListToInclusion").equals("true") ? true : false);
			aConfig.setDrvEnabledOnPort2525ForExchange(getEmbeddedNodeValue("drvEnabledOnPort2525ForExchange").equals("true") ? true : false);

			aConfig.setRestrictFilteringToLocalUsers(getEmbeddedNodeValue("restrictFilteringToLocalUsers").equals("true") ? true : false);
			aConfig.setHoneyPot(getEmbeddedNodeValue("honeyPot").equals("true") ? true : false);
			aConfig.setInHouse(getEmbeddedNodeValue("inHouse").equals("true") ? true : false);
			aConfig.setSmtpProxyServerEnabled(getEmbeddedNodeValue("smtpProxyServerEnabled").equals("true") ? true : false);

			// The second proxy port defaults to -1 while the first defaults to 25, so a missing
			// proxyPort2 tag gives a negative port number.
			aConfig.setProxySmtpPort(getEmbeddedNodeValueInt("proxyPort", 25));
			aConfig.setProxySmtpPort2(getEmbeddedNodeValueInt("proxyPort2", -1));
			aConfig.setTargetSmtpHost(getEmbeddedNodeValue("targetSmtpHost"));
			aConfig.setTargetSmtpPort(getEmbeddedNodeValueInt("targetSmtpPort", 25));
			// The two-argument string lookup passes "true" as the default. The flag stays on when
			// the helper falls back, and only some other text, such as false, turns it off.
			aConfig.setSmtpProxyIsAsync(getEmbeddedNodeValue("smtpProxyIsAsync", "true").equals("true") ? true : false);

			// Retry settings default to 60 and 30. The save writes smtpRetryInterval before
			// smtpRetryCount, but the reader looks each tag up by name, so the order in the file
			// does not matter.
			aConfig.setSmtpRetryCount(getEmbeddedNodeValueInt("smtpRetryCount", 60));
			aConfig.setSmtpRetryInterval(getEmbeddedNodeValueInt("smtpRetryInterval", 30));

			aConfig.setAllowTempEmailsWithPlusSign(
					getEmbeddedNodeValue("allowTempEmailsWithPlusSign", "true").equals("true") ? true : false);
			// Same default-true form as smtpProxyIsAsync: the helper's fallback is "true", so the
			// per-user option is on unless the file says otherwise.
			aConfig.setPerUserBayesian(getEmbeddedNodeValue("perUserBayesian", "true").equals("true") ? true : false);

			aConfig.setAdminEmail(getEmbeddedNodeValue("adminEmail"));
			aConfig.setStatusEmailNotification(
					getEmbeddedNodeValue("sendStatusEmailNotification").equals("true") ? true : false);
			aConfig.setDnsServer(getEmbeddedNodeValue("dnsServer"));
			aConfig.setChallengeResponseEmail(getEmbeddedNodeValue("challengeResponseEmail"));
			aConfig.setChallengeResponseEnabled(getEmbeddedNodeValue("challengeResponseEnabled").equals("true") ? true : false);
			aConfig.setChallengeResponseThreshold(getEmbeddedNodeValueInt("challengeResponseThreshold", 300));
			aConfig.setProxyNoopInterval(getEmbeddedNodeValueInt("proxyNoopInterval", 30));
			aConfig.setJvmPath(getEmbeddedNodeValue("vmPath"));

			// vmPath gets the same treatment as additionalVMParams: a blank value is reported on
			// the console but stored unchanged.
			if (aConfig.getJvmPath() == null || aConfig.getJvmPath().trim().length() == 0)
				System.out.println("vmPath field in the config file is blank.");

			aConfig.setJunkRepositoryThreshold(getEmbeddedNodeValueInt("junkRepositoryThreshold", 150));
			aConfig.setDonate(getEmbeddedNodeValueInt("donate", -1));
			aConfig.setDonationEmail(getEmbeddedNodeValue("donationEmail"));
			aConfig.setVerifyWithExchange(getEmbeddedNodeValue("exchangerEnabled").equals("true") ? true : false);
			aConfig.setLdapLookupRequired(getEmbeddedNodeValue("ldapLookupRequired").equals("true") ? true : false);
			aConfig.setLdapIntegratedUser(getEmbeddedNodeValue("ldapUserIntegration").equals("true") ? true : false);
			aConfig.setLdapUseInSmtpRcptTo(getEmbeddedNodeValue("ldapUseInSmtpRcptTo").equals("true") ? true : false);

			// Starts from the raw text of ldapPwd. The element is looked up again below only to
			// read its encrypted attribute.
			String encPwd = getEmbeddedNodeValue("ldapPwd");
			// The second lookup uses a depth argument of 2, unlike the 5 used for popFetchers. If
			// the element isn't found at that depth, the raw text is kept as is.
			Node tempNode = goDeepAndGetElementNode("ldapPwd", 2);
			if (tempNode != null)
			{
				StringBuffer temp = new StringBuffer();
				// Both conditions must hold: getAttributeValue reports the attribute as present,
				// and its text, collected into temp, is exactly true. Example: encrypted="true"
				// sends the text through TGlob.decryptPassword with 8. encrypted="yes" or no
				// attribute leaves the text untouched.
				if (getAttributeValue(tempNode, "encrypted", temp) && temp.toString().equals("true"))
					encPwd = TGlob.decryptPassword(encPwd, 8);
			}
			// Whatever came out of the attribute check is handed to setEncryptedLdapPwd.
			// saveXeamsConfig later passes the same getter's value through TGlob.encryptPassword
			// with 8 and always marks the element encrypted="true".
			aConfig.setEncryptedLdapPwd(encPwd);
			aConfig.setIsExchange55(getEmbeddedNodeValue("exchange55").equals("true") ? true : false);
			aConfig.setLdapUser(getEmbeddedNodeValue("ldapUser"));
			aConfig.setLdapRootName(getEmbeddedNodeValue("ldapRootName"));
			aConfig.setLdapServerHost(getEmbeddedNodeValue("ldapServer"));
			aConfig.setLdapBaseDN(getEmbeddedNodeValue("ldapBaseDN"));
			aConfig.setLdapScore(getEmbeddedNodeValueInt("ldapScore", 500));
			aConfig.setNtServiceCommand(getEmbeddedNodeValue("ntServiceCommand"));

			// Same blank check as for vmPath and additionalVMParams: it prints a console note and
			// does not stop the read.
			if (aConfig.getNtServiceCommand() == null || aConfig.getNtServiceCommand().trim().length() == 0)
				System.out.println("ntServiceCommand field in the config file is blank.");

			aConfig.setReadNewsId(getEmbeddedNodeValue("ReadNewsId"));

			aConfig.setSmtpSignature(getEmbeddedNodeValue("smtpSignature"));
			aConfig.setSmtpHeloCommand(getEmbeddedNodeValue("smtpHeloCommand"));

			// Default-true style: the flag is off only when the text is exactly false. For
			// example, "no", "False" or "" all give true. logConsoleStatements, allowRR,
			// forgeryAlert, watchdogEnabled and the other negated reads below follow the same
			// rule.
			aConfig.setAllowSmtpAuthOnPrimary(!(getEmbeddedNodeValue("allowSmtpAuthOnPrimary").equals("false")));
			aConfig.setAllowSmtpAuthOnSecondary(!(getEmbeddedNodeValue("allowSmtpAuthOnSecondary").equals("false")));

			aConfig.setMultiDomain(getEmbeddedNodeValue("multiDomain").equals("true") ? true : false);
			aConfig
					.setSendSMTPErrorWhenQuarantined(getEmbeddedNodeValue("sendSMTPErrorOnSpam").equals("true") ? true
							: false);
			aConfig.setIncludeRecipientInLiveUpdate(getEmbeddedNodeValue("includeRecipientInLiveUpdate").equals("true") ? true
					: false);
			aConfig.setEmailLogFileName(getEmbeddedNodeValue("emailLogFile"));
			aConfig.setSubmitPhishing(getEmbeddedNodeValue("submitPhishing").equals("true") ? true : false);

			aConfig.setLogConsoleStatements(!(getEmbeddedNodeValue("logConsoleStatements").equals("false")));

			aConfig.setAutoUpdateEnabled(getEmbeddedNodeValue("autoUpdateEnabled").equals("true") ? true : false);
			aConfig
					.setAutoUpdateNotificationEnabled(!(getEmbeddedNodeValue("autoUpdateNotificationEnabled").equals("false")));

			aConfig.setSendAutoUpdateNotification(getEmbeddedNodeValue("sendAutoUpdateNotification").equals("true") ? true
					: false);
			aConfig.setAllowRemoteRestart(!(getEmbeddedNodeValue("allowRR").equals("false")));

			aConfig.setPopFetchEnabled(getEmbeddedNodeValue("popFetchEnabled").equals("true") ? true : false);
			// popFetchInterval defaults to 15 and is separate from the individual fetcher entries
			// read by readPopFetchers near the end.
			aConfig.setPopFetchInterval(getEmbeddedNodeValueInt("popFetchInterval", 15));

			aConfig.setRewriteEmailBeforeSending(getEmbeddedNodeValue("rewriteEmailBeforeSending").equals("true") ? true
					: false);
			aConfig.setReplaceNullsWithSpaceBeforeParsing(!(getEmbeddedNodeValue("replaceNullsWithSpaceBeforeParsing")
					.equals("false")));
			aConfig.setForgeryAlert(!(getEmbeddedNodeValue("forgeryAlert").equals("false")));

			aConfig.setHttpProxyEnabled(getEmbeddedNodeValue("httpProxyEnabled").equals("true") ? true : false);
			aConfig.setHttpProxyPort(getEmbeddedNodeValueInt("httpProxyPort", 0));
			aConfig.setHttpProxyHost(getEmbeddedNodeValue("httpProxyHost"));
			aConfig.setHttpProxyUid(getEmbeddedNodeValue("httpProxyUid"));
			aConfig.setHttpProxyPwd(getEmbeddedNodeValue("httpProxyPwd"));

			aConfig.setStagingServerEnabled(getEmbeddedNodeValue("stagingServerEnabled").equals("true") ? true : false);

			aConfig.setValidateRecipientWithNextHop(getEmbeddedNodeValue("validateRecipientWithNextHop").equals("true") ? true
					: false);

			aConfig.setViewMessageRecPerPage(getEmbeddedNodeValueInt("viewMsgRecPerPage", 20));

			aConfig.setCompactView(!(getEmbeddedNodeValue("viewMsgCompactView").equals("false")));

			aConfig.setArchiveGood(getEmbeddedNodeValue("archiveGoodMessages").equals("true") ? true : false);
			aConfig.setArchivePossible(getEmbeddedNodeValue("archivePossibleSpamMessages").equals("true") ? true : false);
			aConfig.setArchiveSpam(getEmbeddedNodeValue("archiveSpamMessages").equals("true") ? true : false);

			aConfig.setGoodSubject(getEmbeddedNodeValue("subjectForGood"));
			aConfig.setPossibleSpamSubject(getEmbeddedNodeValue("subjectForPossibleSpam"));
			aConfig.setSpamSubject(getEmbeddedNodeValue("subjectForSpam"));
			aConfig.setSmtpErrorMessage(getEmbeddedNodeValue("smtpErrorMessage"));

			aConfig.setReportersEmailAddress(getEmbeddedNodeValue("reportersEmailAddress"));
			// An unset or empty reporter name is replaced by a built-in name. A value of spaces is
			// not empty, so it is kept.
			String tempName = getEmbeddedNodeValue("reportersName");
			if (tempName == null || tempName.isEmpty())
				tempName = "Xeams";
			aConfig.setReportersName(tempName);

			aConfig.setCpuMonitorPath(getEmbeddedNodeValue("cpuMonitorPath"));
			aConfig.setMasterReportRecipient(getEmbeddedNodeValue("masterReportRecipient"));

			aConfig.setRmiBindingHost(getEmbeddedNodeValue("rmiBindingHost"));
			aConfig.setRmiLookupPort(getEmbeddedNodeValueInt("rmiLookupPort", 7861));
			aConfig.setRmiMasterPort(getEmbeddedNodeValueInt("rmiMasterPort", 7862));
			aConfig.setRmiSlavePort(getEmbeddedNodeValueInt("rmiSlavePort", 7863));

			// These two tags feed the setters with the Old suffix, and saveXeamsConfig writes them
			// back from the matching getters under the same tag names, so a read and a save keep
			// the pair.
			aConfig.setClusteringEnabledOld(getEmbeddedNodeValue("clusteringEnabled").equals("true") ? true : false);
			aConfig.setClusterMasterOld(getEmbeddedNodeValue("clusterMaster").equals("true") ? true : false);

			aConfig.setRestartAfterXHours(getEmbeddedNodeValueInt("restartAfterXHours", 0));

			aConfig.setWatchdogEnabled(!(getEmbeddedNodeValue("watchdogEnabled").equals("false")));
			aConfig.setAsychProcessingForStaging(!(getEmbeddedNodeValue("asychProcessingForStaging").equals("false")));
			aConfig.setAutoTrimCachePercent(getEmbeddedNodeValueInt("autoTrimCachePercent", 0));
			aConfig.setSocketLingerTime(getEmbeddedNodeValueInt("socketLingerTime", 0));

			// chores, dheeth, honeyPot and inHouse are read in the strict true style. The save
			// writes these four tags only when the flag is true, so a false value disappears from
			// the file and comes back false on the next read.
			aConfig.setChore(getEmbeddedNodeValue("chores").equals("true") ? true : false);
			aConfig.setDheeth(getEmbeddedNodeValue("dheeth").equals("true") ? true : false);
			aConfig.setStagingNDREnabled(!(getEmbeddedNodeValue("stagingNDREnabled").equals("false")));

			// The string defaults here and on the next lines go to the two-argument lookup, as
			// with smtpProxyIsAsync. For synaManHost the default is the empty string.
			aConfig.setStagingNDREmail(getEmbeddedNodeValue("stagingNDREmail", "postmaster"));

			aConfig.setSynaManHost(getEmbeddedNodeValue("synaManHost", ""));
			aConfig.setManualReportSender(getEmbeddedNodeValue("manualReportSender", "manual-report-request"));

			aConfig.setNDRIncludeBodyEnabled(getEmbeddedNodeValue("ndrInludeBodyEnabled").equals("true") ? true : false);
			aConfig.setNdrOnlyForOutboundEmails(getEmbeddedNodeValue("ndrOnlyForOutboundEmails").equals("true") ? true
					: false);

			aConfig.setSkipInitialMessageCache(getEmbeddedNodeValue("skipInitialMessageCache").equals("true") ? true : false);

			aConfig.setMachineDomainName(getEmbeddedNodeValue("machineDomainName"));

			aConfig.setAdditionalLdapObjects(getEmbeddedNodeValue("additionalLdapObjects"));
			aConfig.setSenderHistoryLimit(getEmbeddedNodeValueInt("senderHistoryLimit", 30));
			aConfig.setSenderHistoryMinCount(getEmbeddedNodeValueInt("senderHistoryMinCount", 5));
			// The default is Integer.MAX_VALUE, 2147483647, which is every bit of a positive int
			// set. A file without this tag therefore gets the largest possible value rather than
			// 0.
			aConfig.setLoggingConfiguration(getEmbeddedNodeValueInt("loggingConfiguration", Integer.MAX_VALUE));
			aConfig.setMaxRecipientsPerConnection(getEmbeddedNodeValueInt("maxRecipientsPerConnection", 100));

			aConfig.setAllowEmailAssociationByUsers(!(getEmbeddedNodeValue("allowEmailAssociationByUsers").equals("false")));

			// The default 20971520 equals 20 × 1024 × 1024.
			aConfig.setMaxEmailSize(getEmbeddedNodeValueInt("maxEmailSize", 20971520));
			aConfig.setRetainOlderReportsInMemory(getEmbeddedNodeValue("retainOlderReportsInMemory").equals("true") ? true
					: false);
			aConfig.setSharedBayesian(!(getEmbeddedNodeValue("sharedBayesian").equals("false")));
			aConfig.setDisplayRawCodeInViewMessage(getEmbeddedNodeValue("displayRawCodeInViewMessage").equals("true") ? true
					: false);
			aConfig.setAppendNdrHeader(!(getEmbeddedNodeValue("appendNdrHeader").equals("false")));

			aConfig.setClamAVHost(getEmbeddedNodeValue("clamAVHost"));
			aConfig.setClamdPort(getEmbeddedNodeValueInt("clamdPort", 3310));

			// Holding days for good messages default to -1, while junk and possible junk default
			// to 30 and the display window to 3.
			aConfig.setNumDaysToHoldGoodMessages(getEmbeddedNodeValueInt("numDaysToHoldGoodMessages", -1));
			aConfig.setNumDaysToHoldJunkMessages(getEmbeddedNodeValueInt("numDaysToHoldJunkMessages", 30));
			aConfig.setNumDaysToHoldPossibleJunk(getEmbeddedNodeValueInt("numDaysToHoldPossibleJunk", 30));
			aConfig.setNumDaysToDisplayMessagesWithoutSearch(getEmbeddedNodeValueInt("numDaysToDisplayMessagesWithoutSearch", 3));

			// IMAP & POP server ports
			aConfig.setImapPort(getEmbeddedNodeValueInt("imapPort", 143));
			// These ports must be read before the independentRepository step further down.
			// checkUserRepository reads them from aConfig, so moving that step above this block
			// would make it test values that have not been filled in yet.
			aConfig.setImapSSLPort(getEmbeddedNodeValueInt("imapSSLPort", 993));
			aConfig.setPop3Port(getEmbeddedNodeValueInt("pop3Port", 110));
			aConfig.setPop3SSLPort(getEmbeddedNodeValueInt("pop3SSLPort", 995));

			aConfig.setSaveProcessingEmails(!(getEmbeddedNodeValue("saveProcessingEmails").equals("false")));
			aConfig.setServerType(getEmbeddedNodeValueInt("ServerType", 1));
			aConfig.setRejectEmailsForInvalidUsers(getEmbeddedNodeValue("rejectEmailsForInvalidUsers").equals("true") ? true
					: false);

			aConfig.setInitialSetupDone(getEmbeddedNodeValue("initialSetupDone").equals("true") ? true : false);
			aConfig.setSerialNumber(getEmbeddedNodeValue("serialNumber"));

			// The tag name ends in 2, and saveXeamsConfig writes the same name. Renaming it on one
			// side only would make every read fall back to the "true" default.
			aConfig.setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(
					getEmbeddedNodeValue("askQuestionWhenUserTriesToRestoreEmailFromDailyReport2", "true").equals("true") ? true
							: false);
			aConfig.setDisplayPlainMessagesForUserMarkings(!(getEmbeddedNodeValue("displayPlainMessagesForUserMarkings")
					.equals("false")));
			aConfig.setAutoFixUserRepository(!(getEmbeddedNodeValue("autoFixUserRepository").equals("false")));

			aConfig.setXeamsAdEnabled(getEmbeddedNodeValue("xeamsAdEnabled").equals("true") ? true : false);
			aConfig.setLastAskedForXeamsAd(getEmbeddedNodeValue("lastAskedForXeamsAd"));

			aConfig
					.setIncludePossibleSpamInDailyReport(getEmbeddedNodeValue("includePossibleSpamInDailyReport").equals("true") ? true
							: false);

			aConfig.setLoginCreationDisabled(getEmbeddedNodeValue("loginCreationDisabled").equals("true") ? true : false);

			aConfig.setAuthUserMessageThreshold(getEmbeddedNodeValueInt("authUserMessageThreshold", 50));

			aConfig.setSslCertificateFileName(getEmbeddedNodeValue("sslCertificateFileName"));
			// Read as a long like modifiedFlagsBitmap, so the full 64-bit value survives the round
			// trip through the save.
			aConfig.setConfigFlags(getEmbeddedNodeValueLong("configFlags", 0));

			// Same read-then-check scheme as ldapPwd. The encPwd and tempNode variables are
			// reused, and the depth argument is again 2. Only encrypted="true" on the
			// sslCertificatePassword element sends the text through TGlob.decryptPassword.
			encPwd = getEmbeddedNodeValue("sslCertificatePassword");
			tempNode = goDeepAndGetElementNode("sslCertificatePassword", 2);
			if (tempNode != null)
			{
				StringBuffer temp = new StringBuffer();
				if (getAttributeValue(tempNode, "encrypted", temp) && temp.toString().equals("true"))
					encPwd = TGlob.decryptPassword(encPwd, 8);
			}
			aConfig.setSslCertificatePassword(encPwd);

			aConfig.setSslCertKeystoreType(getEmbeddedNodeValue("sslCertKeystoreType"));
			aConfig.setStartTLSEnabled(getEmbeddedNodeValue("startTLSEnabled").equals("true") ? true : false);
			aConfig.setStartTLS4ProxyEnabled(getEmbeddedNodeValue("startTLS4ProxyEnabled").equals("true") ? true : false);
			aConfig.setIncorrectPasswordThreshold(getEmbeddedNodeValueInt("incorrectPasswordThreshold", 5));
			aConfig.setFreeDiskThreshold(getEmbeddedNodeValueInt("freeDiskThreshold", 100));

			aConfig.setGreyListingEnabledForProxy(getEmbeddedNodeValue("greyListingEnabledForProxy").equals("true") ? true
					: false);

			aConfig
					.setGreyListingEnabledForStaging(getEmbeddedNodeValue("greyListingEnabledForStaging").equals("true") ? true
							: false);

			aConfig.setEnableAdWithSmtpProxy(getEmbeddedNodeValue("enableAdWithSmtpProxy").equals("true") ? true : false);

			aConfig.setCatchAllRecipient(getEmbeddedNodeValue("catchAllRecipient"));
			aConfig.setDmarcRua(getEmbeddedNodeValue("dmarcRua", "dmarc.rua"));
			aConfig.setDmarcRuf(getEmbeddedNodeValue("dmarcRuf", "dmarc.ruf"));
			aConfig.setDmarcObEmail(getEmbeddedNodeValue("dmarcObEmail", ""));
			aConfig.setDmarcReportingEnabled(getEmbeddedNodeValue("dmarcReportingEnabled").equals("true") ? true : false);

			// cd, lad and uced are read as longs with default 0, and the save writes each back as
			// decimal text under the same tag.
			aConfig.setCd(getEmbeddedNodeValueLong("cd", 0));
			aConfig.setLad(getEmbeddedNodeValueLong("lad", 0));
			aConfig.setUced(getEmbeddedNodeValueLong("uced", 0));
			aConfig.setObQueueAlert(getEmbeddedNodeValueInt("obQueueAlert", 50));

			aConfig.setSynRblAuthKey(getEmbeddedNodeValue("synRBLAuthKey"));

			// A positive value in the file wins and skips the automatic check. For example, 1 or 2
			// is used as given, while 0, a negative value or a missing tag, which gives the
			// default 0, lets checkUserRepository choose 0 or 1.
			int irValue = getEmbeddedNodeValueInt("independentRepository", 0);
			if (irValue > 0) // Specified in the environment settings
				aConfig.setIndependentRepository(irValue);
			else
			// Check independent repository
			{
				// Any failure in the folder check is ignored. independentRepository then keeps
				// whatever value aConfig held before this call, and the read still returns true.
				try {
					checkUserRepository(aConfig);
				} catch (Throwable th) {
				}
			}

			// Fetcher parsing failures are also ignored, so a bad popFetchers block never makes
			// the whole read fail. Holders added before the failure stay in the list.
			try {
				readPopFetchers(aConfig);
			} catch (Throwable th) {
			}

			// Parsed here rather than with the int helper, so the fallback and error handling are
			// visible in this method.
			String buf = getEmbeddedNodeValue("archiveAfter");
			try {
				// A null gives 10, and "15" gives 15. Integer.parseInt does not trim, so " 15" or
				// "abc" throws NumberFormatException and is caught below, giving 10 without
				// failing the read.
				aConfig.setArchiveAfter(buf == null ? 10 : Integer.parseInt(buf));
			} catch (NumberFormatException e) {
				aConfig.setArchiveAfter(10);
			}

		} catch (Throwable e) {
			// The trace goes to standard error and the false result is the caller's only signal.
			// Settings applied before the failing line stay in aConfig.
			e.printStackTrace();
			return false;
		}

		// Reached only after every step in the try block completed. The two inner catches may have
		// hidden failures of the repository check or the fetcher list.
		return true;
	}

	/**
	 * Writes one fetcher's six values as child elements of aFetcherNode, which the caller creates
	 * and attaches. The tag names match those readPopFetcherHolder looks up, so a saved fetcher
	 * reads back into an equal set of fields.
	 */
	private boolean savePopFetcher(PopFetcherHolder aHolders, Node aFetcherNode) {

		// Each child is preceded by a padding node from extraPadding(3), one level deeper than the
		// popFetcher element itself, which gets padding 2 from saveXeamsConfig.
		Node aNode = document.createElement("popFetchCount");
		aNode.appendChild(document.createTextNode(aHolders.getPopFetchCount() + ""));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchPopServer");
		aNode.appendChild(document.createTextNode(aHolders.getPopFetchPopServer()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popSecurity");
		aNode.appendChild(document.createTextNode(aHolders.getPopSecurity() + ""));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		// The fetcher password is written as it is held, without the encrypted attribute used for
		// ldapPwd and sslCertificatePassword. readPopFetcherHolder likewise reads it back without
		// any decryption step.
		aNode = document.createElement("popFetchPwd");
		aNode.appendChild(document.createTextNode(aHolders.getPopFetchPwd()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchRecipient");
		aNode.appendChild(document.createTextNode(aHolders.getPopFetchRecipient()));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);

		aNode = document.createElement("popFetchUser");
		aNode.appendChild(document.createTextNode(aHolders.getPopFetchUser() + ""));
		aFetcherNode.appendChild(extraPadding(3));
		aFetcherNode.appendChild(aNode);
		// The last padding of level 2 comes before the closing popFetcher tag, so that tag lines
		// up with its opening one.
		aFetcherNode.appendChild(extraPadding(2));

		// Always returns true. The caller's retVal && chain therefore calls this for every holder
		// in the list.
		return true;
	}

	/**
	 * Rebuilds the whole file from aConfig rather than editing the loaded one, so any tag, comment
	 * or value in the old file that is not written below is lost on save. Returns the fetcher-loop
	 * result.
	 */
	public boolean saveXeamsConfig(AppConfig aConfig) {

		boolean retVal = true;

		// Replaces the inherited document field. Any document a previous readXeamsConfig loaded is
		// no longer referenced by this adapter after this line.
		document = createNewDocument();
		// The root element is named AppConfiguration. The reader's key-only lookups search below
		// whatever root the loaded file has.
		Node rootNode = document.createElement("AppConfiguration");
		document.appendChild(rootNode);

		// Every top-level setting follows the same four steps: create the element, give it one
		// text child, append extraPadding(1), then append the element. The padding goes before the
		// element so each tag starts on its own indented line.
		Node aNode = document.createElement("dbURL");
		aNode.appendChild(document.createTextNode(aConfig.getDbUrl()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("jdbcClassName");
		aNode.appendChild(document.createTextNode(aConfig.getJdbcClassName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// This comment node is appended before the padding, so in the saved file it appears just
		// ahead of the whitespace that precedes maxClientConnection.
		aNode = document
				.createComment("maxClientConnection refers to the maximum number of connector clients. You should not have change this setting");
		rootNode.appendChild(aNode);
		aNode = document.createElement("maxClientConnection");
		aNode.appendChild(document.createTextNode(aConfig.getMaxConnections() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dbPassword");
		aNode.appendChild(document.createTextNode(aConfig.getPassword()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("connectorServerPort");
		aNode.appendChild(document.createTextNode(aConfig.getPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("webServerPort");
		aNode.appendChild(document.createTextNode(aConfig.getWebServerPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("webServerPort2");
		aNode.appendChild(document.createTextNode(aConfig.getWebServerPort2() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("secureWebServerPort");
		aNode.appendChild(document.createTextNode(aConfig.getSecureWebServerPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dbUserId");
		aNode.appendChild(document.createTextNode(aConfig.getUserId()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("syncTasksForCM"); // aNode is reused
		aNode.appendChild(document.createTextNode(aConfig.getSyncTasksForCM() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpHost");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpUser");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpUser()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpBindIP");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpProxyBindIP()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpPassword");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpPassword()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Boolean getters joined with "" become the lowercase text true or false. These strings
		// satisfy both the strict true reads and the only-false-means-off reads on the next load.
		aNode = document.createElement("allowSmtpAuthOnPrimary");
		aNode.appendChild(document.createTextNode(aConfig.isAllowSmtpAuthOnPrimary() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("allowSmtpAuthOnSecondary");
		aNode.appendChild(document.createTextNode(aConfig.isAllowSmtpAuthOnSecondary() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpAuthRequired");
		aNode.appendChild(document.createTextNode(aConfig.isSmtpAuthRequired() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("additionalVMParams");
		aNode.appendChild(document.createTextNode(aConfig.getVmParams()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Written as plain decimal text so the Integer.parseInt call in readXeamsConfig parses it
		// back without falling back to 10.
		aNode = document.createElement("archiveAfter");
		aNode.appendChild(document.createTextNode(aConfig.getArchiveAfter() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpProxyServerEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isSmtpProxyServerEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("proxyPort");
		aNode.appendChild(document.createTextNode(aConfig.getProxySmtpPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("proxyPort2");
		aNode.appendChild(document.createTextNode(aConfig.getProxySmtpPort2() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("targetSmtpHost");
		aNode.appendChild(document.createTextNode(aConfig.getTargetSmtpHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("targetSmtpPort");
		aNode.appendChild(document.createTextNode(aConfig.getTargetSmtpPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpProxyIsAsync");
		aNode.appendChild(document.createTextNode(aConfig.isSmtpProxyIsAsync() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("enableAdWithSmtpProxy");
		aNode.appendChild(document.createTextNode(aConfig.isEnableAdWithSmtpProxy() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// DRV Enabled on 2525
		aNode = document.createElement("drvEnabledOnPort2525ForExchange");
		// Written in the lowercase true form that the strict true read of this tag expects.
		aNode.appendChild(document.createTextNode(aConfig.isDrvEnabledOnPort2525ForExchange() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("adminEmail");
		aNode.appendChild(document.createTextNode(aConfig.getAdminEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("multiDomain");
		aNode.appendChild(document.createTextNode(aConfig.isMultiDomain() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sendSMTPErrorOnSpam");
		aNode.appendChild(document.createTextNode(aConfig.isSendSMTPErrorWhenQuarantined() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("vmPath");
		aNode.appendChild(document.createTextNode(aConfig.getJvmPath()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("modifiedFlagsBitmap");
		aNode.appendChild(document.createTextNode(aConfig.getModifiedFlagsBitmap() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("spamLearner");
		aNode.appendChild(document.createTextNode(aConfig.getSpamLearner()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("preferredUrl");
		aNode.appendChild(document.createTextNode(aConfig.getPreferredUrl()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("restrictFilteringToLocalUsers");
		aNode.appendChild(document.createTextNode(aConfig.isRestrictFilteringToLocalUsers() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sendStatusEmailNotification");
		aNode.appendChild(document.createTextNode(aConfig.isStatusEmailNotification() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dnsServer");
		aNode.appendChild(document.createTextNode(aConfig.getDnsServer()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("challengeResponseEmail");
		aNode.appendChild(document.createTextNode(aConfig.getChallengeResponseEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("challengeResponseEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isChallengeResponseEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("challengeResponseThreshold");
		aNode.appendChild(document.createTextNode(aConfig.getChallengeResponseThreshold() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("donationEmail");
		aNode.appendChild(document.createTextNode(aConfig.getDonationEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("donate");
		aNode.appendChild(document.createTextNode(aConfig.getDonate() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("proxyNoopInterval");
		aNode.appendChild(document.createTextNode(aConfig.getProxyNoopInterval() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("exchangerEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isVerifyWithExchange() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapLookupRequired");
		aNode.appendChild(document.createTextNode(aConfig.isLdapLookupRequired() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapUserIntegration");
		aNode.appendChild(document.createTextNode(aConfig.isLdapIntegratedUser() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapUseInSmtpRcptTo");
		aNode.appendChild(document.createTextNode(aConfig.isLdapUseInSmtpRcptTo() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Bypass list flipping
		aNode = document.createElement("flipBypassListToInclusion");
		aNode.appendChild(document.createTextNode(aConfig.isFlipBypassListToInclusion() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("allowTempEmailsWithPlusSign");
		aNode.appendChild(document.createTextNode(aConfig.isAllowTempEmailsWithPlusSign() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Indicates if the slave has to reload the caches
		aNode = document.createElement("slaveReloadBitmap");
		aNode.appendChild(document.createTextNode(aConfig.getSlaveReloadBitmap() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Forking of bayesian params for each user
		aNode = document.createElement("perUserBayesian");
		aNode.appendChild(document.createTextNode(aConfig.isPerUserBayesian() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Various configuration flags
		aNode = document.createElement("configFlags");
		aNode.appendChild(document.createTextNode(aConfig.getConfigFlags() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapPwd");
		// The held value is passed through TGlob.encryptPassword with 8, and the element is always
		// marked encrypted="true". So on the next read the attribute check in readXeamsConfig is
		// satisfied and the text goes through TGlob.decryptPassword with the same 8.
		aNode.appendChild(document.createTextNode(TGlob.encryptPassword(aConfig.getEncryptedLdapPwd(), 8) + ""));
		((Element) aNode).setAttribute("encrypted", "true");
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapUser");
		aNode.appendChild(document.createTextNode(aConfig.getLdapUser()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapServer");
		aNode.appendChild(document.createTextNode(aConfig.getLdapServerHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapRootName");
		aNode.appendChild(document.createTextNode(aConfig.getLdapRootName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapBaseDN");
		aNode.appendChild(document.createTextNode(aConfig.getLdapBaseDN()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ldapScore");
		aNode.appendChild(document.createTextNode(aConfig.getLdapScore() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpSignature");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpSignature()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpHeloCommand");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpHeloCommand()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("exchange55");
		aNode.appendChild(document.createTextNode(aConfig.isIsExchange55() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("includeRecipientInLiveUpdate");
		aNode.appendChild(document.createTextNode(aConfig.isIncludeRecipientInLiveUpdate() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ntServiceCommand");
		aNode.appendChild(document.createTextNode(aConfig.getNtServiceCommand()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("replaceNullsWithSpaceBeforeParsing");
		aNode.appendChild(document.createTextNode(aConfig.isReplaceNullsWithSpaceBeforeParsing() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("emailLogFile");
		aNode.appendChild(document.createTextNode(aConfig.getEmailLogFileName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Whatever checkUserRepository chose is saved here. A saved 1 is positive, so the next
		// read uses it directly and skips the folder and port check; a saved 0 makes the next read
		// run the check again.
		aNode = document.createElement("independentRepository");
		aNode.appendChild(document.createTextNode(aConfig.getIndependentRepository() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("junkRepositoryThreshold");
		aNode.appendChild(document.createTextNode(aConfig.getJunkRepositoryThreshold() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("synaManHost");
		aNode.appendChild(document.createTextNode(aConfig.getSynaManHost() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("manualReportSender");
		aNode.appendChild(document.createTextNode(aConfig.getManualReportSender() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("masterReportRecipient");
		aNode.appendChild(document.createTextNode(aConfig.getMasterReportRecipient() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Written only when the flag is on. A false value leaves no chores element, and the strict
		// true read then yields false on the next load. dheeth, honeyPot and inHouse below follow
		// the same pattern.
		if (aConfig.isChore()) {
			aNode = document.createElement("chores");
			aNode.appendChild(document.createTextNode(aConfig.isChore() + ""));
			rootNode.appendChild(extraPadding(1));
			rootNode.appendChild(aNode);
		}

		if (aConfig.isDheeth()) {
			aNode = document.createElement("dheeth");
			aNode.appendChild(document.createTextNode(aConfig.isDheeth() + ""));
			rootNode.appendChild(extraPadding(1));
			rootNode.appendChild(aNode);
		}

		if (aConfig.isHoneyPot()) {
			aNode = document.createElement("honeyPot");
			aNode.appendChild(document.createTextNode(aConfig.isHoneyPot() + ""));
			rootNode.appendChild(extraPadding(1));
			rootNode.appendChild(aNode);
		}

		if (aConfig.isInHouse()) {
			aNode = document.createElement("inHouse");
			aNode.appendChild(document.createTextNode(aConfig.isInHouse() + ""));
			rootNode.appendChild(extraPadding(1));
			rootNode.appendChild(aNode);
		}

		aNode = document.createElement("smtpRetryInterval");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpRetryInterval() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpRetryCount");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpRetryCount() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoUpdateEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isAutoUpdateEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoUpdateNotificationEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isAutoUpdateNotificationEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sendAutoUpdateNotification");
		aNode.appendChild(document.createTextNode(aConfig.isSendAutoUpdateNotification() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("submitPhishing");
		aNode.appendChild(document.createTextNode(aConfig.isSubmitPhishing() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("logConsoleStatements");
		aNode.appendChild(document.createTextNode(aConfig.isLogConsoleStatements() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("allowRR");
		aNode.appendChild(document.createTextNode(aConfig.isAllowRemoteRestart() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("popFetchEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isPopFetchEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("popFetchInterval");
		aNode.appendChild(document.createTextNode(aConfig.getPopFetchInterval() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rewriteEmailBeforeSending");
		aNode.appendChild(document.createTextNode(aConfig.isRewriteEmailBeforeSending() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("uced");
		aNode.appendChild(document.createTextNode(aConfig.getUced() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("viewMsgRecPerPage");
		aNode.appendChild(document.createTextNode(aConfig.getViewMessageRecPerPage() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("viewMsgCompactView");
		aNode.appendChild(document.createTextNode(aConfig.isCompactView() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("httpProxyEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isHttpProxyEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("httpProxyHost");
		aNode.appendChild(document.createTextNode(aConfig.getHttpProxyHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("httpProxyPort");
		aNode.appendChild(document.createTextNode(aConfig.getHttpProxyPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("httpProxyUid");
		aNode.appendChild(document.createTextNode(aConfig.getHttpProxyUid()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("httpProxyPwd");
		aNode.appendChild(document.createTextNode(aConfig.getHttpProxyPwd()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("stagingServerEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isStagingServerEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("stagingNDREnabled");
		aNode.appendChild(document.createTextNode(aConfig.getStagingNDREnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("stagingNDREmail");
		aNode.appendChild(document.createTextNode(aConfig.getStagingNDREmail() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ndrInludeBodyEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isNDRIncludeBodyEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ndrOnlyForOutboundEmails");
		aNode.appendChild(document.createTextNode(aConfig.isNdrOnlyForOutboundEmails() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("archiveGoodMessages");
		aNode.appendChild(document.createTextNode(aConfig.isArchiveGood() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("archivePossibleSpamMessages");
		aNode.appendChild(document.createTextNode(aConfig.isArchivePossible() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("archiveSpamMessages");
		aNode.appendChild(document.createTextNode(aConfig.isArchiveSpam() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("reportersEmailAddress");
		aNode.appendChild(document.createTextNode(aConfig.getReportersEmailAddress() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("reportersName");
		aNode.appendChild(document.createTextNode(aConfig.getReportersName() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("subjectForGood");
		aNode.appendChild(document.createTextNode(aConfig.getGoodSubject()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("subjectForSpam");
		aNode.appendChild(document.createTextNode(aConfig.getSpamSubject()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("subjectForPossibleSpam");
		aNode.appendChild(document.createTextNode(aConfig.getPossibleSpamSubject()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("smtpErrorMessage");
		aNode.appendChild(document.createTextNode(aConfig.getSmtpErrorMessage()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rmiBindingHost");
		aNode.appendChild(document.createTextNode(aConfig.getRmiBindingHost() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rmiLookupPort");
		aNode.appendChild(document.createTextNode(aConfig.getRmiLookupPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rmiMasterPort");
		aNode.appendChild(document.createTextNode(aConfig.getRmiMasterPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rmiSlavePort");
		aNode.appendChild(document.createTextNode(aConfig.getRmiSlavePort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Pairs with the read of the same tag into setClusteringEnabledOld, so a save followed by
		// a read keeps the value.
		aNode = document.createElement("clusteringEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isClusteringEnabledOld() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("clusterMaster");
		aNode.appendChild(document.createTextNode(aConfig.isClusterMasterOld() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("watchdogEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isWatchdogEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("restartAfterXHours");
		aNode.appendChild(document.createTextNode(aConfig.getRestartAfterXHours() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("replaceExistingLocalUserWhenAddingAdUser");
		aNode.appendChild(document.createTextNode(aConfig.isReplaceExistingLocalUserWhenAddingAdUser() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("asychProcessingForStaging");
		aNode.appendChild(document.createTextNode(aConfig.isAsychProcessingForStaging() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoTrimCachePercent");
		aNode.appendChild(document.createTextNode(aConfig.getAutoTrimCachePercent() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("socketLingerTime");
		aNode.appendChild(document.createTextNode(aConfig.getSocketLingerTime() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("skipInitialMessageCache");
		aNode.appendChild(document.createTextNode(aConfig.isSkipInitialMessageCache() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("machineDomainName");
		aNode.appendChild(document.createTextNode(aConfig.getMachineDomainName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("cpuMonitorPath");
		aNode.appendChild(document.createTextNode(aConfig.getCpuMonitorPath()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("additionalLdapObjects");
		aNode.appendChild(document.createTextNode(aConfig.getAdditionalLdapObjects()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("senderHistoryLimit");
		aNode.appendChild(document.createTextNode(aConfig.getSenderHistoryLimit() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("senderHistoryMinCount");
		aNode.appendChild(document.createTextNode(aConfig.getSenderHistoryMinCount() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("loggingConfiguration");
		aNode.appendChild(document.createTextNode(aConfig.getLoggingConfiguration() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("maxRecipientsPerConnection");
		aNode.appendChild(document.createTextNode(aConfig.getMaxRecipientsPerConnection() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("maxScoreForReports");
		aNode.appendChild(document.createTextNode(aConfig.getMaxScoreForReports() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("allowEmailAssociationByUsers");
		aNode.appendChild(document.createTextNode(aConfig.isAllowEmailAssociationByUsers() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("maxEmailSize");
		aNode.appendChild(document.createTextNode(aConfig.getMaxEmailSize() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("retainOlderReportsInMemory");
		aNode.appendChild(document.createTextNode(aConfig.isRetainOlderReportsInMemory() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sharedBayesian");
		aNode.appendChild(document.createTextNode(aConfig.isSharedBayesian() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("displayRawCodeInViewMessage");
		aNode.appendChild(document.createTextNode(aConfig.isDisplayRawCodeInViewMessage() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("appendNdrHeader");
		aNode.appendChild(document.createTextNode(aConfig.isAppendNdrHeader() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("clamAVHost");
		aNode.appendChild(document.createTextNode(aConfig.getClamAVHost()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("clamdPort");
		aNode.appendChild(document.createTextNode(aConfig.getClamdPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("numDaysToHoldGoodMessages");
		aNode.appendChild(document.createTextNode(aConfig.getNumDaysToHoldGoodMessages() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("numDaysToHoldJunkMessages");
		aNode.appendChild(document.createTextNode(aConfig.getNumDaysToHoldJunkMessages() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("numDaysToHoldPossibleJunk");
		aNode.appendChild(document.createTextNode(aConfig.getNumDaysToHoldPossibleJunk() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("numDaysToDisplayMessagesWithoutSearch");
		aNode.appendChild(document.createTextNode(aConfig.getNumDaysToDisplayMessagesWithoutSearch() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("imapPort");
		aNode.appendChild(document.createTextNode(aConfig.getImapPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("imapSSLPort");
		aNode.appendChild(document.createTextNode(aConfig.getImapSSLPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("pop3Port");
		aNode.appendChild(document.createTextNode(aConfig.getPop3Port() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("pop3SSLPort");
		aNode.appendChild(document.createTextNode(aConfig.getPop3SSLPort() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("saveProcessingEmails");
		aNode.appendChild(document.createTextNode(aConfig.isSaveProcessingEmails() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ServerType");
		aNode.appendChild(document.createTextNode(aConfig.getServerType() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("rejectEmailsForInvalidUsers");
		aNode.appendChild(document.createTextNode(aConfig.isRejectEmailsForInvalidUsers() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoSyncAssociatedEmailsFromAD");
		aNode.appendChild(document.createTextNode(aConfig.isAutoSyncAssociatedEmailsFromAD() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("initialSetupDone");
		aNode.appendChild(document.createTextNode(aConfig.isInitialSetupDone() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("serialNumber");
		aNode.appendChild(document.createTextNode(aConfig.getSerialNumber()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// Uses the same name, ending in 2, that readXeamsConfig looks up with its "true" default.
		aNode = document.createElement("askQuestionWhenUserTriesToRestoreEmailFromDailyReport2");
		aNode.appendChild(document.createTextNode(aConfig.isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("displayPlainMessagesForUserMarkings");
		aNode.appendChild(document.createTextNode(aConfig.isDisplayPlainMessagesForUserMarkings() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("autoFixUserRepository");
		aNode.appendChild(document.createTextNode(aConfig.isAutoFixUserRepository() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("xeamsAdEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isXeamsAdEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("csrfFilteringDisabled");
		aNode.appendChild(document.createTextNode(aConfig.getCsrfFilteringDisabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("lad");
		aNode.appendChild(document.createTextNode(aConfig.getLad() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("lastAskedForXeamsAd");
		aNode.appendChild(document.createTextNode(aConfig.getLastAskedForXeamsAd() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("includePossibleSpamInDailyReport");
		aNode.appendChild(document.createTextNode(aConfig.isIncludePossibleSpamInDailyReport() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("loginCreationDisabled");
		aNode.appendChild(document.createTextNode(aConfig.isLoginCreationDisabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ReadNewsId");
		aNode.appendChild(document.createTextNode(aConfig.getReadNewsId()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("authUserMessageThreshold");
		aNode.appendChild(document.createTextNode(aConfig.getAuthUserMessageThreshold() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sslCertificateFileName");
		aNode.appendChild(document.createTextNode(aConfig.getSslCertificateFileName()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sslCertificatePassword");
		// Same scheme as ldapPwd: the value is passed through TGlob.encryptPassword with 8, and
		// encrypted="true" is set so the next read sends it back through TGlob.decryptPassword.
		aNode.appendChild(document.createTextNode(TGlob.encryptPassword(aConfig.getSslCertificatePassword(), 8) + ""));
		((Element) aNode).setAttribute("encrypted", "true");
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sslCertKeystoreType");
		aNode.appendChild(document.createTextNode(aConfig.getSslCertKeystoreType()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("startTLSEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isStartTLSEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("startTLS4ProxyEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isStartTLS4ProxyEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("validateRecipientWithNextHop");
		aNode.appendChild(document.createTextNode(aConfig.isValidateRecipientWithNextHop() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("cd");
		aNode.appendChild(document.createTextNode(aConfig.getCd() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("incorrectPasswordThreshold");
		aNode.appendChild(document.createTextNode(aConfig.getIncorrectPasswordThreshold() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("freeDiskThreshold");
		aNode.appendChild(document.createTextNode(aConfig.getFreeDiskThreshold() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("forgeryAlert");
		aNode.appendChild(document.createTextNode(aConfig.isForgeryAlert() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("greyListingEnabledForProxy");
		aNode.appendChild(document.createTextNode(aConfig.isGreyListingEnabledForProxy() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("greyListingEnabledForStaging");
		aNode.appendChild(document.createTextNode(aConfig.isGreyListingEnabledForStaging() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("office365ExcludedFromGreyListing");
		aNode.appendChild(document.createTextNode(aConfig.isOffice365ExcludedFromGreyListing() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("catchAllRecipient");
		aNode.appendChild(document.createTextNode(aConfig.getCatchAllRecipient()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dmarcRua");
		aNode.appendChild(document.createTextNode(aConfig.getDmarcRua()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dmarcRuf");
		aNode.appendChild(document.createTextNode(aConfig.getDmarcRuf()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dmarcObEmail");
		aNode.appendChild(document.createTextNode(aConfig.getDmarcObEmail()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("dmarcReportingEnabled");
		aNode.appendChild(document.createTextNode(aConfig.isDmarcReportingEnabled() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("obQueueAlert");
		aNode.appendChild(document.createTextNode(aConfig.getObQueueAlert() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		aNode = document.createElement("synRBLAuthKey");
		aNode.appendChild(document.createTextNode(aConfig.getSynRblAuthKey()));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		// The container element is built in full before being attached to the root. With an empty
		// fetcher list, it is still written, with no children and no inner padding.
		aNode = document.createElement("popFetchers");
		List<PopFetcherHolder> holders = aConfig.getPopFetchList();
		for (int i = 0; i < holders.size(); i++) {
			Node aFetcherNode = document.createElement("popFetcher");
			// retVal && short-circuits: once retVal is false, savePopFetcher is skipped, but the
			// empty popFetcher element is still appended. Since savePopFetcher always returns
			// true, every holder is filled today.
			retVal = retVal
					&& savePopFetcher(holders.get(i), aFetcherNode);
			aNode.appendChild(extraPadding(2));
			aNode.appendChild(aFetcherNode);
			// The padding after each fetcher is level 2, except after the last one, where level 1
			// lines up the closing popFetchers tag. Example with two holders: pad 2, fetcher 0,
			// pad 2, pad 2, fetcher 1, pad 1.
			aNode.appendChild(extraPadding(i == holders.size() - 1 ? 1 : 2));
		}
		// Placed after the loop so the padding still precedes the popFetchers element in the
		// root's child order.
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);

		rootNode.appendChild(extraPadding(1));
		// This explanatory comment is written into the file on every save, just before the
		// DbUsedForPersistence element. readXeamsConfig reads that flag in the strict true style.
		rootNode
				.appendChild(document
						.createComment("If DbUsedForPersistence is set to true, a relational database will be used to store rules rather than an XML file. You must specify jdbcClassName, dbURL, dbUserId & dbPassword that will specify necessary connection parameters"));
		aNode = document.createElement("DbUsedForPersistence");
		aNode.appendChild(document.createTextNode(aConfig.isDbUsedForPersistence() + ""));
		rootNode.appendChild(extraPadding(1));
		rootNode.appendChild(aNode);
		// Level 0 padding after the last child puts the closing AppConfiguration tag at the left
		// margin.
		rootNode.appendChild(extraPadding(0));

		// Written to the same path the reader checks. The returned value reflects only the fetcher
		// loop, not this write.
		saveDocument(CONFIG_FILE_NAME);
		return retVal;
	}
}
