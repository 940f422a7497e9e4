package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.bean.DmarcBean;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.ReasonFormatter;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.MailDeliverer;
import com.velronia.xeams.util.MessageRouter;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import unnamed.StringDecoder;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

	private int profileId;
	private SenderHistoryStore ruleStore;
	public static int instanceCount2;
	public static final String DEFAULT_TAG;
	public static final int NO_VALUE = -87654321;
	private EventSink eventSink;
	private String profileName;
	private EngineSettings settings;
	public static String configValue;
	static final Object LOCK;
	public static final int DEFAULT_MODE = 2;
	private static final String EMPTY = "";
	public static final int ALTERNATE_MODE = 3;
	private static final String RESOURCE_PATH;
	private BayesianStore bayesianClassifier;
	private static final String BLANK = "";

	
	public int applyFilters (StringBuffer reason, boolean updateCounter, int warningCount, String messageText, String header, ReportCollector reportCollector) { 
		int i = 0;
		for (i=0; i<settings.getBodyFilters().size(); i++) {
			BodyFilter filter = (BodyFilter) settings.getBodyFilters().get(i);
			if (filter.getExpirationTime() <= 0 || filter.getExpirationTime() >= System.currentTimeMillis()) {
				if (filter.isPreProcessor() == false) {
					int countBefore = warningCount;
					if ((warningCount = evaluateCondition (messageText, header, warningCount, filter, filter.isMatchCase())) != countBefore) {
						if (updateCounter) {
							if (reportCollector != null) {
								reportCollector.addFilterCount (filter.getValue(), 1);
							}
						}
						appendLogLine(reason, warningCount - countBefore, StringDecoder.decode("")+filter.getOperatorString()+StringDecoder.decode("")+filter.getHtmlValue()+StringDecoder.decode(""));
					}
				}
			}
		}

		return warningCount;
	}

	
	public void addHandler (HeaderFilter headerFilter) {
		if (headerFilter == null) {
			return;
		}
		settings.setOption (4, headerFilter);
	}


	public void setLimit3 (int value) {
		settings.setLevel (value);
	}

	
	public static int parseActionCode (String action) {
		int actionCode = 6;
		if (action == null || action.trim().length() == 0) {
			actionCode = 6;
		
		} else if (action.equalsIgnoreCase (StringDecoder.decode(""))) {
			actionCode = 1;
			
		} else if (action.equalsIgnoreCase ("")) {
			actionCode = 2;
			
		} else if (action.equalsIgnoreCase ("")) {
			actionCode = 0;
			
		} else {
			actionCode = 6;
		}
		return actionCode;
	}

	
	public DmarcBean getDmarcBean () {
		DmarcBean bean = new DmarcBean ();
		bean.setEnabled(settings.isEnabled());
		bean.setEnableReporting(AppConfig.getInstance().isDmarcReportingEnabled());
		bean.setRua(AppConfig.getInstance().getDmarcRua());
		bean.setRuf(AppConfig.getInstance().getDmarcRuf());
		bean.setObEmail(AppConfig.getInstance().getDmarcObEmail());
		bean.setScoreNone(settings.getScoreNone());
		bean.setScoreQuarantine(settings.getScoreQuarantine());
		bean.setScoreReject(settings.getScoreReject());
		return bean;
	}
	

	public void setMaxCount (int value) {
		settings.setOption (7, value);
	}


	private void applyRuleScore (MailMessage mail, EmailCheckResult emailResult, ReportCollector reportCollector, MessageCheckResult result, MailParser mailHeader, boolean checksEnabled) {
		if (mail.getDirection()==9) { 
			return;
		}
		
		if (checksEnabled) {
			result.rejectCount = scoreLanguage(mailHeader, emailResult.getReason(), mail.getEnvelopeSender(), mail.isLocalSender(), reportCollector);
			result.warningCount += result.rejectCount;
		}
	}

	
	public void setCheckEnabled (boolean value) {
		settings.setCheckEnabled (value);
	}


	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("")+profileId;
	}

	
	public int getFilterCount () {
		return settings.getFilterCount();
	}


	private boolean checkClusterProfile (EngineSettings serverSettings) throws VelroniaException {
		if (AppConfig.getInstance().isClusterSlaveEnabledOld() && (profileId != 0 || profileId != 99) && 
				SlaveFacade.getInstance().isMasterAlive()) {
			if (serverSettings.matchesRemote (SlaveFacade.getInstance().fetchProfileFromMaster(profileId))) {
				LoggingFW.log (20000, this, StringDecoder.decode("") + profileId);
				return true;
			}
		}
		
		if (serverSettings.isVerbose() == true) {
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getRules().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getBodyFilters().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getApprovedList().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getBlockedList().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getHeaderFilters().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getCountryFilters().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getRoutingRules().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getOofRules().size());
			LoggingFW.log (10000, "", StringDecoder.decode("")+serverSettings.getWhitelist().size());
			if (AppConfig.CURRENT_PROG == 3) {
				serverSettings.setMaxScore (serverSettings.getMaxScore()-1);
			}
		}else {
			LoggingFW.log (50000, this, StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + StringDecoder.decode(""));
			return false;
		}

		return true;
	}


	private void sendNotificationEmail (MailMessage mail, EmailCheckResult emailResult) {
		
		if (!AppConfig.getInstance().isConfigFlagUp(33554432L)) {
			return;
		}
		
		if (mail.getRecipients().size() == 0) {
			return;
		}
		
		if (mail.isOutboundOnly() == false && mail.isMarkedForReview()==false) {
			return;
		}
		
		boolean send = false;
		if (mail.getDeliveryMode() == 1) {
			send = true;
		}else if (mail.getDeliveryMode() == 3) {
			String value = System.getProperty("", "");
			if (value.equals(StringDecoder.decode(""))) {
				send = true;
			}
		}else if (mail.getDeliveryMode() == 2) {
			String value = System.getProperty("", "");
			if (value.equals(StringDecoder.decode(""))) {
				send = true;
			}
		}
		
		if (send == false) {
			return;
		}

		if (mail.getSenderAddress() == null || EmailAddressUtil.isValidAddress(mail.getSenderAddress()) == false) {
			return;
		}
		
		File outboundTemplate = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		String template = TGlob.fetchUrlToLocalFile(StringDecoder.decode(""), outboundTemplate);
		if (template.trim().isEmpty()) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		String recipient; 
		if (mail.getRecipients().size() == 1) {
			recipient = mail.getPrimaryRecipient();
		}else {
			recipient = mail.getRecipients().get(0) + StringDecoder.decode("") + (mail.getRecipients().size()-1) + StringDecoder.decode("");
		}
		String header = mail.getRawContent();
		String reason = ReasonFormatter.generateHTML(emailResult.getReason().toString(), StringDecoder.decode(""));
		String from = System.getProperty("", StringDecoder.decode(""));
		Hashtable<String, String> map = new Hashtable<>();
		map.put (StringDecoder.decode(""), mail.getMessageText());
		map.put (StringDecoder.decode(""), AppConfig.getInstance().getPreferredUrlNeverBlank());
		map.put ("", MailMessage2.getFirstHeader(header, ""));
		map.put ("", recipient);
		map.put (StringDecoder.decode(""), TGlob.formatDate());
		map.put (StringDecoder.decode(""), reason); 
		map.put (StringDecoder.decode(""), "" + emailResult.getFinalScore());
		
		String messageToSend = TGlob.replaceToken(template, map, StringDecoder.decode(""));
		String domain = System.getProperty("", "");
		MailDeliverer mailDeliverer = new MailDeliverer ();
		String to = mail.getSenderAddress();
		mailDeliverer.deliverMessage(to, domain, "", "", from, messageToSend, true);
	}

	
	public int getPendingCount () {
		return settings.getPendingCount();
	}


	
	private void deliverToUser (byte[] emailHeader, byte[] fullEmail, String toX, String reportFolderName, int flags, String gmFolderName, boolean compressed) {
		User user = UserRepository.getInstance().getUser(toX);
		if (user == null) {
			user = UserRepository.getInstance().resolveUser(toX);
		}

		if (user != null) {
			LoggingFW.log (10000, "", StringDecoder.decode("") + reportFolderName + StringDecoder.decode("") + user.getEmail());
			
			byte[] data = emailHeader;
			
			if (fullEmail != null && fullEmail.length > 0) {
				data = fullEmail;
			} else if (gmFolderName != null) {
				MailMessage2 mailMessage = new MailMessage2 (emailHeader);
				mailMessage.setHeader ("", gmFolderName, true);
				data = mailMessage.getBytes();
			}

			user.getFolders().storeMessage(reportFolderName, maybeCompressMessage (data, compressed, this.profileId), flags, true);
			
		}else {
			LoggingFW.log (10000, "", StringDecoder.decode("")+toX);
		}
		
	}


	
	private boolean matchesProfile (MailParser emailHeader) {
		return isFromSameDomain (emailHeader, (String) null);
	}


	public boolean isWhitelisted (String email) {
		if (settings.getWhitelist() == null) {
			return false;
		}
		return settings.getWhitelist().contains(email);
	}


	public void setBatchSize2 (int value) {
		settings.setOption (6, value);
	}


	public void setTimeout (long value) {
		settings.setTimeout (value);
	}

	
	public void resetCounters () {
		settings.resetCounters();
	}

	
	public int getHitCount () {
		return settings.getHitCount();
	}
	
 

	private String buildNotificationText (EmailCheckResult reason, boolean shouldAdd) {
		StringBuffer whitelist = new StringBuffer ();
		StringBuffer blacklist = new StringBuffer ();
		String url = buildWebUrl (reason);
		if (shouldAdd) {
			whitelist.append (StringDecoder.decode("")+url+StringDecoder.decode(""));
			blacklist.append (StringDecoder.decode("")+url+StringDecoder.decode(""));
		} else {
			whitelist.append (StringDecoder.decode("")+url+StringDecoder.decode(""));
			blacklist.append (StringDecoder.decode("")+url+StringDecoder.decode(""));
		}
		
		String template = settings.getTemplate(); 
		String summary;
		if (reason.getMsgType() == 1) {
			summary = new StringBuilder(StringDecoder.decode("")).append(whitelist.toString()).toString();
		} else if (reason.getMsgType() == 0) {
			summary = new StringBuilder(StringDecoder.decode("")).append(blacklist.toString()).toString();
		} else {
			summary = new StringBuilder(StringDecoder.decode("")).append(
					whitelist.toString() + StringDecoder.decode("") + blacklist.toString()).toString();
		}

		Hashtable<String, String> replacements = new Hashtable<>(3);
		replacements.put(StringDecoder.decode(""), summary);
		return TGlob.replaceToken(template, replacements);
	}


	public void setRetention (int value) {
		settings.setRetentionDays (value);
	}


	public int getRuleListSize () {
		return settings.getRuleList().size();
	}


	public static int getInstanceCount () {
		return instanceCount2;
	}

	
	private boolean isStagingDomain (MailMessage message) {
		String fromHeaders = message.getSenderAddress();
		String env = message.getEnvelopeSender();
		
		String domain = TGlob.extractDomainFromEmail(fromHeaders);
		return StagingServerConfig.getInstance().hasLocalDomain (domain);
	}


	public int getLimitCount () {
		return settings.getLimitCount();
	}


	public static int countProfileFiles () {
		PatternFileFilter fileFilter = new PatternFileFilter();
		fileFilter.addInclude (StringDecoder.decode(""));
		File files[] = new File (DEFAULT_TAG).listFiles (fileFilter);
		if (files == null) {
			return -1;
		}
		return files.length;
	}

	
	public Vector<HeaderFilter> getNoticeList () {
		return settings.getHeaderFilters();
	}


	public Vector<BodyFilter> getFilterList3() { 
		return settings.getBodyFilters();
	}


	private void applyTimedScore (MailMessage mail, EmailCheckResult emailResult, ReportCollector reportCollector, MessageCheckResult result, MailParser mailHeader, boolean checksEnabled) {
		emailResult.getPerfTime()[6] = System.currentTimeMillis();

		if (checksEnabled && result.warningCount >= settings.getThreshold()) {
			LoggingFW.perf (1,  this, StringDecoder.decode(""));
			
			result.warningCount += runCustomFilters (mail, mailHeader, emailResult, result.warnings, reportCollector, mail.getDirection());
			
			LoggingFW.perf (0,  this, StringDecoder.decode(""));
		}

		// Timing Markers
		emailResult.getPerfTime()[7] = System.currentTimeMillis();
	}
	
	
	private void forwardToRecipients (MailMessage mail, int directionFlag) {
		mail.getRawBytes();
		List<String> recipients = mail.getRecipients();
		if (recipients == null || recipients.size() == 0) {
			return; 
		}

		byte[] newBytes = new byte[mail.getRawBytes().length];
		System.arraycopy(mail.getRawBytes(), 0, newBytes, 0, mail.getRawBytes().length);
		MailMessage2 mailMessage = new MailMessage2 (newBytes);
		String emailHeaders = mailMessage.getHeaderBlock();
		
		for (int i=0; i<settings.getForwarders().size(); i++) {
			ForwarderHolderImpl forwarder = (ForwarderHolderImpl) settings.getForwarders().get(i);
			for (int j=0; j<recipients.size(); j++) {
				String recipient = recipients.get(j);
				String whitelist = forwarder.getRecipientString();
				String blackList = StringDecoder.decode("");
				
				int index;
				if ((index = whitelist.indexOf(StringDecoder.decode(""))) >= 0) {
					blackList = whitelist.substring(index+6).trim();
					whitelist = whitelist.substring(0, index-1).trim();
				}
				
				if (RegexUtil.containsPattern (recipient, whitelist) && !RegexUtil.containsPattern(recipient, blackList)) {
					if (forwarder.getMsgType() == 1 && directionFlag == 1 || forwarder.getMsgType() == 7) {
						mailMessage.prependHeaders  (new StringBuilder().append(StringDecoder.decode("")).append(forwarder.getForwardTo()).append("\r\n").append(emailHeaders).toString());
						MessageRouter.getInstance().routeMessage(mailMessage, recipient, false);
					}
				}
			}
		}
	}

	
	@Override
	public int getScoreThreshold () {
		return settings.getMaxScore();
	}


	
	private void runAllChecks (MailMessage mail, EmailCheckResult emailResult, ReportCollector reportCollector, MessageCheckResult result, 
			MailParser mailHeader, boolean checksEnabled, boolean isSmtpChecks, boolean isInbound) {
		applyRuleScore  (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);
		accumulateRuleScore (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);
		addFilterScore (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);
		
		if (isInbound) {
			applyScoreBoost (mail, emailResult, result, checksEnabled);
		}

		if (isSmtpChecks && !mail.isSkipFiltering()) {
			applyHeuristicScore (mail, emailResult, result, mailHeader, checksEnabled);
		}

		if (isInbound) {
			boolean feasiblePath = checkSpfRelay (mail, emailResult, result, mailHeader, checksEnabled);

			if (checksEnabled && (settings.getCountryCount() > 0 || settings.getPenalty() > 0)) { 
				result.warningCount += verifyDkim (mailHeader, mail, emailResult.getReason(), result);
			}

			if (checksEnabled && settings.isEnabled() && !feasiblePath && (mail.getRelayMode(true)==2 || mail.getDirection()==3)) {
				result.warningCount += checkDmarcAlignment (mailHeader, mail, emailResult.getReason(), result);
			}
			applyRelayScore (mail, emailResult, result, mailHeader, checksEnabled);
		}

		applyPerformanceScore (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);

		if (!mail.isSkipFiltering()) {
			applyTimedScore (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);
		}

		if (isInbound) {
			applyFiltersWithTiming (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);
		}

		scoreMessage (mail, emailResult, reportCollector, result, mailHeader, checksEnabled);

		if (checksEnabled) {
			result.warningCount += applyHoneypotScore (mail, emailResult.getReason());
		}

		if (isInbound) {
			addPenaltyScore (mail, emailResult, result, checksEnabled);
		}
	}


	public int getMaxFilterCountValue () {
		return settings.getMaxFilterCount();
	}


	private String buildReasonPrefix (boolean isInbound) {
		String headerStr = StringDecoder.decode("");
		if (isInbound) {
			return new StringBuilder(StringDecoder.decode("")).append(headerStr + "\r\n" + StringDecoder.decode("")).toString();
		}else {
			return headerStr;
		}
	}

}
