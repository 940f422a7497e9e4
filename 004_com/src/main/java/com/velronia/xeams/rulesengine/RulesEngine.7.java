package com.velronia.xeams.rulesengine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.Campaign;
import com.velronia.xeams.bean.DmarcBean;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.HolderForJunkMarkerInFooter;
import com.velronia.xeams.bean.MailMergeBean;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.rua.DispositionType;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.mailmerge.MailMergeManager;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.dmarc.DmarcChecker;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryManager;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.transform.MessageTransformer;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.MessageDispatcher;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.mail.internet.InternetHeaders;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {
	public final static int MODE_TWO = 2;	

	public static final String DEFAULT_TAG;
	private static String baseDir;
	

	private int profileId;

	private boolean active = true;
	
	private SenderHistoryStore ruleStore = null;
	private AlertRuleEvaluator alertRuleEvaluator;
	public static int instanceCount2 = 0;
	private static int instanceCount = 0;  // No of instances of this class in current instance of the VM
	public static long sessionTimestamp;

	private EngineSettings settings;
	
	public int possibleJunkCount = 0;
	public int counter = 0;
	public int goodCount2 = 0;
	public static int goodTotal = 0;
	public static int globalCounter = 0;
	public int droppedCount = 0;
	
	private HashSet<String> blacklist = null;
	private HashSet<String> blockedSet = null;
	
	private String classifyLock = "Used for synchronization";
	private String profileLock = "Used for synchronization of save operation";

	static final Object lock;
	private BayesianStore bayesianClassifier = null;
	
	private String lastMessage = "ForDBConnection";
	private HashMap<String, MonitorSink> handlers;


	
	public boolean isRuleEngineFlagSet() {
		return settings.isRuleEngineFlagSet();
	}

	public boolean isSettingsFlagSet() {
		return settings.isSettingsFlagSet();
	}

	/**
	 * Returns true if the pattern occurs in the text. A pattern holding the separator only matches when
	 * every one of its parts occurs.
	 */
	private boolean containsAll(String text, String pattern, boolean caseSensitive) {
		if (pattern.indexOf(unnamed.h.k("")) > 0) {
			boolean found = true;
			String[] parts = pattern.split(unnamed.h.k(""));
			for (int i = 0; i < parts.length; i++)
				found &= containsAll(text, parts[i], caseSensitive);
			return found;
		}
		
		if (caseSensitive == false)
			return text.toLowerCase().indexOf(pattern.toLowerCase()) >= 0;
		
		return text.indexOf(pattern) >= 0;
	}

	public RulesEngine(int id, boolean profileFlag) {
		try {
			profileId = id;
			settings = new EngineSettings(id);
			if (id >= 100)
				settings.setProfileFlag(profileFlag);
			
			handlers = new HashMap<String, MonitorSink>(5);
			LoggingFW.log(10000, "com.velronia.xeams.rulesengine", unnamed.h.k("") + id);
			
			if (id == 50)
				active = true;
			else
				active = checkClusterProfile(settings);
			
			if (AppConfig.CURRENT_PROG != 4 && id != 99 && id != 0) {
				if (AppConfig.getInstance().isSharedBayesian())
					bayesianClassifier = null;
				else
					bayesianClassifier = new BayesianStore(profileId, settings.getHashTranslation(), settings.getHashType());
			}
			
			if ((AppConfig.CURRENT_PROG == 1 || AppConfig.CURRENT_PROG == 2) && id != 0 && id != 99) {
				TaskScheduler.getInstance().register(this);
				ruleStore = SenderHistoryManager.getInstance().getStore(id);
				loadEventSink();
				alertRuleEvaluator = new AlertRuleEvaluator(id);
			}
		} catch (VelroniaException e) {
		}
		
		synchronized ("Something") {
			instanceCount++;
		}
	}

	@Override
	public int getGreyAreaThreshold() {
		return settings.getGreyAreaThreshold();
	}
	
	public void setBaseDir(String dir) {
		settings.setBaseDir(dir);
	}

	
	public int getThresholdValue() {
		return settings.getThresholdValue();
	}
	
	public void setLimitValue(int val) {
		settings.setLimitValue(val);
	}
	
	public void setOptionFlag(boolean val) {
		settings.setOptionFlag(val);
	}
	
	public void setExtraOption(boolean val) {
		settings.setExtraOption(val);
	}
	
	public void setRuleFlag(int val) {
		settings.setValue(8, val);
	}
	
	public void setEngineMode(int val) {
		settings.setEngineMode(val);
	}
	

	
	
	public void addListEntry(String val) {
		if (val == null)
			return;
		
		if (settings.getListEntries().contains(val))
			return;
		
		settings.addEntry(8, (Object) val);
	}
	
	public void addRuleEntry(RuleDefinition entry) {
		if (entry == null)
			return;
		
		settings.addEntry(1, entry);
	}
	
	public void setCustomValue(String val) {
		if (val == null || val.trim().length() == 0)
			return;
		
		if (val != null)
			settings.setStringValue(13, val.trim());
	}
	
	public boolean applyDmarcSettings(DmarcBean ds, boolean doReparse) {
		settings.setDmarcEnabled(ds.isEnabled());
		AppConfig.getInstance().setDmarcReportingEnabled(ds.isEnableReporting());
		AppConfig.getInstance().setDmarcRua(ds.getRua());
		AppConfig.getInstance().setDmarcRuf(ds.getRuf());
		settings.setDmarcScoreNone(ds.getScoreNone());
		settings.setDmarcScoreQuarantine(ds.getScoreQuarantine());
		settings.setDmarcScoreReject(ds.getScoreReject());
		
		if (doReparse == false)
			return false;
		
		return persistSettings();
	}
	
	public void applyFooterSettings(HolderForJunkMarkerInFooter na) {
		settings.setUseFooter(na.isUseFooter());
		settings.setFooterHost(na.getFooterHost());
		settings.setFooterMessage(na.getFooterMessage());
	}
	
	public long getBayesianWordCount() {

		if (AppConfig.getInstance().isSharedBayesian())
			return BayesianStore.getShared(settings.getHashTranslation(), settings.getHashType()).getPrimaryCorpus().getWordCount();
		
		return bayesianClassifier.getPrimaryCorpus().getWordCount();
	}

	public long getBayesianCorpusCount() {
		if (AppConfig.getInstance().isSharedBayesian())
			return BayesianStore.getShared(settings.getHashTranslation(), settings.getHashType()).getSecondaryCorpus().getCorpusCount();
		
		return bayesianClassifier.getSecondaryCorpus().getCorpusCount();
	}

	public long getCorpusCount2() {
		if (AppConfig.getInstance().isSharedBayesian())
			return BayesianStore.getShared(settings.getHashTranslation(), settings.getHashType()).getPrimaryCorpus().getCorpusCount();

		return bayesianClassifier.getPrimaryCorpus().getCorpusCount();
	}
	
	public static String buildKey(int first, int second, int third) {
		return buildKey(first, second, third, CommonUtils.calculateDateString());
	}


	private void checkCorpusLimit() {
		if (settings.getBayesLimitMode() != 1)
			return;

		if (AppConfig.getInstance().isSharedBayesian()) {
			
			BayesianStore bs = BayesianStore.getShared(settings.getHashTranslation(), settings.getHashType());
			long count = bs.getSecondaryCorpus().getCorpusCount() + bs.getPrimaryCorpus().getCorpusCount();
			if ( count > settings.getCorpusLimit())
				settings.setResetState(3);
			
		} else {		
			long count = bayesianClassifier.getSecondaryCorpus().getCorpusCount() + bayesianClassifier.getPrimaryCorpus().getCorpusCount();
			if ( count > settings.getCorpusLimit())
				settings.setResetState(3);
		}	

	}
	
	/**
	 * Transforms the message when the corresponding config flag is set. The original bytes are returned when the
	 * message is too large or the transformation produces nothing.
	 */
	private byte[] transformMessage(byte[] data, boolean apply, int mode) {
		if (data.length > getTimeout())
			return data;
		
		if (isConfigFlagSet(64L) && apply) {
			if (!isBayesianReady())
				return data;
			
			byte[] transformed = new MessageTransformer().transform(data, isConfigFlagSet(128L), mode);
			if (transformed != null)
				return transformed;
			return data;
		}
		return data;
	}
	
	private void dispatchFile(String fileName, String target) {
		try {
			byte[] data = CommonUtils.readFileToBytes(fileName);
			MessageDispatcher.getInstance().dispatch(new MailMessage2(data), target, true);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	
	public boolean checkRawMessage(String rawMessage, EmailCheckResult result, boolean train) {
		MailMessage2 r = new MailMessage2(rawMessage.getBytes());
		MailMessage message = new MailMessage();
		message.setType((byte) 3);
		message.setContent(rawMessage.getBytes());
		message.setRecipients((List<String>) null);
		message.setTrainingEnabled(train);
		message.setSourceIp("");
	
		try {
			InternetHeaders ih = new InternetHeaders(CommonUtils.strToInputStream(r.getHeaderText()));
			String sender = ih.getHeader("X-SM_EnvelopeFrom","");	
			if (sender != null)
				message.setEnvelopeFrom(sender);
			
			String s = ih.getHeader("X-SMRecipient","");
			if (s == null)
				s = ih.getHeader("X-SM_Pop3FetcherRecipient","");
			if (s != null) 
				message.setRecipients(CommonUtils.csvToList(s));
			else {
				s = ih.getHeader("", ""); 
				if (s != null) 
					message.setRecipients(CommonUtils.csvToList(s));
			}
			
			String[] items = ih.getHeader(unnamed.h.k(""));
			if (items != null && items.length > 0)
				message.setSourceIp(MailParser.decodeBodyValue(items[0]));
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
		}

		return processMessage(message, result);
	}

	
	public boolean checkMessage(String message, EmailCheckResult ecr) {
		MailMessage r = new MailMessage();
		r.setType((byte) 5);
		r.setContent(message.getBytes());
		r.setRecipients((List<String>)null);
		r.setTrainingEnabled(true);
		r.setForwarded(false);
		return processMessage(r, ecr);

	}

	/**
	 * When running as a honey pot, takes the client IP from the message headers and stores it as the
	 * source IP of the message.
	 */
	private void checkHoneyPotSource(MailMessage mm) {
		if (AppConfig.getInstance().isHoneyPot() == false) 
			return;
	
		String txt = mm.getHeaderText();
		String ip = RegexUtil.findFirstText(txt, unnamed.h.k(""));	
		if (ip == null || ip.length() <= 0)
			return;
		ip = ip.substring(ip.indexOf(" ")+1);
		if (CommonUtils.isValidIP(ip))
			mm.setSourceIp(ip);
	}
	
	/**
	 * Takes the message passed to it, and saves it in the disk if the corresponding flag is set to true. Returns an
	 * empty string or the filename, based on whether a file is written.
	 */
	private String saveMessageToDisk(MailMessage mail) {
		if (AppConfig.getInstance().isSaveProcessingEmails() == false)
			return "";
		
		File parent = new File(DEFAULT_TAG);
		if (!parent.exists())
			parent.mkdir();
		
		String fileName = DEFAULT_TAG + toFileNamePart(mail.getEnvelopeFrom()) + "" + System.currentTimeMillis() + unnamed.h.k("");
		CommonUtils.saveBytesToFile(fileName, mail.getContent());
		return fileName;
	}

	/**
	 * Replaces path separators in a value that becomes part of a file name.
	 */
	private static String toFileNamePart(String value) {
		if (value == null)
			return null;
		return value.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}

	private void removeDuplicateUsers(List<String> recipients) {
		
		Set<User> userList = new HashSet<User>();
		List<Integer> duplicates = new ArrayList<Integer>();
		
		for (int i=0; i< recipients.size(); i++) {
			String name = (String) recipients.get(i);
			User u = UserRepository.getInstance().resolveUser(name);
			if (u != null) {
				if (userList.contains(u))
					duplicates.add(i);
				else {
					LoggingFW.log(10000, unnamed.h.k(""), unnamed.h.k("") + name);
					userList.add(u);
				}
			}
		}
		
		if (duplicates.size() == 0)
			return;
		
		for (int i=duplicates.size() -1; i>=0; i--)
			recipients.remove(duplicates.get(i).intValue());

	}
	
	/**
	 * Logs, the fact that RBL check was performed.
	 */
	private void logRblCheck(int resultCode, String server) {
		LoggingFW.log(10000, "RBLServerCheck", unnamed.h.k("") + resultCode + unnamed.h.k("") + server);
	}
	
	
	private void logLiveUpdate( MailMessage message, EmailCheckResult ecr, StatusHolder result, MailParser parser) {
		String subj = null;
		if (AppConfig.getInstance().isIncludeRecipientInLiveUpdate() && message.getRecipients() != null) {
			List<String> recipients = message.getRecipients();
			if (recipients.size() == 1)
				subj = parser.getSubject() + CommonUtils.LINE_SEP + unnamed.h.k("") + profileId + unnamed.h.k("") + recipients.get(0);
			else {
				StringBuffer buf = new StringBuffer();
				for (int i=0; i<recipients.size(); i++) {
					buf.append(recipients.get(i));
					buf.append(unnamed.h.k("")); 
				}
				subj = parser.getSubject() + CommonUtils.LINE_SEP + unnamed.h.k("") + profileId + unnamed.h.k("") + buf.toString();
			}
			
		} else 
			subj = parser.getSubject();
		
		ecr.getPerfTime()[34] = System.currentTimeMillis();

		EngineMonitor m = new EngineMonitor(subj, ecr.getReason().toString(), result.score, result.details, goodTotal, globalCounter, instanceCount2, profileId, sessionTimestamp);

		ecr.getPerfTime()[35] = System.currentTimeMillis();
		ecr.getPerfTime()[36] = System.currentTimeMillis();
			
		if (message.shouldLog()) {
			String recipient;
			if (message.getRecipients().size() == 0)
				recipient = "";
			else
				recipient = (String) message.getRecipients().get(0);
			recordLiveUpdate(recipient, message.getSenderAddress(), parser.getFromEmail(), m);
			writeEmailLog(m);
		}
		
		ecr.getPerfTime()[37] = System.currentTimeMillis();
	}
	
	/**
	 * Counts the campaign's messages from the mail merge file, skipping its first line.
	 */
	private void countCampaignMessages(Campaign campaign, String mergeFile) {
		try {
			MailMergeBean bean = MailMergeManager.getInstance().load(mergeFile, false);
			if (bean == null) {
				LoggingFW.log(40000, this, unnamed.h.k("") + mergeFile + unnamed.h.k(""));
				return;
			}
			
			List<?> dataLines = bean.getDataLines();
			boolean firstLine = true;
			Iterator<?> it = dataLines.iterator();
			while (it.hasNext()) {
				String[] columns = (String[]) it.next();
				if (firstLine) {
					firstLine = false;
					continue;
				}
				campaign.incrementTotalMessages(columns[0]);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage());
		}
	}
	
	/**
	 * Checks the DMARC alignment of the message and returns the score configured for the disposition of
	 * the sender's policy, or 0.
	 */
	private int checkDmarc(MailParser parser, MailMessage message, StringBuffer reasons, StatusHolder status) {
		try {
			String fromEmail = parser.getFromEmail();
			if (fromEmail == null || fromEmail.isEmpty())
				return 0;
			
			String sender = message.getSenderAddress();
			if (sender == null || sender.isEmpty()) {
				LoggingFW.log(10000, "Dmarc", unnamed.h.k(""));
				return 0;
			}
			
			String fromDomain = EmailAddressUtil.getDomain(fromEmail);
			if (fromDomain == null || fromDomain.isEmpty()) {
				LoggingFW.log(10000, "Dmarc", unnamed.h.k(""));
				return 0;
			}
			
			if (message.isTrustedSource() || message.isAuthenticated())
				return 0;
			
			DmarcChecker checker = new DmarcChecker(fromDomain);
			if (!checker.hasRecord()) {
				if (System.getProperty("print.dmarc.missing.domains", "false").equalsIgnoreCase(unnamed.h.k("")))
					LoggingFW.log(10000, "Dmarc", unnamed.h.k("") + fromDomain + unnamed.h.k("") + fromEmail + unnamed.h.k("") + message.getEnvelopeFrom());
				return 0;
			}
			
			if (status.getSpfResult() == null
					&& System.getProperty("print.dmarc.missing.domains", "false").equalsIgnoreCase(unnamed.h.k("")))
				LoggingFW.log(10000, "Dmarc", unnamed.h.k("") + fromDomain + unnamed.h.k("") + fromEmail + unnamed.h.k("") + message.getEnvelopeFrom());
			
			DmarcChecker.DmarcAlignment alignment = checker.checkAlignment(message, status, EmailAddressUtil.getDomain(sender), fromDomain);
			if (alignment == DmarcChecker.DmarcAlignment.daNotAligned) {
				LoggingFW.log(10000, "Dmarc", unnamed.h.k("") + message.getEnvelopeFrom() + ", From: " + fromEmail + unnamed.h.k("") + checker.getRecordText());
				
				if (checker.getDisposition() == DispositionType.NONE) {
					appendReason(reasons, getDmarcBean().getScoreNone(), unnamed.h.k("") + checker.getRecordText() + unnamed.h.k(""));
					return getDmarcBean().getScoreNone();
				}
				if (checker.getDisposition() == DispositionType.QUARANTINE) {
					appendReason(reasons, getDmarcBean().getScoreQuarantine(), unnamed.h.k("") + checker.getRecordText() + unnamed.h.k(""));
					return getDmarcBean().getScoreQuarantine();
				}
				if (checker.getDisposition() == DispositionType.REJECT) {
					appendReason(reasons, getDmarcBean().getScoreReject(), unnamed.h.k("") + checker.getRecordText() + unnamed.h.k(""));
					return getDmarcBean().getScoreReject();
				}
				return 0;
			}
			
			if (alignment != DmarcChecker.DmarcAlignment.daAligned)
				return 0;
			
			LoggingFW.log(10000, "Dmarc", unnamed.h.k("") + message.getEnvelopeFrom() + ", From: " + fromEmail + unnamed.h.k("") + checker.getRecordText());
			return 0;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage() + unnamed.h.k("") + message.getEnvelopeFrom());
			return 0;
		}
	}

	
	public MailRuleActionHandler getRuleStats() {
		return settings.getRuleStats();
	}
	
}
