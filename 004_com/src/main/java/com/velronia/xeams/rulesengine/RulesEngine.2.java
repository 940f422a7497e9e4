package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.LanguageDetector;
import com.velronia.commons.util.UrlFetcher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRule;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.bean.NameValuePair;
import com.velronia.xeams.bean.OofNotificationBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mailmerge.MailMergeManager;
import com.velronia.xeams.obcampaign.CampaignLogger;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.stagingserver.SmtpConnection;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.AuthUserRateMonitor;
import com.velronia.xeams.util.FileLogWriter;
import com.velronia.xeams.util.FilterProfileXmlStore;
import com.velronia.xeams.util.OofNotificationStore;
import unnamed.StringDecoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.mail.internet.InternetHeaders;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

	private int profileId;

	private SenderHistoryStore ruleStore;
	public int junkCount=0;
	private AlertRuleEvaluator connectionPool;

	public static final String DEFAULT_TAG;

	private String lastMessage;
	
	private EngineSettings settings;
	
	public static final int MODE_FIVE = 5;
				
	public static String currentState;
	
	static final Object lock;

	public static final int MODE_SIX = 6;
	public static final int MODE_TWO = 2;

	private static String baseDir;
	private static final String EMPTY_STRING = "";

	public int counter;
	public static int globalCounter;

	private HashMap<String, MonitorSink> handlers;
	private BayesianStore bayesianClassifier;
	
	private void loadMessageFile(final MailMessage message, final String fileName, final int uid) {
		
		try {
			
			final File file = MessageFileHolder.getLocalFile(uid, fileName);
							
			if (file.exists()) {
				
				processMessage(message, EmailAddressUtil.readFile(file, true, true), uid);
			} else {

				LoggingFW.log(40000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + uid);
			}
		} catch (final Throwable ignore) {

			LoggingFW.log(40000, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + message.getMessageId());
		}		
	}

	public void setThreadLimit(final int threadLimit) {

		settings.setThreadLimit(threadLimit);
	}

    public void setNotifyAddress(final String adds) {
    	settings.setStringValue(12, adds);
    }
		
    public void setEnabled(final boolean enabled) {

		settings.setEnabled(enabled);
    }

    public void setLimit5(final int level) {
    	settings.setLimit(level);
	}	
    
	private void scoreMessage(final MailMessage message, final EmailCheckResult checkResult,
    		final ReportCollector collector, final MessageCheckResult mcResult1, final MailParser mParser1,
			final boolean useWhitelisting) {
    			
    	if (message.getMessageType() == 9) {
    		return;
    	}    	    	
    	
    	if (useWhitelisting && settings.getPassFilterWeight()>0 && mcResult1.warningCount < settings.getBaseScore() * 3 && mcResult1.warningCount >= settings.getMinimumScore()) {
   			if (message.isAuthenticated()) {
   				extractSenderAddress(message.getMessageId(), StringDecoder.decode(""));
    			return;
    		} else {
    			if (message.hasSpfFlag()) {
        			extractSenderAddress(message.getMessageId(), StringDecoder.decode(""));
        			return;
    			}
    		}

    		LoggingFW.perf(1, this, StringDecoder.decode(""));
    		checkResult.getPerfTime()[18] = System.currentTimeMillis();
    		mcResult1.passCount = scorePassFilters(message.getMessageId(), mParser1, checkResult.getReason(), message.getLocation(), message.isIncoming(), collector);
    		checkResult.getPerfTime()[19] = System.currentTimeMillis();
    		LoggingFW.perf(0, this, StringDecoder.decode(""));

    		mcResult1.warningCount += (mcResult1.passCount * settings.getPassFilterWeight())/100;     			
    	} else {
    		extractSenderAddress(message.getMessageId(), StringDecoder.decode("") + mcResult1.warningCount);
    	}
    	
	}
	
	public void setTimeout2(final int timeoutInSeconds) {

		settings.setTimeout(timeoutInSeconds);
	}
	
	public void applyFilter(final CustomFilter filter) {
		
		if (filter == null) {
			return;
		}

		settings.setFilter(3, filter);
	}

	public void setLogPath(final String path) {

		settings.setStringValue(13, path);
	}	

	// Goes through each recipient address. If an OOF notification is configured
	// for the recipient, sends an email to the sender notifying of the OOF status.
	private void sendOofNotifications(final MailMessage message, final EmailCheckResult mcResult12) {		

		if (mcResult12.isMailingList()) {
			return;
		}

		final String sender = message.getSender();
		
		if (sender == null || sender.isEmpty()) {
			return;
		}
		
		if (!EmailAddressUtil.isValidAddress(sender)) {
			return;
		}
		
		if (mcResult12.getMsgType() == 1 || System.getProperty("", "").equals(StringDecoder.decode("")) && (mcResult12.getMsgType() == 2 || mcResult12.getMsgType() == 0)) {
					
			String addd;
			User user;
			OofNotificationStore store;
			OofNotificationBean oofBean;
			final Iterator<String> itr = message.getRecipients().iterator();
				
			for (;itr.hasNext();) {
				addd = itr.next();
				
				user = UserRepository.getInstance().resolveUser(addd);
				
				if (user == null) {
					continue;
				}												
				
				store = new OofNotificationStore(user.getEmail());
				if (!store.hasConfigFile() ) {
					continue;
				}
				
				oofBean = store.getActiveNotification();
				if (oofBean == null) {
					return;
				}

				LoggingFW.log(10000, "", StringDecoder.decode("") + user.getEmail() + StringDecoder.decode("") + sender);
				String refId = null;
				try {
					final InternetHeaders hdrs = new InternetHeaders(new ByteArrayInputStream(message.getRawBytes()));
					refId = hdrs.getHeader("", "");
				} catch (final Exception eat) {}
				oofBean.sendNotificationEmail(sender, "", addd, refId);
			}
		}
	}

	private int scoreForeignLanguages(final MailParser mParser, final StringBuffer logBuffer, final String location, final boolean hasBody, final ReportCollector collector) {

		int localScore = 0;
		final LanguageDetector checker = new LanguageDetector();
		final StringBuilder sb = new StringBuilder(String.valueOf(mParser.getSubject()));
		sb.append(" ").append(CommonUtils.unencodeForHtml(mParser.getBodyText()));
		
		final String subject = sb.toString();
		for (Iterator<LanguageFilter> it = settings.getLanguageFilters().iterator(); it.hasNext();) {
			
			final LanguageFilter filter = it.next();
			final int percentage = checker.detectPercent(subject, filter.getLanguage());
			if (percentage >= filter.getPercentage()) {
				localScore += filter.getScore();
				appendLogLine(logBuffer, filter.getScore(), percentage + StringDecoder.decode("") + filter.getLanguage() + StringDecoder.decode(""));
			}
		}

		return localScore;
	}

	private int checkSenderDomain(final MailParser mParser, final StringBuffer logBuffer) {

		final String sender = EmailAddressUtil.extractAddress(mParser.getSmtpMailFrom());
		if (sender == null || sender.isEmpty()) {
			return 0;
		}
		
		if (isInFilterList(sender)) {
			appendLogLine(logBuffer, settings.getBaseScore() + 26, StringDecoder.decode("") + sender + StringDecoder.decode(""));
			return settings.getBaseScore() + 26;
		}		
		
		final String mx = DnsResolver.getInstance().lookupSingleValue(baseDir, sender);
		if (mx.equals("")) {
			
			appendLogLine(logBuffer, settings.getFakeDomainScore(), StringDecoder.decode("") + sender + StringDecoder.decode(""));
			return settings.getFakeDomainScore();
		}

		return 0;
	}

	private void writeEmailLog(final EngineMonitor monitor) {
				
		final String logFile = AppConfig.getInstance().getEmailLogFileName();
		
		if (logFile == null || logFile.length() == 0) {
			return;
		}

		final StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode("")).append(CommonUtils.LINE_SEP);
		sb.append(CommonUtils.formatDate(System.currentTimeMillis()));

		if (monitor.getStatus() == 0) {

			sb.append(StringDecoder.decode(""));
		} else if (monitor.getStatus() == 1) {

			sb.append(StringDecoder.decode(""));
		} else {

			sb.append(StringDecoder.decode(""));
		}

		sb.append(monitor.getSubject()).append(CommonUtils.LINE_SEP);
		sb.append(StringDecoder.decode("")).append(monitor.getSpamReason()).append(CommonUtils.LINE_SEP);
		sb.append(StringDecoder.decode("")).append(monitor.getScore()).append(CommonUtils.LINE_SEP);

		try {

			FileLogWriter.getInstance().writeLine(sb.toString(), logFile);
		} catch (final VelroniaException se) {

			LoggingFW.log(30000, this, se.getMessage());
		}

		return;
	}	

	public int getThreshold4() {
		return settings.getThreshold();
	}
	
	public int getSpamThreshold() {
		return settings.getSpamThreshold();
	}

	// Is the Bayesian classifier corpus full?
	public boolean isCorpusFull() {
		
		if (AppConfig.getInstance().isSharedBayesian()) {

			final BayesianStore shared = BayesianStore.getInstance(settings.getBayesianPath(), settings.getBayesianKey());

			final int total = shared.getHamCorpus().getCorpusCount() + shared.getSpamCorpus().getCorpusCount();
			if (total > settings.getMinCorpusCount()) {

				return true;
			}
			return false;
		}

		final int total = bayesianClassifier.getHamCorpus().getCorpusCount() + bayesianClassifier.getSpamCorpus().getCorpusCount();
		if (total > settings.getMinCorpusCount()) {

			return true;
		}

		return false;
	}

	@Override
	public int getProfileId() {
		return profileId;
	}	

	public boolean hasProfileFile() {
		return new File(FilterProfileXmlStore.profileFilePath(profileId)).exists();
	}

	public List<AlertRule> getRules() {
		if (connectionPool == null) {
			return null;
		}
		
		return connectionPool.getAlertRules();
	}	

	public Vector<SubjectFilter> getFilters() {
		
		return settings.getSubjectFilters();
	}
	
	// Expands recipients that are distribution lists and delivers a copy to the resolved recipients.
	private boolean applyAddressLists(final MailMessage message, final List<String> mailbox, final boolean includeMissing, final EmailCheckResult mcResult2) {

		if (!message.isIncoming()) {
			return false;
		}

		boolean isDistList = false;
		final HashSet<String> finalList = new HashSet<String>(11);
		finalList.addAll(mailbox);

		final List<String> remove = new ArrayList<String>();

		for (int ix = 0; ix < message.getRecipients().size(); ix++) {

			final String address = message.getRecipients().get(ix);

			final List<String> rcpts = com.velronia.xeams.distlist.DistributionListRegistry.getInstance().getResolvedRecipients(address);		
			if (rcpts == null || rcpts.size() <= 0) {
				continue;
			}

			// A matching entry is dropped from the expanded list and keeps the original recipient
			boolean keepOriginal = false;
			for (int jx = 0; jx < rcpts.size(); jx++) {
				if (rcpts.get(jx).equalsIgnoreCase(StringDecoder.decode(""))) {
					keepOriginal = true;
					rcpts.remove(jx);
				}
			}

			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + message.getMessageId() + StringDecoder.decode(""));
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + address);

			isDistList = true;
			finalList.addAll(rcpts);

			MailMessage newMsg = null;
			if (message.getMessageFile() != null) {
				newMsg = new MailMessage(message.getMessageFile());
			} else {
				newMsg = new MailMessage(message.getRawBytes());
			}
			if (mcResult2 != null && mcResult2.getModifiedBody() != null && mcResult2.getModifiedBody().length > 0) {
				newMsg = new MailMessage(mcResult2.getModifiedBody());
			}
			
			final String msgBody = newMsg.getContent();

            final String listName = System.getProperty(StringDecoder.decode(""));
            if( listName == null || listName.equals(StringDecoder.decode(""))) {
            	newMsg.setContent(StringDecoder.decode("") + address + "\r\n" +  msgBody);
			}
			SmtpConnection.deliverToRecipients(rcpts, newMsg.getRawBytes(), newMsg, address);		
			
			if (!keepOriginal) {
				remove.add(address);
			}
		}

		if (isDistList) {
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + CommonUtils.listToCSV(message.getRecipients()));
		}

		// Remove of those items that have been expanded successfully
		message.getRecipients().removeAll(remove);

		final boolean allExpanded = message.getRecipients().size() == 0;

		mailbox.clear();
		mailbox.addAll(finalList);
		if (includeMissing) {

			mailbox.addAll(message.getRecipients());
		}

		if (isDistList) {
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + CommonUtils.listToCSV(message.getRecipients()));
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + CommonUtils.listToCSV(mailbox));
			LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("") + allExpanded);
		}

		return allExpanded;
	}

	public void setPriority(final int priority) {
		
		settings.setPriority(priority);
	}
		
	private void applyScoreBoost(final MailMessage message, final EmailCheckResult checkResult,
			final MessageCheckResult mcResult, final boolean useWhitelisting) {
    	
		boolean doScoreBoost = useWhitelisting ? true:false;
		
		if (!doScoreBoost || !isGlobalFilterOn() || !message.isAuthenticated() || !(message.isIncoming())) {
    		return;
    	}

    	int authScore = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
    	mcResult.warningCount += authScore;
    	appendLogLine(checkResult.getReason(), authScore, StringDecoder.decode(""));
    	
    	AuthUserRateMonitor.getInstance().recordHit(message.getAuthUser());
    	
    	return;    	    	 
	}		
	
	private void handleCampaignMessage(final MailMessage message, final EmailCheckResult checkResult,
			final MessageCheckResult mcResult, final MailParser mParser) {
		
		if (mcResult.status != 1) {
			return;
		}
		
		if (message.getRecipients() == null) {
			return;
		}
		
		String campaignId = null;

		// Is this an incoming reply
		final int mberType = message.getMailboxType(true);
		String refDirection;
		if (mberType == 2 && !message.isSystemMessage()) {
			refDirection = mParser.getHeader("", "");
			if (refDirection != null && refDirection.length() > 0) {				
				Campaign c = CampaignLogger.getInstance().findCampaign(message);
		        if (c != null) {
	        		c.incrementReplies(message.getSender());
		        	CampaignLogger.getInstance().save(true);		        	
		        }
				return;
			}
		}

		String tmp = null;
		for (Iterator<String> it = message.getRecipients().iterator(); it.hasNext(); ) {
			tmp = it.next();
			if (MailMergeManager.getInstance().hasActiveMailMerge(tmp)) {
				campaignId = tmp;
			} 
		}			
		
		if (message.getMailboxType(true) != 2 && campaignId == null) {
			return;
		}

		// Who sent it
	    final String subject = mParser.getSubject();
	 	final String sentBy = message.getSentBy();
	    final Campaign c = CampaignLogger.getInstance().findCampaign(subject, sentBy, false, false);		        
        if (c == null) {
            return;
        }

		final String orgBody = message.getContent();
		final String cId = c.getModifiedMessageID(MailMessage.computeHash(orgBody, ""));
		
		if (campaignId == null) { // Not mail merge
			for (Iterator<String> it = message.getRecipients().iterator(); it.hasNext(); ) {
				c.incrementTotalMessages(it.next());				
			}
		} else {
			updateMailMergeCampaign(c, campaignId);
		}
						
		CampaignLogger.getInstance().save(true);

        String header = StringDecoder.decode("") + Campaign.getHeaderID(c.getId());		
        
        message.setContent(header + "\r\n" + orgBody);
        
        message.addHeader(header);
        message.addProperty(new NameValuePair("", cId));
        
        LoggingFW.log(10000, "", StringDecoder.decode("") + message.getMessageId() + StringDecoder.decode("") + c.getId() + StringDecoder.decode("") + message.getServerName());

		return;
	}	

	public void setMode(final int level) {

		settings.setIntValue(3, level);
	}
	
	@Override
	public boolean isConfigFlagSet(final long flag) {

		return settings.isConfigFlagSet(flag);
	}
	
	private String getCampaignId(final MailParser mParser, final MailMessage message, final boolean trackMailMerge) {
		
		if (!trackMailMerge) {
			return null;
		}
		
		String campaignId = getConfigPath();				
		if (campaignId == null || campaignId.trim().length() == 0) {
			return null;
		}
		
		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")) && mParser.getSubject().indexOf(campaignId) >= 0) {
			return null;
		}
		
		if (message.getMailboxType(true) != 2) {
			return null;
		}
		
		return campaignId;
	}
	
	public static String resolveKey(final int profileId, String pKey) {
		return resolveDirectory(profileId, pKey, false);
	}		
	
    public static int getInstanceCount2() {
        return globalCounter;
    }
    
    public void registerHandler(final MonitorSink sink) {
    	
    	handlers.put(sink.toString(), sink);
    	LoggingFW.log(10000, "", StringDecoder.decode("") + handlers.size() );
    }
    
	private boolean isMostlyDigits(final String value) {

		// Examine those that are more of numbers
		final int length = value.length();
		final char [] chars = value.toCharArray();
		int numericCount = 0;
		for (int ix=0; ix<length; ix++) {
			if (chars[ix] >= '0' && chars[ix] <= '9') {
				numericCount++;
			}
		}
		
		// More than 40% are numbers ... flag it
		if (numericCount > length * 40 / 100) {
			return true;
		}
		return false;
	}

	public void setBatchSize(final int batchSize) {
		settings.setBatchSize(batchSize);
	}
	
	private String toPreferredUrl(final String anURL) {
				
		if (anURL == null) {
			return "";
		}
		
		if (anURL.indexOf(StringDecoder.decode("")) > 0) {
			return anURL;
		}
		
		final String lowerUrl = anURL.toLowerCase();
		if (!lowerUrl.startsWith(StringDecoder.decode("")) && !lowerUrl.startsWith(StringDecoder.decode(""))) {
			return anURL;
		}

		String encoded = new String(Base64FileUtils.encode(anURL.getBytes()));
		try {
			encoded = URLEncoder.encode(encoded, "");
		} catch (UnsupportedEncodingException eat) {}
		
		return AppConfig.getInstance().getPreferredUrlWithFrontController() + StringDecoder.decode("") + UrlFetcher.stringHash(anURL) + StringDecoder.decode("") + encoded;
	}

	public void setLevel(final int level) {

		settings.setIntValue(1, level);
	}

}
