package com.velronia.xeams.rulesengine;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.dkim.DkimChecker.DKIMCheckerResponse;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.DelimitedList;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.UrlFetcher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.spf.SpfCache;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.users.RecipientCollector;
import com.velronia.xeams.util.AuthUserRateMonitor;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.MessageFileMover;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import unnamed.StringDecoder;

/**
 * Rules Engine.
 */
public class RulesEngine implements ScheduledTask, SMProfile, Refreshable, MaxEmailActions {

	private int profileId;
	public int junkCount = 0;
	private EngineSettings settings;
	private static final String configFilePath;

	public static final int MODE_TWO = 2;

	private static final String blacklistFileName;
	private HashSet<String> blacklist;

	private HashSet<String> blockedSet;

	private SenderHistoryStore senderHistory;
	
	public static int globalCounter;

	
	private HashMap<String, MonitorSink> handlers;

	private BayesianStore bayesianClassifier;

	
	public static String serverName;

	static final Object lock;

	private static final String EMPTY = ""; //$NON-NLS-1$
	private String lastMessage;
	public static final int LIMIT_SCORE = 99;


	/**
	 * Run the filter passes in turn and return the accumulated junk score. As soon as the
	 * running total drops below -1000, the total so far is returned.
	 */
	public int runAllChecks(MailParser mp, StringBuffer reason, EmailCheckResult result, boolean unused, ReportCollector collector, MessageCheckResult checkResult) {
		int score = 0;

		try {
			result.getPerfTime()[20] = System.currentTimeMillis();
			int score1 = applyFilterRules(mp, reason, unused, collector);
			result.getPerfTime()[21] = System.currentTimeMillis();
			if(score1 < -1000){
				return score1;
			}

			result.getPerfTime()[14] = System.currentTimeMillis();
			int score2 = score1 + scoreMessageFilters(mp, reason, unused, collector, checkResult);
			result.getPerfTime()[15] = System.currentTimeMillis();
			if(score2 < -1000){
				return score2;
			}

			result.getPerfTime()[12] = System.currentTimeMillis();
			int subjectScore = score2 + applySubjectFilters(mp, reason, unused, collector);
			result.getPerfTime()[13] = System.currentTimeMillis();
			if(subjectScore < -1000){
				return subjectScore;
			}


			result.getPerfTime()[10] = System.currentTimeMillis();
			int headerScore = subjectScore + scoreHeaderFilters(mp, reason, unused, collector);
			result.getPerfTime()[11] = System.currentTimeMillis();
			if(headerScore < -1000){
				return headerScore;
			}


			result.getPerfTime()[8] = System.currentTimeMillis();
			int bodyScore = headerScore + applyBodyFilters(mp, reason, unused, collector);
			result.getPerfTime()[9] = System.currentTimeMillis();
			if(bodyScore < -1000){
				return bodyScore;
			}

			score = bodyScore;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e); 
			return 0;
		}

		return score;
	}


	/**
	 * Add the configured penalty to the check result and record a hit for the
	 * authenticated user of the message.
	 * 
	 * @param message
	 * @param result
	 * @param checkResult
	 * @param unused
	 * Whether the penalty is applied at all.
	 */
	private void addPenaltyScore(MailMessage message, EmailCheckResult result, MessageCheckResult checkResult, boolean unused) {

		boolean enablePenality = unused;

		if(enablePenality){

			if(!isScanning()){
				return;
			}

			if(message.isLocalSender()){

				if(message.isAccepted()){

					int extraPoints = Integer.parseInt(System.getProperty("", StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$

					checkResult.warningCount += extraPoints;
					appendLogLine(result.getReason(), extraPoints, StringDecoder.decode("")); //$NON-NLS-1$

					AuthUserRateMonitor.getInstance().recordHit(message.getAuthUser());
				}
			}
		}
	}

	/**
	 * Return a boolean value, indicating whether the junk email filter is enabled.
	 * 
	 * @return
	 * True, if the filter is enabled.
	 */
	public boolean isFilterEnabled() {
		return settings.isFilterEnabled();
	}

	/**
	 * Return the maximum score configured for the engine.
	 */
	public int getMaxScore() {
		return settings.getMaxScore();
	}

	/**
	 * Retrieve the vector of attachment filters.
	 * 
	 * @return
	 * The vector of {@link AttachmentFilter} objects.
	 */
	public Vector<AttachmentFilter> getRuleSet() {
		return settings.getAttachmentFilters();
	}


	/**
	 * Load the rules file. The file is searched in the directories 0, 2 and 1, in that order.
	 * When it is not found in directory 1, it is moved there after being submitted.
	 * 
	 * @param baseName
	 * The name of the rules file.
	 * 
	 * @param extra
	 * Any arbitrary string that the caller can pass, and available within each run.
	 * 
	 * @return
	 * Return <code>true</code> if a file name was given. Return <code>false</code> otherwise.
	 */
	public boolean loadRuleFile(String baseName, String extra) {
		String recipient = MessageFileHolder.parseFileDate(baseName);
		if (baseName != null && baseName.length() > 0) {

			int dir = 0;
			File ruleFile = new File(resolveDirectory(dir, recipient, true) + EMPTY + baseName);
			if (!ruleFile.exists()) {
				dir = 2;
				ruleFile = new File(resolveDirectory(dir, recipient, true) + EMPTY + baseName);
			}

			if (!ruleFile.exists()) {
				dir = 1;
				ruleFile = new File(resolveDirectory(dir, recipient, true) + EMPTY + baseName);
			}

			if (!ruleFile.exists()) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + baseName + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}

			LoggingFW.log(20000, EMPTY, StringDecoder.decode("") + baseName ); //$NON-NLS-1$

			submitFileMessage(ruleFile.getAbsolutePath(), extra);

			if (dir != 1) {
				MessageFileMover minder = new MessageFileMover();
				minder.move(baseName, dir, 1, profileId);
				extra = null;
			}

			LoggingFW.log(20000, EMPTY, StringDecoder.decode("") + baseName+ StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	/**
	 * Return the name of the global rules file.
	 * 
	 * @return
	 * The name of the global rules file.
	 */
	public String getRulesFileName() {
		return settings.getRulesFileName();
	}


	/**
	 * Check whether the license has expired and the grace period is over.
	 * 
	 * @return
	 * True, if the license is expired.
	 */
	private boolean isLicenseExpired() {

		String expireCode = System.getProperty(StringDecoder.decode("")); //$NON-NLS-1$

		if(expireCode != null){
			DelimitedList dl = new DelimitedList(expireCode, EMPTY);
			if(dl.size() == 2){
				long expireMillis = Long.parseLong(dl.get(0));
				int checkCode = Integer.parseInt(dl.get(1));

				if((checkCode == dl.get(0).hashCode()) && expireMillis > System.currentTimeMillis()){
					return false;
				}
			}
		}

		long uced = AppConfig.getInstance().getUced();

		long elaspedSinceLastCheck = System.currentTimeMillis() - LicenseManager2.getInstance().lastCheckTime;

		// Without a recorded start of the grace period, re-check at most once every 3 hours.
		if(uced == 0 && elaspedSinceLastCheck < 3 *60*60*1000){
			return false;
		}

		// Re-check the license to see that it is a valid license.
		LicenseManager2.getInstance().lastCheckTime = System.currentTimeMillis();

		boolean isExpired = (LicenseManager2.getInstance().getLicensedCount() < RecipientCollector.getInstance().countRecipients());

		// A valid license resets the start of the grace period.
		if(!isExpired){
			AppConfig.getInstance().setUced(0);
			return false;
		}

		// Now we know that license is invalid. Check to see if we are still in grace period
		if(uced == 0){
			AppConfig.getInstance().setUced(System.currentTimeMillis());
			AppConfig.getInstance().saveConfig();
			return false;
		}

		long graceElapsed = uced + Long.parseLong(System.getProperty(StringDecoder.decode(""), //$NON-NLS-1$
				StringDecoder.decode("")))  *  24 * 60 * 60 * 1000; //$NON-NLS-1$

		if( graceElapsed < System.currentTimeMillis()){
			return true;
		}

		return false;
	}

	/**
	 * Set the name of the rules file. An empty or missing name clears it.
	 * 
	 * @param fileName
	 * The name of the new rules file. This should be the full path and not just the file name.
	 */
	public void setRulesFile(String fileName) {
		if(fileName == null || fileName.isEmpty()){
			settings.setRulesFile(""); //$NON-NLS-1$
			return;
		}
		File rulesFile = new File(fileName);
		if (!rulesFile.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName ); //$NON-NLS-1$
			return;
		}
		settings.setRulesFile(fileName);
	}


	/**
	 * Return the vector of warnings. Note: This returns a vector of {@link MatchFilter} objects and not
	 * String objects.
	 * 
	 * @return
	 */
	public Vector<MatchFilter> getWarnings() {
		return settings.getWarnings();
	}

	/**
	 * Return the current penalty value.
	 * 
	 * @return
	 * The current penalty value.
	 */
	public int getPenalty() {
		return settings.getPenalty();
	}

	private void applyFooterToBody(MailMessage message, EmailCheckResult result, MailParser mp) {

		if (message.getSize() < settings.getMinimumSize()) {
			return;
		}

		if (!settings.isFooterEnabled()){
			return;
		}
		
		if(message.getDirection(true) != 2){
			return;
		}

		String sender = EmailAddressUtil.extractAddress(message.getSender());

		if (settings.isFilterEnabled() && SpfCache.getInstance().contains(sender)) {
			return;
		}

		String header = mp.getHeader(EMPTY, EMPTY);
		if (header != null && header.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
				
		if(!mp.isBodyInHtml()){
			return;
		}

		
		byte[] newBody = null;
		try {
			byte[] body = null;
			if (result.getModifiedBody() != null && result.getModifiedBody().length > 0) {
				body = result.getModifiedBody();
			} else {
				body = message.getContent();
			}

			newBody = new UrlFetcher().filterMessage(getLookupCallback(), body);
			if (newBody == null) {
				return;
			}
						
			result.setModifiedBody(newBody);

			return;
		} catch (Throwable e) {	
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}

	}


	/**
	 * Return the footer text.
	 * 
	 * @return
	 * The footer text.
	 */
	public String getFooterText() {
		return settings.getFooterText();
	}


	/**
	 * Return the list of blocked languages.
	 * 
	 * @return
	 * The list of {@link LanguageFilter} object.
	 */
	public List<LanguageFilter> getBlockedList() {
		return settings.getBlockedLanguages();
	}



	private void processHeader(MailMessage message, String value) {
		if (value == null || value.isEmpty()) {
			return;
		}
		int loc = value.indexOf(EMPTY);

		if (loc >= 0) {
			message.addFlag(EMPTY);
		}
	}

	private boolean signMessageBody(MailMessage message, EmailCheckResult result, MailParser mp) {
		if (mp == null) {
			return false;
		}

		if (!passesSenderFilter(mp, message)){
			return false;
		}

		if (settings.getFooterText() == null || settings.getFooterText().length() <= 0) {
			return false;
		}

		LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$

		String footer = buildFooter();
		byte[] newBody;

		newBody = mp.toMimeBytes(footer, true);
		if (newBody == null || newBody.length <= 1) {
			LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}
		LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
		result.setModifiedBody(newBody);
		return true;
	} 


	private int verifyDkim(MailParser mp, MailMessage msg, StringBuffer reason, MessageCheckResult checkResult) {

		int dkimState = msg.getDirection(true);
		
		if(dkimState == 1 || dkimState == 3){
			checkResult.setSenderDomain(""); //$NON-NLS-1$
			checkResult.setHeaderDomain(""); //$NON-NLS-1$
			checkResult.setDkimResponse(DKIMCheckerResponse.NO_SIGNATURE);
			return 0;
		}

	
		String temp = mp.getHeader(EMPTY, EMPTY);		
		
		if(temp != null){
			checkResult.setSenderDomain(""); //$NON-NLS-1$
			checkResult.setHeaderDomain(""); //$NON-NLS-1$
			checkResult.setDkimResponse(DKIMCheckerResponse.NO_SIGNATURE);
			return 0;	
		}
		
		if(msg.getRoute() == 4 || msg.getRoute() == 9){
			checkResult.setSenderDomain(""); //$NON-NLS-1$
			checkResult.setHeaderDomain(""); //$NON-NLS-1$
			checkResult.setDkimResponse(DKIMCheckerResponse.NO_SIGNATURE);
			return 0;	
		}		

		DkimChecker dkimChecker = new DkimChecker();

		DKIMCheckerResponse r = dkimChecker.verify( msg.getContent());
		
		checkResult.setDkimResponse(r);
		
		if(r == DKIMCheckerResponse.NO_SIGNATURE){
			checkResult.setSenderDomain(""); //$NON-NLS-1$
			checkResult.setHeaderDomain(""); //$NON-NLS-1$
			appendLogLine(reason, settings.getMaxScore(), StringDecoder.decode("")); //$NON-NLS-1$
			return settings.getMaxScore();
		}
		else{
			checkResult.setSenderDomain(dkimChecker.getSenderDomain());
			checkResult.setHeaderDomain(dkimChecker.getHeaderDomain());
		}
		
		if(r == DKIMCheckerResponse.PERM_FAIL){

			if(LoggingFW.isDebugEnabled("")){ //$NON-NLS-1$
				LoggingFW.log(10000, "", StringDecoder.decode("") + msg.getId()+StringDecoder.decode("")+ msg.getSender()+StringDecoder.decode("") +  msg.getRemoteAddress()+ StringDecoder.decode("")+ dkimChecker.getFailureReason()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
			

			appendLogLine(reason, settings.getPenalty(), StringDecoder.decode("") + dkimChecker.getFailureReason() ); //$NON-NLS-1$

			return settings.getPenalty();
		}

		
		return 0;
	}

	private boolean passesSenderFilter(MailParser mp, MailMessage msg) {
		if(AppConfig.CURRENT_PROG != 1){
			LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}

		if(!msg.isAccepted()){
			return false;
		}		
		
		if(!msg.isPrivileged()){
			if(settings.isGlobalAccountExcluded()){
				if(msg.getRoute() == 1){
					LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
					return false;
				}
			}
		}

		if(msg.getRoute() == 2 && settings.isSmtpFooterEnabled() && msg.getRecipients() != null){
			for(int index = 0; index <  msg.getRecipients().size(); index++) {
				String email = (String) msg.getRecipients().get(index);
				if(settings.isLocalDomainCheckEnabled()){				
					if( RelayPermissionChecker.getInstance().isLocalDomain(email)){
						LoggingFW.log(10000, lock, StringDecoder.decode("") + email + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
						return false;
					}
				}
			}
		}

		if(msg.getRoute() == 2 && !settings.isSmtpFooterEnabled()){
			LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}

		if(msg.getRoute() == 1 && !settings.isAdminFooterEnabled()){
			LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}		

		try{
		
			boolean blocks = false;

			if(blacklist == null){
				blacklist = new HashSet<String>(11);

				File file = new File(blacklistFileName);
				if(file.exists()){
					TGlob.fillSetWithFileEntries(blacklist, file);
					blocks = true;
				}
			}
			else{
				blocks = blacklist.size() > 0;
			}
			
			if(blockedSet == null){
				blockedSet = new HashSet<String>(11);

				File file = new File(configFilePath);
				if(file.exists()){
					TGlob.fillSetWithFileEntries(blockedSet, file);
					blocks = true;
				}
			}
			else{
				if(blockedSet.size() > 0){
					blocks = true;
				}
			}

			// Nothing to block on, so the message passes.
			if(!blocks){
				LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
				return true;
			}		
			
			if(blockedSet.contains(StringDecoder.decode("")) || blacklist.contains(StringDecoder.decode(""))){ //$NON-NLS-1$ //$NON-NLS-2$
				LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
				return false;
			}
			
			// Reject the message if any blocked entry appears in the sender's address.
			String sender = mp.getFrom();
			if(sender != null){
				for(String candidate  : blockedSet) {
					if(sender.toLowerCase().indexOf(candidate.toLowerCase()) >= 0) {
						LoggingFW.log(10000, lock, StringDecoder.decode("")+ candidate); //$NON-NLS-1$
						return false;
					}
				}
			}

			String[] recipientss = mp.getAllRecipients();
			if(recipientss == null){
				LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
				return false;
			}

			// See if any of the recipient is explicitly blocked
			for(int index = 0; index < recipientss.length; index++) {
				for(String candidate : blacklist) {
					if(recipientss[index] != null && recipientss[index].toLowerCase().indexOf(candidate.toLowerCase()) >= 0) {
						LoggingFW.log(10000, lock, StringDecoder.decode("") + candidate);					 //$NON-NLS-1$
						return false;
					}
				}
			}

			LoggingFW.log(10000, lock, StringDecoder.decode("")); //$NON-NLS-1$
			
			return true;

		}catch (Exception e) {
			LoggingFW.log(10000, lock, StringDecoder.decode("")  + e.getMessage()); //$NON-NLS-1$
			LoggingFW.log(30000, this, StringDecoder.decode("")  + e.getMessage()); //$NON-NLS-1$
			return false;
		}
	}

	public static String buildKey(int recipientsHashCode, int extra, int count, String key2) {
		if (count <= 0) {
			count = PersistentCounter.getDefaultInstance().increment(StringDecoder.decode("")); //$NON-NLS-1$
		}
		String key =  TGlob.intToStr(recipientsHashCode, 5) + EMPTY + extra + EMPTY + key2 + EMPTY + count;
		return key;
	}



	private int checkCountryScore(MailParser mp, StringBuffer reason, String from, boolean unused, ReportCollector collector) {
		int importanceScore = unused ? 1: 0;
		importanceScore = 0;

		if(!IpCountryLookup.isLoaded()){
			return 0;
		}

		// Score each external relay ip by the country it belongs to.
		List em = mp.getExternalRelayIPs();

		boolean allIPLimit = settings.hasOption(256L);

		for(int index = 0; index < em.size(); index++) {
			String loopIP = (String) em.get(index);
			if(loopIP != null){
				String country = null;
				try{
					country = IpCountryLookup.getInstance().lookupIp(loopIP);
				}catch(InvalidInputException e){
					continue;
				}
				if(country != null && country.length() == 2){

					CountryFilter countryFilter = new CountryFilter();
					countryFilter.setCountryCode(country);
					int index2 = getMatchedRules().indexOf(countryFilter);

					if(allIPLimit){
						// If filter not found, then block.
						if(loopIP.equals(from) && index2 == -1 && !country.equals(EMPTY)){
							importanceScore += getSpamThreshold();
							appendLogLine(reason, getSpamThreshold(), StringDecoder.decode("")  + IpCountryLookup.getInstance().lookupValue(country) + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					else{
						// If entry is found
						if(index2 != -1){
							countryFilter = (CountryFilter) getMatchedRules().get(index2);						
							if(countryFilter != null && (countryFilter.isAllIP() || loopIP.equals(from))){
								importanceScore += countryFilter.getScore();
								appendLogLine(reason, countryFilter.getScore(), StringDecoder.decode("") + countryFilter.getCountry() + StringDecoder.decode(""));	 //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
				}
			}
		}

		return importanceScore;
	}

	public List<String>getFilterList2(){
		return settings.getFilterList();
	}


	@Override
	public String getJunkMarkerFooterMessage() {
		HolderForJunkMarkerInFooter holder = buildJunkFooter();
		return holder.getFooterMessage();
	}	
}
