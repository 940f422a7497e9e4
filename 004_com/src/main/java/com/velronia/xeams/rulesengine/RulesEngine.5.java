package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient2;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.RelayHostHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EventSink;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.spf.SpfResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import unnamed.StringDecoder;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions
{
	private static int instanceCount;

	public static String currentState;

	public static final int MODE_TWO = 2;

	private static final String CUSTOM_FILTERS_LOG = "CustomFiltersLog";

	private static String baseDir;
	
	// Monitor for the per-result counters below
	private static String configPrefix = "counterMutex";
	public static String baseDir2;
	
	public int counter;
	
	// Counters per result code of the processed messages
	public int junkCount = 0 ;
	public int goodCount = 0 ;
	public int possibleJunkCount;
	public int goodCount2;
	static final Object lock = new Object();

	private SenderHistoryStore ruleStore ;	
	
	private boolean active;
	private EventSink eventSink;		
	private int profileId;
	private HashMap<String, MonitorSink> handlers;
	private EngineSettings settings;
	private BayesianStore bayesianClassifier;		
	private String lastMessage;
	private AlertRuleEvaluator connectionPool;
	
	
	/**
	 * Runs the SPF check when it applies. Returns false if the check was run.
	 */
	private boolean checkSpfRelay(MailMessage mail, EmailCheckResult result, MessageCheckResult status, MailParser parser, boolean isNotSkipped)
	{
		result.getPerfTime()[24] = System.currentTimeMillis();
		boolean isNotChecked = true;
		if (mail.isRelayedIp() && System.getProperty("skip.spf.check.for.ip.allowed.to.relay", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")))
		{
			// If the IP address is allowed to relay through us, we will not check using SPF
			isNotSkipped = false;
		}
		if (mail.isTrusted())
		{
			isNotSkipped = false;
		}
		if (mail.getDeliveryType() == 4 || mail.getDeliveryType() == 9)
		{
			isNotSkipped = false;
		}

		if (isNotSkipped && settings.getSpfRuleCheck() != null && settings.getSpfRuleCheck().getEnabled() && status.warningCount >= settings.getSpfMinScore() && AppConfig.CURRENT_PROG == 1)
		{
			String senderIp = mail.getSenderIp();
			if(senderIp == null || (senderIp.length() == 0 && parser.getExternalRelayIPs().size() > 0) )
				senderIp = parser.getExternalRelayIPs().get(0).toString();
			SpfResult spfResult = settings.getSpfRuleCheck().evaluate(mail.getEnvelopeSender(), senderIp, result,parser);
			if( spfResult != null)
			{
				status.warningCount += spfResult.getLookupCount();
			}

			// check if the envelope sender is different from From:
			if((spfResult == null || spfResult.getLookupCount()==0)
				&& System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))
				&& mail.getEnvelopeSender()!=null 
				&& !(mail.getEnvelopeSender().equalsIgnoreCase(parser.getFromEmail()))
				)
			{
				spfResult = settings.getSpfRuleCheck().evaluate(parser.getFromEmail(), senderIp, result,parser);
				if( spfResult != null)
					status.warningCount += spfResult.getLookupCount();

				status.setEnforced(true);					
			}
			if(spfResult != null && spfResult.isPass())
			{
				LoggingFW.log(10000, "FORGED_SENDERS", StringDecoder.decode("") + spfResult.getResult() + StringDecoder.decode("") + senderIp + ", From: " + mail.getEnvelopeSender () + StringDecoder.decode("") + mail.getEnvelopeRecipient () + ", Subject: " + SmtpClient2.decodeHeader( parser.getSubject() ));
			}
			status.setIpCheckResult(spfResult);
			isNotChecked = false;				
		}
		result.getPerfTime()[25] = System.currentTimeMillis();
		return isNotChecked;
	}

	/**
	 * Saves the message according to its result and teaches the Bayesian corpus.
	 */
	private void processResult( MailMessage mail, EmailCheckResult result, MessageCheckResult checkResult, MailParser parser)
	{
		result.getPerfTime()[38] = System.currentTimeMillis();
		
		if(checkResult.getSpfResult() != null && checkResult.getSpfResult().isPass()) 
		{
			mail.addHeader("X-SMForgedSender", "yes", true);
			mail.setForgedSender(true);
			mail.setLabel(StringDecoder.decode(""));
		}
		
		checkMimeMessage(mail, parser, checkResult.noneCount);
		
		// Good email: save it and possibly teach the corpus
		if (checkResult.noneCount  == 0)
		{
			if (mail.isLogEnabled())			
			{
				saveMessageToFile(mail.getRawMessage(), result.getReason().toString(), checkResult.warningCount , result.getLocalFileName(), mail.getMessageId(), 0 , mail.getDeliveryType(), mail.isOutbound(), mail.isSigned(), mail.isRelayedIp() || mail.isTrusted(), mail.getResultCode(true));
			
				if (!result.isFilteringSkipped())
				{
					if (checkResult.warningCount - checkResult.recordCount >= settings.getLearnAgeLimit() &&
							settings.getLearningMode() != MODE_TWO && 
							parser != null && !isCorpusFull())
					{
						if( AppConfig.getInstance().isSharedBayesian())
						{
							BayesianStore bay = BayesianStore.forSharedStore(settings.getSharedProfile(), settings.getSharedDirectory());
							bay.getSpamCorpus().update( parser.toFullText());
						}
						else
							bayesianClassifier.getSpamCorpus().update(parser.toFullText());
					}
				}
			}
		} 
		else if (checkResult.noneCount  == 2)
		{
			if (mail.isLogEnabled()) 
				saveMessageToFile(mail.getRawMessage(), result.getReason().toString(), checkResult.warningCount , result.getLocalFileName(), mail.getMessageId(), 2 , mail.getDeliveryType(), mail.isOutbound(), mail.isSigned(), mail.isRelayedIp() || mail.isTrusted(), mail.getResultCode(true));
			
		} 
		else
		{
			// Possible Spam to go to quarantine for manual inspection
			if (mail.isLogEnabled()) 
			{
				saveMessageToFile(mail.getRawMessage(), result.getReason().toString(), checkResult.warningCount , result.getLocalFileName(), mail.getMessageId(), 1 , mail.getDeliveryType(), mail.isOutbound(), mail.isSigned(), mail.isRelayedIp() || mail.isTrusted(), mail.getResultCode(true));

				if (parser != null && !result.isFilteringSkipped() &&
					checkResult.warningCount - checkResult.recordCount < 10
					&& settings.getLearningMode() != MODE_TWO && 
					!isCorpusFull())
				{					
					if( AppConfig.getInstance().isSharedBayesian())
					{
						BayesianStore bay = BayesianStore.forSharedStore(settings.getSharedProfile(), settings.getSharedDirectory());
						bay.getHamCorpus().update( parser.toFullText());
					}
					else
						bayesianClassifier.getHamCorpus().update(parser.toFullText());
				}
			}

			signMessageBody(mail, result, parser);
		}

		result.getPerfTime()[39] = System.currentTimeMillis();
	}

	public Vector<CustomFilter> getCustomFilters()
	{
		return settings.getCustomFilterList();
	}

	/**
	 * Add the relay points to the total score
	 */
	private void addRelayScore(EmailCheckResult result, MessageCheckResult status, MailParser parser, boolean isNotSkipped)
	{
		if(isNotSkipped && connectionPool!=null)
		{
			int score = connectionPool.evaluateRules(parser, result);
			status.warningCount += score;
		}
	}

	/**
	 * Reloads the settings of this profile; the old ones stay if the check fails.
	 */
	public void reloadSettings()
	{
		EngineSettings newSettings = new EngineSettings(profileId);
		try
		{
			if (!checkClusterProfile(newSettings))
			{
				return;
			}
			settings = newSettings;
		} catch (VelroniaException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Trims the Bayesian corpus once it holds more words than allowed.
	 */
	private void pruneBayesianCorpus()
	{
		int wordCount;
		if (settings.isCorpusPruningEnabled() && AppConfig.CURRENT_PROG == 1
				&& (wordCount = getBayesian().getHamCorpus().getWordCount() + getBayesian().getSpamCorpus().getWordCount()) > settings.getMaxCorpusWords())
		{
			LoggingFW.log(20000, this, StringDecoder.decode("") + wordCount + StringDecoder.decode("") + settings.getMaxCorpusWords());
			long start = System.currentTimeMillis();
			getBayesian().prune(settings.getPruneTarget());
			long end = System.currentTimeMillis();
			int remaining = getBayesian().getHamCorpus().getWordCount() + getBayesian().getSpamCorpus().getWordCount();
			LoggingFW.log(20000, this, StringDecoder.decode("") + (end - start) + StringDecoder.decode("") + remaining);
		}
	}

	public boolean isRelayAllowed(String ip, String relayHost)
	{
		Iterator<?> it = settings.getRelayHosts().iterator();
		while (it.hasNext())
		{
			relayHost = (String)it.next();
			if (new RelayHostHolder("", relayHost, null).isRelayingAllowed(ip, null)) return true;
		}
		return false;
	}

	/**
	 * Scores the subject against the subject filters that have not expired.
	 */
	private int applySubjectFilters(MailParser parser, StringBuffer reason, boolean isLogEnabled, ReportCollector report)
	{
		int score = 0;
		if (parser.getSubject() == null)
		{
			return 0;
		}
		for (int i = 0; i < settings.getSubjectFilters().size(); i++)
		{
			SubjectFilter filter = (SubjectFilter)settings.getSubjectFilters().get(i);
			if (filter.getExpirationTime() <= 0L || filter.getExpirationTime() >= System.currentTimeMillis())
			{
				int previousScore = score;
				score = scoreSubject(parser.getSubject(), score, filter, filter.isMatchCase());
				if (score != previousScore)
				{
					if (isLogEnabled && report != null)
					{
						report.addFilterCount(filter.getValue(), 4);
					}
					appendLogLine(reason, score - previousScore, StringDecoder.decode("") + filter.getOperatorString() + StringDecoder.decode("") + filter.getDescription() + StringDecoder.decode(""));
				}
			}
		}
		return score;
	}

	public void addSubjectFilter(SubjectFilter filter)
	{
		if (filter == null)
		{
			return;
		}
		settings.addFilter(7, filter);
	}

	public boolean isEnabled()
	{
		return settings.isEnabled();
	}

	public void setScoreLimit(int value)
	{
		settings.setScoreLimit(value);
	}

	private boolean isRelayHostAllowed( String ip, Collection<String> relayHosts)
	{
		if (relayHosts.contains( ip)) return true;
		Iterator<String> it = relayHosts.iterator();
		String relayHost;
		while (it.hasNext())
		{
			relayHost = (String)it.next();
			RelayHostHolder holder = new RelayHostHolder( "", relayHost, "");
			if (holder.isRelayingAllowed( ip, null)) return true;
		}
		return false;
	}

	public boolean isDebugEnabled()
	{
		return settings.isDebug();
	}

	public List<SearchCriteria> getFilterList()
	{
		return settings.getCriteria();
	}

	public void setMaxMessages(int value)
	{
		settings.setMaxMessageCount( value);
	}

	public SpfRuleCheck getRuleSet2()
	{
		return settings.getSpfRuleCheck();
	}

	public void setFilteringEnabled(boolean value)
	{
		settings.setFilteringEnabled(value);
	}

	public boolean isActive()
	{
		return active;
	}

	public static String appendLogLine( StringBuffer reason, int total, String message)
	{
		String localMsg = total + StringDecoder.decode("") + message + "\r\n";
		if( reason != null) reason.append( localMsg);
		return localMsg;
	}

	@Override
	public void finalize()
	{
		LoggingFW.log(10000, "com.velronia.xeams.rulesengine", StringDecoder.decode("") + profileId);
		synchronized ("Something")
		{
			instanceCount--;
		}
	}

	public long getTimeout()
	{
		return settings.getTimeout();
	}

	public void resetFilters()
	{
		settings.reset();		
	}

	public void refreshFilters()
	{
		settings.refresh(settings.isDebug());		
	}

	public void setLimit4( int value)
	{
		settings.setLearningLimit( value);
	}

	public BayesianStore getBayesian()
	{
		if( AppConfig.getInstance().isSharedBayesian())
		{
			BayesianStore bay = BayesianStore.forSharedStore(settings.getSharedProfile(), settings.getSharedDirectory());
			return bay;
		}
		return bayesianClassifier;		
	}

	public void removeHandler(MonitorSink handler)
	{
		handlers.remove(handler);
	}
	public long getWordCount2()
	{
		if( AppConfig.getInstance().isSharedBayesian())
		{
			BayesianStore bay = BayesianStore.forSharedStore(settings.getSharedProfile(), settings.getSharedDirectory());
			return bay.getHamCorpus().getWordCount();
		}
		return bayesianClassifier.getHamCorpus().getWordCount();
	}

	/**
	 * Checks a relayed message for the given recipient and, on relay and backup servers,
	 * delivers it to every expanded user.
	 */
	public boolean checkMessageRelay(byte[] rawMessage, byte[] metaMessage, String from, String host, int port)
	{
		MailMessage mail = new MailMessage(rawMessage);
		ArrayList<String> recipients = new ArrayList<>(1);
		recipients.add(from);
		mail.setRecipients(recipients);
		mail.setRelayed(true);
		try
		{
			List<String> users = new ArrayList<>(10);
			boolean goodEmail = expandMailingLists(mail, users);
			if (AppConfig.getInstance().getServerType() == 3 || AppConfig.getInstance().getServerType() == 1)
			{
				for (int i = 0; i < users.size(); i ++)
				{
					deliverToUser( rawMessage, metaMessage, (String)users.get(i), host, port, null, false);
				}
			}
			return goodEmail;
		} catch (Exception e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		} 
		return false;
	}

	private void addFilterScore( MailMessage mail, EmailCheckResult result, ReportCollector report, MessageCheckResult status, MailParser parser, boolean isNotSkipped)
	{
		if (isNotSkipped )
		{
			int score = scoreLanguage( parser, result.getReason(), mail.getSenderIp(), mail.isLogEnabled(), report);
			status.warningCount += score;
		}
	}

	private void applyRelayScore( MailMessage mail, EmailCheckResult result, MessageCheckResult checkResult, MailParser parser, boolean isNotSkipped)
	{
		result.getPerfTime()[28] = System.currentTimeMillis();
		if( isNotSkipped)
		{
			int score = scoreUserLists(parser, result, mail, checkResult);
			checkResult.warningCount += score;
		}
		result.getPerfTime()[29] = System.currentTimeMillis();
	}

	@Override
	public boolean isJunkMarkerFooterEnabled()
	{
		return buildJunkFooter().isUseFooter();
	}

	private void countResult(MailMessage mail)
	{
		int resultCode = mail.getResultCode(true);
		synchronized( RulesEngine.configPrefix)
		{
			if( resultCode == 2 ) 
			{
				junkCount ++;
			}
			else if( resultCode == 1 )
			{
				goodCount ++;
			}
			else if( resultCode == 3 )
			{
				possibleJunkCount ++;
			}
		}
	}

	private int getNumDaysToHold( int x)
	{
		if( x == 0 ) return AppConfig.getInstance().getNumDaysToHoldJunkMessages();
		if( x == 1 ) return AppConfig.getInstance().getNumDaysToHoldGoodMessages();
		if( x == 2 ) return AppConfig.getInstance().getNumDaysToHoldPossibleJunk();
		return -1;
	}

	public int getCustomFilterCount()
	{
		return settings.getRuleList().size();
	}

	/**
	 * Converts the whole MIME message to text and hands it to loadMessageFile.
	 */
	private void checkMimeMessage( MailMessage mail, MailParser parser, int noneCount)
	{
		try
		{
			String mimeBody = EmailAddressUtil.toText( parser.getMimeMessage(), true, true);
			loadMessageFile( mail, mimeBody, noneCount);
		}
		catch (Throwable t) 
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + mail.getMessageId());
		}
	}

	public boolean isScanning()
	{
		return settings.isScanning();
	}

}
