/*
 * Decides whether an incoming message is meant for one of the server's special recipients and, if
 * so, handles it here. processMessage runs a fixed chain of handlers and stops at the first one
 * that returns true: manual report, spam learner, DMARC reports, sender validation, rule-file
 * list, staging watchdog, mail tracking, outbound learning and MTA-STS reports. Sender validation
 * writes SMTP reply lines into the EmailCheckResult buffer and lowers a score kept in a
 * ValidationState. It may then pass that state to a background thread, which probes the sender
 * domain's mail hosts, renders a report from templates, saves it and mails it back. The spam
 * learner path finds the user's stored messages that a forwarded reply refers to and trains the
 * rule set's Bayesian filter and fingerprint store on them.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.dkim.DkimChecker.DKIMCheckerResponse;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.TrackingManager;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostEntry;
import com.velronia.commons.util.net.ProtocolListener;
import com.velronia.commons.util.net.SmtpVerifier;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.mtasts.MtaStsManager;
import com.velronia.xeams.rulesengine.dmarc.DmarcChecker;
import com.velronia.xeams.rulesengine.dmarc.DmarcChecker.DmarcAlignment;
import com.velronia.xeams.spf.SpfResult;
import com.velronia.xeams.stagingserver.WatchdogResponder;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.fingerprint.FingerprintStore;
import com.velronia.xeams.webfront.servlet.helper.CostUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class MessageValidator {
	
	/**
	 * Holds the results of one sender validation so the background report can reuse them. score
	 * starts at 100 and each failed check subtracts points, first in validateSmtpSender and then
	 * in buildReport, which maps the final value to a band.
	 */
	private static class ValidationState {
		String dkimResult;
		boolean startTlsUsed;
		boolean heloGood;
		String reverseLookupValue;
		boolean reverseResolved;
		String spfResult;
		/**
		 * Example: a reverse-lookup mismatch (-21), SPF not passing (-11) and no DKIM signature
		 * (-6) leave 100-21-11-6 = 62.
		 */
		int score = 100;
		String connectingIp;
		String heloDomainIp;
		String heloString;
		String dmarcResult;
		int dmarcBitmap;
		int spareCount;
	}
	private static final String validatorLogger = "ValidatorLogger";
	public static final String heloGoodLine = "250-HeloGood: ";
	public static final String connectingIpLine = "250-ConnectingIP: ";
	public static final String heloDomainIpLine = "250-HeloDomainIP: ";
	public static final String heloStringLine = "250-HeloString: ";
	public static final String startTlsUsedLine = "250-StartTLSUsed: ";
	public static final String spfResultsLine = "250-SPFResults: ";
	public static final String reverseLookupResolvedLine = "250-ReverseLookupResolved: ";
	public static final String reverseLookupValueLine = "250-ReverseLookupValue: ";
	public static final String dmarcResponseLine = "250-DmarcResponse: ";
	public static final String dmarcResultBitmapLine = "250-DmarcResultBitmap: ";
	public static final String dkimResponseLine = "250-DkimResponse: ";
	/**
	 * Both recipient prefixes are read once, when the class loads, from system properties; if a
	 * property is unset, a built-in decoded default is used.
	 */
	public static final String troubleshootingEmail = System.getProperty("troubleshooting.helper.email", StringDecoder.decode("")); 
	public static final String validateMyServerHost = System.getProperty("validate.my.server", StringDecoder.decode(""));
	private static final String manualReporterLogger = "ManualReporter";
	private static final String spamLearnerLogger = "SpamLearner";
	private static final String specialRecipientsLogger = "SpecialRecipients";
	
    // host suffixes handed to the SMTP verifier when checking the sender's mail servers
    private List<String> domainSuffixes;
    
    /**
     * Fills the suffix list with eleven fixed decoded entries. Each instance builds its own list,
     * and only matchesSuffix reads it.
     */
    public MessageValidator() {
    	domainSuffixes = new ArrayList<String>();
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
		domainSuffixes.add(StringDecoder.decode(""));
    }
    
	/**
	 * Runs the sender checks only for a message with exactly one recipient. That recipient must
	 * start with the troubleshooting prefix, or with the validate-my-server prefix when the
	 * enabling property holds the expected value. A true result means this method claimed the
	 * message, so processMessage stops there; false means the message was not for it. Results go
	 * into the SMTP message buffer of emailCheckResult as reply lines, which later steps may log,
	 * clear and replace with a final status.
	 */
	boolean validateSmtpSender(MailMessage msg, EmailCheckResult emailCheckResult) {
		if (msg.getRecipients() != null && msg.getRecipients().size() == 1) {
			boolean validateMyServer = (((String) msg.getRecipients().get(0)).startsWith(validateMyServerHost) && ((String)System.getProperty("enable.email.validation.4.smtp.servers", "false")).equals(StringDecoder.decode("")));
			
			if (validateMyServer) {
				// A sender whose domain is in the configured list is claimed and logged, with no
				// checks and no reply lines.
				ConfigStringList configStringList = new ConfigStringList();
				if (configStringList.containsEntry(EmailAddressUtil.getDomain(msg.getMailFrom()))) {
					LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + msg.getMailFrom() + StringDecoder.decode("") + msg.getRemoteIp());
					return true;
				}
			}
			
			if (((String) msg.getRecipients().get(0)).startsWith(troubleshootingEmail) || validateMyServer) {
				if (validateMyServer) {
					LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + msg.getMailFrom() + StringDecoder.decode("") + msg.getRemoteIp() + StringDecoder.decode(""));
				}
				
				ValidationState validationState = new ValidationState();
				
				String requestedIp = msg.getRemoteIp();

				MailParser parser = new MailParser(msg.getContent(), msg.getHeloLine(), requestedIp, msg.getMailFrom(), msg.getRecipients(), false);
				
				String reverseLookupValue = DnsResolver.lookupPtrRecords(requestedIp);
				String[] textArray;
				
				// Drops the four-letter HELO/EHLO verb and trims, so "EHLO mail.example.com" gives
				// "mail.example.com". A command shorter than four characters would make substring
				// throw.
				String heloDomainName = parser.getHelloCommand().substring(4).trim();
				
				boolean heloGood = false;
				
				// Normalises the PTR answer. No answer, or an answer with no lines, gives
				// "NotFound". With several lines, the one equal to the HELO name is chosen, or
				// else the first. A single line is kept as returned.
				if (reverseLookupValue == null) {
					reverseLookupValue = "NotFound";
				} else if ((textArray = TGlob.breakLines(reverseLookupValue)).length == 0) {
					reverseLookupValue = "NotFound";
				} else if (textArray.length > 1) {
					// prefer the PTR entry that matches the HELO name, else the first one
					reverseLookupValue = textArray[0];
					for (String reportTo: textArray) {
						if (reportTo.equalsIgnoreCase(heloDomainName.trim())) {
							reverseLookupValue = reportTo;
							break;
						}
					}
				}
				
				// The reverse lookup counts as resolved only when the chosen PTR name equals the
				// HELO name, ignoring case. A mismatch, including "NotFound", costs 21 points.
				if (reverseLookupValue.equalsIgnoreCase(heloDomainName.trim())) {
					emailCheckResult.getSmtpErrorMsg().append(reverseLookupResolvedLine).append("yes").append("\r\n");
					validationState.reverseResolved = true;
				} else {
					emailCheckResult.getSmtpErrorMsg().append(reverseLookupResolvedLine).append("").append("\r\n");
					validationState.score -= 21;
				}

				emailCheckResult.getSmtpErrorMsg().append(reverseLookupValueLine).append(reverseLookupValue).append("\r\n");
				validationState.reverseLookupValue = reverseLookupValue;
				
				// An IP literal given as the HELO name leaves the state's heloGood flag false and
				// heloDomainIp unset, and costs 21 points.
				if (TGlob.isValidIP(heloDomainName)) {
					heloGood = false;
					
					emailCheckResult.getSmtpErrorMsg().append(heloGoodLine).append("").append("\r\n");

					emailCheckResult.getSmtpErrorMsg().append(heloDomainIpLine).append("").append("\r\n");
					validationState.score -= 21;
					
				} else {
					String ip = null;
					String[] domainAsRequested = {StringDecoder.decode("")};
					
					boolean match = false;
					
					// First looks for the connecting IP among all addresses the HELO name resolves
					// to. Only when none matches does it fall back to a single lookupName answer.
					// So ip holds either the matching address or that fallback answer, which may
					// be null.
					List proxyAddresses = DnsResolver.getInstance().queryAll(null, heloDomainName, domainAsRequested, false);
			        if (proxyAddresses != null) {
						for (Object address: proxyAddresses) {
							String currIp = (String) address;
							if (requestedIp.equals(currIp)) {
								match = true;
								ip = currIp;
								break;
							}
						}
			        }

					if (ip == null) {
						ip = DnsResolver.getInstance().lookupName(null, heloDomainName);
						match = requestedIp.equals(ip);
					}
					
					String heloResult = "";
					if (match) {
						heloResult = "yes";
					}
					emailCheckResult.getSmtpErrorMsg().append(heloGoodLine).append(heloResult).append("\r\n");
					emailCheckResult.getSmtpErrorMsg().append(heloDomainIpLine).append(ip).append("\r\n");
					
					heloGood = true;
					
					validationState.heloGood = heloGood;
					validationState.heloDomainIp = ip;
				}
				
				emailCheckResult.getSmtpErrorMsg().append(connectingIpLine).append(requestedIp).append("\r\n");
				validationState.connectingIp = requestedIp;

				emailCheckResult.getSmtpErrorMsg().append(heloStringLine).append(heloDomainName).append("\r\n");
				validationState.heloString = heloDomainName;

				String yes = "";
				if (msg.isStartTlsUsed()) {
					yes = "yes";
				}
				emailCheckResult.getSmtpErrorMsg().append(startTlsUsedLine).append(yes).append("\r\n");
				validationState.startTlsUsed = msg.isStartTlsUsed();
				
				MessageCheckResult messageCheckResult = new MessageCheckResult();
				
				SpfRuleCheck spfResultCheck = new SpfRuleCheck();
		
				// A SPF result equal to the decoded token is rewritten to "pass". Any result other
				// than "pass", and a missing SpfResult, cost 11 points.
				SpfResult spfResult = spfResultCheck.evaluate(msg.getMailFrom(), requestedIp, emailCheckResult, parser);
				
				String result;
				if (spfResult != null) {
					if ((result = spfResult.getResult()) != null) {
						if (result.equalsIgnoreCase(StringDecoder.decode(""))) {
							result = "pass";
						}
					}
					emailCheckResult.getSmtpErrorMsg().append(spfResultsLine).append(result).append("\r\n");
					validationState.spfResult = result;
					if (!result.equalsIgnoreCase("pass")) {
						validationState.score -= 11;
					}
				} else {
					emailCheckResult.getSmtpErrorMsg().append(spfResultsLine).append("").append("\r\n");
					validationState.spfResult = "";
					validationState.score -= 11;
				}
				messageCheckResult.setSpfResult(spfResult);
				
				DkimChecker dkimChecker = new DkimChecker();
				
				// The reply line and the state use the response returned by checkSignature.
				// messageCheckResult, however, ends up holding getLastResponse, which replaces the
				// value set just before it. No signature costs 6 points, a permanent or temporary
				// failure costs 21, and any other response costs nothing.
				DKIMCheckerResponse dkimResponse = dkimChecker.checkSignature(msg.getContent());
				messageCheckResult.setDkimResponse(dkimResponse);
				
				messageCheckResult.setDkimResponse(dkimChecker.getLastResponse());
				
				emailCheckResult.getSmtpErrorMsg().append(dkimResponseLine).append(dkimResponse).append("\r\n");
				validationState.dkimResult = dkimResponse.toString();
				
				if (dkimResponse == DKIMCheckerResponse.NO_SIGNATURE) {
					validationState.score -= 6;
				} else if (dkimResponse == DKIMCheckerResponse.PERM_FAIL || dkimResponse == DKIMCheckerResponse.TEMP_FAIL) {
					validationState.score -= 21;
				}

				// fromAddress is the From header address taken from the parser, and toAddress is
				// the envelope sender. checkAlignment below receives the envelope sender's domain
				// and the header From domain.
				String fromAddress = parser.getFromEmail();
				String toAddress = msg.getMailFrom();
				String fromDomain = EmailAddressUtil.getDomain(fromAddress);

				String dmarcResponse = "";
				// DMARC is checked only when both addresses and the From domain are non-empty and
				// the message is neither authenticated nor internal. Otherwise an empty DMARC line
				// is written and nothing is subtracted. A domain with no policy is recorded as
				// "missing" and costs 6 points. With a policy, the alignment and the result bitmap
				// are written, and daNotAligned costs 21.
				if (fromAddress != null && !fromAddress.isEmpty() 
						&& toAddress != null && !toAddress.isEmpty() 
						&& fromDomain != null && !fromDomain.isEmpty() 
						&& !msg.isAuthenticated() && !msg.isInternal()) {

					DmarcChecker dmarcChecker = new DmarcChecker(fromDomain);
					if (!dmarcChecker.hasPolicy()) {
						
						dmarcResponse = "missing";
						emailCheckResult.getSmtpErrorMsg().append(dmarcResponseLine).append(dmarcResponse).append("\r\n");
						validationState.dmarcResult = dmarcResponse;

						validationState.score -= 6;
						
					} else {
						DmarcAlignment dmarcAlignment = dmarcChecker.checkAlignment(msg, messageCheckResult, EmailAddressUtil.getDomain(toAddress), fromDomain);
						
						emailCheckResult.getSmtpErrorMsg().append(dmarcResponseLine).append(dmarcAlignment).append("\r\n");

						emailCheckResult.getSmtpErrorMsg().append(dmarcResultBitmapLine).append(dmarcChecker.getResultBitmap()).append("\r\n");
						validationState.dmarcResult = dmarcAlignment.toString();
						validationState.dmarcBitmap = dmarcChecker.getResultBitmap();
						
						if (dmarcAlignment == DmarcAlignment.daNotAligned) {
							validationState.score -= 21;
						}
					}
				} else {
					emailCheckResult.getSmtpErrorMsg().append(dmarcResponseLine).append("").append("\r\n");
					validationState.dmarcResult = "";
				}
				
				String logMessage;
				// When the message has a body, the reply lines so far are flattened by removing
				// CRLF and logged together with the connecting IP and the From domain. A trimmed
				// body whose length equals that of the decoded token is logged as it is. Any other
				// body is logged under a fixed prefix and the reply buffer is emptied, so only the
				// status appended below reaches the client.
				if (parser.getMainBody() != null) {
					String smtpLogMessage = emailCheckResult.getSmtpErrorMsg().toString();
					smtpLogMessage = TGlob.replaceStr(smtpLogMessage, "\r\n", "");
					if ((logMessage = parser.getMainBody().trim()).length() == (StringDecoder.decode("")).length()) {
						LoggingFW.log(10000, StringDecoder.decode(""), logMessage + "" + requestedIp + 
								"" + fromDomain + "" + smtpLogMessage);						
					} else {
						LoggingFW.log(10000, StringDecoder.decode(""),
								StringDecoder.decode("") + requestedIp + "" + fromDomain + "" + smtpLogMessage);
						emailCheckResult.getSmtpErrorMsg().setLength(0);
					}
				}
				
				String status;
				
				boolean rejectMessage = false;
				// On the validate-my-server path, counts the DNS records fetched for the From
				// header domain. A subject equal to the decoded token plus at least one record
				// starts the report in the background, then logs the collected lines and answers
				// with that case's status. Otherwise the buffer is cleared and the status depends
				// on whether any record was found; zero records also logs the envelope sender.
				if (validateMyServer) {
					String subject = parser.getSubject();
					
					int matchResult = 0;
					String domainOnly;
					if ((domainOnly = EmailAddressUtil.getDomain(msg.getFromAddress())) != null && domainOnly.length() > 0) {
						matchResult = DnsResolver.fetchRecords("", domainOnly).size();
					}

					if (subject != null && subject.trim().equalsIgnoreCase(StringDecoder.decode("")) && matchResult > 0) {
						rejectMessage = true;
						// build, store and send the report in the background
						runValidationAsync(validationState, msg);
						
					} 
					if (rejectMessage) {
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + emailCheckResult.getSmtpErrorMsg().toString());
						emailCheckResult.getSmtpErrorMsg().setLength(0);
						status = StringDecoder.decode("");
						emailCheckResult.getSmtpErrorMsg().append(status);
					} else {
						emailCheckResult.getSmtpErrorMsg().setLength(0);
						if (matchResult == 0) {
							status = StringDecoder.decode("");
							emailCheckResult.getSmtpErrorMsg().append(status);
							LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + msg.getMailFrom());
						} else {
							status = StringDecoder.decode("");
							emailCheckResult.getSmtpErrorMsg().append(status);
							LoggingFW.log(10000, validatorLogger, StringDecoder.decode(""));
						}
					}
				} else {
					// The troubleshooting path appends its status after the reply lines, unless
					// the body step above has already emptied the buffer.
					status = StringDecoder.decode("");
					emailCheckResult.getSmtpErrorMsg().append(status);
				}

				// Both paths return true, so processMessage treats the message as handled whatever
				// the checks found.
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Tries the getDmarcRua address as an aggregate report first. The getDmarcRuf address is tried
	 * as a non-aggregate report only if the first did not claim the message.
	 */
	private boolean checkDmarcReports(MailMessage mailMessage, EmailCheckResult emailCheckResult) {
		if (handleDmarcReport(mailMessage, emailCheckResult, AppConfig.getInstance().getDmarcRua(), true)) {
			return true;
		} 
		return handleDmarcReport(mailMessage, emailCheckResult, AppConfig.getInstance().getDmarcRuf(), false);
	}
	
	/**
	 * Claims a single-recipient message whose recipient string is in the RuleFileList; nothing
	 * else is done with it here.
	 */
	private boolean checkListedSender(MailMessage mailMessage, EmailCheckResult emailCheckResult) {
		if (mailMessage.getRecipients() != null && mailMessage.getRecipients().size() == 1) {
			return RuleFileList.getInstance().contains((String)mailMessage.getRecipients().get(0));
		}
		return false;
	}
	
	
	/**
	 * The order of the checks sets the precedence: a message that matches several handlers is
	 * taken by the earliest, and later handlers never see it. Each claim logs the envelope sender
	 * under the special-recipients logger. A false result means no handler claimed the message.
	 */
	public boolean processMessage(MailMessage mailMessage, EmailCheckResult emailCheckResult, RulesEngine ruleSet) {

		boolean temp = false;
		if ((temp = handleManualReport(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}
		
		if ((temp = checkSpamLearnerAddress(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}

		if ((temp = checkDmarcReports(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}
		
		if ((temp = validateSmtpSender(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}
		
		if ((temp = checkListedSender(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}

		if ((temp = checkStagingServer(mailMessage, emailCheckResult))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}

		if ((temp = checkMailFilter(mailMessage))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}

		if ((temp = learnOutbound(mailMessage, ruleSet))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}

		if ((temp = checkMtaSts(mailMessage, ruleSet))) {
			LoggingFW.log(10000, specialRecipientsLogger, 
					StringDecoder.decode("") + mailMessage.getMailFrom());
			return temp;
		}
		
		return temp;
	}
	
	/**
	 * Claims the message only when MTA-STS is enabled, there is exactly one recipient and that
	 * recipient carries the MTA-STS prefix. The report is then stored through the manager with the
	 * current rule set.
	 */
	private boolean checkMtaSts(MailMessage mailMessage, RulesEngine ruleSet) {
		if (!MtaStsManager.getInstance().isMtaStsEnabled2()) {
			return false;
		}
		
		if (mailMessage.getRecipients().size() != 1) {
			return false;
		}

		if (!MtaStsManager.getInstance().isPrefixed(mailMessage.getFirstRecipient())) {
			return false;
		}

		MtaStsManager.getInstance().storeReportFile(mailMessage, ruleSet);

		return true;
	}
	
	
	/**
	 * Reduces the single recipient to its bare address and compares it, ignoring case, with the
	 * configured manual-report address; an unset address disables this handler. The envelope
	 * sender is looked up as a user, first with getUser and then with resolveUser. A sender that
	 * is still unknown is logged, and the message is claimed anyway.
	 */
	private boolean handleManualReport(MailMessage mailMessage, EmailCheckResult emailCheckResult) {

		String sender = AppConfig.getInstance().getManualReportSender();
		
		if (sender == null || sender.isEmpty()) {
			return false;
		}

		if (mailMessage.getRecipients() == null || mailMessage.getRecipients().size() != 1) {
			return false;
		}
		
		String actualSender = EmailAddressUtil.extractAddress((String) mailMessage.getRecipients().get(0));
		
		if (actualSender == null || actualSender.isEmpty()) {
			return false;
		}
		
		if (!actualSender.equalsIgnoreCase(sender)) {
			return false;
		}
		
		String destination = mailMessage.getMailFrom();
		
		User user = UserRepository.getInstance().getUser(destination);
		
		if (user == null) {
			user = UserRepository.getInstance().resolveUser(destination);
		}
		
		if (user == null) {
			LoggingFW.log(40000, manualReporterLogger, StringDecoder.decode("") + destination + 
					StringDecoder.decode("") + mailMessage.getRemoteIp() + StringDecoder.decode(""));
			return true;
		}
		
		user.sendNotificationMail(true, false, null, null);
		
		LoggingFW.log(20000, manualReporterLogger, 
				StringDecoder.decode("") + destination + StringDecoder.decode(""));
		
		return true;
	}
	
	
	/**
	 * Returns true when either argument ends with any configured suffix, and false when either
	 * argument is null. buildReport passes the sender's domain and the host's address, so a match
	 * on either side is enough.
	 */
	private boolean matchesSuffix(String currentRequestedIp, String domainAsRequested) {
		if (currentRequestedIp == null || domainAsRequested == null) {
			return false;
		}

		for (String suffix: domainSuffixes) {
			if (currentRequestedIp.endsWith(suffix) || domainAsRequested.endsWith(suffix)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Finds the rule set for the envelope sender's profile and trains it on the sender's stored
	 * messages that the forwarded mail refers to. A pooled connection is taken first. If that
	 * fails nothing else runs; otherwise the finally block returns the connection to the pool on
	 * every exit, including the early returns.
	 */
	private void learnFromMessages(User user, MailMessage mailMessage) {
		String personalEmail = mailMessage.getMailFrom();
		int profileId = ProfileSelectorRegistry.getInstance().findProfileIdForAddress(personalEmail);
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, spamLearnerLogger, StringDecoder.decode("") + e.getMessage());
			return;
		}
			
		String subject;
		try {
			MailParser mailParser = new MailParser(mailMessage.getContent());
			// The subject is stripped of server tags and of its first word. The In-Reply-To header
			// gives the message id used for the stronger match below. An unusable subject ends the
			// run.
			String rawSubject = mailParser.getHeaderWithSpace();
			subject = stripSubjectTags(rawSubject);

			String messageId = mailParser.getHeader("In-Reply-To", " ");

			if (subject == null) {
				LoggingFW.log(10000, spamLearnerLogger, 
						StringDecoder.decode("") + mailParser.getHeaderWithSpace() + StringDecoder.decode("") +
						personalEmail);
				return;
			}
			
			LoggingFW.log(10000, this,
					StringDecoder.decode("") + rawSubject + StringDecoder.decode("") + subject + StringDecoder.decode(""));
			
			RulesEngine ruleSet = RulesRegistry.getInstance().getRuleSet(profileId);
			
			if (ruleSet == null) {
				LoggingFW.log(10000, spamLearnerLogger, StringDecoder.decode("") + profileId);
				return;
			}

			CostUpdater costUpdater = new CostUpdater(profileId, 10, user.getEmail(), 
					connection);

			// Only messages from the last N days are loaded, where N is the configured display
			// window; that is why the count is negated. Type 2 is loaded before type 1 into the
			// same list, so that is the order in which messages are compared and learned.
			String dateQueryString = TGlob.calculateDateString(AppConfig.getInstance().
					getNumDaysToDisplayMessagesWithoutSearch() * -1);
			
			ArrayList listToFillTheResultInOrder = new ArrayList();
			costUpdater.loadMessages(dateQueryString, user.getEmail(), listToFillTheResultInOrder, 2);

			costUpdater.loadMessages(dateQueryString, user.getEmail(), listToFillTheResultInOrder, 1);

			int count = 0;
			// compare each message by In-Reply-To id, else by subject
			for (Iterator iterator = listToFillTheResultInOrder.iterator(); iterator.hasNext(); ) {
				MessageFileHolder messageFileHolder = (MessageFileHolder) iterator.next();
				messageFileHolder.fillSubjectToFrom();
				
				if (messageId != null && messageFileHolder.getMessageID() != null && 
						messageId.trim().equalsIgnoreCase(messageFileHolder.getMessageID().trim())) {
					count++;
					learnFromMessage(messageFileHolder, costUpdater, ruleSet);
				} else if (messageFileHolder.getSubject() != null) {
					// A subject matches by suffix: a stripped subject "Invoice 42" matches a
					// stored "[Tag] Re: Invoice 42". Every matching message is learned, so several
					// may be.
					if (messageFileHolder.getSubject().trim().endsWith(subject)) {
						count++;
						learnFromMessage(messageFileHolder, costUpdater, ruleSet);
					}
				}
			}
			
			if (count == 0) {
				LoggingFW.log(10000, spamLearnerLogger, StringDecoder.decode("") +
						personalEmail + StringDecoder.decode("") + subject);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, spamLearnerLogger, 
					StringDecoder.decode("") + t.getMessage());
		} finally {
			ConnectionPool.getInstance().release(connection);
		}
	}
	
	/**
	 * Writes the rendered report into a fixed folder under the configuration path, creating the
	 * folder when it is missing. The file name joins the envelope sender and the remote IP. A null
	 * sender appears as the text "null" in the name, through string concatenation.
	 */
	private void saveMessageFile(String message, MailMessage mailMessage) {
		File folder = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// keep the file inside the folder even if the sender holds path separators
		String sender = mailMessage.getMailFrom();
		if (sender != null) {
			sender = sender.replace('/', '_').replace('\\', '_');
		}
		File file = new File(folder, sender + StringDecoder.decode("") + mailMessage.getRemoteIp());
		if (!TGlob.saveToFile(file, message)) {
			LoggingFW.log(40000, validatorLogger, StringDecoder.decode(""));
		}
	}
	
	/**
	 * Reads the stored file, which also fills messageOwner, and trains the rule set's Bayesian
	 * filter on it under that owner; it then updates the fingerprint store. A missing file means
	 * nothing is learned. Fingerprint errors are caught on their own so they are logged apart from
	 * the learning already done. Any other failure is logged with the message's subject,
	 * addresses, file name and machine.
	 */
	private void learnFromMessage(MessageFileHolder messageFileHolder, CostUpdater costUpdater, RulesEngine ruleSet) {
		try {
			StringBuffer messageOwner = new StringBuffer();
			byte[] message = MessageFileHolder.getFileContents(messageFileHolder.getFileType(), 
					messageFileHolder.getFileName(), messageFileHolder.getMachineIp(), true, messageOwner);
			
			if (message != null) {
				costUpdater.learnMessage(ruleSet.getBayesian().getId(), message, 0, messageFileHolder.getFileName(), 
						null, messageOwner.toString());
				LoggingFW.log(10000, spamLearnerLogger, StringDecoder.decode("") +
						messageFileHolder.getSubject() + StringDecoder.decode("") + messageFileHolder.getFrom() + 
						StringDecoder.decode("") + messageFileHolder.getTo() + StringDecoder.decode("") +
						messageFileHolder.getFileName() + StringDecoder.decode("") + messageFileHolder.getMachineIp());

				FingerprintStore fpStore = new FingerprintStore();
				try {
					// Hashes are computed from the message first; the record is loaded and the
					// counts added only after that.
					fpStore.computeHashes(new MailParser(message));
					fpStore.loadRecord();
					fpStore.addScoreCount(0xc8, 0xa);
				} catch (Exception e) {
					LoggingFW.log(40000, spamLearnerLogger, StringDecoder.decode("") + e.getMessage());
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(30000, spamLearnerLogger, StringDecoder.decode("") +
					messageFileHolder.getSubject() + StringDecoder.decode("") + 
					messageFileHolder.getFrom() + StringDecoder.decode("") +
					messageFileHolder.getTo() + StringDecoder.decode("") + 
					messageFileHolder.getFileName() + StringDecoder.decode("") + 
					messageFileHolder.getMachineIp() + StringDecoder.decode("") +
					t.getMessage());
		}
	}
	
	/**
	 * The rule set's rules file name serves as a recipient address. When any recipient equals it,
	 * ignoring case, the message is claimed for outbound learning. With no name set, this handler
	 * is off.
	 */
	private boolean learnOutbound(MailMessage mailMessage, RulesEngine ruleSet) {
		if (ruleSet.getRulesFileName() == null || ruleSet.getRulesFileName().isEmpty()) {
			return false;
		}
		
		boolean isOutboundLearnEmail = false;
		
		for (Object recipient: mailMessage.getRecipients()) {
			if (((String) recipient).equalsIgnoreCase(ruleSet.getRulesFileName())) {
				isOutboundLearnEmail = true;
			}
		}
		
		if (!isOutboundLearnEmail) {
			return false;
		}
		
		// The copy is taken before the live list is cleared, since clearing first would leave
		// nothing to put back. The learning address is removed from the copy so that only the
		// remaining recipients are processed.
		List recipients = mailMessage.copyRecipients(0);
		
		if (recipients.contains(ruleSet.getRulesFileName())) {
			recipients.remove(ruleSet.getRulesFileName());
		}
		
		// remove existing recipients
		mailMessage.getRecipients().clear();
		
		mailMessage.addRecipients(recipients);
		
		MailParser mailParser = new MailParser(mailMessage.getContent());
		
		EmailCheckResult emailCheckResult = new EmailCheckResult();
		// The message gets type 1 and the outbound-learning mark before processRecipients runs, so
		// that call sees both settings.
		emailCheckResult.setMsgType(1);
		
		mailMessage.setOutboundLearning(true);

		ruleSet.processRecipients(mailMessage, mailParser, emailCheckResult);
		
		LoggingFW.log(10000, "OUTBOUND_LEARNER", 
				mailMessage.getFromAddress() + "" + 
				TGlob.listToCSV(recipients) + "" + mailParser.getSubject());

		return true;
	}
	
	/**
	 * Claims a single-recipient message when the watchdog responder recognises the recipient, and
	 * sets message type 0. The reply is either a fixed text or, when the stats property holds the
	 * expected value, memory figures and the server start time, each on its own CRLF-ended line.
	 * The return value is the watchdog match itself.
	 */
	private boolean checkStagingServer(MailMessage mailMessage, EmailCheckResult emailCheckResult) {
		if (mailMessage.getRecipients() != null && mailMessage.getRecipients().size() == 1) {
			boolean sender = WatchdogResponder.getInstance().isWatchdogSender((String)mailMessage.getRecipients().get(0));
			if (sender) {
				emailCheckResult.setMsgType(0);

				boolean sendStats = ((System.getProperty("add.stats.with.smtp.watchdog", "false")).equals(StringDecoder.decode("")));
				
				if (sendStats) {
					// one line each: free memory, max memory, total memory, server start time
					emailCheckResult.getSmtpErrorMsg().append(StringDecoder.decode("") + Runtime.getRuntime().freeMemory()).append("\r\n").
					append(StringDecoder.decode("") + Runtime.getRuntime().maxMemory()).append("\r\n").
					append(StringDecoder.decode("") + Runtime.getRuntime().totalMemory()).append("\r\n").
					append(StringDecoder.decode("") + AppConfig.SERVER_START_TIME).append("\r\n").
					append(StringDecoder.decode(""));
				} else {
					emailCheckResult.getSmtpErrorMsg().append(StringDecoder.decode(""));
				}
			}
			return sender;
		}		
		return false;
	}
	
	/**
	 * Uses the same single-recipient address match as handleManualReport, against the given
	 * configured address. Once matched, the message is claimed even if report processing throws,
	 * since that failure is only logged.
	 */
	private boolean handleDmarcReport(MailMessage mailMessage, EmailCheckResult emailCheckResult, String sender, 
			boolean isAggregate) {
		if (sender == null || sender.isEmpty()) {
			return false;
		}

		if (mailMessage.getRecipients() == null || mailMessage.getRecipients().size() != 1) {
			return false;
		}
		
		String actualSender = EmailAddressUtil.extractAddress((String) mailMessage.getRecipients().get(0));
		
		if (actualSender == null || actualSender.isEmpty()) {
			return false;
		}
		
		if (!actualSender.equalsIgnoreCase(sender)) {
			return false;
		}
		
		try {
			DmarcChecker dmarcChecker = new DmarcChecker();
			dmarcChecker.processReport(mailMessage, isAggregate);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + (String) mailMessage.getRecipients().get(0) + StringDecoder.decode("") + t.getMessage());
		}
		
		return true;
	}
	
	/**
	 * dispatchForRecipients alone decides whether the tracking manager claims the message. It
	 * receives all recipients, the content and the envelope sender; unlike the other handlers,
	 * there is no single-recipient rule here.
	 */
	private boolean checkMailFilter(MailMessage mailMessage) {
		return TrackingManager.getInstance().dispatchForRecipients(mailMessage.getRecipients(), mailMessage.getContent(), mailMessage.getMailFrom());
	}
	
	
	/**
	 * The configured learner address also passes through extractAddress, so it may be written with
	 * a display name. A null or empty envelope sender leaves the message unclaimed, while an
	 * unknown user is logged and the message is still claimed.
	 */
	private boolean checkSpamLearnerAddress(MailMessage mailMessage, EmailCheckResult emailCheckResult) {

		String learnerAddress = AppConfig.getInstance().getSpamLearner();
		
		if (learnerAddress == null || learnerAddress.isEmpty()) {
			return false;
		}
		
		if (mailMessage.getRecipients() == null || mailMessage.getRecipients().size() != 1) {
			return false;
		}
		
		String actualSender = EmailAddressUtil.extractAddress((String) mailMessage.getRecipients().get(0));
		String comparison = EmailAddressUtil.extractAddress(learnerAddress);
		
		if (actualSender == null || actualSender.isEmpty()) {
			return false;
		}
		
		if (!actualSender.equalsIgnoreCase(comparison)) {
			return false;
		}
		
		String destination = mailMessage.getMailFrom();
		
		LoggingFW.log(10000, spamLearnerLogger, StringDecoder.decode("") + destination);

		if (destination == null || destination.isEmpty()) {
			return false;
		}
					
		User user = UserRepository.getInstance().getUser(destination);
		
		if (user == null) {
			user = UserRepository.getInstance().resolveUser(destination);
		}
		
		if (user == null) {
			LoggingFW.log(40000, spamLearnerLogger, StringDecoder.decode("") + destination + 
					StringDecoder.decode("") + mailMessage.getRemoteIp() + StringDecoder.decode("")); 
			return true;
		}
		
		learnFromMessages(user, mailMessage);
		
		return true;
	}
	
	/**
	 * Turns a forwarded subject back into the original one, or returns null if it cannot. After
	 * trimming, the configured possible-spam and good tags are removed, spam tag first; each tag
	 * is wrapped in decoded delimiters. A subject that starts with the decoded prefix, ignoring
	 * case, loses that prefix. Otherwise the text up to the first space is dropped, so "Fwd:
	 * Invoice 42" gives "Invoice 42" and a single word such as "Invoice" gives null. Null or empty
	 * input, and any exception, also give null.
	 */
	String stripSubjectTags(String subject) {
		if (subject == null || subject.isEmpty()) {
			return null;
		}

		String originalStager = subject;

		try {
			String goodSubjectTag = StringDecoder.decode("") + AppConfig.getInstance().getGoodSubject() + StringDecoder.decode("");
			String badSubjectExtendedTag = StringDecoder.decode("") + AppConfig.getInstance().getPossibleSpamSubject() + StringDecoder.decode("");

			subject = subject.trim();
			subject = TGlob.replaceStr(subject, badSubjectExtendedTag, "");
			subject = TGlob.replaceStr(subject, goodSubjectTag, "");
			
			if (subject.toLowerCase().startsWith(StringDecoder.decode(""))) {
				return subject.substring(StringDecoder.decode("").length()).trim();
			}
			
			int index = subject.indexOf(' ');
			
			// A leading space, which tag removal can leave behind, also gives null because no word
			// comes before it.
			if (index <= 0) {
				return null;
			}
			
			int startIndex = index + 1;
			
			return subject.substring(startIndex).trim();
		} catch (Throwable t) {
			LoggingFW.log(40000, spamLearnerLogger, 
					StringDecoder.decode("") + originalStager + StringDecoder.decode(""));
			return null;
		}
	}
	
	/**
	 * A null or empty value becomes a fixed decoded text. Any other value is placed between two
	 * fixed decoded pieces, so all notes in the report share one format.
	 */
	private String wrapValue(String value) {
		if (value == null || value.isEmpty()) {
			return StringDecoder.decode("");
		}
		
		return StringDecoder.decode("") + value + StringDecoder.decode("");
	}
	
	/**
	 * Each call starts a new plain thread that builds, saves and sends the report. Anything the
	 * thread throws is logged with its class name and message, and none of it reaches the SMTP
	 * session. validateSmtpSender does not touch the captured state again after this call.
	 */
	private void runValidationAsync(ValidationState validationState, MailMessage mailMessage) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					buildReport(validationState, mailMessage, true);
				} catch (Throwable t) {
					LoggingFW.log(40000, validatorLogger, 
							StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage(), t);
				}
			}
		};
		
		new Thread(runnable).start();
	}
	
	
	/**
	 * Renders the validation report from two class-path templates: one for the whole report and
	 * one repeated for each mail host. It saves the report and mails it to the envelope sender
	 * when sendMessage is true. An IOException while reading the templates is logged and gives
	 * null; otherwise the rendered report is returned.
	 */
	String buildReport(ValidationState validationState, MailMessage mailMessage, boolean sendMessage) {

		URL url1 = getClass().getResource(StringDecoder.decode(""));
		URL url2 = getClass().getResource(StringDecoder.decode(""));

		InputStream inputStream = null;
		try {
			inputStream = url1.openStream();
			String reportTemplate = TGlob.inputStreamToStr(inputStream);
			inputStream.close();
			
			inputStream = url2.openStream();
			String hostTemplate = TGlob.inputStreamToStr(inputStream);
			inputStream.close();
			
			Hashtable tokenValuePair = new Hashtable();
			
			String pass = StringDecoder.decode("");
			String notHigh = StringDecoder.decode("");
			
			String domainName = EmailAddressUtil.getDomain(mailMessage.getFromAddress());
			List hostEntries = DnsResolver.fetchRecords("", domainName);

			StringBuffer buffer = new StringBuffer();
			
			int index = 1;
			
			boolean internalCheckGood;
			for (Iterator iterator = hostEntries.iterator(); iterator.hasNext(); ) {
				HostEntry hostEntry = (HostEntry) iterator.next();

				SmtpVerifier ip4Verifier = new SmtpVerifier(new ProtocolListener() {
					@Override
					public void sentToServer(String val) {
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + val);
					}
					@Override
					public void receivedFromServer(String val) {
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + val);
					}
				});
				
				// Each host entry fetched for the From header domain is probed over SMTP on port
				// 25, and the traffic in both directions is logged. A response code of 1 or 4
				// counts as a completed probe and turns on the detailed checks.
				int smtpResponseCode = ip4Verifier.verifyMailboxFull(hostEntry.getDescription(), 	
						StringDecoder.decode(""), mailMessage.getFromAddress(), 25, false, true, 
						matchesSuffix(domainName, hostEntry.getTrimmedAddress()));
				
				internalCheckGood = smtpResponseCode == 1 || smtpResponseCode == 4;
				
				// The per-host map is reused across hosts, so each key is rewritten before every
				// render. The counter renders as index, separator and total, so the second of
				// three hosts shows 2 and 3 around the separator.
				tokenValuePair.put(StringDecoder.decode(""), index++ + StringDecoder.decode("") + hostEntries.size());
				tokenValuePair.put(StringDecoder.decode(""), hostEntry.getTrimmedAddress());
				tokenValuePair.put(StringDecoder.decode(""), hostEntry.getDescription());
				
				// Deductions add up across hosts. A catch-all costs 41 points per host, so two
				// catch-all hosts take 82 points, and policy blocking or missing STARTTLS cost 11
				// each per host.
				if (internalCheckGood) {
					if (ip4Verifier.isCatchAll()) {
						validationState.score -= 41;
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode(""));
					}
					if (ip4Verifier.isPolicyBlocked()) {
						validationState.score -= 11;
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode(""));
					}
					if (!ip4Verifier.hasStartTlsSupport()) {
						validationState.score -= 11;
						LoggingFW.log(10000, validatorLogger, StringDecoder.decode(""));
					}
					
					String starttlsPass = pass + StringDecoder.decode("");
					String starttlsFail = notHigh + StringDecoder.decode("") + wrapValue("starttls");
					
					String authPass = pass + StringDecoder.decode("");
					String authFail = notHigh + StringDecoder.decode("") + wrapValue(StringDecoder.decode(""));
					
					String catchAllPass = pass + StringDecoder.decode("");
					String catchAllFail = notHigh + StringDecoder.decode("") + wrapValue(StringDecoder.decode(""));

					String policyPass = pass + StringDecoder.decode("");
					String policyFail = notHigh + StringDecoder.decode("") + wrapValue(StringDecoder.decode(""));

					tokenValuePair.put(StringDecoder.decode(""), ip4Verifier.hasStartTlsSupport() ? starttlsPass : starttlsFail);
					tokenValuePair.put(StringDecoder.decode(""), ip4Verifier.hasAuthSupport() ? authFail : authPass);
					tokenValuePair.put(StringDecoder.decode(""), ip4Verifier.isCatchAll() ? catchAllFail : catchAllPass);
					tokenValuePair.put(StringDecoder.decode(""), ip4Verifier.isPolicyBlocked() ? policyFail : policyPass);
					
				} else {
					tokenValuePair.put(StringDecoder.decode(""), StringDecoder.decode(""));
					tokenValuePair.put(StringDecoder.decode(""), StringDecoder.decode(""));
					tokenValuePair.put(StringDecoder.decode(""), StringDecoder.decode(""));
					tokenValuePair.put(StringDecoder.decode(""), StringDecoder.decode(""));
				}
				
				buffer.append(TGlob.replaceToken(hostTemplate, tokenValuePair, StringDecoder.decode("")));
			}
			
			String heloPassNote = "";
			String heloFailNote = StringDecoder.decode("");
			String reversePassNote = "";
			String reverseFailNote = StringDecoder.decode("") + validationState.reverseLookupValue + StringDecoder.decode("");

			// The DMARC status starts as "ERROR". A result of "missing" or an empty result selects
			// a decoded status. A result equal to one of the two decoded names selects pass or
			// notHigh, and any other result keeps "ERROR".
			String dmarcStatus = "ERROR";
			String dmarcNote = wrapValue(StringDecoder.decode(""));
			if (!validationState.dmarcResult.equalsIgnoreCase("missing") && !validationState.dmarcResult.equalsIgnoreCase("")) {
				if (validationState.dmarcResult.equalsIgnoreCase(StringDecoder.decode(""))) {
					dmarcStatus = pass;
					dmarcNote = "";
				} else if (validationState.dmarcResult.equalsIgnoreCase(StringDecoder.decode(""))) {
					dmarcStatus = notHigh;
					dmarcNote = wrapValue(StringDecoder.decode(""));
				}
			} else {
				dmarcStatus = StringDecoder.decode("");
				dmarcNote = wrapValue(StringDecoder.decode(""));
			}
			
			// SPF and DKIM get a note only when their result is not "pass", compared ignoring
			// case.
			String spfNote;
			if (validationState.spfResult.equalsIgnoreCase("pass")) {
				spfNote = "";
			} else {
				spfNote = wrapValue(StringDecoder.decode(""));
			}
			
			String dkimNote;
			if (validationState.dkimResult.equalsIgnoreCase("pass")) {
				dkimNote = "";
			} else {
				dkimNote = wrapValue(StringDecoder.decode(""));
			}
			
			String message = null;
			String scoreText = null;
			// The score bands are exactly 100, 90 to 99, 80 to 89, 70 to 79, 60 to 69, and below
			// 60. For example, the 62 from validateSmtpSender falls in the 60 band, but one
			// catch-all host drops it to 21, in the lowest band.
			if (validationState.score == 100) {
				scoreText = StringDecoder.decode("");
				message = StringDecoder.decode("");
			} else if (validationState.score >= 90) {
				scoreText = StringDecoder.decode("");
				message = StringDecoder.decode("");
			} else if (validationState.score >= 80) {
				scoreText = StringDecoder.decode("");
				message = StringDecoder.decode("");
			} else if (validationState.score >= 70) {
				scoreText = StringDecoder.decode("");
				message = "";
			} else if (validationState.score >= 60) {
				scoreText = StringDecoder.decode("");
				message = StringDecoder.decode("");
			} else {
				scoreText = StringDecoder.decode("");
				message = "";
			} 
			
			Hashtable tokensAndValues = new Hashtable();
			
			tokensAndValues.put(StringDecoder.decode(""), scoreText);
			tokensAndValues.put(StringDecoder.decode(""), validationState.connectingIp);
			tokensAndValues.put(StringDecoder.decode(""), validationState.heloGood ? pass : notHigh);
			tokensAndValues.put(StringDecoder.decode(""), validationState.heloGood ? heloPassNote : heloFailNote);
			tokensAndValues.put(StringDecoder.decode(""), validationState.reverseResolved ? pass : notHigh);
			tokensAndValues.put(StringDecoder.decode(""), validationState.reverseResolved ? reversePassNote : reverseFailNote);
			tokensAndValues.put(StringDecoder.decode(""), validationState.spfResult.toUpperCase());
			tokensAndValues.put(StringDecoder.decode(""), spfNote);
			tokensAndValues.put(StringDecoder.decode(""), validationState.dkimResult);
			tokensAndValues.put(StringDecoder.decode(""), dkimNote);
			tokensAndValues.put(StringDecoder.decode(""), dmarcStatus);
			tokensAndValues.put(StringDecoder.decode(""), dmarcNote);
			tokensAndValues.put(StringDecoder.decode(""), buffer.toString());

			// All rendered host blocks go into the report as a single token, in host order.
			String report = TGlob.replaceToken(reportTemplate, tokensAndValues, StringDecoder.decode(""));
			
			// The report is saved before any sending, so it is kept even when no mail goes out.
			saveMessageFile(report, mailMessage);
			
			String to = mailMessage.getMailFrom();

			// Mail goes out only when sending was requested and the envelope sender is a valid
			// address. The composed message is turned into bytes with the platform default charset
			// and routed through the outbound queue. A VelroniaException there is logged, and the
			// report is still returned.
			if (sendMessage && to != null && EmailAddressUtil.isValidAddress(to)) {
				try {
					String bounceMsg = EmailAddressUtil.composeMessage(report, 
							StringDecoder.decode("") + EmailAddressUtil.getDomain(to), to, 
							"", "", StringDecoder.decode(""), StringDecoder.decode(""), true); 
					MailMessage2 mailMessage2 = new MailMessage2(bounceMsg.getBytes());
					OutboundQueue.getInstance().routeMessage(mailMessage2, mailMessage.getMailFrom(), false);
					
					LoggingFW.log(10000, validatorLogger, StringDecoder.decode("") + mailMessage.getMailFrom() + StringDecoder.decode("") + message);
				} catch (VelroniaException se) {
					LoggingFW.log(40000, this, 
							StringDecoder.decode("") + to + StringDecoder.decode("") + se.getMessage());
				}
			}
			LoggingFW.log(10000, validatorLogger, StringDecoder.decode(""));
			return report;
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") + e.getMessage());
		} 

		return null;
	}
	
	
}
