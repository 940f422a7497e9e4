/*
 * Reads and writes the server's AppConfig as one XML file whose path is fixed when the class is
 * initialised. load parses the file into the inherited document and copies each element's text
 * into an AppConfig setter, with a fallback value for each field. It decrypts the LDAP and
 * certificate passwords when their marker attribute matches, rebuilds the POP fetch list, and
 * settles the repository mode and archive days last. save drops any parsed tree and builds a new
 * one in the same inherited document field. Each setting becomes a padded child of a single root,
 * the same two passwords are encrypted, each POP fetcher becomes a nested element, and the tree is
 * written back to the same path. Repository detection relies on the ports load has already
 * applied, so the order of the reads in load matters.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocumentHelper;
import com.velronia.xeams.bean.PopFetcherHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.MailboxStore;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * Relies on XmlDocumentHelper for the DOM held in the inherited document field and for lookups,
 * padding and file output. Apart from that inherited tree, the only state declared here is the
 * static path, so instances differ only in the document they currently hold.
 */
public class ServerConfigStore extends XmlDocumentHelper {
	
	/**
	 * Static final, so the suffix is joined to whatever AppConfig.getConfigPath() returns when
	 * this class is initialised. A later change to that path is not seen by load, save or
	 * getConfigFile, which all share this one string.
	 */
	private static final String configFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	
	/**
	 * Decides whether the repository is independent (1) or shared (0). It is independent only
	 * when the data directory does not exist and no POP3/IMAP port is enabled.
	 * 
	 * @param config The object that needs to be updated
	 */
	private void detectIndependentRepository(AppConfig config) {
		
		// Only the directory's existence is tested. A directory that exists but is empty still
		// counts as present and forces the shared result.
		File folder = new File(MailboxStore.getDataDirectory());
		// A port counts as in use only when it is positive, so 0 and -1 both mean off. With load's
		// fallback values of 143, 993, 110 and 995 this is already true. All four must be set to
		// zero or below in the file for it to become false.
		boolean received = config.getPop3Port() > 0 || config.getPop3SSLPort() > 0 || config.getImapPort() > 0 || config.getImapSSLPort() > 0;
		
		// Worked cases: directory missing and all four ports 0 gives 1; directory missing but IMAP
		// on 143 gives 0; directory present with every port 0 also gives 0. Only the repository
		// field of config is written here.
		config.setIndependentRepository((folder.exists() || received) ? 0 : 1);
		
	}
	
	/**
	 * Each value is looked up relative to the given fetcher element rather than the document root,
	 * so sibling fetchers with the same child names do not mix. The two integer fields pass 0 as
	 * their fallback argument.
	 */
	private void readPopFetcher(PopFetcherHolder holder, Node item) {
		holder.setPopFetchPopServer(getEmbeddedNodeValue(item, ""));
		holder.setPopFetchPwd(getEmbeddedNodeValue(item, ""));
		holder.setPopFetchRecipient(getEmbeddedNodeValue(item, ""));
		holder.setPopFetchUser(getEmbeddedNodeValue(item, ""));
		holder.setPopFetchCount(getEmbeddedNodeValueInt(item, "",0));
		holder.setPopSecurity(getEmbeddedNodeValueInt(item, "",0));
	}
	
	/**
	 * Appends the holder's six values as children of root, each preceded by a level-3 padding
	 * node, so a fetcher's fields sit one level deeper than the top-level settings. The order
	 * written here differs from readPopFetcher's order, because that method fetches each field
	 * with its own lookup under the element instead of walking the children in sequence.
	 */
	private boolean writePopFetcher(PopFetcherHolder holder, Node root) {
		Element count = document.createElement("");
		// String concatenation gives the integer's decimal text, for example 25 becomes "25",
		// which readPopFetcher reads back through getEmbeddedNodeValueInt.
		count.appendChild(document.createTextNode(holder.getPopFetchCount() + ""));
		root.appendChild(extraPadding(3));
		root.appendChild(count);
		
		Element popServer = document.createElement("");
		popServer.appendChild(document.createTextNode(holder.getPopFetchPopServer()));
		root.appendChild(extraPadding(3));
		root.appendChild(popServer);

		Element popSecurity = document.createElement("");
		// The security level is an int and is written the same way as the count; both round-trip
		// with 0 as their fallback on reading.
		popSecurity.appendChild(document.createTextNode(holder.getPopSecurity() + ""));
		root.appendChild(extraPadding(3));
		root.appendChild(popSecurity);

		Element popPassword = document.createElement("");
		popPassword.appendChild(document.createTextNode(holder.getPopFetchPwd()));
		root.appendChild(extraPadding(3));
		root.appendChild(popPassword);
		
		Element popRecipientEmail = document.createElement("");
		popRecipientEmail.appendChild(document.createTextNode(holder.getPopFetchRecipient()));
		root.appendChild(extraPadding(3));
		root.appendChild(popRecipientEmail);
		
		Element popUser = document.createElement("");
		// Concatenating with "" turns a null user into the four-character text null rather than
		// passing null to createTextNode; the other string fields in this method are handed over
		// unchanged.
		popUser.appendChild(document.createTextNode("" + holder.getPopFetchUser()));
		root.appendChild(extraPadding(3));
		root.appendChild(popUser);
		
		// The trailing level-2 pad matches the level-2 pad that save puts in front of each fetcher
		// element, closing this element's block of children.
		root.appendChild(extraPadding(2));
		
		// Every path returns true, so this method never turns save's accumulated result false.
		return true;
	}
	
	/**
	 * Creates a new File on each call from the static path and does not check that it exists; load
	 * does that check itself before parsing.
	 */
	public File getConfigFile() {
		return new File(configFilePath);
	}

	/**
	 * Fills the caller's AppConfig in place and returns false in three cases: the file is missing,
	 * readConfigFile fails, or any Throwable escapes while values are copied. In the last case the
	 * setters that already ran keep their new values, so a false return can leave the object
	 * partly loaded.
	 */
	public boolean load(AppConfig oldConfig) {
		
		// Checked before parsing, so a first start with no file returns false without touching
		// oldConfig or the inherited document.
		if (!(new File(configFilePath)).exists()) {
			return false;
		}
		
		// readConfigFile fills the inherited document that every lookup below searches. When it
		// reports failure, nothing is copied into oldConfig.
		if (!readConfigFile(configFilePath)) {
			return false;
		}
		
		// A single try covers the whole field list. An exception in any lookup or setter skips all
		// later fields, including the POP fetch list and archive days handled at the end.
		try {
			// String fields go straight from the element's text into the setter. Integer reads
			// pass a second argument that is used when the element yields no number.
			oldConfig.setDbUrl(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setJdbcClassName(getEmbeddedNodeValue(StringDecoder.decode("")));
			// Fallbacks: 300 for maximum connections and 0 for the report score limit.
			oldConfig.setMaxConnections(getEmbeddedNodeValueInt(StringDecoder.decode(""), 300));
			oldConfig.setMaxScoreForReports(getEmbeddedNodeValueInt(StringDecoder.decode(""),0));
			oldConfig.setPassword(getEmbeddedNodeValue(StringDecoder.decode("")));
			// Fallbacks: 4949 for the server port and 5272 for the first web server port; the
			// second and secure web ports fall back to 0.
			oldConfig.setPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 4949));
			oldConfig.setWebServerPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5272));
			oldConfig.setWebServerPort2(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			oldConfig.setSecureWebServerPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			oldConfig.setUserId(getEmbeddedNodeValue(StringDecoder.decode("")));
			// The pattern value.equals(constant) makes a flag true only for an exact,
			// case-sensitive match with that constant; any other text, including a different
			// casing, leaves it false.
			oldConfig.setDbUsedForPersistence (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setSmtpHost(getEmbeddedNodeValue(""));
			oldConfig.setSmtpUser(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setSmtpProxyBindIP(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setSmtpPassword(getEmbeddedNodeValue(StringDecoder.decode("")));
			// The SMTP authentication flag is the one boolean in load compared with
			// equalsIgnoreCase, so a match with different casing also turns it on.
			oldConfig.setSmtpAuthRequired(getEmbeddedNodeValue(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
			oldConfig.setVmParams(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setSpamLearner(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setPreferredUrl(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// A blank JVM parameter string only prints a notice to standard output. The blank
			// value stays in oldConfig and loading continues.
			if (oldConfig.getVmParams() == null || oldConfig.getVmParams().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
			
			// Read as a long and narrowed to int by the cast, which keeps the low 32 bits. For
			// example, 5 stays 5, while 4294967297 (2^32 + 1) becomes 1. The fallback is 1.
			oldConfig.setSyncTasksForCM((int)getEmbeddedNodeValueLong(StringDecoder.decode(""), 1));
			
			// Fallbacks: 14 auto-login days, a bitmap of 0 read as a long, and a CSRF setting held
			// as an int rather than a boolean.
			oldConfig.setAutoLoginDays(getEmbeddedNodeValueInt(StringDecoder.decode(""), 14));
			oldConfig.setModifiedFlagsBitmap(getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
			oldConfig.setCsrfFilteringDisabled(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			oldConfig.setReplaceExistingLocalUserWhenAddingAdUser(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setOffice365ExcludedFromGreyListing(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// The fallback -1 has all 32 bits set in two's complement.
			oldConfig.setSlaveReloadBitmap(getEmbeddedNodeValueInt(StringDecoder.decode(""),-1));

			oldConfig.setAutoSyncAssociatedEmailsFromAD(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));

			oldConfig.setFlipBypassListToInclusion(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setDrvEnabledOnPort2525ForExchange(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setRestrictFilteringToLocalUsers(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setHoneyPot(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setInHouse(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setSmtpProxyServerEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// SMTP proxy settings: the first proxy port and the target port fall back to 25, the
			// standard SMTP port; the second proxy port falls back to -1.
			oldConfig.setProxySmtpPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 25));
			oldConfig.setProxySmtpPort2(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			oldConfig.setTargetSmtpHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setTargetSmtpPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 25));
			// The two-argument lookup passes a fallback text as its second argument. The flag then
			// comes from comparing whichever text is returned with the constant, so the fallback
			// chosen decides the flag's value when the element yields nothing.
			oldConfig.setSmtpProxyIsAsync(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// Retry count falls back to 60 and retry interval to 30. save writes the interval
			// before the count, which does not matter because each is read by its own lookup.
			oldConfig.setSmtpRetryCount(getEmbeddedNodeValueInt(StringDecoder.decode(""), 60));
			oldConfig.setSmtpRetryInterval(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			oldConfig.setAllowTempEmailsWithPlusSign(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setPerUserBayesian(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setAdminEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setStatusEmailNotification(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setDnsServer(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setChallengeResponseEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setChallengeResponseEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// Fallbacks: 300 for the challenge-response threshold, 30 for the proxy NOOP interval
			// and 0 for the last feature build.
			oldConfig.setChallengeResponseThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 300));
			oldConfig.setProxyNoopInterval(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			oldConfig.setLastBuildForNewFeatureConfig(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			oldConfig.setJvmPath(getEmbeddedNodeValue(StringDecoder.decode("")));
			// As with the JVM parameters, a blank JVM path only prints a notice and does not stop
			// the load or replace the value.
			if (oldConfig.getJvmPath() == null || oldConfig.getJvmPath().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
			// Fallbacks: 400 for the junk repository threshold and -1 for donate.
			oldConfig.setJunkRepositoryThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 400));
			oldConfig.setDonate(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			oldConfig.setDonationEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setVerifyWithExchange(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setLdapLookupRequired(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setLdapIntegratedUser(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setLdapUseInSmtpRcptTo(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// save writes this element only when the flag is true, so a false flag is stored by
			// leaving the element out of the file.
			oldConfig.setAdminPwdGenerated(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// The raw text is read first and is replaced only when the marker check below passes.
			// Text without the marker attribute is therefore stored exactly as found.
			String encryptedPwd = getEmbeddedNodeValue("");
			Node encryptedNode;
			// The element itself is located with depth argument 2 so its attribute can be
			// examined. When no element is returned, the text read above is used as it is.
			if ((encryptedNode = goDeepAndGetElementNode("", 2)) != null) {
				StringBuffer encrypted = new StringBuffer();
				// getAttributeValue reports through its boolean whether it found the attribute,
				// and places the attribute's text in the StringBuffer. A missing attribute and a
				// non-matching value both skip decryption.
				if (getAttributeValue(encryptedNode, StringDecoder.decode(""), encrypted)) {
					// Decryption uses the same argument 8 that save passes to
					// TGlob.encryptPassword when writing this element. save also sets an attribute
					// on that element unconditionally.
					if (encrypted.toString().equals(StringDecoder.decode("")))
						encryptedPwd = TGlob.decryptPassword(encryptedPwd, 8);
				}
			}
			oldConfig.setEncryptedLdapPwd(encryptedPwd);

			oldConfig.setIsExchange55(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setLdapUser(getEmbeddedNodeValue(""));
			oldConfig.setLdapRootName(getEmbeddedNodeValue(""));
			oldConfig.setLdapServerHost(getEmbeddedNodeValue(""));
			oldConfig.setLdapBaseDN(getEmbeddedNodeValue(""));
			// The LDAP score falls back to 500. The LDAP user, root name, host and base DN above
			// use plain string reads.
			oldConfig.setLdapScore(getEmbeddedNodeValueInt(StringDecoder.decode(""), 500));
			oldConfig.setNtServiceCommand(getEmbeddedNodeValue(StringDecoder.decode("")));
			// A blank service command only prints a notice, like the JVM checks above.
			if (oldConfig.getNtServiceCommand() == null || oldConfig.getNtServiceCommand().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
			oldConfig.setReadNewsId(getEmbeddedNodeValue(StringDecoder.decode("")));
			// The read receipt subject uses the fallback form of the lookup. save writes it as a
			// CDATA section rather than a text node.
			oldConfig.setReadReceiptSubject(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			oldConfig.setSmtpSignature(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setSmtpHeloCommand(getEmbeddedNodeValue(StringDecoder.decode("")));
			// A negated comparison: these flags are true for any text other than the compared
			// value, which is the reverse of the equals pattern used by most booleans here. save
			// writes them as true or false.
			oldConfig.setAllowSmtpAuthOnPrimary(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			oldConfig.setAllowSmtpAuthOnSecondary(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setMultiDomain (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setSendSMTPErrorWhenQuarantined (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));			
			
			oldConfig.setIncludeRecipientInLiveUpdate(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
						
			oldConfig.setEmailLogFileName(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setSubmitPhishing (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// Console logging follows the same negated comparison, so any text other than the
			// compared value switches it on.
			oldConfig.setLogConsoleStatements(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setAutoUpdateEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setAutoUpdateNotificationEnabled(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			oldConfig.setSendAutoUpdateNotification(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setAllowRemoteRestart(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setPopFetchEnabled (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// The POP fetch interval falls back to 15. The fetcher entries themselves are loaded
			// separately near the end, inside their own try.
			oldConfig.setPopFetchInterval(getEmbeddedNodeValueInt(StringDecoder.decode(""), 15));
						
			oldConfig.setRewriteEmailBeforeSending (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setReplaceNullsWithSpaceBeforeParsing(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));

			oldConfig.setForgeryAlert(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			oldConfig.setHttpProxyEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// HTTP proxy port falls back to 0. Host, user id and password are plain string reads,
			// and save writes them back as plain text nodes.
			oldConfig.setHttpProxyPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			oldConfig.setHttpProxyHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setHttpProxyUid(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setHttpProxyPwd(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setStagingServerEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setValidateRecipientWithNextHop(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// Twenty records per page is the fallback. Compact view uses the negated comparison.
			oldConfig.setViewMessageRecPerPage(getEmbeddedNodeValueInt(StringDecoder.decode(""), 20));
			oldConfig.setCompactView(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setArchiveGood(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setArchivePossible(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setArchiveSpam(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setGoodSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setPossibleSpamSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setSpamSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setSmtpErrorMessage(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setReportersEmailAddress(getEmbeddedNodeValue(StringDecoder.decode("")));
			String name;
			// A null or empty reading is replaced by the fallback literal before the setter is
			// called. A string literal is never null, so the reporter's name is never set to null.
			if ((name = getEmbeddedNodeValue(StringDecoder.decode(""))) == null || name.isEmpty()) 
				name = "";
			oldConfig.setReportersName(name);
			
			oldConfig.setCpuMonitorPath(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setMasterReportRecipient(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			oldConfig.setRmiBindingHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			// RMI ports fall back to 7861, 7862 and 7863. The binding host is a plain string read.
			oldConfig.setRmiLookupPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7861));
			oldConfig.setRmiMasterPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7862));
			oldConfig.setRmiSlavePort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7863));
			
			oldConfig.setClusteringEnabledOld(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setClusterMasterOld(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// Restart hours, cache trim percent and socket linger time all fall back to 0.
			oldConfig.setRestartAfterXHours(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			oldConfig.setWatchdogEnabled (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setAsychProcessingForStaging (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setAutoTrimCachePercent(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			oldConfig.setSocketLingerTime(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			// save writes this element only when the flag is true, so the flag round-trips through
			// the element's presence or absence.
			oldConfig.setChore(getEmbeddedNodeValue(StringDecoder.decode(""))
					.equals(StringDecoder.decode("")));
			
			// This flag follows the same rule: save writes it only when true.
			oldConfig.setDheeth(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setStagingNDREnabled (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			// The NDR email and the SynaMan host pass a fallback to the lookup. save writes both
			// through "" concatenation, so a null value becomes the text null.
			oldConfig.setStagingNDREmail (getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			oldConfig.setSynaManHost(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			oldConfig.setManualReportSender(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")));
			
			oldConfig.setNDRIncludeBodyEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setNdrOnlyForOutboundEmails(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));

			oldConfig.setSkipInitialMessageCache(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			oldConfig.setMachineDomainName(getEmbeddedNodeValue(StringDecoder.decode("")));
			oldConfig.setAdditionalLdapObjects(getEmbeddedNodeValue(StringDecoder.decode("")));

			// Sender history limit falls back to 30 and minimum count to 5.
			oldConfig.setSenderHistoryLimit(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			oldConfig.setSenderHistoryMinCount(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5));
			
			// The fallback Integer.MAX_VALUE, 2147483647 or 0x7FFFFFFF, has every bit set except
			// the sign bit.
			oldConfig.setLoggingConfiguration(getEmbeddedNodeValueInt(StringDecoder.decode(""), Integer.MAX_VALUE));
			
			// Maximum recipients per connection falls back to 100.
			oldConfig.setMaxRecipientsPerConnection(getEmbeddedNodeValueInt(StringDecoder.decode(""), 100));
			
			oldConfig.setAllowEmailAssociationByUsers(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			// The fallback 20971520 equals 20 × 1024 × 1024.
			oldConfig.setMaxEmailSize(getEmbeddedNodeValueInt("", 20971520));
			
			oldConfig.setRetainOlderReportsInMemory(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setSharedBayesian (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));

			oldConfig.setDisplayRawCodeInViewMessage(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));

			oldConfig.setAppendNdrHeader (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			oldConfig.setClamAVHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			// The clamd port falls back to 3310, the usual clamd port. The ClamAV host is a plain
			// string read.
			oldConfig.setClamdPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 3310));
			
			// Retention fallbacks: -1 for good messages, 30 days each for junk and possible junk,
			// and 3 days for display without search.
			oldConfig.setNumDaysToHoldGoodMessages (getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			oldConfig.setNumDaysToHoldJunkMessages (getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			oldConfig.setNumDaysToHoldPossibleJunk (getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			oldConfig.setNumDaysToDisplayMessagesWithoutSearch (getEmbeddedNodeValueInt(StringDecoder.decode(""), 3));

			// The standard IMAP (143), IMAPS (993), POP3 (110) and POP3S (995) ports are the
			// fallbacks. They must be applied before repository detection near the end, which
			// reads all four.
			oldConfig.setImapPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 143));
			oldConfig.setImapSSLPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 993));
			
			oldConfig.setPop3Port(getEmbeddedNodeValueInt(StringDecoder.decode(""), 110));
			oldConfig.setPop3SSLPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 995));

			oldConfig.setSaveProcessingEmails(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			// Server type falls back to 1. The flag for rejecting emails to invalid users uses the
			// equals pattern.
			oldConfig.setServerType(getEmbeddedNodeValueInt(StringDecoder.decode(""), 1));
			oldConfig.setRejectEmailsForInvalidUsers(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			oldConfig.setInitialSetupDone(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));

					// The serial number is a plain string read and is written back unchanged by
					// save.
					oldConfig.setSerialNumber(getEmbeddedNodeValue(StringDecoder.decode("")));
					
					// The restore-question flag uses the fallback lookup form, like the other
					// booleans compared against a constant with a second argument.
					oldConfig.setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
					oldConfig.setDisplayPlainMessagesForUserMarkings (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
					
					oldConfig.setAutoFixUserRepository (!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));

					oldConfig.setXeamsAdEnabled (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					oldConfig.setLastAskedForXeamsAd (getEmbeddedNodeValue(StringDecoder.decode("")));
					
					oldConfig.setIncludePossibleSpamInDailyReport(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					oldConfig.setLoginCreationDisabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					// The authenticated-user message threshold falls back to 50.
					oldConfig.setAuthUserMessageThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 50));
					
					oldConfig.setSslCertificateFileName(getEmbeddedNodeValue(StringDecoder.decode("")));
					oldConfig.setWatchDogServiceReportKey(getEmbeddedNodeValue(StringDecoder.decode("")));
					oldConfig.setWatchDogServiceNotificationEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
					oldConfig.setWatchDogServiceFqdn(getEmbeddedNodeValue(StringDecoder.decode("")));
					// The watchdog last-update value is read as a long with fallback 0. The config
					// flags on the next line are also a long read.
					oldConfig.setWatchdogServiceLastUpdate(getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
					oldConfig.setConfigFlags(getEmbeddedNodeValueLong("", 0));
					// The certificate password follows the same scheme as the LDAP password: raw
					// text first, then TGlob.decryptPassword with 8 only when the element is found
					// at depth 2 and its attribute matches.
					String pwd = getEmbeddedNodeValue(StringDecoder.decode(""));
					Node node;
					if ((node = goDeepAndGetElementNode(StringDecoder.decode(""), 2)) != null) {
						StringBuffer encrypted = new StringBuffer();
						if (getAttributeValue(node, StringDecoder.decode(""), encrypted)) {
							if (encrypted.toString().equals(StringDecoder.decode("")))
								pwd = TGlob.decryptPassword(pwd, 8);
						}
					}
					// Receives decrypted text in the marked case and the raw text otherwise.
					oldConfig.setSslCertificatePassword(pwd);
					
					oldConfig.setSslCertKeystoreType(getEmbeddedNodeValue(StringDecoder.decode("")));
					
					oldConfig.setStartTLSEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					oldConfig.setStartTLS4ProxyEnabled (getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					// Fallbacks: 5 for the incorrect password threshold and 100 for the free disk
					// threshold.
					oldConfig.setIncorrectPasswordThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5));
					oldConfig.setFreeDiskThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 100));
					oldConfig.setGreyListingEnabledForProxy(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					oldConfig.setGreyListingEnabledForStaging(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					oldConfig.setEnableAdWithSmtpProxy(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					oldConfig.setCatchAllRecipient(getEmbeddedNodeValue(StringDecoder.decode("")));
					
					// The three DMARC address fields use the fallback lookup form. Their enabling
					// flag below uses the equals pattern.
					oldConfig.setDmarcRua(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
					oldConfig.setDmarcRuf(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
					oldConfig.setDmarcObEmail(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
					
					oldConfig.setDmarcReportingEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
					
					// Three long values with fallback 0. save writes each one back using the same
					// concatenation to decimal text.
					oldConfig.setCd (getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
					oldConfig.setLad (getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
					oldConfig.setUced (getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
					
					// Outbound queue alert falls back to 50 and the second queue alert to 0.
					oldConfig.setObQueueAlert (getEmbeddedNodeValueInt(StringDecoder.decode(""), 50));
					oldConfig.setPrQueueAlert (getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
					
					oldConfig.setSynRblAuthKey(getEmbeddedNodeValue(StringDecoder.decode("")));
					
					// Read with fallback 0. Any positive number stored in the file is taken as it
					// is, so detection runs only for 0 or a negative value.
					int independentRepository = getEmbeddedNodeValueInt(StringDecoder.decode(""), 0);
		
					// Example: a stored 1 is kept as 1, while 0 or a missing element triggers
					// detection. Detection yields 0 or 1, and save writes that result, so a
					// detected 0 leads to detection again on the next load while a detected 1 is
					// kept from then on.
					if (independentRepository > 0) {
						oldConfig.setIndependentRepository(independentRepository);
					} else {
						// Not stored yet: detect it
						try {
							// Runs after the four mail ports have been set from this file, so it
							// tests the ports just loaded rather than earlier values. If it
							// throws, the repository field keeps whatever value oldConfig already
							// held.
							detectIndependentRepository(oldConfig);
						} catch (Throwable e) {
							// detection failures are ignored
						}
					}
					
					try {
						// A separate try, so a faulty fetcher entry cannot abort the load through
						// the outer catch and lose the archive days read next. A failure partway
						// through can still leave some holders added.
						loadPopFetchers(oldConfig);
					} catch (Throwable e) {
						// POP fetch failures do not stop loading
					}

					// Read as text instead of through getEmbeddedNodeValueInt, so a null value and
					// a failed parse can share the fallback of 10.
					String strDays = getEmbeddedNodeValue(StringDecoder.decode(""));
					
					// Convert the days into an integer
					try {
						// Examples: "7" gives 7 and null gives 10. "7 days" and " 7" throw
						// NumberFormatException, because parseInt does not trim, and also fall
						// back to 10. "-3" parses to -3 and is stored without a range check.
						oldConfig.setArchiveAfter(strDays == null ? 10 : Integer.parseInt(strDays));
					} catch (NumberFormatException e) {
						oldConfig.setArchiveAfter(10);
					}
					
			
		} catch (Throwable t) {
			// The stack trace goes to standard error. The caller sees only the false result, with
			// oldConfig possibly partly updated.
			t.printStackTrace();
			return false;
		}
		
		return true;
		
	}

	/**
	 * Builds a complete new XML tree from oldConfig and writes it to the static path. The returned
	 * flag comes from the POP fetcher loop alone; nothing from the earlier loaded document
	 * survives.
	 */
	public boolean save(AppConfig oldConfig) {
		boolean result = true;
		
		// Replaces any tree left by an earlier load, so only values held in oldConfig reach the
		// file and elements this method does not write are dropped.
		document = createNewDocument();
		// A single root element. Every setting below becomes a direct child preceded by
		// extraPadding(1), except the fetcher entries, which nest one and two levels deeper.
		Node root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);
		
		// DB URL
		Element dbUrl = document.createElement(StringDecoder.decode(""));
		// Each setting follows the same four steps: create the element, give it a text child,
		// append a level-1 pad, then append the element. Copy this sequence when adding a field,
		// and add the matching read to load.
		dbUrl.appendChild(document.createTextNode(oldConfig.getDbUrl()));
		root.appendChild(extraPadding(1));
		root.appendChild(dbUrl);
		
		// DB Driver
		Element dbDriver = document.createElement(StringDecoder.decode(""));
		dbDriver.appendChild(document.createTextNode(oldConfig.getJdbcClassName()));
		root.appendChild(extraPadding(1));
		root.appendChild(dbDriver);
		
		// A comment node placed between the driver and maximum connections elements. It holds no
		// setting, and load never looks it up.
		root.appendChild(document.createComment(StringDecoder.decode("")));
		// Max Connections
		Element maxConnections = document.createElement(StringDecoder.decode(""));
		// Concatenating an int with "" gives decimal text such as "300", which
		// getEmbeddedNodeValueInt reads back on load.
		maxConnections.appendChild(document.createTextNode("" + oldConfig.getMaxConnections()));
		root.appendChild(extraPadding(1));
		root.appendChild(maxConnections);
		
		// Password
		Element dbPassword = document.createElement(StringDecoder.decode(""));
		dbPassword.appendChild(document.createTextNode(oldConfig.getPassword()));
		root.appendChild(extraPadding(1));
		root.appendChild(dbPassword);
		
		// Server Port
		Element port = document.createElement(StringDecoder.decode(""));
		port.appendChild(document.createTextNode("" + oldConfig.getPort()));
		root.appendChild(extraPadding(1));
		root.appendChild(port);
		
		// Webserver Port
		Element webServerPort = document.createElement(StringDecoder.decode(""));
		webServerPort.appendChild(document.createTextNode("" + oldConfig.getWebServerPort()));
		root.appendChild(extraPadding(1));
		root.appendChild(webServerPort);
		
		Element webServerPort2 = document.createElement(StringDecoder.decode(""));
		webServerPort2.appendChild(document.createTextNode("" + oldConfig.getWebServerPort2()));
		root.appendChild(extraPadding(1));
		root.appendChild(webServerPort2);
		
		Element secureWebServerPort = document.createElement(StringDecoder.decode(""));
		secureWebServerPort.appendChild(document.createTextNode("" + oldConfig.getSecureWebServerPort()));
		root.appendChild(extraPadding(1));
		root.appendChild(secureWebServerPort);
		
		// DB user
		Element dbUser = document.createElement(StringDecoder.decode(""));
		dbUser.appendChild(document.createTextNode(oldConfig.getUserId()));
		root.appendChild(extraPadding(1));
		root.appendChild(dbUser);
		
		Element syncTasksForCM = document.createElement(StringDecoder.decode(""));
		// Written as an int. load reads it back as a long and casts, so any value written here
		// survives the round trip unchanged.
		syncTasksForCM.appendChild(document.createTextNode("" + oldConfig.getSyncTasksForCM()));
		root.appendChild(extraPadding(1));
		root.appendChild(syncTasksForCM);
		
		Element smtpHost = document.createElement("");
		smtpHost.appendChild(document.createTextNode(oldConfig.getSmtpHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpHost);
		
		Element smtpUser = document.createElement(StringDecoder.decode(""));
		smtpUser.appendChild(document.createTextNode(oldConfig.getSmtpUser()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpUser);
		
		Element smtpBindingIP = document.createElement(StringDecoder.decode(""));
		smtpBindingIP.appendChild(document.createTextNode(oldConfig.getSmtpProxyBindIP()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpBindingIP);		
		
		Element smtpPassword = document.createElement(StringDecoder.decode(""));
		smtpPassword.appendChild(document.createTextNode(oldConfig.getSmtpPassword()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpPassword);
		
		Element smtpAuthOnPrimary = document.createElement(StringDecoder.decode(""));
		// Booleans are written as the text true or false through concatenation. load turns them
		// back either by comparing with a constant or by the negated comparison, depending on the
		// field.
		smtpAuthOnPrimary.appendChild(document.createTextNode(oldConfig.isAllowSmtpAuthOnPrimary() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpAuthOnPrimary);

		Element smtpAuthOnSecondary = document.createElement(StringDecoder.decode(""));
		smtpAuthOnSecondary.appendChild(document.createTextNode(oldConfig.isAllowSmtpAuthOnSecondary() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpAuthOnSecondary);
		
		Element smtpAuthRequired = document.createElement(StringDecoder.decode(""));
		smtpAuthRequired.appendChild(document.createTextNode(oldConfig.isSmtpAuthRequired() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpAuthRequired);
		
		Element vmParams = document.createElement(StringDecoder.decode(""));
		vmParams.appendChild(document.createTextNode(oldConfig.getVmParams()));
		root.appendChild(extraPadding(1));
		root.appendChild(vmParams);
		
		Element archiveAfter = document.createElement(StringDecoder.decode(""));
		// Archive days are written as an int. load reads this text back with Integer.parseInt and
		// falls back to 10 on null or unparsable text.
		archiveAfter.appendChild(document.createTextNode(oldConfig.getArchiveAfter() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(archiveAfter);
		
		Element smtpQueue = document.createElement(StringDecoder.decode(""));
		smtpQueue.appendChild(document.createTextNode(oldConfig.isSmtpProxyServerEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpQueue);
		
		// SMTP port
		Element proxySmtpPort = document.createElement(StringDecoder.decode(""));
		// The proxy ports are written as ints. A second proxy port of -1 is written as "-1" and
		// reloads as -1.
		proxySmtpPort.appendChild(document.createTextNode(oldConfig.getProxySmtpPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(proxySmtpPort);
		
		
		// SMTP port2
		Element proxySmtpPort2 = document.createElement(StringDecoder.decode(""));
		proxySmtpPort2.appendChild(document.createTextNode(oldConfig.getProxySmtpPort2() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(proxySmtpPort2);
		
		// Target Host
		Element targetSmtpHost = document.createElement(StringDecoder.decode(""));
		targetSmtpHost.appendChild(document.createTextNode(oldConfig.getTargetSmtpHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(targetSmtpHost);
		
		// Target Port
		Element targetSmtpPort = document.createElement(StringDecoder.decode(""));
		targetSmtpPort.appendChild(document.createTextNode(oldConfig.getTargetSmtpPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(targetSmtpPort);
		
		
		// SMTP Proxy is Async or not?
		Element smtpProxyIsAsync = document.createElement(StringDecoder.decode(""));
		smtpProxyIsAsync.appendChild(document.createTextNode(oldConfig.isSmtpProxyIsAsync() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpProxyIsAsync);
		
		Element enableAdWithSmtpProxy = document.createElement(StringDecoder.decode(""));
		enableAdWithSmtpProxy.appendChild(document.createTextNode(oldConfig.isEnableAdWithSmtpProxy() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(enableAdWithSmtpProxy);
		
		Element drvEnabledForPort2525 = document.createElement(StringDecoder.decode(""));
		drvEnabledForPort2525.appendChild(document.createTextNode(oldConfig.isDrvEnabledOnPort2525ForExchange() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(drvEnabledForPort2525);
		
		Element adminEmail = document.createElement(StringDecoder.decode(""));
		adminEmail.appendChild(document.createTextNode(oldConfig.getAdminEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(adminEmail);
		
		Element multiDomain = document.createElement(StringDecoder.decode(""));
		multiDomain.appendChild(document.createTextNode(oldConfig.isMultiDomain() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(multiDomain);
		
		Element sendSMTPErrorWhenQuarantined = document.createElement(StringDecoder.decode(""));
		sendSMTPErrorWhenQuarantined.appendChild(document.createTextNode(oldConfig.isSendSMTPErrorWhenQuarantined() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(sendSMTPErrorWhenQuarantined);
		
		Element jvmPath = document.createElement(StringDecoder.decode(""));
		jvmPath.appendChild(document.createTextNode(oldConfig.getJvmPath()));
		root.appendChild(extraPadding(1));
		root.appendChild(jvmPath);
		
		Element modifiedFlagsBitmap = document.createElement(StringDecoder.decode(""));
		// The modified-flags bitmap is a long, so concatenation can produce values beyond the int
		// range; load reads it with getEmbeddedNodeValueLong.
		modifiedFlagsBitmap.appendChild(document.createTextNode(oldConfig.getModifiedFlagsBitmap() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(modifiedFlagsBitmap);
		
		Element spamLearner = document.createElement(StringDecoder.decode(""));
		spamLearner.appendChild(document.createTextNode(oldConfig.getSpamLearner()));
		root.appendChild(extraPadding(1));
		root.appendChild(spamLearner);
	
		Element preferredUrl = document.createElement(StringDecoder.decode(""));
		preferredUrl.appendChild(document.createTextNode(oldConfig.getPreferredUrl()));
		root.appendChild(extraPadding(1));
		root.appendChild(preferredUrl);
	
		Element restrictFilteringToLocalUsers = document.createElement(StringDecoder.decode(""));
		restrictFilteringToLocalUsers.appendChild(document.createTextNode(oldConfig.isRestrictFilteringToLocalUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(restrictFilteringToLocalUsers);
		
		
		Element statusEmailNotification = document.createElement(StringDecoder.decode(""));
		statusEmailNotification.appendChild(document.createTextNode(oldConfig.isStatusEmailNotification() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(statusEmailNotification);
		
		Element dnsServer = document.createElement(StringDecoder.decode(""));
		dnsServer.appendChild(document.createTextNode(oldConfig.getDnsServer()));
		root.appendChild(extraPadding(1));
		root.appendChild(dnsServer);
		
		Element challengeResponseEmail = document.createElement(StringDecoder.decode(""));
		challengeResponseEmail.appendChild(document.createTextNode(oldConfig.getChallengeResponseEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(challengeResponseEmail);
		
		Element challengeResponseEnabled = document.createElement(StringDecoder.decode(""));
		challengeResponseEnabled.appendChild(document.createTextNode(oldConfig.isChallengeResponseEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(challengeResponseEnabled);
		
		Element challengeResponseThreshold = document.createElement(StringDecoder.decode(""));
		challengeResponseThreshold.appendChild(document.createTextNode(oldConfig.getChallengeResponseThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(challengeResponseThreshold);
		
		Element donationEmail = document.createElement(StringDecoder.decode(""));
		donationEmail.appendChild(document.createTextNode(oldConfig.getDonationEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(donationEmail);
		
		Element donate = document.createElement(StringDecoder.decode(""));
		// donate is written even when it is -1, its load fallback, so the element is present after
		// every save.
		donate.appendChild(document.createTextNode(oldConfig.getDonate() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(donate);
		
		Element proxyNoopInterval = document.createElement(StringDecoder.decode(""));
		proxyNoopInterval.appendChild(document.createTextNode(oldConfig.getProxyNoopInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(proxyNoopInterval);
		
		Element verifyWithExchange = document.createElement(StringDecoder.decode(""));
		verifyWithExchange.appendChild(document.createTextNode(oldConfig.isVerifyWithExchange() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(verifyWithExchange);

		Element lookupRequired = document.createElement(StringDecoder.decode(""));
		lookupRequired.appendChild(document.createTextNode(oldConfig.isLdapLookupRequired() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(lookupRequired);

		Element ldapIntegratedUser = document.createElement(StringDecoder.decode(""));
		ldapIntegratedUser.appendChild(document.createTextNode(oldConfig.isLdapIntegratedUser() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ldapIntegratedUser);

		Element ldapUseInSmtpRcptTo = document.createElement(StringDecoder.decode(""));
		ldapUseInSmtpRcptTo.appendChild(document.createTextNode(oldConfig.isLdapUseInSmtpRcptTo() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ldapUseInSmtpRcptTo);

		Element flipBypassListToInclusion = document.createElement(StringDecoder.decode(""));
		flipBypassListToInclusion.appendChild(document.createTextNode(oldConfig.isFlipBypassListToInclusion() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(flipBypassListToInclusion);
		
		Element allowTempEmailsWithPlusSign = document.createElement(StringDecoder.decode(""));
		allowTempEmailsWithPlusSign.appendChild(document.createTextNode(oldConfig.isAllowTempEmailsWithPlusSign() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(allowTempEmailsWithPlusSign);

		Element slaveReloadBitmap = document.createElement(StringDecoder.decode(""));
		// The slave reload bitmap is written as a signed decimal, so all bits set appears as "-1".
		slaveReloadBitmap.appendChild(document.createTextNode(oldConfig.getSlaveReloadBitmap() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(slaveReloadBitmap);
	
		Element perUserBayesian = document.createElement(StringDecoder.decode(""));
		perUserBayesian.appendChild(document.createTextNode(oldConfig.isPerUserBayesian() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(perUserBayesian);
		
		Element configFlags = document.createElement("");
		// The config flags are a long, written as decimal text and read back as a long.
		configFlags.appendChild(document.createTextNode(oldConfig.getConfigFlags() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(configFlags);

		Element encryptedLdapPwd;
		encryptedLdapPwd = document.createElement("");
		// Encrypted with TGlob.encryptPassword using 8, the same argument load passes to
		// decryptPassword. The attribute set right after this is what load examines before
		// deciding to decrypt.
		encryptedLdapPwd.appendChild(document.createTextNode("" + TGlob.encryptPassword(oldConfig.getEncryptedLdapPwd(), 8)));
		((Element)encryptedLdapPwd).setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		root.appendChild(extraPadding(1));
		root.appendChild(encryptedLdapPwd);
		
		Element ldapUser = document.createElement("");
		ldapUser.appendChild(document.createTextNode(oldConfig.getLdapUser()));
		root.appendChild(extraPadding(1));
		root.appendChild(ldapUser);
		
		Element hostIp = document.createElement("");
		hostIp.appendChild(document.createTextNode(oldConfig.getLdapServerHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(hostIp);
		
		Element domain = document.createElement("");
		domain.appendChild(document.createTextNode(oldConfig.getLdapRootName()));
		root.appendChild(extraPadding(1));
		root.appendChild(domain);
		
		Element baseDN = document.createElement("");
		baseDN.appendChild(document.createTextNode(oldConfig.getLdapBaseDN()));
		root.appendChild(extraPadding(1));
		root.appendChild(baseDN);
		
		// The LDAP score is written as an int. The LDAP user, host, root name and base DN above
		// are plain text nodes.
		Element ldapScore = document.createElement(StringDecoder.decode(""));
		ldapScore.appendChild(document.createTextNode(oldConfig.getLdapScore() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ldapScore);

		Element smtpSignature = document.createElement(StringDecoder.decode(""));
		smtpSignature.appendChild(document.createTextNode(oldConfig.getSmtpSignature()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpSignature);
		
		Element heloCommand = document.createElement(StringDecoder.decode(""));
		heloCommand.appendChild(document.createTextNode(oldConfig.getSmtpHeloCommand()));
		root.appendChild(extraPadding(1));
		root.appendChild(heloCommand);

		Element isExchange55 = document.createElement(StringDecoder.decode(""));
		isExchange55.appendChild(document.createTextNode(oldConfig.isIsExchange55() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(isExchange55);
		
		Element includeRecToLU = document.createElement(StringDecoder.decode(""));
		includeRecToLU.appendChild(document.createTextNode(oldConfig.isIncludeRecipientInLiveUpdate() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(includeRecToLU);
		
		Element ntServiceCommand = document.createElement(StringDecoder.decode(""));
		ntServiceCommand.appendChild(document.createTextNode(oldConfig.getNtServiceCommand()));
		root.appendChild(extraPadding(1));
		root.appendChild(ntServiceCommand);
		
		Element replaceNullsWithSpace = document.createElement(StringDecoder.decode(""));
		replaceNullsWithSpace.appendChild(document.createTextNode(oldConfig.isReplaceNullsWithSpaceBeforeParsing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(replaceNullsWithSpace);
		
		Element emailLogFile = document.createElement(StringDecoder.decode(""));
		emailLogFile.appendChild(document.createTextNode(oldConfig.getEmailLogFileName()));
		root.appendChild(extraPadding(1));
		root.appendChild(emailLogFile);
				
		Element repositoryType = document.createElement(StringDecoder.decode(""));
		// Writes the repository mode whether it came from the file or from detection. The next
		// load keeps it only if it is positive and detects again otherwise.
		repositoryType.appendChild(document.createTextNode(oldConfig.getIndependentRepository() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(repositoryType);
		
		Element junkRepositoryThreshold = document.createElement(StringDecoder.decode(""));
		junkRepositoryThreshold.appendChild(document.createTextNode(oldConfig.getJunkRepositoryThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(junkRepositoryThreshold);
		
		Element synamanHost = document.createElement(StringDecoder.decode(""));
		// Concatenation writes the text null when the host is null. The same applies to the report
		// sender and master recipient below.
		synamanHost.appendChild(document.createTextNode("" + oldConfig.getSynaManHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(synamanHost);
		
		Element manualReportSender = document.createElement(StringDecoder.decode(""));
		manualReportSender.appendChild(document.createTextNode("" + oldConfig.getManualReportSender()));
		root.appendChild(extraPadding(1));
		root.appendChild(manualReportSender);
				
		Element masterReportRecipient = document.createElement(StringDecoder.decode(""));
		masterReportRecipient.appendChild(document.createTextNode("" + oldConfig.getMasterReportRecipient()));
		root.appendChild(extraPadding(1));
		root.appendChild(masterReportRecipient);
		
		// Only written when enabled
		if (oldConfig.isChore()) {
			// Because this element exists only when the flag is true, the text written is always
			// true, and a false flag is recorded by its absence.
			Element chore = document.createElement(StringDecoder.decode(""));
			chore.appendChild(document.createTextNode(oldConfig.isChore() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(chore);
		}

		if (oldConfig.isDheeth()) {
			// This element is also written only when true, matching the equals comparison load
			// uses.
			Element dheeth = document.createElement(StringDecoder.decode(""));
			dheeth.appendChild(document.createTextNode(oldConfig.isDheeth() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(dheeth);
		}

		
		if (oldConfig.isHoneyPot()) {
			// The honey pot flag is written only when true, like the two flags above.
			Element honeyPot = document.createElement(StringDecoder.decode(""));
			honeyPot.appendChild(document.createTextNode(oldConfig.isHoneyPot() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(honeyPot);
		}
		
		if (oldConfig.isInHouse()) {
			// The in-house flag is also written only when true. Its element name is passed
			// separately from the honey pot element's name, although it reuses the same local
			// variable name.
			Element honeyPot = document.createElement(StringDecoder.decode(""));
			honeyPot.appendChild(document.createTextNode(oldConfig.isInHouse() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(honeyPot);
		}

		
		// Retry interval and retry count are ints. load gives them fallbacks of 30 and 60 when the
		// elements are missing.
		Element smtpRetryInterval = document.createElement(StringDecoder.decode(""));
		smtpRetryInterval.appendChild(document.createTextNode(oldConfig.getSmtpRetryInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpRetryInterval);

		Element smtpRetryCount = document.createElement(StringDecoder.decode(""));
		smtpRetryCount.appendChild(document.createTextNode(oldConfig.getSmtpRetryCount() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpRetryCount);

		Element autoUpdateEnabled = document.createElement(StringDecoder.decode(""));
		autoUpdateEnabled.appendChild(document.createTextNode(oldConfig.isAutoUpdateEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoUpdateEnabled);

		Element autoUpdateNotificationEnabled = document.createElement(StringDecoder.decode(""));
		autoUpdateNotificationEnabled.appendChild(document.createTextNode(oldConfig.isAutoUpdateNotificationEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoUpdateNotificationEnabled);
		
		Element sendAutoUpdateNotification = document.createElement(StringDecoder.decode(""));
		sendAutoUpdateNotification.appendChild(document.createTextNode(oldConfig.isSendAutoUpdateNotification() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(sendAutoUpdateNotification);
		
		Element submitPhishing = document.createElement(StringDecoder.decode(""));
		submitPhishing.appendChild(document.createTextNode(oldConfig.isSubmitPhishing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(submitPhishing);
		
		Element isLogConsoleStatements = document.createElement(StringDecoder.decode(""));
		isLogConsoleStatements.appendChild(document.createTextNode(oldConfig.isLogConsoleStatements() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(isLogConsoleStatements);

		Element allowRemoteRestart = document.createElement(StringDecoder.decode(""));
		allowRemoteRestart.appendChild(document.createTextNode(oldConfig.isAllowRemoteRestart() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(allowRemoteRestart);	
		
		// POP3 Fetch
		Element popFetchEnabled = document.createElement(StringDecoder.decode(""));
		// The enabling flag and the interval are top-level children. The individual fetcher
		// entries are written later inside their own container.
		popFetchEnabled.appendChild(document.createTextNode(oldConfig.isPopFetchEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(popFetchEnabled);
		
		Element popFetchInterval = document.createElement(StringDecoder.decode(""));
		popFetchInterval.appendChild(document.createTextNode(oldConfig.getPopFetchInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(popFetchInterval);
		
		Element rewriteEmail = document.createElement(StringDecoder.decode(""));
		rewriteEmail.appendChild(document.createTextNode(oldConfig.isRewriteEmailBeforeSending() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(rewriteEmail);
		
		Element uced = document.createElement(StringDecoder.decode(""));
		// A long written here among the proxy settings. load reads it back by name with fallback
		// 0, so where it appears in the file does not matter.
		uced.appendChild(document.createTextNode(oldConfig.getUced() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(uced);
		
		Element viewMessageNumRecPerPage = document.createElement(StringDecoder.decode(""));
		viewMessageNumRecPerPage.appendChild(document.createTextNode(oldConfig.getViewMessageRecPerPage() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(viewMessageNumRecPerPage);
		
		Element viewMessageCompactView = document.createElement(StringDecoder.decode(""));
		viewMessageCompactView.appendChild(document.createTextNode(oldConfig.isCompactView() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(viewMessageCompactView);

		Element httpProxyEnabled = document.createElement(StringDecoder.decode(""));
		httpProxyEnabled.appendChild(document.createTextNode(oldConfig.isHttpProxyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(httpProxyEnabled);
		
		Element httpProxyHost = document.createElement(StringDecoder.decode(""));
		httpProxyHost.appendChild(document.createTextNode(oldConfig.getHttpProxyHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(httpProxyHost);
		
		Element httpProxyPort = document.createElement(StringDecoder.decode(""));
		httpProxyPort.appendChild(document.createTextNode(oldConfig.getHttpProxyPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(httpProxyPort);
		
		Element httpProxyUid = document.createElement(StringDecoder.decode(""));
		httpProxyUid.appendChild(document.createTextNode(oldConfig.getHttpProxyUid()));
		root.appendChild(extraPadding(1));
		root.appendChild(httpProxyUid);
		
		Element httpProxyPwd = document.createElement(StringDecoder.decode(""));
		httpProxyPwd.appendChild(document.createTextNode(oldConfig.getHttpProxyPwd()));
		root.appendChild(extraPadding(1));
		root.appendChild(httpProxyPwd);
		
		Element stagingEnabled = document.createElement(StringDecoder.decode(""));
		stagingEnabled.appendChild(document.createTextNode(oldConfig.isStagingServerEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(stagingEnabled);
		
		Element ndrEnabled = document.createElement(StringDecoder.decode(""));
		// The value from getStagingNDREnabled is written through concatenation. load reads it back
		// with the negated comparison.
		ndrEnabled.appendChild(document.createTextNode(oldConfig.getStagingNDREnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ndrEnabled);
		
		Element ndrEmail = document.createElement(StringDecoder.decode(""));
		ndrEmail.appendChild(document.createTextNode("" + oldConfig.getStagingNDREmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(ndrEmail);
		
		Element ndrIncludeBodyEnabled = document.createElement(StringDecoder.decode(""));
		ndrIncludeBodyEnabled.appendChild(document.createTextNode(oldConfig.isNDRIncludeBodyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ndrIncludeBodyEnabled);
		

		Element ndrOnlyForOutboundEmails = document.createElement(StringDecoder.decode(""));
		ndrOnlyForOutboundEmails.appendChild(document.createTextNode(oldConfig.isNdrOnlyForOutboundEmails() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ndrOnlyForOutboundEmails);
		
		Element archiveGood = document.createElement(StringDecoder.decode(""));
		archiveGood.appendChild(document.createTextNode(oldConfig.isArchiveGood() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(archiveGood);
		
		Element archivePossible = document.createElement(StringDecoder.decode(""));
		archivePossible.appendChild(document.createTextNode(oldConfig.isArchivePossible() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(archivePossible);
		
		Element archiveSpam = document.createElement(StringDecoder.decode(""));
		archiveSpam.appendChild(document.createTextNode(oldConfig.isArchiveSpam() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(archiveSpam);
		
		Element reportEmailAddress = document.createElement(StringDecoder.decode(""));
		reportEmailAddress.appendChild(document.createTextNode("" + oldConfig.getReportersEmailAddress()));
		root.appendChild(extraPadding(1));
		root.appendChild(reportEmailAddress);
		
		Element reportTitle = document.createElement(StringDecoder.decode(""));
		// The reporter's name is concatenated with "". Because load replaces a null or empty
		// reading with a literal, this name is not null after a successful load.
		reportTitle.appendChild(document.createTextNode("" + oldConfig.getReportersName()));
		root.appendChild(extraPadding(1));
		root.appendChild(reportTitle);
		
		
		Element goodSubject = document.createElement(StringDecoder.decode(""));
		goodSubject.appendChild(document.createTextNode(oldConfig.getGoodSubject()));
		root.appendChild(extraPadding(1));
		root.appendChild(goodSubject);
		
		Element spamSubject = document.createElement(StringDecoder.decode(""));
		spamSubject.appendChild(document.createTextNode(oldConfig.getSpamSubject()));
		root.appendChild(extraPadding(1));
		root.appendChild(spamSubject);
		
		Element possibeSpamSubject = document.createElement(StringDecoder.decode(""));
		possibeSpamSubject.appendChild(document.createTextNode(oldConfig.getPossibleSpamSubject()));
		root.appendChild(extraPadding(1));
		root.appendChild(possibeSpamSubject);
		
		Element smtpErrorMessage = document.createElement(StringDecoder.decode(""));
		smtpErrorMessage.appendChild(document.createTextNode(oldConfig.getSmtpErrorMessage()));
		root.appendChild(extraPadding(1));
		root.appendChild(smtpErrorMessage);

		Element rmiBindingHost = document.createElement(StringDecoder.decode(""));
		rmiBindingHost.appendChild(document.createTextNode("" + oldConfig.getRmiBindingHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(rmiBindingHost);

		Element rmiLookupPort = document.createElement(StringDecoder.decode(""));
		rmiLookupPort.appendChild(document.createTextNode(oldConfig.getRmiLookupPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(rmiLookupPort);
		
		Element rmiMasterPort = document.createElement(StringDecoder.decode(""));
		rmiMasterPort.appendChild(document.createTextNode(oldConfig.getRmiMasterPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(rmiMasterPort);
		
		Element rmiSlavePort = document.createElement(StringDecoder.decode(""));
		rmiSlavePort.appendChild(document.createTextNode(oldConfig.getRmiSlavePort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(rmiSlavePort);
		
		Element clusteringEnabled = document.createElement(StringDecoder.decode(""));
		// The two clustering flags are written from their getters with the same true or false
		// text. load reads them back with the equals pattern.
		clusteringEnabled.appendChild(document.createTextNode(oldConfig.isClusteringEnabledOld() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(clusteringEnabled);
		
		Element clusterMaster = document.createElement(StringDecoder.decode(""));
		clusterMaster.appendChild(document.createTextNode(oldConfig.isClusterMasterOld() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(clusterMaster);
		
		Element watchdogEnabled = document.createElement(StringDecoder.decode(""));
		watchdogEnabled.appendChild(document.createTextNode(oldConfig.isWatchdogEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(watchdogEnabled);
		
		Element restartAfterXHours = document.createElement(StringDecoder.decode(""));
		restartAfterXHours.appendChild(document.createTextNode(oldConfig.getRestartAfterXHours() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(restartAfterXHours);
		
		Element replaceUser = document.createElement(StringDecoder.decode(""));
		replaceUser.appendChild(document.createTextNode(oldConfig.isReplaceExistingLocalUserWhenAddingAdUser() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(replaceUser);

		Element asychProcessingForStaging = document.createElement(StringDecoder.decode(""));
		asychProcessingForStaging.appendChild(document.createTextNode(oldConfig.isAsychProcessingForStaging() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(asychProcessingForStaging);

		Element autoTrimCachePercent = document.createElement(StringDecoder.decode(""));
		autoTrimCachePercent.appendChild(document.createTextNode(oldConfig.getAutoTrimCachePercent() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoTrimCachePercent);
		
		Element socketLingerTime = document.createElement(StringDecoder.decode(""));
		socketLingerTime.appendChild(document.createTextNode(oldConfig.getSocketLingerTime() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(socketLingerTime);
		
		Element skipInitialMessageCache = document.createElement(StringDecoder.decode(""));
		skipInitialMessageCache.appendChild(document.createTextNode(oldConfig.isSkipInitialMessageCache() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(skipInitialMessageCache);
		
		Element machineDomain = document.createElement(StringDecoder.decode(""));
		machineDomain.appendChild(document.createTextNode(oldConfig.getMachineDomainName()));
		root.appendChild(extraPadding(1));
		root.appendChild(machineDomain);

		Element cpuMonitorPath = document.createElement(StringDecoder.decode(""));
		cpuMonitorPath.appendChild(document.createTextNode(oldConfig.getCpuMonitorPath()));
		root.appendChild(extraPadding(1));
		root.appendChild(cpuMonitorPath);
		
		Element ldapObjectClasses = document.createElement(StringDecoder.decode(""));
		ldapObjectClasses.appendChild(document.createTextNode(oldConfig.getAdditionalLdapObjects()));
		root.appendChild(extraPadding(1));
		root.appendChild(ldapObjectClasses);

		Element senderHistoryLimit = document.createElement(StringDecoder.decode(""));
		senderHistoryLimit.appendChild(document.createTextNode(oldConfig.getSenderHistoryLimit() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(senderHistoryLimit);
		
		Element senderHistoryMinCount = document.createElement(StringDecoder.decode(""));
		senderHistoryMinCount.appendChild(document.createTextNode(oldConfig.getSenderHistoryMinCount() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(senderHistoryMinCount);
		
		Element loggingConfiguration = document.createElement(StringDecoder.decode(""));
		// The logging configuration is written as a signed int. Its load fallback of
		// Integer.MAX_VALUE appears here as 2147483647.
		loggingConfiguration.appendChild(document.createTextNode(oldConfig.getLoggingConfiguration() + ""));
		root.appendChild(extraPadding(1)); 
		root.appendChild(loggingConfiguration);
		
		Element maxRecipientsPerConnection = document.createElement(StringDecoder.decode(""));
		maxRecipientsPerConnection.appendChild(document.createTextNode(oldConfig.getMaxRecipientsPerConnection() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(maxRecipientsPerConnection);
		
		Element maxScoreForReports = document.createElement(StringDecoder.decode(""));
		maxScoreForReports.appendChild(document.createTextNode(oldConfig.getMaxScoreForReports() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(maxScoreForReports);
		
		Element allowAssociationsByUsers = document.createElement(StringDecoder.decode(""));
		allowAssociationsByUsers.appendChild(document.createTextNode(oldConfig.isAllowEmailAssociationByUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(allowAssociationsByUsers);

		Element maxEmailSize = document.createElement("");
		// Written as an int. load reads it with fallback 20971520 when the element gives no
		// number.
		maxEmailSize.appendChild(document.createTextNode(oldConfig.getMaxEmailSize() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(maxEmailSize);
		
		Element retainReportInMemory = document.createElement(StringDecoder.decode(""));
		retainReportInMemory.appendChild(document.createTextNode(oldConfig.isRetainOlderReportsInMemory() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(retainReportInMemory);
		
		Element isSharedBayesian = document.createElement(StringDecoder.decode(""));
		isSharedBayesian.appendChild(document.createTextNode(oldConfig.isSharedBayesian() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(isSharedBayesian);

		Element displayRawCodeInViewMessage = document.createElement(StringDecoder.decode(""));
		displayRawCodeInViewMessage.appendChild(document.createTextNode(oldConfig.isDisplayRawCodeInViewMessage() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(displayRawCodeInViewMessage);
		
		Element isAppendNdrHeader = document.createElement(StringDecoder.decode(""));
		isAppendNdrHeader.appendChild(document.createTextNode(oldConfig.isAppendNdrHeader() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(isAppendNdrHeader);

		Element clamAvHost = document.createElement(StringDecoder.decode(""));
		clamAvHost.appendChild(document.createTextNode(oldConfig.getClamAVHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(clamAvHost);
		

		Element clamAvPort = document.createElement(StringDecoder.decode(""));
		clamAvPort.appendChild(document.createTextNode(oldConfig.getClamdPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(clamAvPort);

		Element goodMessageRetention = document.createElement(StringDecoder.decode(""));
		// Retention days of -1 are written as "-1" and reload unchanged.
		goodMessageRetention.appendChild(document.createTextNode(oldConfig.getNumDaysToHoldGoodMessages() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(goodMessageRetention);

		Element junkMessageRetention = document.createElement(StringDecoder.decode(""));
		junkMessageRetention.appendChild(document.createTextNode(oldConfig.getNumDaysToHoldJunkMessages() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(junkMessageRetention);

		Element possibleJunkMessageRetention = document.createElement(StringDecoder.decode(""));
		possibleJunkMessageRetention.appendChild(document.createTextNode(oldConfig.getNumDaysToHoldPossibleJunk() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(possibleJunkMessageRetention);
		
		Element noSearchMessageRetention = document.createElement(StringDecoder.decode(""));
		noSearchMessageRetention.appendChild(document.createTextNode(oldConfig.getNumDaysToDisplayMessagesWithoutSearch() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(noSearchMessageRetention);
		
		// The four mail ports written here are the ones load applies before repository detection,
		// so changing them affects the next detection.
		Element imapPort = document.createElement(StringDecoder.decode(""));
		imapPort.appendChild(document.createTextNode(oldConfig.getImapPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(imapPort);

		Element imapSSLPort = document.createElement(StringDecoder.decode(""));
		imapSSLPort.appendChild(document.createTextNode(oldConfig.getImapSSLPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(imapSSLPort);
		
		Element pop3Port = document.createElement(StringDecoder.decode(""));
		pop3Port.appendChild(document.createTextNode(oldConfig.getPop3Port() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(pop3Port);

		Element pop3SSLPort = document.createElement(StringDecoder.decode(""));
		pop3SSLPort.appendChild(document.createTextNode(oldConfig.getPop3SSLPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(pop3SSLPort);
		
		Element saveProcessingEmails = document.createElement(StringDecoder.decode(""));
		saveProcessingEmails.appendChild(document.createTextNode(oldConfig.isSaveProcessingEmails() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(saveProcessingEmails);
	
		Element serverType = document.createElement(StringDecoder.decode(""));
		serverType.appendChild(document.createTextNode(oldConfig.getServerType() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(serverType);
	
		Element rejectEmailsForInvalidUsers = document.createElement(StringDecoder.decode("") );
		rejectEmailsForInvalidUsers.appendChild(document.createTextNode(oldConfig.isRejectEmailsForInvalidUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(rejectEmailsForInvalidUsers);
		
		Element autoSyncFromAD = document.createElement(StringDecoder.decode(""));
		autoSyncFromAD.appendChild(document.createTextNode(oldConfig.isAutoSyncAssociatedEmailsFromAD() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoSyncFromAD);
		
		Element autoLoginDays = document.createElement(StringDecoder.decode(""));
		autoLoginDays.appendChild(document.createTextNode(oldConfig.getAutoLoginDays() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoLoginDays);
		
		Element setupDone = document.createElement(StringDecoder.decode(""));
		setupDone.appendChild(document.createTextNode(oldConfig.isInitialSetupDone() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(setupDone);

		Element serialNumber = document.createElement(StringDecoder.decode(""));
		// The serial number is passed to createTextNode directly, without concatenation.
		serialNumber.appendChild(document.createTextNode(oldConfig.getSerialNumber()));
		root.appendChild(extraPadding(1));
		root.appendChild(serialNumber);

		Element askQuestionOnRestoring = document.createElement(StringDecoder.decode(""));
		askQuestionOnRestoring.appendChild(document.createTextNode(oldConfig.isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(askQuestionOnRestoring);

		Element displayPlainOnMarking = document.createElement(StringDecoder.decode(""));
		displayPlainOnMarking.appendChild(document.createTextNode(oldConfig.isDisplayPlainMessagesForUserMarkings() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(displayPlainOnMarking);
		
		Element autoFixUserRepository = document.createElement(StringDecoder.decode(""));
		autoFixUserRepository.appendChild(document.createTextNode(oldConfig.isAutoFixUserRepository() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(autoFixUserRepository);

		Element xeamsAdEnabled = document.createElement(StringDecoder.decode(""));
		xeamsAdEnabled.appendChild(document.createTextNode(oldConfig.isXeamsAdEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(xeamsAdEnabled);
		
		Element csrfFilteringDisabled = document.createElement(StringDecoder.decode(""));
		csrfFilteringDisabled.appendChild(document.createTextNode(oldConfig.getCsrfFilteringDisabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(csrfFilteringDisabled);

		Element ald = document.createElement(StringDecoder.decode(""));
		// Written from getLad. load fills it from its own long lookup with fallback 0.
		ald.appendChild(document.createTextNode(oldConfig.getLad() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(ald);
		
		Element lastAskedForXeamsAd = document.createElement(StringDecoder.decode(""));
		lastAskedForXeamsAd.appendChild(document.createTextNode(oldConfig.getLastAskedForXeamsAd() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(lastAskedForXeamsAd);
		
		Element includePossibleSpamInDailyReport = document.createElement(StringDecoder.decode(""));
		includePossibleSpamInDailyReport.appendChild(document.createTextNode(oldConfig.isIncludePossibleSpamInDailyReport() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(includePossibleSpamInDailyReport);
		
//		 Disable new user creation
		Element disableNewUserCreation = document.createElement(StringDecoder.decode(""));
		disableNewUserCreation.appendChild(document.createTextNode(oldConfig.isLoginCreationDisabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(disableNewUserCreation);
		
		Element displayLatestReadNews = document.createElement(StringDecoder.decode(""));
		displayLatestReadNews.appendChild(document.createTextNode(oldConfig.getReadNewsId()));
		root.appendChild(extraPadding(1));
		root.appendChild(displayLatestReadNews);
		
		Element authUserThreshold = document.createElement(StringDecoder.decode(""));
		authUserThreshold.appendChild(document.createTextNode(oldConfig.getAuthUserMessageThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(authUserThreshold);
				
		Element sslCertificateFileName = document.createElement(StringDecoder.decode(""));
		sslCertificateFileName.appendChild(document.createTextNode(oldConfig.getSslCertificateFileName()));
		root.appendChild(extraPadding(1));
		root.appendChild(sslCertificateFileName);

		Element sslCertificatePassword;
		sslCertificatePassword = document.createElement(StringDecoder.decode(""));
		// Encrypted with argument 8 and marked with an attribute, exactly like the LDAP password,
		// so load's depth-2 element and attribute check applies to this element too.
		sslCertificatePassword.appendChild(document.createTextNode("" + TGlob.encryptPassword(oldConfig.getSslCertificatePassword(), 8)));
		((Element)sslCertificatePassword).setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		root.appendChild(extraPadding(1));
		root.appendChild(sslCertificatePassword);

		Element sslCertKeystoreType = document.createElement(StringDecoder.decode(""));
		sslCertKeystoreType.appendChild(document.createTextNode(oldConfig.getSslCertKeystoreType()));
		root.appendChild(extraPadding(1));
		root.appendChild(sslCertKeystoreType);
			
		Element startTLSEnabled = document.createElement(StringDecoder.decode(""));
		startTLSEnabled.appendChild(document.createTextNode(oldConfig.isStartTLSEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(startTLSEnabled);
			
		Element startTLS4ProxyEnabled = document.createElement(StringDecoder.decode(""));
		startTLS4ProxyEnabled.appendChild(document.createTextNode(oldConfig.isStartTLS4ProxyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(startTLS4ProxyEnabled);
				
		Element nextHopValidation = document.createElement(StringDecoder.decode(""));
		nextHopValidation.appendChild(document.createTextNode(oldConfig.isValidateRecipientWithNextHop() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(nextHopValidation);
					
		Element cd = document.createElement(StringDecoder.decode(""));
		// A long written as decimal text. load reads it back with fallback 0 along with the two
		// related long values.
		cd.appendChild(document.createTextNode(oldConfig.getCd() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(cd);
				
		Element incorrectPasswordThreshold = document.createElement(StringDecoder.decode(""));
		incorrectPasswordThreshold.appendChild(document.createTextNode(oldConfig.getIncorrectPasswordThreshold()+""));
		root.appendChild(extraPadding(1));
		root.appendChild(incorrectPasswordThreshold);
				
//		Free disk space threshold
		Element freeDiskThreshold = document.createElement(StringDecoder.decode(""));
		freeDiskThreshold.appendChild(document.createTextNode(oldConfig.getFreeDiskThreshold()+""));
		root.appendChild(extraPadding(1));
		root.appendChild(freeDiskThreshold);
				
//		Forgery alerts
		Element forgeryAlert = document.createElement(StringDecoder.decode(""));
		forgeryAlert.appendChild(document.createTextNode(oldConfig.isForgeryAlert() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(forgeryAlert);
						

//		Grey-listing for proxy
		Element proxyGreyListingEnabled = document.createElement(StringDecoder.decode(""));
		// Each grey-listing flag is written as true or false every time, unlike the flags that are
		// written only when true.
		proxyGreyListingEnabled.appendChild(document.createTextNode(oldConfig.isGreyListingEnabledForProxy() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(proxyGreyListingEnabled);
		
//		Grey-listing for staging
		Element stagingGreyListingEnabled = document.createElement(StringDecoder.decode(""));
		stagingGreyListingEnabled.appendChild(document.createTextNode(oldConfig.isGreyListingEnabledForStaging() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(stagingGreyListingEnabled);
		
		Element excludeExchangeFromGreyListing = document.createElement(StringDecoder.decode(""));
		excludeExchangeFromGreyListing.appendChild(document.createTextNode(oldConfig.isOffice365ExcludedFromGreyListing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(excludeExchangeFromGreyListing);
		
//		Catch-all mailbox
		Element catchAll = document.createElement(StringDecoder.decode(""));
		catchAll.appendChild(document.createTextNode(oldConfig.getCatchAllRecipient()));
		root.appendChild(extraPadding(1));
		root.appendChild(catchAll);
		
//		DMARC reporting
		Element dmarcRua = document.createElement(StringDecoder.decode(""));
		// The DMARC addresses are passed to createTextNode directly. load supplies its fallback
		// whenever it reads them.
		dmarcRua.appendChild(document.createTextNode(oldConfig.getDmarcRua()));
		root.appendChild(extraPadding(1));
		root.appendChild(dmarcRua);
		
		Element dmarcRuf = document.createElement(StringDecoder.decode(""));
		dmarcRuf.appendChild(document.createTextNode(oldConfig.getDmarcRuf()));
		root.appendChild(extraPadding(1));
		root.appendChild(dmarcRuf);
		
		Element dmarcObEmail = document.createElement(StringDecoder.decode(""));
		dmarcObEmail.appendChild(document.createTextNode(oldConfig.getDmarcObEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(dmarcObEmail);
		
		Element dmarcReportingEnabled = document.createElement(StringDecoder.decode(""));
		dmarcReportingEnabled.appendChild(document.createTextNode(oldConfig.isDmarcReportingEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(dmarcReportingEnabled);
		
		Element obQueueAlert = document.createElement(StringDecoder.decode(""));
		obQueueAlert.appendChild(document.createTextNode(oldConfig.getObQueueAlert() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(obQueueAlert);
				
		Element prQueueAlert = document.createElement(StringDecoder.decode(""));
		prQueueAlert.appendChild(document.createTextNode(oldConfig.getPrQueueAlert() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(prQueueAlert);
			
		Element synRblAuthKey = document.createElement(StringDecoder.decode(""));
		synRblAuthKey.appendChild(document.createTextNode(oldConfig.getSynRblAuthKey()));
		root.appendChild(extraPadding(1));
		root.appendChild(synRblAuthKey);
		
		Element readReceiptSubject = document.createElement(StringDecoder.decode(""));
		// A CDATA section keeps characters such as < and & as they are, without entity escaping.
		// This is the only value in save not written as a plain text node.
		readReceiptSubject.appendChild(document.createCDATASection(oldConfig.getReadReceiptSubject()));
		root.appendChild(extraPadding(1));
		root.appendChild(readReceiptSubject);

		Element lastUpdateForNewApplication = document.createElement(StringDecoder.decode(""));
		// Written as an int. load falls back to 0 when it is missing.
		lastUpdateForNewApplication.appendChild(document.createTextNode(oldConfig.getLastBuildForNewFeatureConfig() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(lastUpdateForNewApplication);
		
		if (oldConfig.isAdminPwdGenerated()) {
			// Written only when true, so the generated-password flag is stored by whether this
			// element is present.
			Element wasPasswordGenerated = document.createElement(StringDecoder.decode(""));
			wasPasswordGenerated.appendChild(document.createTextNode(oldConfig.isAdminPwdGenerated() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(wasPasswordGenerated);
	
		}
		
		Element watchDogServiceReportKey = document.createElement(StringDecoder.decode(""));
		watchDogServiceReportKey.appendChild(document.createTextNode(oldConfig.getWatchDogServiceReportKey()));
		root.appendChild(extraPadding(1));
		root.appendChild(watchDogServiceReportKey);
	
		Element watchDogServiceNotificationEmail = document.createElement(StringDecoder.decode(""));
		watchDogServiceNotificationEmail.appendChild(document.createTextNode(oldConfig.getWatchDogServiceNotificationEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(watchDogServiceNotificationEmail);

		Element watchDogServiceHostName = document.createElement(StringDecoder.decode(""));
		watchDogServiceHostName.appendChild(document.createTextNode(oldConfig.getWatchDogServiceFqdn()));
		root.appendChild(extraPadding(1));
		root.appendChild(watchDogServiceHostName);
		
		Element watchdogServiceLastUpdate= document.createElement(StringDecoder.decode(""));
		// A long timestamp-like counter written as decimal text. load reads it with
		// getEmbeddedNodeValueLong and fallback 0.
		watchdogServiceLastUpdate.appendChild(document.createTextNode(oldConfig.getWatchdogServiceLastUpdate()+""));
		root.appendChild(extraPadding(1));
		root.appendChild(watchdogServiceLastUpdate);
		
		// POP fetch accounts
		Node popFetches = document.createElement(StringDecoder.decode(""));
		// A raw List that is expected to hold only PopFetcherHolder instances. The cast below
		// throws ClassCastException for any other type, and save does not catch it.
		List popFetchList = oldConfig.getPopFetchList();
		// Logs once per save at level 30000, and only when at least one fetcher exists.
		if (popFetchList.size() > 0)
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		// Padding pattern around each fetcher, for example with two entries: pad 2, first element,
		// pad 2, pad 2, second element, pad 1. The final level-1 pad closes the container's block
		// of children.
		for (int i = 0; i < popFetchList.size(); i++) {
			Element myParty = document.createElement("");
			// Short-circuit evaluation would skip writePopFetcher once result turned false. Since
			// that method returns true in every path, every holder is written and result stays
			// true.
			result = result && writePopFetcher((PopFetcherHolder)popFetchList.get(i), myParty);
			popFetches.appendChild(extraPadding(2));
			popFetches.appendChild(myParty);
			// Only the last entry gets a level-1 trailing pad. Every other entry gets level 2, so
			// consecutive entries each keep their own leading pad.
			popFetches.appendChild(extraPadding(i == popFetchList.size() - 1 ? 1 : 2));
		}
		// The container is appended to the root only after the loop has filled it.
		root.appendChild(extraPadding(1));
		root.appendChild(popFetches);
		
		root.appendChild(extraPadding(1));
		
		// A second comment node, followed by the persistence flag as the last setting under the
		// root.
		root.appendChild(document.createComment(StringDecoder.decode("")));
		Element isIt = document.createElement(StringDecoder.decode(""));
		isIt.appendChild(document.createTextNode(oldConfig.isDbUsedForPersistence() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(isIt);

		// Padding to the root node
		root.appendChild(extraPadding(0));
				
		// Writes the whole tree to the static path. The value returned below reflects only the
		// fetcher loop.
		saveDocument(configFilePath);

		return result;
	}

	/**
	 * Looks up the fetcher container with depth argument 5. When it is found, the existing list is
	 * replaced by one new holder per element child. When it is not found, the list that oldConfig
	 * already holds is left untouched.
	 */
	private void loadPopFetchers(AppConfig oldConfig) {
		
		Node peer;
		if ((peer = goDeepAndGetElementNode(StringDecoder.decode(""), 5)) != null) {
			// Clearing first means repeated loads do not pile up duplicate fetchers. The clear and
			// the adds below change the list returned by getPopFetchList in place, so that list
			// must be modifiable.
			oldConfig.getPopFetchList().clear();
			NodeList nodes = peer.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node item = nodes.item(i);
				// Non-element children of the container are skipped. Only element nodes become
				// holders, and they are added in document order.
				if (item.getNodeType() == Node.ELEMENT_NODE) {
					PopFetcherHolder holder = new PopFetcherHolder();
					readPopFetcher(holder, (Node)item);
					// A new holder is added only after readPopFetcher has filled it. If
					// readPopFetcher throws, that holder is not added, and the caller's catch ends
					// the loop.
					oldConfig.getPopFetchList().add(holder);
				}
			}
		}
	}
}
