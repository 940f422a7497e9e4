package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mailinglist.MailingList;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryEntry;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.stagingserver.StagingServerSync;
import java.util.HashSet;
import java.util.List;
import unnamed.StringDecoder;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

	/* Profile id handed to the engine settings; set to 50 in the constructor. */
	private int profileId ;

	public int checkCount ;

	public int matchCount ;

	public int hitCount ;

	public int passCount ;

	public static final int NOT_SET = -87654321 ;

	public static final int MODE_TWO = 2 ;

	static final Object LOCK ;

	private BayesianStore bayesianClassifier;	
	
	private AlertRuleEvaluator alertRuleEvaluator;

	private String classifyLock = "";
	
	private String profileLock = "";
	
	private HashSet<String> blacklist;
	
	private HashSet<String> blockedSet;
	
	private SenderHistoryStore senderHistoryStore;
	
	private String lastMessage = "";
	
	/** Settings of this RulesEngine object, loaded from the config file. */
	private EngineSettings settings;
	
	private boolean active = true;	

	/**
	 * Constructor for RulesEngine. Pass in the config file. 
	 * @param fileLocation The config file to be used.
	 */
	public RulesEngine(String fileLocation) throws InvalidInputException {
		checkCount = 0 ;
		matchCount = 0 ;
		hitCount = 0 ;
		passCount = 0 ;
		blacklist = null ;
		blockedSet = null ;
		bayesianClassifier = null ;
		senderHistoryStore = null ;
		profileId = 50 ;
		
		settings = new EngineSettings(profileId);
		if (!settings.load(fileLocation)) {
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}	

	public void reloadAlertRules() {
		alertRuleEvaluator.reload() ;
	}

	private void applyFilterResult(MailMessage message,
										EmailCheckResult emailResult,
										ReportCollector report,
										MessageCheckResult checkResult,
										MailParser parser) {

		// We would like to collect information for reporting purposes
		if ( !message.isLocalDelivery() || report == null) {
			return ;
		}

		int warnings = checkResult.warningCount ;
		int neutralCount = checkResult.neutralCount ;
		int resultType = checkResult.resultType ;
		
		report.addFilterCount(warnings + "", 10) ;
		report.setScore(warnings) ;
		report.addMessageHistory(resultType) ;
		
		if (emailResult.getLocalFileName().length() > 0) {
			int prog = AppConfig.CURRENT_PROG ;
		}
		
		boolean isInvolved = message.isAutoReply() || message.isForwarded() ;
		int routingType = message.getRoutingType(true) ;
		
		if (neutralCount <= 0
				&& !isInvolved
				&& (routingType == 2 || routingType == 3)) {
			if (message.getLocalRecipients() == null) {
				LoggingFW.log(10000, "", StringDecoder.decode("")) ;
				report.addRecipients(parser.getAllRecipients(), resultType, emailResult.getLocalFileName().toString()) ;
			} else {
				report.addRecipients(message.getLocalRecipients(), resultType, emailResult.getLocalFileName().toString()) ;
			}
		}
		
		if (isInvolved 
				&& (routingType == 3 
				|| routingType == 1)) {
			report.addSender(message.getSenderAddress()) ;
		}
		writeReportLog(emailResult, checkResult.warnings, resultType) ;		
	}

	public void dispatchEvent(BodyFilter oldFilter) {
		if (oldFilter == null) {
			return ;
		}
		settings.dispatch(2, oldFilter) ;
	}
	
	private void applyPerformanceScore(MailMessage message,
			EmailCheckResult emailResult,
			ReportCollector report,
			MessageCheckResult checkResult, MailParser parser, boolean checkTimeout) {

        if (!checkTimeout) {
            return;
        }

		if (settings.getPerfPercent() > 0 && checkResult.warningCount >= settings.getPerfThreshold()) {
			// Run all checks and add their weighted result to the score
			LoggingFW.perf(1, this, StringDecoder.decode("")) ;
			int raw = runAllChecks(parser, emailResult.getReason(), emailResult, message.isLocalDelivery(), report, checkResult) ;
			
			checkResult.warningCount += (raw*settings.getPerfPercent())/100 ;					
			LoggingFW.perf(0, this, StringDecoder.decode("")) ;
		}
	}	
	
	public String getConfigPath() {
		return settings.getConfigFile() ;
	}
	
	public boolean isEnabled2() {
		return settings.isEnabled() ;
	}
	
	/***
	 * Scores the sender of the message against the sender history and the match filters
	 */
	private int scoreMessageFilters(MailParser parser, StringBuffer log, boolean logFilters, ReportCollector report, MessageCheckResult result) {

		int score = 0 ;
		// The from:
		String fromEmail = parser.getFromEmail() ;
		String personal = parser.getFromPersonal() ;
		String mailFrom = parser.getSmtpMailFrom();

		boolean isSPFCoerce = false ;
		if (result.getSpfResult() != null) {
			isSPFCoerce = result.getSpfResult().isSoftFail() || result.getSpfResult().isHardFail() ;
		}
		
		if (fromEmail == null || fromEmail.isEmpty()) {
			fromEmail = StringDecoder.decode("") ;
		}
		
		boolean isMessageContainsMailFromKeywordsAny = mailFrom == null || mailFrom.trim().length() == 0 || fromEmail.equalsIgnoreCase(mailFrom) ;
		SenderHistoryEntry senderHistory = null ;
		
		if (AppConfig.CURRENT_PROG == 1) {

			senderHistory = senderHistoryStore.getEntry(fromEmail) ;
			
			if (senderHistory == null && !isMessageContainsMailFromKeywordsAny) {
				senderHistory = senderHistoryStore.getEntry(mailFrom) ;
			}
			if (senderHistory != null) {
				score = senderHistory.calculateScore(settings.getHistoryWindow(), AppConfig.getInstance().getSenderHistoryMinCount()) ;
				appendLogLine(log, score, new StringBuilder(StringDecoder.decode("")).append(fromEmail).append(StringDecoder.decode("")).toString());
			}
		}
		
		if (settings.isRecipientCheckEnabled()) {
			String[] localRecipients = parser.getAllRecipients() ;
			if (localRecipients != null) {
				for (String email : localRecipients) {
					if (email == null) {
						return score ;
					} else if (email.toLowerCase().indexOf(fromEmail.toLowerCase()) >= 0) {
						return score ;
					}
				}
			}
		}
		int before = score ;
		
		String from = parser.getFrom() ;
		for (int k=0; k<settings.getMatchFilters().size(); k++) {
			MatchFilter filter = (MatchFilter) settings.getMatchFilters().get(k) ;
			if (filter.getExpirationTime() > 0L && filter.getExpirationTime() < System.currentTimeMillis()) {
				continue ;
			}
			int filterBefore = score ;
			score = matchFilterString(fromEmail, score, filter, filter.isMatchCase()) ;
			if (!isMessageContainsMailFromKeywordsAny) {
				score = matchFilterString(mailFrom, score, filter, filter.isMatchCase()) ;
			}
			if (personal != null && fromEmail.indexOf(personal) == -1) {
				score = matchFilterString(personal, score, filter, filter.isMatchCase()) ;
			}
			if (score != filterBefore) {
				if (logFilters && report != null)
					report.addFilterCount(filter.getValue(), 3) ;
				appendLogLine(log,score - filterBefore,new StringBuilder(StringDecoder.decode("")).append(filter.getOperatorString()).append(StringDecoder.decode("")).append(filter.getHtmlValue()).append(StringDecoder.decode("")).toString());
				continue ;
			}
			// Now check the from header
			if (from!=null && from.length()>0) {
				filterBefore = score ;
				score = matchFilterString(from , score, filter, filter.isMatchCase()) ;
				if (score != filterBefore) {
					if (logFilters && report != null)
						report.addFilterCount(filter.getValue(), 3) ;
					appendLogLine(log,score - filterBefore,new StringBuilder(StringDecoder.decode("")).append(filter.getOperatorString()).append(StringDecoder.decode("")).append(filter.getHtmlValue()).append(StringDecoder.decode("")).toString());
				}
			}
		}

		int filterScore = score - before ;
		
		// On an SPF failure, a negative score from the match filters is taken back
		if (isSPFCoerce  && isConfigFlagSet(32L)) {
			if (filterScore < 0) {
				score -= filterScore ;
				appendLogLine(log, filterScore * -1, StringDecoder.decode("")) ;
			}
		}
		return score ;
	}
	
	public void setLogPath2(String fileName) {
		settings.setOption(10, fileName) ;
	}

	public void setMaxRetries(int value) {
		settings.setMaxAttempts(value) ;
	}
	
	/**
	 * Returns the path of the current log file.
	 * @return
	 */
	public String getLogPath() {
		return settings.getLogPath() ;
	}

	/**
	 * Replaces local recipients that are mailing lists with the members of the list.
	 * The recipients list is refilled with the lower-cased addresses collected here.
	 */
	private boolean expandMailingLists(MailMessage message, List<String> recipients) {
		if (!message.isLocalDelivery()) {
			return false ;
		}
		boolean expanded = false ;
		HashSet<String> addresses = new HashSet<>(11) ;
		addresses.addAll(recipients) ;
		String listRecipient = null ;
		for (int i = 0; i < message.getLocalRecipients().size(); i++) {
			String recipient = (String) message.getLocalRecipients().get(i) ;
			MailingList list ;
			String sender ;
			if ((list = MailingListManager.getInstance().findList(recipient)) != null && list.getEmails().size() > 0
					&& (list.isAcceptAnonymously()
					|| (sender = message.getEnvelopeSender()) != null && !sender.trim().isEmpty() && list.getEmails().contains(sender.toLowerCase()))) {
				if (message.isIncoming() && System.getProperty(StringDecoder.decode(""),
						StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
					return true ;
				}
				message.getLocalRecipients().set(i, (String) list.getEmails().get(0)) ;
				for (int k = 1; k < list.getEmails().size(); k++) {
					message.getLocalRecipients().add((String) list.getEmails().get(k)) ;
					addresses.add(((String) list.getEmails().get(k)).toLowerCase()) ;
				}
				if (list.isModifyReplyToAddress()) {
					message.setHeader("", list.getReplyToAddress(), true) ;
				}
				message.setHeader("", list.getListAddress(), true) ;
				message.setHeaders(new StringBuilder(StringDecoder.decode("")).append(list.getListId()).append("\r\n")
						.append("").append(StringDecoder.decode("")).append(list.getListAddress())
						.append("\r\n").append(message.getHeaders()).toString()) ;
				expanded = true ;
				listRecipient = recipient ;
				if (LoggingFW.isDebugEnabled("")) {
					LoggingFW.log(10000, "",
							new StringBuilder(StringDecoder.decode(""))
							.append(message.getEnvelopeSender()).append(StringDecoder.decode("")).append(message.getSummary()).toString()) ;
				}
			}
		}
		recipients.clear() ;
		recipients.addAll(addresses) ;
		if (expanded) {
			StagingServerSync.recordListExpansion(message.getLocalRecipients(), message.getMessageId(), message, listRecipient) ;
		}
		return expanded ;
	}

	/**
	 * Scores the headers of the message against the header filters
	 */
	private int scoreHeaderFilters(MailParser parser, StringBuffer log, boolean logFilters, ReportCollector report) {
		int score = 0 ;
		for (int i = 0; i < settings.getHeaderFilters().size(); i++) {
			HeaderFilter filter = (HeaderFilter) settings.getHeaderFilters().get(i) ;
			if (filter.getExpirationTime() > 0L && filter.getExpirationTime() < System.currentTimeMillis()) {
				continue ;
			}
			String value = "" ;
			String header ;
			if (filter.getHeaderPart() == 204) {
				parser.getHeader("", StringDecoder.decode("")) ;
				header = parser.getDecodedHeader(StringDecoder.decode("")) ;
				value = header ;
			} else if (filter.getHeaderPart() == 203) {
				header = parser.getHeader("", StringDecoder.decode("")) ;
				value = header ;
			} else if (filter.getHeaderPart() == 201) {
				header = parser.getHeader("", StringDecoder.decode("")) ;
				value = header ;
			} else if (filter.getHeaderPart() == 207) {
				header = parser.getHeader("", "") ;
				value = header ;
			} else if (filter.getHeaderPart() == 205) {
				header = parser.getHeader("", StringDecoder.decode("")) ;
				value = header ;
			} else if (filter.getHeaderPart() == 206) {
				// The filter value holds the header name and the value to match
				HeaderFilter copy = new HeaderFilter() ;
				copy.copyFrom(filter) ;
				filter = copy ;
				String filterValue = copy.getValue() ;
				try {
					int indexOf ;
					if ((indexOf = filterValue.indexOf("")) <= 0) {
						LoggingFW.log(30000, this,
								new StringBuilder(StringDecoder.decode(""))
								.append(filterValue).toString()) ;
						continue ;
					}
					String headerName = filterValue.substring(0, indexOf) ;
					filter.setValue(filterValue.substring(indexOf + 1).trim()) ;
					value = parser.getHeader(headerName, StringDecoder.decode("")) ;
					header = value ;
				} catch (Exception e) {
					LoggingFW.log(30000, this,
							new StringBuilder(StringDecoder.decode(""))
							.append(filterValue).toString()) ;
					header = value ;
				}
			} else {
				LoggingFW.log(30000, this, StringDecoder.decode("")) ;
				header = value ;
			}
			if (header == null) {
				value = "" ;
			}
			int before = score ;
			if ((score = matchFilterString(value, score, filter, filter.isMatchCase())) != before) {
				if (logFilters && report != null) {
					report.addFilterCount(filter.getValue(), 2) ;
				}
				appendLogLine(log, score - before,
						new StringBuilder(StringDecoder.decode("")).append(filter.getHeaderPartStr())
						.append(StringDecoder.decode("")).append(filter.getOperatorString()).append(StringDecoder.decode(""))
						.append(filter.getHtmlValue()).append(StringDecoder.decode("")).toString()) ;
			}
		}
		return score ;
	}
}
