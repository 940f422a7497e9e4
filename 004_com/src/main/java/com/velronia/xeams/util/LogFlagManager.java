/*
 * Maps each of 32 single-bit debug flags to a log4j logger category, an appender name and a log
 * file path. It switches those loggers between DEBUG, with a dedicated rolling file, and WARN.
 * setLoggingFlags is the main entry: it forces the upper sixteen bits on, applies each flag
 * through setCategoryDebug and the parallel switches getCategoryName, getFileName and
 * getFileSuffix, sets up SPF logging, then stores the resulting mask in AppConfig, which
 * loadConfiguration replays. getEnabledFlags rebuilds the mask from the loggers' current levels.
 * The shared state lives in log4j's logger repository, where a name always yields the same logger,
 * so an appender added once stays attached across calls.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class LogFlagManager 
{
	/**
	 * File-name constants serve as appender names, which setCategoryDebug also uses to find an
	 * appender already attached; the on-disk path comes from getFileSuffix instead.
	 */
	private static final String smtpStagingFileName = "";
	private static final String mailingListFileName = "MAILINGLIST";
	private static final String userFilterFileName = "USER_FILTER";
	private static final String deletedEmailsFileName = "DELETED_EMAILS";
	private static final String pop3FileName = ""; 
	private static final String smartHostFileName = "SMARTHOST";
	private static final String mailMergeFileName = "MAIL_MERGE";
	/**
	 * Each flag is the sign bit shifted right without sign extension, leaving a single bit:
	 * 0x80000000>>>4 is 0x08000000, bit 27. The 32 flags use every shift from 0 to 31 once, so no
	 * two share a bit and each can serve as a distinct switch case label.
	 */
	public static final int forgedSendersFlag = 0x80000000>>>4;
	
	private static final String perfLogFileName = "PERFLOG";
	private static final String restorationFileName = "RESTORATION_FILE";
	private static final String starttlsReportFileName = "STARTTLS_REPORT";
	private static final String imapConvFileName = "IMAPCONV";
	private static final String successTrailFileName = "SUCCESS_TRAIL";
	private static final String proxyTrailFileName = "PROXY_TRAIL";
	private static final String failureTrailFileName = "FAILURE_TRAIL";
	private static final String smtpOutboundConvFileName = "SMTP_OUTBOUND_CONV";
	private static final String smtpProxyConvFileName = "SMTPPROXYCONV";
	private static final String challengeResponseFileName = "CHALLENGE_RESPONSE_FILE";
	private static final String outboundForgeryFileName = "OUTBOUND_FORGERY";
	private static final String outboundCampaignTrackingFileName = "OUTBOUND_CAMPAIGN_TRACKING";
	private static final String dkimFailureFileName = "DKIM_FAILURE";
	private static final String quarantineReportsFileName = "QUARANTINE_REPORTS";
	private static final String greyListingFileName = "GREY_LISTING";
	private static final String e2eEncryptionFileName = "E2E_ENCRYPTION";
	private static final String loginEventsFileName = "LOGIN_EVENTS";
	private static final String emptyFileName1024 = "";
	private static final String forgedSendersFileName = "FORGED_SENDERS";
	private static final String smtpOutboundQueueFileName = "";
	private static final String outboundLearnerName = "OUTBOUND_LEARNER";
	/**
	 * A shift of 30 gives 2 and a shift of 31 gives 1, so these are the two lowest bits of the
	 * mask.
	 */
	public static final int smtpStagingFlag = 0x80000000>>>30;
	public static final int smtpProxyFlag = 0x80000000>>>31;
	public static final int smtpSuccessAuditFlag = 0x80000000>>>24;
	public static final int smtpFailureAuditFlag = 0x80000000>>>23;
	private static final String emptyFileName524288 = "";
	public static final int popFetcherFlag = 0x80000000>>>2;
	
	public static final int pop3Flag = 0x80000000>>>18;
	public static final int imapFlag = 0x80000000>>>19;
	/**
	 * A shift of 21 leaves bit 10, value 1024, matching the number in the name; likewise the shift
	 * of 12 further down gives 524288.
	 */
	public static final int emptyCategoryFlag1024 = 0x80000000>>>21;
	public static final int smtpOutboundConversationFlag = 0x80000000>>>28;
	
	private static final String dnsApiFileName = "DNS_API";
	/**
	 * A shift of 0 keeps 0x80000000 itself, which as an int is Integer.MIN_VALUE; the (flags & f)
	 * == f tests in setLoggingFlags still isolate it as one bit.
	 */
	public static final int starttlsFlag = 0x80000000>>>0;
	public static final int perfLogFlag = 0x80000000>>>29;
	public static final int dnsApiFlag = 0x80000000>>>1;
	public static final int outboundLearnerFlag = 0x80000000>>>3;
	public static final int outboundForgeryFlag = 0x80000000>>>9;
	public static final int outboundCampaignTrackingFlag = 0x80000000>>>8;
	public static final int dkimFailureFlag  = 0x80000000>>>13;	
	public static final int greyListingFlag = 0x80000000>>>14;
	public static final int smartHostFlag = 0x80000000>>>16;
	public static final int mailingListFlag = 0x80000000>>>17;
	/**
	 * Category constants are log4j logger names; code elsewhere must log under exactly these
	 * strings for the level and appender set here to apply.
	 */
	public static final String emptyCategory1024 = "";
	public static final String imapConversationCategory = "IMAP_CONVERSATION";
	public static final int passwordAlertsFlag = 0x80000000>>>15;
	public static final int userFilterLogFlag = 0x80000000>>>20;
	public static final int restorationFlag = 0x80000000>>>26;
	
	public static final int smtpOutboundQueueFlag = 0x80000000>>>25;
	
	public static final int challengeResponseFlag = 0x80000000>>>27;
	
	public static final int smtpProxyAuditFlag = 0x80000000>>>22;
	public static final int emptyFlag524288 = 0x80000000>>>12;
	public static final int quarantineFlag = 0x80000000>>>11;
	public static final int deletedEmailsFlag = 0x80000000>>>10;
	public static final int mailMergeFlag = 0x80000000>>>7;
	public static final int e2eEncryptionFlag = 0x80000000>>>6;
	public static final int loginEventsFlag = 0x80000000>>>5;
	
	public static final String emptyCategory524288 = ""; 
	
	public static final String smtpStagingConversationCategory = "SMTP_STAGING_CONVERSATION";
	public static final String challengeResponseCategory = "ChallengeResponse";
	private static final String passwordAlertsFileName = "PWD_SEC_ALERTS";
	public static final String mailingListCategory = "MAILING_LIST";
	public static final String userFilterLogCategory = "USER_FILTER_LOG";
	public static final String deletedEmailsCategory = "DELETED_EMAILS";
	private static final String popFetcherFileName = "POP_FETCHER"; 
	public static final String smartHostCategory = "SMART_HOST";
	public static final String mailMergeCategory = "MAIL_MERGE";
	public static final String forgedSendersCategory = "FORGED_SENDERS";
	public static final String passwordSecurityAlertsCategory = "PWD_SECURITY_ALERTS";
	
	public static final String perfLoggingCategory = "PERF_LOGGING";
	public static final String restorationLogCategory = "RESTORATION_LOG";
	public static final String starttlsStatusCategory = "STARTTLS_STATUS";
	public static final String dnsProviderCategory = "DnsProvider";
	public static final String smtpSuccessAuditTrailCategory = "SMTP_SUCCESS_AUDIT_TRAIL";
	public static final String smtpFailureAuditTrailCategory = "SMTP_FAILURE_AUDIT_TRAIL";
	public static final String smtpOutboundQueueLogCategory = "SMTP_OUTBOUNDQUEUE_LOG";
	
	public static final String pop3ConversationCategory = "POP3_CONVERSATION";
	
	public static final String smtpProxyAuditTrailCategory = "SMTP_PROXY_AUDIT_TRAIL";
	public static final String smtpProxyConversationCategory = "SMTP_PROXY_CONVERSATION";
	public static final String smtpOutboundConversationCategory = "SMTP_OUTBOUND_CONVERSATION";
	private static final String spfCheckFileName = "SPF_CHECK";
	public static final String e2eEncryptionCategory = "E2E_ENCRYPTION";
	public static final String loginEventsCategory = "LOGIN_EVENTS";
	public static final String popFetcherCategory = "POP_FETCHER";
	
	public static final String outboundCampaignTrackingCategory = "OUTBOUND_CAMPAIGN_TRACKING";
	public static final String dkimFailureCategory = "DKIM_FAILURE";
	public static final String greyListingCategory = "GREY_LISTING";
	public static final String quarantineReportsCategory = "QUARANTINE_REPORTS";
	public static final String outboundLearnerCategory = "OUTBOUND_LEARNER";
	public static final String outboundForgeryCategory = "OUTBOUND_FORGERY";
	
	/**
	 * Set by getInstance on first use; main builds its own instance instead of using this one.
	 */
	private static LogFlagManager instance = null;
	
	public static final String spfCheckCategory = "SPF_CHECK";

	
	
	
	
	
	/**
	 * Apply the stored logging configuration
	 */
	public void loadConfiguration() 
	{		
		// The stored value goes through setLoggingFlags, so the always-on upper bits are re-added
		// even if the stored mask lacks them, and the result is written back to AppConfig.
		setLoggingFlags(AppConfig.getInstance().getLoggingConfiguration());
	}
	
	/**
	 * Write the configuration to log
	 * @param flaIn
	 */
	private void logConfiguration(String flaIn)
	{
		// Emits the same text at 10000, 20000, 30000 and 40000, the integer values log4j uses for
		// DEBUG, INFO, WARN and ERROR, then at 10000 to several categories, so the output shows
		// which levels and categories currently let messages through.
		LoggingFW.log(10000, this, StringDecoder.decode("") + flaIn);
		LoggingFW.log(20000, this, StringDecoder.decode("") + flaIn);
		LoggingFW.log(30000, this, StringDecoder.decode("") + flaIn);
		LoggingFW.log(40000, this, StringDecoder.decode("") + flaIn);
		LoggingFW.log(10000, smtpStagingConversationCategory, StringDecoder.decode("") + flaIn);
		LoggingFW.log(10000, smtpStagingConversationCategory, StringDecoder.decode("") + flaIn);
		LoggingFW.log(10000, smtpProxyConversationCategory, StringDecoder.decode("") + flaIn);
		LoggingFW.log(10000, perfLoggingCategory, StringDecoder.decode("") + flaIn);
		LoggingFW.log(10000, userFilterLogCategory, StringDecoder.decode("") + flaIn);
	}
	/**
	 * Configure SPF Logging
	 */
	private void configureSpfLogger()
	{
		// Called last in setLoggingFlags, after all flag categories have been applied.
		configureSpfCheck();
	}
	
	/**
	 * Set debugging for a category
	 * @param category Log category flag
	 * @param debug true for debugging, false to turn off debugging
	 */
	public void setCategoryDebug(int category, boolean debug) throws InvalidInputException
	{
		// The flag must be one known bit; a combined mask such as 3 has no case in getCategoryName
		// and throws InvalidInputException out of this method, since only IOException is caught
		// below. Additivity is turned off in both branches so category output does not also reach
		// parent or root appenders.
		if(debug)
		{
			Logger.getLogger(getCategoryName(category)).setLevel(Level.DEBUG);
			Logger.getLogger(getCategoryName(category)).setAdditivity(false);
			
			try 
			{
				// The layout pattern comes from the xeams.log.pattern system property, with a
				// built-in default when it is unset.
				String pattern = System.getProperty("xeams.log.pattern", StringDecoder.decode(""));			

				// Quarantine reports use a separate pattern
				if (category == quarantineFlag)
					pattern = StringDecoder.decode("");
				// The appender is created below under the name from getFileName, so looking it up
				// by that same name makes repeated enabling add no second appender; the level and
				// additivity above are still applied before this early return.
				Appender existingAppender = Logger.getLogger(getCategoryName(category)).getAppender(getFileName(category));
				if (existingAppender != null)
				{
					// The appender has already been added. Gracefully return
					return;
				}			
				// Arguments follow the LogFileAppender constructor order: owner, appender name,
				// layout pattern, then the file path from getFileSuffix. If opening the file
				// throws IOException, it is logged at 40000 and the logger stays at DEBUG without
				// a file appender of its own.
				Logger.getLogger(getCategoryName(category)).addAppender( new LogFileAppender(this, getFileName(category), pattern, getFileSuffix(category)) );
			}
			catch (IOException e) 
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}		
		}
		else
		{
			// Disabling only raises the level to WARN and leaves any file appender attached, so
			// warnings and errors still reach the category file and a later enable finds it and
			// returns early.
			Logger.getLogger(getCategoryName(category)).setLevel(Level.WARN);
			Logger.getLogger(getCategoryName(category)).setAdditivity(false);
		}		
	}
	
	/**
	 * Test this class
	 * @param args
	 */
	public static void main(String args[])
	{
		// Built directly rather than through getInstance, so the legacy-file renames in the
		// constructor run for this test run as well.
		LogFlagManager lfm = new LogFlagManager();		

		// Takes at least 50 seconds because of the pauses inside the loop.
		lfm.runLoadTest();
		
		lfm.logConfiguration(StringDecoder.decode(""));
		
		LoggingFW.terminate();
		
	}
	
	/**
	 * Private constructor in order to avoid direct instantiation
	 */
	private LogFlagManager()
	{
		// Runs once per instance; every failure inside the renames is caught there, so
		// construction itself does not fail because of them.
		renameLegacyFiles();
	}

	/**
	 * Just to do a test run
	 */
	private void runLoadTest() 
	{
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));  
		// 50000 iterations of three messages at levels 20000, 30000 and 40000 produce 150000
		// messages, enough to push the size-capped rolling files over their limit.
		for(int i = 0; i < 50000; i++)
		{
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			LoggingFW.log(40000, this, StringDecoder.decode(""));

			
			// True at i = 0, 1000, ..., 49000, giving 50 one-second pauses, each followed by a
			// progress line on standard output.
			if (i % 1000 == 0)try 
			{
				Thread.sleep(1000);
				System.out.println(i + StringDecoder.decode(""));
			} catch (InterruptedException e) 
			{
			}
		}
		
	}
		
	/**
	 * Retrieve the current enabled flags
	 * @return
	 */
	public long getEnabledFlags()
	{
		// Starts from 0 and ORs in each flag whose logger reports debug enabled, which follows the
		// DEBUG or WARN level setCategoryDebug last set; after setLoggingFlags(1) the proxy
		// conversation logger is at DEBUG, so bit value 1 appears here. The single try covers
		// every check, so an InvalidInputException would end the scan, but getCategoryName has a
		// case for every flag tested.
		long longFlags = 0l;
		int category = 0;	 		
		try 
		{
			category = smtpProxyFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = smtpStagingFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = perfLogFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			
			category = smtpOutboundConversationFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = challengeResponseFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = restorationFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = smtpOutboundQueueFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = smtpSuccessAuditFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = smtpFailureAuditFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = smtpProxyAuditFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = emptyCategoryFlag1024;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}

			category = userFilterLogFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;						
			}
			category = imapFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;						
			}
			
			category = pop3Flag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;						
			}
			
			category = mailingListFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = smartHostFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = passwordAlertsFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = greyListingFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = dkimFailureFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = outboundForgeryFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category =  emptyFlag524288; 
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = emptyFlag524288;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = quarantineFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = deletedEmailsFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = outboundCampaignTrackingFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = mailMergeFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}
			category = e2eEncryptionFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = loginEventsFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = forgedSendersFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = outboundLearnerFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = popFetcherFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = dnsApiFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
			category = starttlsFlag;
			if (getLogger(category).isDebugEnabled())
			{
				longFlags = longFlags | category;			
			}			
		}
		catch (InvalidInputException e) 
		{
			// Logged with the exception; the method then returns whatever bits were gathered
			// before the failure.
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return longFlags;
	}
	
	/**
	 * Return the log file path that needs to be used with the category
	 * @param category
	 * @return
	 */
	private String getFileSuffix(int category) throws InvalidInputException 
	{
		// Gives the file path handed to LogFileAppender; all 32 flags have a case, and any other
		// value, including a mask with more than one bit set, falls through to the
		// InvalidInputException.
		switch (category) {

		case smtpProxyFlag:
			return StringDecoder.decode("");
			
		case smtpOutboundConversationFlag:
			return StringDecoder.decode("");

		case popFetcherFlag:
			return StringDecoder.decode("");

		case dnsApiFlag:
			return StringDecoder.decode("");

		case loginEventsFlag:
			return StringDecoder.decode("");

		case e2eEncryptionFlag:
			return StringDecoder.decode("");

		case mailMergeFlag:
			return StringDecoder.decode("");

		case deletedEmailsFlag:
			return StringDecoder.decode("");

		case quarantineFlag:
			return StringDecoder.decode("");

		case emptyFlag524288:
			return StringDecoder.decode("");

		case smtpProxyAuditFlag:
			return StringDecoder.decode("");

		case smtpFailureAuditFlag:
			return StringDecoder.decode("");

		case smtpSuccessAuditFlag:
			return StringDecoder.decode("");

		case smtpOutboundQueueFlag:
			return StringDecoder.decode("");

		case starttlsFlag:
			return StringDecoder.decode("");

		case challengeResponseFlag:
			return StringDecoder.decode("");

		case restorationFlag:
			return StringDecoder.decode("");

		case emptyCategoryFlag1024:
			return StringDecoder.decode("");

		case perfLogFlag:
			return StringDecoder.decode("");

		case smtpStagingFlag:
			return StringDecoder.decode("");

		case userFilterLogFlag:
			return StringDecoder.decode("");
		case pop3Flag:
			return StringDecoder.decode("");
		case imapFlag: 	
			return StringDecoder.decode("");
		case mailingListFlag :	
			return StringDecoder.decode("");
		case smartHostFlag :
			return StringDecoder.decode("");
		case passwordAlertsFlag:			
			return StringDecoder.decode("");
		case greyListingFlag :			
			return StringDecoder.decode("");
		case dkimFailureFlag:			
			return StringDecoder.decode("");
		case outboundForgeryFlag:			
			return StringDecoder.decode("");
		case outboundCampaignTrackingFlag :					
			return StringDecoder.decode("");
		case forgedSendersFlag:			
			return StringDecoder.decode("");
		case outboundLearnerFlag:			
			return StringDecoder.decode("");
		}

		throw new InvalidInputException(StringDecoder.decode(""));	
	}	
	
	/**
	 * Set the logging flags
	 * @param flags
	 */
	public void setLoggingFlags (int flags)
	{		 
		// The upper sixteen categories are always enabled
		flags |= passwordAlertsFlag;
		// Worked example: setLoggingFlags(5) carries smtpProxyFlag (1) and perfLogFlag (4); after
		// these ORs the mask is 0xFFFF0005, so those two lower categories and all sixteen upper
		// ones go to DEBUG while the other lower categories go to WARN.
		flags |= greyListingFlag;
		flags |= dkimFailureFlag;
		flags |= outboundForgeryFlag;
		
		flags |= emptyFlag524288;
		flags |= quarantineFlag;
		flags |= deletedEmailsFlag;
		flags |= outboundCampaignTrackingFlag;
		flags |= mailMergeFlag;
		flags |= e2eEncryptionFlag;
		flags |= loginEventsFlag;
		flags |= forgedSendersFlag;
		flags |= outboundLearnerFlag;
		flags |= popFetcherFlag;
		flags |= dnsApiFlag;
		flags |= starttlsFlag;

		try 
		{
			// Each call passes one bit and whether that bit is set; an InvalidInputException from
			// any call skips the remaining calls, the SPF setup and the store below.
			setCategoryDebug(smtpProxyFlag, (flags & smtpProxyFlag) == smtpProxyFlag);

			setCategoryDebug(smtpStagingFlag, (flags & smtpStagingFlag) == smtpStagingFlag);
			
			setCategoryDebug(perfLogFlag, (flags & perfLogFlag) == perfLogFlag);
			
			setCategoryDebug(smtpOutboundConversationFlag, (flags & smtpOutboundConversationFlag) == smtpOutboundConversationFlag);
			
			setCategoryDebug(challengeResponseFlag, (flags & challengeResponseFlag) == challengeResponseFlag);
			
			setCategoryDebug(restorationFlag, (flags & restorationFlag) == restorationFlag);
			setCategoryDebug(smtpOutboundQueueFlag, (flags & smtpOutboundQueueFlag) == smtpOutboundQueueFlag);
			
			setCategoryDebug(smtpSuccessAuditFlag, (flags & smtpSuccessAuditFlag) == smtpSuccessAuditFlag);
			setCategoryDebug(smtpFailureAuditFlag, (flags & smtpFailureAuditFlag) == smtpFailureAuditFlag);
			setCategoryDebug(smtpProxyAuditFlag, (flags & smtpProxyAuditFlag) == smtpProxyAuditFlag);
			setCategoryDebug(emptyCategoryFlag1024, (flags & emptyCategoryFlag1024) == emptyCategoryFlag1024);
			setCategoryDebug(userFilterLogFlag, (flags & userFilterLogFlag) == userFilterLogFlag);
			setCategoryDebug(imapFlag, (flags & imapFlag) == imapFlag);
			setCategoryDebug(pop3Flag, (flags & pop3Flag) == pop3Flag);	
			setCategoryDebug(mailingListFlag, (flags & mailingListFlag) == mailingListFlag );
			setCategoryDebug(smartHostFlag, (flags & smartHostFlag) == smartHostFlag);
			setCategoryDebug(passwordAlertsFlag, (flags & passwordAlertsFlag) == passwordAlertsFlag);
			setCategoryDebug(greyListingFlag, (flags & greyListingFlag) == greyListingFlag);
			setCategoryDebug(dkimFailureFlag, (flags & dkimFailureFlag) == dkimFailureFlag);
			setCategoryDebug(outboundForgeryFlag, (flags & outboundForgeryFlag) == outboundForgeryFlag);
			setCategoryDebug(emptyFlag524288, (flags & emptyFlag524288) == emptyFlag524288);
			setCategoryDebug(quarantineFlag, (flags & quarantineFlag) == quarantineFlag);
			setCategoryDebug(deletedEmailsFlag, (flags & deletedEmailsFlag) == deletedEmailsFlag);
			setCategoryDebug(outboundCampaignTrackingFlag, (flags & outboundCampaignTrackingFlag) == outboundCampaignTrackingFlag);
			setCategoryDebug(mailMergeFlag, (flags & mailMergeFlag) == mailMergeFlag);
			setCategoryDebug(e2eEncryptionFlag, (flags & e2eEncryptionFlag) == e2eEncryptionFlag);
			setCategoryDebug(loginEventsFlag, (flags & loginEventsFlag) == loginEventsFlag);
			setCategoryDebug(forgedSendersFlag, (flags & forgedSendersFlag) == forgedSendersFlag);
			setCategoryDebug(outboundLearnerFlag, (flags & outboundLearnerFlag) == outboundLearnerFlag);
			setCategoryDebug(popFetcherFlag, (flags & popFetcherFlag) == popFetcherFlag);
			setCategoryDebug(dnsApiFlag, (flags & dnsApiFlag) == dnsApiFlag );
			setCategoryDebug(starttlsFlag, (flags & starttlsFlag) == starttlsFlag);
			
			// SPF logging is driven by a system property rather than by a bit in the mask.
			configureSpfLogger();
			
			// Stores the mask including the forced upper bits, and only once every category has
			// been applied without error.
			AppConfig.getInstance().setLoggingConfiguration(flags);		
		} 
		catch (InvalidInputException ie) 
		{
			// Logged instead of rethrown, so callers of setLoggingFlags and loadConfiguration get
			// no exception even when some categories were left unapplied.
			LoggingFW.log(40000, this, ie.getMessage(), ie);
		}		
	}
	
	/**
	 * Reports whether the logger for one flag is at debug; the same single-bit rule as
	 * setCategoryDebug applies, so an unknown value throws InvalidInputException.
	 */
	public boolean isDebugEnabled2(int flag) throws InvalidInputException
	{
		return getLogger(flag).isDebugEnabled();
	}
	
	/**
	 * Save the AppConfig file
	 *
	 */
	public void saveConfig2()
	{
		// setLoggingFlags never calls this, so saving the configuration is left to the caller.
		AppConfig.getInstance().saveConfig();
	}
	
	/**
	 * Return the logger category name for a debug flag
	 */
	private String getCategoryName(int debugFlag) throws InvalidInputException
	{
		// Maps a flag to its log4j logger name; all 32 flags have a case. The names here differ in
		// places from the appender names in getFileName, so adding a flag means adding a case to
		// this switch, getFileName and getFileSuffix together.
		switch (debugFlag) 
		{
			case smtpStagingFlag:
				return smtpStagingConversationCategory;
	
			case smtpProxyFlag:
				return smtpProxyConversationCategory;
				
			case smtpOutboundConversationFlag:
				return smtpOutboundConversationCategory;
				
			case perfLogFlag:
				return perfLoggingCategory;

			case challengeResponseFlag:
				return challengeResponseCategory;
				
			case restorationFlag:
				return restorationLogCategory;
				
			case smtpSuccessAuditFlag:
				return smtpSuccessAuditTrailCategory;
				
			case smtpFailureAuditFlag:
				return smtpFailureAuditTrailCategory;
				
			case smtpOutboundQueueFlag:
				return smtpOutboundQueueLogCategory;
				
			case smtpProxyAuditFlag:
				return smtpProxyAuditTrailCategory;
	
			case pop3Flag:
				return pop3ConversationCategory;
				
			case imapFlag:
				return imapConversationCategory;
				
			case emptyCategoryFlag1024:
				return emptyCategory1024;
				
			case userFilterLogFlag:
				return userFilterLogCategory;
			case mailingListFlag:
				return mailingListCategory;
			case smartHostFlag:
				return smartHostCategory;
			case passwordAlertsFlag:
				return passwordSecurityAlertsCategory;
			case greyListingFlag:
				return greyListingCategory;
			case dkimFailureFlag:
				return dkimFailureCategory;
			case outboundForgeryFlag:
				return outboundForgeryCategory;
			case emptyFlag524288:
				return emptyCategory524288;
			case quarantineFlag:
				return quarantineReportsCategory;
			case deletedEmailsFlag:
				return deletedEmailsCategory;
			case outboundCampaignTrackingFlag:
				return outboundCampaignTrackingCategory;
			case mailMergeFlag:
				return mailMergeCategory;
			case e2eEncryptionFlag:
				return e2eEncryptionCategory;
			case loginEventsFlag:
				return loginEventsCategory;
			case forgedSendersFlag:
				return forgedSendersCategory;
			case outboundLearnerFlag:
				return outboundLearnerCategory;
			case popFetcherFlag:
				return popFetcherCategory;
			case dnsApiFlag:
				return dnsProviderCategory;
			case starttlsFlag:
				return starttlsStatusCategory;
		}
	
		throw new InvalidInputException(StringDecoder.decode(""));
	}
	
	/**
	 * Return the appender name for a debug flag
	 */
	private String getFileName(int debugFlag) throws InvalidInputException
	{
		// Gives the appender name that setCategoryDebug both assigns and searches for; every flag
		// handled by getCategoryName needs a case here too, or enabling it throws.
		switch (debugFlag) 
		{
			case smtpStagingFlag:
				return smtpStagingFileName;
	
			case smtpProxyFlag:
				return smtpProxyConvFileName;

			case smtpOutboundConversationFlag:
				return smtpOutboundConvFileName;

			case perfLogFlag:
				return perfLogFileName;
	
			// challengeResponse 
			case challengeResponseFlag:
				return challengeResponseFileName;
			
			case restorationFlag:
				return restorationFileName;
				
			case starttlsFlag:
				return starttlsReportFileName;
	
				
			case smtpSuccessAuditFlag:
				return successTrailFileName;

			case smtpFailureAuditFlag:
				return failureTrailFileName;
	
			case smtpProxyAuditFlag:
				return proxyTrailFileName;
	
			case pop3Flag:
				return pop3FileName;

			case imapFlag:
				return imapConvFileName;
	
			case emptyCategoryFlag1024:
				return emptyFileName1024;
	
			case userFilterLogFlag:
				return userFilterFileName;
			
			case smtpOutboundQueueFlag:
				return smtpOutboundQueueFileName;
				
			case mailingListFlag:
				return mailingListFileName;
			case smartHostFlag:
				return smartHostFileName ;
			case passwordAlertsFlag: 
				return passwordAlertsFileName;
			case greyListingFlag:
				return greyListingFileName;
			case dkimFailureFlag:
				return dkimFailureFileName;
			case outboundForgeryFlag:
				return outboundForgeryFileName;
			case emptyFlag524288:
				return emptyFileName524288;
			case quarantineFlag:
				return quarantineReportsFileName;
			case deletedEmailsFlag:
				return deletedEmailsFileName;
			case outboundCampaignTrackingFlag:
				return outboundCampaignTrackingFileName;
			case mailMergeFlag:
				return mailMergeFileName;
			case e2eEncryptionFlag:
				return e2eEncryptionFileName;
			case loginEventsFlag:
				return loginEventsFileName;
			case forgedSendersFlag:
				return forgedSendersFileName;
			case outboundLearnerFlag:
				return outboundLearnerName;
			case popFetcherFlag:
				return popFetcherFileName;
			case dnsApiFlag:
				return dnsApiFileName;
		}
	
		throw new InvalidInputException(StringDecoder.decode(""));
	}
	
	/**
	 * Configure spf check 
	 */
	private void configureSpfCheck() 
	{
		// SPF check logging is only turned on through a system property
		if (System.getProperty(StringDecoder.decode(""), "false").equals("false"))
		{
			// getProperty falls back to "false" when the property is absent, so SPF logging stays
			// off unless the property is set, and any value other than exactly "false" turns it
			// on.
			return;
		}
		
		// No branch here lowers this level again, so once turned on, SPF logging stays at DEBUG
		// for the life of the process.
		Logger.getLogger(spfCheckCategory).setLevel(Level.DEBUG);
		Logger.getLogger(spfCheckCategory).setAdditivity(false);
		
		String pattern = System.getProperty("xeams.log.pattern", StringDecoder.decode(""));
		// Same duplicate check as in setCategoryDebug, keyed on spfCheckFileName, which is also
		// the name given to the appender created below.
		Appender existingAppender = Logger.getLogger(spfCheckCategory).getAppender(spfCheckFileName);
		if (existingAppender != null)
		{
			// The appender has already been added. Gracefully return
			return;
		}			
		
		try 
		{
			// Uses the shared pattern property; the separate quarantine pattern does not apply. If
			// the file cannot be opened, the error is logged at 40000 and the logger stays at
			// DEBUG without its own file.
			Logger.getLogger(spfCheckCategory).addAppender( new LogFileAppender(this, spfCheckFileName , pattern, StringDecoder.decode("")) );
		}
		catch (IOException e) 
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	
	/*
	************************************
	**** P R I V A T E    M E T H O D S
	************************************
	*/
	/**
	 * Return the correct logger to be used with the category type.
	 * @param category
	 * @return
	 */
	private Logger getLogger (int category) throws InvalidInputException
	{
		// log4j returns the same Logger for the same name, so a level set through one lookup is
		// seen by every later lookup.
		return Logger.getLogger(getCategoryName(category));
	}
	
	/**
	 * Renames legacy log files
	 */
	private void renameLegacyFiles()
	{
		try
		{
			// Rename the first legacy file if it exists
			File xeamsLegacyLogFile = new File(StringDecoder.decode("")); 
			// Each legacy file is renamed only when it exists, so a missing file is not treated as
			// an error.
			if(xeamsLegacyLogFile.exists())
			{
				xeamsLegacyLogFile.renameTo( new File(StringDecoder.decode("")) );
			}
			
			// Rename the second legacy file if it exists
			File xeamsLegacyProxyLogFile = new File(StringDecoder.decode(""));
			// Returning early simply ends the method, since this rename is its last step.
			if(!xeamsLegacyProxyLogFile.exists())
				return;
			xeamsLegacyProxyLogFile.renameTo( new File(StringDecoder.decode("")) );
		}
		catch (Throwable t)
		{
			// Catching Throwable keeps the constructor from failing; the message goes to standard
			// output rather than through LoggingFW.
			System.out.println(StringDecoder.decode("") + t.getMessage());
		}
	}	
	
	// =======================
	// Singleton
	public static LogFlagManager getInstance()
	{
		// Created lazily on the first call; every later call returns that same instance.
		if (instance == null)
		{
			instance = new LogFlagManager();
		}
		return instance;
	}
	
	

}
