/*
 * Scores a message when the sender's display name, or in strict mode the subject, matches a
 * pattern from a downloaded list while the sender's address does not end in that pattern's text.
 * refreshDomains parses the download into the static domains list shared by all instances; the
 * constructor loads it when it is still null, and each parseMessage call asks for a refresh, which
 * is skipped within a day of this instance's last attempt.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class FakeReceipts extends CustomFilter {
	/**
	 * Static, so every instance reads the same list; it stays null until the first non-empty
	 * download, and parseMessage returns 0 while it is null.
	 */
	private static List<FakeReceiptDomains> domains = null;
	private static final String blank = "";
	/**
	 * Per instance, so each instance keeps its own one-day refresh clock.
	 */
	private long lastRefreshed = 0;
	
	private void refreshDomains(){
		try {

			// Refresh at most once a day
			if ( lastRefreshed > System.currentTimeMillis() - 86400000L ) {
				return;
			}
			// Stamped before the fetch, so a failed or empty download is not retried until
			// 86400000 ms (24 hours) later.
			lastRefreshed = System.currentTimeMillis();

			// Fetch the domain list
			String resp = TGlob.fetchUrl(StringDecoder.decode(""));
			
			// A null or empty response keeps the previous list.
			if (resp != null && !resp.isEmpty() ) {

				// Parse the records and build the domain list
				LineNumberReader br = new LineNumberReader( new StringReader(resp));
				domains = new Vector<FakeReceiptDomains>();

				while( (resp = br.readLine()) != null) {
					// skip blank lines and lines with the ignore prefix
					if (resp.trim().length() <= 0 || resp.trim().startsWith(StringDecoder.decode(""))){
						continue;
					}
					try {
						domains.add(new FakeReceiptDomains(resp));
					} catch (InvalidInputException e) {
						// A line without a pipe is logged and skipped; the rest of the list still
						// loads.
						LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
					}
				}

			}

			
		}
		catch (VelroniaException se){
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, "", e.getMessage());
		}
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
	public int parseMessage(EmailMessage message, StringBuffer twb,
			SMProfile smProfile, MessageDetail info) {

		refreshDomains();
		MailParser pm = (MailParser) message;
		String emailAddress = message.getFromEmail();
		String personal = pm.getFromPersonal();
		
		// Skip when the personal name or the address is missing,
		// or when both are the same
		if (personal == null || personal.isEmpty() 
				|| emailAddress == null || emailAddress.isEmpty()){
			return 0;
		}
		if ( personal.equalsIgnoreCase(emailAddress) ) {
			return 0;
		}
		
		if (domains == null){
			return 0;
		}
		
		emailAddress = emailAddress.toLowerCase();
		String subject = pm.getSubject();
		String moreStrict = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")); 
		boolean strictMode = moreStrict.equalsIgnoreCase(StringDecoder.decode(""));
		
		// The first matching entry returns the weight, so later entries are not checked.
		for (Iterator itr = domains.iterator(); itr.hasNext();) {
			FakeReceiptDomains fd = (FakeReceiptDomains) itr.next();
			if (   fd.matchesDomain(personal, emailAddress) ||
					(strictMode && fd.matchesDomain(subject, emailAddress))   ){
				printScoreString(twb, this.weight, StringDecoder.decode("") + personal);
				return this.weight;
			}
		}
		
		return 0;
	}
	
	public FakeReceipts(){
		if (domains == null){
			refreshDomains();
		}
	}

	class FakeReceiptDomains {
		String name;
		String domain;
		FakeReceiptDomains(String line) throws InvalidInputException{
			if (line == null){
				throw new InvalidInputException(StringDecoder.decode(""));
			}
			// Lines are split at the first pipe and everything after it becomes the domain, e.g.
			// "Shop|shop.test" gives "shop.test".
			int pipe = line.indexOf('|');
			if (pipe == -1){
				throw new InvalidInputException(StringDecoder.decode("") + line);
			}
			this.name = line.substring(0, pipe-1);
			this.domain = line.substring(pipe+1);
		}
		
		boolean matchesDomain(String value, String emailAddress){
			// An address ending with the domain text never matches, so mail sent from that domain
			// is not flagged; otherwise the domain text is passed to RegexUtil.containsPattern as
			// the pattern searched for in value.
			if (emailAddress.endsWith(domain)){
				return false;
			}
			return RegexUtil.containsPattern(value, domain);
		}
	}


}
