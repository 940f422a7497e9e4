/*
 * Scores mail whose MAIL FROM domain shows no sign of authorising the sending IP. parseMessage
 * passes trusted senders and two message source values straight through. It then reads the check
 * results from the message callback and returns 0 when DMARC is aligned, when DKIM passed for the
 * From domain, or when the SPF result differs from a fixed value. Only when none of these hold
 * does it call senderIpMatchesDomain. That method compares the sender IP with records fetched for
 * the MAIL FROM domain through two DNS lookups, and no match scores the weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.net.HostEntry;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MessageCheckResult;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Iterator;
import java.util.List;

import unnamed.h;

public class MissingSPF extends CustomFilter {

    //=========================================================================================
    
    @Override
	public String getFilterName() {
        return h.k("");
    }

    //=========================================================================================
    
    @Override
	public String getFilterDescription() {
        return h.k("");
    }

    //=========================================================================================

    // True if the sender's IP is unknown or is listed in the DNS records of the domain
    private boolean senderIpMatchesDomain( MailParser message, String domain ){

        // A blank or missing IP counts as a match, so absent data never scores. Otherwise the IP
        // is compared exactly with each host entry address, then ignoring case with each string
        // from lookupAll, and the first equal value returns true.
        String senderIP;
        if( ( senderIP = message.getSendersIP() ) == null || senderIP.trim().length() == 0 )
            return true;

        DnsResolver.fetchRecords( "", domain );
        List<HostEntry> list;
        // A null or empty result falls through to the second lookup instead of ending the check.
        if( ( list = DnsResolver.fetchRecords( "", domain ) ) != null && list.size() > 0 ){
            Iterator<HostEntry> iterator = list.iterator();
            while( iterator.hasNext() ){
                HostEntry rec;
                if( ( rec = iterator.next() ).getAddress().equals( senderIP ) )
                    return true;
            }
        }

        String[] filters = new String[ ] {h.k("")};
        DnsResolver.getInstance().lookupAll( "", domain, filters );
        List<String> addresses;
        if( ( addresses = DnsResolver.getInstance().lookupAll( "", domain, filters ) ) != null && addresses.size() > 0 ){
            Iterator<String> iterator = addresses.iterator();
            while( iterator.hasNext() ) {
                String record;
                // Null entries in the lookup result are skipped rather than compared.
                if( (record = iterator.next() ) == null )
                    continue;


                if( record.equalsIgnoreCase( senderIP ))

                    return true;
            }
        }

        // The result is false only when neither lookup produced an address equal to the sender IP.
        return false;
    }

    //=========================================================================================

    @Override
	public int parseMessage(EmailMessage message, StringBuffer scoreBuffer,
                            SMProfile profile, MessageDetail detail) {
        // Skip trusted senders
        if( detail.isSenderAllowedToRelay() || detail.isSenderIPWhiteListed() || detail.isSenderIsAuthenticated() || detail.isSenderOnTheSameNetwork() )
            return 0;

        // These two message source values exempt the message in the same way as the trusted-sender
        // checks above.
        if( detail.getMessageSource() == 4||detail.getMessageSource() == 9)
            return 0;


        // Check SPF for the MailFrom
        String mailFrom;
        String senderEmail = message.getFromEmail();

        // Without an SMTP MAIL FROM there is no domain to look up, so the message is not scored.
        if( ( mailFrom = message.getSmtpMailFrom() ) == null || mailFrom.trim().length() == 0 )
            return 0;

        // The From header domain is used only in the DKIM test. The MAIL FROM domain goes to the
        // DNS check.
        String senderDomain = EmailAddressUtil.getDomain(  senderEmail );
        mailFrom = EmailAddressUtil.getDomain( mailFrom );

        MessageCheckResult rec;

        // A message without check results is never scored, since none of the passing conditions
        // can be judged.
        if( (rec = ( (MailParser) message ).getCallback() ) == null )
           return 0;

        if( rec.getDmarcAlignment() != null && rec.getDmarcAlignment() == com.velronia.xeams.rulesengine.dmarc.DmarcChecker.DmarcAlignment.daAligned )
            return 0;

        // If DKIM was paased AND aligned
        if( rec.getDkimResponse() != null && rec.getDkimResponse() == DkimChecker.DKIMCheckerResponse.PASS && rec.getHeaderDomain().equalsIgnoreCase( senderDomain ) )
           return 0;

        // If SPF was passed
        if( rec.getSpfResult() != null && !rec.getSpfResult().getResult().equalsIgnoreCase( "" ) )
            return 0;

        // Sender IP is listed for the MAIL FROM domain
        if( senderIpMatchesDomain( (MailParser) message, mailFrom ) )
            return 0;

        // By this point the sender IP is non-blank, because a blank IP makes senderIpMatchesDomain
        // return true.
        printScoreString(scoreBuffer, weight, h.k("") + message.getSendersIP() + h.k("") + h.k(""));

        return weight;
    }

    //=========================================================================================

}
