/*
 * Custom filter that asks BlockedExtensionStore about three sources in order: the From header
 * address, the SMTP MAIL FROM address, then the host of each selected attribute read as a URL. The
 * first blocked hit records a score line and returns the weight, so a message scores at most one
 * weight; with no hit it scores 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.BlockedExtensionStore;

import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

/**
 * This filter scores messages whose sender addresses or linked hosts use a blocked extension.
 */
public class BlackListedTLDFilter extends CustomFilter{

	/** {@inheritDoc}	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}
	
	/** {@inheritDoc}	 */
	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreSheet, SMProfile profile, MessageDetail detail) {
		MailParser mail = (MailParser) email;
		// Null addresses are skipped rather than passed to the store.
		if (mail.getFromEmail() != null && 
				BlockedExtensionStore.getInstance().isExtensionBlocked(mail.getFromEmail())){
			printScoreString(scoreSheet, weight, StringDecoder.decode("") + ((MailParser)email).getFromEmail() + "");
			
			return weight;
		}
		
		if (((MailParser)email).getSmtpMailFrom() != null && 
				BlockedExtensionStore.getInstance().isExtensionBlocked(((MailParser)email).getSmtpMailFrom())){
			printScoreString(scoreSheet, weight, StringDecoder.decode("") + ((MailParser)email).getSmtpMailFrom() + "");
			return weight;
		}

		for (String current : ((MailParser)email).getSelectedAttributes()){
			URL parsed = null;
			try { 
				// Strings without a known protocol, such as a bare host name, throw
				// MalformedURLException and are skipped; for a parsed URL only the host is
				// checked, not the path or query.
				parsed = new URL(current);
				String host = parsed.getHost();
				if (BlockedExtensionStore.getInstance().isExtensionBlocked(host)){
					printScoreString(scoreSheet, weight, StringDecoder.decode("") + current + "");
					return weight;
				}
			}catch (MalformedURLException e){
				// Malformed URLs are skipped
			}
		}
		
		return 0;
	}

	/** {@inheritDoc}	 */
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

}
