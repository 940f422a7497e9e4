/*
 * Saves application settings to an XML file and reads them back into an AppConfig instance.
 * saveConfig builds a new DOM document in the inherited document field and hangs one element for
 * each setting it writes under a single root, with padding nodes for layout. It nests the POP
 * fetch entries, written by savePopFetcher, and stores the result at a path fixed when the class
 * loads. loadConfig parses that file through the inherited reader and copies each value into
 * AppConfig with typed lookups and fallback values. It then decrypts values flagged as encrypted,
 * works out the repository mode and appends POP fetch entries. The two directions must agree on
 * element names and on the encryption argument 8, so a change on one side needs the matching
 * change on the other.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.xml.XmlConfig;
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
 * Relies on state kept by XmlConfig. saveConfig assigns the inherited document before any node is
 * created, and loadConfig's lookups work on whatever readConfigFile parsed. The helper methods
 * here are therefore only meaningful after one of those two steps has run.
 */
public class ConfigFileStore extends XmlConfig {
		
	/** Path for the store data file */
	private static final String configFilePath; 
	
	static {
		// Runs once, when the class is first initialised. The path follows whatever config
		// directory AppConfig reports at that moment, and a later change to that directory does
		// not move where this class reads and writes.
		configFilePath = AppConfig.getConfigPath() + StringDecoder.decode(""); 
	}

	/**
	 * Has no setup of its own. The file location is static, and the DOM document is created fresh
	 * by each save or read.
	 */
	public ConfigFileStore(){
	}

	/**
	 * Loads the pop fetch details from the supplied node into the supplied holder
	 * @param holder
	 * @param popFetchNode
	 */
	private void loadPopFetcher(PopFetcherHolder holder, Node popFetchNode ) {
		// Each lookup passes popFetchNode, so values come from that one entry rather than from the
		// document root. This lets several entries load into separate holders even though
		// savePopFetcher writes each of them with the same set of child elements.
		holder.setPopFetchPopServer( getEmbeddedNodeValue(popFetchNode, StringDecoder.decode("")));
		holder.setPopFetchPwd( getEmbeddedNodeValue(popFetchNode, StringDecoder.decode("")));
		holder.setPopFetchRecipient(getEmbeddedNodeValue(popFetchNode, StringDecoder.decode("")));
		holder.setPopFetchUser(getEmbeddedNodeValue(popFetchNode, StringDecoder.decode("")));
		// Count and security are the only numeric fields of an entry. Both pass 0 as the fallback
		// to the int helper, matching the numbers savePopFetcher writes for them.
		holder.setPopFetchCount( getEmbeddedNodeValueInt(popFetchNode,StringDecoder.decode(""), 0 ));
		holder.setPopSecurity( getEmbeddedNodeValueInt(popFetchNode, StringDecoder.decode(""), 0));
	}	
	
	/**
	 * Marks the repository as independent when the data root does not exist and no POP3 or IMAP port is enabled.
	 * @param appConfig
	 */
	private void detectIndependentRepository( AppConfig appConfig) {
		// Takes the data directory from MailboxStore at call time. If that call yielded null, the
		// File constructor would throw NullPointerException, which loadConfig catches around its
		// call to this method.
		File repository = new File(MailboxStore.getDataDirectory());
		
		// Any one of the four ports above zero counts as configured. Example: POP3 on 110 with the
		// other three at 0 gives true, while all four at 0 or below gives false.
		boolean popImapConfigured = appConfig.getPop3Port() > 0 || appConfig.getPop3SSLPort() > 0 || appConfig.getImapPort() > 0 || appConfig.getImapSSLPort() > 0;
		 
		// Both conditions are needed to get 1. With POP3 on 110 the result is 0 even when the data
		// directory does not exist. loadConfig calls this only after reading the four ports, whose
		// fallbacks 143, 993, 110 and 995 are all positive, so detection gives 0 unless the file
		// stores non-positive ports.
		if (!repository.exists() && !popImapConfigured) {	
			appConfig.setIndependentRepository(1);
		} else {
			appConfig.setIndependentRepository(0);
		}
			
	}

	/**
	 * Save the application configuration 
	 * @param appConfig Instance of AppConfig
	 * @return True if all POP fetch entries were written, false otherwise
	 */
	public boolean saveConfig(AppConfig appConfig) {
		
		// Starts true and can only be lowered by a savePopFetcher result. The scalar settings
		// written below never change it.
		boolean success = true;
		
		// Replaces the inherited document, dropping anything an earlier loadConfig parsed.
		// savePopFetcher writes into this same field, so it may only run after this assignment.
		document = createNewDocument(); 

		// Every setting, the POP fetch group and the two comment nodes become children of this one
		// root. It is attached to the document before anything else is added.
		Node root = document.createElement(StringDecoder.decode(""));
		document.appendChild(root);
		
		Element key;
		// Each setting follows the same four steps: create the element, add its value as a text
		// node, append a depth-1 padding node, then append the element. As a result every child
		// element of root has its own padding in front of it.
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDbUrl()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getJdbcClassName()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		// Inserts a comment node between settings. It holds no value, and no call in loadConfig
		// asks for it.
		root.appendChild(document.createComment(StringDecoder.decode("")));
		key = document.createElement(StringDecoder.decode(""));
		// Numbers are written through string concatenation. loadConfig reads this one back with
		// the int helper and fallback 300.
		key.appendChild(document.createTextNode(appConfig.getMaxConnections() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getPassword()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 4949. The three web server ports that follow are read back with
		// fallbacks 5272, 0 and 0.
		key.appendChild(document.createTextNode(appConfig.getPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getWebServerPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getWebServerPort2() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSecureWebServerPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getUserId()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Written from an int but read back through the long helper with fallback 1 and then
		// narrowed by an int cast. A stored value above Integer.MAX_VALUE keeps only its low 32
		// bits, so 4294967297 would load as 1.
		key.appendChild(document.createTextNode(appConfig.getSyncTasksForCM() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpUser()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpProxyBindIP()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpPassword()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// Boolean settings are written as the text form of the boolean. Most of them are read back
		// by comparing the element text with a decoded token.
		key.appendChild(document.createTextNode(appConfig.isAllowSmtpAuthOnPrimary() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAllowSmtpAuthOnSecondary() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSmtpAuthRequired() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getVmParams()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// This setting is the last one loadConfig reads, as a raw string passed to
		// Integer.parseInt. Null gives 10, text that is not a whole number also gives 10, and 45
		// loads as 45.
		key.appendChild(document.createTextNode(appConfig.getArchiveAfter() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// The SMTP proxy block writes the enabled flag, two listen ports, the target host and the
		// target port. On load the listen ports fall back to 25 and -1, and the target port to 25.
		key.appendChild(document.createTextNode(appConfig.isSmtpProxyServerEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getProxySmtpPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getProxySmtpPort2() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getTargetSmtpHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getTargetSmtpPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSmtpProxyIsAsync() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isEnableAdWithSmtpProxy() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isDrvEnabledOnPort2525ForExchange()+ ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		// E-Mail address of admin
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getAdminEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isMultiDomain() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSendSMTPErrorWhenQuarantined() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getJvmPath()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// Read back through the long helper with fallback 0, as are the config flags written
		// further down.
		key.appendChild(document.createTextNode(appConfig.getModifiedFlagsBitmap() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSpamLearner()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getPreferredUrl()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isRestrictFilteringToLocalUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isStatusEmailNotification() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDnsServer()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getChallengeResponseEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isChallengeResponseEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 300, and the proxy noop interval written below with fallback 30.
		key.appendChild(document.createTextNode(appConfig.getChallengeResponseThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		// Donation status
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDonationEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back as an int with fallback -1. The slave reload bitmap written below uses the
		// same fallback.
		key.appendChild(document.createTextNode(appConfig.getDonate() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getProxyNoopInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isVerifyWithExchange() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isLdapLookupRequired() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isLdapIntegratedUser() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isLdapUseInSmtpRcptTo() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isFlipBypassListToInclusion() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAllowTempEmailsWithPlusSign() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSlaveReloadBitmap() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isPerUserBayesian() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getConfigFlags() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement("");
		// The value passes through TGlob.encryptPassword with argument 8 before it is written.
		// loadConfig reverses this with decryptPassword and the same 8, but only when it finds the
		// attribute added below with the expected value.
		StringBuffer sbPass = new StringBuffer().insert(0, TGlob.encryptPassword(appConfig.getEncryptedLdapPwd(), 8));
		key.appendChild(document.createTextNode(sbPass.toString()));
		// The attribute flags the value as encrypted for loadConfig
		((Element)key).setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement("");
		key.appendChild(document.createTextNode(appConfig.getLdapUser()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement("");
		key.appendChild(document.createTextNode(appConfig.getLdapServerHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
		
		key = document.createElement("");
		key.appendChild(document.createTextNode(appConfig.getLdapRootName()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement("");
		key.appendChild(document.createTextNode(appConfig.getLdapBaseDN()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 500.
		key.appendChild(document.createTextNode(appConfig.getLdapScore()+ ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpSignature()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpHeloCommand()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isIsExchange55() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isIncludeRecipientInLiveUpdate() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getNtServiceCommand()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isReplaceNullsWithSpaceBeforeParsing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getEmailLogFileName()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// Stored as an int. On load a positive value is kept, while 0 or less makes loadConfig
		// call detectIndependentRepository, so saving 0 here means the mode is worked out again on
		// the next load.
		key.appendChild(document.createTextNode(appConfig.getIndependentRepository() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 400.
		key.appendChild(document.createTextNode(appConfig.getJunkRepositoryThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSynaManHost() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getManualReportSender() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getMasterReportRecipient() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
				
		// The four flags in this group are written only when true, so a false flag leaves no
		// element at all. For such a flag to load back as false, the lookup on the missing element
		// must not match loadConfig's comparison.
		if (appConfig.isChore()) {
			key = document.createElement(StringDecoder.decode(""));
			key.appendChild(document.createTextNode(appConfig.isChore() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(key);
		}
		
		if (appConfig.isDheeth()) {
			key = document.createElement(StringDecoder.decode(""));
			key.appendChild(document.createTextNode(appConfig.isDheeth() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(key);
		}
		
		if (appConfig.isHoneyPot()) {
			key = document.createElement(StringDecoder.decode(""));
			key.appendChild(document.createTextNode(appConfig.isHoneyPot() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(key);	
		}
		
		if (appConfig.isInHouse()) {
			key = document.createElement(StringDecoder.decode(""));
			key.appendChild(document.createTextNode(appConfig.isInHouse() + ""));
			root.appendChild(extraPadding(1));
			root.appendChild(key);	
		}
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 30. The retry count below is read back with fallback 60, and
		// loadConfig reads the count before the interval.
		key.appendChild(document.createTextNode(appConfig.getSmtpRetryInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSmtpRetryCount() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAutoUpdateEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAutoUpdateNotificationEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSendAutoUpdateNotification() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSubmitPhishing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isLogConsoleStatements() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAllowRemoteRestart() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isPopFetchEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 15.
		key.appendChild(document.createTextNode(appConfig.getPopFetchInterval() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isRewriteEmailBeforeSending() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back through the long helper with fallback 0.
		key.appendChild(document.createTextNode(appConfig.getUced() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 20.
		key.appendChild(document.createTextNode(appConfig.getViewMessageRecPerPage() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isCompactView() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		// The HTTP proxy block writes the enabled flag, host, port, user id and password. Only the
		// port is numeric, with fallback 0 on load.
		key.appendChild(document.createTextNode(appConfig.isHttpProxyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getHttpProxyHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getHttpProxyPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getHttpProxyUid()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getHttpProxyPwd()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isStagingServerEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getStagingNDREnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getStagingNDREmail() + "")));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isNDRIncludeBodyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isNdrOnlyForOutboundEmails() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isArchiveGood() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isArchivePossible() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isArchiveSpam() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);		
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getReportersEmailAddress() + "")));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getReportersName() + "")));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getGoodSubject())));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getSpamSubject())));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getPossibleSpamSubject())));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode((appConfig.getSmtpErrorMessage())));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
		key = document.createElement(StringDecoder.decode(""));
		// The RMI binding host is followed by three ports, read back with fallbacks 7861, 7862 and
		// 7863.
		key.appendChild(document.createTextNode(appConfig.getRmiBindingHost() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getRmiLookupPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getRmiMasterPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getRmiSlavePort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isClusteringEnabledOld() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isClusterMasterOld() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// The restart hours written next are read back with fallback 0.
		key.appendChild(document.createTextNode(appConfig.isWatchdogEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getRestartAfterXHours() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isReplaceExistingLocalUserWhenAddingAdUser() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAsychProcessingForStaging() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// The cache trim percent and the socket linger time both read back with fallback 0.
		key.appendChild(document.createTextNode(appConfig.getAutoTrimCachePercent() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSocketLingerTime() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSkipInitialMessageCache() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getMachineDomainName()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getCpuMonitorPath()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getAdditionalLdapObjects()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
		key = document.createElement(StringDecoder.decode(""));
		// The sender history limit and minimum count read back with fallbacks 30 and 5.
		key.appendChild(document.createTextNode(appConfig.getSenderHistoryLimit() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSenderHistoryMinCount() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back as an int with fallback Integer.MAX_VALUE, which is 2147483647.
		key.appendChild(document.createTextNode(appConfig.getLoggingConfiguration() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 100.
		key.appendChild(document.createTextNode(appConfig.getMaxRecipientsPerConnection() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getMaxScoreForReports() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAllowEmailAssociationByUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 1024 * 1024 * 20, which is 20971520.
		key.appendChild(document.createTextNode(appConfig.getMaxEmailSize() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isRetainOlderReportsInMemory() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSharedBayesian() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isDisplayRawCodeInViewMessage() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAppendNdrHeader() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);	
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getClamAVHost()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 3310.
		key.appendChild(document.createTextNode(appConfig.getClamdPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// The four day counts from here read back with fallbacks -1, 30, 30 and 3, in this order.
		key.appendChild(document.createTextNode(appConfig.getNumDaysToHoldGoodMessages() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getNumDaysToHoldJunkMessages() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getNumDaysToHoldPossibleJunk() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getNumDaysToDisplayMessagesWithoutSearch() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// These four ports are also the inputs to detectIndependentRepository. On load they fall
		// back to 143, 993, 110 and 995, all above zero.
		key.appendChild(document.createTextNode(appConfig.getImapPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getImapSSLPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getPop3Port() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getPop3SSLPort() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isSaveProcessingEmails() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 1.
		key.appendChild(document.createTextNode(appConfig.getServerType() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);

		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isRejectEmailsForInvalidUsers() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAutoSyncAssociatedEmailsFromAD() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isInitialSetupDone() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSerialNumber()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAskQuestionWhenUserTriesToRestoreEmailFromDailyReport() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isDisplayPlainMessagesForUserMarkings() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isAutoFixUserRepository() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isXeamsAdEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Written from an int and read back through the int helper with fallback 0.
		key.appendChild(document.createTextNode(appConfig.getCsrfFilteringDisabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getLad() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getLastAskedForXeamsAd() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isIncludePossibleSpamInDailyReport() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isLoginCreationDisabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getReadNewsId()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 50.
		key.appendChild(document.createTextNode(appConfig.getAuthUserMessageThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSslCertificateFileName()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Uses the same encrypt-and-flag pattern and argument 8 as the earlier password element.
		// loadConfig checks the flag on this element separately, so each value decrypts on its
		// own.
		StringBuffer sslCertPwd = new StringBuffer().insert(0, TGlob.encryptPassword(appConfig.getSslCertificatePassword(), 8));
		key.appendChild(document.createTextNode(sslCertPwd.toString()));
		// The attribute flags the value as encrypted for loadConfig
		((Element)key).setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSslCertKeystoreType()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isStartTLSEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isStartTLS4ProxyEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isValidateRecipientWithNextHop() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getCd() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// The incorrect password threshold and the free disk threshold read back with fallbacks 5
		// and 100.
		key.appendChild(document.createTextNode(appConfig.getIncorrectPasswordThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getFreeDiskThreshold() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isForgeryAlert() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isGreyListingEnabledForProxy() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isGreyListingEnabledForStaging() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isOffice365ExcludedFromGreyListing() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getCatchAllRecipient()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDmarcRua()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDmarcRuf()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getDmarcObEmail()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.isDmarcReportingEnabled() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Read back with fallback 50.
		key.appendChild(document.createTextNode(appConfig.getObQueueAlert() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode(appConfig.getSynRblAuthKey()));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		// Written as a CDATA section rather than a text node, so characters such as < and & are
		// kept as they are instead of as entities. loadConfig reads it with the two-argument
		// lookup.
		key.appendChild(document.createCDATASection (appConfig.getReadReceiptSubject() ));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		
				
		// Now handle POP fetch - the parents
		Element elementPopFetch = document.createElement(StringDecoder.decode(""));
		// An empty list skips the loop, but the parent element is still appended to root with no
		// entries inside.
		List popFetchList = appConfig.getPopFetchList();
		for ( int i=0; i<popFetchList.size(); i++) {
			key = document.createElement(StringDecoder.decode(""));			
			// Because of &&, once success is false the remaining savePopFetcher calls are skipped
			// and their elements are appended without children. savePopFetcher as written returns
			// true, so every entry is filled and success stays true.
			success = success && savePopFetcher( (PopFetcherHolder) popFetchList.get(i), key);
			elementPopFetch.appendChild(extraPadding(2)); // 2 levels
			elementPopFetch.appendChild(key);
			// Trailing padding is depth 2 between entries and depth 1 after the last one. Example
			// with three entries: entries 0 and 1 end with depth 2, entry 2 ends with depth 1, and
			// then root adds its own padding.
			elementPopFetch.appendChild(extraPadding(i == popFetchList.size() -1 ? 1 : 2)); // If this was the last element, then at the end put only a minimum 
		}
		// The group element gets depth-1 padding on both sides, like the single settings around
		// it.
		root.appendChild(extraPadding(1));
		root.appendChild(elementPopFetch);		
		root.appendChild(extraPadding(1));
		
		root.appendChild(document.createComment(StringDecoder.decode("")));
		 
		key = document.createElement(StringDecoder.decode(""));
		// Written last, after the POP group, though loadConfig reads it among the first values.
		key.appendChild(document.createTextNode(appConfig.isDbUsedForPersistence() + ""));
		root.appendChild(extraPadding(1));
		root.appendChild(key);
		
		// Depth-0 padding is the last child, placed before root's end tag.
		root.appendChild(extraPadding(0));
		
		// Save the document
		saveDocument ( configFilePath);
		
		// The result reflects only the POP entries. The outcome of the saveDocument call above is
		// not captured.
		return success;
	}
	
	/**
	 * Appends the child nodes of a POP fetch entry to popFetchNode.
	 * @param holder Instance of PopFetcherHolder
	 * @param popFetchNode DOM Node to add child nodes
	 * @return always true
	 */
	private boolean savePopFetcher (PopFetcherHolder holder, Node popFetchNode) {
		// Writes six children in a fixed order: count, server, security, password, recipient and
		// user, each after depth-3 padding. loadPopFetcher asks for them in a different order,
		// each by its own name argument.
		Element key; 
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopFetchCount() + ""));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopFetchPopServer()));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopSecurity() + ""));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopFetchPwd()));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopFetchRecipient()));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);
		
		key = document.createElement(StringDecoder.decode(""));
		key.appendChild(document.createTextNode( holder.getPopFetchUser() + ""));
		popFetchNode.appendChild(extraPadding(3)); // 3 levels
		popFetchNode.appendChild(key);		
		
		// Closing depth-2 padding follows the last field, before the entry element itself ends.
		popFetchNode.appendChild(extraPadding(2)); // 2 levels
		
		return true;
	}
	
	/**
	 * Adds one PopFetcherHolder for each element child of the located group node to the list
	 * returned by getPopFetchList. Nothing here clears that list first.
	 */
	private void loadPopFetchers( AppConfig appConfig) {
		
		// If no group node comes back, the method returns and the list is left as it was.
		Node parentNode = goDeepAndGetElementNode(StringDecoder.decode(""), 5);
		if (parentNode == null) return;
		
		NodeList nodes = parentNode.getChildNodes();
		for (int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// This check skips padding, text and comment children, so only entry elements become
			// holders. An entry with missing fields still produces a holder, filled with whatever
			// the node-scoped lookups return.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// load the configuration
				PopFetcherHolder photoHolder = new PopFetcherHolder();				
				loadPopFetcher( photoHolder, node);
				// Each holder is filled completely before it is added, so the list never holds a
				// half-loaded entry.
				appConfig.getPopFetchList().add( photoHolder);
			}
		}		
	}
	
	/**
	 * Loads the configuration into the specified instance of AppConfig
	 * @param appConfig Instance of AppConfig
	 * @return True if successfully loaded, false otherwise
	 */
	public boolean loadConfig(AppConfig appConfig ) {		
		
		// A missing file returns false before anything is parsed, leaving appConfig exactly as the
		// caller passed it.
		File file = new File(configFilePath );
		if (!file.exists()) {
			return false;
		}

		// Parses the file into the inherited document. Every lookup below depends on this, so a
		// failed parse also returns false with appConfig untouched.
		boolean success = readConfigFile(configFilePath);
		if (!success) return false;
		
		// Any Throwable from the reads below ends in the outer catch, which prints the stack trace
		// and returns false. One example is a NullPointerException if a lookup returns null and
		// equals is called on it. Settings assigned before the failure stay in appConfig.
		try {
			appConfig.setDbUrl(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setJdbcClassName(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// Numeric settings pass their fallback as the last argument: 300 here, then 0 for the
			// report score and 4949 for the port.
			appConfig.setMaxConnections( getEmbeddedNodeValueInt(StringDecoder.decode(""), 300));
			appConfig.setMaxScoreForReports( getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			appConfig.setPassword(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 4949));
			appConfig.setWebServerPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5272));
			appConfig.setWebServerPort2(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			appConfig.setSecureWebServerPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			appConfig.setUserId(getEmbeddedNodeValue(StringDecoder.decode("")));

			// Read early even though saveConfig writes it last. Each value is requested by its own
			// name argument rather than by position.
			appConfig.setDbUsedForPersistence( getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
				
			appConfig.setSmtpHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSmtpUser(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSmtpProxyBindIP(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSmtpPassword(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// Uses equalsIgnoreCase where most flags use plain equals, so the letter case of the
			// stored text does not affect this one.
			appConfig.setSmtpAuthRequired(getEmbeddedNodeValue(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
			
			appConfig.setVmParams(getEmbeddedNodeValue(StringDecoder.decode("")));
						
			appConfig.setSpamLearner(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setPreferredUrl(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// Blank or null VM parameters only print a message to standard output, and loading
			// carries on. The JVM path and the service command below are checked the same way.
			if ( appConfig.getVmParams() == null || appConfig.getVmParams().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
			
			// The long read with fallback 1 is narrowed by the int cast. 4294967297 would become
			// 1, since only the low 32 bits survive.
			appConfig.setSyncTasksForCM( (int) getEmbeddedNodeValueLong(StringDecoder.decode(""), 1));
			appConfig.setModifiedFlagsBitmap(getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
			
			appConfig.setCsrfFilteringDisabled( getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));

			appConfig.setReplaceExistingLocalUserWhenAddingAdUser(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setOffice365ExcludedFromGreyListing(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// Read back with fallback -1.
			appConfig.setSlaveReloadBitmap(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1)); 
			
			appConfig.setAutoSyncAssociatedEmailsFromAD( getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setFlipBypassListToInclusion(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
			
			appConfig.setDrvEnabledOnPort2525ForExchange(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setRestrictFilteringToLocalUsers(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setHoneyPot(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setInHouse(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));		
			
			appConfig.setSmtpProxyServerEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// The proxy listen ports fall back to 25 and -1, and the target port on the lines
			// below to 25.
			appConfig.setProxySmtpPort( getEmbeddedNodeValueInt(StringDecoder.decode(""), 25));
			appConfig.setProxySmtpPort2( getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			appConfig.setTargetSmtpHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setTargetSmtpPort( getEmbeddedNodeValueInt(StringDecoder.decode(""), 25));
			// The two-argument lookup passes a fallback string before the comparison. The
			// plus-sign and per-user flags below use the same form.
			appConfig.setSmtpProxyIsAsync(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// The retry count is read before the interval, the reverse of the order in saveConfig.
			// Their fallbacks are 60 and 30.
			appConfig.setSmtpRetryCount(getEmbeddedNodeValueInt(StringDecoder.decode(""), 60));
			appConfig.setSmtpRetryInterval(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			appConfig.setAllowTempEmailsWithPlusSign(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode(""))
					.equals(StringDecoder.decode("")));
			
			appConfig.setPerUserBayesian(getEmbeddedNodeValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setAdminEmail(getEmbeddedNodeValue(StringDecoder.decode("")));		
			appConfig.setStatusEmailNotification(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setDnsServer(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setChallengeResponseEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setChallengeResponseEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			// The challenge threshold falls back to 300 and the noop interval below to 30.
			appConfig.setChallengeResponseThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 300));
			appConfig.setProxyNoopInterval(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			
			appConfig.setJvmPath(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			if ( appConfig.getJvmPath() == null || appConfig.getJvmPath().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
			
			// The junk threshold falls back to 400 and the donate value below to -1.
			appConfig.setJunkRepositoryThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 400));
			appConfig.setDonate(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			appConfig.setDonationEmail(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setVerifyWithExchange(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setLdapLookupRequired(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setLdapIntegratedUser(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setLdapUseInSmtpRcptTo(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// The password text is read first, and its element is then fetched with second
			// argument 2. This lets the attribute saveConfig added be checked before deciding
			// whether to decrypt.
			String pwd = getEmbeddedNodeValue("");
			Node pwdNode = goDeepAndGetElementNode("", 2);
			if (pwdNode !=null){ 
				// see if the value is flagged as encrypted
				StringBuffer isCDATA = new StringBuffer();
				// Decrypts only when getAttributeValue reports the attribute and the text it put
				// in the buffer equals the decoded token; otherwise the value is kept as read. The
				// 8 here must match the argument saveConfig gives encryptPassword.
				if (getAttributeValue(pwdNode, StringDecoder.decode(""), isCDATA) && isCDATA.toString().equals(StringDecoder.decode(""))) {
					pwd = TGlob.decryptPassword(pwd, 8);
				}
			}
			// Whichever path was taken, the resulting text goes to setEncryptedLdapPwd.
			appConfig.setEncryptedLdapPwd(pwd);
			
			appConfig.setIsExchange55(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
				
			appConfig.setLdapUser(getEmbeddedNodeValue(""));
			appConfig.setLdapRootName(getEmbeddedNodeValue(""));
			appConfig.setLdapServerHost(getEmbeddedNodeValue(""));
			appConfig.setLdapBaseDN(getEmbeddedNodeValue(""));
			// Read back with fallback 500.
			appConfig.setLdapScore(getEmbeddedNodeValueInt(StringDecoder.decode(""), 500));
			appConfig.setNtServiceCommand(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			if ( appConfig.getNtServiceCommand() == null || appConfig.getNtServiceCommand().trim().length() == 0) {
				System.out.println(StringDecoder.decode(""));
			}
						
			appConfig.setReadNewsId(getEmbeddedNodeValue(StringDecoder.decode(""))); 
			
			appConfig.setReadReceiptSubject(getEmbeddedNodeValue(StringDecoder.decode(""),""));
			
			appConfig.setSmtpSignature(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSmtpHeloCommand(getEmbeddedNodeValue(StringDecoder.decode(""))); 
			appConfig.setAllowSmtpAuthOnPrimary(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setAllowSmtpAuthOnSecondary(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setMultiDomain(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setSendSMTPErrorWhenQuarantined(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setIncludeRecipientInLiveUpdate(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setEmailLogFileName(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSubmitPhishing(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setLogConsoleStatements(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setAutoUpdateEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setAutoUpdateNotificationEnabled(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setSendAutoUpdateNotification(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
			appConfig.setAllowRemoteRestart(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setPopFetchEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
			// Read back with fallback 15, and the records-per-page value further down with
			// fallback 20.
			appConfig.setPopFetchInterval( getEmbeddedNodeValueInt(StringDecoder.decode(""), 15));
			appConfig.setRewriteEmailBeforeSending(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setReplaceNullsWithSpaceBeforeParsing(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setForgeryAlert(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setHttpProxyEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode(""))); 
			appConfig.setHttpProxyPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0)); 
			appConfig.setHttpProxyHost(getEmbeddedNodeValue(StringDecoder.decode(""))); 
			appConfig.setHttpProxyUid(getEmbeddedNodeValue(StringDecoder.decode(""))); 
			appConfig.setHttpProxyPwd(getEmbeddedNodeValue(StringDecoder.decode(""))); 
			appConfig.setStagingServerEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setValidateRecipientWithNextHop(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setViewMessageRecPerPage( getEmbeddedNodeValueInt( StringDecoder.decode(""), 20));
			appConfig.setCompactView(!getEmbeddedNodeValue(StringDecoder.decode("")).equals("")); 

			appConfig.setArchiveGood(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setArchivePossible(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setArchiveSpam(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setGoodSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setPossibleSpamSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			appConfig.setSpamSubject(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setSmtpErrorMessage(getEmbeddedNodeValue(StringDecoder.decode("")));	
			appConfig.setReportersEmailAddress(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			String reportersName;
			// A null or empty reporter name is replaced by the literal on the next line, so
			// setReportersName never receives null.
			if ((reportersName = getEmbeddedNodeValue(StringDecoder.decode(""))) == null || reportersName.isEmpty()) {
				reportersName = "";
			}
			appConfig.setReportersName(reportersName);
			
			appConfig.setCpuMonitorPath(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setMasterReportRecipient(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setRmiBindingHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			// The three RMI ports fall back to 7861, 7862 and 7863.
			appConfig.setRmiLookupPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7861));
			appConfig.setRmiMasterPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7862));
			appConfig.setRmiSlavePort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 7863));
			appConfig.setClusteringEnabledOld(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setClusterMasterOld(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));

			/* Watchdog */
			appConfig.setRestartAfterXHours(getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			appConfig.setWatchdogEnabled(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setAsychProcessingForStaging(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			// The cache trim percent here and the socket linger time below both fall back to 0.
			appConfig.setAutoTrimCachePercent( getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			appConfig.setSocketLingerTime( getEmbeddedNodeValueInt(StringDecoder.decode(""), 0));
			
			// These two flags, like the two read earlier in this method, are written by saveConfig
			// only when true.
			appConfig.setChore(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setDheeth(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setStagingNDREnabled(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			appConfig.setStagingNDREmail(getEmbeddedNodeValue(StringDecoder.decode(""),""));
			
			appConfig.setSynaManHost(getEmbeddedNodeValue(StringDecoder.decode(""),""));
			appConfig.setManualReportSender(getEmbeddedNodeValue(StringDecoder.decode(""),StringDecoder.decode("")));
			appConfig.setNDRIncludeBodyEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setNdrOnlyForOutboundEmails(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setSkipInitialMessageCache(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setMachineDomainName(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setAdditionalLdapObjects(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// The sender history limit and minimum count fall back to 30 and 5.
			appConfig.setSenderHistoryLimit(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			appConfig.setSenderHistoryMinCount(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5));
			
			// Falls back to Integer.MAX_VALUE, which is 2147483647.
			appConfig.setLoggingConfiguration(getEmbeddedNodeValueInt(StringDecoder.decode(""), Integer.MAX_VALUE));
		
			appConfig.setMaxRecipientsPerConnection(getEmbeddedNodeValueInt(StringDecoder.decode(""), 100));
			
			appConfig.setAllowEmailAssociationByUsers(! getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			// Falls back to 1024 * 1024 * 20, which is 20971520.
			appConfig.setMaxEmailSize(getEmbeddedNodeValueInt(StringDecoder.decode(""), 1024 * 1024 * 20 ));
			
			appConfig.setRetainOlderReportsInMemory(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setSharedBayesian(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setDisplayRawCodeInViewMessage(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));	
			
			appConfig.setAppendNdrHeader(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setClamAVHost(getEmbeddedNodeValue(StringDecoder.decode("")));
			// Falls back to 3310.
			appConfig.setClamdPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 3310));
			
			// The four day counts fall back to -1, 30, 30 and 3.
			appConfig.setNumDaysToHoldGoodMessages(getEmbeddedNodeValueInt(StringDecoder.decode(""), -1));
			appConfig.setNumDaysToHoldJunkMessages(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			appConfig.setNumDaysToHoldPossibleJunk(getEmbeddedNodeValueInt(StringDecoder.decode(""), 30));
			appConfig.setNumDaysToDisplayMessagesWithoutSearch(getEmbeddedNodeValueInt(StringDecoder.decode(""), 3));
			
			// These ports are loaded before the repository check further down, which reads them
			// through appConfig.
			appConfig.setImapPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 143));
			appConfig.setImapSSLPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 993));
			appConfig.setPop3Port(getEmbeddedNodeValueInt(StringDecoder.decode(""), 110));
			appConfig.setPop3SSLPort(getEmbeddedNodeValueInt(StringDecoder.decode(""), 995));

			appConfig.setSaveProcessingEmails(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			// Falls back to 1.
			appConfig.setServerType(getEmbeddedNodeValueInt(StringDecoder.decode(""), 1));
			
			appConfig.setRejectEmailsForInvalidUsers(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setInitialSetupDone(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setSerialNumber(getEmbeddedNodeValue(StringDecoder.decode("")));
						
			appConfig.setAskQuestionWhenUserTriesToRestoreEmailFromDailyReport(getEmbeddedNodeValue(StringDecoder.decode(""),StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setDisplayPlainMessagesForUserMarkings(! getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setAutoFixUserRepository(!getEmbeddedNodeValue(StringDecoder.decode("")).equals(""));
			
			appConfig.setXeamsAdEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setLastAskedForXeamsAd(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setIncludePossibleSpamInDailyReport(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setLoginCreationDisabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// Falls back to 50.
			appConfig.setAuthUserMessageThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 50));
			
			appConfig.setSslCertificateFileName(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			// Read through the long helper with fallback 0.
			appConfig.setConfigFlags(getEmbeddedNodeValueLong(StringDecoder.decode(""), 0));
						
			// Follows the same read-then-check-flag steps as the LDAP password, on its own
			// element.
			String sspw = getEmbeddedNodeValue(StringDecoder.decode(""));
			Node sspwNode = goDeepAndGetElementNode(StringDecoder.decode(""), 2);
			if (sspwNode !=null){ 
				// see if the value is flagged as encrypted
				StringBuffer isCDATASSTL = new StringBuffer();
				if (getAttributeValue(sspwNode, StringDecoder.decode(""), isCDATASSTL) && isCDATASSTL.toString().equals(StringDecoder.decode(""))) {
					sspw = TGlob.decryptPassword(sspw, 8);
				}
			}
			// Receives the decrypted text when the flag matched, or the stored text otherwise.
			appConfig.setSslCertificatePassword(sspw);
			
			appConfig.setSslCertKeystoreType(getEmbeddedNodeValue(StringDecoder.decode("")));
			

			appConfig.setStartTLSEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setStartTLS4ProxyEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			
			// The password threshold falls back to 5 and the disk threshold to 100.
			appConfig.setIncorrectPasswordThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 5));
			appConfig.setFreeDiskThreshold(getEmbeddedNodeValueInt(StringDecoder.decode(""), 100));
			
			appConfig.setGreyListingEnabledForProxy(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setGreyListingEnabledForStaging(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			appConfig.setEnableAdWithSmtpProxy(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			appConfig.setCatchAllRecipient(getEmbeddedNodeValue(StringDecoder.decode("")));
			
			appConfig.setDmarcRua(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			appConfig.setDmarcRuf(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			appConfig.setDmarcObEmail(getEmbeddedNodeValue(StringDecoder.decode(""), ""));
			appConfig.setDmarcReportingEnabled(getEmbeddedNodeValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			
			// These three are read through the long helper with fallback 0.
			appConfig.setCd(getEmbeddedNodeValueLong(StringDecoder.decode(""),  0));
			appConfig.setLad(getEmbeddedNodeValueLong(StringDecoder.decode(""),  0));
			appConfig.setUced(getEmbeddedNodeValueLong(StringDecoder.decode(""),  0));
			
			// Falls back to 50.
			appConfig.setObQueueAlert(getEmbeddedNodeValueInt(StringDecoder.decode(""), 50));
			
			appConfig.setSynRblAuthKey(getEmbeddedNodeValue(StringDecoder.decode("") ));
			
			// A stored positive value is used as is; otherwise it is detected
			int repository = getEmbeddedNodeValueInt(StringDecoder.decode(""), 0); 
			
			// Example: a stored 1 is used directly. A stored 0, or the fallback 0, runs detection,
			// which sets 0 when the POP3 port is 110.
			if (repository > 0) {
				appConfig.setIndependentRepository(repository);
			} else {
				// A failure during detection is swallowed, so the independent repository setting
				// keeps whatever value it had and the load can still return true.
				try { 
					detectIndependentRepository(appConfig);
				} catch (Throwable e) {

				}
			} 
			
			// A failure while building POP fetch entries is swallowed too. Holders added before
			// the failure stay in the list, and loading still succeeds.
			try {
				// Now retrieve POP Fetch settings
				loadPopFetchers(appConfig);
			} catch (Throwable e) {
				
			}
			
			// Kept as a raw string so that the parse below can fall back to 10 on bad text as well
			// as on null.
			String archiveAfter = getEmbeddedNodeValue(StringDecoder.decode(""));
			try {
				// Null gives 10, and 45 gives 45. Text such as 4x throws NumberFormatException,
				// which the catch turns into 10.
				appConfig.setArchiveAfter( archiveAfter == null ? 10 : Integer.parseInt(archiveAfter));
			} catch ( NumberFormatException excp) {
				appConfig.setArchiveAfter(10);
			}

		} catch ( Throwable t) {
			t.printStackTrace();
			return false;
		}
		
		// Reached only when no Throwable escaped the reads above. Failures swallowed in detection
		// and in the POP fetch step do not change this result.
		return true;
		
	}
	
}
