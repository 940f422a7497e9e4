package com.velronia.xeams.rulesengine;

import com.velronia.commons.net.mail.MessagePart;
import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.index.MessageIndexer;
import com.velronia.xeams.mea.MeaRegistry;
import com.velronia.xeams.obcampaign.CampaignLogger;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportLogWriter;
import com.velronia.xeams.rulesengine.reports.AttachmentLogReader;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.FileLogWriter;
import com.velronia.xeams.util.LiveMonitorLog;
import com.velronia.xeams.util.MailQueue;
import com.velronia.xeams.util.RecipientCountTracker;
import com.velronia.xeams.util.ServiceLauncher;
import com.velronia.commons.net.mail.MailMessage2;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RulesEngine implements ScheduledTask, SMProfile,
		FilterConstants, MaxEmailActions {

	private boolean active = false;
	final static Object lock = new Object();
	
	public final static int MODE_TWO = 2;
	private EngineSettings engineSettings = new EngineSettings();

	public static final String m_strBase;

	private int profileId;
	private SenderHistoryStore ruleStore;
	public static int globalCounter;
	private AlertRuleEvaluator alertEvaluator;
	private String lastMessage;
	private static String defaultPath;
	public int status;
	private HashMap<String, MonitorSink> handlers;
	private BayesianStore bayesianClassifier;
	
	public void setSettings(EngineSettings settings) {
		this.engineSettings = settings;
	}

	public boolean processMessage(MailMessage aMessageHandler, EmailCheckResult result) {
		String content = aMessageHandler.getContent();
		 		
		extractSenderAddress(aMessageHandler, content);
		processHeader(aMessageHandler, content);
		if (content.indexOf(unnamed.h.k("")) >= 0 || aMessageHandler.getRawBytes().length > AppConfig.getInstance().getMaxEmailSize()) {
			LoggingFW.log(20000,	
					this,
					unnamed.h.k("") + aMessageHandler.getSenderAddress() + unnamed.h.k("") +  aMessageHandler.getRecipientAddress());
	
			result.setFinalScore(engineSettings.getRejectScore());
			result.setMsgType(0);
			result.getSmtpErrorMsg().append(unnamed.h.k("") + AppConfig.getInstance().getSynaManPlug());
			result.setTsAfterParse(System.currentTimeMillis());
			long nSize = aMessageHandler.getRawBytes().length;
			if (content.indexOf(unnamed.h.k("")) >= 0) {
				nSize = Long.parseLong(RegexUtil.getMatch(content, unnamed.h.k(""), 1, 2));
			}
			LoggingFW.log(40000, unnamed.h.k(""),
					unnamed.h.k("") + TGlob.formatFileSize(nSize) + unnamed.h.k("")
					+ unnamed.h.k("") + aMessageHandler.getSenderAddress() + unnamed.h.k("")
					+ aMessageHandler.getRecipientAddress());
			return true;
		}
		if (content.indexOf(unnamed.h.k("")) >= 0) {
			LoggingFW.log(20000,
				this,
				unnamed.h.k("") + aMessageHandler.getSenderAddress() + unnamed.h.k("") +  aMessageHandler.getRecipientAddress());

			result.setFinalScore(engineSettings.getRejectScore());
			result.setMsgType(0);
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}
		// Reject messages whose header count exceeds the configured limit
		int nHeaderSize = countHeaders(content);
		if (nHeaderSize > Integer.parseInt(System.getProperty(unnamed.h.k(""), unnamed.h.k("")))){
			LoggingFW.log(20000,
				this,
				unnamed.h.k("")+content);
			result.setFinalScore(engineSettings.getRejectScore());
			result.setMsgType(0);
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}

		MessageValidator mv = new MessageValidator();
		if (mv.processMessage(aMessageHandler, result, this)) {
			result.setFinalScore(engineSettings.getRejectScore());
			result.setMsgType(0);
			result.setTsAfterParse(System.currentTimeMillis());
			return true;
		}

		try {
			String strThreadName = unnamed.h.k("") + aMessageHandler.getMessageId();
			Thread.currentThread().setName(strThreadName);
		} catch (SecurityException se) {
			// Ignored
		}

		ExMAILLOG log = null;
		String strTempFile = null;
		if (aMessageHandler.getDirection() != 3) {
			log = saveMailLog(aMessageHandler);
			strTempFile = saveMessageToDisk(aMessageHandler);
			CampaignLogger.flush();
		}
		
		long nStartTime = System.currentTimeMillis();
		
		boolean bReturn = true;
		boolean bUsedAddressList = false;
		try {
			bReturn = scanMessage(aMessageHandler, result, 0);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			byte[] body = TGlob.addByteArray((TGlob.getStackTrace(e)+
				"\r\n"+"\r\n"+unnamed.h.k("")+"\r\n").getBytes(),
				aMessageHandler.getRawBytes());
			TGlob.saveBytesToFile(m_strBase +unnamed.h.k("")+aMessageHandler.getMessageId()+unnamed.h.k(""), body);
		}
		long nEndTime = System.currentTimeMillis();
		
		if (ServiceLauncher.serviceRunning == true){
			result.setFinalScore(-30000);
			return false;
		}
		result.getPerfTime()[46] = System.currentTimeMillis();
		
		// Generate the report
		if (log != null) {
			RecipientCountTracker.getInstance().recordDelivery(profileId,
					aMessageHandler, result);
			updateMailLog(aMessageHandler, result, (int) (nEndTime - nStartTime));

			Iterator<String> itr = aMessageHandler.getRecipientList().iterator();
			while (itr.hasNext()) {
				String strReceipientAddress = itr.next();
				ReportLogWriter.getInstance().logEntry(strReceipientAddress,
						aMessageHandler.getClientIp(), result.getMsgType(),
						profileId, result.getFinalScore(),
						aMessageHandler.getRawBytes().length,
						(int) (nEndTime - nStartTime),
						aMessageHandler.getDirection(),
						aMessageHandler.getProtocol());
			}
		}		
		result.getPerfTime()[47] = System.currentTimeMillis();
		
		if (aMessageHandler.getDirection() != 3) {
			boolean bRuleScanRequired = aMessageHandler.isRuleScanRequired();
			if (bRuleScanRequired) {	
				result.processTransportRules(aMessageHandler, this);
				if (result.getMsgType() == 1
					|| result.getMsgType() == 0
					|| result.getMsgType() == 2 ||
					result.getMsgType() == 3) {

					aMessageHandler.markScanned();	
					
					int nTempMessageType = result.getMsgType();
					int nStoredMessageType = result.getMsgType();
					if (nTempMessageType == 3) {
						nTempMessageType = 1;
						nStoredMessageType = 1;
					}
					
					String strModifiedSubject = null;
					if ((nTempMessageType == 2 && (getRuleStats().getPossibleAction() == 4 || getRuleStats().getPossibleAction() == 5)) ||
					(nTempMessageType == 0 && (getRuleStats().getSpamAction() == 4 || getRuleStats().getSpamAction() == 5))
					) {
						strModifiedSubject = result.getModifiedSubject().toString();
						nTempMessageType = 1;
					}
		
					if (result.getMsgType() == 1 
						&& aMessageHandler.getRelayType(true) == 2
						&& getConfigPath() != null
						&& getConfigPath().length() > 0
						&& result.getModifiedSubject().length() > 0) {
							
						strModifiedSubject = result.getModifiedSubject().toString();
					}
					
					result.getPerfTime()[48] = System.currentTimeMillis();
					if (getNumDaysToHold(result.getMsgType()) != 0) {
						MessageIndexer.getInstance().enqueue(TGlob.calculateDateString(), 
							result.getLocalFileName().toString(),
							profileId, nStoredMessageType, aMessageHandler.getMailFromAddress(), aMessageHandler.getRecipientAddress());
					}						
					result.getPerfTime()[49] = System.currentTimeMillis();
					
					sendOofNotifications(aMessageHandler, result);	
					
					MeaRegistry.getInstance().addBeans(
							aMessageHandler.getRecipientList(), 
							aMessageHandler.getStoragePath(),
							MailMessage2.getFirstHeader(aMessageHandler.getContent(), ""));
					
					List<String> oList = new ArrayList<String>(20);
					if (result.getMsgType() == 1) {
						result.getPerfTime()[50] = System.currentTimeMillis();

						if (applyAddressLists(aMessageHandler, oList, true,
								result)) {
							bReturn = true;
							bUsedAddressList = true;
						}
						if (expandMailingLists(aMessageHandler, oList)) {
							bReturn = true;
							bUsedAddressList = true;
						}
						result.getPerfTime()[51] = System.currentTimeMillis();
					}
					
					if (result.getMsgType() == 0) {
						sendNotificationEmail(aMessageHandler, result);
					}
					
					if (ServiceLauncher.serviceRunning == true){
						result.setFinalScore(-30000);
						return false;
					}

					if (AppConfig.getInstance().getServerType() == 3 || 
						AppConfig.getInstance().getServerType() == 1) {
					
						if (result.getLocalFileName().length() > 0 &&
							getNumDaysToHold(result.getMsgType()) != 0) {
								
							result.getPerfTime()[52] = System.currentTimeMillis();
							if (result.getFinalScore() < engineSettings.getJunkThreshold() + 
								AppConfig.getInstance().getJunkRepositoryThreshold()) {
								if (oList.size() == 0) {
									deliverToLocalUsers(aMessageHandler,
										result.getModifiedBody(),
										result.getLocalFileName().toString(),
										nTempMessageType, strModifiedSubject);
								} else {
									// Deliver to each collected address-list recipient
									removeDuplicateUsers(oList);
									for (int i = 0; i < oList.size(); i++) {
										deliverToUser(aMessageHandler.getRawBytes(),
											result.getModifiedBody(),
											oList.get(i),
											result.getLocalFileName().toString(),
											nTempMessageType,
											strModifiedSubject, 
											aMessageHandler.getProtocol() == 2);
									}
								}
							}
							result.getPerfTime()[53] = System.currentTimeMillis();
						}
					}	
				}

				if (strTempFile != null && strTempFile.length() > 0) {
					deleteFile(strTempFile);
				}
				// Add the body footer when it is enabled
				
				boolean bStagingEnabled = isStagingServer(aMessageHandler);
				if (!bStagingEnabled && engineSettings.isBodyFooterEnabled() && result.getModifiedBody() == null) {

					MailParser mp = new MailParser(aMessageHandler.getRawBytes());
					byte[] baBody = null;
					baBody = mp.toMimeBytes(this.buildNotificationText(result, (mp.isBodyInHtml() == true)), true);
					if (baBody != null && baBody.length > 1) {
						result.setModifiedBody(baBody);
					}
				}

				if (AppConfig.getInstance().isXeamsAdEnabled()) {	 
					if (result.getModifiedBody() == null && result.isXeamsAdExists() == false) {
						MailParser mp = new MailParser(aMessageHandler.getRawBytes());
						byte[] baBody = null;
						baBody = mp.toMimeBytes(this.buildReasonPrefix(true), true);
						if (baBody != null && baBody.length > 1) {
							result.setModifiedBody(baBody);
						}
					}
				}
			}
		}
		
		if (bReturn == true && bUsedAddressList == false) {
			notifySkippedUsers(aMessageHandler, result.getLocalFileName().toString());
		}
		return bReturn;
	}


	private int scoreSenderLists(MailParser parser, StringBuffer sbScoreDetail, 
				String strRelayAddress, boolean bCount, ReportCollector statsColl) {
		
		int nScore = 0;
		
		// An allowed recipient for the staging server is scored like a whitelisted relay
		boolean bAllowedRecipient = false;
		if (parser.getAllRecipients() != null) {
			List<String> oAllRecipients = new ArrayList<String>(Arrays.asList(parser.getAllRecipients()));
			if (StagingServerConfig.getInstance().isAllowedRecipient(strRelayAddress, parser.getSmtpMailFrom(), oAllRecipients) == true) {
				bAllowedRecipient = true;
			}
		}
		
		if (!bAllowedRecipient && (strRelayAddress.length() <= 0 || !isRelayHostAllowed(strRelayAddress, engineSettings.getWhitelistEntries()))) {
			if (strRelayAddress.length() > 0 && isRelayHostAllowed(strRelayAddress, engineSettings.getBlacklistEntries())) {
				appendLogLine(sbScoreDetail, engineSettings.getPenaltyPoints(), unnamed.h.k("") + strRelayAddress + unnamed.h.k(""));
	
				if (bCount && statsColl != null) {
					statsColl.addFilterCount(strRelayAddress, 5);
				}
				return engineSettings.getPenaltyPoints();
			}
			
			List<String> oRelayIps = parser.getExternalRelayIPs();
			for (int i = 0; i < oRelayIps.size(); i++) {
				String strIP = (String) oRelayIps.get(i);

				if (strIP != null && isRelayHostAllowed(strIP.trim(), engineSettings.getBlacklistEntries())) {
					nScore += engineSettings.getPenaltyPoints();

					appendLogLine(sbScoreDetail, engineSettings.getPenaltyPoints(), unnamed.h.k("") + strIP + unnamed.h.k(""));
					if (bCount && statsColl != null) {
						statsColl.addFilterCount(strIP.trim(), 5);
					}
				}
				if (strIP != null && isRelayHostAllowed(strIP.trim(), engineSettings.getWhitelistEntries())) {
					nScore -= engineSettings.getPenaltyPoints();

					appendLogLine(sbScoreDetail, engineSettings.getPenaltyPoints()*-1, unnamed.h.k("") + strIP + unnamed.h.k(""));
					if (bCount && statsColl != null) {
						statsColl.addFilterCount(strIP.trim(), 6);
					}
				}
			}
			return nScore;
		}
		appendLogLine(sbScoreDetail, engineSettings.getPenaltyPoints()*-1, unnamed.h.k("") + strRelayAddress + unnamed.h.k(""));

		if (bCount && statsColl != null) {
			statsColl.addFilterCount(strRelayAddress, 6);
		}
		return engineSettings.getPenaltyPoints()*-1;
	}

	public void setFilterFlag(boolean bFlag) {
		engineSettings.setFilterFlag(bFlag);
	}

	public void configureLimit(long size, boolean inclusive) {
		engineSettings.configureLimit(size, inclusive);
	}

	private void recordResult(String time, String uuid, String profileKey, 
			EngineMonitor monitor) {
		
		String strId;
		if (profileKey != null && !profileKey.isEmpty()) {
			strId = profileKey;
		} else {
			strId = uuid;
		}
		LiveMonitorLog.getInstance().addMessage(time, strId, monitor.getSubject(), monitor.getSpamReason(), monitor.getStatus(), monitor.getScore(), profileId);
		
		// Pass the result to the active handlers; an inactive or high-priority one is removed
		MonitorSink toRemove = null;
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, "", unnamed.h.k("") + handlers.size());
		}
		Iterator iter = handlers.values().iterator();
		while (iter.hasNext()) {
			MonitorSink handler = (MonitorSink) iter.next();
			if (handler.isActive()) {
				handler.record(monitor);
				if (handler.getPriority() > 15){
					toRemove = handler;
					break;
				}
			} else if (!handler.isActive()) {
				toRemove = handler;
			}
		}
		if (toRemove != null) {
			removeHandler(toRemove);
		}
	}

	private void notifySkippedUsers(MailMessage aMessageHandler, String strLocalFileName) {
		List<String> oUserList = aMessageHandler.getRecipientList();
		if (oUserList == null || oUserList.size() == 0){
			return;
		}
		Iterator<String> itr = oUserList.iterator();
		while (itr.hasNext()) {
			String strUser = (String) itr.next();
			User user = UserRepository.getInstance().resolveUser(strUser);
			if (user != null && user.isSkipFiltering()) {
				MailMessage2 message = new MailMessage2(
						aMessageHandler.getRawBytes());

				MailQueue.getInstance().routeMessage(message, strUser, true);
			}
		}
	}

	public void setThreshold2(int score) {
		engineSettings.setThreshold(score);
	}
	
	public void setDisclaimer(String disclaimer) {
		if (disclaimer == null) {
			disclaimer = "";
		}
		engineSettings.setDisclaimer(disclaimer);
	}

	public void setFooterText(String s) {
		if (s == null || s.trim().length() == 0) {
			return;
		}
		engineSettings.setString(11,
				s.trim());
	}

	public int getJunkScore() {
		return engineSettings.getJunkScore();
	}
	
	private void logAttachments(MailMessage aMessageHandler,
			List<MessagePart> parts, int nMessageType) {
		// Writes a line for each attachment with a name to today's attachment log
		if (parts == null || parts.size() == 0 || !aMessageHandler.isRuleScanRequired()){
			return;
		}
		String strCurrentFile = AttachmentLogReader.getTodayLogPath(profileId );
		String strYesterdayFile = AttachmentLogReader.getYesterdayLogPath(profileId);
		FileLogWriter.getInstance().closeWriter(strYesterdayFile);

		Iterator<MessagePart> itr = parts.iterator();
		while (itr.hasNext()) {
			MessagePart part = (MessagePart) itr.next();
			try {
				if (part.getSubject() == null || part.getSubject().trim().length() == 0){
					continue;
				}
				String strReport = System.currentTimeMillis() + "" +
					aMessageHandler.getMessageId() + "" +
					part.getStatus() + "" + aMessageHandler.getClientIp() + "" +
					aMessageHandler.getProtocol() + "" + aMessageHandler.getRecipientAddress() + "" +
					aMessageHandler.getSessionId() + "" + nMessageType +
					"" + new String(Base64FileUtils.encode(part.getSubject().getBytes("")));
				FileLogWriter.getInstance().writeLine(strReport, strCurrentFile);
			} catch (Throwable t) {
				LoggingFW.log(30000, this, unnamed.h.k("") + t.getMessage());
			}
		}
	}	

	public void setBodySizeLimit(int limit) {
		engineSettings.setInt(14, limit);
	}

	public void setRetryCount(int retry) {
		engineSettings.setRetries(retry);
	}

	private int applyBodyFilters(MailParser parser, StringBuffer sbBuffer,
			boolean bCount, ReportCollector statsColl) {
		int nScore = 0;
		String strBody = parser.getMainBody();
		if (strBody == null) {
			return nScore;
		}

		String strLowerBody = strBody.toLowerCase();  
		LoggingFW.log(10000, "", strBody);
		if (LoggingFW.isDebugEnabled(unnamed.h.k(""))) {
			try {
				TGlob.saveToFile(new File(TempFileManager2.getInstance().getTempDir(), unnamed.h.k("")), strLowerBody, "");
			} catch (Throwable t) {
			}
		}
		for (int i = 0; i < engineSettings.getBodyFilters().size(); i++) {
			BodyFilter filter = (BodyFilter) engineSettings.getBodyFilters().get(i);
			// Expired filters are skipped
			if (filter.getExpirationTime() > 0 && filter.getExpirationTime() < System.currentTimeMillis()) {
				continue;
			}
			if (!filter.isPreProcessor()) {
				continue;
			}
			int nOldScore = nScore;
			nScore = matchBodyFilter(strBody, strLowerBody, nScore, filter, filter.isMatchCase());
			if (nOldScore != nScore) {
				if (bCount && statsColl != null) {
					statsColl.addFilterCount(filter.getValue(), 1);
				}
				appendLogLine(sbBuffer, nScore-nOldScore,  unnamed.h.k("") + filter.getDisplayName() + unnamed.h.k(""));
			}
		}
		
		String strBodyToCheck = null;
		if (parser.isBodyInHtml()) {
			strBodyToCheck = parser.getTrimmedBody();
			LoggingFW.log(10000, "", unnamed.h.k("")); 
		} else {
			strBodyToCheck = parser.getMainBody();
			LoggingFW.log(10000, "", unnamed.h.k("")); 
		}
		
		nScore = applyFilters(sbBuffer, bCount, nScore, strBodyToCheck, strBodyToCheck.toLowerCase(), statsColl);
		return nScore;
	}

	public void setBlockMode(boolean mode) {
		engineSettings.setBlockMode(mode);
	}

	public void setPolicy(BlacklistServer policy) {
		if (policy == null) {
			return;
		}
		engineSettings.setObject(5, policy);
	}
	
	public void setLogEnabled(boolean bLogEnabled) {
		engineSettings.setLogEnabled(bLogEnabled);
	}

	public int getMinScore() {
		return engineSettings.getMinScore();
	}

	public int computeBayesianScore(byte[] rawMessage, String recipient) {
		MailParser parser = new MailParser(rawMessage);
		String content = parser.toFullText();
		com.velronia.xeams.rulesengine.bayesian.WordProbabilityModel model = null;
		if (AppConfig.getInstance().isSharedBayesian() == true) {
			model = com.velronia.xeams.rulesengine.bayesian.BayesianStore.forProfile(engineSettings.getProfileKey(), engineSettings.getDataDir()).getModel(engineSettings.getWordLimit(), engineSettings.getMinOccurrence(), engineSettings.getProfileKey());
		} else {
			model = bayesianClassifier.getModel(engineSettings.getWordLimit(), engineSettings.getMinOccurrence(), engineSettings.getProfileKey());
		}
		com.velronia.xeams.rulesengine.bayesian.WordList goodList = null;
		com.velronia.xeams.rulesengine.bayesian.WordList badList = null;
		if (recipient != null) {
			User localUser = UserRepository.getInstance().getUser(recipient);
			if (localUser != null) {
				com.velronia.xeams.rulesengine.bayesian.UserWordLists lists =
					new com.velronia.xeams.rulesengine.bayesian.UserWordLists(recipient);
				goodList = lists.getFirstList();
				badList = lists.getSecondList();
			}
		}
		int bayesianScore = (int) ((model.score(content, goodList, badList) - 0.5) * 100.0 * 100.0 / 50.0);
		return bayesianScore;
	}
}
