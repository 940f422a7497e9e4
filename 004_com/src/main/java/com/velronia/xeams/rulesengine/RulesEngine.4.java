package com.velronia.xeams.rulesengine;

import com.velronia.commons.comparators.CaseInsensitiveComparator;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailHeaders;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TraceRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.xeams.alerts.AlertRuleEvaluator;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.bean.MaxEmailActions;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.bean.MessageReason;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.ExHONEYPOTIP;
import com.velronia.xeams.db.HoneypotScorer;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.bayesian.BayesianStore;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryEntry;
import com.velronia.xeams.rulesengine.senderhistory.SenderHistoryStore;
import com.velronia.xeams.users.RecipientCollector;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.ConfigReloader;
import com.velronia.xeams.util.DomainList;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.ServiceLauncher;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;

public class RulesEngine implements ScheduledTask, SMProfile, FilterConstants, MaxEmailActions {

    private int profileId;

    private SenderHistoryStore ruleStore;
    private AlertRuleEvaluator connectionPool;
    public static final int LIMIT_SCORE = 99;
    private String lastMessage;
    private EngineSettings settings;
    public static final long bootTime;

    static final Object lock;


    public static final int DEFAULT_LEVEL = 6;


    public static final int MODE_TWO = 2;

    public int goodCount2 ;
    private BayesianStore bayesianClassifier;


    private boolean isFromSameDomain(MailParser parser, String recipient) {
    	String from = parser.getFromEmail();
    	String toDomain;
    	if ( recipient == null) {
        	String [] tmp_array = parser.getAllRecipients();
        	if ( tmp_array == null)
        		return false;

        	for ( int i = 0; i < tmp_array.length; i ++ ) {
        		toDomain = tmp_array[ i].toLowerCase();

        		if ( parser.extractDomain( from).equals(parser.extractDomain( toDomain)))
                	return true;
        	}

        	return false;
    	}
    	else {
    		toDomain = recipient;
    	    if ( parser.extractDomain( from).equals(parser.extractDomain( toDomain)))
            	return true;


        	return false;
    	}
    }

    public List<CountryFilter> getMatchedRules() {
        return settings.getCountryFilters();
    }

    private int applyHoneypotScore(final RuleContext ctx, StringBuffer buff) {

        /*
         * If the client host is whitelisted, then we ignore honeypot scoring completely
         */
        if ((ctx.getClientIp().trim().length() > 0) && isRelayHostAllowed(ctx.getClientIp(), settings.getWhitelist())) {
            return 0;

        } else if (ctx.getClientIp().trim().length() == 0) {
            return 0;

        } else if (ServiceLauncher.serviceRunning) {
            return -30000;

        }
		// gateway IP addresses are not scored
		try {
			if (GatewayIpList.getInstance().containsAddress( ctx.getClientIp())) {
				return 0;
			}
		} catch (InvalidInputException e1) {
			return 0;
		}



        // get new connection


        Connection con = null;
        try {
            con = ConnectionPool.getPool().getConnection();
        } catch (SQLException sqle) {
            LoggingFW.log( 40000, this, sqle.getMessage(), sqle);
            return 0;
        }

        try {

            HoneypotScorer scorer = new HoneypotScorer(con);

            // update honeypot score
            scorer.addHoneypotScore(ctx.getRecipients(), profileId, ctx.getClientIp());

            // get current score
            int honeypotScore  = 0;
            ExHONEYPOTIP hp = new ExHONEYPOTIP(con);
            if (hp.fetchByIP(ctx.getClientIp()) == false) {
                return 0;
            } else {
                honeypotScore = hp.getSCORE().intValue();
            }

            // log and return
            appendLogLine(buff, honeypotScore, unnamed.h.k(""));
            return honeypotScore;

        } catch (Exception e) {
            LoggingFW.log( 40000, this, e.getMessage(), e);
            return 0;
        } finally  {
            ConnectionPool.getPool().releaseConnection(con);
        }
    }

    public int evaluateCondition(String value, String lowercaseValue, int score, ContentFilterRule filter, boolean isCaseSensitive) {

	    long startTime = System.currentTimeMillis();

        if ( value == null)
            value = "";

        //Get the value which is being tested. It could be case-sensitive or case-insensitive
        String valTested = (isCaseSensitive)? value : lowercaseValue;
        String filterValue = (isCaseSensitive) ? filter.getValue() : filter.getValue().toLowerCase();

        switch (filter.getOperator()) {
        case 60:
                if ( isMostlyDigits(valTested)) {
                    score += filter.getWeight();
                }
                break;
        case 1:
            if( matchesAllTerms(value, filter.getValue(), isCaseSensitive))
                score += filter.getWeight();
            break;
        case 4:
        // find returns -1 if nothing is found
            if( valTested.indexOf(filterValue) == -1)
                score += filter.getWeight();
            break;
        case 7:
        {
	            filterValue = filter.getValue();

                final String token = TraceRegistry.getInstance().register(unnamed.h.k("") + filterValue, false);

                // Test if the tested string matches the regex specified in the filter
                if (RegexUtil.containsPattern( valTested, filterValue)) {
                    score += filter.getWeight();
                }

                TraceRegistry.getInstance().unregister(token);
            }
            break;

        case 8:
            {
                String regex = unnamed.h.k("") + filterValue + unnamed.h.k("");

                final String token = TraceRegistry.getInstance().register(unnamed.h.k("") + filterValue, false);

                if (RegexUtil.containsPattern( valTested, regex)) {
                    score += filter.getWeight();
                }

                TraceRegistry.getInstance().unregister(token);
            }
            break;

        case 5:
            if ( valTested.trim().length() == 0)
                score += filter.getWeight();
                break;
        case 6:
            if( isCaseSensitive) {
                if( value.equals( filter.getValue()))
                    score += filter.getWeight();
            } else if( value.equalsIgnoreCase( filter.getValue())) {
                score += filter.getWeight();
            }
            break;

        case 2:
            if ( valTested.startsWith( filterValue))
                score += filter.getWeight();
            break;

        case 3:
        // We test if the value tested ends with the filterValue
            if ( valTested.endsWith( filterValue))
                score += filter.getWeight();
            break;

        default:
        }

        long theEnd = System.currentTimeMillis();

        if ( (theEnd - startTime) > bootTime) {
            if ( LoggingFW.isDebugEnabled( unnamed.h.k(""))) {
                LoggingFW.log( 10000, unnamed.h.k(""), unnamed.h.k("") + (theEnd - startTime) + unnamed.h.k("") + filterValue + unnamed.h.k("") + filter.getTypeLabel());
            }
        }

        return score;
    }


    /**
     * Extracts the 'mail from' address from the envelope and stores it on the context.
     * If any errors occur, a blank envelope 'mail from' address is stored.
     * @param ctx
     * @param envelope
     */
    private void extractSenderAddress( RuleContext ctx, String envelope) {

        try {
            InternetHeaders headers = new InternetHeaders( CommonUtils.strToInputStream(envelope));
            String returnPath = headers.getHeader("", unnamed.h.k(""));
            InternetAddress address = new InternetAddress( returnPath);
            ctx.setEnvelopeFrom( address.getAddress());
        } catch ( MessagingException me) {
            LoggingFW.log( 10000, this, unnamed.h.k("") + me.getMessage());
            ctx.setEnvelopeFrom("");
        } catch ( Throwable t) {
            LoggingFW.log( 10000, this, unnamed.h.k("") + t.getMessage());
            ctx.setEnvelopeFrom( "");
        }
    }

    public boolean isRulesEnabled() {
        return settings.isRulesEnabled();
    }

    private void saveMessageToFile(
            // Raw message
                byte[] message,
                String reasonWhy,
                int rating,
                StringBuffer initLog,
                int currentCount,
                int type,
                final byte mode,
                final boolean encryptOutgoing,
                final boolean EHLO_ok,
                final boolean quickreturn,
				final int eValidationError
        ) {

        if ( (reasonWhy == null) || ( reasonWhy.trim().length() == 0))
            reasonWhy = "";

        if ( rating > settings.getThreshold() && type == 0) {
            // the rating is above the deletion threshold,
            // no need to save it to the file system
            try {
                if ( ! LoggingFW.isDebugEnabled(""))
                    return;
                MailHeaders mHeaders = new MailHeaders(message);
                String skipCode = mHeaders.getEmptyHeader();
                if ( skipCode == null)
                    skipCode = unnamed.h.k("");
                LoggingFW.log(10000, "",
                        unnamed.h.k("") + currentCount +

                        unnamed.h.k("") + skipCode +
                        unnamed.h.k("") + mHeaders.getEnvelopeFrom() +
                        unnamed.h.k("") + mHeaders.getRecipient() +
                        "" + mHeaders.getSubject());

                return;

            } catch (InvalidInputException iie) {
                return;
            }

        } else {

            LoggingFW.perf(1, this, unnamed.h.k(""));
            // write it to disk
            String fileName = buildDatedKey(profileId, rating, currentCount);

            initLog.append(fileName).append(unnamed.h.k(""));



            String newName = MessageFileHolder.parseFileDate(initLog.toString());

            String dirName = resolveDirectory( type, newName, true) + ( CommonUtils.FILE_SEP + fileName);


            String fullName = dirName;
            LoggingFW.log(10000, "", unnamed.h.k("") + fullName + unnamed.h.k(""));

            int publicDownload = getNumDaysToHold( type);

            if ( publicDownload != 0) {
            	// add the target proxy host header
				String SmtpEHLO_KEY = unnamed.h.k("");
	            if (mode == 1 && !AppConfig.getInstance().isSmtpProxyIsAsync()) {

						String hostToAppend = AppConfig.getInstance().getTargetSmtpHost()+""+AppConfig.getInstance().getTargetSmtpPort();
						String hostLine = SmtpEHLO_KEY + hostToAppend + "\r\n";


				        MailMessage2 tmpMail2 = new MailMessage2( message);
				        String headerBlock = tmpMail2.getHeaderBlock();
		                if( headerBlock.indexOf("") == -1) {
						    tmpMail2.prependHeaders(hostLine+headerBlock);
						    message = tmpMail2.getBytes();
		                }
		                else {
		                    LoggingFW.log(30000, this, unnamed.h.k("") + fullName   + unnamed.h.k(""));
		                }
	            }
	            // save message
				File fTest = new File( fullName+unnamed.h.k(""));

				boolean success = CommonUtils.saveBytesToFile(fTest, message);
				if ( !success) {
					LoggingFW.log(40000, "", unnamed.h.k(""));
					LoggingFW.log(40000, this, unnamed.h.k(""));
				}
				String reasonFileName = fullName;

				success = MessageReason.createReasonFile( reasonFileName, reasonWhy, rating, encryptOutgoing, EHLO_ok, quickreturn, eValidationError);
				if ( !success) {
					LoggingFW.log(40000, "", unnamed.h.k(""));
					LoggingFW.log(40000, this, unnamed.h.k(""));
				}
            }

            LoggingFW.perf(0, this, unnamed.h.k(""));
        }
    }

    public void deliverToLocalUsers(RuleContext ctx, byte[] encrConnectionBytes, String folder, int vacationEnabled, String headerName) {

        HashSet sentList = new HashSet();


        byte[] tmpBytes = null;
        // deliver to local user list
        for ( int i = 0; i < ctx.getRecipients().size(); i++) {
            String recipient = (String)ctx.getRecipients().get(i);
            User user = null;

            user = UserRepository.getInstance().getUser( recipient);
            if( user == null)
                user = UserRepository.getInstance().resolveUser(recipient);
            if( user != null) {
                if(! sentList.contains( user)) {

                    LoggingFW.log(10000, "", unnamed.h.k("") + folder + unnamed.h.k("") + user.getEmail());

                    if ( headerName != null) {
                        // set the header on a copy of the message
                        MailMessage2 tmp = new MailMessage2( ctx.getRawBytes());
                        tmp.setHeader( "", headerName, true);
                        tmpBytes = tmp.getBytes();
                    } else {
                        tmpBytes = ctx.getRawBytes();
                    }



                    // if we have input encrConnectionBytes, then it is the one that should
                    // be delivered
                    if ( encrConnectionBytes != null && encrConnectionBytes.length > 0) {
                        tmpBytes = encrConnectionBytes;
                    }

                    try {

                        // deliver to local mail store
                        user.getFolders().deliver( folder, maybeCompressMessage( tmpBytes, (ctx.getDeliveryMode() == 2), profileId), vacationEnabled, true);
                    } catch (Throwable t) {
                        LoggingFW.log(40000, this, unnamed.h.k("") + folder + unnamed.h.k("") + t.getMessage());
                    }
                    sentList.add( user);
                }
            } else {
                LoggingFW.log(10000, "", unnamed.h.k("") + recipient);
            }
        } // end of for loop
        sentList.clear();
    }

    public void setMode( byte mode) {
        settings.setMode( mode);
    }

    public String formatLogEntry(byte[] input, int deletionRating, String reason, byte mode) {
        int currentCount = PersistentCounter.getDefaultInstance().increment( unnamed.h.k(""));
        StringBuffer initLog = new StringBuffer( 64);
        saveMessageToFile(input, "" + deletionRating + unnamed.h.k("") + reason + CommonUtils.LINE_SEP, deletionRating, initLog, currentCount, 1, mode, false, false, false, 2);
        return initLog.toString();
    }

    public void addReason( MatchFilter m) {
        if( m == null)
            return;
        settings.addFilter( 6, m);
    }

    public Set<String> getWhitelist() {
        return settings.getWhitelist();
    }

    public List<SenderHistoryEntry> getRules2() {
        return ruleStore.getEntries();
    }

    public Iterator<String> getSortedWhitelist( boolean sort) {
        if ( sort) {

            List<String> list = new ArrayList<String>();
            list.addAll ( settings.getWhitelist());
            if ( unnamed.h.k("").equals( System.getProperty( "", ""))) {
                Collections.sort( list, new CaseInsensitiveComparator());
            } else {
                Collections.sort( list);
            }
            return list.iterator();
        }
        return settings.getWhitelist().iterator();
    }

    public static String actionName( int action) {
        if ( action == 0) {
            return "";
        }
        if ( action == 2)
            return "";
        return (action == 1) ? unnamed.h.k("") : unnamed.h.k("");
    }

    public int getThreshold3() {
        return settings.getMaxCount();
    }



    private boolean replaceBodyFromFile(final RuleContext ctx, final EmailCheckResult messageCheckResult, MailParser mailParser) {

        if ( (ctx.getMessageType( true) == 2) && (settings.getReplacementFilePath() != null) && (settings.getReplacementFilePath().length() > 0)) {

            File replaceFile = new File( settings.getReplacementFilePath());
            if ( replaceFile.exists() && replaceFile.isFile()) {
                byte[] rawBytes = null;
                LoggingFW.log( 10000, lock, unnamed.h.k(""));
                try {

                    rawBytes = mailParser.toMimeBytes(CommonUtils.getFileContents(replaceFile), false);

                    if ( rawBytes == null || rawBytes.length <= 1) {
                        LoggingFW.log( 10000, lock, unnamed.h.k(""));
                        return false;

                    } else {
	                    LoggingFW.log( 10000, lock, unnamed.h.k("") );
                        // add reason text
                        String reason = getConfigPath();
                        if ( reason != null && reason.length() > 0) {

                            MailMessage2 tmp2 = new MailMessage2( rawBytes);
                            String headerBlock = mailParser.getHeaderWithSpace();
 	                        String newHeader = MailRuleActionHandler.mergeReasonText(headerBlock, getConfigPath());
                            if ( !newHeader.equals(headerBlock))  {
                                tmp2.setHeader("", newHeader, true);
                                rawBytes = tmp2.getBytes();
                            } // if
                        } // if length > 0
                    } // else

		            messageCheckResult.setModifiedBody( rawBytes);
                    return true;
                } catch (IOException io) {
                    LoggingFW.log( 40000, this, unnamed.h.k("") + io.getMessage());
                }
            }
        }

        return false;
    }


    public Set<String> getBlacklist() {
        return settings.getDomainSet();
    }

    @Override
    public int getDeletionThreshold() {
        return settings.getThreshold();
    }

    private int checkTrialStatus() {
        if ( LicenseManager2.getInstance().isLicensed() == false) {
            return 1;

        } else {
            int status = LicenseManager2.getInstance().getLicenseStatus();
            if ( status == 1) {
                if ( LicenseManager2.getInstance().getExpiryDate(true).getTime() > System.currentTimeMillis()) {

                    return 1;
                } else {
                    if ( RecipientCollector.getInstance().countRecipients() <= LicenseManager2.getInstance().getUserLimit()) {
                        // it is ok
                        return 1;
                    } else {
                        // expired and over the user limit
                        if ( settings.isReloadPending() == true) {
                            LoggingFW.log( 40000, this, CommonUtils.unGarber( unnamed.h.k("")));
                            settings.setReloadPending(false);
                            ConfigReloader.getInstance().reload();
                            propagateProfileChange();
                        }
                        return 0;
                    }
                }
            } else if ( status == 0) {
                if ( LicenseManager2.getInstance().isEvaluationAllowed()) {
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return 1;
            }

        }
    }

    private int applyMailingListRule(final User user,
                  final MailParser parser,
                  final EmailCheckResult messageCheckResult,
                  final RuleContext ctx,
                  MessageCheckResult vResult
          ) {

        int rating = 0;

        // common cases
        if ( !messageCheckResult.isMailingList())
            return rating;


        if ( ctx.getRecipients().size() > 1) {
            // more than one recipient
            return rating;
        }

        String emailDomain = EmailAddressUtil.extractDomain( parser.getFromEmail());
        // check if the sender domain is whitelisted for mailing lists
        if ( user.isSenderDomainWhitelistedForMailinglist(emailDomain)) {

            // it is an opted in mailing list
            if ( vResult.getSpfResult() != null && !vResult.getSpfResult().isPass()) {

                rating = CommonUtils.strToInt( System.getProperty( unnamed.h.k(""), unnamed.h.k("")), -400);
                appendLogLine(messageCheckResult.getReason(), rating, unnamed.h.k("") + emailDomain + unnamed.h.k(""));
                return rating;
            }

            return rating;
        }
        else if ( user.isConfigFlagSet(1L)) {

            // it is a subscriber
            rating = CommonUtils.strToInt( System.getProperty( unnamed.h.k(""), unnamed.h.k("")), 200);
            appendLogLine(messageCheckResult.getReason(), rating, unnamed.h.k("") + emailDomain + unnamed.h.k(""));

        }

        if (ctx.getPhase() == 3 ) {
            return rating;
        }

		if (!DomainList.getInstance().matchesEntry(emailDomain)) {
			user.addDomainForMailingListNewsletter( emailDomain, parser.getFromPersonal());
		}

        return rating;
    }

    public boolean isGlobalFilterOn() {
        return settings.isGlobalFilterOn();
    }

    public Iterator<String> getBounceAddresses() {
        return settings.getForwardAddresses().iterator();
    }
}
