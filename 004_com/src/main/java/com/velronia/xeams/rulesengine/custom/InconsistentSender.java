package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.dkim.DkimChecker;
import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.dmarc.DmarcChecker;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Particularly works on the mismatch of 'From' addresses and SMTP mail from domains.
 */
public class InconsistentSender extends CustomFilter {

	private final String placeholder = "";
		
	private boolean isInConfigList( String name){
		if ((name == null) || name.isEmpty()) return false;
		File configFile = new File( AppConfig.getConfigPath(), placeholder );
		if ( !configFile.exists()) return false;
		Set<String> list = new HashSet<String>();
		TGlob.fillSetWithFileEntries( list, configFile, true);
		return list.contains(name);
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {

		String toAddress, mailFrom, fromAddress, smtpDomain, fromDomain, senderHeader;
		
		mailFrom = email.getSmtpMailFrom();
		fromAddress = email.getFromEmail();
		senderHeader = email.getSenderHeader();

		// If no 'MAIL FROM' received, do nothing.
		if (mailFrom == null || mailFrom.trim().length() == 0) return 0;
		if (fromAddress == null ) fromAddress = "";
		if (senderHeader == null) senderHeader = "";

		if ( System.getProperty("", "").equals(StringDecoder.decode("")) && !fromAddress.equalsIgnoreCase(mailFrom)) {
			
			printScoreString(logBuffer, weight, new StringBuilder(StringDecoder.decode("")).append(mailFrom).append(StringDecoder.decode("")).append(fromAddress).toString());
			return weight;
		}

		fromDomain = EmailAddressUtil.normalizeAddress(fromAddress);
		
		// DMARC  - If DMARC address alignment can be established, then it is okay
		MailParser parser = (MailParser) email;
		if ( parser.getCallback() != null) {
			if (( parser.getCallback().getDmarcAlignment() != null) && (parser.getCallback().getDmarcAlignment() == DmarcChecker.DmarcAlignment.daAligned))
				return 0;
			
			// DKIM - If DKIM passes and its domain matches, then it is okay
			if (( parser.getCallback().getDkimResponse() != null) && (parser.getCallback().getDkimResponse() == DkimChecker.DKIMCheckerResponse.PASS)) {
				if ( parser.getCallback().getHeaderDomain().equalsIgnoreCase( fromDomain)) return 0;
			}
		}
		
		smtpDomain = EmailAddressUtil.normalizeAddress(mailFrom);
		toAddress = EmailAddressUtil.normalizeAddress(senderHeader);
				
		// Look up the domain using the public domain suffix list
		// and if found, substitute it
		String tempFromDomain = 
			PublicSuffixList.getInstance().getDomain(fromDomain);
		String tempSmtpDomain = 
			PublicSuffixList.getInstance().getDomain(smtpDomain);
		
		if (tempFromDomain != null) fromDomain = tempFromDomain;
		if (tempSmtpDomain != null) smtpDomain = tempSmtpDomain;
		
		// If both domains are the same, then fine
		if ( fromDomain.equalsIgnoreCase( smtpDomain)) return 0;
		
		
		if (isInConfigList( smtpDomain)) return 0;

		// Perform a DNS lookup for the fromDomain
		String rValue = DnsResolver.getInstance().lookupFirstPrefixed( null, fromDomain);
		boolean bSpOnly = ( rValue == null || rValue.toLowerCase().indexOf(StringDecoder.decode("")) == -1); 
		
		String strCheckSPFOnlyInLogBuffer = System.getProperty( StringDecoder.decode(""), StringDecoder.decode(""));
		
		if ( strCheckSPFOnlyInLogBuffer.equalsIgnoreCase( StringDecoder.decode("") ) ) {
			printScoreString(logBuffer, weight, new StringBuilder(StringDecoder.decode("")).append(mailFrom).append(StringDecoder.decode("")).append(fromAddress).toString());
			return weight;
		}
		
		// If the lookup for the 'FROM' domain gave no match, then do not flag
		if ( bSpOnly) return 0;
		
		// Look up the smtp domain
		rValue = DnsResolver.getInstance().lookupAny( null, smtpDomain);

		boolean bSubDomain = ( rValue.toLowerCase().indexOf(StringDecoder.decode("")) == -1);

		// If sender header same as smtpdomain, then don't flag it!
		if ( bSubDomain && !toAddress.equalsIgnoreCase( smtpDomain) ) {
			printScoreString(logBuffer, weight, new StringBuilder(StringDecoder.decode("")).append(mailFrom).append(StringDecoder.decode("")).append(fromAddress).toString());
			return weight;
		}
		return 0;
	}

}
